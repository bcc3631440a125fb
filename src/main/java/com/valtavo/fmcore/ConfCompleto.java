/*
 * Final setup screen with a continue button and an optional Facebook share. Continue requests
 * index_android.php in activity mode with an intent for MainMenu, and the request's callback
 * closes this screen 250 ms later. The share button publishes text and an image taken from
 * receivedData. The screen also closes itself on restart while the session marks the user as
 * playing.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

public class ConfCompleto extends CommonActivity{

	TextView botAceptar = null;
	TextView botFacebook = null;
	
	//--------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    currentLayout = R.layout.conf_completo;
	    
		super.onCreate(savedInstanceState);

		botAceptar = (TextView) findViewById(R.id.ccmp_bot_skip);
		botFacebook = (TextView) findViewById(R.id.ccmp_bot_facebook);
		
		// The share button is shown only when the session value login_fb equals 1. Any other or
		// missing value hides it and frees its space.
		botFacebook.setVisibility(Database.db.getVarSessionInt("login_fb", 0) == 1 ? View.VISIBLE : View.GONE);
		
		botAceptar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MainMenu.class);
				intent.setFlags(Compatibility.Intent_FLAG_ACTIVITY_NO_ANIMATION);
				
				// MODE_ACTIVITY with the intent hands MainMenu to the connect task, and the
				// callback then finishes this activity after a further 250 ms delay.
				new ConnectToServerAsyncTask().execute(
						new Connect_Holder("index_android.php", null, Connect_Holder.MODE_ACTIVITY, intent, new Runnable() {
							
							@Override
							public void run() {
								handler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										myFinish();
									}
								}, 250L);
							}
						})
				);
			}
			
		});

        botFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without received data the tap does nothing. The image address is the session's
                // CDN path with imagen_fb appended.
                if(receivedData != null) {
                    publishFacebook(
                            " ",
                            Database.db.getVarSession("config_facebook_aplication", null),
                            getString(R.string.publicaciones__tit_publicar_plantilla),
                            receivedData.optString("texto"),
                            " ",
                            Database.db.getVarSession("config_cdn_ruta_iphone") + receivedData.optString("imagen_fb")
                    );
                }
            }
        });
	}// onCreate
	
	@Override
	protected void onRestart() {
		//Si venimos de jugar, cerramos la actividad
		if(Database.db.getVarSessionInt("jugando", 0) == 1) {
			myFinish();
		}

		super.onRestart();
	}// onRestart
	
}
