/*
 * Lets a new user pick a trainer name and registers it with alta_android.php, then opens
 * ConfPlantilla or MainMenu depending on the session's jugando value. It coordinates with Login
 * through static flags: firstTime is set true on create and false after a successful registration,
 * and myFinish sets fromLogout so Login just shows its buttons again. When an activity started
 * from here returns a result, this screen finishes too.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.net.URLEncoder;
import java.util.Locale;

public class LoginName extends CommonActivity {

	private TextView botAlta = null;
	private TextView botAtras = null;
	private EditText editText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout=R.layout.login_newgame;
		super.onCreate(savedInstanceState);

		// Ensures Login runs its startup check again if it is shown anew.
		Login.firstTime=true;

		editText=(EditText)findViewById(R.id.log_edittext);
		// The soft keyboard follows the text field's focus.
		editText.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					showSoftKeyboard(editText);
				else
					hideSoftKeyboard(editText);
			}
		});

		botAtras = (TextView)findViewById(R.id.log_bot_atras);
		botAtras.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(editText);
				myFinish();
			}
		});

		botAlta = (TextView)findViewById(R.id.log_bot_new_game);
		botAlta.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(editText);
				loginNickName();
			}
		});

		// Passes on the data this screen was opened with.
		actualizarDatos(receivedData);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from a started activity, whatever its code, closes this screen too.
		finish();
	}

	@Override
	protected void myFinish(){
		//para que al volver a Login (que hara un onResume) se muestren de nuevo los botones de login
		Login.fromLogout=true;
		super.myFinish();
	}

	/**
	 * Same rule as in Login: the first two characters of the device language, or "en" when empty.
	 */
	private String getLang(){
		String idioma = Locale.getDefault().getLanguage();
		if(idioma!=null && !idioma.equals(""))
			idioma = idioma.substring(0,2);
		else
			idioma = "en";
		return idioma;
	}

	private void loginNickName() {

		String idioma = getLang();
		// Stored before the request, so the session holds the language even if registration fails.
		Database.db.setVarSession("idioma", idioma);

		// The name is URL-encoded into the form body, so any character reaches the server as typed.
		String postData=	"entrenador="+URLEncoder.encode(editText.getEditableText().toString())
				+ "&deviceDuid="+Compatibility.getUniqueUserID(context)
				+ "&deviceDuid2="+Compatibility.getUserIMSI(context)
				+ "&deviceDuid3="+Compatibility.getDeviceAndroID(context)
				+ "&devicemaker="+Compatibility.getDeviceManufacturer()
				+ "&devicemodel="+Compatibility.getDeviceModel()
				+ "&deviceversion="+Compatibility.versionName();

		(new ConnectToServerAsyncTask()).execute(new Connect_Holder(
				"alta_android.php",
				postData,
				Connect_Holder.MODE_NORMAL, null,
				new Runnable() { @Override public void run() {
					// On a non-zero error nothing happens here and the user stays on this screen
					// to try again.
					if(receivedData.optInt("error")==0){
						// Stops a later Login resume from repeating the startup check.
						Login.firstTime=false;
						if(Database.db.getVarSessionInt("jugando", 0) == 0)
							myStartActivity(ConfPlantilla.class, "plantilla_conf_android.php", Connect_Holder.FLAG_DONTUPDATESESSION);
						else
							myStartActivity(MainMenu.class, "index_android.php", Connect_Holder.FLAG_DONTUPDATESESSION);
					}
				}}));
	}

}
