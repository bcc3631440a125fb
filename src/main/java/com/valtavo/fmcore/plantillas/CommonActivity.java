/*
 * Base activity for the game's screens. It sets up a full-screen window, the shared session
 * database and download cache, then inflates the layout held in currentLayout, binds the header
 * and footer views found there and wires the standard buttons. Server calls go through
 * ConnectToServerAsyncTask, driven by a Connect_Holder. The reply either becomes this screen's
 * receivedData or is parked in the static lastReceivedData for the next screen's onCreate to pick
 * up. Header figures live in static cab_ fields shared by every screen and are refreshed by
 * actualizarCabecera, while ExpTimerTask redraws the energy countdown every second between
 * onResume and onStop.
 */
package com.valtavo.fmcore.plantillas;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.Ayuda;
import com.valtavo.fmcore.ConfComprar;
import com.valtavo.fmcore.ConfPlantilla;
import com.valtavo.fmcore.Consejero;
import com.valtavo.fmcore.Escudos;
import com.valtavo.fmcore.Login;
import com.valtavo.fmcore.MainMenu;
import com.valtavo.fmcore.Premios;
import com.valtavo.fmcore.R;
import com.valtavo.fmcore.Tienda;
import com.valtavo.utils.Database;
import com.valtavo.utils.DownloadCache;
import com.valtavo.utils.FileUtils;
import com.valtavo.utils.JSON;
import com.valtavo.utils.iPhoneDialog;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Abstract so that each screen subclasses it; subclasses have to put their layout id in
 * currentLayout before onCreate runs, because setContentView uses it there.
 */
public abstract class CommonActivity extends Activity {
	/**
	 * The running instance, set in onCreate; click listeners use it as the Intent context and
	 * ExpTimerTask reaches the handler through it.
	 */
	protected CommonActivity me = null;
	// Layout de la pantalla
	protected int currentLayout = 0;
	/**
	 * Layout used in place of currentLayout when the screen is opened with the PARAM_FROM_CONF
	 * extra; stays 0 unless a subclass sets it.
	 */
	protected int currentConfLayout = 0;
	// Valor del mou
	protected int[] currentConsejero = null;
	/**
	 * Page handed to Ayuda by the info button; while null, onCreate hides that button and gives it
	 * no listener.
	 */
	protected String currentHelpPage = null;
	// Mensajes recibidos
	protected JSONObject receivedData = null;
	// Estado de la transiciOn
	protected boolean connecting = false;
	// Mensaje inicial
	protected boolean showServerDialog = false;
	/**
	 * Read from the PARAM_FROM_CONF extra; when true, onCreate drops the advisor texts and
	 * switches to currentConfLayout. The shop, prizes and millions header buttons set this extra
	 * on the screens they open.
	 */
	protected boolean fromConf = false;

	// Cuando tiene que lanzar el error, justo antes de hacer nada mas
	protected Runnable runAfterError = null;

	/**
	 * Header views looked up in onCreate; findViewById leaves them null on layouts without a
	 * header, so the update code tests them before use.
	 */
	protected TextView tvDinero = null;
	protected ImageView ivExp = null;
	protected TextView tvExp = null;
	protected TextView tvEscudos = null;
	protected TextView tvSocios = null;
	protected TextView tvEnergia = null;
	protected TextView tvEnergiaMax = null;
	protected TextView tvEnergiaTxt = null;
	protected TextView tvLevel = null;
	protected TextView tvBotonLogOut = null;
	protected TextView tvBotonTienda = null;
	protected TextView tvBotonPremios = null;
	protected TextView tvBotonMillones = null;

	/**
	 * Main content area; myStartAnimation(int) animates it and expects it to exist.
	 */
	protected LinearLayout llContent = null;
	protected ImageView ivBotonAtras = null;
	protected ImageView ivBotonHome = null;
	protected ImageView ivBotonInfo = null;
	protected ImageView ivBotonMou = null;
	/**
	 * Overlay shown while a request runs (MSG_SHADOWENABLE) and hidden by closeTransicion.
	 */
	protected LinearLayout llTransicion = null;
	/**
	 * Slide-in recharge panels, hidden at creation, opened by showPlusXDialog and closed by their
	 * cancel button or the back key.
	 */
	protected LinearLayout llPlusEscudos = null;
	protected LinearLayout llPlusDinero = null;

	/**
	 * Created in onResume when null, then cancelled and set back to null in onStop, so at most one
	 * timer ticks per started screen.
	 */
	private Timer expTimer = null;
	private ExpTimerTask expTimerTask = null;

	// ADMOB
	protected LinearLayout admobParent = null;
	/**
	 * Banner created once per instance, and only when the layout holds an adViewParent container.
	 */
	protected AdView admob = null;

	/**
	 * Suffixes picked by the situacion argument of getCamisetaResultado: index 0 adds nothing, 1
	 * adds "_entra" and 2 adds "_sale".
	 */
	static final String[] situac = { "", "_entra", "_sale" };

	/**
	 * Column indexes into each row of equipImages; column EQUIP_INDEX holds the team id and the
	 * other columns hold drawable ids.
	 */
	public static final int EQUIP_INDEX = 0;
	public static final int EQUIP_ICON16 = 1;
	public static final int EQUIP_ICON42BN = 2;
	public static final int EQUIP_LOGOFR1 = 3;
	public static final int EQUIP_LOGOFR2 = 4;

	/**
	 * Alternates a team id string with its display name, so even positions hold ids and odd
	 * positions hold names.
	 */
	public final static String[] equipName = { "1", "Real Madrid", "2", "FC Barcelona", "22", "AC Milan" };

	/**
	 * One row per team: the team id first, then the drawables for the columns named by the EQUIP_
	 * constants.
	 */
	public final static int[][] equipImages = { { 1, R.drawable.rmlogo16, R.drawable.rmlogo42byn, R.drawable.rmlogoframe01, R.drawable.rmlogoframe02 },
			{ 2, R.drawable.fcblogo16, R.drawable.fcblogo42byn, R.drawable.fcblogoframe01, R.drawable.fcblogoframe02 },
			{ 22, R.drawable.acmlogo16, R.drawable.acmlogo42byn, R.drawable.acmlogoframe01, R.drawable.acmlogoframe02 } };

	/**
	 * Linear scan for the row whose first column equals equip. For example, getEquipImage(2,
	 * EQUIP_ICON16) returns the second row's 16 px icon. An unknown team returns 0, which is not a
	 * resource id, and an idx above 4 throws ArrayIndexOutOfBoundsException.
	 */
	public static int getEquipImage(int equip, int idx) {
		for (int i = 0; i < equipImages.length; i++) {
			if (equipImages[i][0] == equip) {
				return equipImages[i][idx];
			}
		}
		return 0;
	}

	/**
	 * Managed dialog id built in onCreateDialog; ConnectToServerAsyncTask shows it when a request
	 * returns null.
	 */
	protected final int DLG_ERROR_CONEXION = 1000;
	/**
	 * These keys name both the intent extras and the saved-state entries for the same two flags.
	 */
	public static final String PARAM_SHOWSERVERDIALOG = "showServerDialog";
	public static final String PARAM_FROM_CONF = "fromConf";
	/**
	 * Result code that onActivityResult forwards to facebook.authorizeCallback.
	 */
	public static final int Facebook_Activity_ResultCode = -87130097;

	/**
	 * Message codes for handler; doInBackground sends them because it runs off the main thread,
	 * and the overlay can only be changed on the main thread.
	 */
	public static final int MSG_SHADOWENABLE = 10001;
	public static final int MSG_SHADOWDISABLE = 10002;

	// ///////// PAYPAL

	// QUERY
	public static final String paypalQuery = "?cmd=_xclick" + "&business=payments@merchant.example" + "&lc=ES" + "&item_name=$$$" + "&item_number=###"
			+ "&amount=@@@" + "&currency_code=EUR" + "&button_subtype=services" + "&no_note=1" + "&bn=ExampleVendor";

