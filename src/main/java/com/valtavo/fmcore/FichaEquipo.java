/*
 * Shows a team sheet built from the JSON in receivedData. actualizarDatos fills the header,
 * budget, attack and defence, match results and stimulus duration, then inflates one row for each
 * squad player and each equipment item. On the session user's own team the play button is hidden
 * and the stimuli panel shown; for any other team the salary, equipment and stimuli panels are
 * hidden instead. Between onResume and onStop a Timer ticks every second and posts a
 * salary-countdown refresh to the UI thread. The play button opens JugarProcesando and the stimuli
 * panel opens the shop's stimuli tab.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FichaEquipo extends CommonActivity {
	LinearLayout llJugadores = null;
	LinearLayout llEstimulos = null;
	LinearLayout llEquipamiento = null;
	LinearLayout llSueldoPlantilla = null;
	ImageView ivRangoEscudo = null;
	TextView tvJugarPartido = null;
	TextView tvNomJug = null;
	TextView tvNivelJug = null;
	TextView tvPresupuesto = null;
	TextView tvSueldo = null;
	TextView tvSueldoTime = null;
	TextView tvAtaque = null;
	TextView tvDefensa = null;
	TextView tvGanados = null;
	TextView tvEmpatados = null;
	TextView tvPerdidos = null;
	TextView tvEstimulos = null;
	/**
	 * Non-null only between onResume and onStop; null is the signal for onResume to build a new
	 * timer.
	 */
	private Timer sueldoTimer = null;
	private SueldoTimerTask sueldoTimerTask = null;
	/**
	 * Both ids are set by actualizarDatos from "id" and "juego" and sent as extras by the play
	 * button; they stay 0 when there is no "datos" object.
	 */
	private int jugador_id;
	private int juego_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.ficha_equipo;
		currentHelpPage = "ayuda_ficha_equipo";
		super.onCreate(savedInstanceState);

		// Cargamos los layouts
		ivRangoEscudo = (ImageView) findViewById(R.id.feq_iv_rango);
		tvJugarPartido = (TextView) findViewById(R.id.feq_bot_jugarpartido);
		tvNomJug = (TextView) findViewById(R.id.feq_tv_jugador);
		tvNivelJug = (TextView) findViewById(R.id.feq_tv_nivel);
		llJugadores = (LinearLayout) findViewById(R.id.feq_plantilla);
		llEstimulos = (LinearLayout) findViewById(R.id.feq_ll_estimulos);
		llEquipamiento = (LinearLayout) findViewById(R.id.feq_equipamiento);
		llSueldoPlantilla = (LinearLayout) findViewById(R.id.feq_ll_sueldoplantilla);
		tvPresupuesto = (TextView) findViewById(R.id.feq_tv_presupuesto);
		tvSueldo = (TextView) findViewById(R.id.feq_tv_sueldo);
		tvSueldoTime = (TextView) findViewById(R.id.feq_tv_sueldo_time);
		tvAtaque = (TextView) findViewById(R.id.feq_tv_ataque);
		tvDefensa = (TextView) findViewById(R.id.feq_tv_defensa);
		tvGanados = (TextView) findViewById(R.id.feq_tv_ganados);
		tvEmpatados = (TextView) findViewById(R.id.feq_tv_empatados);
		tvPerdidos = (TextView) findViewById(R.id.feq_tv_perdidos);
		tvEstimulos = (TextView) findViewById(R.id.feq_estimulos);


		tvJugarPartido.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(context, JugarProcesando.class);
				// NO_HISTORY keeps the processing screen off the back stack once the user leaves
				// it.
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.putExtra(JugarProcesando.PARAM_JUGID, jugador_id);
				i.putExtra(JugarProcesando.PARAM_JUEGO, juego_id);
				myStartActivity(i);
			}
		});

		llEstimulos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(context, Tienda.class);
				i.putExtra(Tienda.PARAM_TAB, Tienda.URL_ESTIMULOS);
				myStartActivity(i, Tienda.Urls[Tienda.URL_ESTIMULOS]);
			}
		});
		
		actualizarDatos(receivedData);
	}

	protected void onResume() {
		// The null check stops a second timer from starting when onResume runs again without an
		// onStop in between, for example after only a pause.
		if (sueldoTimer == null) {
			sueldoTimer = new Timer();
			sueldoTimerTask = new SueldoTimerTask();
			// A delay of 0 shows the countdown at once, then it refreshes every 1000 ms.
			sueldoTimer.scheduleAtFixedRate(sueldoTimerTask, 0, 1000);
		}

		super.onResume();
	}

	protected void onStop() {
		if (sueldoTimer != null) {
			// Cancels the task and the timer and purges the queue, then nulls the field so the
			// next onResume starts fresh.
			sueldoTimerTask.cancel();
			sueldoTimer.cancel();
			sueldoTimer.purge();
			sueldoTimer = null;
		}
		super.onStop();
	}

	protected class SueldoTimerTask extends TimerTask {
		public void run() {
			// TimerTask runs on the Timer's own thread, but views may only be touched on the UI
			// thread, so the update is posted through the handler.
			me.handler.post(new Runnable() {
				public void run() {
					if (tvSueldoTime != null) {
						// Remaining seconds are contador minus the seconds elapsed since
						// session_ts. For example, contador 100, session_ts 1000 and a current
						// time of 1030 s give 100 - 30 = 70.
						long time = receivedData.optLong("contador", 0) - (System.currentTimeMillis() / 1000 - Long.parseLong(Database.db.getVarSession("session_ts", "0")));
						String cad = "";

						// Si el contador ya ha vencido, volvemos a poner el tiempo dentro de la semana
						if (time < 0) {
							// Adds whole weeks of 604800 seconds until the value is non-negative,
							// so -10 becomes 604790.
							while(time < 0) {
								time += 604800;
							}
						}
						// Splits the seconds by DAY, HOUR and MINUTE. Hours, minutes and seconds
						// are zero-padded to two digits but days are not; cad starts with a space,
						// which trim removes below.
						int d = (int) (time / DAY);
						time = time % DAY;
						cad += " " + d + getString(R.string.comun__p_dia);
						int h = (int) (time / HOUR);
						time = time % HOUR;
						cad += " " + (h < 10 ? "0" : "") + h + getString(R.string.comun__p_hora);
						int m = (int) (time / MINUTE);
						cad += " " + (m < 10 ? "0" : "") + m + getString(R.string.comun__p_min);
						int s = (int) (time % MINUTE);
						cad += " " + (s < 10 ? "0" : "") + s + getString(R.string.comun__p_seg);

						tvSueldoTime.setText("(" + cad.trim() + ")");
					}
				}
			});
		}
	}

	/**
	 * Indexed directly by the "rango" value; slots 1 to 5 hold shields and slot 0 is left as 0.
	 */
	static private final int[] rangosImg = new int[6];
	static {
		rangosImg[1] = R.drawable.level1;
		rangosImg[2] = R.drawable.level2;
		rangosImg[3] = R.drawable.level3;
		rangosImg[4] = R.drawable.level4;
		rangosImg[5] = R.drawable.level5;
	}

	/**
	 * Indexed by the player's "posicion"; slot 0 holds no image.
	 */
	static private final int[] posicionImg = new int[5];
	static {
		posicionImg[0] = 0;
		posicionImg[1] = R.drawable.cat_verde_i;
		posicionImg[2] = R.drawable.cat_amarillo_i;
		posicionImg[3] = R.drawable.cat_azul_i;
		posicionImg[4] = R.drawable.cat_rojo_i;
	};

	
	
	
	protected void actualizarDatos(JSONObject root) {
		if (root != null) {
			// GESTIONES COMUNES 
			JSONObject data = root.optJSONObject("datos");
			// The session id defaults to -1 when unset. A missing "datos" object falls into the
			// own-team branch.
			if (data == null || data.optInt("id") == Database.db.getVarSessionInt("user_rm", -1)) {
				// Mi Equipo
				tvJugarPartido.setVisibility(View.GONE);
				llEstimulos.setVisibility(View.VISIBLE);
			} else {
				llSueldoPlantilla.setVisibility(View.GONE);
				llEquipamiento.setVisibility(View.GONE);
				llEstimulos.setVisibility(View.GONE);
			}

			// Every field below depends on "datos", so the whole block is skipped without it, but
			// super.actualizarDatos still runs.
			if (data != null) {
				// ID USIADO PARA EL JUGAR PARTIDO
				jugador_id = data.optInt("id");
				juego_id = data.optInt("juego");
				
				// GESTIONES ESPECIFICAS PLANTILLA
				// Datos del equipo
				ivRangoEscudo.setImageResource(rangosImg[data.optInt("rango")]);
				tvNomJug.setText(data.optString("nombre"));
				tvNivelJug.setText(getString(R.string.ficha_equipo__nivel_N) + " " + data.optString("nivel"));

				tvPresupuesto.setText(formatearDinero(data.optInt("presupuesto")));
				tvSueldo.setText(formatearDinero(data.optInt("sueldo_semanal")) + "/" + getString(R.string.comun__jor));

				tvAtaque.setText(data.optString("ataque") + " " + data.optString("vg_ataque"));
				tvDefensa.setText(data.optString("defensa") + " " + data.optString("vg_defensa"));
				tvGanados.setText(data.optString("ret_ganados") + " (" + data.optString("ganados") + "%)");
				tvEmpatados.setText(data.optString("ret_empatados") + " (" + data.optString("empatados") + "%)");
				tvPerdidos.setText(data.optString("ret_perdidos") + " (" + data.optString("perdidos") + "%)");

				// For 0 and 1 fixed strings are shown; any other count, such as 3, gives the
				// plural string, the number and the lowercased matches label.
				switch (data.optInt("manten_ef", 0)) {
				case 0:
					tvEstimulos.setText(getString(R.string.comun__sin_estimulos));
					break;
				case 1:
					tvEstimulos.setText(getString(R.string.comun__dura_estimulo));
					break;
				default:
					tvEstimulos.setText(getString(R.string.comun__dura_estimulos) + " " + data.optInt("manten_ef", 0) + " " + getString(R.string.comun__cab_partidos).toLowerCase());
					break;
				}

				// optJSONArray returns null when "plantilla" is absent; the broad catch below then
				// leaves the squad list empty, as it does for "VG".
				JSONArray array = data.optJSONArray("plantilla");
				LayoutInflater inflate = LayoutInflater.from(context);
				JSONObject item;
				try {
					// The same team id string goes to setCaraCamiseta for every row.
					String id_equipo = "" + juego_id;
					for (int i = 0; i < array.length(); i++) {
						item = (JSONObject) array.get(i);

						// attachToRoot is false, so the parent only supplies layout params; the
						// row is added explicitly further down.
						View view = inflate.inflate(R.layout.item_fichaequipo_jugador, llJugadores, false);
						((ImageView) view.findViewById(R.id.ifej_categoria)).setImageResource(posicionImg[item.optInt("posicion")]);
						((TextView) view.findViewById(R.id.ifej_nombre)).setText(item.optString("nombre"));
						((TextView) view.findViewById(R.id.ifej_equipo)).setText(item.optString("equipo_real"));
						((TextView) view.findViewById(R.id.ifej_sueldo)).setText(formatearDinero(item.optInt("sueldo")) + " /" + getString(R.string.comun__jor));

						setCaraCamiseta(null, (ImageView) view.findViewById(R.id.ifej_cara), (ImageView) view.findViewById(R.id.ifej_camis), item.optInt("posicion"), item.optString("id_jugador"), id_equipo, item.optString("id_equipo_real"));

						llJugadores.addView(view);
					}
				} catch (Exception e) {
				}

				// Equipamiento
				array = data.optJSONArray("VG");
				try {
					for (int i = 0; i < array.length(); i++) {
						item = (JSONObject) array.get(i);
						View view = inflate.inflate(R.layout.item_fichaequipo_equipamiento, llJugadores, false);

						String filename = item.optString("imagen");
						// The image URL is the CDN path from the session plus filename plus
						// ".jpg"; the bare filename also serves as the cache name under "tienda/".
						setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + filename + ".jpg", filename, "tienda/", (ImageView) view.findViewById(R.id.ifee_iv_img));
						((TextView) view.findViewById(R.id.ifee_nombre)).setText(item.optString("nombre"));
						((TextView) view.findViewById(R.id.ifee_eq_atck)).setText("+" + item.optString("ataque"));
						((TextView) view.findViewById(R.id.ifee_eq_def)).setText("+" + item.optString("defensa"));

						// Position 5 lights all four role icons at full alpha 255. Otherwise only
						// the matching role is opaque, so position 3 shows just the midfield icon
						// at 255 and the rest at 70.
						int pos = item.optInt("posicion");
						((ImageView) view.findViewById(R.id.ifee_eq_jug1_gk)).setAlpha((pos == 1 || pos == 5) ? 255 : 70);
						((ImageView) view.findViewById(R.id.ifee_eq_jug2_df)).setAlpha((pos == 2 || pos == 5) ? 255 : 70);
						((ImageView) view.findViewById(R.id.ifee_eq_jug3_md)).setAlpha((pos == 3 || pos == 5) ? 255 : 70);
						((ImageView) view.findViewById(R.id.ifee_eq_jug4_fw)).setAlpha((pos == 4 || pos == 5) ? 255 : 70);

						llEquipamiento.addView(view);
					}
				} catch (Exception e) {
				}
			}

			// Runs after this class has filled its own views.
			super.actualizarDatos(root);
		}
	}
}
