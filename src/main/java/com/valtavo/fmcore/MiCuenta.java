/*
 * Shows the account screen: app version, user id, name and current language from the session, plus
 * a button whose role depends on the login_fb session value. When login_fb equals 1 the button
 * logs out. Otherwise it shows a confirmation panel whose accept button posts to baja_android.php,
 * then clears the session and cached data and opens Login with FLAG_ACTIVITY_CLEAR_TOP. Language
 * names and codes come from the "idiomas" and "idiomas2" arrays and are stored in static tables
 * that build the language context menu. Picking an entry posts the new code, and once the request
 * is done the code is saved in the session and the labels are refreshed.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiCuenta extends CommonActivity {

	TextView tvVersion = null;
	TextView tvUserId = null;
	TextView tvUserName = null;
	TextView tvIdioma = null;
	TextView tvCerrar = null;
	
 	Button  botIdioma = null;
	Button	botFacebook = null;
	 RelativeLayout dlg_borrar_cuenta = null;

    /**
     * These tables are static, so they outlive this instance and stay usable when actualizarDatos
     * is called with null data; langs[i] and langIso2[i] describe the same language.
     */
    private static String[] langs;
    private static String[] langIso2;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.micuenta;
		super.onCreate(savedInstanceState);
		
		tvVersion = (TextView) findViewById(R.id.myac_version);
		tvUserId = (TextView) findViewById(R.id.myac_id);
		tvUserName = (TextView) findViewById(R.id.myac_name);
		tvIdioma = (TextView) findViewById(R.id.myac_lang);
		tvCerrar = (TextView) findViewById(R.id.myac_fb);
		botIdioma = (Button) findViewById(R.id.myac_bot_lang);
		botFacebook = (Button) findViewById(R.id.myac_bot_fb);
		dlg_borrar_cuenta = (RelativeLayout) findViewById(R.id.dlg_ll_borrarcuenta);
		
		// The delete-account panel stays hidden until the button is tapped with a non-Facebook
		// login.
		dlg_borrar_cuenta.setVisibility(View.GONE);
		
		botIdioma.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Registering only around openContextMenu lets the click open the menu, while a
				// long press on the button shows nothing.
				registerForContextMenu(botIdioma);
				openContextMenu(botIdioma);
				unregisterForContextMenu(botIdioma);
			}
		});

		botFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Database.db.getVarSessionInt("login_fb", 0) == 1) {
					launchLogOut();
				} else {
					dlg_borrar_cuenta.setVisibility(View.VISIBLE);
				}
			}
		});
        TextView tv = (TextView) findViewById(R.id.entdlg_bot_cancelar);
        tv.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		dlg_borrar_cuenta.setVisibility(View.GONE);
        	}
        });
        tv = (TextView) findViewById(R.id.entdlg_bot_aceptar);
        tv.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
	    		Login.firstTime = true;
				final Intent intent = new Intent(context, Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		// The request mode is MODE_ACTIVITY combined with FLAG_ANIMATIONBACK.
	    		new ConnectToServerAsyncTask().execute(new Connect_Holder("baja_android.php", null, Connect_Holder.MODE_ACTIVITY + Connect_Holder.FLAG_ANIMATIONBACK, intent, new Runnable() {
					public void run() {
				    	Database.db.session_ClearAll();
				    	receivedData = null;
				    	lastReceivedData = null;
					}
				}));
        	}
        });
        
		actualizarDatos(receivedData);
	}

	@Override
	protected void actualizarDatos(JSONObject data) {
        if (data != null) {
            JSONArray jlangs = data.optJSONArray("idiomas");
            JSONArray jlangIso2 = data.optJSONArray("idiomas2");
            if (jlangs!=null && jlangIso2!=null) {
                langs = new String[jlangs.length()];
                langIso2 = new String[jlangs.length()];
                // Both tables take their length from jlangs. A shorter idiomas2 array gives empty
                // codes, and a longer one's extra entries are left out.
                for (int i=0;i<jlangs.length();i++) {
                	langs[i] = jlangs.optString(i);
                	langIso2[i] = jlangIso2.optString(i);
                }
            }
        }
		tvVersion.setText(Compatibility.getAppVersionName(context));
		tvUserId.setText(Database.db.getVarSession("user_rm"));
		tvUserName.setText(Database.db.getVarSession("nombre"));
		String currLang = Database.db.getVarSession("idioma");
        if (langIso2 != null) {
            int idx = -1;
            // The last matching code wins, and with no match the language label keeps its previous
            // text.
            for (int i=0;i<langIso2.length;i++) {
            	if (currLang.equals(langIso2[i])) idx = i;
            }
            if (idx>=0) {
            	tvIdioma.setText(langs[idx]);
            }
        }
		if (Database.db.getVarSessionInt("login_fb", 0) == 1) {
			tvCerrar.setText(R.string.mi_cuenta__logout_cuenta);
			botFacebook.setText(R.string.comun__cerrar_ses);
		} else {
			tvCerrar.setText(R.string.mi_cuenta__borrar_cuenta);
			botFacebook.setText(R.string.mi_cuenta__borrar_part);
		}
		// The superclass update runs after this screen's labels are set.
		super.actualizarDatos(data);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids are 1000 plus the table index, and onContextItemSelected subtracts 1000 to get
        // the index back.
        if (v.equals(botIdioma)) {
            for (int i=0;i<langs.length;i++) {
                menu.add(0,1000+i,i,langs[i]);
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Ids 1000 to 1100 are taken as languages; for example, item 1003 sends langIso2[3]. Other
        // ids go to the superclass.
        if (id >= 1000 && id <= 1100) {
            final String lng = langIso2[id-1000];
            new ConnectToServerAsyncTask().execute(new Connect_Holder("mi_cuenta_android.php","cambio_idioma=1&new_idioma="+lng, Connect_Holder.MODE_NORMAL, null, new Runnable() {
                public void run() {
                    Database.db.setVarSession("idioma", lng);
                    // Null data skips reloading the tables and only refreshes the labels, so the
                    // new language name shows from the saved session value.
                    actualizarDatos(null);
                }
            }));
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }


}
