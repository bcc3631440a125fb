/*
 * Drives DownloadCache against GameTestCase's game server and against a raw socket. Each job is
 * queued with a URL, a name, a main-looper Handler and a callback, and the worker that start()
 * launches fetches it into the app's cache folder. The tests wait for the callback, then check the
 * files and the server's hit count per path. The last test checks the age-based purges and the
 * size limit that the constructor applies.
 */
package com.valtavo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtavo.fmcore.Club;
import com.valtavo.fmcore.MainMenu;
import com.valtavo.fmcore.R;
import com.valtavo.fmcore.Socios;
import com.valtavo.fmcore.SociosFB;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.fmcore.plantillas.GameTestCase;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DownloadCacheTest extends GameTestCase {

	private DownloadCache cache = null;
	/**
	 * A one-element array lets the anonymous callback set the flag that waitForCallback polls.
	 */
	private final boolean[] done = new boolean[1];
	private final Runnable callback = new Runnable() {
		public void run() {
			done[0] = true;
		}
	};

	@After
	public void stopCache() {
		if (cache != null) {
			cache.stopThread();
		}
	}

	private DownloadCache cache(long maxKb) {
		cache = new DownloadCache(RuntimeEnvironment.getApplication(), DownloadCache.SAVETO_INTERNAL, maxKb);
		return cache;
	}

	private static String cdn(String name) {
		return CommonActivity.gameURL + "cdn/" + name;
	}

	private void waitForCallback() throws Exception {
		waitFor(() -> done[0]);
		// The flag is cleared so that a following wait needs a new callback.
		done[0] = false;
	}

	/** A file of the given size in KB in the cache folder, last changed the given minutes ago. */
	private File file(String name, int kb, int minutesAgo) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[kb * 1024]);
		out.close();
		// Backdates the file; for example, 30 minutes ago gives now minus 1,800,000 ms, and the
		// long factor keeps the product in long arithmetic.
		f.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
		return f;
	}

	@Test
	public void newspaperAndFriendsShowTheImagesDownloadedFromTheServer() throws Exception {
		// Gives the user the stub's Facebook id, so the friends list fills and its first row's
		// icon is fetched as fb_100002.png.
		server.state.getJSONObject("partida").put("id_fb", "100001");
		final MainMenu mm = next(loginAsUser(), MainMenu.class);
		waitFor(() -> ((ImageView) mm.findViewById(R.id.news_noticia_img)).getDrawable() != null);
		assertTrue(new File(CommonActivity.dcache.getCachePath(), "noticia_fichajes.jpg").exists());
		Club club = start(Club.class, null);
		click(club, R.id.cl_bot_socios);
		Socios socios = next(club, Socios.class);
		click(socios, R.id.soc_bot_socios_fb);
		final SociosFB fb = next(socios, SociosFB.class);
		final ListView list = (ListView) fb.findViewById(R.id.lista);
		waitFor(() -> {
			list.measure(0, 0);
			// Rows become children only once the list is laid out, so the list is laid out again
			// on each poll.
			list.layout(0, 0, 480, 2000);
			Drawable d = ((ImageView) list.getChildAt(0).findViewById(R.id.isocfb_icono)).getDrawable();
			return d != null && ((BitmapDrawable) d).getBitmap() != null;
		});
		// There is one hit, although the row is polled many times.
		assertEquals(1, (int) server.hits.get("cdn/fb_100002.png"));
	}

	@Test
	public void aJobIsQueuedOnceAndFetchedIntoTheCacheFolder() throws Exception {
		DownloadCache dc = cache(DownloadCache.UNLIMITED_CACHE_SIZE);
		Handler h = new Handler(Looper.getMainLooper());
		dc.add(cdn("botas.png"), "botas", h, callback);
		// Adding the same URL and name twice before start() leaves one job in the queue.
		dc.add(cdn("botas.png"), "botas", h, callback);
		assertEquals(1, dc.getQueueSize());
		dc.start();
		waitForCallback();
		assertNotNull(dc.getFileCache("botas"));
		assertEquals(0, dc.getQueueSize());
		assertEquals(1, (int) server.hits.get("cdn/botas.png"));
	}

	@Test
	public void aMissingImageIsTriedThreeTimesAndDropped() throws Exception {
		DownloadCache dc = cache(DownloadCache.UNLIMITED_CACHE_SIZE);
		dc.start();
		dc.add(cdn("nada.png"), "nada", new Handler(Looper.getMainLooper()), callback);
		waitForCallback();
		// A failed fetch is made three times in all, and the callback still runs after the last
		// try.
		assertEquals(3, (int) server.hits.get("cdn/nada.png"));
		assertEquals(0, dc.getQueueSize());
		assertEquals(null, dc.getFileCache("nada"));
	}

	@Test
	public void aFileYoungerThanAnHourIsNotFetchedAgain() throws Exception {
		DownloadCache dc = cache(DownloadCache.UNLIMITED_CACHE_SIZE);
		// The file names match the job names, so these files act as cached copies 30 and 90
		// minutes old, and only the older one is fetched again.
		file("guantes", 1, 30);
		file("bebida", 1, 90);
		dc.start();
		dc.add(cdn("guantes.png"), "guantes", new Handler(Looper.getMainLooper()), callback);
		waitForCallback();
		dc.add(cdn("bebida.png"), "bebida", new Handler(Looper.getMainLooper()), callback);
		waitForCallback();
		assertFalse(server.hits.containsKey("cdn/guantes.png"));
		assertEquals(1, (int) server.hits.get("cdn/bebida.png"));
	}

	@Test
	public void aQueueClearedAndRefilledDuringADownloadKeepsItsNewJob() throws Exception {
		DownloadCache dc = cache(DownloadCache.UNLIMITED_CACHE_SIZE);
		Handler h = new Handler(Looper.getMainLooper());
		// Holding the server's lock keeps it from answering, so the botas download stays in flight
		// while the queue is cleared and the guantes job is added.
		synchronized (server) { // the server answers nothing until the queue is refilled
			dc.add(cdn("botas.png"), "botas", h, null);
			dc.start();
			// Gives the worker time to take the botas job off the queue.
			Thread.sleep(500);
			dc.clearQueue();
			dc.add(cdn("guantes.png"), "guantes", h, callback);
		}
		waitForCallback();
		assertNotNull(dc.getFileCache("guantes"));
	}

	@Test
	public void aDownloadCutOffLeavesNoFileAndARedirectKeepsItsTarget() throws Exception {
		final ServerSocket socket = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = socket.accept();
						String request = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine();
						// A request line containing /moved gets a 302. Any other request gets a
						// chunked body whose single 10-byte chunk (size a in hex) is never
						// followed by the closing 0 chunk before the socket closes.
						s.getOutputStream().write((request.contains("/moved")
								? "HTTP/1.1 302 Found\r\nLocation: https://images.example/moved.png\r\nContent-Length: 0\r\n\r\n"
								: "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n").getBytes());
						s.close();
					}
				} catch (Exception e) {
				}
			}
		}.start();
		String base = "http://localhost:" + socket.getLocalPort();
		DownloadCache dc = cache(DownloadCache.UNLIMITED_CACHE_SIZE);
		dc.start();
		dc.add(base + "/cut.png", "cut", new Handler(Looper.getMainLooper()), callback);
		waitForCallback();
		assertEquals(null, dc.getFileCache("cut"));
		dc.add(base + "/moved.png", "moved", new Handler(Looper.getMainLooper()), callback);
		waitForCallback();
		socket.close();
		// A redirect is kept as a file named with ._302_, and its content is the Location target.
		assertEquals("https://images.example/moved.png", new String(java.nio.file.Files.readAllBytes(dc.getFileCache("moved._302_").toPath())));
	}

	@Test
	public void purgesRemoveOlderFilesAndTheSizeLimitKeepsTheNewest() throws Exception {
		File old = file("old", 2, 180);
		File mid = file("mid", 2, 120);
		File recent = file("recent", 2, 60);
		DownloadCache dc = cache(DownloadCache.UNLIMITED_CACHE_SIZE);
		// Of files 180, 120 and 60 minutes old, only the 180-minute one is removed, and the call
		// returns 2.
		assertEquals(2, dc.purgeOlderCacheFile());
		assertFalse(old.exists());
		assertTrue(mid.exists());
		dc.purgeCache(System.currentTimeMillis() - 90 * 60000L);
		assertFalse(mid.exists());
		assertTrue(recent.exists());
		// A cutoff of 0 still removes the newest file.
		dc.purgeCache(0);
		assertFalse(recent.exists());
		file("a", 2, 180);
		file("b", 2, 120);
		File c = file("c", 2, 60);
		// Three 2 KB files make 6 KB, which is over a 5 KB limit, so building the cache removes
		// the oldest, a, and leaves 4 KB.
		cache(5);
		assertFalse(new File(c.getParent(), "a").exists());
		assertTrue(new File(c.getParent(), "b").exists());
		assertTrue(c.exists());
	}
}
