/*
 * Shows the substitutes from receivedData's suplentes array as an ordered list, where tapping a
 * row's arrow moves that player up one place. The first six places are drawn as the bench and
 * numbered 1º to 6º, while later rows are plain. The confirm button posts the ids in the current
 * order. When the reply's error is 0, it returns to Alineacion and clears the screens above it.
 * populateList fills the adapter, the adapter's listener reorders list in place, and the upload
 * reads that same list.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alineacion3 extends CommonActivity
{
	/**
	 * Row position icon, indexed by posicion minus one, so posicion must be 1 to 4.
	 */
	private static final int iconsPeq[] = new int[] {R.drawable.posicion_gk_peq, R.drawable.posicion_df_peq, R.drawable.posicion_md_peq, R.drawable.posicion_fw_peq};
	ListView lista = null;
	TextView tvSiguiente = null;
	SeccionesAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		currentLayout = R.layout.alineacion3; currentHelpPage = "ayuda_ajuste_alineacion3"; currentConsejero = null;
		super.onCreate(savedInstanceState);
		
		tvSiguiente = (TextView)findViewById(R.id.ali3_bot_modificar);
		tvSiguiente.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Ids go in displayed order, so the order chosen with the arrows is what is sent.
				// For example, rows with ids 7, 3 and 9 give suplentes=[7,3,9].
				String sup = "[";
				int size = adapter.getCount();
				for (int i=0; i<size; i++)
				{
					SeccionesAdapter.Holder h = adapter.getItem(i);
					sup += h.id_jugador +",";
				}				
				// Strips the trailing comma; with no substitutes the list sent is "[]".
				sup = (sup.endsWith(",") ? sup.substring(0, sup.length()-1) : sup) +"]";
				new ConnectToServerAsyncTask().execute
				(
					new Connect_Holder
					(
						"alineacion_mod_android.php",
						"suplentes="+sup, Connect_Holder.MODE_ACTIVITY, null, true, new Runnable()
						{
							public void run() 
							{
								// optInt yields 0 when error is absent, so a reply without it
								// counts as success.
								if (lastReceivedData.optInt("error") == 0)
								{
									Intent intent = new Intent(context, Alineacion.class);
									// With CLEAR_TOP, an Alineacion already in the stack gets the
									// screens above it closed, and PARAM_SHOWSERVERDIALOG is
									// passed as false. This activity is then finished and given a
									// slide-from-left transition.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra(PARAM_SHOWSERVERDIALOG, false);
									startActivity(intent);
									finish();
									Compatibility.Activity_overridePendingTransition(me, android.R.anim.slide_in_left, android.R.anim.slide_out_right);									
								}
								else { lastReceivedData = null; llTransicion.setVisibility(View.GONE); llTransicion.clearAnimation(); }
							}
						}
					)
				);
			}
		});
		
		lista = (ListView)findViewById(R.id.lista);
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
		
		actualizarDatos(receivedData);
		populateList();
	}
	
	protected void actualizarDatos(JSONObject data) 
	{
		super.actualizarDatos(data);
	};
	
	/**
	 * Clears before refilling because add appends. The scroll spot read before the refill is
	 * restored afterwards.
	 */
	private void populateList() 
	{
		String tipos[] = new String[]{"suplentes"};
		int pos = lista.getFirstVisiblePosition();
		int posY = firstRowOffset(lista);
		
		adapter.clear();
		
		for (int i=0; i<tipos.length; i++)
			if (!receivedData.isNull(tipos[i]))
				adapter.add(receivedData.optJSONArray(tipos[i]));
		
		lista.setSelectionFromTop(pos, posY);
		adapter.notifyDataSetChanged();
	}

	private class SeccionesAdapter extends BaseAdapter
	{
		/**
		 * The order of this list is the substitutes order shown on screen and sent to the server.
		 */
		ArrayList<Holder> list = new ArrayList<Holder>();
		Map<String, Bitmap> images = new HashMap<String, Bitmap>();
		
		// Moves the tapped player one place up in the substitutes order
		OnClickListener ocl = new OnClickListener() 
		{
			public void onClick(View v) 
			{
				int pos = (Integer)v.getTag();
				// The top row has no place above it. For example, tapping the arrow at index 3
				// swaps indexes 3 and 2.
				if (pos != 0)
				{
					Holder h = getItem(pos), haux = getItem(pos-1);
					list.set(pos, haux);
					list.set(pos-1, h);
					notifyDataSetChanged();
				}
			}
		};

		private class ViewHolder 
		{
			TextView iali3_posicion;
			ImageView iali3_arrow;
			LinearLayout iali3_bg;

			ImageView iali3_cara;
			ImageView iali3_camis;
			ImageView iali3_icon;

			TextView iali3_nombre;
			
			TextView iali3_ataque;
			TextView iali3_defensa;

			ImageView iali3_fisico;
			TextView iali3_pcnt;
			
			ImageView iali3_careto;
		}

		/**
		 * Read once when the adapter is built and passed to setCaraCamiseta for every row.
		 */
		String id_equipo = Database.db.getVarSession("config_equipo_master");
		public SeccionesAdapter() 
		{
		}
		public void clear() { list.clear(); }
		public int getCount() { return list.size(); }
		public Holder getItem(int pos) { return list.get(pos); }
		public long getItemId(int pos) { return pos; }

		public View getView(int pos, View view, ViewGroup parent) 
		{
			Holder h = list.get(pos);
			ViewHolder vh = null;
			if (view == null)
			{
				// Inflated only when no view is offered for reuse. The looked-up children are kept
				// in a ViewHolder on the view's tag, and only the arrow gets the click listener.
				view = LayoutInflater.from(context).inflate(R.layout.item_alineacion3, parent, false);
				vh = new ViewHolder();
				vh.iali3_posicion = (TextView)view.findViewById(R.id.iali3_posicion);
				vh.iali3_arrow = (ImageView)view.findViewById(R.id.iali3_arrow);
				vh.iali3_cara = (ImageView)view.findViewById(R.id.iali3_cara);
				vh.iali3_camis = (ImageView)view.findViewById(R.id.iali3_camis);
				vh.iali3_icon = (ImageView)view.findViewById(R.id.iali3_icon);
				vh.iali3_nombre = (TextView)view.findViewById(R.id.iali3_nombre);
				vh.iali3_ataque = (TextView)view.findViewById(R.id.iali3_ataque);
				vh.iali3_defensa = (TextView)view.findViewById(R.id.iali3_defensa);
				vh.iali3_fisico = (ImageView)view.findViewById(R.id.iali3_fisico);
				vh.iali3_pcnt = (TextView)view.findViewById(R.id.iali3_pcnt);
				vh.iali3_careto = (ImageView)view.findViewById(R.id.iali3_careto);
				vh.iali3_bg = (LinearLayout)view.findViewById(R.id.iali3_bg);
				vh.iali3_arrow.setOnClickListener(ocl);
				view.setTag(vh);
			}
			else vh = (ViewHolder)view.getTag();
			// Set again on every bind because a reused row may sit at another index.
			vh.iali3_arrow.setTag(pos);
			// Indexes 0 to 5 are the first six places and get the bench background with an ordinal
			// label. From index 6 on, the background and label are set again so a reused row loses
			// its old look.
			if (pos > 5) { vh.iali3_bg.setBackgroundResource(R.drawable.fondo_celda_60); vh.iali3_posicion.setText(""); }
			else 
			{
				vh.iali3_bg.setBackgroundResource(R.drawable.fondo_celda_banquillo60);
				vh.iali3_posicion.setText((pos+1)+"º");
			}
			setCaraCamiseta(images, vh.iali3_cara, vh.iali3_camis, h.posicion, ""+h.id_jugador, id_equipo, ""+h.id_equipo_real);
			vh.iali3_icon.setImageResource(iconsPeq[h.posicion-1]);

			vh.iali3_nombre.setText(h.nombre);
			vh.iali3_ataque.setText(""+h.ataque);
			vh.iali3_defensa.setText(""+h.defensa);
			vh.iali3_fisico.setLayoutParams(new LinearLayout.LayoutParams(h.pct, LinearLayout.LayoutParams.FILL_PARENT));
			vh.iali3_pcnt.setText(h.ef+"%");
			vh.iali3_careto.setImageResource(h.smile);			
			
			return view;
		}
		
		public void add(JSONArray root) 
		{
			if (root == null) return;
			
			Holder h = null;
			try 
			{
				for (int i = 0; i < root.length(); i++) 
				{
					// Missing keys read as 0 or an empty string. A non-object element throws, the
					// catch ends the loop, and earlier players are kept.
					JSONObject item = (JSONObject)root.get(i);
					h = new Holder();
					h.id_jugador = item.optInt("id_jugador");
					h.id_equipo_real = item.optInt("id_equipo_real");
					h.nombre = item.optString("nombre");
					h.posicion = item.optInt("posicion");
					h.ef = item.optInt("ef");
					h.limite_inf = item.optInt("limite_inf");
					h.limite_sup = item.optInt("limite_sup");
					// ef at or above limite_sup gives the good face, at or below limite_inf the bad
					// face, and values between the two limits the normal one.
					h.smile = (h.ef <= h.limite_inf)?R.drawable.smile_mal:(h.ef >= h.limite_sup)?R.drawable.smile_bien:R.drawable.smile_normal;
					h.ataque = item.optInt("ataque");
					h.defensa = item.optInt("defensa");
					// For example, ef 80 with scale 1 gives 80*54/100 = 43.2, cut to 43 pixels of
					// bar width.
					h.pct = (int)(h.ef*54f/100f*scale);
					// Appends without clearing or notifying; populateList clears first and
					// notifies afterwards.
					list.add(h);
				}
			} 
			catch (Exception e) { e.printStackTrace(); }
		}

		private class Holder
		{
			int id_jugador, id_equipo_real, posicion, ef, limite_inf, limite_sup, smile, ataque, defensa, pct;
			String nombre;
		}
	};
}
