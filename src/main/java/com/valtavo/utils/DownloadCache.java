/*
 * Downloads files in the background into one of three cache directories and tells callers when
 * each request is finished. Callers queue requests with add, and the thread's run loop walks the
 * shared fifo round-robin and calls getCacheFile for each entry. Failed entries are retried up to
 * MAX_RETRIES times, and the request's Runnable is then posted to its Handler, both on success and
 * on giving up. getCacheFile skips the network for files touched within the last hour and
 * otherwise sends If-Modified-Since. The cache list and size limit cover only the internal
 * directory, where the oldest files are deleted until the total fits maxCacheSizeKb.
 */
package com.valtavo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.valtavo.compat.Compatibility;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Cache común para archivos
 * 
 * Borrado de los archivos de caché anteriores a un timestamp
 * Descarga de ficheros asíncrona
 * Caché en SD o MEMORIA
 * 3 Intentos
 * Control tamaño máximo caché
 * Si hay una redirección (301/302) guarda un *._X_ en el mismo directorio, siendo X el código
 * Capaz de guardar el URI de la redirección y el último mod.
 * 
 */
public class DownloadCache extends Thread{

	/**
	 * Equal to UNLIMITED_CACHE_SIZE, so the constructors that omit a size leave the cache
	 * unbounded and checkCacheSize purges nothing.
	 */
	public static final int MAX_CACHE_SIZE_KB = -1;
	public static final int UNLIMITED_CACHE_SIZE = -1;
	public static final int SAVETO_SD_CACHE = 0;
	public static final int SAVETO_SD_FILES = 1;
	public static final int SAVETO_INTERNAL = 2;
	public static final int MASK_SAVETO = 0xf;
	
	private static final String TAG="DownloadCache";
	public static final String FILECACHE_PREFIX = "";
	public static final String DEFAULT_USERAGENT = "DownloadCache";
	private static final int IO_BUFFER_SIZE = 8192;
	/**
	 * In seconds: a cached file whose modification time falls within the last hour is treated as
	 * current and no request is made.
	 */
	private static final int LASTCHECK_EXPIRE=60*60;
	/**
	 * Attempts per queued request, counted in Bloque.intentos, before run drops it and posts its
	 * callback anyway.
	 */
	private static final int MAX_RETRIES = 3;
	/**
	 * When add pushes the queue past this size, the oldest entry is dropped.
	 */
	private static final int MAX_FIFO_SIZE = 50;
	
	private static final boolean VERBOSE_LOG=false;
	
	/**
	 * Default attributes for add calls without their own; getFileCache and getCachePath also pick
	 * their directory from its low four bits.
	 */
	private int attributes;
	private String  userAgent = DEFAULT_USERAGENT;
	/**
	 * Limit in KB, compared with the rounded-down KB sums from updateCacheFileList;
	 * UNLIMITED_CACHE_SIZE turns size checks off.
	 */
	private long maxCacheSizeKb=MAX_CACHE_SIZE_KB;
	private File[] pathSaveTo;
	/**
	 * Pending requests shared between add and the worker thread; every change to it is made while
	 * holding its lock.
	 */
	private LinkedList<Bloque> fifo;
	/**
	 * Snapshot of the internal directory's files, rebuilt by updateCacheFileList and guarded by
	 * its own lock.
	 */
	private ArrayList<FileBlock> cache;
	private Context context;
	/**
	 * Index of the next entry run will try; stepping past a failed entry lets the others be tried
	 * before it is retried.
	 */
	private int current=0;
	/**
	 * Volatile, so the worker thread sees the write from stopThread without locking.
	 */
	private volatile boolean endThread=false;
	
	/**
	 * 
	 * @param context attributes|MAX_CACHE_SIZE_KB|DEFAULT_USERAGENT
	 */
	public DownloadCache(Context context,int attributes) {
		this(context,attributes,DEFAULT_USERAGENT,MAX_CACHE_SIZE_KB);
	}
	
