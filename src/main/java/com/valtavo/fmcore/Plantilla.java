/*
 * Shows the user's squad as a scrolling list grouped by the four playing positions, with a toggle
 * per position that hides or shows that group's rows. onCreate wires the views, then
 * actualizarDatos and populateList build the list from the "plantilla" object in receivedData.
 * populateList runs again after each toggle and on each new intent, while actualizarDatos also
 * runs on resume. The public static sIdJugadorEntrenado is consumed once: when it holds a listed
 * player's id, that row's fitness is raised to 100 and the list is redrawn. SeccionesAdapter turns
 * each JSON player into a Holder and binds it into recycled rows.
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

public class Plantilla extends CommonActivity {

	/**
	 * Id of a player whose fitness should be shown as 100 on the next actualizarDatos; -1 means
	 * none, and actualizarDatos resets it to -1 after use whether or not the player is in the
	 * list.
	 */
	public static int sIdJugadorEntrenado = -1;
	
	/**
	 * One row per position in the order goalkeeper, defender, midfielder, forward; column 0 is the
	 * icon while the group is shown and column 1 while it is hidden.
	 */
	private static final int[][] iconsJugad = { { R.drawable.portero3,			R.drawable.portero3_off},
	                                            { R.drawable.defensa3, 			R.drawable.defensa3_off},
	                                            { R.drawable.medio3, 			R.drawable.medio3_off},
	                                            { R.drawable.delantero3,		R.drawable.delantero3_off }
												};

	/**
	 * Small position icons for the rows, indexed by Holder.posicion minus one, so posicion 1 to 4
	 * map to goalkeeper through forward.
	 */
	private static final int[]  iconsPeq =         { R.drawable.posicion_gk_peq,
			                                         R.drawable.posicion_df_peq, 
			                                         R.drawable.posicion_md_peq, 
			                                         R.drawable.posicion_fw_peq,
			                                         };
	/**
	 * Text views that show how many players each position has, in the same order as the icons and
	 * the JSON keys in populateList.
	 */
	private static final int[] jnumsId = {	R.id.plan_num_jug1, R.id.plan_num_jug2, R.id.plan_num_jug3, R.id.plan_num_jug4 };
		
	RelativeLayout[] rlIconJug = new RelativeLayout[4];
	ImageView[] ivIconJug = new ImageView[4];
	/**
	 * Whether each position group is listed; all four start shown and procesarPulsacionIcono flips
	 * one entry per click.
	 */
	boolean[] iconState = new boolean[] { true, true, true, true };
	ListView lista = null;
	TextView tvContador = null;
	ImageView ivFlecha = null;
	/**
	 * The list's adapter; it is replaced on every onCreate.
	 */
	SeccionesAdapter adapter = null;
	
	public void onCreate(Bundle savedInstanceState) {

		// These fields are set before super.onCreate so they are already in place when it runs,
		// and the views looked up below come after it.
		currentLayout = R.layout.plantilla;		
		currentHelpPage = "ayuda_plantilla";
		currentConsejero = new int[] { R.string.mou_plantilla__mou_con_plantilla_1 };
		super.onCreate(savedInstanceState);
		
		ivIconJug[0] = (ImageView)findViewById(R.id.plan_iv_juggk);
		ivIconJug[1] = (ImageView)findViewById(R.id.plan_iv_jugdf);
		ivIconJug[2] = (ImageView)findViewById(R.id.plan_iv_jugmd);
		ivIconJug[3] = (ImageView)findViewById(R.id.plan_iv_jugfw);

		
		rlIconJug[0] = (RelativeLayout)findViewById(R.id.plan_rl_juggk);
		rlIconJug[1] = (RelativeLayout)findViewById(R.id.plan_rl_jugdf);
		rlIconJug[2] = (RelativeLayout)findViewById(R.id.plan_rl_jugmd);
		rlIconJug[3] = (RelativeLayout)findViewById(R.id.plan_rl_jugfw);

		// One shared listener serves the four position buttons; it reads the group index from the
		// view's tag set in the loop below.
		final View.OnClickListener  ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				procesarPulsacionIcono( (Integer)v.getTag() );
			}
		};
		
		for (int i=0; i<rlIconJug.length; i++) {
			rlIconJug[i].setTag(i);
			rlIconJug[i].setOnClickListener(ocl);
		}
		
		ivFlecha = (ImageView)findViewById(R.id.plan_iv_flecha);
		tvContador = (TextView)findViewById(R.id.plan_tv_contador);
		
		
		// Builds an Intent for the store's special tab and hands it to ConnectToServerAsyncTask
		// inside a Connect_Holder in activity mode, instead of starting it directly.
		ivFlecha.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, Tienda.class);
				intent.putExtra(Tienda.PARAM_TAB, Tienda.URL_ESPECIAL);
				intent.putExtra(Tienda.PARAM_ID, 14);
				new ConnectToServerAsyncTask().execute( new Connect_Holder(Tienda.Urls[Tienda.URL_ESPECIAL], null, Connect_Holder.MODE_ACTIVITY, intent, null)  );
			}
		});
		
		lista = (ListView)findViewById(R.id.lista);
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
		
		// The adapter is still empty here, so a pending sIdJugadorEntrenado finds no row and is
		// only cleared; populateList then fills the list.
		actualizarDatos(receivedData);
		populateList();
		
	}
	

    /**
     * Prefers lastReceivedData when present, then refills the list and, if the payload carries a
     * non-empty txt_error, shows it in a dialog.
     */
    protected void onNewIntent(Intent intent) {
    	if (lastReceivedData!=null) { receivedData = lastReceivedData; }
    	actualizarDatos(receivedData);
    	populateList();
    	String txt = receivedData.optString("txt_error");
    	if (txt!=null && !txt.equals("") ) { showDialog(txt); }
    	super.onNewIntent(intent);
    }
	
    @Override
    protected void onResume() {
    	// On resume the fitness change is applied to the existing Holder and redrawn through
    	// notifyDataSetChanged, without re-reading the JSON.
    	actualizarDatos(receivedData);
    	super.onResume();
    }
    
    
	@Override
	protected void actualizarDatos(JSONObject datos) {
		// Example: with scale 1.5 the trained player's bar becomes 82 * 100 / 100 * 1.5 = 123
		// wide; only that row's ef and pct change.
		if (sIdJugadorEntrenado!=-1) {
			int pos = adapter.getPosById(sIdJugadorEntrenado);
			if (pos>=0) { 
				SeccionesAdapter.Holder h = adapter.getItem(pos);
				h.ef = 100;
				h.pct = (int) (82f*h.ef/100f*scale);
				adapter.notifyDataSetChanged();
			}
			sIdJugadorEntrenado = -1;
		}
		super.actualizarDatos(datos);
	}
	
	
	/**
	 * idx is the group index 0 to 3 from the clicked view's tag; the list is rebuilt from
	 * receivedData, so a group shown again comes back from the JSON rather than from the adapter.
	 */
	void procesarPulsacionIcono(int idx) {
		iconState[idx] = !iconState[idx];
		ivIconJug[idx].setImageResource(iconsJugad[idx][iconState[idx]?0:1 ]);
		populateList();
	}

	void populateList() {
		JSONObject data = receivedData.optJSONObject("plantilla");
		String[] tipos = {"porteros","defensas","medios","delanteros"};
		TextView tvTemp;
		// The first visible row and its top offset are saved before clearing and restored after
		// refilling, so toggling a group keeps the same row index at the same offset.
		int pos = lista.getFirstVisiblePosition();
		int posY = firstRowOffset(lista);
		adapter.clear();
		int total = 0;
		if (data!=null) {
			// The keys in tipos follow the same order as iconState, jnumsId and iconsJugad, so
			// index i refers to one position everywhere.
			for (int i=0; i<iconState.length; i++) {
				tvTemp = (TextView)findViewById(jnumsId[i]);
				if (!data.isNull(tipos[i])) {
					JSONArray array = data.optJSONArray(tipos[i]);
					// Counts and the total include hidden groups; only the rows depend on
					// iconState. Example: 3 goalkeepers and 8 defenders with defenders hidden
					// gives 3 rows but a total of 11.
					tvTemp.setText( array.length() + "");
					if (iconState[i]) {
						adapter.add(array, i);
					}
					total += array.length();
				} else {
					// When "plantilla" itself is missing, none of the four counts is touched and
					// the total stays 0.
					tvTemp.setText("0");
				}
			}
		}
			
		lista.setSelectionFromTop(pos, posY);
		adapter.notifyDataSetChanged();
		// The limit is the sum of the session values max_jug_plantilla and maximo_jug, with 0
		// passed as the default for each.
		tvContador.setText( total+ " / " + (Database.db.getVarSessionInt("max_jug_plantilla", 0) + Database.db.getVarSessionInt("maximo_jug", 0)) );
	}
	

	/**
	 * Holds one Holder per listed player in the order the groups were added, goalkeepers first,
	 * and binds them into item_plantilla rows.
	 */
	private class SeccionesAdapter extends BaseAdapter {
	
		ArrayList<Holder> list = new ArrayList<Holder>();
	    /**
	     * Bitmap map kept for the adapter's lifetime and handed to setCaraCamiseta for every row.
	     */
	    Map<String, Bitmap> images = new HashMap<String, Bitmap>();
	    View.OnClickListener ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(me, Ayuda.class);
				intent.putExtra(Ayuda.PARAM_URL, "ayuda_plantilla");
				startActivity(intent);
			}
		};
		
		/**
		 * Opens the player's detail screen; the row position comes from the tag that getView
		 * refreshes on each bind, since recycled rows change position.
		 */
		View.OnClickListener oclJug = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id = adapter.getItem((Integer) v.getTag()).id_jugador;
				myStartActivity(FichaJugador.class, "plantilla_ficha_jug_android.php", "ident="+id);
			}
		};

		/**
		 * Read once, when the adapter is created.
		 */
		String id_equipo = Database.db.getVarSession("config_equipo_master");
		
		public SeccionesAdapter() {
		}
		
		public void clear() { list.clear(); }
		
		@Override
		public int getCount() { return list.size(); }

		@Override
		public Holder getItem(int pos) { return list.get(pos); }

		@Override
		public long getItemId(int pos) { return list.get(pos).id_jugador; }

		/**
		 * Linear scan over the current rows; returns the first match or -1, so a player in a
		 * hidden group is not found.
		 */
		public int getPosById(int id) {
			for (int i=0; i<list.size(); i++) {
				if (list.get(i).id_jugador==id) { return i;	}
			}
			return -1;
		}
		
        @Override
        public View getView(int pos, View view, ViewGroup parent) {
        	
        	Holder h = list.get(pos);

        	ViewHolder vh;
        	
        	// Child views are looked up and listeners attached only when a row is first inflated;
        	// recycled rows reuse the ViewHolder stored in the tag.
        	if (view == null) {
        	
               view = LayoutInflater.from(context).inflate(R.layout.item_plantilla, parent, false);

               vh = new ViewHolder();
        	   
        	   vh.ipln_icon = (ImageView)view.findViewById(R.id.ipln_icon);
        	   vh.ipln_nombre = (TextView)view.findViewById(R.id.ipln_nombre);
        	   vh.ipln_nacion = (ImageView)view.findViewById(R.id.ipln_nacion);
        	   vh.ipln_equipo = (TextView)view.findViewById(R.id.ipln_equipo);
        	   vh.ipln_cara = (ImageView)view.findViewById(R.id.ipln_cara);
        	   vh.ipln_camis = (ImageView)view.findViewById(R.id.ipln_camis);
        	   vh.ipln_alineacion = (ImageView)view.findViewById(R.id.ipln_alineacion);
        	   vh.ipln_ataque = (TextView)view.findViewById(R.id.ipln_ataque);
        	   vh.ipln_defensa = (TextView)view.findViewById(R.id.ipln_defensa);
        	   vh.ipln_actualizado = (TextView)view.findViewById(R.id.ipln_actualizado);
        	   vh.ipln_fisico = (ImageView)view.findViewById(R.id.ipln_fisico);
        	   vh.ipln_pcnt = (TextView)view.findViewById(R.id.ipln_pcnt);
        	   vh.ipln_careto = (ImageView)view.findViewById(R.id.ipln_careto);
        	   vh.ipln_bg = (RelativeLayout)view.findViewById(R.id.ipln_bg);
        	   
        	   LinearLayout  ll = (LinearLayout)view.findViewById(R.id.ipln_info);
        	   ll.setOnClickListener(ocl);
        	   vh.ipln_bg.setOnClickListener(oclJug);
        	   
        	   view.setTag(vh);

        	   
        	} else {
 			   vh = (ViewHolder)view.getTag();
        	}
        	
        	
        	vh.ipln_bg.setTag(pos);
        	
        	// Relies on posicion being 1 to 4, since the array index is posicion minus one.
        	vh.ipln_icon.setImageResource( iconsPeq[ h.posicion - 1 ]  );
        	vh.ipln_nombre.setText( h.nombre );
        	vh.ipln_nacion.setImageResource( h.extracomunitario ? R.drawable.extracomunitario : R.drawable.euro);
        	
        	vh.ipln_equipo.setText( h.equipo_real  );
        	setCaraCamiseta(images, vh.ipln_cara, vh.ipln_camis, h.posicion, h.id_jugador +"", id_equipo, h.id_equipo_real+"");
        	
        	// The mark is cleared first so a recycled row does not keep the previous player's
        	// mark; if both flags are set, the bench mark is applied last and is the one shown.
        	vh.ipln_alineacion.setImageBitmap(null);
        	if (h.titular) { vh.ipln_alineacion.setImageResource( R.drawable.marca_ali ); }
        	if (h.suplente) { vh.ipln_alineacion.setImageResource( R.drawable.marca_ban); }
        	
        	vh.ipln_ataque.setText( h.ataque +"");
        	vh.ipln_defensa.setText( h.defensa +"");
        	vh.ipln_actualizado.setText( getString(R.string.comun__actualizado)+ "\n" +h.fecha_act);
        	// The fitness bar's width is the precomputed pct, with the full height of its parent.
        	vh.ipln_fisico.setLayoutParams( new LinearLayout.LayoutParams(h.pct, LinearLayout.LayoutParams.MATCH_PARENT));
        	vh.ipln_pcnt.setText( h.ef + "%");
        	vh.ipln_careto.setImageResource( h.smile);
        	
        	return view;
        }

		/**
		 * Appends one Holder per JSON object in root; a null root adds nothing.
		 */
		public void add(JSONArray root, int type) {
			
			if (root != null) {
				try {
					for (int i=0; i<root.length(); i++) {
						JSONObject item = (JSONObject) root.get(i);
						Holder h = new Holder();
						
						h.id_jugador = item.optInt("id_jugador");
						h.id_equipo_real = item.optInt("id_equipo_real");
						h.nombre = item.optString("nombre");
						h.equipo_real = item.optString("equipo_real");
						h.fecha_act = item.optString("fecha_act");
						h.posicion = item.optInt("posicion");
						h.ef = item.optInt("ef");
						h.limite_inf = item.optInt("limite_inf");
						h.limite_sup = item.optInt("limite_sup");

						// The low band maps to smile_mal, the middle band to smile_normal and ef at
						// or above limite_sup to smile_bien.
						h.smile = (h.ef<=h.limite_inf)? R.drawable.smile_mal : (h.ef>=h.limite_sup)? R.drawable.smile_bien : R.drawable.smile_normal;
						
						h.ataque = item.optInt("ataque");
						h.defensa = item.optInt("defensa");
						
						h.extracomunitario = (item.optInt("extracomunitario") == 1);
						h.suplente = (item.optInt("suplente") == 1);
						h.titular = (item.optInt("titular") == 1);
						
						// Example: ef 75 with scale 2 gives 82 * 75 / 100 * 2 = 123; the width
						// grows linearly with ef up to 82 times scale at 100.
						h.pct = (int)(82f * (h.ef) / 100f * scale);
						
						// Position
						// 1 = portero
						// 2 = defensa
						// 3 = medio
						// 4 = delantero
							
						list.add(h);
					}
				} catch (Exception ex) {
					// A failure on one element, such as an entry that is not an object, stops the
					// loop; players added before it stay in the list.
					ex.printStackTrace();
				}
				
			}
			
			
		}

		private class Holder {
			int id_jugador;
        	int id_equipo_real;
        	String nombre;
			String equipo_real;
        	String fecha_act;
        	int posicion;
        	int limite_inf;
        	int limite_sup;
        	int ef;
        	int pct;
        	int smile;
        	int ataque;
        	int defensa;
        	boolean extracomunitario;
        	boolean titular;
        	boolean suplente;
        }		
        
        private class ViewHolder {
        	ImageView ipln_icon;
        	TextView ipln_nombre;
        	ImageView ipln_nacion;
        	TextView ipln_equipo;
        	ImageView ipln_cara;
        	ImageView ipln_camis;
        	ImageView ipln_alineacion;
        	TextView ipln_ataque;
        	TextView ipln_defensa;
        	TextView ipln_actualizado;
        	ImageView ipln_fisico;
        	TextView ipln_pcnt;
        	ImageView ipln_careto;
        	RelativeLayout ipln_bg;
        	
        }
 

    }
	
	
	
}
