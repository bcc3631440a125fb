/*
 * Lets the user mark which players start, in a list filled from the four position arrays in
 * receivedData and filtered by four position toggles. SeccionesAdapter keeps every loaded player
 * in listInner and only those whose toggle is on in list. Both lists hold the same Holder objects,
 * so tapping a visible row changes the starter flag seen by the counts and the upload. Toggles
 * rebuild the visible rows through populateList, and both toggles and row taps refresh the
 * per-position starter counts through updateIconNumbers. The confirm button posts every marked id,
 * visible or not, and opens Alineacion3 when the reply reports exito.
 */
package com.valtavo.fmcore;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alineacion2 extends CommonActivity
{
	/**
	 * Indexed by position group 0 to 3, which is posicion minus one. Column 0 is the icon shown
	 * while the group is visible, and column 1 the one shown while it is hidden.
	 */
	private static final int iconsJugad[][] = new int[][]{
															{R.drawable.portero3, R.drawable.portero3_off},
															{R.drawable.defensa3, R.drawable.defensa3_off},
															{R.drawable.medio3, R.drawable.medio3_off},
															{R.drawable.delantero3, R.drawable.delantero3_off}
														 };
	/**
	 * Small per-row position icons, picked with posicion minus one, so posicion must be 1 to 4.
	 */
	private static final int iconsPeq[] = new int[]		{R.drawable.posicion_gk_peq, R.drawable.posicion_df_peq, R.drawable.posicion_md_peq, R.drawable.posicion_fw_peq};
	/**
	 * TextViews that show the starter count of each group, in the same order as titularNum.
	 */
	private static final int jnumsId[] = new int[] 		{R.id.ali2_num_jug1, R.id.ali2_num_jug2, R.id.ali2_num_jug3, R.id.ali2_num_jug4};

	private RelativeLayout rlIconJug[] = new RelativeLayout[4];
	private ImageView ivIconJug[] = new ImageView[4];
	/**
	 * Group filters. All start on, so every group is loaded and shown at first, and a false entry
	 * keeps that group's players out of list.
	 */
	private boolean iconState[] = {true, true, true, true};
	/**
	 * Starters per group, set back to zero and recounted on every updateIconNumbers call.
	 */
	private int titularNum[] = new int[4];

	ListView lista = null;
	ImageView ivAliAyuda = null;
	TextView tvSiguiente = null;
	
	SeccionesAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		currentLayout = R.layout.alineacion2; currentHelpPage = "ayuda_ajuste_alineacion2"; currentConsejero = null;
		super.onCreate(savedInstanceState);
		
		ivIconJug[0] = (ImageView)findViewById(R.id.ali2_iv_juggk);
		ivIconJug[1] = (ImageView)findViewById(R.id.ali2_iv_jugdf);
		ivIconJug[2] = (ImageView)findViewById(R.id.ali2_iv_jugmd);
		ivIconJug[3] = (ImageView)findViewById(R.id.ali2_iv_jugfw);

		rlIconJug[0] = (RelativeLayout)findViewById(R.id.ali2_rl_juggk);
		rlIconJug[1] = (RelativeLayout)findViewById(R.id.ali2_rl_jugdf);
		rlIconJug[2] = (RelativeLayout)findViewById(R.id.ali2_rl_jugmd);
		rlIconJug[3] = (RelativeLayout)findViewById(R.id.ali2_rl_jugfw);
		// One listener serves the four toggles, and the tag set below holds the group index it
		// flips.
		OnClickListener ocl = new OnClickListener() { public void onClick(View v) { procesarPulsacionIcono((Integer)v.getTag()); } };
		for (int i=0; i<rlIconJug.length; i++)
		{
			rlIconJug[i].setTag(i);
			rlIconJug[i].setOnClickListener(ocl);
		}

		ivAliAyuda = (ImageView)findViewById(R.id.ali2_ayuda_alineacion);
		tvSiguiente = (TextView)findViewById(R.id.ali2_bot_modificar);
		
		ivAliAyuda.setOnClickListener(new OnClickListener() { public void onClick(View v) { myStartActivity(Alineacion2Dlg.class); } });
		tvSiguiente.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Walks listInner rather than the visible list, so starters in hidden groups are
				// still sent. For example, marked ids 12 and 40 give titulares=[12,40].
				String tit = "[";
				int size = adapter.getCountInner();
				for (int i=0; i<size; i++)
				{
					SeccionesAdapter.Holder h = adapter.getItemInner(i);
					if (h.titular) tit += h.id_jugador +",";
				}				
				// Removes the trailing comma; if no player is marked as starter the list sent is
				// "[]".
				tit = (tit.endsWith(",") ? tit.substring(0, tit.length()-1) : tit) +"]";
				new ConnectToServerAsyncTask().execute
				(
					new Connect_Holder
					(
						"alineacion_mod2_android.php",
						"titulares="+tit, Connect_Holder.MODE_ACTIVITY, null, new Runnable()
						{
							public void run() 
							{
								// On failure the stored reply is dropped and the transition
								// overlay hidden, so the user stays on this screen.
								if (lastReceivedData.optBoolean("exito"))
								{
									myStartActivity(Alineacion3.class);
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
		
		// populateList runs while the adapter is still empty, so it only restores the scroll and
		// writes zero counts; the rows come from the loop below.
		actualizarDatos(receivedData);
		populateList();
		
		String tipos[] = new String[]{"porteros", "defensas", "medios", "delanteros"};
		// Loads each group's array that is present. adapter.add rebuilds the filtered list itself,
		// and the counts are refreshed once at the end.
		for (int i=0; i<iconState.length; i++)
			if (!receivedData.isNull(tipos[i]) && iconState[i])
				adapter.add(receivedData.optJSONArray(tipos[i]));
		updateIconNumbers();
	}
	
	protected void actualizarDatos(JSONObject data) 
	{
		super.actualizarDatos(data);
	};
	
	/**
	 * Flips one group filter, swaps its icon between the on and off drawable, and rebuilds the
	 * visible rows.
	 */
	void procesarPulsacionIcono(int idx)
	{
		iconState[idx] = !iconState[idx];
		ivIconJug[idx].setImageResource(iconsJugad[idx][iconState[idx]?0:1]);
		populateList();
	}
	
	private void populateList() 
	{
		// Reads the first visible row and its offset before the rebuild, so the same spot is
		// scrolled back to after the row set shrinks or grows.
		int pos = lista.getFirstVisiblePosition();
		int posY = firstRowOffset(lista);
		
		adapter.updateList();
				
		lista.setSelectionFromTop(pos, posY);
		adapter.notifyDataSetChanged();
		updateIconNumbers();
	}

	private void updateIconNumbers()
	{
		// Counts over listInner, so starters in hidden groups are included. For example, two
		// marked players with posicion 2 set titularNum[1] to 2.
		int num = adapter.getCountInner();
		titularNum[0] = titularNum[1] = titularNum[2] = titularNum[3] = 0;
		for (int i=0; i<num; i++)
		{
			SeccionesAdapter.Holder h = adapter.getItemInner(i);
			if (h.titular) titularNum[h.posicion-1]++;
		}
		for (int i=0; i<jnumsId.length; i++)
		{
			((TextView)findViewById(jnumsId[i])).setText(""+titularNum[i]);
		}
	}
	
	/**
	 * list is what the ListView sees through getCount and getItem. listInner holds every loaded
	 * player and is read through the Inner accessors.
	 */
	private class SeccionesAdapter extends BaseAdapter
	{
		ArrayList<Holder> list = new ArrayList<Holder>();
		ArrayList<Holder> listInner = new ArrayList<Holder>();
		Map<String, Bitmap> images = new HashMap<String, Bitmap>();
		
		OnClickListener ocl = new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The tag is the row's index in the visible list and is reset on each bind in
				// getView. The Holder is shared with listInner, so the flag change reaches the
				// counts and the upload.
				int pos = (Integer)v.getTag();
				Holder h = getItem(pos);
				h.titular = !h.titular;
				updateIconNumbers();
				notifyDataSetChanged();
			}
		};

		private class ViewHolder 
		{
			RelativeLayout iali2_bg;

			ImageView iali2_cara;
			ImageView iali2_camis;
			ImageView iali2_icon;

			TextView iali2_nombre;
			ImageView iali2_check;
			
			TextView iali2_ataque;
			TextView iali2_defensa;

			ImageView iali2_fisico;
			TextView iali2_pcnt;
			
			ImageView iali2_careto;
		}

		/**
		 * Read once when the adapter is built and passed to setCaraCamiseta for every row.
		 */
		String id_equipo = Database.db.getVarSession("config_equipo_master");
		public SeccionesAdapter() 
		{
		}
		public int getCount() { return list.size(); }
		public Holder getItem(int pos) { return list.get(pos); }
		public int getCountInner() { return listInner.size(); }
		public Holder getItemInner(int pos) { return listInner.get(pos); }
		public long getItemId(int pos) { return pos; }

		public View getView(int pos, View view, ViewGroup parent) 
		{
			Holder h = list.get(pos);
			ViewHolder vh = null;
			// A row view is inflated only when there is none to reuse. Its child views are looked
			// up once and kept in a ViewHolder on the view's tag.
			if (view == null)
			{
				view = LayoutInflater.from(context).inflate(R.layout.item_alineacion2, parent, false);
				vh = new ViewHolder();
				vh.iali2_cara = (ImageView)view.findViewById(R.id.iali2_cara);
				vh.iali2_camis = (ImageView)view.findViewById(R.id.iali2_camis);
				vh.iali2_icon = (ImageView)view.findViewById(R.id.iali2_icon);
				vh.iali2_nombre = (TextView)view.findViewById(R.id.iali2_nombre);
				vh.iali2_ataque = (TextView)view.findViewById(R.id.iali2_ataque);
				vh.iali2_defensa = (TextView)view.findViewById(R.id.iali2_defensa);
				vh.iali2_fisico = (ImageView)view.findViewById(R.id.iali2_fisico);
				vh.iali2_pcnt = (TextView)view.findViewById(R.id.iali2_pcnt);
				vh.iali2_careto = (ImageView)view.findViewById(R.id.iali2_careto);
				vh.iali2_check = (ImageView)view.findViewById(R.id.iali2_check);
				vh.iali2_bg = (RelativeLayout)view.findViewById(R.id.iali2_bg);
				vh.iali2_bg.setOnClickListener(ocl);
				view.setTag(vh);
			}
			else vh = (ViewHolder)view.getTag();
			// Set again on every bind because a reused view may have shown another position.
			vh.iali2_bg.setTag(pos);
			setCaraCamiseta(images, vh.iali2_cara, vh.iali2_camis, h.posicion, ""+h.id_jugador, id_equipo, ""+h.id_equipo_real);
			vh.iali2_icon.setImageResource(iconsPeq[h.posicion-1]);

			vh.iali2_nombre.setText(h.nombre);
			vh.iali2_check.setImageResource(h.titular?R.drawable.botsel_select_on:R.drawable.botsel_select_off);
			vh.iali2_ataque.setText(""+h.ataque);
			vh.iali2_defensa.setText(""+h.defensa);
			// The bar width in pixels comes from pct, which add computes from ef.
			vh.iali2_fisico.setLayoutParams(new LinearLayout.LayoutParams(h.pct, LinearLayout.LayoutParams.FILL_PARENT));
			vh.iali2_pcnt.setText(h.ef+"%");
			vh.iali2_careto.setImageResource(h.smile);			
			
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
					// Missing keys read as 0 or an empty string through optInt and optString. An
					// element that is not a JSONObject throws, the catch ends the loop, and
					// players read before it are kept.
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
					// Only a value of exactly 1 marks a starter.
					h.titular = (item.optInt("titular") == 1);
					// For example, ef 50 with scale 1.5 gives 50*54/100 = 27, times 1.5 = 40.5,
					// cut to 40 pixels.
					h.pct = (int)(h.ef*54f/100f*scale);
					listInner.add(h);
				}
			} 
			catch (Exception e) { e.printStackTrace(); }
			// Refreshes list so the new players appear under the current filters. The ListView is
			// not notified here.
			updateList();
		}

		private void updateList()
		{
			// Rebuilt from scratch in listInner order, keeping only players whose group filter is
			// on.
			list.clear();
			for (int i=0; i<listInner.size(); i++)
			{
				Holder h = listInner.get(i);
				if (iconState[h.posicion-1]) list.add(h);
			}
		}
		
		private class Holder
		{
			int id_jugador, id_equipo_real, posicion, ef, limite_inf, limite_sup, smile, ataque, defensa, pct;
			String nombre;
			boolean titular;
		}
	};
}
