/*
 * Lists packs of "escudos" for sale, taken from the "datos_catalogo" array of the received JSON,
 * with one row and one buy button per entry. A tap on a row stores its index in rowSelected, sets
 * up the in-app billing button for that entry and opens the payment-method panel. An in-app
 * purchase goes through BillingService with a web-safe Base64 JSON payload. The inner observer
 * decodes that payload when results arrive, reports the order to the server and adds the bought
 * escudos to the session count. The PayPal path builds a checkout URL and opens it in a browser.
 */
package com.valtavo.fmcore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.billing.BillingService;
import com.valtavo.billing.Consts;
import com.valtavo.billing.PurchaseDatabase;
import com.valtavo.billing.PurchaseObserver;
import com.valtavo.billing.ResponseHandler;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Base64;
import com.valtavo.utils.Database;
import com.valtavo.utils.NetUtils;
import com.valtavo.utils.iPhoneDialog;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Escudos extends CommonActivity {

	/**
	 * Goes before the user id in the PayPal item name. It stays empty until setPaypalPrefix is
	 * called, and because it is static it applies to every instance.
	 */
	private static String PAYPAL_PREFIX = "";
	
	LinearLayout lista = null;
	/**
	 * Parallel arrays filled by populateList, indexed by the row position stored in each buy
	 * button's tag.
	 */
	String[] idItems;
	String[] escudos;
	String[] precios;
	TextView tvEscudos = null;

	LinearLayout llMetodosDePago = null;
	ImageView botGoogleCheckout = null;
	ImageView botPayPalCheckout = null;
	
	/**
	 * Index of the last tapped row, -1 until a buy button is pressed; the checkout listeners index
	 * the arrays and BILLING_CATALOG with it.
	 */
	int rowSelected = -1;
	private EscudosPurchaseObserver mEscudosPurchaseObserver;
	private BillingService mBillingService;
	private PurchaseDatabase mPurchaseDatabase;
	boolean inAppBilling = false;
	/**
	 * Set by the row listener ocl and checked again by oclGoogleCheckout before any purchase
	 * request.
	 */
	boolean bBotGoogleCheckoutOn = false;
	/**
	 * Static catalog rebuilt on each populateList call, with the same length and order as the
	 * arrays above; each entry holds the JSON payload sent with an in-app purchase.
	 */
	private static CatalogEntry[] BILLING_CATALOG = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        currentLayout = R.layout.escudos;
        currentConfLayout = R.layout.escudos_conf;
        currentHelpPage = "ayuda_escudos";
        currentConsejero = null;
        super.onCreate(savedInstanceState);
        
        lista = (LinearLayout) findViewById(R.id.lista);
		tvEscudos = (TextView) findViewById(R.id.esc_escudos);
        
		llMetodosDePago = (LinearLayout) findViewById(R.id.ll_metododepago);
		botGoogleCheckout = (ImageView) findViewById(R.id.metp_google);
		botPayPalCheckout = (ImageView) findViewById(R.id.metp_paypal);

		// The panel starts hidden and appears only after a buy button is tapped; the PayPal
		// listener is fixed here, while the in-app button's listener is set per row in ocl.
		llMetodosDePago.setVisibility(View.GONE);
		botPayPalCheckout.setOnClickListener(oclPayPalCheckout);
		
		mEscudosPurchaseObserver = new EscudosPurchaseObserver(handler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		mPurchaseDatabase = new PurchaseDatabase(this);

		// onStart registers the observer again and onStop unregisters it.
		ResponseHandler.register(mEscudosPurchaseObserver);

		// The observer's onBillingSupported also writes inAppBilling, so this first value can be
		// replaced later.
		if(mBillingService.checkBillingSupported()) {
			inAppBilling = true;
		} else {
			inAppBilling = false;
		}

        // Shows the stored count before the rows are built; populateList closes the activity if
        // receivedData is null.
        actualizarDatos(receivedData);
        populateList();
    }

    @Override
    protected void onStart() {
    	super.onStart();
		ResponseHandler.register(mEscudosPurchaseObserver);
		// When the session marks this version as obsolete, the screen returns to Login, clearing
		// the activities above it, with a slide to the right.
		if( checkObsoleteVersion(Database.db.getVarSession("version_obsoleta", "")) ){
			Intent intent = new Intent(context, Login.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Login.firstTime = true;
			myStartActivity(intent);
			Compatibility.Activity_overridePendingTransition(me, R.anim.slide_in_left, R.anim.slide_out_right);
		}
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(mEscudosPurchaseObserver);
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the purchase database and the billing service created in onCreate.
		mPurchaseDatabase.close();
		mBillingService.unbind();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the payment panel is showing, Back closes the panel and the activity stays open.
		if(keyCode == KeyEvent.KEYCODE_BACK && llMetodosDePago.getVisibility() == View.VISIBLE){
			closeMetodosDePago();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void closeMetodosDePago(){
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_out_center);
		// The panel is hidden only when the zoom-out ends, so the animation is seen before the
		// panel goes.
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				llMetodosDePago.setVisibility(View.GONE);
			}
		});
		// Only the panel's first child is animated, not the container.
		llMetodosDePago.getChildAt(0).startAnimation(anim);
	}
	
	private void openMetodosDePago(){
		llMetodosDePago.setVisibility(View.VISIBLE);
		myStartAnimation(llMetodosDePago.getChildAt(0), R.anim.zoom_in_center);
	}
	
	@Override
	protected void actualizarDatos(JSONObject root) {
		// The count comes from session storage rather than from root, so this also works when it
		// is called with null after a purchase.
		tvEscudos.setText(""+Database.db.getVarSession("escudos", ""));
		super.actualizarDatos(root);
	}
	public static void setPaypalPrefix(String prefix) {
		PAYPAL_PREFIX = prefix;
	}
    
	void populateList() {
		JSONObject peso_megas;
		JSONArray peso_megas_arr;
		int i, size;
		// Without received data there is no catalog, so the activity finishes.
		if(receivedData == null) {
			if(Compatibility.debuggable)Log.e("#FTB_FMRM#", "**** Escudos.java: receivedData == null !!!");
			myFinish();
			return;
		}
		peso_megas_arr=receivedData.optJSONArray("datos_catalogo");
		// Clears the old rows so that repeated calls do not duplicate them.
		lista.removeAllViews();
		LayoutInflater inflate = LayoutInflater.from(context);
		View row = null;
		if(peso_megas_arr != null){
			size = peso_megas_arr.length();
			idItems = new String[size];
			escudos = new String[size];
			precios = new String[size];
			// The arrays are sized to the JSON array; a JSONException at index i returns at once,
			// leaving the later slots null and their rows not added.
			BILLING_CATALOG = new CatalogEntry[size];
			for(i=0; i<size ; i++)
				try {
					peso_megas = peso_megas_arr.getJSONObject(i);
	    			// optString gives "" for a missing key, so an entry without "product" gets an
	    			// empty sku and cannot use in-app billing.
	    			idItems[i] = peso_megas.optString("product");
					escudos[i] = peso_megas.optString("escudos");
					precios[i] = peso_megas.optString("precio");

					row = inflate.inflate(R.layout.item_escudos, lista, false);

					((TextView)row.findViewById(R.id.iesc_escudos)).setText(escudos[i]);
					((TextView)row.findViewById(R.id.iesc_precio)).setText(precios[i] + '\u20ac');
					// The row index is stored in the tag so the shared listener ocl knows which
					// pack was chosen.
					TextView boton = (TextView)row.findViewById(R.id.iesc_bot_buy);
					boton.setOnClickListener(ocl);
					boton.setTag(Integer.valueOf(i));
					lista.addView(row);
					
					// The entry's payload starts as {"esc": escudos, "pvp": precio}; a pack of 100
					// at 1.99 gives {"esc":"100","pvp":"1.99"}.
					BILLING_CATALOG[i] = new CatalogEntry(idItems[i], escudos[i], precios[i], Consts.Managed.UNMANAGED); 
				} catch (JSONException e) {return;}
		}
	}
    
	View.OnClickListener ocl = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			rowSelected = ((Integer)v.getTag()).intValue();
			// In-app billing is offered only when all three conditions hold. Otherwise the button
			// gets a translucent black tint, loses its listener and the "on" overlay is hidden.
			if(inAppBilling && Database.db.getVarSessionInt("CONFIG_ANDROID_INAPPBILLING",0) == 1 && !BILLING_CATALOG[rowSelected].sku.equals(""))
			{
				bBotGoogleCheckoutOn = true;
				botGoogleCheckout.setOnClickListener(oclGoogleCheckout);
				iPhoneDialog.tintView(botGoogleCheckout, Color.TRANSPARENT);
				((ImageView)findViewById(R.id.metp_google_on)).setVisibility(View.VISIBLE);
			}
			else
			{
				bBotGoogleCheckoutOn = false;
				botGoogleCheckout.setOnClickListener(null);
				iPhoneDialog.tintView(botGoogleCheckout, 0x70000000);
				((ImageView)findViewById(R.id.metp_google_on)).setVisibility(View.GONE);
			}
			openMetodosDePago();
		}
	};
    
	View.OnClickListener oclGoogleCheckout = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With billing off, a dialog points the user to other methods.
			if(!bBotGoogleCheckoutOn){
				showDialog(getString(R.string.pasarela__mas_metodos));
			}
			else{
				try {
					// Adds the current time as "oid" to the entry's payload; the observer later
					// reads oid, pvp and esc back from this JSON.
					BILLING_CATALOG[rowSelected].payload.put("oid", System.currentTimeMillis());
				} catch (JSONException e) {}
				// The payload is sent as web-safe Base64 of its JSON text and is decoded the same
				// way in both observer callbacks.
				mBillingService.requestPurchase(BILLING_CATALOG[rowSelected].sku, Base64.encodeWebSafe(
						BILLING_CATALOG[rowSelected].payload.toString().getBytes(), false));
				closeMetodosDePago();
			}
		}
	};
	View.OnClickListener oclPayPalCheckout = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The panel closes at once, but the browser opens only when the dialog's accept button
			// is pressed.
			iPhoneDialog dlg = new iPhoneDialog(Escudos.this);
			dlg.setTitle(R.string.pasarela__txt_paypal);
			dlg.setMessage(R.string.pasarela__info_paypal);
			dlg.setCancelable(false);
			dlg.setButton(DialogInterface.BUTTON_NEUTRAL, R.string.comun__btn_aceptar, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The item name holds the pack size, the app name and a code made of
					// PAYPAL_PREFIX plus the session's user_rm.
					String texto = getString(R.string.pasarela__txt_comprar)+" "+escudos[rowSelected]+" "
									+getString(R.string.comun__escudos)+" \""+getString(R.string.app_name)+"\""
									+" cod:"+PAYPAL_PREFIX+Database.db.getVarSession("user_rm");
					String url = "https://www.paypal.com/cgi-bin/webscr"
							+"?cmd=_xclick&business=payments@store.example&lc=ES&item_name=$$$"
							+"&item_number=###&amount=@@@&currency_code=EUR&button_subtype=services&no_note=1&bn=ExampleStudio";
					// The placeholders become the URL-encoded item name, the row index and the
					// row's price string; row 2 priced 4.99 gives item_number=2&amount=4.99.
					url = url.replace("$$$", URLEncoder.encode(texto));
					url = url.replace("###", ""+rowSelected);
					url = url.replace("@@@", precios[rowSelected]);
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(launchBrowser);
				}
			});
			// The cancel label sits on BUTTON_POSITIVE, and pressing it only dismisses the dialog.
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, R.string.comun__btn_cancelar, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			dlg.show();
			closeMetodosDePago();
		}
	};
	
	private void logProductActivity(String product, String activity) {
		myLog("logProduct: "+product+" # "+activity);
	}
	
	/**
	 * Takes billing callbacks through the handler given in onCreate and updates this activity's
	 * flags, session count and dialogs.
	 */
	private class EscudosPurchaseObserver extends PurchaseObserver {
		public EscudosPurchaseObserver(Handler handler) {

			super(Escudos.this, handler);
		}
		
		@SuppressWarnings("synthetic-access")
		@Override
		public void onBillingSupported(boolean supported) {
			if (Consts.DEBUG) {
				Log.i("#FTB_FMRM#", "supported: " + supported);
			}
			if (supported) {
				myLog("Billing supported");
				inAppBilling = true;
			} else {
				myLog("Billing unsupported");
				inAppBilling = false;
			}
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			if (Consts.DEBUG) {
				Log.i("#FTB_FMRM#", "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			}

			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
			}
			myLog(purchaseState+" "+itemId+" "+quantity+" "+purchaseTime+" "+developerPayload);
			
			// Only PURCHASED changes the balance; the other states are only logged.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				JSONObject payload = null;
				// A missing payload, or one that does not decode to JSON, leaves payload null and
				// shows the error dialog.
				if(developerPayload != null) try { payload = new JSONObject(new String(Base64.decodeWebSafe(developerPayload))); } catch (Exception e) {}

				// Se suman los escudos comprados a la sesion local
				if(payload != null){
					int esc = payload == null ? 0 : payload.optInt("esc", 0);
					// The new total is the stored session escudos, with cab_escudos as the
					// default, plus esc; 250 stored and esc 100 give "350". The header and label
					// are then refreshed.
					Database.db.setVarSession("escudos", ""+(Database.db.getVarSessionInt("escudos", cab_escudos)+esc));
					actualizarCabecera(null);
					actualizarDatos(null);
					showDialog(getString(R.string.pasarela__compra_checkout_ok).replace("$$$", ""+esc));
				} else {
					showDialog(getString(R.string.pasarela__compra_checkout_error));
				}
			} else {
				if(purchaseState == Consts.PurchaseState.CANCELED) {
				}
			}
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			if (Consts.DEBUG) {
				Log.d("#FTB_FMRM#", request.mProductId + ": " + responseCode);
			}
			// On success, oid, pvp and escudos from the decoded payload go to the server; if the
			// payload fails to decode, they stay as empty strings.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				try {
					String oid = "";
					String pvp = "";
					String esc = "";
					try{
						JSONObject developerPayload = new JSONObject(new String(Base64.decodeWebSafe(request.mDeveloperPayload)));
						oid = developerPayload.optString("oid");
						pvp = developerPayload.optString("pvp");
						esc = developerPayload.optString("esc");
					} catch (Exception e) {
						e.printStackTrace();
					}
					final String foid = oid;
					final String fpvp = pvp;
					final String fesc = esc;
					// The network call runs on its own thread, and its result is not checked here.
					new Thread(new Runnable() {
						public void run() {
							NetUtils.doConnect("pagos_envio_android.php","oid="+foid+"&pvp="+fpvp+"&escudos="+fesc+"&misesion={\"user_rm\":\""+Database.db.getVarSession("user_rm")+"\"}");
						}
					}).start();

					if (Consts.DEBUG) {
						Log.i("#FTB_FMRM#", "purchase was successfully sent to server");
					}
					logProductActivity(request.mProductId,
							"sending purchase request");
				} catch (Exception e) {
					e.printStackTrace();
					if (Consts.DEBUG) {
						Log.i("#FTB_FMRM#", "error procesing purchaseResponse");
					}
					showDialog(getString(R.string.error__compra_error));
				}
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				if (Consts.DEBUG) {
					Log.i("#FTB_FMRM#", "user canceled purchase");
				}
				logProductActivity(request.mProductId, "dismissed purchase dialog");
				showDialog(getString(R.string.pasarela__compra_checkout_canceled));
			} else {
				if (Consts.DEBUG) {
					Log.i("#FTB_FMRM#", "purchase failed");
				}
				logProductActivity(request.mProductId, "request purchase returned " + responseCode);
				showDialog(getString(R.string.pasarela__compra_checkout_canceled));
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			// On success, db_initialized is set in this activity's private preferences.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				if (Consts.DEBUG) {
					Log.d("#FTB_FMRM#", "completed RestoreTransactions request");
				}
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("db_initialized", true);
				edit.commit();
			} else {
				if (Consts.DEBUG) {
					Log.d("#FTB_FMRM#", "RestoreTransactions error: " + responseCode);
				}
			}
		}
	}

	/**
	 * One pack for sale: product id, escudos, price, management type and the JSON payload sent
	 * with purchase requests.
	 */
	private static class CatalogEntry {
		public String sku;
		public String escudos;
		public String precio;
		public Consts.Managed managed;
		public JSONObject payload;

		public CatalogEntry(String sku, String escudos, String precio, Consts.Managed managed) {
			this.sku = sku;
			this.escudos = escudos;
			this.precio = precio;
			this.managed = managed;
			try {
				payload = new JSONObject("{}");
				payload.put("esc", ""+escudos);
				payload.put("pvp", ""+precio);
			} catch (JSONException e) {e.printStackTrace();}
		}
		/**
		 * Takes the payload as JSON text; text that is not valid JSON leaves payload null.
		 */
		public CatalogEntry(String sku, String escudos, String precio, Consts.Managed managed, String payload) {
			this.sku = sku;
			this.escudos = escudos;
			this.precio = precio;
			this.managed = managed;
			try {
				this.payload = new JSONObject(payload);
			} catch (JSONException e) {e.printStackTrace();}
		}
	}
}
