/*
 * Lists the squad's players for fitness training in four position groups read from the activity's
 * received JSON, with one toggle icon per group that hides or shows its rows. populateList
 * rebuilds the adapter from receivedData, filling each group's count label and adding only the
 * enabled groups. Tapping a row's button opens EntrenamientoDlg for that player; if the session
 * energy covers the cost, the player's id goes into the static sIdJugadorEntrenado after a short
 * delay. The next actualizarDatos call, run from onResume, marks that row as 100% and clears the
 * id.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Entrenamiento extends CommonActivity {

	// Para poder ver su nuevo % de entrenado al volver al activity
	private static int sIdJugadorEntrenado = -1;
	
	/**
	 * Row i is position group i, in the same order as the toggles and the JSON keys; column 0 is
	 * shown while the group is enabled and column 1, the _off drawable, while it is hidden.
	 */
	private static final int[][] iconsJugad =  {
		{R.drawable.portero3, R.drawable.portero3_off},  
		{R.drawable.defensa3, R.drawable.defensa3_off},
		{R.drawable.medio3, R.drawable.medio3_off},
		{R.drawable.delantero3, R.drawable.delantero3_off},
	};
	
	/**
	 * Count labels, indexed like the groups in populateList.
	 */
	private static final int[] jnumsId = {
		R.id.plan_num_jug1,
		R.id.plan_num_jug2,
		R.id.plan_num_jug3,
		R.id.plan_num_jug4
	};

	/**
	 * Indexed directly by each player's posicion, so only values 0 to 4 are valid; any other value
	 * makes getView throw ArrayIndexOutOfBoundsException.
	 */
	private static final int[] imgEsquinas = {
		R.drawable.cat_rojo_i,
		R.drawable.cat_verde_i,
		R.drawable.cat_amarillo_i,
		R.drawable.cat_azul_i,
		R.drawable.cat_rojo_i
	};

	private RelativeLayout[] rlIconJug = new RelativeLayout[4];
	private ImageView[] ivIconJug = new ImageView[4];
	/**
	 * Every group starts enabled, matching column 0 of iconsJugad; each icon click flips one
	 * entry.
	 */
	private boolean[] iconState = {true,true,true,true};

	ListView lista = null;
	SeccionesAdapter adapter = null;

	// ********************************************************************************************
	// onCreate
	// ********************************************************************************************
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.entrenamiento;
		currentHelpPage = "ayuda_ent_fisico";
		currentConsejero = new int []{R.string.mou_ent_fisico__mou_con_ent_fisico_1};
		super.onCreate(savedInstanceState);
		ivIconJug[0] = (ImageView)findViewById(R.id.plan_iv_juggk);
		ivIconJug[1] = (ImageView)findViewById(R.id.plan_iv_jugdf);
		ivIconJug[2] = (ImageView)findViewById(R.id.plan_iv_jugmd);
		ivIconJug[3] = (ImageView)findViewById(R.id.plan_iv_jugfw);
		rlIconJug[0] = (RelativeLayout)findViewById(R.id.plan_rl_juggk);
		rlIconJug[1] = (RelativeLayout)findViewById(R.id.plan_rl_jugdf);
		rlIconJug[2] = (RelativeLayout)findViewById(R.id.plan_rl_jugmd);
		rlIconJug[3] = (RelativeLayout)findViewById(R.id.plan_rl_jugfw);

		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				procesarPulsacionIcono((Integer)v.getTag());
			}
		};
		for(int i = 0; i < rlIconJug.length; i++) {
			// The tag carries the group index that procesarPulsacionIcono receives, so it must
			// follow the order of ivIconJug and iconsJugad.
			rlIconJug[i].setTag(i);
			rlIconJug[i].setOnClickListener(ocl);
		}
		lista = (ListView)findViewById(R.id.lista);
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
		// Runs before populateList, so the adapter is still empty here: a pending id finds no row
		// and is just reset to -1.
		actualizarDatos(receivedData);
		populateList();

	}
	
	

	@Override
	protected void onResume() {
		// Runs on every return to this screen, which is when a pending trained-player id set by
		// the row button gets applied.
		actualizarDatos(receivedData);
		super.onResume();
	}
	
	

	@Override
	protected void actualizarDatos(JSONObject root) {
		// Si se ha entrenado a algún jugador, le damos un refresh
		if (sIdJugadorEntrenado != -1) {
			int pos = adapter.getPosById(sIdJugadorEntrenado);
			if (pos >= 0) {
				SeccionesAdapter.Holder h = adapter.getItem(pos);			
				// The row is shown as fully trained without rereading server data; pct is
				// recomputed as in add, e.g. with scale 1.5 the bar becomes 82 * 100 / 100 * 1.5 =
				// 123 pixels wide.
				h.ef = 100;
				h.pct = (int) (82 * h.ef / 100f * scale);
				adapter.notifyDataSetChanged();
			}
			// Cleared whether or not the row was found, so a stored id is applied at most once.
			sIdJugadorEntrenado = -1;
		}
		super.actualizarDatos(root);
	}
	
	void procesarPulsacionIcono(int idx) {
		// Flips the group and swaps its icon, then rebuilds the whole list, since the adapter has
		// no way to remove one group's rows.
		iconState[idx] = !iconState[idx];
		ivIconJug[idx].setImageResource(iconsJugad[idx][iconState[idx]?0:1]);
		populateList();
	}


	void populateList() {
		// Key order must match the indexes of the toggles, the count labels and iconsJugad.
		String[] tipos = {"porteros", "defensas", "medios", "delanteros"};
		// Nos recordamos de la posición e scroll 
		int pos = lista.getFirstVisiblePosition();
		int posY = firstRowOffset(lista);
		
		adapter.clear();
		if (receivedData != null) {
			for(int i = 0; i < iconState.length; i++) {
				TextView tvTemp = (TextView)findViewById(jnumsId[i]);
				// isNull is true for a missing key or a JSON null, and both show a count of 0. The
				// count shows the whole array length even when the group is toggled off, because
				// hiding only skips adapter.add.
				if(!receivedData.isNull(tipos[i])){
					JSONArray array = receivedData.optJSONArray(tipos[i]); 
					tvTemp.setText(""+array.length());
					if(iconState[i]) {
						adapter.add(array, i);	
					}
				} else {
					tvTemp.setText("0");
				}
			}
		}
		// Y volvemos a esa posición
		lista.setSelectionFromTop(pos, posY);
		adapter.notifyDataSetChanged();
	}

	// ********************************************************************************************
	// SeccionesAdapter
	// ********************************************************************************************
	private class SeccionesAdapter extends BaseAdapter {
		/**
		 * Rows in display order, groups appended in populateList's order 0 to 3; indexes here are
		 * the ListView positions stored in the button tags.
		 */
		ArrayList<Holder> list = new ArrayList<Holder>(); 
		/**
		 * Passed to setCaraCamiseta on every bind; it lives as long as the adapter and is never
		 * cleared here.
		 */
		Map<String,Bitmap> images = new HashMap<String,Bitmap>();
		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				final Holder h = getItem(pos);
				// Copied to a final local so the delayed Runnable below can still use it after the
				// tapped row is rebound.
				final int fid = h.id_jugador;
				Intent intent = new Intent(me, EntrenamientoDlg.class);
				intent.putExtra(EntrenamientoDlg.PARAM_JUGID, h.id_jugador);
				intent.putExtra(EntrenamientoDlg.PARAM_COSTE, h.energia_ent_requiere);
				myStartActivity(intent);
				// Si hemos entrenado, esperamos un poquito y apuntamos el id para el refresh
				if (Database.db.getVarSessionInt("energia",0)>=
					(Database.db.getVarSessionInt("energia_ent_requiere",5))) {
					// The check uses the session energy as it stands when the row is tapped, with
					// 5 as the default requirement; only when it passes is the id stored, 250 ms
					// later, for actualizarDatos to pick up.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							sIdJugadorEntrenado = fid;
							
						}
					},250);
				}
			}
		};

		/**
		 * Read once when the adapter is created and reused for every row's face and shirt.
		 */
		String id_equipo = Database.db.getVarSession("config_equipo_master");
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Holder getItem(int pos) {
			return list.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The item id is the player id, the same value getPosById searches for.
			return list.get(pos).id_jugador;
		}
		
		public int getPosById(int id) {
			int i;
			// Linear scan returning the first matching row, or -1 when the player is not in the
			// current, possibly filtered, list.
			for (i=0; i<list.size(); i++) {
				if (list.get(i).id_jugador == id) return i;
			}
			return -1;
		}

		public void clear() {
			list.clear();
		}

		public View getView(int pos, View view, ViewGroup parent) {
			final Holder h = list.get(pos);
			final ViewHolder vh;
			// Inflation and view lookups happen only for new rows; recycled rows reuse the
			// ViewHolder kept in the view's tag.
			if(view == null){
				view = LayoutInflater.from(context).inflate(R.layout.item_entrenamiento, parent, false);
				vh = new ViewHolder();
				vh.ient_nombre = (TextView) view.findViewById(R.id.ient_nombre);
				vh.ient_cara = (ImageView) view.findViewById(R.id.ient_cara);
				vh.ient_camis = (ImageView) view.findViewById(R.id.ient_camis);
				vh.ient_alineacion = (ImageView) view.findViewById(R.id.ient_alineacion);
				vh.ient_fisico = (ImageView) view.findViewById(R.id.ient_fisico);
				vh.ient_careto = (ImageView) view.findViewById(R.id.ient_careto);
				vh.ient_percent = (TextView) view.findViewById(R.id.ient_percent);
				vh.ient_coste = (TextView) view.findViewById(R.id.ient_coste);
				vh.ient_posicion = (ImageView) view.findViewById(R.id.ient_posicion);
				vh.ient_rl_boton = (RelativeLayout) view.findViewById(R.id.ient_rl_boton);
				vh.ient_rl_boton.setOnClickListener(ocl);
				view.setTag(vh);
			} else {
				vh = (ViewHolder)view.getTag();
			}
			// Set on every bind, not only on inflation, because a recycled row may now show a
			// different position.
			vh.ient_rl_boton.setTag(pos);
			vh.ient_nombre.setText(h.nombre);
			setCaraCamiseta(images, vh.ient_cara, vh.ient_camis, h.posicion, ""+h.id_jugador,id_equipo,""+h.id_equipo_real);
			// Clears the mark left by a recycled row; if a player is both titular and suplente,
			// the suplente mark wins because it is set last.
			vh.ient_alineacion.setImageBitmap(null);
			if(h.titular) vh.ient_alineacion.setImageResource(R.drawable.marca_ali);
			if(h.suplente) vh.ient_alineacion.setImageResource(R.drawable.marca_ban);
			vh.ient_posicion.setImageResource(imgEsquinas[h.posicion]);
			// The width is the precomputed pct.
			vh.ient_fisico.setLayoutParams(new LinearLayout.LayoutParams(h.pct, LinearLayout.LayoutParams.MATCH_PARENT));
			vh.ient_careto.setImageResource(h.smile);
			vh.ient_percent.setText(h.ef + "%");
			vh.ient_coste.setText(""+h.energia_ent_requiere);
			return view;
		}

		public void add(JSONArray root, int pos) {
			if (root != null) {
				try {
					// A non-object element or a JSON error stops the loop, keeping the rows
					// already added from this array.
					for(int i = 0; i < root.length(); i++) {
						JSONObject item = (JSONObject)root.get(i);
						Holder h = new Holder();
						// optInt gives 0 for a missing numeric key, so absent fields become 0
						// rather than failing.
						h.id_jugador = item.optInt("id_jugador");
						h.id_equipo_real = item.optInt("id_equipo_real", 0);
						h.nombre = item.optString("nombre");
						h.posicion = item.optInt("posicion");
						h.ef = item.optInt("ef");
						h.limite_inf = item.optInt("limite_inf");
						h.limite_sup = item.optInt("limite_sup");
						// ef <= limite_inf gives smile_mal, ef >= limite_sup smile_bien and the middle
						// range smile_normal.
						h.smile =(h.ef<=h.limite_inf)?R.drawable.smile_mal:(h.ef>=h.limite_sup)?R.drawable.smile_bien:R.drawable.smile_normal;
						h.suplente = item.optInt("suplente")==1;
						h.titular = item.optInt("titular")==1; 
						h.energia_ent_requiere = item.optInt("energia_ent_requiere");
						// El ancho de la barra es proporcional al % de entrenamiento
						h.pct = (int)(82*h.ef/100f*scale);
						list.add(h);
					}
				} catch(Exception e) {e.printStackTrace();}
			}
		}

		/**
		 * One parsed player row; smile and pct are derived in add, and ef and pct are rewritten by
		 * actualizarDatos after a training.
		 */
		private class Holder {
			int id_jugador;
			int id_equipo_real;
			String nombre;
			int posicion;
			int ef;
			int limite_inf;
			int limite_sup;
			boolean suplente;
			boolean titular;
			int smile;
			int pct;
			int energia_ent_requiere;
		}
		private class ViewHolder {
			TextView ient_nombre;
			ImageView ient_cara;
			ImageView ient_camis;
			ImageView ient_alineacion;
			ImageView ient_fisico;
			ImageView ient_careto;
			TextView ient_percent;
			TextView ient_coste;
			ImageView ient_posicion;
			RelativeLayout ient_rl_boton;
		}
	}


}
