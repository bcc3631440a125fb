/*
 * Lists the messages held in receivedData's "mensajes" array, filtered by one of four tabs, and
 * opens a chosen message by posting its id and sender id to mensajes_leer_android.php with an
 * Intent for Mensaje. Tab 0 keeps every message, and any other tab keeps only messages whose
 * id_remitente equals the tab index. populateList rebuilds the adapter from receivedData whenever
 * the tab changes or fresh data arrives, and it keeps the scroll position. A row click and a click
 * on a row's background view start the same request.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MensajeList extends CommonActivity {

	TextView[] tvTab = new TextView[4];
	private final int[] tabs = {R.id.msg_tv_tab1,R.id.msg_tv_tab2,R.id.msg_tv_tab3,R.id.msg_tv_tab4}; 
	private final int[] tabImg = {R.drawable.tab4on_left ,R.drawable.tab4on_mid ,R.drawable.tab4on_mid ,R.drawable.tab4on_right};
	/**
	 * Starts at -1 so that the first updateTabs(0) call in onCreate differs from it and fills the
	 * list.
	 */
	private int tabSelected = -1;

	ListView lista = null;
	ListAdapter adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These inherited fields are set before super.onCreate is called.
		currentLayout = R.layout.mensaje_list;
		currentHelpPage = "ayuda_mensajes";
		currentConsejero = new int[] { R.string.mou_mensajes__mou_con_mensajes_1};
		super.onCreate(savedInstanceState);
		lista = (ListView)findViewById(R.id.lista);
		adapter = new ListAdapter();
		lista.setAdapter(adapter);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListAdapter.Holder h = (ListAdapter.Holder) adapter.getItem(position);
				String post = "mensaje="+h.id+"&id_remitente="+h.id_remitente+"&pestana=";
				new ConnectToServerAsyncTask().execute(new Connect_Holder("mensajes_leer_android.php",post, Connect_Holder.MODE_ACTIVITY, new Intent(context,Mensaje.class),null) );
			}
			
		});
		View.OnClickListener ocl = new View.OnClickListener() {
			// Each tab view's tag must be a numeric string, because it becomes the tab index and
			// so the sender filter.
			public void onClick(View v) { updateTabs(Integer.parseInt((String)v.getTag())); }
		};
		for (int i = 0; i<tvTab.length; i++) {
			tvTab[i] = (TextView) findViewById(tabs[i]);
			tvTab[i].setOnClickListener(ocl);
		}
		updateTabs(0);
		actualizarDatos(receivedData);
		populateList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the request and result codes are, returning from another screen requests the
		// message list again, and the passed Runnable repopulates the list and the inherited data
		// display.
		new ConnectToServerAsyncTask().execute(new Connect_Holder("mensajes_android.php", null, Connect_Holder.MODE_NORMAL, null, new Runnable() {
			public void run() {
				populateList();
				actualizarDatos(receivedData);
			}
		}));
		
		
	}

	private void updateTabs(int pos) {
		if (pos != tabSelected) {
			tabSelected = pos;
			// Only the chosen tab gets its image, and the other tabs have their background cleared
			// with resource 0.
			for (int i=0; i<tvTab.length; i++) tvTab[i].setBackgroundResource(pos==i?tabImg[i]:0);
			populateList();
		}
	}

	void populateList() {
		// Recuperamos la lista de mensajes
		JSONArray items = receivedData.optJSONArray("mensajes");
		if (items != null) {
			// The first visible row and its top offset are saved before the clear and restored
			// after the refill, so switching tabs or refreshing does not jump back to the top.
			int pos = lista.getFirstVisiblePosition();
			int posY = firstRowOffset(lista);
			adapter.clear();
			adapter.add(items,tabSelected);
			lista.setSelectionFromTop(pos, posY);
			adapter.notifyDataSetChanged();
		}
	}

	private class ListAdapter extends BaseAdapter {
		ArrayList <Holder> list = new ArrayList<Holder>();
		private class ViewHolder {
			LinearLayout msg_bg;
			TextView msg_titulo;
			TextView msg_fecha;
			TextView msg_texto;
			TextView msg_remitente;
			ImageView msg_icono;
			int pos;
		}

		private final int[][] icons = {
			{ R.drawable.no_leido, R.drawable.no_leido_sis, R.drawable.no_leido_2, R.drawable.no_leido_3 },
			{ R.drawable.leido,    R.drawable.leido_sis,    R.drawable.leido_2,    R.drawable.leido_3 }
		};

		public void clear() { list.clear(); }

		public int getCount() { return list.size(); }

		public Object getItem(int pos) { return list.get(pos); }

		public long getItemId(int pos) { return pos; }

		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder vh;
			Holder h = list.get(pos);

			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.item_mensajes,parent,false);
				vh = new ViewHolder();
				vh.msg_bg = (LinearLayout) view.findViewById(R.id.msg_bg);
				vh.msg_icono = (ImageView) view.findViewById(R.id.msg_icono);
				vh.msg_titulo = (TextView) view.findViewById(R.id.msg_subject);
				vh.msg_remitente = (TextView) view.findViewById(R.id.msg_remitente);
				vh.msg_fecha = (TextView) view.findViewById(R.id.msg_fecha);
				vh.msg_texto = (TextView) view.findViewById(R.id.msg_texto);
				view.setTag(vh);
				// The listener is attached once per inflated row, and vh.pos is rewritten on every
				// bind, so a click on a recycled row opens the item it now shows.
				vh.msg_bg.setOnClickListener(ocl);
			} else vh = (ViewHolder)view.getTag();
			vh.pos = pos; 

			vh.msg_bg.setBackgroundResource(h.leido==0?R.drawable.botsel_fondo_celda_mensajes_off:R.drawable.botsel_celda70); 
			// leido picks the row (0 unread, 1 read) and id_remitente picks the column, with any
			// sender above 3 using column 0; for example leido 1 with id_remitente 5 gives
			// icons[1][0].
			vh.msg_icono.setImageResource(icons[h.leido][h.id_remitente>3?0:h.id_remitente]);
			vh.msg_titulo.setText(h.titulo);
			vh.msg_remitente.setText(h.remitente);
			vh.msg_fecha.setText(h.fecha);
			vh.msg_texto.setText(h.desc);
			return view;
		}

		public void add(JSONArray root, int type) {
			if (root != null) {
				try {
					for (int i = 0; i<root.length(); i++) {
						JSONObject item = (JSONObject) root.get(i);
						int id_remitente = item.optInt("id_remitente");
						// For example, on tab 2 only items with id_remitente 2 are kept, while tab
						// 0 keeps all of them.
						if (type == 0 || id_remitente == type) {
							Holder h = new Holder();
							h.id = item.optInt("id");
							h.id_mensaje = item.optInt("id_mensaje");
							h.id_remitente = id_remitente;
							h.leido = (short) item.optInt("leido");
							h.titulo = item.optString("titulo");
							h.remitente = item.optString("remitente");
							h.desc = item.optString("desc");
							h.fecha = item.optString("fecha");
							list.add(h);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				ViewHolder vh = (ViewHolder) v.getTag();
				// Subimos por la jerarquía hasta la vista que lleva el ViewHolder
				if (vh==null) {
					View ren = v;
					while (vh == null) {
						ren = (View)ren.getParent();
						vh = (ViewHolder) ren.getTag();
					}
				}
				Holder h = (Holder)adapter.getItem(vh.pos);
				String post = "mensaje="+h.id+"&id_remitente="+h.id_remitente+"&pestana=";
				new ConnectToServerAsyncTask().execute(new Connect_Holder("mensajes_leer_android.php",post, Connect_Holder.MODE_ACTIVITY, new Intent(context,Mensaje.class),null) );
			}
		};


		public class Holder {
			int id;
			int id_mensaje;
			int id_remitente;
			short leido;
			String titulo;
			String remitente;
			String desc;
			String fecha;
		}
	}
}
