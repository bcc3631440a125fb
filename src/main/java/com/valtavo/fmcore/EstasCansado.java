/*
 * Shows a dialog-style screen with two buttons: cancel just finishes it, and recharge opens the
 * shop on its special tab.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;

public class EstasCansado extends CommonActivity {
	
	TextView cans_bot_recargar = null;
	TextView cans_bot_cancelar = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        currentLayout = R.layout.estas_cansado_dlg;
        super.onCreate(savedInstanceState);

        cans_bot_recargar = (TextView) findViewById(R.id.cans_bot_recargar);
        cans_bot_cancelar = (TextView) findViewById(R.id.cans_bot_cancelar);
        
        cans_bot_cancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        cans_bot_recargar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens Tienda on the URL_ESPECIAL tab with id 2. The request for that tab's URL
				// runs through ConnectToServerAsyncTask, and the runnable passed with it finishes
				// this screen with no transition animation.
				Intent intent = new Intent(context, Tienda.class);
				intent.putExtra(Tienda.PARAM_TAB, Tienda.URL_ESPECIAL);
				intent.putExtra(Tienda.PARAM_ID, 2);
				new ConnectToServerAsyncTask().execute(new Connect_Holder(Tienda.Urls[Tienda.URL_ESPECIAL], null, Connect_Holder.MODE_ACTIVITY, intent, new Runnable(){
					@Override
					public void run() {
						me.finish();
						Compatibility.Activity_overridePendingTransition(me, 0, 0);
					}
				})
				);
			}
		});
    }
}
