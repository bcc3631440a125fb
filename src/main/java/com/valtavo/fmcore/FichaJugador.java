/*
 * Shows one player's card from receivedData: face and shirt, lineup mark, position, ratings, a
 * fitness gauge and the training cost. The ef field holds the fitness percentage. It is read once
 * in onCreate, and each actualizarDatos call, including the one in every onResume, redraws the
 * gauge from it. Training opens EntrenamientoDlg and, when session energy meets the requirement,
 * sets ef to 100 and records the player in Plantilla.sIdJugadorEntrenado. Firing asks for
 * confirmation, posts to the server and, on success, reloads the squad screen.
 */
package com.valtavo.fmcore;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.iPhoneDialog;

import org.json.JSONObject;

public class FichaJugador extends CommonActivity {
	private int jugId;
	/**
	 * ef is only changed in onCreate and by the training callback; actualizarDatos reads it but
	 * never reloads it from the JSON.
	 */
	private int ef;
	private int coste;

	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.ficha_jugador;
		currentHelpPage = "ayuda_ficha_jug";
		super.onCreate(savedInstanceState);
		
		ivCara = (ImageView) findViewById(R.id.fich_cara);
		ivCamis = (ImageView) findViewById(R.id.fich_camis);

		findViewById(R.id.fich_info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(me, Ayuda.class);
				i.putExtra(Ayuda.PARAM_URL, currentHelpPage);
				startActivity(i);
			}
		});
		
		findViewById(R.id.fich_bot_entrenar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(me, EntrenamientoDlg.class);
				intent.putExtra(EntrenamientoDlg.PARAM_JUGID, jugId);
				intent.putExtra(EntrenamientoDlg.PARAM_COSTE, coste);
				myStartActivity(intent);

				// Uses the same energy default of 5 as coste, so the check matches the cost shown.
				if (Database.db.getVarSessionInt("energia", 0) >= Database.db.getVarSessionInt("energia_ent_requiere", 5)) {
					// After 250 ms ef becomes 100, and the next onResume, on return from the
					// dialog, draws a full gauge.
					handler.postDelayed(new Runnable() {
						public void run() {
							ef = 100;
						}
					}, 250);

					Plantilla.sIdJugadorEntrenado = jugId;
				}
			}
		});

		findViewById(R.id.fich_bot_despedir).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				iPhoneDialog dlg = new iPhoneDialog(FichaJugador.this);
				dlg.setTitle("");
				dlg.setMessage(getString(R.string.plantilla__segu_vend) + " " + receivedData.optString("nombre") + "?");
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, R.string.comun__btn_aceptar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Vendemos el jugador y vamos a la plantilla
						new ConnectToServerAsyncTask().execute(new Connect_Holder("despedir_jug_android.php", "ident=" + jugId, Connect_Holder.MODE_NORMAL, null, null, new Runnable() {
							public void run() {
								// Moves to the squad screen only when the response stored in
								// receivedData has no non-zero "error".
								if (receivedData != null && receivedData.optInt("error", 0) == 0) {
									Intent i = new Intent(context, Plantilla.class);
									// CLEAR_TOP brings back an existing Plantilla and clears the
									// activities above it instead of stacking a new one.
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									new ConnectToServerAsyncTask().execute(new Connect_Holder("plantilla_android.php" , null, Connect_Holder.MODE_ACTIVITY + Connect_Holder.FLAG_ANIMATIONBACK, i));
								}
							}
						}));
					}
				});
				dlg.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.comun__btn_cancelar, (DialogInterface.OnClickListener)null);
				dlg.show();
			}
		});

		// Must be read before the first actualizarDatos, which draws the gauge from this field.
		ef = receivedData.optInt("ef");

		actualizarDatos(receivedData);
	}

	protected void onResume() {
		// Redraws on every return so that a change to ef made while the training dialog was open
		// appears.
		actualizarDatos(receivedData);
		super.onResume();
	}

	private static final int[] posicionImg = new int[5];
	static {
		posicionImg[0] = 0;
		posicionImg[1] = R.drawable.cat_verde;
		posicionImg[2] = R.drawable.cat_amarillo;
		posicionImg[3] = R.drawable.cat_azul;
		posicionImg[4] = R.drawable.cat_rojo;
	};

	ImageView ivCara = null;
	ImageView ivCamis = null;
	ImageView ivAlineacion = null;
	
	// Bloque para la gestion de datos
	protected void actualizarDatos(JSONObject root) {
		if (root != null) {
			jugId = root.optInt("id_jugador");

			// Imagenes
			String id_equipo = Database.db.getVarSession("config_equipo_master");
			int posicion = root.optInt("posicion");
			
			setCaraCamiseta(null, ivCara, ivCamis, posicion, "" + jugId, id_equipo, root.optString("id_equipo", "0"));

			// Marca de alineacion (titular o suplente)
			ivAlineacion = ((ImageView)findViewById(R.id.fich_alineacion));
			// Clears the previous mark so that a refresh does not keep a stale one. If both flags
			// are 1, the substitute mark wins because it is set last.
			ivAlineacion.setImageBitmap(null);
			if (root.optInt("titular") == 1) {
				ivAlineacion.setImageResource(R.drawable.marca_ali);
			}
			if (root.optInt("suplente") == 1) {
				ivAlineacion.setImageResource(R.drawable.marca_ban);
			}
			
			((ImageView)findViewById(R.id.fich_posicion)).setImageResource(posicionImg[posicion]);
			((TextView)findViewById(R.id.fich_nombre)).setText(root.optString("nombre"));
			((TextView)findViewById(R.id.fich_equipo)).setText(root.optString("equipo"));
			((TextView)findViewById(R.id.fich_ataque)).setText(root.optString("ataque"));
			((TextView)findViewById(R.id.fich_defensa)).setText(root.optString("defensa"));
			((TextView)findViewById(R.id.fich_actualizado)).setText(getString(R.string.comun__actualizado) + " " + root.optString("fecha_act"));
			
			int limInf = root.optInt("limite_inf");
			int limSup = root.optInt("limite_sup");
			
			int pct;
			// Bar widths scale ef to a maximum of 82 or 58 units times scale; ef 50 with scale 1.5
			// gives (int) 61.5 = 61 px.
			pct = (int) (ef * 82f / 100f * scale);
			findViewById(R.id.fich_fisico1).setLayoutParams(new LinearLayout.LayoutParams(pct, LinearLayout.LayoutParams.MATCH_PARENT));

			pct = (int) (ef * 58f / 100f * scale);
			findViewById(R.id.fich_fisico).setLayoutParams(new LinearLayout.LayoutParams(pct, LinearLayout.LayoutParams.MATCH_PARENT));

			// pct is reused to hold a drawable id: at or below limite_inf it shows the bad face,
			// at or above limite_sup the good face, and between them the normal face.
			if (ef <= limInf) {
				pct = R.drawable.smile_mal;
			} else if (ef >= limSup) {
				pct = R.drawable.smile_bien;
			} else {
				pct = R.drawable.smile_normal;
			}

			((ImageView)findViewById(R.id.fich_careto)).setImageResource(pct);
			((ImageView)findViewById(R.id.fich_careto1)).setImageResource(pct);
			((TextView)findViewById(R.id.fich_percent)).setText(ef + "%");
			((TextView)findViewById(R.id.fich_percent1)).setText(ef + "%");

			// The training cost is the session's energy requirement, defaulting to 5; the train
			// button sends it as an extra.
			coste = Database.db.getVarSessionInt("energia_ent_requiere", 5);
			((TextView)findViewById(R.id.fich_coste)).setText(coste + "");

			((TextView)findViewById(R.id.fich_despedir)).setText(root.optString("texto_venta"));

			super.actualizarDatos(root);
		}
	}
}
