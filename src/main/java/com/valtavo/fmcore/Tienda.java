/*
 * Shows a three-tab shop whose rows come from the server data held in receivedData under
 * "datos_directiva", and posts purchases to the server script of the tab. Tapping a tab or buying
 * fetches Urls[tab] through ConnectToServerAsyncTask, and the completion Runnable rebuilds the
 * list with a fresh SeccionesAdapter via populateList. SeccionesAdapter turns each JSON row into a
 * Holder of display flags and binds it to recycled item views. Unlocked, non-limited rows with ids
 * 17 and 19 on the special tab open a context menu; the choice is stored in the Holder and posted
 * with the purchase. RemainingTimers ticks every 100 ms over the item views it has registered,
 * counting down time-limited rows and removing them when their time runs out.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tienda extends CommonActivity{
	/**
	 * Context-menu item ids are offset per list: installation entry j gets 1100+j and country
	 * entry j gets 1200+j, so onContextItemSelected can tell the two lists apart by range.
	 */
	private static final int MENU_OFFSET_INSTALAC = 1100;
	private static final int MENU_OFFSET_PAISES = 1200;
	/**
	 * First array index offered in each menu: the installation menu skips entry 0, the country
	 * menu starts at 0.
	 */
	private static final int MENU_START_INSTALAC = 1;
	private static final int MENU_START_PAISES = 0;
	public static final String PARAM_TAB = "tab";
	public static final String PARAM_ID = "item_id";
	/**
	 * Tab indices, each also an index into Urls, the server script loaded for that tab;
	 * lanzarCompra uses tipo_limited values as these indices too.
	 */
	public static final int URL_ESPECIAL=0,URL_EQUIPAMIENTO=1,URL_ESTIMULOS=2;
	public static final String[] Urls = {"junta_directiva_android.php", "junta_equipamiento_android.php", "junta_estimulos_android.php"};
	TextView[] tvTab=new TextView[3];
	private final int[] tabs= {	R.id.shp_tv_tab1, R.id.shp_tv_tab2, R.id.shp_tv_tab3 };
	private final int[] tabImg= {	R.drawable.tab_on_left, R.drawable.tab_on_mid, R.drawable.tab_on_right };
	/**
	 * tabSelected is the tab drawn as active, whose data the list shows; nextTab is the tab being
	 * loaded, set before the request so add() sees the new tab while tabSelected still holds the
	 * old one.
	 */
	private int tabSelected=-1, nextTab=-1;
	TextView tvEscudos=null, botMas=null;
	ListView lista=null;
	SeccionesAdapter adapter=null;
	RemainingTimers timers=null;
	/**
	 * Tab and item id to jump to, taken from PARAM_TAB and PARAM_ID; -1 means none.
	 */
	private int goToTab=-1;
	private int goToItemId=-1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// These inherited settings are filled in before super.onCreate is called.
		currentLayout=R.layout.tienda;
		currentConfLayout=R.layout.tienda_conf;
		currentHelpPage="ayuda_directiva";
		currentConsejero=new int[]{ R.string.mou_directiva__mou_con_directiva_1 };
		super.onCreate(savedInstanceState);

		// A restored state bundle is read in place of the intent extras; absent keys leave the -1
		// defaults.
		Bundle params=savedInstanceState!=null? savedInstanceState : getIntent().getExtras();
		if (params!=null)
		{
			if (params.containsKey(PARAM_TAB)) goToTab=params.getInt(PARAM_TAB,-1);
			if (params.containsKey(PARAM_ID)) goToItemId=params.getInt(PARAM_ID,-1);
		}

		lista=(ListView) findViewById(R.id.lista);
		tvEscudos=(TextView) findViewById(R.id.shp_tv_escudos);
		botMas=(TextView) findViewById(R.id.shp_bot_mas);
		botMas.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(context, Escudos.class);
				intent.putExtra(PARAM_FROM_CONF, fromConf);
				myStartActivity(intent, "escudos_android.php");
			}
		});

        // Pestañas
		View.OnClickListener ocl= new View.OnClickListener()
		{
		    @Override
			public void onClick(View v) {
		        // Each tab view's tag must be a String holding its tab index, 0 to 2.
		        updateTabs(Integer.parseInt( (String) v.getTag() ) );		        
		    }
		};
		for (int i = 0; i < tvTab.length; i++) {
			tvTab[i]=(TextView) findViewById(tabs[i]);
			tvTab[i].setOnClickListener(ocl);
		}
		// Both fields start equal, so updateTabs only draws the tab images and sends no request;
		// the first list is built from the data already in receivedData.
		tabSelected=nextTab=goToTab!=-1? goToTab : 0;
		updateTabs(tabSelected);

		// A java.util.Timer keeps its own thread, so any earlier one is stopped before it is
		// replaced.
		if (timers!=null) timers.cancel();
		timers=new RemainingTimers();

		actualizarDatos(receivedData);
		populateList();
	}

	@Override protected void onStop()
	{
		super.onStop();
		// Stops the 100 ms tick while the activity is not visible; a cancelled Timer cannot be
		// scheduled again, hence the new instance on restart.
		timers.cancel();
	}

	@Override protected void onRestart()
	{
		super.onRestart();
		// The timer cancelled in onStop is made again; the rebuilt list registers its rows in it.
		timers=new RemainingTimers();
		populateList();
	}

	@Override
	protected void actualizarCabecera(JSONObject data)
	{
		super.actualizarCabecera(data);
		// tvEscudos is only assigned in onCreate after super.onCreate returns, so header updates
		// before then skip the label.
		if (tvEscudos!=null) tvEscudos.setText(""+cab_escudos);
	}

	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Menu contextual de paises o instalaciones
		SeccionesAdapter.Holder h=adapter.getCurrentDesplegable();
		String objName="";
		int offsetId=0, start=0;
		// The holder is the row whose dropdown was last tapped, found through desplegableId set by
		// oclDesplegable; row 17 lists countries and row 19 installations.
		if (h.id==17) {
			objName="array_paises"; offsetId=MENU_OFFSET_PAISES; start=MENU_START_PAISES;
		}
		if (h.id==19) {
			objName="array_inst"; offsetId=MENU_OFFSET_INSTALAC; start=MENU_START_INSTALAC;
		}
		JSONArray dato=receivedData.optJSONArray(objName);
		int size=dato.length();
		// Each entry gets id offset+j and order j; an entry that cannot be read as a string ends
		// the menu there. Example: the third country, j=2, gets id 1202.
		for (int j=start; j<size; j++)
		{
			int id=offsetId + j;
			try{ menu.add(Menu.NONE, id, j, dato.getString(j) ); } catch(Exception e) { break; }
		}
	}

	@Override public boolean onContextItemSelected (MenuItem item)
	{
		boolean ret;
		SeccionesAdapter.Holder h=adapter.getCurrentDesplegable();
		int id=item.getItemId();
		// Ids 1100 to 1199 are installation choices and 1200 upward are country choices;
		// subtracting the offset gives back the array index, so id 1203 stores selected_item 3.
		// The chosen title also replaces the dropdown label.
		if (id>=MENU_OFFSET_INSTALAC && id<MENU_OFFSET_PAISES) {
			adapter.getCurrentDesplegableView().setText(item.getTitle());
			h.selected_item=id-MENU_OFFSET_INSTALAC;
			ret=true;
		}
		else
		if (id>=MENU_OFFSET_PAISES) {
			adapter.getCurrentDesplegableView().setText(item.getTitle());
			h.selected_item=id-MENU_OFFSET_PAISES;
			ret=true;
		}
		else ret=super.onContextItemSelected(item);
		return ret;
	}

	@Override
	protected void actualizarDatos(JSONObject data)
	{
		// Shows the session's shield count, "0" when unset, before the parent processes the data.
		tvEscudos.setText(Database.db.getVarSession("escudos" ,"0"));
		super.actualizarDatos(data);
	}

	private void updateTabs(int pos)
	{
		// Redraws with the current tabSelected first, so a tapped tab only lights up once its data
		// has loaded; tapping the active tab does nothing more.
		updateTabsImages();
		if(pos!=tabSelected)
		{
			// Set before the request because populateList, run on completion, builds rows with
			// add(), which reads nextTab; tabSelected switches only after the list is rebuilt.
			nextTab=pos;
			(new ConnectToServerAsyncTask()).execute(new Connect_Holder(Urls[nextTab], null, Connect_Holder.MODE_NORMAL,
																								null, new Runnable()
			{
				public void run() {
					populateList();
					tabSelected=nextTab;
					updateTabsImages();
				}
			}));
		}
	}
	
	private void updateTabsImages()
	{
		for (int i = 0; i < tvTab.length; i++) {
			// Resource 0 clears the background of every tab not selected.
			tvTab[i].setBackgroundResource(tabSelected==i ? tabImg[i] : 0);
		}			
	}

	void populateList()
	{
		// A new adapter per rebuild, so desplegableId starts again at -1 and the image map starts
		// empty.
		adapter=new SeccionesAdapter();
		lista.setAdapter(adapter);
		lista.setSelectionFromTop(0,0);

		if (receivedData!=null)
		{
			JSONArray items=receivedData.optJSONArray("datos_directiva");
			if (items!=null) adapter.add(items);                     
			// Jumps to goToItemId only when the tab shown matches goToTab; getPosFromId falls back
			// to row 0 when the id is not in the list.
			if (tabSelected==goToTab)
				lista.setSelectionFromTop(adapter.getPosFromId(goToItemId), lista.getVerticalFadingEdgeLength());
			// Forgets views registered for the previous adapter; views inflated for the new
			// adapter add themselves in getView.
			timers.clearAll();
		}
		else
		{
			// Without data the list is emptied.
			adapter.clear();
			adapter.notifyDataSetChanged();
		}
	}

	private void lanzarCompra(int id, int tipo_limited, int mode, int desplegableId)
	{
		// Builds the POST body. Example: special row 17 with country 3 gives
		// envio=1&zona=17&pais=3; item 42 paid in money gives envio=1&modo_compra=dinero&vg=42.
		String post = "envio=1";
		if (tabSelected==URL_ESPECIAL && tipo_limited==0)	// Especial
		{
			post += "&zona="+id;
			// desplegableId is the Holder's selected_item, -1 until a menu entry is chosen.
			if (id==17) post+="&pais="+desplegableId;
			if (id==19) post+="&par="+desplegableId;
		}
		else	// Equipamiento o Estimulos
		{
			// Mode 1 means shields and any other value money; the buy buttons pass 1 and 2.
			post +="&modo_compra="+(mode==1? "escudos":"dinero")+"&vg="+id;
		}

		// tipo_limited becomes a tab index below, so when positive it must be 1 or 2, matching
		// URL_EQUIPAMIENTO or URL_ESTIMULOS.
		if (tipo_limited>0)
		{
			// A limited item switches the active tab to tipo_limited, so the reload URL below
			// comes from the item type and not from the current tab, and add() builds the
			// reloaded rows for that tab.
			tabSelected=nextTab=tipo_limited;
		}

		(new ConnectToServerAsyncTask()).execute(new Connect_Holder(Urls[tabSelected], post, Connect_Holder.MODE_NORMAL,
																				null, new Runnable()
		{
			public void run() {
				// Tab images are redrawn because tabSelected may have changed above.
				updateTabsImages();
				populateList();
			}
		}));
	}

	class SeccionesAdapter extends BaseAdapter
	{
		public class Holder
		{
			/**
			 * Flags computed once in add(); getView only reads them.
			 */
			boolean bLocked, bLimited, bDropdown, bEquipamiento, bDinero, bEscudos, bTiempolim, bUnidades, bJug1, bJug2, bJug3, bJug4;
			/**
			 * pos is the holder's index in list, kept in step by removeItem; selected_item is the
			 * dropdown choice, -1 until chosen; active drops to 0 once the countdown has expired.
			 */
			int indice, pos, tipo_limited, unidades, id, coste, selected_item, active;
			short escudos, ataque, defensa, posicion, nivel;
			byte visible, nuevo, limited;
			String titulo, descripcion, imagen;
			long fecha_limited;
		}

		/**
		 * Cached child views of one inflated row plus the Holder it currently shows, which
		 * RemainingTimers reads on each tick.
		 */
		class ViewHolder
		{
			Holder holder;

			LinearLayout ishp_bg, ishp_equip, ishp_ll_units, ishp_ll_remaining;
			ImageView ishp_eq_jug1_gk, ishp_eq_jug2_df, ishp_eq_jug3_md, ishp_eq_jug4_fw, ishp_imagen;
			TextView ishp_titulo, ishp_locked, ishp_remaining, ishp_eq_atck, ishp_eq_def, ishp_desplegable, ishp_units;
			TextView ishp_descrip, ishp_escudos, ishp_millones;

			private ViewHolder() {}
		}

		ArrayList<Holder> list=new ArrayList<Holder>();
		Map<String, Bitmap> images=new HashMap<String, Bitmap>();
		/**
		 * Position and label of the row whose dropdown was last tapped; -1 until a tap, so
		 * getCurrentDesplegable is only valid after one.
		 */
		int desplegableId=-1;
		TextView desplegableView=null;

		private SeccionesAdapter() {}

		public void clear() { list.clear(); }
		public Holder getCurrentDesplegable() { return list.get(desplegableId); }
		public TextView getCurrentDesplegableView() { return desplegableView; }
		public int getCount() { return list.size(); }
		public Holder getItem(int pos) { return list.get(pos); }
		public long getItemId(int pos) { return pos; }
		/**
		 * Linear search; an id not in the list gives 0, the first row.
		 */
		public int getPosFromId(long id) {
			for (int pos=0; pos<list.size(); pos++) if (list.get(pos).id==id) return pos;
			return 0;
		}
		/**
		 * Later holders' pos is decremented so pos keeps matching the list index, which
		 * RemainingTimers.remove relies on.
		 */
		public void removeItem(int pos) {
			list.remove(pos);
			for (int i=pos; i<list.size(); i++) list.get(i).pos--;
			notifyDataSetChanged();
		}

		View.OnClickListener oclDesplegable=new View.OnClickListener()
		{
			// The view is registered only for the duration of openContextMenu, so the menu opens
			// on a plain tap, and afterwards a long press on the label does not open it.
			public void onClick(View v) {
				// The tag is the row position set in getView.
				desplegableId=(Integer) v.getTag();
				desplegableView=(TextView) v;
				registerForContextMenu(v);
				openContextMenu(v);
				unregisterForContextMenu(v);
		    }
		};

		View.OnClickListener oclBotonEscudo=new View.OnClickListener(){
			public void onClick(View v) {
				Holder h=getItem((Integer) v.getTag());
				// Buys with shields when the session's shield count covers the price, otherwise
				// shows the dialog for getting more shields.
				if (Database.db.getVarSessionInt("escudos",0)>=h.escudos)
				{
					lanzarCompra(h.id, h.tipo_limited, 1, h.selected_item);
				} else {
					showPlusXDialog(llPlusEscudos);
				}
		    }
		};

		View.OnClickListener oclBotonPrecio=new View.OnClickListener(){
			public void onClick(View v) {
				Holder h=getItem((Integer) v.getTag());
				// Same check against the session budget for a money purchase, mode 2.
				if (Database.db.getVarSessionInt("presupuesto_actual_usuario",0)>=h.coste)
				{
					lanzarCompra(h.id, h.tipo_limited, 2, h.selected_item);
				} else {
					showPlusXDialog(llPlusDinero);
				}
		    }
		};

		public void add(JSONArray root)
		{
			// A row that is not a JSONObject, or any other exception, ends the loop; rows added
			// before it stay in the list.
			try
			{
				if (root!=null)
				for (int i=0; i<root.length(); i++)
				{
					JSONObject item=(JSONObject)root.get(i);
					Holder h=new Holder();
					// The row's index in list, which leaves out the hidden limited items
					h.pos=list.size();
					h.active=1;
					h.id=item.optInt("id");
					h.indice=item.optInt("indice");
					h.titulo=item.optString("titulo");
					h.descripcion=item.optString("descripcion");
					h.coste=item.optInt("coste");
					h.escudos=(short)item.optInt("escudos");
					h.imagen=item.optString("imagen");
					h.visible=(byte)item.optInt("visible");
					h.nuevo=(byte)item.optLong("nuevo");
					h.limited=(byte)item.optInt("limited");
					h.tipo_limited=item.optInt("tipo_limited",0);
					h.fecha_limited=item.optLong("fecha_limited");
					h.unidades=item.optInt("unidades");
					h.ataque=(short)item.optInt("ataque");
					h.defensa=(short)item.optInt("defensa");
					h.posicion=(short)item.optInt("posicion");
					h.nivel=(short)item.optInt("nivel");
	
					// visible 0 marks the row locked, which turns off every flag that checks
					// !bLocked.
					h.bLocked=(h.visible==0);
					h.bLimited=(h.limited!=0);

					// Reads nextTab rather than tabSelected because, after a tab switch,
					// populateList runs before tabSelected is updated.
					h.bDropdown=!h.bLocked && nextTab==URL_ESPECIAL && !h.bLimited &&
								(h.id==17 || h.id==19);
					// Missing ataque or defensa read as 0, so the equipment panel is hidden only
					// when both are negative.
					h.bEquipamiento=!h.bLocked && !h.bDropdown && (h.ataque>=0 || h.defensa>=0);
					h.bDinero=!h.bLocked && h.coste>0;
					// Example: an unlocked row with coste 0 shows the shield button even at 0
					// shields; a locked row shows it only when escudos is above 0.
					h.bEscudos=(!h.bLocked && !h.bDinero) || (h.escudos>0);
					// bTiempolim and bUnidades never both hold: units only count when there is no
					// time limit.
					h.bTiempolim=!h.bLocked && h.bLimited && h.fecha_limited>0;
					h.bUnidades=!h.bLocked && h.bLimited && !h.bTiempolim && h.unidades>0;
					// posicion 5 marks all four player icons; 1 to 4 mark one each.
					h.bJug1=(h.posicion==1 || h.posicion==5);
					h.bJug2=(h.posicion==2 || h.posicion==5);
					h.bJug3=(h.posicion==3 || h.posicion==5);
					h.bJug4=(h.posicion==4 || h.posicion==5);
					// -1 means no dropdown choice yet. In the filter below, limited values other
					// than 0 and 1 are never listed.
					h.selected_item=-1;
	
					// Anadimos la celda a la lista, pero ocultamos las limited sin nada disponible ahora
					if (h.limited==0 || (h.limited==1 && (h.bTiempolim || h.bUnidades ))) list.add(h);
				}
			} catch (Exception e) { e.printStackTrace(); }
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent)
		{
			Holder h=list.get(pos);
			ViewHolder vh;
			// Only new views are inflated and registered with the timer; a recycled view keeps its
			// timer slot and just gets the new Holder below.
			if (view==null)
			{
				view = LayoutInflater.from(context).inflate(R.layout.item_tienda, parent, false);
				vh=new ViewHolder();

				vh.ishp_bg=(LinearLayout)view.findViewById(R.id.ishp_bg);
				vh.ishp_titulo=(TextView)view.findViewById(R.id.ishp_titulo);
				vh.ishp_imagen=(ImageView)view.findViewById(R.id.ishp_imagen);
				vh.ishp_descrip=(TextView)view.findViewById(R.id.ishp_descrip);
				vh.ishp_equip=(LinearLayout)view.findViewById(R.id.ishp_equip);
				vh.ishp_eq_atck=(TextView)view.findViewById(R.id.ishp_eq_atck);
				vh.ishp_eq_def=(TextView)view.findViewById(R.id.ishp_eq_def);
				vh.ishp_eq_jug1_gk=(ImageView)view.findViewById(R.id.ishp_eq_jug1_gk);
				vh.ishp_eq_jug2_df=(ImageView)view.findViewById(R.id.ishp_eq_jug2_df);
				vh.ishp_eq_jug3_md=(ImageView)view.findViewById(R.id.ishp_eq_jug3_md);
				vh.ishp_eq_jug4_fw=(ImageView)view.findViewById(R.id.ishp_eq_jug4_fw);
				vh.ishp_desplegable=(TextView)view.findViewById(R.id.ishp_desplegable);
				vh.ishp_escudos=(TextView)view.findViewById(R.id.ishp_escudos);
				vh.ishp_millones=(TextView)view.findViewById(R.id.ishp_millones);
				vh.ishp_ll_units=(LinearLayout)view.findViewById(R.id.ishp_ll_units);
				vh.ishp_units=(TextView)view.findViewById(R.id.ishp_units);
				vh.ishp_ll_remaining=(LinearLayout)view.findViewById(R.id.ishp_ll_remaining);
				vh.ishp_remaining=(TextView)view.findViewById(R.id.ishp_remaining);
				vh.ishp_remaining.setText("");
				vh.ishp_locked=(TextView)view.findViewById(R.id.ishp_locked);

				view.setTag(vh);
				timers.add(vh, pos);	// Agregamos el timer para esta vista
			}
			else vh=(ViewHolder) view.getTag();

			// Cancelamos la animacion, por si era una view que estaba en otra celda con animacion...
			vh.ishp_bg.clearAnimation();

			// Takes the same lock the timer tick takes while reading vh.holder, so binding and a
			// tick do not interleave.
			synchronized(adapter)
			{
				vh.holder=h;		// Usado por el timer
	
			vh.ishp_locked.setVisibility(h.bLocked? View.VISIBLE : View.GONE );
				vh.ishp_locked.setText(getString(R.string.directiva__sigui_desblo) + " " + h.nivel);
				vh.ishp_bg.setBackgroundResource(h.bLimited? R.drawable.celda_tienda_le : R.drawable.celda_tienda);
				vh.ishp_titulo.setText(h.titulo);
				vh.ishp_descrip.setText(h.descripcion);
				vh.ishp_equip.setVisibility(h.bEquipamiento? View.VISIBLE : View.GONE );
				// Signed text: ataque -3 shows "-3", and 0 shows "+0".
				vh.ishp_eq_atck.setText( ""+(h.ataque>=0?"+":"-")+Math.abs(h.ataque) );
				vh.ishp_eq_def.setText( ""+(h.defensa>=0?"+":"-")+Math.abs(h.defensa) );
				// Full opacity for positions the item applies to, dimmed to 80 otherwise.
				vh.ishp_eq_jug1_gk.setAlpha( h.bJug1?255:80 );
				vh.ishp_eq_jug2_df.setAlpha( h.bJug2?255:80 );
				vh.ishp_eq_jug3_md.setAlpha( h.bJug3?255:80 );
				vh.ishp_eq_jug4_fw.setAlpha( h.bJug4?255:80 );
				vh.ishp_desplegable.setVisibility(h.bDropdown? View.VISIBLE : View.GONE );
				vh.ishp_desplegable.setOnClickListener(oclDesplegable);
				// Position tags let the shared listeners find this row's Holder.
				vh.ishp_desplegable.setTag(pos);
				vh.ishp_escudos.setVisibility(h.bEscudos? View.VISIBLE : View.GONE );
				vh.ishp_escudos.setText(""+h.escudos);
				vh.ishp_escudos.setOnClickListener(oclBotonEscudo);
				vh.ishp_escudos.setTag(pos);
				vh.ishp_millones.setVisibility(h.bDinero? View.VISIBLE : View.GONE );
				vh.ishp_millones.setText( formatearDinero(h.coste) );
				vh.ishp_millones.setOnClickListener(oclBotonPrecio);
				vh.ishp_millones.setTag(pos);
				vh.ishp_ll_units.setVisibility(h.bUnidades? View.VISIBLE : View.GONE );
				vh.ishp_units.setText(""+h.unidades);
				vh.ishp_ll_remaining.setVisibility(h.bTiempolim? View.VISIBLE : View.GONE );
				// Nota: El tiempo se actualiza con RemainingTimers

				if (!h.bLocked){
					// Locked rows load no image; the .png and the .jpg URL are both built from the
					// session's CDN root and h.imagen, with the adapter's images map passed along.
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+h.imagen+".png", h.imagen, "tienda/", vh.ishp_imagen, pos, images, adapter);
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+h.imagen+".jpg", h.imagen, "tienda/", vh.ishp_imagen, pos, images, adapter);
				}

				return view;
			}
		}
	}

	class RemainingTimers
	{
		/**
		 * Unit lengths in seconds.
		 */
		private static final long DAY=86400, HOUR=3600, MINUTE=60;
	    private Timer timer=null;
		private TimerTask timerTask;
		private final int MAX=20;	// Que es el numero maximo de timers que mostraremos a la vez
		/**
		 * Registered item views, a null slot being free; views beyond the twentieth are never
		 * counted down.
		 */
		SeccionesAdapter.ViewHolder[] vhTimer=new SeccionesAdapter.ViewHolder[MAX];

		public RemainingTimers()
		{
		    timerTask=new TimerTask()
		    {
		        @Override public void run() {
		            // The tick is posted to me.handler rather than run on the Timer's own thread,
		            // since it updates views.
		            me.handler.post(new Runnable()
		            {
			             public void run()
			             {
		        			long remaining;
							// "0" when unset, giving a session time of 0.
							long sessionTs = Long.parseLong(Database.db.getVarSession("session_ts", "0"));

			            	for (int i=0; i<MAX; i++)
			            	{
				            		if (vhTimer[i]!=null)
				            		{
				            			synchronized(adapter)
				            			{
				            				SeccionesAdapter.Holder h=vhTimer[i].holder;
				            				// Only limited rows with no units left are timed; rows
				            				// counting units are skipped.
				            				if (h.limited!=0 && h.unidades<=0)
				            				{
					            				if (h.active!=0)
					            				{
					    		                    // fecha_limited is taken as seconds left at
					    		                    // session_ts. Example: fecha_limited 3700 with
					    		                    // session_ts 100 s ago leaves 3600.
					    		                    remaining = h.fecha_limited - (System.currentTimeMillis()/1000 - sessionTs);
					    		                    boolean finish=false;
					    		                    // A negative remaining time is clamped to zero and
					    		                    // active is cleared, so later ticks skip the
					    		                    // countdown and go straight to remove(h) for this
					    		                    // row.
					    		                    if (remaining<0) {
					    		                    	remaining=0;
				    		                    		finish=true;
					    		                    	h.active=0;		// No lo volveremos a repetir...
					    		                    }
					    		                    // Tiempo restante en dias, horas, minutos y segundos
					    		                    String cad="";
					    		                    // Once a larger unit is printed, the smaller ones
					    		                    // follow even at zero, and seconds always show.
					    		                    // Example: 90061 s gives 1 day, 1 hour, 1 minute and
					    		                    // 1 second; 59 s gives only seconds.
					    		                    int d=(int) (remaining/DAY);
					    		                    remaining%=DAY;
					    		                    if (d!=0 || !cad.equals("")) cad+=" "+d + getString(R.string.comun__p_dia);
					    		                    int hr=(int) (remaining/HOUR);
					    		                    remaining%=HOUR;
					    		                    if (hr!=0 || !cad.equals("")) cad+=" "+hr + getString(R.string.comun__p_hora);
					    		                    int m=(int) (remaining/MINUTE);
					    		                    if (m!=0 || !cad.equals("")) cad+=" "+m + getString(R.string.comun__p_min);
					    		                    int s=(int) (remaining%MINUTE);
					    		                    cad+=" "+s + getString(R.string.comun__p_seg);
					    		                    vhTimer[i].ishp_remaining.setText(cad);
					    		                    // Si ha pasado la duracion, hay que hacer la animacion
					    		                    if (finish && h.limited==1) {
					    		                    	// The holder is kept, not its position, because
					    		                    	// h.pos shifts while the animation runs when
					    		                    	// earlier rows are removed.
					    		                    	final SeccionesAdapter.Holder fh=h;
					    		                    	Animation anim=AnimationUtils.loadAnimation(context, R.anim.zoom_out);
					    		                    	anim.setAnimationListener(new Animation.AnimationListener()
					    		                    	{
					    							        @Override
					    									public void onAnimationStart(Animation animation) {
					    							        }

					    							        @Override
					    									public void onAnimationRepeat(Animation animation) {
					    							        }

					    							        @Override
					    									public void onAnimationEnd(Animation animation) {
					    							        	remove(fh);
					    							        }
					    							    });
					    		                    	// The zoom-out plays on the row background. remove
					    		                    	// checks holder identity, so whichever comes first
					    		                    	// removes the row and the other does nothing: the
					    		                    	// animation end, or a later tick taking the else
					    		                    	// branch now that active is 0.
					    		                    	vhTimer[i].ishp_bg.startAnimation(anim);
					    		                    }
					            				}
					            				else remove(h);
				            				}
				            			}
				            		}
			            	}
			             }
		            });
		        }
		    };
			timer=new Timer();
			// First run at once, then every 100 ms.
			timer.scheduleAtFixedRate(timerTask, 0, 100);
		}

		public synchronized void clearAll()
		{
        	// Only forgets the views; the timer keeps running.
        	for (int i=0; i<MAX; i++) vhTimer[i]=null;
		}

		public synchronized void add(SeccionesAdapter.ViewHolder vh, int pos)
		{
        	for (int i=0; i<MAX; i++) {
        		// Takes the first free slot, or drops the view when all are in use.
        		if (vhTimer[i]==null) { vhTimer[i]=vh; break; }
        	}
		}

		/**
		 * Removes the holder's row once: afterwards h.pos holds the next row or lies past the end,
		 * so a holder still left on a view that was not rebound removes nothing more.
		 */
		public synchronized void remove(SeccionesAdapter.Holder h)
		{
			// Skips a holder whose pos no longer points at itself, such as one already removed.
			if (h.pos<adapter.getCount() && adapter.getItem(h.pos)==h) {
				adapter.removeItem(h.pos);
				adapter.notifyDataSetChanged();
			}
		}

		public synchronized void cancel() {
			// Slots are emptied before the timer stops; purge drops the cancelled task from the
			// Timer's queue.
			clearAll();
			if (timer!=null) {
		        timer.cancel();
		        timer.purge();
			}
		}
	}
}