	/**
	 * 
	 * @param context attributes|maxCacheSizeKb|DEFAULT_USERAGENT
	 */
	public DownloadCache(Context context,int attributes,long maxCacheSizeKb){
		this(context,attributes,DEFAULT_USERAGENT,maxCacheSizeKb);
	}
	
	/**
	 * 
	 * @param context attributes|MAX_CACHE_SIZE_KB|user_agent
	 */
	public DownloadCache(Context context,int attributes,String userAgent){
		this(context,attributes,userAgent,MAX_CACHE_SIZE_KB);
	}
	
	public DownloadCache(Context context,int attributes,String userAgent,long maxCacheSizeKb){
		
		this.attributes=attributes;
		
		if(userAgent!=null) this.userAgent = userAgent;
		this.context=context.getApplicationContext();
		this.maxCacheSizeKb=maxCacheSizeKb;
		fifo=new LinkedList<Bloque>();
		cache=new ArrayList<FileBlock>();
		
		// The order must match the SAVETO_ constants: 0 is the external cache folder, 1 the
		// external files folder, 2 the internal cache dir.
		pathSaveTo = new File[]{new File(Environment.getExternalStorageDirectory()+"/Android/data/"+context.getPackageName()+"/cache/"),
				new File(Environment.getExternalStorageDirectory()+"/Android/data/"+context.getPackageName()+"/files/"),
				context.getCacheDir()};

        // External folders are created only when storage is writable, and each gets a .nomedia
        // file so media scanners skip it; failures are ignored.
        if (sdcardMounted()) {

        	try {
        		pathSaveTo[SAVETO_SD_CACHE].mkdirs();
            	new File(pathSaveTo[SAVETO_SD_CACHE].getAbsolutePath()+"/.nomedia").createNewFile();
        	}catch(Exception e){}
        	
        	try {
        		pathSaveTo[SAVETO_SD_FILES].mkdirs();
            	new File(pathSaveTo[SAVETO_SD_FILES].getAbsolutePath()+"/.nomedia").createNewFile();
        	}catch(Exception e){}
        }
        
        try {pathSaveTo[SAVETO_INTERNAL].mkdirs();} catch(Exception e){}
        // Builds the initial cache list; with the default unlimited size, no files are deleted.
        checkCacheSize(updateCacheFileList());
        
	}
	
	//Public methods
	
	public void add(String aurl,String file,Handler h,Runnable r){
		add(aurl,file,attributes,h,r);
	}
	
	public void add(String url,String file,int attr,Handler h,Runnable r){

		synchronized (fifo) {
			Bloque b=new Bloque(url,file,attr,h,r);
			// A request equal to one already queued (same url, file and attr) is dropped along
			// with its Handler and Runnable, so only the first request's callback runs.
			if(!isQueued(b)){
				fifo.add(b);
				if(fifo.size()>MAX_FIFO_SIZE){
					// Removing the head shifts every index down by one, so current is lowered to
					// keep pointing at the same entry.
					if(current>0) current--;
	
					b=fifo.poll();
					// The dropped request's callback still runs, although nothing was downloaded
					// for it.
					if(b.handler!=null && b.runnable!=null) b.handler.post(b.runnable);
				}
				dLog("Queued: "+url);
			}
		}
	}
	
	public int getQueueSize(){
		synchronized (fifo) {
			return fifo.size();
		}
	}
	
	public void clearQueue(){
		synchronized (fifo) {
			fifo.clear();
		}
	}
	
	public File getFileCache(String filename){
		File file=null;
		// Example: attributes 2 gives the internal cache dir, and 0 or 1 fall back to it when
		// external storage is not mounted.
		int dir=attributes&MASK_SAVETO;
		if (dir!=SAVETO_INTERNAL && !sdcardMounted()) dir=SAVETO_INTERNAL;
		File cacheDir=pathSaveTo[dir];

		if(cacheDir!=null && cacheDir.exists()){
    		 file = new File(cacheDir.getAbsolutePath() + "/" + filename);
    		 // Null both when the folder is missing and when the file has not been downloaded yet.
    		 if(!file.exists()) file=null;
        } else {
            myLog("No cache folder detected!");
        }
		return file;
	}

