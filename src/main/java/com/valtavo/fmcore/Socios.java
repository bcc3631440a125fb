/*
 * Shows partner counts and lets a user logged in through Facebook send their friends list to the
 * server. actualizarDatos writes the three counts from the server data. The Facebook button
 * authorizes first when the session is invalid, then getFriends asks for me/friends through
 * AsyncFacebookRunner. onComplete joins the returned ids into a post to socios_fb_android.php,
 * which opens SociosFB. The campaign button opens the store's special page with id 4.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.JSON;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Socios extends CommonActivity implements AsyncFacebookRunner.RequestListener
{
	static final int FACEBOOK_GETFRIENDS = 1001;
    
	TextView tvSociosTot = null; 
	TextView tvSociosFb = null; 
	TextView tvSociosOtros = null; 
	LinearLayout botSociosFb = null;
	TextView botCampanya = null;
	AsyncFacebookRunner afbr = null;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		currentLayout = R.layout.socios;
		currentHelpPage = "ayuda_socios";
		currentConsejero = new int[] { 
		    R.string.mou_socios__mou_con_socios_1,
		};

		super.onCreate(savedInstanceState);
		
		// afbr stays null without a Facebook instance. getFriends is only reached when facebook is
		// non-null.
		if (facebook != null) {
			afbr = new AsyncFacebookRunner(facebook);
		}
	    
	    tvSociosTot   = (TextView) findViewById(R.id.soc_tv_socios);
	    tvSociosFb    = (TextView) findViewById(R.id.soc_tv_socios_fb);
	    tvSociosOtros = (TextView) findViewById(R.id.soc_tv_socios_otros);
	    botCampanya   = (TextView) findViewById(R.id.soc_bot_captacion_socios);
	    
	    botSociosFb = (LinearLayout) findViewById(R.id.soc_bot_socios_fb);
		// The button is shown only when the session records a Facebook login, meaning login_fb
		// equals 1.
		botSociosFb.setVisibility(Database.db.getVarSessionInt("login_fb", 0) == 1 ? View.VISIBLE : View.GONE);
		
		botSociosFb.setOnClickListener(new View.OnClickListener() 
		{ public void onClick(View v) 
			{
				if (facebook != null)
				{
					try {
						if (!facebook.isSessionValid()) 
						{
							// Authorization errors and cancellation are ignored; only onComplete
							// continues to getFriends.
							facebook.authorize(me, new Facebook.DialogListener() 
							{
								public void onFacebookError(FacebookError err) { }
								public void onError(DialogError err) { }
								public void onCancel() { }
		
								public void onComplete(Bundle values) {
									getFriends();
								}
							});
						}
						else { 
							getFriends();
						}
					}
					catch (Exception e) { 
						if (Compatibility.debuggable) e.printStackTrace();
					}
				}
			}
	    });

	    botCampanya.setOnClickListener(new View.OnClickListener() 
		{ public void onClick(View v) 
			{
				Intent intent = new Intent(context, Tienda.class);
				intent.putExtra(Tienda.PARAM_TAB, Tienda.URL_ESPECIAL);
				intent.putExtra(Tienda.PARAM_ID, 4);
				new ConnectToServerAsyncTask().execute(new Connect_Holder(
						Tienda.Urls[Tienda.URL_ESPECIAL], null, Connect_Holder.MODE_ACTIVITY, intent, null));
			}
	    });
	    
	    actualizarDatos(receivedData);
	}
	
    protected void actualizarDatos(JSONObject data) 
    {
    	// Missing keys show as 0 through optInt.
    	tvSociosTot.setText(""+data.optInt("socios_total"));
    	tvSociosOtros.setText(""+data.optInt("socios_otros"));
    	tvSociosFb.setText(""+data.optInt("socios_fb"));
    	
    	super.actualizarDatos(data);
    }
    
    private void getFriends() {
		// Shows the loading overlay. In onComplete, only the catch branch calls closeTransicion.
		llTransicion.setVisibility(View.VISIBLE); 
		// The request code comes back as state in onComplete, which uses it to tell which request
		// answered.
		afbr.request("me/friends", this, FACEBOOK_GETFRIENDS);
    }

	public void onComplete(String response, Object state) {
		int operacion = (Integer) state;
		if (operacion == FACEBOOK_GETFRIENDS) {
			if (Compatibility.debuggable) Log.d(TAG, "FACEBOOK FRIENDS: " + response);
			// Tratar respuesta!
			try {
				JSONObject o = JSON.parse(response);
				JSONArray friends = o.optJSONArray("data");
				// Ids are joined with commas, so friends 11 and 22 give "amigos=11,22". A missing
				// or empty "data" array sends just "amigos=".
				String post = "amigos=";
				if (friends != null && friends.length() > 0) {
					for (int i=0; i<friends.length(); i++) {
						JSONObject friend = friends.optJSONObject(i);
						post += (i == 0 ? "" : ",") + friend.optString("id");
					}
				}
		    	new ConnectToServerAsyncTask().execute(
		    			new Connect_Holder("socios_fb_android.php", post, Connect_Holder.MODE_ACTIVITY, 
		    					new Intent(context, SociosFB.class), true, null));
			} catch (Exception e) {
				closeTransicion();
			}
		}
	}

	public void onIOException(IOException e, Object state) {}
	public void onFileNotFoundException(FileNotFoundException e, Object state) {}
	public void onMalformedURLException(MalformedURLException e, Object state) {}
	public void onFacebookError(FacebookError e, Object state) {}
}
