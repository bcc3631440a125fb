/*
 * Runs the app's start screen: on a first show it posts device and app details to
 * index_android.php and, from the returned session, shows either a closed/update panel, the login
 * buttons, or goes straight into the game. The two static flags tie its lifecycle to LoginName:
 * onStop clears firstTime, onDestroy sets it back only when finishing, LoginName sets fromLogout
 * on leaving, and onResume reads both to pick what to do. The Facebook path runs in steps:
 * authorize, fetch the "me" profile in getUserInfoAsyncTask, store it in the session, then query
 * index_android.php and either resume an existing user or register through alta_android.php. Each
 * path that ends well calls launchGame.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.JSON;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class Login extends CommonActivity {

	/**
	 * When true, onResume runs the startup server check; when false, a resume finishes the screen
	 * and sets it back to true. LoginName sets it true on create and false after a successful
	 * registration.
	 */
	public static boolean firstTime = true;
	/**
	 * Set by LoginName.myFinish so that the next onResume only shows the login buttons again,
	 * without a new server check; it is cleared once used.
	 */
	public static boolean fromLogout = false;

	private TextView tvNewGame = null;
	private ImageView ivFBConnect = null;

	private RelativeLayout rlClosed = null;
	private TextView tvClosed = null;
	private LinearLayout llUpdate = null;

	/**
	 * Six frames cycled on the "anim" image by startImgAnim in onCreate.
	 */
	private static final int[] animBall = { R.drawable.ball0,
		R.drawable.ball1, R.drawable.ball2, R.drawable.ball3,
		R.drawable.ball4, R.drawable.ball5
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the superclass call already has this layout id.
		currentLayout=R.layout.login;
		super.onCreate(savedInstanceState);

		// Must run before any Database.db access, which the click handlers and onResume below all
		// make.
		Database.initialize(context);

		facebook = new Facebook(FB_APP_KEY);

		TextView tv = (TextView)findViewById(R.id.login_version);
		tv.setText("v"+Compatibility.getAppVersionName(context));
		
		rlClosed = (RelativeLayout)findViewById(R.id.inc_login_closed);

		ImageView ivBottom = (ImageView)rlClosed.findViewById(R.id.closed_bot_closed);
		// Opens the store page for this app's own package, then closes this screen.
		ivBottom.setOnClickListener(new OnClickListener(){ @Override public void onClick(View v) {
			String appPackageName = getApplication().getPackageName();
			Uri uri = Uri.parse("market://details?id=" + appPackageName);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(goToMarket);
			Login.this.finish();
		}});

		tvClosed = (TextView)rlClosed.findViewById(R.id.closed_tv_closed);
		llUpdate = (LinearLayout)rlClosed.findViewById(R.id.closed_upgrade);

		tvNewGame = (TextView)findViewById(R.id.log_bot_new_game);
		tvNewGame.setOnClickListener(new OnClickListener(){ @Override public void onClick(View v) {
			// A missing or "0" login_i value sends the user to name entry; any other value goes
			// straight into the game.
			if(Database.db.getVarSession("login_i", "0").equals("0")){
				myStartActivity(LoginName.class);
			}
			else{
				launchGame();
			}
		}});

		ivFBConnect = (ImageView)findViewById(R.id.log_bot_fb_connect);
		ivFBConnect.setOnClickListener(new OnClickListener(){ @Override public void onClick(View v) {
			// With no Facebook login stored, authorization is requested; only success hides the
			// buttons and fetches the profile, while error and cancel do nothing, so the buttons
			// stay visible.
			if(Database.db.getVarSessionInt("login_fb", 0) == 0){
				// código de petición de la autorización de Facebook
				facebook.authorize(me, new String[]{"publish_stream"}, Facebook_Activity_ResultCode, new DialogListener() {
					public void onComplete(Bundle values) {
						enableLoginButtons(false);
						new getUserInfoAsyncTask().execute();
					}
					public void onFacebookError(FacebookError e) {}
					public void onError(DialogError e) {}
					public void onCancel() {}
				});
			}
			else{
				launchGame();
			}
		}});

		ImageView ivAnim = (ImageView)findViewById(R.id.anim);
		startImgAnim(ivAnim, animBall, 400, true);

		enableLoginButtons(true);
		enableDownloadLayout(false);
	}
	/**
	 * Hides the buttons first so they cannot be pressed again while the next screen opens. A
	 * jugando value of 0 opens ConfPlantilla with plantilla_conf_android.php; anything else opens
	 * MainMenu with index_android.php.
	 */
	private void launchGame(){
		enableLoginButtons(false);
		if(Database.db.getVarSessionInt("jugando", 0) == 0){
			myStartActivity(ConfPlantilla.class,"plantilla_conf_android.php");
		}
		else{
			myStartActivity(MainMenu.class,"index_android.php");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The stored language wins, falling back to the device one; setLanguage runs only when it
		// differs from the current default, e.g. stored "es" on an "en" device.
		String lang = Database.db.getVarSession("idioma", null);

		if(lang==null){
			lang = getLang();
		}
		if(lang != null) {
			if(!lang.equals(Locale.getDefault().getLanguage())) {
				setLanguage(lang);
			}
		}

		// Returning from LoginName: buttons shown, panel hidden, no request.
		if(fromLogout){
			closeTransicion();
			enableLoginButtons(true);
			enableDownloadLayout(false);
			fromLogout=false;
		}
		else if(firstTime){
			closeTransicion();
			enableLoginButtons(false);
			enableDownloadLayout(false);

			// Assigned before the startup request is started; it closes this screen.
			runAfterError = new Runnable(){ @Override public void run() {
				myFinish();
			}};

			// Device identifiers, app version, the stored e-mail (empty when none) and the device
			// language form the body of the startup check.
			String postData =   "deviceuid=" + Compatibility.getUniqueUserID(context) +
					"&deviceuid2=" + Compatibility.getUserIMSI(context) +
					"&deviceuid3=" + Compatibility.getDeviceAndroID(context) +
					"&appversion=" + Compatibility.getAppVersionName(context) +
					"&devicemaker=" + Compatibility.getDeviceManufacturer() +
					"&devicemodel=" + Compatibility.getDeviceModel() +
					"&deviceversion=" + Compatibility.versionName() +
					"&devicescreen=" + Compatibility.getScreenSizeString(me) +
					"&email=" + URLEncoder.encode(Database.db.getVarSession("email", "")) +
					"&idioma=" + getLang();

			(new ConnectToServerAsyncTask()).execute(new Connect_Holder(
					"index_android.php",
					postData,
					Connect_Holder.MODE_NORMAL, null,
					new Runnable(){@Override public void run(){
						// Order matters: an obsolete version or config_android_abierto of 0 shows
						// the panel before any stored login is considered. For example,
						// {"login_i":1} alone launches the game, while an empty session clears
						// stored data and shows the buttons.
						JSONObject session = receivedData.optJSONObject("session");
						if( session != null &&
								(checkObsoleteVersion(session.optString("version_obsoleta", "")) ||
										session.optInt("config_android_abierto", 1) == 0)){
							closeTransicion();
							enableLoginButtons(false);
							enableDownloadLayout(true);
						}
						else if( session != null &&
								(session.optInt("login_fb", 0) == 1 || session.optInt("login_i", 0) == 1)){
							launchGame();
						}
						else{
							Database.db.session_ClearAll();
							enableLoginButtons(true);
							enableDownloadLayout(false);

							closeTransicion();
						}
					}}));
		}
		else{
			// Reached when firstTime is false, e.g. after onStop without finishing; resetting it
			// lets a fresh Login run the check again.
			finish();
			firstTime = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen means a later resume is not a first show.
		firstTime = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after onStop: firstTime is true again only if the activity is really finishing,
		// otherwise it stays false.
		firstTime = isFinishing();
	}

	/**
	 * Sets the JVM default locale and the app resources' configuration to the new language, then
	 * stores it in the session so later resumes read it first.
	 */
	protected void setLanguage(String lang){
		Locale loc = new Locale(lang);
		Locale.setDefault(loc);
		Configuration conf = new Configuration();
		conf.locale = loc;
		getApplicationContext().getResources().updateConfiguration(conf, null);
		Database.db.setVarSession("idioma", lang);
	}

	/**
	 * Uses GONE rather than INVISIBLE, so hidden buttons take no space in the layout.
	 */
	private void enableLoginButtons(boolean enable){
		if(tvNewGame!=null)
			tvNewGame.setVisibility(enable?View.VISIBLE:View.GONE);

		if(ivFBConnect!=null)
			ivFBConnect.setVisibility(enable?View.VISIBLE:View.GONE);
	}
	/**
	 * The panel's own visibility comes from the argument, but which child shows is read from the
	 * stored config_android_abierto: 0 shows the closed text, while any other value or a missing
	 * one (default 1) shows the update row.
	 */
	private void enableDownloadLayout(boolean enable){
		if(rlClosed!=null)
			rlClosed.setVisibility(enable?View.VISIBLE:View.GONE);

		boolean closed = Database.db.getVarSessionInt("config_android_abierto", 1)==0;
		if(tvClosed!=null)
			tvClosed.setVisibility(closed?View.VISIBLE:View.GONE);

		if(llUpdate!=null)
			llUpdate.setVisibility(closed?View.GONE:View.VISIBLE);

	}

	/**
	 * Keeps the first two characters of the default language code, e.g. "es" stays "es"; an empty
	 * code gives "en".
	 */
	private String getLang(){
		String idioma = Locale.getDefault().getLanguage();
		if(idioma!=null && !idioma.equals(""))
			idioma = idioma.substring(0,2);
		else
			idioma = "en";
		return idioma;
	}

	/**
	 * Runs the profile fetch off the UI thread and drives the follow-up server calls from
	 * onPostExecute.
	 */
	private class getUserInfoAsyncTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// Fades the transition overlay in before the network work starts.
			if(llTransicion!=null){
				llTransicion.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
				llTransicion.setVisibility(View.VISIBLE);
			}
		}
		@Override
		protected String doInBackground(Void... params) {
			String response=null;
			try {
				// Any exception leaves the result null; the stack trace is printed only in
				// debuggable builds.
				response = facebook.request("me");
			} catch (Exception e) {
				if (Compatibility.debuggable) {
					e.printStackTrace();
				}
			}
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result!=null){

				if (Compatibility.debuggable)
					Log.d("#FACEBOOK#", result);

				JSONObject data = JSON.parse(result);

				// Missing profile fields are stored as empty strings.
				Database.db.setVarSession("user_fb", data.optString("id", ""));
				Database.db.setVarSession("nombre", data.optString("name", ""));
				Database.db.setVarSession("email", data.optString("email",""));
				// The e-mail is also kept as a variable outside the session, so it can be restored
				// into the session below.
				Database.db.setVariable("email_fb", data.optString("email",""));

				// Marks the session as a Facebook login with the device id and language, replacing
				// any name-based login.
				Database.db.setVarSession("deviceuid", Compatibility.getUniqueUserID(context));

				Database.db.setVarSession("login_i", "0");
				Database.db.setVarSession("login_fb", "1");
				Database.db.setVarSession("activo", "1");
				Database.db.setVarSession("idioma", getLang());

				(new ConnectToServerAsyncTask()).execute(new Connect_Holder(
						"index_android.php",
						null,
						Connect_Holder.MODE_NORMAL + Connect_Holder.FLAG_DONTUPDATESESSION, null,
						true,
						new Runnable(){@Override public void run(){
							JSONObject session = receivedData.optJSONObject("session");
							// A user_rm above 0 means the server already knows this user, so the
							// session is updated and the game starts; otherwise the user is
							// registered.
							if(session.optInt("user_rm", 0)>0){
								Database.db.session_Update(session);
								launchGame();
							}
							else{
								// Copies the Facebook e-mail from the variable kept outside the
								// session back into the session before registering.
								Database.db.setVarSession("email",Database.db.getVariable("email_fb"));

								String postData =   "entrenador=" + URLEncoder.encode(Database.db.getVarSession("nombre")) +
										"&id_fb="+Database.db.getVarSession("user_fb") +
										"&deviceDuid="+Compatibility.getUniqueUserID(context) +
										"&deviceDuid2="+Compatibility.getUserIMSI(context) +
										"&deviceDuid3="+Compatibility.getDeviceAndroID(context) +
										"&devicemaker="+Compatibility.getDeviceManufacturer() +
										"&devicemodel="+Compatibility.getDeviceModel() +
										"&deviceversion="+Compatibility.versionName();

								(new ConnectToServerAsyncTask()).execute(new Connect_Holder(
										"alta_android.php",
										postData,
										Connect_Holder.MODE_NORMAL, null,
										new Runnable() { @Override public void run() {
											// An error value of 0, or no error key at all, starts
											// the game; any other value restores the login
											// buttons.
											if(receivedData.optInt("error")==0){
												launchGame();
											}
											else{
												closeTransicion();
												enableLoginButtons(true);
												enableDownloadLayout(false);
											}
										}}));
							}
						}}));
			}
			else{
				// No profile was received, so the user can try again.
				closeTransicion();
				enableLoginButtons(true);
			}
		}
		@Override
		protected void onCancelled() {
			// Same recovery as a null result when the task is cancelled.
			closeTransicion();
			enableLoginButtons(true);
		}
	}
}