	public String getCachePath(){
		
		int dir=attributes&MASK_SAVETO;
		if (dir!=SAVETO_INTERNAL && !sdcardMounted()) dir=SAVETO_INTERNAL;
		return pathSaveTo[dir].getAbsolutePath();
	}
	
	
	/**
	 * Purga la cache eliminando los ficheros con fecha modificada anterior al timestamp
	 * si timestamp=0 eliminará todo
	 * @param timestamp
	 */
	public void purgeCache(long timestamp){
		// Only the internal directory is listed, so purging never touches the external folders.
		updateCacheFileList();
		
		synchronized (cache) {

			dLog("Purging cache");
			for(int i=0;i<cache.size();i++){
				FileBlock fb = cache.get(i);
				// Example: timestamp = now minus 86400000 deletes every file last modified more
				// than a day ago; deleted files stay in the list until the next update.
				if(timestamp==0 || timestamp>fb.modified){
					new File(new String(fb.file)).delete();
				}
			}
		}
	}
	
	/**
	 * Purga el fichero mas antiguo y retorna el tamaño recuperado Kb
	 * @return tamaño recuperado en kb
	 */
	public int purgeOlderCacheFile(){

		synchronized (cache) {
			
			// The sentinel is dated now, so only files modified strictly before the current time
			// can be picked; when none is found, its size of 0 is returned.
			FileBlock fbOlder = new FileBlock(null, 0, System.currentTimeMillis());
			int idx=-1;
			for(int i=0;i<cache.size();i++){
				FileBlock fb = cache.get(i);
				if(fb.modified<fbOlder.modified){
					fbOlder=fb;
					idx=i;
				}
			}
			if(idx!=-1){
	    		 String file=new String(fbOlder.file);
	    		 dLog("  Purging older file: "+file);
	    		 new File(file).delete();
	    		 cache.remove(idx);
			}
			// Size in whole KB as counted in updateCacheFileList; a file under 1024 bytes returns
			// 0.
			return fbOlder.size;
		}
	}
    
    /** Método para determinar si hay presente almacenamiento EXTERNO. */
    public boolean sdcardMounted(){ 
        String estado = Environment.getExternalStorageState(); 
         
        // Read-only media counts as not mounted, so callers write to the internal directory
        // instead.
        if (Environment.MEDIA_MOUNTED.equals(estado)) { 
              return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(estado)) { 
              return false; 
        } else { 
             // No hay SDcard. 
             return false; 
        } 
   } 
	
    /**
     * Mata el thread de la cache
     */
	public void stopThread(){
		clearQueue();
		// A download already running still completes, but run checks this flag before posting, so
		// its callback is skipped.
		endThread=true;
	}
	
