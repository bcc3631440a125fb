package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the starting lineup by row (keeper, defenders, midfielders, forwards), the two team
 * averages and the numbered bench.
 */
public class Alineacion extends CommonActivity {
	/*** Constants */

	private final int[] porteros = { R.id.ali_ll_f1j1 };
	private final int[] defensas = { R.id.ali_ll_f2j1, R.id.ali_ll_f2j2,
			R.id.ali_ll_f2j3, R.id.ali_ll_f2j4, R.id.ali_ll_f2j5 };
	private final int[] medios = { R.id.ali_ll_f3j1, R.id.ali_ll_f3j2,
			R.id.ali_ll_f3j3, R.id.ali_ll_f3j4, R.id.ali_ll_f3j5 };
	private final int[] delanteros = { R.id.ali_ll_f4j1, R.id.ali_ll_f4j2,
			R.id.ali_ll_f4j3 };
	private final int[] porterosTxt = { R.id.ali_tv_f1j1 };
	private final int[] defensasTxt = { R.id.ali_tv_f2j1, R.id.ali_tv_f2j2,
			R.id.ali_tv_f2j3, R.id.ali_tv_f2j4, R.id.ali_tv_f2j5 };
	private final int[] mediosTxt = { R.id.ali_tv_f3j1, R.id.ali_tv_f3j2,
			R.id.ali_tv_f3j3, R.id.ali_tv_f3j4, R.id.ali_tv_f3j5 };
	private final int[] delanterosTxt = { R.id.ali_tv_f4j1,
			R.id.ali_tv_f4j2, R.id.ali_tv_f4j3 };

	LinearLayout llBanquillo = null;
	TextView tvMediaAttack = null;
	TextView tvMediaDefense = null;
	TextView botModificar = null;
	
	/*** Implementacion de CommonActivity */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// El orden de las siguientes cuatro es especialmente importante.
		currentLayout = R.layout.alineacion;
		currentHelpPage = "ayuda_ajuste_alineacion";
		currentConsejero = new int[] {R.string.mou_ajuste_alineacion__mou_con_ajuste_alineacion2_1};
		// The three fields must be set before super.onCreate, which reads them.
		super.onCreate(savedInstanceState);

		// Aquí comienzo de las acciones "básicas" de cada actividad

		/*** Inicializar variables "globales", algunas de ellas las portamos
		 * por la clase padre */
		llBanquillo = (LinearLayout) findViewById(R.id.ali_ll_banquillo);
		tvMediaAttack = (TextView) findViewById(R.id.ali_tv_media_attack);
		tvMediaDefense = (TextView) findViewById(R.id.ali_tv_media_defense);
		botModificar = (TextView) findViewById(R.id.ali_bot_modificar);
		
		/*** Listeners */
		
		botModificar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the edit screen, passing this request name.
				myStartActivity(Alineacion2.class, "alineacion_jug_android.php");		
			}
		});

		/*** Por último, actualizar data en llamada a actualizarDatos */
		actualizarDatos(receivedData);
	}

	@Override
	protected void actualizarDatos(JSONObject receivedData) {

		// Medias de equipo
		tvMediaAttack.setText(
				receivedData.optString("media_ataque")
				+ " "
				+ receivedData.optString("vg_ataque"));
		tvMediaDefense.setText(
				receivedData.optString("media_defensa")
				+ " "
				+ receivedData.optString("vg_defensa"));
		
		// Titulares
		JSONObject data = receivedData.optJSONObject("titulares");
		populateAlineacion(data, "porteros", porteros, porterosTxt);
		populateAlineacion(data, "defensas", defensas, defensasTxt);
		populateAlineacion(data, "medios", medios, mediosTxt);
		populateAlineacion(data, "delanteros", delanteros, delanterosTxt);

		// Suplentes
		try {
			// The null check only guards this block; the optString calls above already dereference
			// receivedData.
			JSONObject suplentes = (receivedData == null) ? null
					: receivedData.optJSONObject("suplentes");
			JSONArray banq = (suplentes == null) ? null : suplentes
					.optJSONArray("jugadores");
			// Clears the bench first so repeated updates do not stack old entries.
			llBanquillo.removeAllViews();
			if (banq != null) {
				LayoutInflater inflate = LayoutInflater.from(context);
				for (int i = 0; i < banq.length(); i++) {
					TextView view = (TextView) inflate.inflate(
							R.layout.item_banquillo, llBanquillo, false);
					// Labels each bench player with a 1-based number, for example "1º" then a
					// newline and the name.
					view.setText(1+i + "º\n" + banq.getString(i));
					llBanquillo.addView(view);
				}
			}
		} catch (Exception ignored) {
		}

		// Llamada a la clase padre
		super.actualizarDatos(receivedData);
	}

	/**
	 * Fills and shows the slots from the array under tag and hides the slots past its length. A
	 * missing array hides the whole row, and extra entries beyond the slots are ignored.
	 */
	private void populateAlineacion(JSONObject root, String tag,
									int[] llArray, int[] tvArray) {		
		// A null root throws here and is swallowed, so the row is left as it is.
		try {
			JSONArray data = root.optJSONArray(tag);
			data = (data == null) ? new JSONArray() : data;
			int size = data.length();
			for (int i = 0; i < llArray.length; i++) {
				if (i < size) {
					findViewById(llArray[i]).setVisibility(View.VISIBLE);
					((TextView) findViewById(tvArray[i])).setText(data
							.getString(i));
				} else {
					findViewById(llArray[i]).setVisibility(View.GONE);
				}
			}
		} catch (Exception ignore) {}
	}
}