	public static final String paypalURL = "https://www.paypal.com/cgi-bin/webscr";
	public static final String paypalSandboxURL = "https://www.sandbox.paypal.com/cgi-bin/webscr";

	// ///////////// FACE

	public static String gameURL = "";
	public static String FB_APP_KEY = "";
	/**
	 * Application context, captured again on each onCreate; being static, it lets the static
	 * helpers and every screen build intents, read assets and show toasts.
	 */
	public static Context context = null;
	/**
	 * Class of the most recently created screen; onResume compares it with its own class to decide
	 * whether to keep the transition overlay up.
	 */
	protected static Class<?> currentClass = null;
	/**
	 * Facebook session shared by all screens. It is not assigned here, and logout, publishFacebook
	 * and onActivityResult all call through it.
	 */
	public static Facebook facebook = null;

	/**
	 * Download thread shared by all screens, replaced in onCreate when it is missing or no longer
	 * alive.
	 */
	public static DownloadCache dcache = null;

	/**
	 * Display density; resizeText uses it to turn dp widths into pixels.
	 */
	protected static float scale = 1;

	/**
	 * Hand-off slot: a MODE_ACTIVITY request stores its reply here, and the next screen's onCreate
	 * moves it into receivedData and clears it.
	 */
	protected static JSONObject lastReceivedData = null;

	/**
	 * Header figures shared by every screen, kept in statics so the next screen opens with the
	 * same numbers; they are written to the saved state in onSaveInstanceState.
	 */
	protected static int cab_presupuesto = 0;
	protected static int cab_experiencia = 0;
	/**
	 * Starts at 65 until the first actualizarCabecera call replaces it.
	 */
	protected static int cab_experienciaMax = 65;
	protected static float cab_exp_porcentaje = 0;
	protected static int cab_escudos = 0;
	protected static int cab_socios = 0;
	protected static int cab_energia = 0;
	protected static int cab_energiaMax = 0;
	protected static int cab_level = 0;

	// Listener vacío para bloquear los clics
	public static View.OnClickListener oclBlock = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	protected static final String TAG = "#FTB_FMRM#";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVE_LAYOUT = "currentLayout";
	private static final String SAVE_CONSEJERO = "currentConsejero";
	private static final String SAVE_HELP = "helpPage";
	private static final String SAVE_RECEIVED = "receivedData";
	private static final String SAVE_SCALE = "scaleDensity";

	private static final String SAVE_HDR_PRESUP = "cab_presupuesto";
	private static final String SAVE_HDR_EXP = "cab_experiencia";
	private static final String SAVE_HDR_EXPMAX = "cab_experienciaMax";
	private static final String SAVE_HDR_EXPPCT = "cab_exp_porcentaje";
	private static final String SAVE_HDR_ESCUDOS = "cab_escudos";
	private static final String SAVE_HDR_SOCIOS = "cab_socios";
	private static final String SAVE_HDR_ENERGIA = "cab_energia";
	private static final String SAVE_HDR_ENERMAX = "cab_energiaMax";
	private static final String SAVE_HDR_LEVEL = "cab_level";