	/**
	 * Indica si se dispone de una conexión a Internet activa
	 */ 
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info!=null && info.isConnectedOrConnecting();
	}
    
    //Extends Thread
    @Override
    public void run(){

    	// Loops until stopThread; with an empty queue it sleeps 250 ms between checks.
    	if(!endThread){
    		while(!endThread){
    			// Wraps back to the head once current passes the end, for example after entries
    			// were removed.
    			if(current>=fifo.size()) current=0;
    			Bloque b=null;
    			if(fifo!=null && !fifo.isEmpty()){
	    			synchronized (fifo) {
	    				// If the queue was emptied or shortened after the checks above, b stays null
	    				// and the loop goes round again.
	    				if(current<fifo.size()) b=fifo.get(current);
					}
					if(!endThread && b!=null){
						boolean finalizado=false;
	    				if(b.intentos>0) dLog("Try #"+(b.intentos+1)+" "+b.url);
	    				// The download runs outside the fifo lock, so add is not blocked while it
	    				// is in progress; true means done, including when no request was needed.
	    				finalizado=getCacheFile(b.url, b.file, b.attr&MASK_SAVETO);
	    					
	        			synchronized (fifo) {
		    				if(!finalizado){
		    					b.intentos++;
		    					// The third failure (intentos 3) removes the entry; earlier
		    					// failures advance current so the next entry gets its turn.
		    					if(b.intentos>=MAX_RETRIES){
		    						// Removed by identity: the queue may have been cleared or
		    						// refilled while it was downloading.
		    						fifo.remove(b);
		    						finalizado=true;
		    					} else current++;
		    					
		    					
		    				} else {
		    					
		    					// On success current stays where it is, because the removal slides
		    					// the next entry into that index.
		    					fifo.remove(b);
		    					finalizado=true;
		    				}
			    		}
						// Posted after success or after the last failed try, so a callback does
						// not prove the file exists; getFileCache shows whether it does.
						if(finalizado && !endThread && b.handler!=null && b.runnable!=null) b.handler.post(b.runnable);
					}
    			} else try{Thread.sleep(250);}catch(Exception e){}
			}
    	}
    }
    
    
    private boolean getCacheFile(String myurl,String filename, int dir){

    	if (dir!=SAVETO_INTERNAL && !sdcardMounted()) dir=SAVETO_INTERNAL;
    	
    	File cacheDir=pathSaveTo[dir];
		boolean result = false;
		
        if(cacheDir!=null && cacheDir.exists()){
    		File f = new File(cacheDir.getPath()+"/"+filename);
    		long lastModified=0;
    		if(f.exists()){
    			
    			lastModified = f.lastModified();
    			//Miramos el último chequeo, evitamos entrar a saco en la cache
    			if((lastModified+LASTCHECK_EXPIRE*1000L)>System.currentTimeMillis()){
    				dLog("RELOAD_EXPIRE: "+filename);
    				return true;
    			}
    		}
    		
    		// This is a JVM-wide property: it turns off connection reuse for every URLConnection
    		// in the process, not only this one.
    		System.setProperty("http.keepAlive", "false");
    		int responseCode=-1;
    		
        	try{
        		
            	URL url  = new URL(myurl);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setRequestProperty("Connection", "close");
                // lastModified is 0 when there is no local copy; otherwise a 304 answer keeps the
                // existing file.
                conn.setIfModifiedSince(lastModified);
                conn.connect();

                // A non-HTTP URL fails this cast; the exception is caught and the request counts
                // as a failed try.
                responseCode=((HttpURLConnection)conn).getResponseCode();
                if(responseCode==-1){
                	result=false;
                }else {
                	if(responseCode==HttpURLConnection.HTTP_MOVED_PERM || responseCode==HttpURLConnection.HTTP_MOVED_TEMP){

                		// The redirect target goes to a separate marker file, such as name._301_
                		// holding the Location value, and the cached file itself is left
                		// unchanged.
                		f=new File(f.getAbsolutePath()+"._"+responseCode+"_");
    			          String newURI = conn.getHeaderField("Location");
    			          Writer output = new BufferedWriter(new FileWriter(f));
    			          if(newURI!=null) output.write(newURI);
    			          output.close();
                          result=true;
                    } else if (responseCode==HttpURLConnection.HTTP_NOT_MODIFIED){

                    	dLog("Unmodified file: "+filename+" "+conn.getContentLength());
                    	// Touching the file restarts the one-hour window, so the next check skips
                    	// the network.
                    	f.setLastModified(System.currentTimeMillis());
                        result=true;
                    } else if (responseCode==HttpURLConnection.HTTP_OK){

                    	dLog("Downloaded: "+filename+" "+conn.getContentLength());
                    	f.delete();
                    	DataInputStream dis=new DataInputStream(new BufferedInputStream(conn.getInputStream()));
                    	FileOutputStream fout=new FileOutputStream(f);
                    	byte[] buffer=new byte[IO_BUFFER_SIZE];
                    	int bytesRead=0;
                    	
                    	while((bytesRead=dis.read(buffer))!=-1){
                    		fout.write(buffer,0,bytesRead);
                    	}
                    	fout.flush();
                    	fout.close();
                    	dis.close();
                    	// Only downloads into the internal directory trigger the size check, since
                    	// the list covers only that directory.
                    	if (dir==SAVETO_INTERNAL && maxCacheSizeKb!=UNLIMITED_CACHE_SIZE){
                    		checkCacheSize(updateCacheFileList());
                    	}
                    	
                        result=true;
                	} else {
                		result=false;
                		dLog("Unavailable <Code: "+responseCode+"> "+myurl);
                	}
                }
            } catch(Exception e){
            	//Ocurre un error al hacer la conexion por lo que tendriamos que reintentar 3 veces!
				// A download cut off halfway leaves no partial file to pass for a fresh copy.
				if(responseCode==HttpURLConnection.HTTP_OK) f.delete();
				result=false;
            }
    	} else {
			myLog("No cache folder detected!");
			// A missing folder counts as done, so the request leaves the queue without retries.
			result = true;
		}
        return result;
    }
    
    private int updateCacheFileList(){
    	dLog(" Updating Cache List");
    	//Actualizando la cache
    	int sum=0;
		synchronized (cache) {
			cache.clear();
			
			File[] files=pathSaveTo[SAVETO_INTERNAL].listFiles();
			if(files!=null){
		        for (int i=0;i<files.length;i++) {
		        	if(files[i].getName().startsWith(FILECACHE_PREFIX)){
		        		// Whole KB, rounded down: 1500 bytes count as 1 and 900 bytes as 0.
		        		int size=(int)(files[i].length()>>10);
		        		sum+=size;
		        		cache.add(new FileBlock(files[i].getAbsolutePath(),size,files[i].lastModified()));
		        	}
		        }
			} else sum=0;
		}
        
        return sum;
    }
    
    private void checkCacheSize(int sum){

        if(maxCacheSizeKb!=UNLIMITED_CACHE_SIZE){
	        //Purgamos los ficheros más antiguos hasta no superar maxCacheSizeKb
	    	dLog(" Max cache size check ("+sum+"/"+maxCacheSizeKb+"Kb)");
	
	    	// Deletes the oldest file on each pass until the total fits; for example, 1200 KB with
	    	// a 1000 KB limit drops files until 1000 KB or less remain.
	    	while(sum>maxCacheSizeKb){
		    	sum -= purgeOlderCacheFile();
	    	}
        }
    }
    
    /**
     * Función utilizada para eliminar duplicados
     * @param b
     * @return
     */
    private boolean isQueued(Bloque b){
    	
    	// Caller must hold the fifo lock; the scan is linear in the queue length.
    	boolean result=false;
    	for(int i=0; i<fifo.size();i++){
    		Bloque baux = fifo.get(i);
    		if((baux.file.equals(b.file)) && (baux.url.equals(b.url)) && (baux.attr==b.attr)){
    			result=true;
    			break;
    		}
    	}
    	return result;
    }
    
    //Logs
    private void myLog(String log){
    	Log.i(TAG,log);
    }
    
    private void dLog(String log){
    	// VERBOSE_LOG is false as declared, so these debug messages are never logged, while myLog
    	// always logs.
    	if(VERBOSE_LOG && Compatibility.debuggable) myLog(log);
    }
    
    
    private class FileBlock{
    	public int size;
    	public long modified;
    	/**
    	 * The path is kept as a char array and turned back into a String when the file is deleted;
    	 * it is null only for the sentinel in purgeOlderCacheFile.
    	 */
    	public char[] file;
    	public FileBlock(String file, int size, long modified) {
    		this.file=(file==null)?null:file.toCharArray();
			this.size=size;
			this.modified=modified;
		}
    }
    
    private class Bloque {
    	public String url;
    	public String file;
    	public Handler handler;
    	public Runnable runnable;
    	/**
    	 * Failed attempts so far; run removes the entry when this reaches MAX_RETRIES.
    	 */
    	public int intentos;
    	public int attr;
    	/**
    	 * attr: 0 SD Cache | 1 SD Files | 2 Internal Cache
    	 */
    	public Bloque(String url, String file, int attr, Handler handler, Runnable runnable) {		
    		this.url=url;
    		this.file=file;
    		this.attr=attr;
    		this.handler=handler;
    		this.runnable=runnable;
    		intentos=0;
    	}
    }
}
