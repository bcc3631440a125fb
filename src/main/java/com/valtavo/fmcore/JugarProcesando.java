/*
 * Shows a looping animation while sending a challenge against one rival team to the server, then
 * routes the reply. Opponent id, team id and the fromResult flag come from the launching intent or
 * from saved state. An error reply shows a dialog and closes the screen. When fromResult is set,
 * the reply JSON is returned to the caller as the activity result. Otherwise the reply is stored
 * in lastReceivedData and JugarResultado is opened.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

public class JugarProcesando extends CommonActivity {
	public static final String PARAM_JUGID = "jugador_id";
	public static final String PARAM_JUEGO = "juego_id";
	public static final String PARAM_FROMRESULT = "fromResult";
	
	private int jugador_id;
	private int juego_id;
	private boolean fromResult;
	
	ImageView ivAnim = null;
	
	private static final int[] imgAnim = {R.drawable.animacion_partidos1, R.drawable.animacion_partidos2, R.drawable.animacion_partidos3, R.drawable.animacion_partidos4};

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		currentLayout = R.layout.jugar_procesando;
		super.onCreate(savedInstanceState);
		
		// On first creation there is no saved state, so the intent extras are read instead.
		// Missing keys leave 0 and false.
		if(savedInstanceState==null) savedInstanceState = getIntent().getExtras();
		if(savedInstanceState!=null) {
			jugador_id = savedInstanceState.getInt(PARAM_JUGID);
			juego_id = savedInstanceState.getInt(PARAM_JUEGO);
			fromResult = savedInstanceState.getBoolean(PARAM_FROMRESULT, false);
		}

		ivAnim = (ImageView) findViewById(R.id.anim);
		startImgAnim(ivAnim, imgAnim, 100, true);
    }
	
	@Override
	protected void onResume() { 
		super.onResume();
		
		// This runs on every resume, so the challenge request is sent again each time the screen
		// returns to the foreground.
		runAfterError =  new Runnable() {
			@Override
			public void run() {
				myFinish(RESULT_CANCELED, null);
			}
		};
		// Conectar con el servidor:
		new ConnectToServerAsyncTask().execute(new Connect_Holder("partidos_lanzar_reto_android.php", "id_usuario1="+Database.db.getVarSession("user_rm")+"&id_usuario2="+jugador_id+"&juego_rival="+juego_id, Connect_Holder.MODE_NORMAL, null, true,
		         new Runnable() {
					@Override
					public void run() {
						// Si ha recibido error, mostrar mensaje y volver atrás:
						if(receivedData.optInt("error")!=0) {
							showDialog(receivedData.optString("error_txt"), new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						} else if(fromResult) {
							// Devolver el resultado a la pantalla que lo pidió.
							Intent myIntent = new Intent();
							// The reply travels as a JSON string under
							// JugarResultado.PARAM_RESULT.
							myIntent.putExtra(JugarResultado.PARAM_RESULT, receivedData.toString());
							
							myFinish(RESULT_OK, myIntent);
						} else {
							// Mostrar resultado:
							Intent myIntent = new Intent(context, JugarResultado.class);
							myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							// JugarResultado gets the reply through lastReceivedData rather than
							// an intent extra.
							lastReceivedData = receivedData;
							myStartActivity(myIntent);
						}
					}
		         }));
			
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {   
		// The three parameters are kept here so that a recreated activity reads them in onCreate
		// instead of the intent.
		outState.putInt(PARAM_JUGID, jugador_id);
		outState.putInt(PARAM_JUEGO, juego_id);
		outState.putBoolean(PARAM_FROMRESULT, fromResult);
        super.onSaveInstanceState(outState);
    } 
	
}
