/*
 * Runs one training request for a single player and shows its outcome. onCreate takes the player
 * id and energy cost, starts the frame animation, hides the result panel and sends "jugador=<id>"
 * to entrenamiento_android.php. The Runnable passed with the request fills the panel from
 * receivedData, stops or ends the animation, and writes the new energy into the session and the
 * header. The accept button closes the screen and reports the estado value back.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

public class EntrenamientoDlg extends CommonActivity {

	public static final String PARAM_JUGID = "jugador_id";
	public static final String PARAM_COSTE = "coste_energ";
	/**
	 * Key of the response's status flag and of the result extra; estado 1 is the only value that
	 * yields RESULT_OK.
	 */
	public static final String PARAM_BACK_ESTADO = "estado";

	private static final int[] imgAnim = {
		R.drawable.ef1,
		R.drawable.ef2,
		R.drawable.ef3,
		R.drawable.ef4,
		R.drawable.ef5,
		R.drawable.ef6,
		R.drawable.ef7,
		R.drawable.ef8,
		R.drawable.ef9,
		R.drawable.ef10,
		R.drawable.ef11,
		R.drawable.ef12
	};
	
	ImageView ivAnim = null;
	TextView tvMsg = null;
	TextView tvEnergy = null;
	TextView tvPercent = null;
	
	TextView botAceptar = null;
	
	private int jugador_id;
	private int coste_energ;

	// ********************************************************************************************
	// onCreate
	// ********************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.entrenamiento_dlg;
		super.onCreate(savedInstanceState);

		// With no saved state the values come from the Intent extras, later from the saved state;
		// missing keys leave 0.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		if (savedInstanceState != null) {
			jugador_id = savedInstanceState.getInt(PARAM_JUGID);
			coste_energ = savedInstanceState.getInt(PARAM_COSTE);
		}
		
		ivAnim = (ImageView)findViewById(R.id.anim);
		tvMsg = (TextView)findViewById(R.id.entdlg_msg);
		tvEnergy = (TextView)findViewById(R.id.entdlg_energy);
		tvPercent = (TextView)findViewById(R.id.entdlg_percent);
		
		botAceptar = (TextView)findViewById(R.id.entdlg_bot_aceptar);
		
		// Hidden until the request's Runnable makes it visible again.
		findViewById(R.id.entdlg_panel).setVisibility(View.GONE);

		startImgAnim(ivAnim, imgAnim, 125, true);
		
		botAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no response the estado is 0, so the screen finishes with RESULT_CANCELED.
				int estado = (receivedData != null) ? receivedData.optInt(PARAM_BACK_ESTADO) : 0;
				Intent intent = new Intent();
				intent.putExtra(PARAM_BACK_ESTADO, estado);
				myFinish((estado == 1)?RESULT_OK:RESULT_CANCELED, intent);
			}
		});

		new ConnectToServerAsyncTask().execute(
			new Connect_Holder(
				"entrenamiento_android.php", "jugador="+jugador_id,
				Connect_Holder.MODE_NORMAL, null, 
				new Runnable() {
					@Override
					public void run() {
						if (receivedData != null) {
							tvMsg.setText(receivedData.optString("mensaje"));

							// The energy shown is the cost passed in by the caller, not a value
							// from the response.
							tvEnergy.setText("-"+coste_energ);
							tvPercent.setText(receivedData.optInt("new_ef_co")+"%");
						} else {
							tvMsg.setVisibility(View.GONE);
							tvEnergy.setVisibility(View.GONE);
							tvPercent.setVisibility(View.GONE);
						}
						
						// No response or estado 0 ends the animation on the nc_ko image; any other
						// estado just stops it looping.
						if(receivedData == null || receivedData.optInt(PARAM_BACK_ESTADO) == 0)
							endImgAnim(R.drawable.nc_ko);
						else
							setImgAnimLoop(false);

						findViewById(R.id.entdlg_panel).setVisibility(View.VISIBLE);
						// Actualizamos cabecera con el nuevo nivel de energía
						if (receivedData != null) {
							// Storing the new energy in the session also updates the value
							// Entrenamiento checks before its next training.
							cab_energia = receivedData.optInt("energia");
							Database.db.setVarSession("energia", ""+cab_energia);
							actualizarCabecera(null);
						}
					}
				}
			)
		);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Same keys as the Intent extras, so onCreate reads both sources with one code path.
		outState.putInt(PARAM_JUGID, jugador_id);
		outState.putInt(PARAM_COSTE, coste_energ);
		super.onSaveInstanceState(outState);
	}
}
