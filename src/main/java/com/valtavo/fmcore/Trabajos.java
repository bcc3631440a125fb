/*
 * Shows the jobs of one of five level bands, with a row of five band tabs above a job list.
 * onCreate tags each band tab with its index and takes the starting band from "mi_rango".
 * actualizarDatos then fills band names, ranges and lock state from "rangos" and redraws the tabs,
 * and populateList fills the list from "trabajos". Tapping another band asks the server for that
 * band and redraws when the reply arrives, and tapping an enabled job's button opens TrabajosDlg
 * with that job's id. The static selected is the band index shared by the tab click, updateNiveles
 * and the background image.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trabajos extends CommonActivity
{
	ImageView ivBg = null;
	/**
	 * This field is static, so the band index outlives this activity. onCreate overwrites it from
	 * the data each time, and it must stay within 0..4 because it indexes imgBgrnd.
	 */
	private static int selected = 0;
	
	private final int imgBgrnd[] =
	{
		R.drawable.fondo1_trabajos,
		R.drawable.fondo2_trabajos,
		R.drawable.fondo3_trabajos,
		R.drawable.fondo4_trabajos,
		R.drawable.fondo5_trabajos
	};
	
	private final int imgIcons[] =
	{
		R.drawable.level1,
		R.drawable.level2,
		R.drawable.level3,
		R.drawable.level4,
		R.drawable.level5
	};
	
	private final int[] levels =
	{
		R.id.tbn_level1,
		R.id.tbn_level2,
		R.id.tbn_level3,
		R.id.tbn_level4,
		R.id.tbn_level5
	};
	private final int[] icons =
	{
		R.id.tbn_icon1,
		R.id.tbn_icon2,
		R.id.tbn_icon3,
		R.id.tbn_icon4,
		R.id.tbn_icon5,
	};
	private final int[] titles =
	{
		R.id.tbn_title1,
		R.id.tbn_title2,
		R.id.tbn_title3,
		R.id.tbn_title4,
		R.id.tbn_title5,
	};
	private final int[] rangos =
	{
		R.id.tbn_rango1,
		R.id.tbn_rango2,
		R.id.tbn_rango3,
		R.id.tbn_rango4,
		R.id.tbn_rango5,
	};
	/**
	 * Lock state per band, with indexes matching levels. These starting values only hold until a
	 * "rangos" array is read.
	 */
	private boolean[] unlocked = {true, true, false, false, false};
	
	private View.OnClickListener ocl = null;
	ListView lista=null;
	SeccionesAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		currentLayout=R.layout.trabajos;
		currentHelpPage = "ayuda_trabajos";
		currentConsejero =new int[]{R.string.mou_trabajos__mou_con_trabajos_1 };
		super.onCreate(savedInstanceState);

		ivBg = (ImageView)findViewById(R.id.tbn_iv_bg);
		
		ocl = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The tag is the tab index set in the loop below.
				final int newSelected = (Integer)v.getTag();
				
				if(newSelected != selected)
				{
					// Band index i is sent as id_nivel i+1, so the third tab sends id_nivel=3.
					// selected changes only inside the Runnable, so the old tab stays highlighted
					// until the reply has been handled.
					new ConnectToServerAsyncTask().execute(
							new Connect_Holder("trabajos_android.php", "id_nivel=" + (newSelected+1), Connect_Holder.MODE_NORMAL, null,
									new Runnable()
									{public void run() { selected = newSelected; actualizarDatos(receivedData); populateList();}}
				            ));
				}
			}
		};
			
		for(int i=0; i<levels.length; i++)
		{
			LinearLayout ll = (LinearLayout)findViewById(levels[i]);
			// These tags must be set before actualizarDatos runs, because updateNiveles unboxes
			// each tab's tag and a missing tag would throw.
			ll.setTag(i);
			ll.setOnClickListener(ocl);
		}
		
		lista=(ListView)findViewById(R.id.lista);
		adapter=new SeccionesAdapter();
		lista.setAdapter(adapter);
		
		if(receivedData == null) { myFinish(); }
		else
		{
			// mi_rango is 1-based. A value of 3 gives band 2, a missing key gives 0, and 7 is
			// clamped to 4.
			selected = receivedData.optInt("mi_rango", 1) - 1;
			if(selected < 0){selected = 0;}
			if(selected >= imgBgrnd.length){selected = imgBgrnd.length - 1;}
			String error_txt = receivedData.optString("error_txt", "");
			if(!error_txt.equals("")) { showDialog(error_txt); }
			actualizarDatos(receivedData);
			populateList();
		}
	}

	@Override
	protected void actualizarDatos(JSONObject jsonObj)
	{
		if(jsonObj!=null)
		{
			JSONArray array = jsonObj.optJSONArray("rangos");
			if(array != null)
			{
				// An exception ends the loop without notice. Rows already handled keep their new
				// values, and later ones keep their old values.
				try
		        {
	            	for(int j=0; j<array.length(); j++)
	            	{
	            		JSONObject row = array.getJSONObject(j);
	            		// A missing "bloqueado" reads as 0, so the band counts as unlocked. The
	            		// range label is the level string followed by min and max, so min_lvl 1
	            		// and max_lvl 5 give the label then "1-5".
	            		unlocked[j] = (row.optInt("bloqueado") == 0);
	            		((TextView)findViewById(titles[j])).setText(row.optString("nombre"));
	            		((TextView)findViewById(rangos[j])).setText(
	            				getString(R.string.comun__nivel) + " " +
	            				row.optInt("min_lvl") + "-" + row.optInt("max_lvl"));
	            	}
		        }
				catch(Exception e) {}
			}
			// Runs only with non-null data, after the lock flags are updated, so the tab icons
			// match them.
			updateNiveles();
		}
		super.actualizarDatos(jsonObj);
	}
	
	private void updateNiveles()
	{
		for(int i=0; i<levels.length; i++)
		{
			LinearLayout ll = (LinearLayout)findViewById(levels[i]);
			// The selected tab gets an opaque gray background and every other tab a transparent
			// one. Locked bands show the bloqueado icon instead of their level icon.
			ll.setBackgroundColor(selected == 
					(Integer)ll.getTag() ? 0xff686868 : Color.TRANSPARENT);
			((ImageView)ll.findViewById(icons[i]))
				.setImageResource(unlocked[i] ? imgIcons[i] : R.drawable.bloqueado);
			ivBg.setImageResource(imgBgrnd[selected]);
		}
	}
	
	void populateList()
    {
		JSONArray jobs = receivedData.optJSONArray("trabajos");
		// Take last visible position before clearing all items
		int pos = lista.getFirstVisiblePosition();
	    // Position and pixel offset are restored after the refill so the list does not jump back
	    // to the top.
	    int posY = firstRowOffset(lista);
		adapter.clear();
		// Without a "trabajos" array, the list is left empty.
		if(jobs != null) { adapter.add(jobs); }
	    lista.setSelectionFromTop(pos, posY);
	    adapter.notifyDataSetChanged();
    }
	
	private class SeccionesAdapter extends BaseAdapter
	{
		private class Holder
		{
			int id = 0;
			String titulo = null;
			String energia = null;
			String socios = null;
			String experiencia = null;
			String dinero = null;
			String nivel = null;
			boolean activado = false;
		}

		ArrayList<Holder> list=new ArrayList<Holder>();

		public SeccionesAdapter()
		{
			super();
		}

		public void clear() { list.clear(); }

		@Override
		public int getCount() { return list.size(); }

		@Override
		public Holder getItem(int position) { return list.get(position); }

		@Override
		public long getItemId(int pos) { return pos; }

		/**
		 * One listener is shared by all rows. The button's tag gives the item position, and the
		 * activado check repeats the one in getView.
		 */
		View.OnClickListener ocl = new View.OnClickListener() { @Override public void onClick(View v) {
			Holder h = getItem((Integer)v.getTag());
			if(h.activado)
			{
				Intent intent = new Intent(me, TrabajosDlg.class);
				intent.putExtra(TrabajosDlg.PARAM_JOBID, h.id);
				myStartActivity(intent);
			}
		}};

		private class ViewHolder
		{
			public LinearLayout ijob_bg;
			public TextView ijob_title;
			public TextView ijob_energia;
			public TextView ijob_socios;
			public TextView ijob_experiencia;
			public TextView ijob_dinero;
			public LinearLayout ijob_ll_energia;
			public LinearLayout ijob_ll_socios;
			public LinearLayout ijob_ll_experiencia;
			public LinearLayout ijob_ll_dinero;
			public TextView ijob_nivel;
			public LinearLayout ijob_boton;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent)
		{
			View v=view;
			Holder h = list.get(pos);
			final SeccionesAdapter.ViewHolder holder;
			if (v == null)
			{
				holder = new SeccionesAdapter.ViewHolder();
				LayoutInflater li=LayoutInflater.from(context);
				v=li.inflate(R.layout.item_trabajos, parent, false);
				
				holder.ijob_title=(TextView)v.findViewById(R.id.ijob_titulo);
				holder.ijob_energia=(TextView)v.findViewById(R.id.ijob_energia);
				holder.ijob_socios=(TextView)v.findViewById(R.id.ijob_socios);
				holder.ijob_experiencia=(TextView)v.findViewById(R.id.ijob_experiencia);
				holder.ijob_dinero=(TextView)v.findViewById(R.id.ijob_dinero);
				holder.ijob_ll_energia=(LinearLayout)v.findViewById(R.id.ijob_ll_energia);
				holder.ijob_ll_socios=(LinearLayout)v.findViewById(R.id.ijob_ll_socios);
				holder.ijob_ll_experiencia=(LinearLayout)v.findViewById(R.id.ijob_ll_experiencia);
				holder.ijob_ll_dinero=(LinearLayout)v.findViewById(R.id.ijob_ll_dinero);
				holder.ijob_nivel=(TextView)v.findViewById(R.id.ijob_nivel);
				holder.ijob_boton=(LinearLayout)v.findViewById(R.id.ijob_boton);
				holder.ijob_bg=(LinearLayout)v.findViewById(R.id.ijob_bg);
				v.setTag(holder);
			}
			else { holder = (SeccionesAdapter.ViewHolder) v.getTag(); }
			
			// Only enabled jobs get the click listener. A recycled row that showed an enabled job
			// must lose it, so the listener is set to null otherwise.
			holder.ijob_boton.setOnClickListener(h.activado ? ocl : null);
			holder.ijob_bg.setTag(pos);
			holder.ijob_boton.setTag(pos);
			holder.ijob_bg.setBackgroundResource(h.activado ? R.drawable.celda_trabajos_new : R.drawable.celda_trabajos_new_bloqueados);
			holder.ijob_title.setText(h.titulo);
			
			// An empty cost or reward string hides its row; a missing "coste" or "recompensa"
			// leaves the field null, so the row stays visible with no text.
			holder.ijob_ll_energia.setVisibility("".equals(h.energia) ? View.GONE : View.VISIBLE);
			holder.ijob_energia.setText(h.energia);
			holder.ijob_ll_socios.setVisibility("".equals(h.socios) ? View.GONE : View.VISIBLE);
			holder.ijob_socios.setText(h.socios);
			holder.ijob_ll_experiencia.setVisibility("".equals(h.experiencia) ? View.GONE : View.VISIBLE);
			holder.ijob_experiencia.setText(h.experiencia);
			holder.ijob_ll_dinero.setVisibility("".equals(h.dinero) ? View.GONE : View.VISIBLE);
			holder.ijob_dinero.setText(h.dinero);
			
			holder.ijob_boton.setBackgroundResource(h.activado ?
					R.drawable.botsel_realizar2 : R.drawable.candado_celda_bloqueada);
			
			// The required-level text is shown only on locked jobs.
			holder.ijob_nivel.setVisibility(h.activado ? View.GONE : View.VISIBLE);
			holder.ijob_nivel.setText(h.nivel);
			
			return v;
		}
		
		//agrega objetos JSON al ArrayList existente
		public void add(JSONArray array)
		{
			if(array != null)
			{
				// An element that is not an object throws here, and the rows parsed before it stay
				// in the list.
				try
				{
					for(int i=0; i<array.length(); i++)
					{
						JSONObject job = (JSONObject)array.get(i);
						
						Holder r = new Holder();
						
						r.id = job.optInt("id_trabajo");
						r.titulo = job.optString("nombre");
						
						JSONObject jsub = job.optJSONObject("coste");
						if(jsub != null)
						{
							r.energia = jsub.optString("job_bt_energia");
							r.socios = jsub.optString("job_bt_socios");
						}
						jsub = job.optJSONObject("recompensa");
						if(jsub != null)
						{
							r.experiencia = jsub.optString("job_bt_experi");
							r.dinero = jsub.optString("job_bt_dinero");
						}
						
						r.nivel = job.optString("nivel_nec");
						// Only an "activado" of exactly 1 enables the job. A missing key or any
						// other value leaves it locked.
						r.activado = job.optInt("activado") == 1;
						
						list.add(r);
					}
				}
				catch(Exception e) { if(Compatibility.debuggable){e.printStackTrace();} }
			}
		}
	}
}
