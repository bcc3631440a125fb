/*
 * Shows the player's installations in one of three categories and lets the player build, sell or
 * collect from them, or open the shop for more land. Each request to instalaciones_android.php
 * sends id_categoria as the tab index plus one. Its callback stamps currentTime and rebuilds the
 * slot list from receivedData through populateList. SeccionesAdapter turns the "instalaciones"
 * array into rows, ItemsAdapter turns the "items" array into the build dialog, and RemainingTimers
 * repaints the countdown on registered slot rows every 100 ms. The timer and the row binding share
 * the slot holders, so both lock on the slot adapter, and the lifecycle methods pause, resume and
 * cancel the timer.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Instalaciones extends CommonActivity {
	/**
	 * Extra keys read in onCreate: PARAM_TAB picks the opening tab index and PARAM_ID names the
	 * installation to scroll to when that tab is shown.
	 */
	public static final String PARAM_ID = "item_id";
	public static final String PARAM_TAB = "tab";
	
	/**
	 * Parallel arrays indexed by tab position: the tab views, their layout ids and the highlight
	 * drawable for the left, middle and right tab.
	 */
	TextView tvTab[] = new TextView[3];
    private final int tabs[] = new int[]{R.id.inst_tv_tab1, R.id.inst_tv_tab2, R.id.inst_tv_tab3};
    private final int tabImg[] = new int[]{R.drawable.tab_on_left, R.drawable.tab_on_mid, R.drawable.tab_on_right};
    /**
     * tabSelected is the tab whose data is shown; nextTab is the tab whose request is pending, and
     * it becomes tabSelected only in that request's callback.
     */
    private int tabSelected=-1, nextTab=-1;
    
    LinearLayout llDialog = null;
    TextView  tvBotonCancelar = null;
    
    ListView lista=null, items=null;
    SeccionesAdapter adapter = null;
    ItemsAdapter adapterItems = null;
    
    RemainingTimers timers = null;
    
    /**
     * -1 means no target; set from PARAM_TAB and PARAM_ID and used by populateList to scroll to
     * one installation.
     */
    int goToTab = -1;
    int goToItemId = -1;
    
    /**
     * Wall-clock millis at which the shown data arrived; the countdown adds each slot's
     * tiempo_siguiente seconds to it.
     */
    private long currentTime = 0;
    /**
     * Bitmap cache handed to setImageCache by both adapters.
     */
    private Map<String, Bitmap> imagesCache 	  = new HashMap<String, Bitmap>();
    
    public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.instalaciones;
		currentHelpPage = "ayuda_instalaciones";
		currentConsejero = new int[] { R.string.mou_instalaciones__mou_con_instalaciones_1 };
    	
    	super.onCreate(savedInstanceState);
    	
		currentTime = System.currentTimeMillis();
    	
		// A saved state bundle takes precedence over the launching intent's extras; each key is
		// read only if present, so missing keys keep the -1 defaults.
		Bundle data = null;
		if (savedInstanceState != null ) {
			data = savedInstanceState;
		} else {
			data = getIntent().getExtras();
		}
		
		if (data != null) {
			if (data.containsKey(PARAM_TAB)) {
				goToTab = data.getInt(PARAM_TAB);
			}
			if (data.containsKey(PARAM_ID)) {
				goToItemId = data.getInt(PARAM_ID);
			}
		}
		
		llDialog = (LinearLayout) findViewById(R.id.ins_ll_dialogo);		
		tvBotonCancelar = (TextView) findViewById(R.id.ins_bot_cancel);
		lista = (ListView)findViewById(R.id.lista);
		items = (ListView)findViewById(R.id.items);
		
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
		adapterItems = new ItemsAdapter();
		items.setAdapter(adapterItems);

		llDialog.setVisibility(View.GONE);

		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tab view's tag must be a numeric string giving its index; parseInt throws
				// otherwise.
				updateTabs(Integer.parseInt((String) v.getTag()));
			}
		};
    	for (int i=0; i<tvTab.length; i++) {
    		tvTab[i] = (TextView) findViewById(tabs[i]);
    		tvTab[i].setOnClickListener(ocl);
    	}
    	// Because pos equals tabSelected here, this updateTabs call sends no request and only
    	// highlights the opening tab; its rows come from receivedData below.
    	nextTab = tabSelected = (goToTab != -1 ? goToTab : 0);
    	updateTabs(tabSelected);

		tvBotonCancelar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				llDialog.setVisibility(View.GONE);
			}
		});
		
		if (timers != null) {
			timers.cancel();
		}
		
		// The timer thread starts at construction but paints only rows that getView registers once
		// the adapter has items.
		timers = new RemainingTimers();

		actualizarDatos(receivedData);
		
		populateList();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// A finishing activity stops the timer thread for good; one that is only hidden just
    	// pauses it, and onRestart or populateList resumes it.
    	if (isFinishing()) {
    		timers.cancel();
    	} else {
    		timers.pause(true);
    	}
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	timers.pause(false);
    }

    @Override
    protected void onDestroy() {
    	// An instance destroyed without finishing, as on rotation, stops its timer thread too.
    	timers.cancel();
    	super.onDestroy();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		// Back closes the open overlay, checked in this order: money top-up, shield top-up,
    		// then the build dialog; the build dialog stays open while connecting, yet the key is
    		// still consumed.
    		if (llPlusDinero.getVisibility() == View.VISIBLE) {
    			closePlusXDialog(llPlusDinero);
    			return true;
    		} else if (llPlusEscudos.getVisibility() == View.VISIBLE) {
    			closePlusXDialog(llPlusEscudos);
    			return true;
    		} else if (llDialog.getVisibility() == View.VISIBLE) {
				if (!connecting) {
		    		llDialog.setVisibility(View.GONE);
				}
    			return true;
    		}
    	}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity triggers a reload of the nextTab category, whatever the request
        // and result codes; this callback also passes the new data to actualizarDatos.
        new ConnectToServerAsyncTask().execute(new Connect_Holder("instalaciones_android.php", "id_categoria=" + (nextTab+1), Connect_Holder.MODE_NORMAL, null, new Runnable() {
    		@Override
    		public void run() {
    			currentTime = System.currentTimeMillis();
    			actualizarDatos(receivedData);
    			populateList();
    		}
    	}));
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void actualizarDatos(JSONObject data) {
		super.actualizarDatos(data);
	}
	
	/**
	 * Highlights tabSelected first, so the old tab stays lit until the request for pos completes.
	 * For example, tapping tab index 2 sends id_categoria=3, and its callback switches tabSelected
	 * to 2. Tapping the tab already shown sends nothing.
	 */
	private void updateTabs(int pos) {
		updateTabsImages();
		if (pos != tabSelected) {
			nextTab = pos;
	        new ConnectToServerAsyncTask().execute(new Connect_Holder("instalaciones_android.php", "id_categoria=" + (nextTab+1), Connect_Holder.MODE_NORMAL, null, new Runnable() {
	    		@Override
	    		public void run() {
	    			currentTime = System.currentTimeMillis();
	    			tabSelected = nextTab;
	    			populateList();
	    			updateTabsImages();
	    		}
	    	}));
		}
	}
	
	private void updateTabsImages() {
    	for (int i=0; i<tvTab.length; i++) {
    		// Resource 0 clears the background, so only the selected tab shows its highlight
    		// image.
    		tvTab[i].setBackgroundResource(tabSelected == i ? tabImg[i] : 0);
    	}
	}
	
	void populateList() {
		if (receivedData != null) {
			JSONArray items = receivedData.optJSONArray("instalaciones");
			
			// The first visible row and its pixel offset are captured before the reset to the top,
			// then restored after the refill.
			int pos = lista.getFirstVisiblePosition();
			int posY = firstRowOffset(lista);
			lista.setSelectionFromTop(0, 0);

			adapter.clear();
			if (items != null) {
				adapter.add(items);
			}
			
			// goToTab is -1 or a tab index, so this matches only after a jump request, and then it
			// holds on every later refresh of that tab. getPosFromId falls back to row 0 when the
			// id is missing.
			if (tabSelected == goToTab) {
				lista.setSelectionFromTop(adapter.getPosFromId(goToItemId), lista.getVerticalFadingEdgeLength());
			} else {
				lista.setSelectionFromTop(pos, posY);
			}
			adapter.notifyDataSetChanged();
		}

		// Runs even when there is no data, so every refresh resumes a timer that onStop paused.
		timers.pause(false);
	}
	
	/**
	 * Called when the build dialog opens; it reads the "items" array of the current response and
	 * assumes receivedData is set.
	 */
	void populateItems() {
		JSONArray items = receivedData.optJSONArray("items");
		
		this.items.setSelectionFromTop(0, 0);

		adapterItems.clear();
		if (items != null) {
			adapterItems.add(items);
		}
		adapterItems.notifyDataSetChanged();
	}
	
    /**
     * Drives the countdown text on slot rows. A java.util.Timer fires every 100 ms and, unless
     * paused, posts a repaint of every registered ViewHolder through me.handler.
     */
    private class RemainingTimers {
    	private static final long DAY=3600*24, HOUR=3600, MINUTE=60;
    	private Timer timer = null;
    	/**
    	 * Fixed capacity of the registry; add drops a ViewHolder silently when all 100 slots are
    	 * taken.
    	 */
    	private final int MAX = 100;
    	private SeccionesAdapter.ViewHolder vhTimer[] = new SeccionesAdapter.ViewHolder[MAX];
    	private boolean paused = false;
    	
    	public RemainingTimers() {
    		timer = new Timer();
    		timer.scheduleAtFixedRate(timerTask, 0, 100);
    	}
    	
    	public synchronized void clearAll() {
    		for (int i=0; i<MAX; i++) {
    			vhTimer[i] = null;
    		}
    	}
    	
    	public synchronized void pause(boolean p) {
    		paused = p;
    	}
    	
    	/**
    	 * Called once per inflated row view; recycled views stay registered and are repainted with
    	 * whatever holder they now show.
    	 */
    	public synchronized void add(SeccionesAdapter.ViewHolder vh) {
			for (int j=0; j<MAX; j++) {
				if (vhTimer[j] == null) {
					vhTimer[j] = vh; 
					break; 
				}
			}
    	}
    	
    	/**
    	 * Empties the registry and stops the timer thread. A java.util.Timer cannot take new tasks
    	 * after cancel, so restarting needs a new RemainingTimers.
    	 */
    	public synchronized void cancel() {
    		clearAll();
    		if (timer != null) {
    			timer.cancel();
    			timer.purge();
    		}
    	}
    	
    	private TimerTask timerTask = new TimerTask() {
    		public void run() {
    			if (!paused) {
    				me.handler.post(new Runnable(){
    					public void run() {
    						for (int i=0; i<MAX; i++) {
    							if (vhTimer[i] != null) { 
    								// Locks the slot adapter, the same lock that getView and add
    								// hold while binding rows and filling holders.
    								synchronized (adapter) {
        								SeccionesAdapter.Holder hd = vhTimer[i].holder;
        								
        								// Seconds left = load time in seconds + tiempo_siguiente -
        								// now in seconds. For example, tiempo_siguiente 3725 read
        								// 5 s ago gives 3720, shown as 1 hour, 2 min, 0 s.
        								long time = currentTime / 1000 + hd.tiempo_siguiente - (System.currentTimeMillis() / 1000);
        								
        								// Once the countdown passes zero, the timer row hides and
        								// the collect button shows without waiting for a refresh.
        								if (time < 0) {
        									vhTimer[i].iins_ll_timer.setVisibility(View.GONE);
        									vhTimer[i].iins_bot_recoger.setVisibility(View.VISIBLE);
        								} else {
        									String cad = "+" + formatearNumero(hd.beneficio) + getString(R.string.instalaciones__eur_en);
        									
        									int aux=(int)(time / HOUR);
        									time = time % HOUR;
        									// cad already starts with "+", so this condition holds
        									// and hours and minutes are always shown, even when
        									// zero.
        									if (aux != 0 || !cad.equals("")) {
        										cad += " " + aux + getString(R.string.comun__p_hora);
        									}

        									aux=(int)(time / MINUTE);
        									time = time % MINUTE;
        									if (aux != 0 || !cad.equals("")) {
        										cad += " " + aux + getString(R.string.comun__p_min);
        									}
        									
        									cad += " " + time + getString(R.string.comun__p_seg);

        									vhTimer[i].iins_tv_timer.setText(cad);
        								}
        							}
    							}
    						}
    					}
    				});
    			}
    		}
    	};
    }
    
    /**
     * Slot rows: one per entry of "instalaciones", plus a trailing row that offers more land.
     */
    private class SeccionesAdapter extends BaseAdapter {
    	ArrayList<Holder> list = new ArrayList<Holder>();
    	
    	/**
    	 * Row data parsed from JSON. libre marks an empty slot and masterreno the trailing row;
    	 * the remaining fields are set only for occupied slots.
    	 */
    	private class Holder {
    		boolean libre;
    		boolean masterreno;
    		int id, beneficio, venta, tiempo_siguiente;
    		String nombre, imagen, tiempo_beneficio;
    		boolean recoger;
    	}
    	
    	/**
    	 * Views of one row plus the holder it currently shows, which the countdown reads.
    	 */
    	private class ViewHolder {
    		LinearLayout iins_ll_masterrenos, 
    					 iins_ll_nuevainstalacion, 
    					 iins_ll_instalacion,
    					 iins_ll_timer;
    		
    		TextView iins_bot_masterrenos, 
    				 iins_bot_nuevainst, 
    				 iins_tv_timer,
    				 iins_tv_recibes,
    				 iins_titulo,
    				 iins_tv_precioventa,
    				 iins_bot_vender,
    				 iins_bot_recoger;

    		Holder holder;
    		
    		ImageView iins_image;
    	}
    	
    	/**
    	 * Opens the shop on its special tab through a request in activity mode, passing 19 as
    	 * Tienda.PARAM_ID.
    	 */
    	OnClickListener oclMasTerreno = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, Tienda.class);
				intent.putExtra(Tienda.PARAM_TAB, Tienda.URL_ESPECIAL);
				intent.putExtra(Tienda.PARAM_ID, 19);
				new ConnectToServerAsyncTask().execute(new Connect_Holder(Tienda.Urls[Tienda.URL_ESPECIAL], null, Connect_Holder.MODE_ACTIVITY, intent, null));
			}
		};
    	/**
    	 * Opening the build dialog fills it from the items of the last response.
    	 */
    	OnClickListener oclNuevaInst = new OnClickListener() {
			@Override
			public void onClick(View v) {
				populateItems();
				llDialog.setVisibility(View.VISIBLE);
			}
		};
		/**
		 * Reads the row position from the button tag and sends the holder's id under the current
		 * tab's category; the callback refreshes the slot rows.
		 */
		OnClickListener oclVender = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				final Holder h = getItem(pos);
		        new ConnectToServerAsyncTask().execute(new Connect_Holder("instalaciones_android.php", "id_categoria=" + (tabSelected+1) + "&id_user_instalacion=" + h.id, Connect_Holder.MODE_NORMAL, null, new Runnable() {
		    		@Override
		    		public void run() {
		    			currentTime = System.currentTimeMillis();
		    			populateList();
		    		}
		    	}));
			}
		};
		/**
		 * Works like selling, but sends the id as id_instalacion_recoger.
		 */
		OnClickListener oclRecoger = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				final Holder h = getItem(pos);
		        new ConnectToServerAsyncTask().execute(new Connect_Holder("instalaciones_android.php", "id_categoria=" + (tabSelected+1) + "&id_instalacion_recoger=" + h.id, Connect_Holder.MODE_NORMAL, null, new Runnable() {
		    		@Override
		    		public void run() {
		    			currentTime = System.currentTimeMillis();
		    			populateList();
		    		}
		    	}));
			}
		};
		
    	public SeccionesAdapter() {
    	}
    	public void clear() {
    		list.clear();
    	}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Holder getItem(int pos) {
			return list.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		/**
		 * Linear search for the row with the given installation id; returns 0 when none matches,
		 * so the list shows its top.
		 */
		public int getPosFromId(long id) {
			for (int i=0; i<list.size(); i++) {
				if (list.get(i).id == id) {
					return i;
				}
			}
			return 0;
		}
		/**
		 * Binds one slot row. masterreno and libre choose the panels, and recoger chooses between
		 * the countdown and the collect button. A newly inflated view is registered with timers
		 * once.
		 */
		@Override
		public View getView(final int pos, View v, ViewGroup parent) {
			final Holder item = getItem(pos);
			
			ViewHolder vh;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(R.layout.item_instalaciones, parent, false);
				
				vh = new ViewHolder();
				vh.iins_ll_masterrenos = (LinearLayout) v.findViewById(R.id.iins_ll_masterrenos);
				vh.iins_bot_masterrenos = (TextView) v.findViewById(R.id.iins_bot_masterrenos);
				
				vh.iins_ll_nuevainstalacion = (LinearLayout) v.findViewById(R.id.iins_ll_nuevainstalacion);
				vh.iins_bot_nuevainst = (TextView) v.findViewById(R.id.iins_bot_nuevainst);

				vh.iins_ll_instalacion = (LinearLayout) v.findViewById(R.id.iins_ll_instalacion);

				vh.iins_image = (ImageView) v.findViewById(R.id.iins_imagen);
				vh.iins_titulo = (TextView) v.findViewById(R.id.iins_titulo);
				vh.iins_tv_recibes = (TextView) v.findViewById(R.id.iins_tv_recibes);
				vh.iins_tv_precioventa = (TextView) v.findViewById(R.id.iins_tv_precioventa);
				vh.iins_bot_vender = (TextView) v.findViewById(R.id.iins_bot_vender);
				vh.iins_tv_timer = (TextView) v.findViewById(R.id.iins_tv_timer);
				vh.iins_ll_timer = (LinearLayout) v.findViewById(R.id.iins_ll_timer);
				vh.iins_bot_recoger = (TextView) v.findViewById(R.id.iins_bot_recoger);

				v.setTag(vh);
				
				timers.add(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}
			
			// Holding the lock means the countdown never reads a holder while it is being swapped
			// or its row rebound.
			synchronized (adapter) {
				vh.holder = item;

				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + item.imagen + ".png", item.imagen, "instalaciones/", vh.iins_image, pos, imagesCache, adapter);
				
				vh.iins_ll_masterrenos.setVisibility(item.masterreno ? View.VISIBLE : View.GONE);
				
				vh.iins_ll_nuevainstalacion.setVisibility(item.libre ? View.VISIBLE : View.GONE);

				vh.iins_ll_instalacion.setVisibility(item.libre ? View.GONE : View.VISIBLE);
				{
					vh.iins_titulo.setText(item.nombre);
					vh.iins_tv_recibes.setText(getString(R.string.instalaciones__recibes)+" "+formatearDinero(item.beneficio) + " " + getString(R.string.instalaciones__cada) + " " + item.tiempo_beneficio);
				
					vh.iins_ll_timer.setVisibility(item.recoger ? View.GONE : View.VISIBLE);
					vh.iins_bot_recoger.setVisibility(item.recoger ? View.VISIBLE : View.GONE);
					vh.iins_bot_recoger.setText(getString(R.string.instalaciones__recoger)+" "+formatearDinero(item.beneficio));
				}
				
				vh.iins_bot_masterrenos.setOnClickListener(oclMasTerreno);

				vh.iins_bot_nuevainst.setOnClickListener(oclNuevaInst);

				
				// When venta is 0, the sell controls are INVISIBLE rather than GONE, so the row
				// keeps its layout; only rows with a price get the sell button tagged and wired.
				if (item.venta > 0) {
					vh.iins_tv_precioventa.setText(getString(R.string.instalaciones__precio_venta)+": "+formatearDinero(item.venta));
					vh.iins_bot_vender.setVisibility(View.VISIBLE);
					vh.iins_tv_precioventa.setVisibility(View.VISIBLE);
					
					vh.iins_bot_vender.setTag(pos);
					vh.iins_bot_vender.setOnClickListener(oclVender);
				} else {
					vh.iins_bot_vender.setVisibility(View.INVISIBLE);
					vh.iins_tv_precioventa.setVisibility(View.INVISIBLE);
				}
				
				vh.iins_bot_recoger.setTag(pos);
				vh.iins_bot_recoger.setOnClickListener(oclRecoger);
			}
			
			return v;
		}
		/**
		 * Fills holders under the adapter lock. A non-object entry throws, which keeps the earlier
		 * rows but skips the trailing land row. For example, three valid entries give four rows.
		 */
		public void add(JSONArray data) {
			if (data != null) {
				synchronized(adapter) {
					try {
						for(int i=0; i<data.length(); i++) {
							JSONObject item = (JSONObject)data.get(i);

							Holder h = new Holder();
							
							h.libre = (item.optInt("libre") == 1);
							
							h.masterreno = false;
							if (!h.libre) {
								h.id = item.optInt("id");
								h.nombre = item.optString("nombre");
								h.imagen = item.optString("imagen");
								h.beneficio = item.optInt("beneficio");
								h.venta = item.optInt("venta");
								h.tiempo_beneficio = item.optString("tiempo_beneficio");
								h.tiempo_siguiente = item.optInt("tiempo_siguiente");
								h.recoger = (item.optInt("recoger") == 1);
							}
							
							list.add(h);
						}
						Holder h = new Holder();
						h.masterreno = true;
						list.add(h);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
    }
    
    /**
     * Build-dialog choices from the "items" array; add takes no lock here, since the countdown
     * never reads these holders.
     */
    private class ItemsAdapter extends BaseAdapter {
    	ArrayList<Holder> list = new ArrayList<Holder>();
    	
    	private class Holder {
    		int id, nivel, escudos, coste, beneficio;
    		String nombre, imagen, tiempo_formateado;
    	}
    	
    	private class ViewHolder {
    		TextView idin_titulo,
    				 idin_texto, 
    				 idin_dinero,
    				 idin_escudos,
    				 idin_comprar;
    		LinearLayout idin_ll_dinero,
    					 idin_ll_escudos;
    		
    		ImageView idin_image;
    	}
    	
    	/**
    	 * Shields are checked before money, so an item short of both opens the shield top-up; for
    	 * example, escudos 5 with cab_escudos 3 opens it. A zero price skips its check. Otherwise
    	 * the purchase is sent, and its callback refreshes the slots and closes the dialog.
    	 */
    	OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				final Holder item = getItem(pos);
				
				if (item.escudos > 0 && item.escudos > cab_escudos) {
					showPlusXDialog(llPlusEscudos);
				} else if (item.coste > 0 && item.coste > cab_presupuesto) {
					showPlusXDialog(llPlusDinero);
				} else {
				
					new ConnectToServerAsyncTask().execute(new Connect_Holder("instalaciones_android.php", "id_categoria=" + (tabSelected+1) + "&comprar=1&item=" + item.id, Connect_Holder.MODE_NORMAL, null, new Runnable() {
			    		@Override
			    		public void run() {
			    			currentTime = System.currentTimeMillis();
			    			populateList();
			    			llDialog.setVisibility(View.GONE);
			    		}
			    	}));
				}
			}
		};
		
    	public ItemsAdapter() {
    	}
    	public void clear() {
    		list.clear();
    	}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Holder getItem(int pos) {
			return list.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		/**
		 * A positive nivel with no id marks a locked item, shown with the lock image, the required
		 * level text and no buy button.
		 */
		@Override
		public View getView(final int pos, View v, ViewGroup parent) {
			final Holder item = getItem(pos);
			
			ViewHolder vh;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(R.layout.item_dlg_instalacion, parent, false);
				
				vh = new ViewHolder();
				vh.idin_titulo = (TextView) v.findViewById(R.id.idin_titulo);
				vh.idin_texto = (TextView) v.findViewById(R.id.idin_texto);
				vh.idin_dinero = (TextView) v.findViewById(R.id.idin_dinero);
				vh.idin_escudos = (TextView) v.findViewById(R.id.idin_escudos);
				vh.idin_image = (ImageView) v.findViewById(R.id.idin_imagen);
				vh.idin_ll_dinero = (LinearLayout) v.findViewById(R.id.idin_ll_dinero);
				vh.idin_ll_escudos = (LinearLayout) v.findViewById(R.id.idin_ll_escudos);
				vh.idin_comprar = (TextView) v.findViewById(R.id.idin_comprar);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}

			// The tag is set on every row, locked ones included, so ocl can look the item up by
			// position.
			vh.idin_comprar.setTag(pos);

			if (item.nivel > 0 && item.id <= 0) {
				vh.idin_comprar.setVisibility(View.GONE);
				vh.idin_image.setImageResource(R.drawable.inst_locked);
				vh.idin_texto.setText(getString(R.string.instalaciones__mas_insta) + " " + item.nivel);
				vh.idin_ll_dinero.setVisibility(View.GONE);
				vh.idin_ll_escudos.setVisibility(View.GONE);
				vh.idin_titulo.setText("");
			} else {
				setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + item.imagen + ".png", item.imagen, "instalaciones/", vh.idin_image, pos, imagesCache, adapterItems);

				vh.idin_titulo.setText(item.nombre);
				vh.idin_texto.setText(getString(R.string.instalaciones__recibes)+" "+formatearDinero(item.beneficio) + " " + getString(R.string.instalaciones__cada) + " " + item.tiempo_formateado);
				
				vh.idin_ll_dinero.setVisibility((item.coste > 0) ? View.VISIBLE : View.GONE);
				vh.idin_ll_escudos.setVisibility((item.escudos > 0) ? View.VISIBLE : View.GONE);
				vh.idin_dinero.setText(formatearDinero(item.coste));
				vh.idin_escudos.setText(""+item.escudos);
				
				vh.idin_comprar.setVisibility(View.VISIBLE);
				vh.idin_comprar.setOnClickListener(ocl);
			}
			
			return v;
		}
		/**
		 * Reads each field with opt defaults, so missing keys become 0 or the empty string. A
		 * non-object entry stops the loop and keeps the earlier items.
		 */
		public void add(JSONArray data) {
			if (data != null) {
				try {
					for(int i=0; i<data.length(); i++) {
						JSONObject item = (JSONObject)data.get(i);

						Holder h = new Holder();
						
						h.id = item.optInt("id");
						h.nivel = item.optInt("nivel");
						h.nombre = item.optString("nombre");
						h.escudos = item.optInt("escudos");
						h.coste = item.optInt("coste");
						h.imagen = item.optString("imagen");
						h.beneficio = item.optInt("beneficio");
						h.tiempo_formateado = item.optString("tiempo_formateado");

						list.add(h);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
}
