/*
 * Builds the prizes screen from the "premios" array in the received data. The first entry only
 * sets the header title, and each later entry is inflated into an item_premios row appended to
 * contenedor. Each row takes its image and help page from the static arrays by the entry's index,
 * and two buttons open help pages, one shared rules page and one per prize. When no data arrives
 * the activity is closed.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class Premios extends CommonActivity {

	// Index 0 is the header entry and has no image or help page
	private static final int [] imagenes = new int[] { 0, R.drawable.premio1, R.drawable.premio2, R.drawable.premio3, R.drawable.premio4, R.drawable.premio5, R.drawable.premio6};
	/**
	 * Help page names per entry index, aligned with imagenes.
	 */
	private static final String [] ayudaUrl = new String[] { null, "ayuda_premio1", "ayuda_premio2", "ayuda_premio3", "ayuda_premio4", "ayuda_premio5", "ayuda_premio6"};
	LinearLayout contenedor = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.premios;
		currentConfLayout = R.layout.premios_conf;
		currentHelpPage = "ayuda_premios";
		super.onCreate(savedInstanceState);
		
		contenedor = (LinearLayout)findViewById(R.id.lista_contenedor);

		actualizarDatos(receivedData);
		
	}

	protected void actualizarDatos(JSONObject data) {
		
		// With null data myFinish is called, and the base actualizarDatos still runs afterwards.
		if (data != null) {
			final JSONArray premios = data.optJSONArray("premios");
			if (premios != null) {
				
				LayoutInflater inflate = LayoutInflater.from(context);
				
				View view;
				JSONObject item;
				int size = premios.length();
				
				for (int i=0; i<size; i++) {
					item = premios.optJSONObject(i);
					// Entry 0 fills the existing header view and adds no row.
					if (i==0) {
						TextView tv = (TextView)findViewById(R.id.prem_head);
						tv.setText( item.optString("titulo"));
					} else {
						// Copy of the loop index for the click listener, which runs later and
						// needs a final value.
						final int ii = i;
						// Entries past the end of imagenes get no bitmap; each image is decoded
						// from resources anew for every row.
						view = inflate.inflate(R.layout.item_premios, contenedor, false);
						((ImageView)view.findViewById(R.id.iprem_foto)).setImageBitmap( (i<imagenes.length)? BitmapFactory.decodeResource(getResources(), imagenes[i]) : null ); 
						((TextView)view.findViewById(R.id.iprem_titulo)).setText( item.optString("titulo") );
						((TextView)view.findViewById(R.id.iprem_subtitulo)).setText( item.optString("subtitulo") );
						((TextView)view.findViewById(R.id.iprem_texto)).setText( item.optString("desc") );
						view.findViewById(R.id.iprem_bot_bases).setOnClickListener(oclBases);
						// Only the prizes that have a help page show the more-info button.
						view.findViewById(R.id.iprem_bot_masinfo).setVisibility(i<ayudaUrl.length ? View.VISIBLE : View.GONE);
						view.findViewById(R.id.iprem_bot_masinfo).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(me, Ayuda.class);
								// ayudaUrl has the same length as imagenes; rows past it have no
								// button.
								intent.putExtra(Ayuda.PARAM_URL, ayudaUrl[ii]);
								startActivity(intent);
							}
						});
						contenedor.addView(view);
					}
				}
				
				
			}
			
		} else { myFinish(); }
		
		super.actualizarDatos(data);
	};
	
	
	/**
	 * One listener shared by every row's rules button; it always opens the same help page.
	 */
	private View.OnClickListener oclBases = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(me, Ayuda.class);
			intent.putExtra(Ayuda.PARAM_URL, "ayuda_bases");
			startActivity(intent);
		}
	};
	
    
}
