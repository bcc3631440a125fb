/*
 * Shows the player's friend list from the "amigos" array in receivedData, one row per friend with
 * photo, name, level and ranking. onCreate connects the ListView to a SeccionesAdapter, and then
 * populateList copies the JSON into adapter rows and keeps the scroll place. Rows draw photos from
 * the adapter's images map. A photo not yet there is fetched through dcache and set from the
 * Runnable passed with it. An "error" value of 1 in the data opens a dialog with "error_txt".
 */
package com.valtavo.fmcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class SociosFB extends CommonActivity
{
	ListView lista=null;
	SeccionesAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		// The layout, help page and advisor text are assigned before super.onCreate, so they are
		// already set while the base class runs its own onCreate.
		currentLayout=R.layout.socios_fb;
		currentHelpPage = "ayuda_socios";
		currentConsejero =new int[]{R.string.mou_socios__mou_con_socios_1 };
		super.onCreate(savedInstanceState);
		
		lista=(ListView)findViewById(R.id.lista);
		adapter=new SeccionesAdapter();
		lista.setAdapter(adapter);
		
		actualizarDatos(receivedData);
		populateList();

		if(receivedData.optInt("error", 0) == 1) { showDialog(receivedData.optString("error_txt", "")); }
    }

	@Override
	protected void actualizarDatos(JSONObject jsonObj)
	{
		super.actualizarDatos(jsonObj);
	}
	
	void populateList()
    {
		JSONArray array = receivedData.optJSONArray("amigos");
		// Take last visible position before clearing all items
		int pos = lista.getFirstVisiblePosition();
	    // The first row's pixel offset lets setSelectionFromTop put the list back at the same spot
	    // after the rows are rebuilt.
	    int posY = firstRowOffset(lista);
		adapter.clear();
		if(array != null)
		{
			adapter.add(array);
			// Stores the friend count as a string, so 3 friends give "3". With no "amigos" array,
			// the value stored earlier stays.
			Database.db.setVarSession("socios_fb", ""+array.length());
		}
	    lista.setSelectionFromTop(pos, posY);
	    adapter.notifyDataSetChanged();
    }
	
	private class SeccionesAdapter extends BaseAdapter
	{
		private class Holder
		{
			int id = 0;
			String nombre = null;
			String imagen = null;
			int ranking = 0;
			int nivel = 0;
		}

		ArrayList<Holder> list=new ArrayList<Holder>();
		/**
		 * Bitmaps keyed by photo URL. A key held with a null value marks a photo whose decode
		 * returned null, so it is not requested again.
		 */
		Map<String, Bitmap> images = new HashMap<String, Bitmap>();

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

		private class ViewHolder
		{
			public TextView isocfb_nombre;
			public TextView isocfb_lvl;
			public TextView isocfb_rnk;
			public ImageView isocfb_icono;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent)
		{
			View v=view;
			final Holder h = list.get(pos);
			final ViewHolder holder;
			if (v == null)
			{
				holder = new ViewHolder();
				LayoutInflater li=LayoutInflater.from(context);
				v=li.inflate(R.layout.item_socios_fb, parent, false);
				holder.isocfb_icono=(ImageView)v.findViewById(R.id.isocfb_icono);
				holder.isocfb_nombre=(TextView)v.findViewById(R.id.isocfb_nombre);
				holder.isocfb_lvl=(TextView)v.findViewById(R.id.isocfb_lvl);
				holder.isocfb_rnk=(TextView)v.findViewById(R.id.isocfb_rnk);
				v.setTag(holder);
			}
			else { holder = (ViewHolder) v.getTag(); }

			// The tag records which position this recycled icon now shows, so a download that
			// finishes later can tell whether it still belongs here.
			holder.isocfb_icono.setTag(pos);
			final ImageView iconView = holder.isocfb_icono;
			// Cache file name per friend: id 42 gives "fb_42", which is read back as
			// getCachePath() + "/fb_42".
			final String name = "fb_" + h.id;

			Bitmap img = images.get(h.imagen);
			if(img == null && !images.containsKey(h.imagen))
			{
				//Si no está cacheado lo cacheamos ahora y una vez descargado lo seteamos
				dcache.add(h.imagen, name, handler,
						new Runnable()
						{
							public void run()
							{
								// If the row was reused for another position in the meantime, the
								// bitmap is neither shown nor stored, so a later getView for this
								// friend requests it again.
								if((Integer)iconView.getTag() == pos)
								{
									Bitmap img = BitmapFactory.decodeFile(dcache.getCachePath() + "/" + name);
									iconView.setImageBitmap(img);
									images.put(h.imagen, img);
								}
							}
						});
			}
			// A photo not loaded yet, or that failed, clears the one a recycled row still shows.
			holder.isocfb_icono.setImageBitmap(img);

			holder.isocfb_nombre.setText(h.nombre);
			holder.isocfb_lvl.setText("" + h.nivel);
			// The ranking gets the ordinal sign, so 3 becomes "3º".
			holder.isocfb_rnk.setText("" + h.ranking + "\u00ba");

			return v;
		}
		
		//agrega objetos JSON al ArrayList existente
		public void add(JSONArray array)
		{
			if(array != null)
			{
				try
				{
					for(int i=0; i<array.length(); i++)
					{
						// Missing keys fall back to 0 or an empty string. An element that is not
						// an object throws, and the rows parsed before it stay in the list.
						JSONObject friend = (JSONObject)array.get(i);
						Holder h = new Holder();
						h.id = friend.optInt("id");
						h.nombre = friend.optString("nombre");
						h.imagen = friend.optString("foto");
						h.ranking = friend.optInt("ranking");
						h.nivel = friend.optInt("nivel");
						list.add(h);
					}
				}
				catch(Exception e) { if(Compatibility.debuggable){e.printStackTrace();} }
			}
		}
	}
}
