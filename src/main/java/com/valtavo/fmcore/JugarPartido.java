/*
 * Renders the match screen: a header with the player's rank badge, attack, defence, fitness and
 * booster status, plus a list of rival teams to challenge. All of it is drawn from the JSON in
 * receivedData: actualizarDatos fills the header, then populateList rebuilds the adapter from its
 * "rivales" array. When the user has more than one team, a tap on the dropdown row opens a context
 * menu of teams. Picking a team sends cambia_juego to the server, and the callback redraws both
 * parts. Tapping a rival's play button opens JugarProcesando only if the session energy reaches
 * energia_requiere; otherwise it opens EstasCansado.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JugarPartido extends CommonActivity {
	
	/**
	 * Rank badges indexed by rangoLvl, which only returns 1 to 5, so slot 0 is never read.
	 */
	private static final int[] rangosImg = {0, R.drawable.level1, R.drawable.level2, 
		R.drawable.level3, R.drawable.level4, R.drawable.level5};

	
	ListView lista = null;
	
	ImageView jpar_level, jp_iv_fisico, jp_bot_estimulos;
	
	TextView jp_tv_player, jp_tv_level, jp_tv_ataque, jp_tv_defensa, jp_tv_fisico;
	
	TextView jp_tv_estimulos;
	
	LinearLayout jp_desplegable;
	
	ImageView jp_desp_img;
	TextView jp_desp_text;
	
	int current_juego = 0;
	
	/**
	 * Static, so every instance and the adapter's click listener share it. Each actualizarDatos
	 * overwrites it with the server's "energia_requiere", and optInt yields 0 when the key is
	 * missing.
	 */
	private static int energia_requiere = 25;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
	
		// Layout, help page and advisor text are assigned before super.onCreate, so they are set
		// before any base-class setup runs.
		currentLayout = R.layout.jugar_partido;
		currentHelpPage = "ayuda_partidos";
		currentConsejero = new int[]{R.string.mou_partidos__mou_con_partidos_1};
		super.onCreate(savedInstanceState);

		 
    	jpar_level = (ImageView) findViewById(R.id.jpar_level);
    	
    	jp_tv_player = (TextView) findViewById(R.id.jp_tv_player); 
    	jp_tv_level = (TextView) findViewById(R.id.jp_tv_level);
    	jp_tv_ataque = (TextView) findViewById(R.id.jp_tv_ataque);
    	jp_tv_defensa = (TextView) findViewById(R.id.jp_tv_defensa);
    	
    	jp_tv_fisico = (TextView) findViewById(R.id.jp_tv_fisico); 
    	jp_iv_fisico = (ImageView) findViewById(R.id.jp_iv_fisico); 
    	jp_bot_estimulos = (ImageView) findViewById(R.id.jp_bot_estimulos); 
    	jp_tv_estimulos = (TextView) findViewById(R.id.jp_tv_estimulos); 
		
		jp_desplegable = (LinearLayout) findViewById(R.id.jp_desplegable);
		jp_desp_img = (ImageView)findViewById(R.id.jp_desp_img);
		jp_desp_text = (TextView)findViewById(R.id.jp_desp_text);
		
		// Starts the team selector blank; actualizarDesplegable fills it only when a matching team
		// is found.
		jp_desp_img.setImageBitmap(null);
		jp_desp_text.setText("");
		
		jp_bot_estimulos.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) { 
					Intent myIntent = new Intent(context, Tienda.class);
					myIntent.putExtra(Tienda.PARAM_TAB, Tienda.URL_ESTIMULOS);
					myStartActivity(myIntent, Tienda.Urls[Tienda.URL_ESTIMULOS]); 
			}
		});  
		
		jp_desplegable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Registering, opening and unregistering at once shows the team menu on a plain
				// tap only. A later long-press on the row does not open it because the view is no
				// longer registered.
				registerForContextMenu(v);
				openContextMenu(v);
				unregisterForContextMenu(v);
			}
		});
		
		lista = (ListView) findViewById(R.id.lista);		
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
		actualizarDatos(receivedData);
		
		populateList();
	}
	
	@Override
	protected void onResume() { 
		super.onResume();
		
		if (connecting) llTransicion.setVisibility(View.VISIBLE);
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-reads the active team from receivedData on return from any started activity. It then
		// asks the server to switch to that team and redraws the screen in the callback.
		if(receivedData!=null) current_juego = receivedData.optInt("current_juego", 0);
		
		new ConnectToServerAsyncTask().execute(new Connect_Holder("partidos_android.php?cambia_juego=1&este_juego="+current_juego, null, Connect_Holder.MODE_NORMAL, null, true,
			         new Runnable() {
						@Override
						public void run() {
							actualizarDatos(receivedData);
							populateList();
							closeTransicion();
						}
			         }));
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Implementación específica para actualizar datos específicos de esta pantalla:
	@Override
	protected void actualizarDatos(JSONObject root) {
		if(root!=null) {
			// Mostrar u ocultar el recuadro para seleccionar equipo
			findViewById(R.id.jp_recuadro_desplegable).setVisibility(root.optInt("otros_juegos", 0)==0 ? View.GONE : View.VISIBLE);
			
			current_juego = root.optInt("current_juego", 0);
			actualizarDesplegable(root);
			
			// Imprimir valores numéricos
	    	jpar_level.setImageResource(rangosImg[rangoLvl(root.optInt("mi_rango", 1))]);	    	
	    	jp_tv_player.setText(Database.db.getVarSession("nombre"));	    	
	    	jp_tv_level.setText(getString(R.string.comun__nivel) + " " + Database.db.getVarSession("nivel"));
	    	
	    	jp_tv_ataque.setText(root.optString("media_ataque") + " " + root.optString("vg_ataque"));
	    	jp_tv_defensa.setText(root.optString("media_defensa") + " " + root.optString("vg_defensa")); 
	    	
	    	// EF:
	    	int efValue = root.optInt("media_ef");
	    	jp_tv_fisico.setText(efValue + "%");	    	
	    	int imgRec;
	    	// Fitness face, with limits 30 and 70 as an example: 30 gives smile_mal because the
	    	// lower limit is inclusive, 71 gives smile_bien, and 70 gives smile_normal.
	    	if(efValue<=root.optInt("limite_inf")) imgRec = R.drawable.smile_mal;
	    	else if(efValue>root.optInt("limite_sup")) imgRec = R.drawable.smile_bien;
	    	else imgRec = R.drawable.smile_normal;    	
	    	jp_iv_fisico.setImageResource(imgRec);
	    	
	    	
	    	// Estímulos.
	    	int manten_ef = root.optInt("manten_ef");
	    	// A booster duration of zero or less shows the shop button and the "no boosters" text;
	    	// a positive value hides the button and shows the remaining duration.
	    	if(manten_ef<=0) {
	    		jp_bot_estimulos.setVisibility(View.VISIBLE);    		
	    		jp_tv_estimulos.setText(getString(R.string.comun__sin_estimulos_i));
	    	} else {
	    		jp_bot_estimulos.setVisibility(View.GONE);
	    		jp_tv_estimulos.setText(getString(R.string.comun__dura_estimulos_i) + " " + manten_ef + " " + getString(R.string.comun__cab_partidos));    		
	    	}
	    	energia_requiere = root.optInt("energia_requiere");
		}
		super.actualizarDatos(root);
		
	}
	
	/**
	 * Shows the name, and the icon when the id is positive, of the entry in "array_juegos" whose
	 * "juego" equals current_juego. current_juego must therefore be set before this is called. If
	 * no entry matches, the selector stays blank.
	 */
	protected void actualizarDesplegable(JSONObject root) {
		if(root.optInt("otros_juegos", 0)==0) return;
		
		JSONArray arr = root.optJSONArray("array_juegos");
		if(arr==null) return;
		
		JSONObject obj;
		
		jp_desp_img.setImageBitmap(null);
		jp_desp_text.setText("");
		
		for(int n=0; n<arr.length(); n++ ) {
			obj = arr.optJSONObject(n);
			if(obj!=null && obj.optInt("juego")==current_juego) {
				jp_desp_text.setText(obj.optString("nombre"));
				if(current_juego>0) jp_desp_img.setImageResource(getEquipImage(current_juego, EQUIP_ICON16));
				break;
			}
		}
	}
	
	// Funciones necesarias para ListView:
	private SeccionesAdapter adapter = null;
	
	/**
	 * Rebuilds the rival list from receivedData's "rivales" array. If receivedData or the array is
	 * null, the list is left empty.
	 */
	void populateList() {
		int ipos;
    	int itop;
    	
    	// Guardar posición actual en lista
    	ipos = lista.getFirstVisiblePosition();
    	itop = firstRowOffset(lista);
		
    	// Paso previo necesario para el Adapter:
    	adapter.clear(); 
		if(receivedData!=null) {
			JSONArray arr = receivedData.optJSONArray("rivales");
			if(arr!=null) adapter.add(arr);
		}

		lista.setSelectionFromTop(ipos, itop);
		adapter.notifyDataSetChanged();
		
	}

	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		JSONArray arr = receivedData.optJSONArray("array_juegos");
		if(arr!=null) {
			JSONObject obj;		
			for(int n=0; n<arr.length(); n++ ) {
				obj = arr.optJSONObject(n);
				// The menu id is the team id plus 1000, and onContextItemSelected subtracts 1000
				// to recover it. For example, team 3 becomes id 1003 and back to 3. The menu order
				// follows the array index.
				menu.add(0, obj.optInt("juego")+1000, n, obj.optString("nombre"));
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) { 
		// current_juego is updated and the selector redrawn before the server answers, so the new
		// team name shows at once.
		current_juego = item.getItemId()-1000;
		actualizarDesplegable(receivedData);
		
		// Assigned before the request is launched; if it runs, it closes this screen through
		// myFinish.
		runAfterError =  new Runnable() {
			@Override
			public void run() {
				myFinish();
			}
		}; 
		
		// Cambiar equipo.
		new ConnectToServerAsyncTask().execute(new Connect_Holder("partidos_android.php?cambia_juego=1&este_juego="+current_juego, null, Connect_Holder.MODE_NORMAL, null, true,
		         new Runnable() {
					@Override
					public void run() {
						actualizarDatos(receivedData);
						populateList();
						closeTransicion();
					}
		         }));
		 
		return true;
	}
	
    // Adapter:
    private class SeccionesAdapter extends BaseAdapter {
        /**
         * One Holder per rival, in the server's array order; the list position doubles as the item
         * id.
         */
        ArrayList<Holder> list = new ArrayList<SeccionesAdapter.Holder>();
        
        private class Holder {
        	int id;
        	String nombre;        	
        	int juego;
        	
        	int nivel;
        	int rangonivel;
        	int presupuesto;
        	
        	int ganados;
        	int empatados;
        	int perdidos;
        	int med_ataque;
        	int med_defensa;
        	
        	/**
        	 * Share of played matches that were won, truncated to a whole percent by add.
        	 */
        	int win_percent;
        }
        private class ViewHolder {
            ImageView ijp_info;
            TextView ijp_nombre;
            ImageView ijp_equip;
            TextView ijp_tv_level;
            TextView ijp_dinero;
            TextView ijp_win;
            TextView ijp_ataque;
            TextView ijp_defensa;
            RelativeLayout ijp_bot_jugarpartido; 
            
            TextView ijp_coste;
        } 
        
        public void clear() {
        	list.clear();
        }
        
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Holder getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
                
        /**
         * Shared by every row; the row is identified by the list position stored in the clicked
         * view's tag.
         */
        View.OnClickListener ocl = new View.OnClickListener() {			
			@Override
			public void onClick(View v) { 
	 
				// A missing "energia" session value counts as "0". With the default cost of 25,
				// that opens EstasCansado.
				if(Integer.parseInt(Database.db.getVarSession("energia", "0"))>=energia_requiere) {
					Holder h = getItem((Integer)v.getTag());
							
					Intent myIntent = new Intent(context, JugarProcesando.class);				
					// NO_HISTORY keeps JugarProcesando out of the back stack once it starts
					// another screen.
					myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					myIntent.putExtra(JugarProcesando.PARAM_JUGID, h.id);
					myIntent.putExtra(JugarProcesando.PARAM_JUEGO, h.juego);					
					myStartActivity(myIntent);	
				} else {
					startActivity(new Intent(context, EstasCansado.class));
				}
 
			}
		};
		
		View.OnClickListener oclInfo = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Holder h = getItem((Integer)v.getTag());				
 
				Intent myIntent = new Intent(context, FichaEquipo.class);						
				// Opens the rival's team sheet, passing both the rival's user id and the rival's
				// team id as query parameters.
				myStartActivity(myIntent, "ficha_equipo_android.php", "id_usuario_ficha="+h.id+"&juego_rival="+h.juego);
			}
		};
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder h = list.get(position);
            View v = convertView;
            ViewHolder vh = null;

            // Recycled rows reuse their ViewHolder and listeners, so only the per-position data
            // below is rebound.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                v = inflater.inflate(R.layout.item_jugarpartido, parent, false);
                vh = new ViewHolder();

                vh.ijp_info = (ImageView) v.findViewById(R.id.ijp_info);
                vh.ijp_nombre = (TextView) v.findViewById(R.id.ijp_nombre);
                vh.ijp_equip = (ImageView) v.findViewById(R.id.ijp_equip);
                vh.ijp_tv_level = (TextView) v.findViewById(R.id.ijp_tv_level); 
                vh.ijp_dinero = (TextView) v.findViewById(R.id.ijp_dinero);
                vh.ijp_win = (TextView) v.findViewById(R.id.ijp_win);
                vh.ijp_ataque = (TextView) v.findViewById(R.id.ijp_ataque);
                vh.ijp_defensa = (TextView) v.findViewById(R.id.ijp_defensa);

                vh.ijp_bot_jugarpartido = (RelativeLayout) v.findViewById(R.id.ijp_bot_jugarpartido);

                vh.ijp_coste = (TextView) v.findViewById(R.id.ijp_coste);
            	vh.ijp_info.setOnClickListener(oclInfo);
                vh.ijp_bot_jugarpartido.setOnClickListener(ocl);
                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }

            // The position tags must be reset on every bind because recycled views keep the tag of
            // their previous row.
            vh.ijp_bot_jugarpartido.setTag(position);
            vh.ijp_info.setTag(position); 
            vh.ijp_nombre.setText(h.nombre);
            
            vh.ijp_equip.setImageResource(getEquipImage(h.juego, EQUIP_LOGOFR1));
            
            vh.ijp_tv_level.setText(getString(R.string.comun__nivel) + ": " + h.nivel);
            vh.ijp_dinero.setText(formatearDinero(h.presupuesto));
            vh.ijp_win.setText(h.win_percent + "%");
            vh.ijp_ataque.setText("" + h.med_ataque);
            vh.ijp_defensa.setText("" + h.med_defensa);
            // Every row shows the same energy cost, read from the static field at bind time.
            vh.ijp_coste.setText("" + energia_requiere);
            
            return v;
        }
        
		/**
		 * Appends one Holder per array element. Any exception, such as a non-object element, stops
		 * the loop, but rows added before it are kept.
		 */
		public void add(JSONArray root) {
        	if(root==null) return;
        	        	
        	try { 
                for (int i = 0; i < root.length(); i++) {                	
                    JSONObject objChild = (JSONObject) root.get(i);
                    Holder h = new Holder();
                    
					h.id = objChild.optInt("id");
					h.nombre = objChild.optString("nombre");				    
					h.juego = objChild.optInt("juego");
					
					h.nivel = objChild.optInt("nivel");
					h.rangonivel = rangosImg[rangoLvl(h.nivel)];
					h.presupuesto = objChild.optInt("presupuesto");
					
					h.ganados = objChild.optInt("ganados");					
					h.empatados = objChild.optInt("empatados");
					h.perdidos = objChild.optInt("perdidos");
					h.med_ataque = objChild.optInt("med_ataque");					
					h.med_defensa = objChild.optInt("med_defensa");
					
					// When no matches are recorded the percentage is set to 0, which avoids
					// division by zero. Example: 3 wins, 1 draw and 2 losses give 300/6 = 50; 2
					// wins out of 3 give 66.
					if(h.ganados+h.empatados+h.perdidos==0) h.win_percent = 0;
					else h.win_percent = h.ganados*100/(h.ganados+h.empatados+h.perdidos);
					
                    list.add(h);
                }
            } catch(Exception e){
	        	if(Compatibility.debuggable) e.printStackTrace();
	        }
        }
	}
	/**
	 * Level bands: 0–9 gives 1, 10–24 gives 2, 25–44 gives 3, 45–69 gives 4, and 70 or above gives
	 * 5. Negative levels fall into band 1.
	 */
	private int rangoLvl(int lvl) {
		if(lvl<10) return 1;
		else if(lvl<25) return 2;		
		else if(lvl<45) return 3;
		else if(lvl<70) return 4;
		else return 5;
	}

}