	/**
	 * Order matters here: the window features are requested before setContentView, the database is
	 * initialised before any Database.db read, and saved state, when present, takes the place of
	 * the intent extras. The header buttons open their screens only after a server request,
	 * through ConnectToServerAsyncTask or myStartActivity with a URL.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView below; Android rejects the
		// request once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		context = getApplicationContext();

		me = this;
		currentClass = this.getClass();
		scale = context.getResources().getDisplayMetrics().density;

		// Extabilizamos primero la BD
		Database.initialize(context);

		// A Thread cannot be restarted, so a new DownloadCache is started only when there is none
		// or the previous one has ended.
		if (dcache == null || !dcache.isAlive()) {
			dcache = new DownloadCache(getApplicationContext(), 0, 512);
			dcache.start();
		}

		// A non-null bundle means the activity is being re-created, so instance fields and the
		// static header figures come back from saved state instead of the intent.
		if (savedInstanceState != null) {
			receivedData = JSON.parse(savedInstanceState.getString(SAVE_RECEIVED));
			currentLayout = savedInstanceState.getInt(SAVE_LAYOUT);
			currentConsejero = savedInstanceState.getIntArray(SAVE_CONSEJERO);
			currentHelpPage = savedInstanceState.getString(SAVE_HELP);
			scale = savedInstanceState.getFloat(SAVE_SCALE);
			showServerDialog = savedInstanceState.getBoolean(PARAM_SHOWSERVERDIALOG);
			fromConf = savedInstanceState.getBoolean(PARAM_FROM_CONF);

			cab_presupuesto = savedInstanceState.getInt(SAVE_HDR_PRESUP);
			cab_experiencia = savedInstanceState.getInt(SAVE_HDR_EXP);
			cab_experienciaMax = savedInstanceState.getInt(SAVE_HDR_EXPMAX);
			cab_escudos = savedInstanceState.getInt(SAVE_HDR_ESCUDOS);
			cab_socios = savedInstanceState.getInt(SAVE_HDR_SOCIOS);
			cab_energia = savedInstanceState.getInt(SAVE_HDR_ENERGIA);
			cab_energiaMax = savedInstanceState.getInt(SAVE_HDR_ENERMAX);
			cab_level = savedInstanceState.getInt(SAVE_HDR_LEVEL);

		} else {
			// First launch: only the two flags come from extras, and with no extras both stay
			// false.
			Bundle b = this.getIntent().getExtras();
			if (b != null) {
				showServerDialog = b.getBoolean(PARAM_SHOWSERVERDIALOG, false);
				fromConf = b.getBoolean(PARAM_FROM_CONF, false);
			}
		}

		// Configuration screens hide the advisor and swap to their own layout, and this is applied
		// both on first launch and on re-creation.
		if (fromConf) {
			// Sin Mou y con el layout de configuración
			currentConsejero = null;
			currentLayout = currentConfLayout;
		}

		setContentView(currentLayout);

		// ADMOB
		admobParent = (LinearLayout) findViewById(R.id.adViewParent);
		// Only layouts that contain the adViewParent container get a banner, and the admob check
		// keeps it to one per instance.
		if (admobParent != null && admob == null) {
			admob = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			admobParent.addView(admob);
			AdRequest request = new AdRequest();
			admob.loadAd(request);
		}

		// UTILS
		llTransicion = (LinearLayout) findViewById(R.id.all_transicion);

		llPlusEscudos = (LinearLayout) findViewById(R.id.plusescudos);
		llPlusDinero = (LinearLayout) findViewById(R.id.plusmoney);

		// RELACION XML-OBJETO
		tvDinero = (TextView) findViewById(R.id.mm_tv_dinero);
		ivExp = (ImageView) findViewById(R.id.mm_iv_experiencia);
		tvExp = (TextView) findViewById(R.id.mm_tv_experiencia);
		tvEscudos = (TextView) findViewById(R.id.mm_tv_escudos);
		tvSocios = (TextView) findViewById(R.id.mm_tv_socios);
		tvEnergia = (TextView) findViewById(R.id.mm_tv_energia);
		tvEnergiaMax = (TextView) findViewById(R.id.mm_tv_energia_max);
		tvEnergiaTxt = (TextView) findViewById(R.id.mm_tv_energia_text);
		tvLevel = (TextView) findViewById(R.id.mm_tv_level);

		llContent = (LinearLayout) findViewById(R.id.content);
		ivBotonAtras = (ImageView) findViewById(R.id.pie_boton_atras);
		ivBotonHome = (ImageView) findViewById(R.id.pie_boton_home);
		ivBotonInfo = (ImageView) findViewById(R.id.pie_boton_info);
		ivBotonMou = (ImageView) findViewById(R.id.pie_boton_mou);

		tvBotonLogOut = (TextView) findViewById(R.id.cab_bot_logout);
		tvBotonTienda = (TextView) findViewById(R.id.cab_bot_tienda);
		tvBotonPremios = (TextView) findViewById(R.id.cab_bot_premios);
		tvBotonMillones = (TextView) findViewById(R.id.cab_bot_millones);

		// ELIMINAMOS BOTONES EN FUNCION DE LA PANTALLA
		if (currentConsejero == null && ivBotonMou != null) {
			ivBotonMou.setVisibility(View.GONE);
		}
		if (currentHelpPage == null && ivBotonInfo != null) {
			ivBotonInfo.setVisibility(View.GONE);
		}
		if (tvBotonLogOut != null) {
			// Shown only when the session flag login_fb is 1; INVISIBLE rather than GONE keeps its
			// space in the header.
			tvBotonLogOut.setVisibility(Database.db.getVarSessionInt("login_fb", 0) == 1 ? View.VISIBLE : View.INVISIBLE);
		}

		if (ivBotonAtras != null) {
			ivBotonAtras.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myFinish();
				}
			});
		}
		if (ivBotonHome != null) {
			ivBotonHome.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goBackHome();
				}
			});
		}
		if (ivBotonInfo != null && currentHelpPage != null) {
			ivBotonInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Disabled until onResume enables it again, so extra taps made before the help
					// screen appears do nothing.
					ivBotonInfo.setEnabled(false);
					Intent intent = new Intent(me, Ayuda.class);
					intent.putExtra(Ayuda.PARAM_URL, currentHelpPage);
					startActivity(intent);
				}
			});
		}
		if (ivBotonMou != null) {
			ivBotonMou.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					launchMou();
				}
			});
		}

		// Botones desde de la cabecera

		if (tvBotonLogOut != null) {
			tvBotonLogOut.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					launchLogOut();
				}
			});
		}
		// The server request runs first, and Tienda is started only when it succeeds, with the
		// reply waiting in lastReceivedData.
		if (tvBotonTienda != null) {
			tvBotonTienda.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(me, Tienda.class);
					intent.putExtra(PARAM_FROM_CONF, true);
					new ConnectToServerAsyncTask().execute(new Connect_Holder(Tienda.Urls[Tienda.URL_ESPECIAL], null, Connect_Holder.MODE_ACTIVITY, intent));
				}
			});
		}
		if (tvBotonPremios != null) {
			tvBotonPremios.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(me, Premios.class);
					intent.putExtra(PARAM_FROM_CONF, true);
					myStartActivity(intent, "premios_android.php");
				}
			});
		}
		// Same request as the shop button, plus extras that open Tienda on a given tab and id.
		if (tvBotonMillones != null) {
			tvBotonMillones.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(me, Tienda.class);
					intent.putExtra(Tienda.PARAM_TAB, Tienda.URL_ESPECIAL);
					intent.putExtra(Tienda.PARAM_ID, 3);
					intent.putExtra(PARAM_FROM_CONF, true);
					new ConnectToServerAsyncTask().execute(new Connect_Holder(Tienda.Urls[Tienda.URL_ESPECIAL], null, Connect_Holder.MODE_ACTIVITY, intent));
				}
			});
		}

		// Configuracion del PLUS ESCUDOS
		if (llPlusEscudos != null) {
			llPlusEscudos.setVisibility(View.GONE);
			// The recharge and cancel buttons are looked up without a null check, so any layout
			// that has the shields panel must also contain both buttons.
			final TextView rec = (TextView) findViewById(R.id.plusescudos_bot_recargar);
			rec.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myStartActivity(Escudos.class, "escudos_android.php");
					closePlusXDialog(llPlusEscudos);
				}
			});

			final TextView can = (TextView) findViewById(R.id.plusescudos_bot_cancelar);
			can.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closePlusXDialog(llPlusEscudos);
				}
			});
		}

		// Configuracion del PLUS DINERO
		if (llPlusDinero != null) {
			llPlusDinero.setVisibility(View.GONE);
			final TextView rec = (TextView) findViewById(R.id.plusmoney_bot_recargar);
			rec.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// FLAG_ACTIVITY_CLEAR_TOP makes an existing Tienda in the back stack come
					// forward and closes the screens above it.
					Intent intent = new Intent(CommonActivity.context, Tienda.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(Tienda.PARAM_ID, 3);
					intent.putExtra(Tienda.PARAM_TAB, Tienda.URL_ESPECIAL);
					myStartActivity(intent, Tienda.Urls[Tienda.URL_ESPECIAL]);
					closePlusXDialog(llPlusDinero);
				}
			});

			final TextView can = (TextView) findViewById(R.id.plusmoney_bot_cancelar);
			can.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closePlusXDialog(llPlusDinero);
				}
			});
		}

		// Takes the reply that the previous screen's request left for this screen and clears the
		// slot, so a later screen does not reuse it.
		if (lastReceivedData != null) {
			receivedData = lastReceivedData;
			lastReceivedData = null;
		}

		// Mostrar el error_txt del servidor
		if (showServerDialog) {
			// When both are present, "msg" overrides "error_txt"; a missing or empty text shows
			// nothing. The flag is then cleared, so a saved and re-created screen does not show
			// the message again.
			String txt = null;
			if (receivedData != null) {
				if (!receivedData.isNull("error_txt")) {
					txt = receivedData.optString("error_txt");
				}
				if (!receivedData.isNull("msg")) {
					txt = receivedData.optString("msg");
				}
				if (txt != null && !txt.equals("")) {
					showDialog(txt);
				}
			}
			showServerDialog = false;
		}

		// With a null argument the header is filled from the session database.
		actualizarCabecera(null);
		System.gc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Restarts the energy timer, decides whether the overlay from a pending request stays up,
	 * enables again the buttons that launches disabled, and sends the user to Login when the
	 * session marks the club as closed.
	 */
	@Override
	protected void onResume() {
		// The header is refreshed only when the held reply carries a session object.
		if (receivedData != null && !receivedData.isNull("session")) {
			actualizarCabecera(null);
		}

		// Ticks every 1000 ms, with the first tick straight away.
		if (expTimer == null) {
			expTimer = new Timer();
			expTimerTask = new ExpTimerTask();
			expTimer.scheduleAtFixedRate(expTimerTask, 0, 1000);
		}

		// A request still marked as running keeps the overlay only when this screen is the latest
		// one created; a screen being returned to drops it.
		if (llTransicion != null && connecting) {
			if (currentClass == this.getClass()) {
				llTransicion.setVisibility(View.VISIBLE);
			} else {
				closeTransicion();
			}
		}

		// Undoes the setEnabled(false) done by the info button and by launchMou.
		if (ivBotonInfo != null) {
			ivBotonInfo.setEnabled(true);
		}
		if (ivBotonMou != null) {
			ivBotonMou.setEnabled(true);
		}

		// SI EL CLUB esta CERRADO, LO ECHAMOS
		if (!(me instanceof Login) && Database.db.getVarSessionInt("config_android_abierto", 1) == 0) {
			// Reached when the session variable config_android_abierto is 0 on any screen except
			// Login; a missing variable defaults to 1, which leaves the screen open. Login is
			// opened after requesting index_android.php, with the back-slide animation.
			Intent i = new Intent(context, Login.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myStartActivity(i, "index_android.php", Connect_Holder.FLAG_ANIMATIONBACK);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// A cancelled Timer cannot schedule again, so it is purged and set to null for onResume to
		// build a fresh one.
		closeTransicion();
		if (expTimer != null) {
			expTimerTask.cancel();
			expTimer.cancel();
			expTimer.purge();
			expTimer = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of 0 (RESULT_CANCELED), which is also what a child closed with the back key
		// returns, refreshes the header from the session database.
		if (resultCode == 0) {
			actualizarCabecera(null);
		}

		super.onActivityResult(requestCode, resultCode, data);

		// Only the Facebook result code is forwarded, and facebook must be non-null when it
		// arrives.
		switch (resultCode) {
		case Facebook_Activity_ResultCode:
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While connecting, back is ignored. Back is always consumed, so the default back handling
		// never runs; other keys, such as volume, go on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !connecting) {
			// Open panels close one per back press, the money panel first and then the shields
			// panel, before the screen itself finishes.
			if (llPlusDinero != null && llPlusDinero.getVisibility() == View.VISIBLE) {
				closePlusXDialog(llPlusDinero);
			} else {
				if (llPlusEscudos != null && llPlusEscudos.getVisibility() == View.VISIBLE) {
					closePlusXDialog(llPlusEscudos);
				} else {
					myFinish();
				}
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Android creates a managed dialog once per id and then reuses it. Accepting the connection
	 * error hides the overlay and posts runAfterError once, then clears it; any other id goes to
	 * the default handling.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DLG_ERROR_CONEXION) {
			iPhoneDialog dlg = new iPhoneDialog(this);
			dlg.setMessage(R.string.error__connection_timeout);

			dlg.setButton(DialogInterface.BUTTON_NEUTRAL, R.string.comun__btn_aceptar, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					closeTransicion();
					if (runAfterError != null) {
						handler.post(runAfterError);
						runAfterError = null;
					}
				}
			});

			dialog = dlg;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The reply is stored as its JSON text, or null when there is none; the static header
		// figures are saved next to the instance fields.
		outState.putString(SAVE_RECEIVED, receivedData == null ? null : receivedData.toString());
		outState.putInt(SAVE_LAYOUT, currentLayout);
		outState.putIntArray(SAVE_CONSEJERO, currentConsejero);
		outState.putString(SAVE_HELP, currentHelpPage);
		outState.putFloat(SAVE_SCALE, scale);
		outState.putBoolean(PARAM_SHOWSERVERDIALOG, showServerDialog);
		outState.putBoolean(PARAM_FROM_CONF, fromConf);

		outState.putInt(SAVE_HDR_PRESUP, cab_presupuesto);
		outState.putInt(SAVE_HDR_EXP, cab_experiencia);
		outState.putInt(SAVE_HDR_EXPMAX, cab_experienciaMax);
		outState.putFloat(SAVE_HDR_EXPPCT, cab_exp_porcentaje);
		outState.putInt(SAVE_HDR_ESCUDOS, cab_escudos);
		outState.putInt(SAVE_HDR_SOCIOS, cab_socios);
		outState.putInt(SAVE_HDR_ENERGIA, cab_energia);
		outState.putInt(SAVE_HDR_ENERMAX, cab_energiaMax);
		outState.putInt(SAVE_HDR_LEVEL, cab_level);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Disables the advisor button until onResume, then opens Consejero with the currentConsejero
	 * texts; the button must exist in the layout.
	 */
	protected void launchMou() {
		ivBotonMou.setEnabled(false);
		Intent intent = new Intent(me, Consejero.class);
		intent.putExtra(Consejero.PARAM_TEXTS, currentConsejero);
		startActivity(intent);
	}

	protected void launchLogOut() {
		int msgid;
		int botonid;
		// Two variants chosen by the login_fb session flag: Facebook sessions get one message and
		// button pair and the logout page, and other sessions get the other pair and the baja
		// page.
		if (Database.db.getVarSessionInt("login_fb", 0) == 1) {
			msgid = R.string.comun__seguro_logout;
			botonid = R.string.comun__cerrar_ses;
		} else {
			msgid = R.string.comun__seguro_baja;
			botonid = R.string.comun__borrar_part;
		}

		iPhoneDialog dlg = new iPhoneDialog(me);
		dlg.setTitle(msgid);
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.comun__btn_cancelar, null);
		// On confirmation the Facebook logout is tried first, with errors printed only in
		// debuggable builds. Then the chosen page is requested, and on success Login is opened
		// with the back animation.
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, botonid, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String pagina;
				if (Database.db.getVarSessionInt("login_fb", 0) == 1) {
					pagina = "logout_android.php";
					try {
						if (facebook != null) {
							facebook.logout(context);
						}
					} catch (Exception e) {
						if (Compatibility.debuggable) {
							e.printStackTrace();
						}
					}
				} else {
					pagina = "baja_android.php";
				}
				Login.firstTime = true;
				Intent intent = new Intent(context, Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Given to the holder as runAfter, so the session and held replies are cleared
				// only after a successful request, once Login has been started. A failed request
				// instead clears the session except the user id.
				Runnable run = new Runnable() {
					public void run() {
						Database.db.session_ClearAll();
						receivedData = null;
						lastReceivedData = null;
					}
				};
				new ConnectToServerAsyncTask().execute(new Connect_Holder(pagina, null, Connect_Holder.MODE_ACTIVITY
						+ Connect_Holder.FLAG_ANIMATIONBACK, intent, run));
			}
		});

		dlg.show();

	}

	/**
	 * Returns false for null or for anything that is not three dot-separated parts; a non-numeric
	 * part throws NumberFormatException.
	 */
	protected boolean checkObsoleteVersion(String version) {
		if (version == null) {
			return false;
		}

		String[] aux = version.split("\\.");
		if (aux.length != 3) {
			return false;
		}

		// Packs "a.b.c" as a*100000 + b*1000 + c, so "1.2.3" gives 102003. The method returns true
		// when this is at least the installed version code.
		int vaux = (Integer.parseInt(aux[0]) * 100000 + Integer.parseInt(aux[1]) * 1000 + Integer.parseInt(aux[2]));
		return (vaux >= Compatibility.getAppVersionCode(context));
	}

	/**
	 * Null arguments are left out of the feed parameters. A dialog or Facebook error shows the
	 * connection-timeout text, completion is only logged, and facebook must be non-null.
	 */
	protected void publishFacebook(String msg, String link, String name, String caption, String descrip, String picture) {
		Bundle params = new Bundle();
		if (msg != null) {
			params.putString("message", msg);
		}
		if (name != null) {
			params.putString("name", name);
		}
		if (caption != null) {
			params.putString("caption", caption);
		}
		if (descrip != null) {
			params.putString("description", descrip);
		}
		if (link != null) {
			params.putString("link", link);
		}
		if (picture != null) {
			params.putString("picture", picture);
		}

		params.putString("method", "stream.publish");

		facebook.dialog(this, "feed", params, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				myLog(values.toString());
			}

			public void onFacebookError(FacebookError e) {
				showDialog(getString(R.string.error__connection_timeout));
			}

			public void onError(DialogError e) {
				showDialog(getString(R.string.error__connection_timeout));
			}

			public void onCancel() {
			}
		});
	}

	// ///////////////// CONTROLES SOBRE LOS BOTONES

	protected void myFinish() {
		// Used by the back button and the back key; subclasses can override it to set a result
		// before finishing.
		finish();
	}

	protected void myFinish(int result, Intent data) {
		setResult(result, data);
		finish();
	}

	protected void myStartActivity(Class<?> clase) {
		Intent intent = new Intent(me, clase);
		myStartActivity(intent);
	}

	/**
	 * Every plain launch goes through startActivityForResult with code 0, so onActivityResult runs
	 * when the child returns and can refresh the header.
	 */
	protected void myStartActivity(Intent intent) {
		startActivityForResult(intent, 0);
	}

	protected void myStartActivity(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	protected void myStartActivity(Class<?> clase, String url) {
		myStartActivity(clase, url, null);
	}

	protected void myStartActivity(Class<?> clase, String url, int flags) {
		myStartActivity(clase, url, null, flags);
	}

	protected void myStartActivity(Class<?> clase, String url, String post) {
		myStartActivity(new Intent(context, clase), url, post);
	}

	protected void myStartActivity(Class<?> clase, String url, String post, int flags) {
		myStartActivity(new Intent(context, clase), url, post, flags);
	}

	protected void myStartActivity(Intent intent, String url) {
		myStartActivity(intent, url, null);
	}

	protected void myStartActivity(Intent intent, String url, int flags) {
		myStartActivity(intent, url, null, flags);
	}

	protected void myStartActivity(Intent intent, String url, String post) {
		myStartActivity(intent, url, post, 0);
	}

	/**
	 * All the URL-taking overloads end here: a null or empty URL starts the screen at once, and
	 * otherwise the request runs first with MODE_ACTIVITY added to the caller's flags.
	 */
	protected void myStartActivity(Intent intent, String url, String post, int flags) {
		if (url == null || url.equals("")) {
			myStartActivity(intent);
		} else {
			new ConnectToServerAsyncTask().execute(new Connect_Holder(url, post, flags | Connect_Holder.MODE_ACTIVITY, intent));
		}
	}

	/**
	 * Returns to MainMenu, closing the screens above it, with the same slide used when going back.
	 */
	protected void goBackHome() {
		Intent intent = new Intent(context, MainMenu.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myStartActivity(intent);
		Compatibility.Activity_overridePendingTransition(me, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * Cancels the window transition and animates only llContent instead.
	 */
	protected void myStartAnimation(int id) {
		Compatibility.Activity_overridePendingTransition(me, 0, 0); // CON ESTO SOLO INVALIDA OVERRIDE Y REHACE LAS ANIMACIONES

		llContent.startAnimation(AnimationUtils.loadAnimation(context, id));
	}

	/**
	 * clearAnimation also stops a fade-in started by MSG_SHADOWENABLE.
	 */
	protected void closeTransicion() {
		if (llTransicion != null) {
			llTransicion.setVisibility(View.GONE);
			llTransicion.clearAnimation();
		}
	}

	protected void showPlusXDialog(LinearLayout ll) {
		if (ll != null) {
			try {
				// Animates the panel's first child. Any failure, such as a panel with no child, is
				// ignored and the panel is still shown.
				ll.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_right));
			} catch (Exception e) {

			}
			ll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * ll must be non-null and have a child; the panel is hidden only when the slide-out ends, so
	 * the animation stays visible.
	 */
	protected void closePlusXDialog(final LinearLayout ll) {
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				ll.setVisibility(View.GONE);
			}
		});

		ll.getChildAt(0).startAnimation(anim);
	}

	protected void myStartAnimation(View v, int id) {
		v.startAnimation(AnimationUtils.loadAnimation(context, id));
	}

	public void showToast(String text) {
		Toast t = Toast.makeText(context, text, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	public void showDialog(String text) {
		showDialog(text, null);
	}

	/**
	 * Not cancelable, so only the button closes it. runAfter is posted to handler rather than run
	 * in the click callback, so it runs after the click handling has returned.
	 */
	public void showDialog(final String text, final Runnable runAfter) {
		iPhoneDialog alert = new iPhoneDialog(this);

		alert.setTitle("");
		alert.setMessage(text);
		alert.setCancelable(false);

		alert.setButton(DialogInterface.BUTTON_NEUTRAL, R.string.comun__btn_aceptar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (runAfter != null) {
					handler.post(runAfter);
				}
			}
		});

		alert.show();
	}

	public void showSoftKeyboard(View v) {
		((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
	}

	/**
	 * Needs a view attached to a window, since the window token identifies which input to hide.
	 */
	public void hideSoftKeyboard(View v) {
		((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	// ANIMACIONES SOBRE IMAGENES

	private ImageView faniView = null;
	/**
	 * State of the frame animation; every read and write holds the faniRun lock, and
	 * faniNextForcedImg at -1 means no forced frame.
	 */
	private int[] faniImages = null;
	private boolean faniLoop = false;
	private boolean faniEnd = false;
	private int faniCurrentFrame = 0;
	private int faniDelay;
	private int faniNextForcedImg = -1;

	/**
	 * Resets to frame 0; the first frame appears after delay ms, not at once.
	 */
	protected void startImgAnim(ImageView view, final int[] images, final int delay, boolean loop) {
		synchronized (faniRun) {
			faniView = view;
			faniImages = images;
			faniDelay = delay;
			faniLoop = loop;
			faniCurrentFrame = 0;
			faniEnd = false;
			handler.postDelayed(faniRun, faniDelay);
		}
	}

	/**
	 * The run already posted still fires once, so one more frame is drawn before the animation
	 * stops; the overload below makes that last frame nextImg.
	 */
	protected void endImgAnim() {
		synchronized (faniRun) {
			faniEnd = true;
		}
	}

	protected void endImgAnim(int nextImg) {
		synchronized (faniRun) {
			faniEnd = true;
			faniNextForcedImg = nextImg;
		}
	}

	protected void setImgAnimLoop(boolean loop) {
		synchronized (faniRun) {
			faniLoop = loop;
		}
	}

	/**
	 * Each call draws one frame and posts the next. With three images and loop false, it shows
	 * indexes 0, 1 and 2, then the counter wraps to 0, faniEnd is set and nothing more is posted.
	 * A forced image is drawn without moving the counter.
	 */
	Runnable faniRun = new Runnable() {
		public void run() {
			synchronized (faniRun) {
				if (faniNextForcedImg != -1) {
					faniView.setImageResource(faniNextForcedImg);
					faniNextForcedImg = -1;
				} else {
					faniView.setImageResource(faniImages[faniCurrentFrame++]);
				}

				if (faniCurrentFrame >= faniImages.length) {
					faniCurrentFrame = 0;
				}

				if (faniCurrentFrame == 0 && !faniLoop) {
					faniEnd = true;
				}

				if (!faniEnd) {
					handler.postDelayed(faniRun, faniDelay);
				}
			}
		}
	};

	public static void myLog(String text) {
		myLog(TAG, text);
	}

	/**
	 * Writes only in debuggable builds.
	 */
	public static void myLog(String tag, String text) {
		if (Compatibility.debuggable) {
			Log.d(tag, text);
		}
	}

	/**
	 * Built on the thread that creates the activity, so messages sent from doInBackground are
	 * handled where views can be changed.
	 */
	public final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHADOWENABLE:
				// The fade starts only when the overlay is not already visible, so a second
				// request does not restart it.
				if (llTransicion != null) {
					if (llTransicion.getVisibility() != View.VISIBLE) {
						llTransicion.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
						llTransicion.setVisibility(View.VISIBLE);
					}
				}
				break;

			case MSG_SHADOWDISABLE:
				if (llTransicion != null) {
					closeTransicion();
				}
				break;
			}
		}
	};

	// //////////////////////////////// Calculos

	protected void actualizarCabecera(JSONObject o) {
		// The source is chosen in order: the "cabecera" object, else "session", else the object
		// itself when it has "energia_maxima". With none of them, or a null argument, the session
		// database is used. Energy is recomputed from USER_ENERG and USER_UPDATE whatever the
		// source.
		JSONObject head = null;
		if (o != null) {
			if (!o.isNull("cabecera")) {
				head = o.optJSONObject("cabecera");
			} else {
				if (!o.isNull("session")) {
					head = o.optJSONObject("session");
				} else if (!o.isNull("energia_maxima")) {
					head = o;
				}
			}
		}

		if (head != null) {
			// Purchase and squad configuration screens show "disponible" in the money slot; other
			// screens show "presupuesto".
			if (this instanceof ConfComprar || this instanceof ConfPlantilla) {
				cab_presupuesto = limpiaNumero(head.optString("disponible"));
			} else {
				cab_presupuesto = limpiaNumero(head.optString("presupuesto"));
			}

			cab_experiencia = head.optInt("experiencia");
			cab_experienciaMax = head.optInt("siguiente_nivel");
			cab_exp_porcentaje = (float) head.optDouble("nivel_%");
			cab_escudos = head.optInt("escudos");
			cab_socios = head.optInt("socios");
			cab_energia = head.optInt("energia");
			cab_energiaMax = head.optInt("energia_maxima");
			cab_level = head.optInt("nivel");
		} else {
			if (this instanceof ConfComprar || this instanceof ConfPlantilla) {
				cab_presupuesto = limpiaNumero(Database.db.getVarSession("disponible", "0"));
			} else {
				cab_presupuesto = limpiaNumero(Database.db.getVarSession("presupuesto", "0"));
			}
			cab_experiencia = Database.db.getVarSessionInt("experiencia", 0);
			cab_experienciaMax = Database.db.getVarSessionInt("siguiente_nivel", 0);
			// The stored nivel_% must parse as a float; Float.parseFloat throws otherwise.
			cab_exp_porcentaje = Float.parseFloat(Database.db.getVarSession("nivel_%", "0"));
			cab_escudos = Database.db.getVarSessionInt("escudos", 0);
			cab_socios = Database.db.getVarSessionInt("socios", 0);
			cab_energia = Database.db.getVarSessionInt("energia", 0);
			cab_energiaMax = Database.db.getVarSessionInt("energia_maxima", 0);
			cab_level = Database.db.getVarSessionInt("nivel", 0);
		}

		// Recalculamos la energía según el tiempo transcurrido (un punto cada 120 s)

		long userUpdate = Long.parseLong(Database.db.getVarSession("USER_UPDATE", "0"));
		// Whole seconds since the stored update time, plus the part of the 120 s step already used
		// at that time. Example: userUpdate = 1000 gives 1000 % 120 = 40; at now = 1200 the result is
		// 200 + 40 = 240, which is two full energy points.
		long time = (System.currentTimeMillis() / 1000) - userUpdate + (userUpdate % 120);

		cab_energia = Database.db.getVarSessionInt("USER_ENERG", 0) + (int) (time / 120);

		// The recomputed energy never goes above the maximum, so with energia_maxima at 0 it shows
		// 0.
		if (cab_energia > cab_energiaMax) {
			cab_energia = cab_energiaMax;
		}

		// LOS ACTUALIZAMOS EN PANTALLA
		if (tvDinero != null) {
			tvDinero.setText(formatearDinero(cab_presupuesto));
			// Zero or negative money is drawn in red.
			tvDinero.setTextColor(cab_presupuesto > 0 ? Color.WHITE : Color.RED);
		}
		if (ivExp != null) {
			// Ancho de la barra de experiencia proporcional al porcentaje
			int aux = (int) (cab_exp_porcentaje * 82);
			// The width in pixels is the nivel_% value times 82, truncated, so 0.5 gives 41. tvExp
			// must exist whenever ivExp does.
			ivExp.setLayoutParams(new LinearLayout.LayoutParams(aux, LinearLayout.LayoutParams.FILL_PARENT));
			tvExp.setText(cab_experiencia + "/ " + cab_experienciaMax);
		}
		if (tvEscudos != null) {
			tvEscudos.setText("" + cab_escudos);
		}
		if (tvSocios != null) {
			tvSocios.setText("" + cab_socios);
		}
		if (tvEnergia != null) {
			tvEnergia.setText("" + cab_energia);
			tvEnergiaMax.setText("/" + cab_energiaMax);
		}
		if (tvLevel != null) {
			tvLevel.setText("" + cab_level);
		}
	}

	// //////////////////////////////// Funciones ADICIONALES. (Mas setText...)

	protected View inicializaBoton(int botonID, Class<?> clase, String url) {
		return inicializaBoton(botonID, 0, clase, url, null);
	}

	protected View inicializaBoton(int botonID, Class<?> clase, String url, String post) {
		return inicializaBoton(botonID, 0, clase, url, post);
	}

	protected View inicializaBoton(int botonID, int txtID, Class<?> clase, String url) {
		return inicializaBoton(botonID, txtID, clase, url, null);
	}

	/**
	 * Returns null when the view is absent. Taps go through myStartActivity(clase, url, post), so
	 * a non-empty URL is requested before the screen opens; txtID 0 skips text shrinking.
	 */
	protected View inicializaBoton(int botonID, final int txtID, final Class<?> clase, final String url, final String post) {
		View boton = findViewById(botonID);
		if (boton != null) {
			boton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myStartActivity(clase, url, post);
				}
			});
			resizeText(boton, txtID);
		}
		return boton;
	}

	/**
	 * Shrinks the label horizontally when it is wider than 85 dp times 0.76. For example, with
	 * density 1.5 the limit is 96.9 px, so a 120 px label gets a scale of about 0.81. Both the
	 * view and its paint get the same scale.
	 */
	protected void resizeText(View boton, int txtID) {
		if (txtID != 0) {
			TextView tv = (TextView) boton.findViewById(txtID);
			TextPaint paint = tv.getPaint();
			float width_ini = paint.measureText(tv.getText().toString());
			float width_max = 85 * scale * 0.76f;
			if (width_ini > width_max) {
				tv.setTextScaleX(width_max / width_ini);
				paint.setTextScaleX(width_max / width_ini);
			}
		}
	}

	/**
	 * The first visible row's offset from the list's top, for setSelectionFromTop to put the list
	 * back where it was once refilled; 0 for an empty list.
	 */
	public static int firstRowOffset(ListView lista) {
		return (lista.getChildCount() > 0) ? lista.getChildAt(0).getTop() - lista.getPaddingTop() : 0;
	}

	/**
	 * Keeps digits and signs wherever they appear, so "1.234.567€" gives 1234567 and "-5" gives
	 * -5. A sign in the middle ("12-3"), an empty result or a value beyond int range parses to 0,
	 * and a null cad throws.
	 */
	public static int limpiaNumero(String cad) {
		int ret = 0;
		// Quitamos todos los no numeros
		String aux = "";
		for (int i = 0; i < cad.length(); i++) {
			char c = cad.charAt(i);
			if ((c >= '0' && c <= '9') || (c == '+' || c == '-')) {
				aux += c;
			}
		}
		try {
			ret = Integer.parseInt(aux);
		} catch (Exception e) {
		}
		return ret;
	}

	public static String formatearNumero(int num) {

		// Groups thousands with the default locale's separator; in an English locale 1234567
		// becomes "1,234,567".
		DecimalFormat myFormatter = new DecimalFormat("###,###.###");
		return myFormatter.format(num);

	}

	public static String formatearDinero(int euros) {
		// The euro sign in the pattern becomes a literal suffix, so 1500 shows as "1,500€" in an
		// English locale.
		DecimalFormat myFormatter = new DecimalFormat("###,###.###" + "\u20AC");
		return myFormatter.format(euros);
	}

	/**
	 * images, when non-null, caches bitmaps by asset path. For a real team in the configured list,
	 * the shirt is "eq<id_equipo>_portero" or "_oficial" (position 1 picks the goalkeeper one),
	 * falling back to a default shirt, and the face is the player's portrait, falling back to a
	 * grey one.
	 */
	public void setCaraCamiseta(Map<String, Bitmap> images, ImageView vCara, ImageView vCamiseta, int posicion, String id_jugador, String id_equipo,
			String id_equipo_real) {
		Bitmap cara = null;
		Bitmap camis = null;
		// Decides which of the two paths below fills the face and shirt views.
		boolean corporativa = this.isInEquiposConCara(id_equipo_real);

		if (corporativa) {
			String filecami = "retratos/" + "eq" + id_equipo + (posicion == 1 ? "_portero" : "_oficial") + ".png";
			if (images != null && images.containsKey(filecami)) {
				camis = images.get(filecami);
			} else {
				camis = FileUtils.readAssetBitmap(context, filecami);
			}

			// Si no se encuentra la camiseta específica, se coge la camiseta por defecto
			if (camis == null) {
				String filecara = "retratos/" + (posicion == 1 ? "default_pt" : "defecto") + ".png";
				if (images != null && images.containsKey(filecara)) {
					camis = images.get(filecara);
				} else {
					camis = FileUtils.readAssetBitmap(context, filecara);
				}
			}

			String filecara = "retratos/" + id_jugador + ".png";
			if (images != null && images.containsKey(filecara)) {
				cara = images.get(filecara);
			} else {
				cara = FileUtils.readAssetBitmap(context, filecara);
			}

			// Si no hay cara, ponemos el gris
			if (cara == null) {
				filecara = "retratos/" + "gris.png";
				if (images != null && images.containsKey(filecara)) {
					cara = images.get(filecara);
				} else {
					cara = FileUtils.readAssetBitmap(context, filecara);
				}
			}

			// guardamos la cara
			if (images != null && !images.containsKey(filecara)) {
				// Stores the face under whichever path supplied it, which is the grey path when
				// the player's portrait was missing.
				images.put(filecara, cara);
			}

			if (images != null && !images.containsKey(filecami)) {
				images.put(filecami, camis);
			}
		} else {
			// Utilizamos el equipo genérico de acuerdo con la lista general

			if (corporativa = this.isInEquiposConCara(id_equipo)) {
				// Reached when id_equipo, not the real team, is in the list: the shirt view gets
				// the grey image and the face view gets that team's shirt. Otherwise the shirt
				// view stays null and the face is the "peq/default_" image, falling back to
				// "defaultp".
				camis = FileUtils.readAssetBitmap(context, "retratos/gris.png");
			}

			String filecara = (corporativa ? "retratos/" + "eq" + id_equipo + (posicion == 1 ? "_portero" : "_oficial")
					: "retratos/" + "peq/default_" + id_equipo)
					+ ".png";
			if (images != null && images.containsKey(filecara)) {
				cara = images.get(filecara);
			} else {
				cara = FileUtils.readAssetBitmap(context, filecara);
			}

			// Si no se encuentra la cara, se coge la cara por defecto
			if (cara == null) {
				filecara = "retratos/peq/" + "defaultp.png";
				if (images != null && images.containsKey(filecara)) {
					cara = images.get(filecara);
				} else {
					cara = FileUtils.readAssetBitmap(context, filecara);
				}
			}

			// guardamos la cara
			if (images != null && !images.containsKey(filecara)) {
				images.put(filecara, cara);
			}
		}
		vCara.setImageBitmap(cara);
		vCamiseta.setImageBitmap(camis);
	}

	/**
	 * Looks for an exact match in a comma-separated session list, reading config_equipos_corp and
	 * falling back to config_equipo_master when that is absent. For example, "1,2,22" matches "2"
	 * but not " 2"; with neither variable set the result is false.
	 */
	private boolean isInEquiposConCara(String id_equipo) {
		String cadena = Database.db.getVarSession("config_equipos_corp");
		if (cadena == null) {
			cadena = Database.db.getVarSession("config_equipo_master");
		}

		if (cadena != null) {
			String[] equipos = cadena.split(",");
			for (int i = 0; i < equipos.length; i++)
				if (equipos[i].equals(id_equipo)) {
					return true;
				}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Builds the file name; for example (5, true, false, 1) gives "5_camiseta2_neutra_entra.png".
	 * situacion must be 0, 1 or 2.
	 */
	protected String getCamisetaResultado(int id_equipo, boolean bRmVisitante, boolean bPortero, int situacion) {
		return id_equipo + "_camiseta" + (bRmVisitante ? "2" : "") + (bPortero ? "_portero" : "_neutra") + situac[situacion] + ".png";
	}

	protected void actualizarDatos(JSONObject data) {
		if (data != null) {
			actualizarCabecera(data);
		}
	}

	public void setImageCache(String url, String filename, String assetFolder, View iv) {
		setImageCache(url, filename, new String[] { assetFolder }, iv);
	}

	/**
	 * Does nothing when dcache is null. Bitmaps go to the image of an ImageView and to the
	 * background of any other view.
	 */
	public void setImageCache(String url, String filename, String[] assetFolder, final View iv) {
		if (dcache != null) {
			final String filePath = dcache.getCachePath() + "/" + filename;
			Bitmap bmp = null;
			// Primero buscamos la imagen en las carpetas de assets
			for (int i = 0; bmp == null && i < assetFolder.length; i++) {
				// Each folder is tried through readAssetBitmapWithoutExt and then readAssetBitmap
				// before moving to the next one.
				bmp = FileUtils.readAssetBitmapWithoutExt(context, assetFolder[i] + "/" + filename);
				if (bmp == null) {
					bmp = FileUtils.readAssetBitmap(context, assetFolder[i] + "/" + filename);
				}
			}

			if (bmp != null) {
				if (iv instanceof ImageView) {
					((ImageView) iv).setImageBitmap(bmp);
				} else {
					iv.setBackgroundDrawable(new BitmapDrawable(bmp));
				}
			} else {
				// With no asset, a cached copy is shown at once if present, and a download is
				// queued in any case; its callback comes back through handler and reloads the
				// file.
				Log.i(TAG, "*** Falta imagen: " + filename);
				// Mientras se descarga, mostramos la copia de la caché si existe
				if (new File(filePath).exists()) {
					try {
						if (iv instanceof ImageView) {
							((ImageView) iv).setImageURI(Uri.parse(filePath));
						} else {
							iv.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(filePath)));
						}
					} catch (Exception e1) {
					}
				}
				dcache.add(url, filename, handler, new Runnable() {
					public void run() {
						try {
							if (iv instanceof ImageView) {
								((ImageView) iv).setImageURI(Uri.parse(filePath));
							} else {
								iv.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(filePath)));
							}
						} catch (Exception e) {
						}
					}
				});
			}
		}
	}

	/**
	 * List-row variant: map is shared across rows and the tag guards against recycled views. A key
	 * already in map, even with a null value, skips all loading and the view shows that value.
	 */
	public void setImageCache(String url, final String filename, String assetFolder, final ImageView iv, final int id,
			final Map<String, Bitmap> map, final BaseAdapter adapter) {
		final String sFilePath = dcache.getCachePath() + "/" + filename;
		Bitmap img = map.get(filename);
		// La etiqueta permite saber si la vista se ha reutilizado antes de acabar la descarga
		iv.setTag(id);
		// The order is asset first, then the cached file, which replaces the asset and is stored
		// in map; a download is queued only when both are missing.
		if (filename != null && img == null && !map.containsKey(filename)) {
			img = FileUtils.readAssetBitmapWithoutExt(context, assetFolder + filename);
			try {
				if (new File(sFilePath).exists()) {
					img = BitmapFactory.decodeFile(sFilePath);
					map.put(filename, img);
				}
			} catch (Exception e1) {
			}
			if (img == null && me != null) {
				Log.i(TAG, "*** Falta imagen: " + filename);
				dcache.add(url, filename, handler, new Runnable() {
					public void run() {
						// The unboxed tag is compared with id, so a view that now shows another
						// row keeps its image and the map is left unchanged.
						if (new File(sFilePath).exists() && (Integer) iv.getTag() == id) {
							Bitmap bmp = BitmapFactory.decodeFile(sFilePath);
							map.put(filename, bmp);
							iv.setImageBitmap(bmp);
							// Redraws the list so other rows using the same file pick it up from
							// map.
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
		iv.setImageBitmap(img);
	}

	/**
	 * Runs on the Timer thread and posts the work to handler, because the energy views can only
	 * change on the main thread.
	 */
	protected class ExpTimerTask extends TimerTask {
		@Override
		public void run() {
			me.handler.post(new Runnable() {
				@Override
				public void run() {
					if (tvEnergiaTxt != null) {
						long userUpdate = Long.parseLong(Database.db.getVarSession("USER_UPDATE", "0"));
						// Same elapsed-time formula as actualizarCabecera, but the maximum here
						// comes from USER_ENERG_MAXIMA.
						long time = (System.currentTimeMillis() / 1000) - userUpdate + (userUpdate % 120);

						int energy = Database.db.getVarSessionInt("USER_ENERG", 0);
						int energyMax = Database.db.getVarSessionInt("USER_ENERG_MAXIMA", 0);
						energy += (int) (time / 120);

						if (energy < energyMax) {
							String cad = "";
							// A stored update time later than now would give a negative remainder;
							// clamping keeps the countdown within 0 to 120 seconds.
							if (time < 0) {
								time = 0;
							}

							// Seconds until the next point. For example, time 250 leaves 250 % 120
							// = 10, so left is 110 and the text reads "01:50" after the recharge
							// amount and label.
							long left = 120 - (time % 120);
							int m = (int) (left / MINUTE);
							cad += "  " + (m < 10 ? "0" : "") + m;
							int s = (int) (left % MINUTE);
							cad += ":" + (s < 10 ? "0" : "") + s;

							cad = "+" + (Database.db.getVarSession("energia_recarga")) + "  "
									+ getString(R.string.cabecera_iphone__energia_recarga) + cad;

							tvEnergiaTxt.setText(cad);
							tvEnergia.setText("" + energy);

						} else {
							tvEnergiaTxt.setText(R.string.cabecera_iphone__energia);
							tvEnergia.setText("" + energyMax);
						}
					}
				}
			});
		}
	}

	/**
	 * Durations in seconds; MINUTE splits the countdown into minutes and seconds.
	 */
	protected final static long MINUTE = 60;
	protected final static long HOUR = 3600;
	protected final static long DAY = 86400;

	// //////////////////////////////// Funciones buscando estandarizar la conexion al servidor
	public class ConnectToServerAsyncTask extends AsyncTask<Connect_Holder, Void, JSONObject> {
		/**
		 * Kept by doInBackground for onPostExecute; only params[0] is used, and an AsyncTask runs
		 * once, so each task handles one holder.
		 */
		Connect_Holder holder = null;

		@Override
		protected void onPreExecute() {
			// Set on the main thread before the background work; while it is true, back is ignored
			// and onResume keeps the overlay.
			connecting = true;
		}

		@Override
		protected JSONObject doInBackground(Connect_Holder... params) {
			// Runs on a worker thread, so the overlay is requested by message. FLAG_DONTSHOWDIALOG
			// has the same effect as the dontShowDlg constructor argument.
			holder = params[0];

			if (!holder.flag(Connect_Holder.FLAG_NOSHADOW)) {
				handler.sendEmptyMessage(MSG_SHADOWENABLE);
			}
			if (holder.flag(Connect_Holder.FLAG_DONTSHOWDIALOG)) {
				holder.dontShowDlg = true;
			}
			// The whole session is URL-encoded and appended after any post data, so post "a=1" is
			// sent as "a=1&misesion=...&".
			String misesion = "misesion=" + URLEncoder.encode(Database.db.session_GetAll()) + "&";
			JSONObject ret = JSON.connect(holder.url, (holder.post == null ? "" : holder.post + "&") + misesion);

			// A null return from JSON.connect counts as a failure later. The session is merged
			// unless FLAG_DONTUPDATESESSION is set, with its time stored in seconds.
			if (ret != null && !holder.flag(Connect_Holder.FLAG_DONTUPDATESESSION) && !ret.isNull("session")) {
				Database.db.session_Update(ret.optJSONObject("session"));
				Database.db.setVarSession("session_ts", "" + System.currentTimeMillis() / 1000);
			}

			return ret;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The header is redrawn from the database, which doInBackground may have just updated.
			connecting = false;
			actualizarCabecera(null);
			// On failure no screen is started and runAfter is not run. The error dialog is skipped
			// when the activity is finishing, errors from showing it are ignored, and the overlay
			// stays until the dialog is accepted.
			if (result == null) {
				lastReceivedData = null;
				if (!CommonActivity.this.isFinishing()) {
					try {
						CommonActivity.this.showDialog(DLG_ERROR_CONEXION);
					} catch (Exception e) {

					}
				}
				Database.db.session_ClearExceptUserID();
			} else {
				// Success drops any pending error callback, so a later connection-error dialog
				// does not run it.
				runAfterError = null;

				actualizarCabecera(null);

				// Same rule as in onCreate: "msg" overrides "error_txt", and holder.runDialog runs
				// when the user accepts.
				if (!holder.dontShowDlg) {
					String txt = null;
					if (!result.isNull("error_txt")) {
						txt = result.optString("error_txt");
					}
					if (!result.isNull("msg")) {
						txt = result.optString("msg");
					}
					if (txt != null && !txt.equals("")) {
						CommonActivity.this.showDialog(txt, holder.runDialog);
					}
				}

				// MODE_NORMAL keeps the reply on this screen and closes the overlay. MODE_ACTIVITY
				// hands the reply to the next screen and starts it.
				int mode = holder.mode & Connect_Holder.FLAG_MASK;
				if (mode == Connect_Holder.MODE_NORMAL) {
					closeTransicion();
					receivedData = result;
				}
				if (mode == Connect_Holder.MODE_ACTIVITY) {
					lastReceivedData = result;
					if (holder.intent != null) {
						myStartActivity(holder.intent);

						// The overlay stays up for one more second, so it covers the start of the
						// next screen.
						handler.postDelayed(new Runnable() {
							public void run() {
								closeTransicion();
							}
						}, 1000);

						if (holder.flag(Connect_Holder.FLAG_ANIMATIONBACK)) {
							Compatibility.Activity_overridePendingTransition(CommonActivity.this, android.R.anim.slide_in_left,
									android.R.anim.slide_out_right);
						}
					}
				}
				// Posted last, so it runs after the next screen has been started.
				if (holder.runAfter != null) {
					handler.post(holder.runAfter);
				}
			}
		}
	}

	/**
	 * One int carries both parts: the low 8 bits are the mode and bits 8 to 11 are flags. For
	 * example, MODE_ACTIVITY + FLAG_ANIMATIONBACK = 1 + 1024 = 1025, which splits into mode 1 and
	 * flags 1024.
	 */
	public class Connect_Holder {
		public final static int MODE_NORMAL = 0;
		public final static int MODE_ACTIVITY = 1;
		public final static int FLAG_MASK = 0xFF;

		/**
		 * Flag bits sit above FLAG_MASK, so adding or OR-ing them onto a mode leaves the mode
		 * intact.
		 */
		public final static int FLAG_NOSHADOW = 1 << 8;
		public final static int FLAG_DONTUPDATESESSION = 1 << 9;
		public final static int FLAG_ANIMATIONBACK = 1 << 10;
		public final static int FLAG_DONTSHOWDIALOG = 1 << 11;

		String url = null;
		String post = null;
		int mode = MODE_NORMAL;
		int flags = 0;

		Intent intent = null;
		Runnable runAfter = null;
		Runnable runDialog = null;
		boolean dontShowDlg = false;

		public Connect_Holder(String url, String post, int mode) {
			this.url = url;
			this.post = post;

			// Splits the combined value; a mode passed in without flags leaves flags at 0.
			this.mode = mode & FLAG_MASK;
			this.flags = mode & ~FLAG_MASK;
		}

		public Connect_Holder(String url, String post, int mode, Intent intent) {
			this(url, post, mode);
			this.intent = intent;
		}

		public Connect_Holder(String url, String post, int mode, Intent intent, Runnable run) {
			this(url, post, mode, intent);
			this.runAfter = run;
		}

		public Connect_Holder(String url, String post, int mode, Intent intent, Runnable run, Runnable rundlg) {
			this(url, post, mode, intent, run);
			this.runDialog = rundlg;
		}

		/**
		 * Sets dialog suppression directly, the same effect FLAG_DONTSHOWDIALOG has in
		 * doInBackground.
		 */
		public Connect_Holder(String url, String post, int mode, Intent intent, boolean dontShowDlg, Runnable run) {
			this(url, post, mode, intent, run);
			this.dontShowDlg = dontShowDlg;
		}

		/**
		 * True when any bit of f is set in flags.
		 */
		public boolean flag(int f) {
			return (flags & f) != 0;
		}
	}
}
