/*
 * Shows a paged leaderboard with four section tabs, which can be filtered by country, player name
 * or rank position. Every tab switch, search, page step or country choice sends a
 * ranking_android.php request built from the shared fields nextTab, currentPage, currentPais,
 * currentPosicion and currentNombre. Each request carries a Runnable that rebuilds the list from
 * the "ranking" array in receivedData. tabSelected changes only inside the updateTabs Runnable, so
 * it names the tab whose data is on screen, while nextTab names the tab being fetched.
 * SeccionesAdapter turns each ranking entry into a row that starts FichaEquipo for that entry's
 * id.
 */
package com.valtavo.fmcore;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.FileUtils;
import com.valtavo.utils.iPhoneDialog;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ranking extends CommonActivity
{
	LinearLayout llCabBgrnd = null;
	/**
	 * The click listener parses each tab view's tag as its index, so index i of tvTab, tabs,
	 * tabImg and bgImg all describe the same tab.
	 */
	TextView[] tvTab = new TextView[4];
	private final int[] tabs = { 
			R.id.rnk_tv_tab1,
			R.id.rnk_tv_tab2,
			R.id.rnk_tv_tab3,
			R.id.rnk_tv_tab4
	};
	private final int[] tabImg = {
			R.drawable.tab4on_left,
			R.drawable.tab4on_mid,
			R.drawable.tab4on_mid,
			R.drawable.tab4on_right
	};
	private final int[] bgImg = {
			R.drawable.cabecera_1,
			R.drawable.cabecera_2,
			R.drawable.cabecera_3,
			R.drawable.cabecera_4
	};
	/**
	 * Index of the tab whose data is displayed. The search dialogs set it to -1 to force a reload
	 * of the current tab, and the updateTabs request callback sets it back to the fetched tab.
	 */
	private int tabSelected = 0;
	private int nextTab = 0;
	
	TextView desplegable = null;
	TextView tvPosicion = null;
	ListView lista = null;
	SeccionesAdapter adapter = null;
	
	/**
	 * One-based page currently shown. The paging buttons request currentPage plus or minus one and
	 * change this field only in their callback.
	 */
	private int currentPage = 1;
	private String currentPosicion = ""; 
	/**
	 * After a country is picked this holds the country's index in the "paises" array, as a string,
	 * not its name; empty means no country filter.
	 */
	private String currentPais = ""; 
	private String currentNombre = ""; 
	boolean botonPais = false;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		currentLayout = R.layout.ranking;
		currentHelpPage = "ayuda_ranking";
		currentConsejero = new int[] { 
			R.string.mou_ranking__mou_con_ranking_1, 
		};
		
		super.onCreate(savedInstanceState);

		desplegable = (TextView) findViewById(R.id.rnk_desplegable);
		tvPosicion = (TextView) findViewById(R.id.rnk_tv_tupos);
		llCabBgrnd = (LinearLayout) findViewById(R.id.rnk_ll_cab_bg);

		View.OnClickListener ocl = new View.OnClickListener() 
		{	public void onClick(View v) 
			{ updateTabs( Integer.parseInt((String) v.getTag()) ); 
			}
		};
		
		for (int i=0; i<tvTab.length; i++) {
			tvTab[i] = (TextView) findViewById(tabs[i]);
			tvTab[i].setOnClickListener(ocl);
		}
		
		// While tabSelected is still 0 this only paints the tab images and header, because pos
		// equals tabSelected and no request is sent.
		updateTabs(0);
		
		// PAIS
		botonPais = !Database.db.getVarSession("pais","").equals("");
		// The country picker is active only when the session has a non-empty "pais" value;
		// otherwise a tap opens the store's special page with id 17.
		if (botonPais) {
			desplegable.setTextColor(Color.BLACK);
			desplegable.setBackgroundResource(R.drawable.desplegable);
		}
		desplegable.setOnClickListener( new View.OnClickListener() 
		{ public void onClick(View v) 
			{ 
				if (botonPais) 
				{
						// The view is registered only around this call, so the menu opens from
						// this tap and not from a long press.
						registerForContextMenu(desplegable);
						openContextMenu(desplegable);
						unregisterForContextMenu(desplegable);
				}
				else {
					Intent intent = new Intent(context, Tienda.class);
					intent.putExtra(Tienda.PARAM_TAB, Tienda.URL_ESPECIAL);
					intent.putExtra(Tienda.PARAM_ID, 17);
					new ConnectToServerAsyncTask().execute(new Connect_Holder(
							Tienda.Urls[Tienda.URL_ESPECIAL], null, Connect_Holder.MODE_ACTIVITY, intent, null));
				}
			}
		});

		findViewById(R.id.rnk_bot_atras).setOnClickListener(new View.OnClickListener() 
		{ public void onClick(View v) 
			{ if (currentPage > 1) 
				{ 
					new ConnectToServerAsyncTask().execute(new Connect_Holder("ranking_android.php", "seccion="+(nextTab+1)+"&pagina="+(currentPage-1)+"&pais="+currentPais+"&posicion="+currentPosicion+"&nombre="+currentNombre, Connect_Holder.MODE_NORMAL, null,
							new Runnable() { public void run() { currentPage--; populateList(); resetListPosition(); } } ));
				}
			}
		});
		
		findViewById(R.id.rnk_bot_delante).setOnClickListener(new View.OnClickListener() 
		{ public void onClick(View v) 
			{ 
				// No upper bound is checked here; the page number advances only once the callback
				// runs.
				new ConnectToServerAsyncTask().execute(new Connect_Holder("ranking_android.php", "seccion="+(nextTab+1)+"&pagina="+(currentPage+1)+"&pais="+currentPais+"&posicion="+currentPosicion+"&nombre="+currentNombre, Connect_Holder.MODE_NORMAL, null,
						new Runnable() { public void run() { currentPage++; populateList(); resetListPosition(); } } ));
			}
		});
		
		findViewById(R.id.rnk_bot_jugador).setOnClickListener(new View.OnClickListener() 
		{ public void onClick(View v) 
			{ 
				final iPhoneDialog dlg = new iPhoneDialog(me);
				dlg.setTitle(R.string.ranking__buscar);
				dlg.setView(R.layout.inc_dialog_edittext_text);
				final EditText et = (EditText) dlg.findViewByIdFromCustom(R.id.dialog_edittext_text);
				dlg.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.comun__btn_cancelar, (DialogInterface.OnClickListener)null);
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, R.string.comun__btn_aceptar, new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int which) 
					{
						// The name is URL-encoded because it is concatenated straight into the
						// query string.
						currentNombre = URLEncoder.encode(et.getEditableText().toString());
						int tab = tabSelected;
						// Setting tabSelected to -1 makes updateTabs treat the same tab as new and
						// resend its request with the new filter. While that request loads,
						// updateTabsImages highlights no tab and keeps the old header.
						tabSelected = -1;
						updateTabs(tab);
					}
				});
				dlg.show();
				et.setHint(R.string.comun__nombre);
				me.showSoftKeyboard(et);
			}
		});
		
		findViewById(R.id.rnk_bot_posicion).setOnClickListener(new View.OnClickListener() 
		{ public void onClick(View v) 
			{ 
				final iPhoneDialog dlg = new iPhoneDialog(me);
				dlg.setTitle(R.string.ranking__buscar);
				dlg.setView(R.layout.inc_dialog_edittext_phone);
				final EditText et = (EditText) dlg.findViewByIdFromCustom(R.id.dialog_edittext_phone);
				dlg.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.comun__btn_cancelar, (DialogInterface.OnClickListener)null);
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, R.string.comun__btn_aceptar, new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int which) 
					{
						// Uses the same forced reload as the name search, but filters by the typed
						// position instead.
						currentPosicion = et.getEditableText().toString();
						int tab = tabSelected;
						tabSelected = -1;
						updateTabs(tab);
					}
				});
				dlg.show();
				et.setHint(R.string.comun__posicion);
				me.showSoftKeyboard(et);
			}
		});
	
		lista = (ListView) findViewById(R.id.lista);
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
		
		actualizarDatos(receivedData);
		
		
		// The list is filled from the data the activity was opened with. The following updateTabs
		// call only repaints, because tabSelected is unchanged.
		populateList();
		updateTabs(tabSelected);
	}
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		if (v.equals(desplegable)) 
		{
			try {
				// Menu item ids are 1000 plus the index into "paises", and the index also sets the
				// display order. If the array is missing, the exception is swallowed and the menu
				// stays empty.
				JSONArray paises = receivedData.optJSONArray("paises");
				for (int i=0; i<paises.length(); i++) {
					menu.add(0, 1000+i, i, paises.getString(i));
				}
			} catch (Exception e) { }
		}
	  super.onCreateContextMenu(menu, v, menuInfo);
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean res = false;
		int code = item.getItemId();
		// Ids below 1000 are not country items, so they go to the superclass.
		if (code >= 1000) 
		{
			code -= 1000;
			try {
				JSONArray paises = receivedData.optJSONArray("paises");
				// The picker shows the country's name, and then currentPais is replaced by its
				// index; choosing the third entry, for example, sends pais=2.
				currentPais = paises.getString(code);
			} catch (Exception e1) { }
			
			desplegable.setText(currentPais);
			currentPais = ""+code;
			
			// Unlike updateTabs, this callback does not call resetSearchParams, so the country
			// filter stays in place for later page requests.
			new ConnectToServerAsyncTask().execute(new Connect_Holder("ranking_android.php", "seccion="+(nextTab+1)+"&pais="+currentPais+"&posicion="+currentPosicion+"&nombre="+currentNombre, Connect_Holder.MODE_NORMAL, null,
					new Runnable() { public void run() { populateList(); resetListPosition(); updateTabsImages();} } ));

			res = true;
		}
		else {
			res = super.onContextItemSelected(item);
		}

		return res;
	}
	
	
	
	@Override
	protected void actualizarDatos(JSONObject data) {
		super.actualizarDatos(data);
	}
	
	private void updateTabs(int pos) 
	{
		// Repainting first makes the tabs and header reflect tabSelected before any request goes
		// out.
		updateTabsImages();
		
		if (pos != tabSelected) 
		{
			nextTab = pos;
			
			// The filters travel with this request and are cleared only in its callback by
			// resetSearchParams. A search therefore applies once, and a later tab switch starts
			// unfiltered.
			new ConnectToServerAsyncTask().execute(new Connect_Holder("ranking_android.php", "seccion="+(nextTab+1)+"&pais="+currentPais+"&posicion="+currentPosicion+"&nombre="+currentNombre, Connect_Holder.MODE_NORMAL, null,
					new Runnable() { public void run() { populateList(); resetListPosition(); resetSearchParams(); tabSelected = nextTab; updateTabsImages();} } ));
		}
	}
	
	private void updateTabsImages()
	{
		for (int i = 0; i < tvTab.length; i++)
		{
			// Resource 0 removes the background from each unselected tab.
			tvTab[i].setBackgroundResource(tabSelected == i ? tabImg[i] : 0);
		}
		
		// This range check skips the header while tabSelected holds the -1 set by the search
		// dialogs.
		if (tabSelected >= 0 && tabSelected < bgImg.length)
		{
			llCabBgrnd.setBackgroundResource(bgImg[tabSelected]);
		}
		
		// optInt yields 0 when "mi_posicion" is absent, so the label then reads 0º.
		tvPosicion.setText(receivedData.optInt("mi_posicion")+"º");
	}
	
	private void populateList()
	{
		JSONArray array = receivedData.optJSONArray("ranking");
		// The scroll position and first-row offset are captured before clearing and restored after
		// refilling. Callers that want the top call resetListPosition afterwards.
		int pos = lista.getFirstVisiblePosition();
		int posY = firstRowOffset(lista);
		adapter.clear();
		if (array != null) {
			adapter.add(array);
		}
		lista.setSelectionFromTop(pos, posY);
		adapter.notifyDataSetChanged();
	}
	
	private void resetListPosition() 
	{
		lista.setSelectionFromTop(0,0);
	}
	
	private void resetSearchParams() 
	{
		// Returns to page 1 with no filters and puts the picker label back to its prompt string.
		currentPage = 1;
		currentPais = "";
		currentNombre = "";
		currentPosicion = "";
		desplegable.setText(R.string.ranking__sel_pais);
	}
	
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//	MODELO
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
	private class SeccionesAdapter extends BaseAdapter 
	{
		/**
		 * Rows are kept in server order and are cleared and refilled as a whole by populateList.
		 */
		ArrayList<Holder> list = new ArrayList<Holder>();
		
		public SeccionesAdapter() {}

		/**
		 * One ranking entry. The -1 and null defaults are overwritten by add, where missing keys
		 * become 0 or empty strings.
		 */
		private class Holder {
			long id = -1;
			String nombre = null;
			String icono = null;
			String pais = null;
			String nom_pais = null;
			int rank = -1;
			int exp = -1;
			int nivel = -1;
		}

		public void clear() {
			list.clear();
		}
		
		public int getCount() {
			return list.size();
		}
		public Holder getItem(int pos) {
			return list.get(pos);
		}
		public long getItemId(int pos) {
			// The row position doubles as the item id.
			return pos;
		}

		private class ViewHolder 
		{
			LinearLayout irnk_bg;
			ImageView irnk_icono;
			TextView irnk_nombre;
			ImageView irnk_bandera;
			TextView irnk_rank;
			TextView irnk_exp;
			TextView irnk_nivel;
			/**
			 * Refreshed on every bind, because a recycled row view can show a different entry.
			 */
			int pos = -1;
		}
		
		public View getView(int pos, View view, ViewGroup parent) 
		{
			final Holder h = list.get(pos);
			
			ViewHolder vh = null;
			if (view == null) 
			{
				view = LayoutInflater.from(context).inflate(R.layout.item_ranking, parent, false);
				vh = new ViewHolder();
				
				vh.irnk_bg = (LinearLayout) view.findViewById(R.id.irnk_bg);
				vh.irnk_icono = (ImageView) view.findViewById(R.id.irnk_icono);
				vh.irnk_nombre	= (TextView) view.findViewById(R.id.irnk_nombre);
				vh.irnk_bandera	= (ImageView) view.findViewById(R.id.irnk_bandera);
				vh.irnk_rank = (TextView) view.findViewById(R.id.irnk_rank);
				vh.irnk_exp	= (TextView) view.findViewById(R.id.irnk_exp);
				vh.irnk_nivel = (TextView) view.findViewById(R.id.irnk_nivel);
				
				// Attached only when a row view is first inflated; it opens FichaEquipo with the
				// entry's id as id_usuario_ficha.
				vh.irnk_bg.setOnClickListener(new View.OnClickListener() 
				{ public void onClick(View v) 
					{ 
						Holder h = getItem(((ViewHolder)v.getTag()).pos);
						myStartActivity(FichaEquipo.class, "ficha_equipo_android.php", "id_usuario_ficha="+h.id);
					}
				});
				
				view.setTag(vh);
			}
			else 
			{ vh = (ViewHolder) view.getTag(); }
			
			vh.pos = pos;
			
			vh.irnk_icono.setImageBitmap(FileUtils.readAssetBitmap(context, h.icono));
			vh.irnk_nombre.setText(h.nombre);
			// The flag bitmap is read from assets at flags/<pais>.gif; an entry with pais "es",
			// for example, loads flags/es.gif.
			vh.irnk_bandera.setImageBitmap(FileUtils.readAssetBitmap(context, "flags/"+h.pais+".gif"));
			vh.irnk_rank.setText(h.rank+"º");
			vh.irnk_exp.setText(""+h.exp);
			vh.irnk_nivel.setText(""+h.nivel);
			
			return view;
		}
		
		public void add(JSONArray array)
		{
			if (array != null) 
			{
				try {  
					for (int i=0; i<array.length(); i++) 
					{
						// A non-object element throws here. The catch then ends the loop, and rows
						// already added stay in the list.
						JSONObject o = (JSONObject) array.get(i);
						Holder h = new Holder();
						h.id = o.optLong("id");
						h.pais = o.optString("pais");
						h.nom_pais = o.optString("nom_pais");
						h.nombre = o.optString("nombre");
						h.icono = o.optString("imagen");
						h.rank = o.optInt("posicion"); 
						h.exp = o.optInt("experiencia");
						h.nivel = o.optInt("nivel");
						
						list.add(h);
					}
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}
	}
	
}
