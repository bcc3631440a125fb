/*
 * Shows the transfer market: players from the "jugadores" object of receivedData are grouped into
 * five categories, which the header icons toggle, and each row can be bought with shields or with
 * money. A money purchase opens an overlay panel where up to two squad players from "plantilla"
 * can be picked through context menus to offset the price. The net total then decides whether the
 * server request is sent or a top-up dialog is shown. Server replies land in receivedData and are
 * redrawn through populateList and actualizarDatos. Two timers post to me.handler: one refreshes
 * the market-change countdown each second, and the other refreshes limited-edition row countdowns
 * every 100 ms and drops expired rows; both are rebuilt in onResume and stopped in onStop.
 */
package com.valtavo.fmcore;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.iPhoneDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Market screen activity; receivedData, cab_presupuesto, cab_escudos, formatearDinero and
 * setCaraCamiseta are inherited members used throughout.
 */
public class Fichajes extends CommonActivity {

	/**
	 * One row per category in the order limited, goalkeeper, defender, midfielder, forward; column
	 * 0 is the icon for a shown category and column 1 for a hidden one, chosen from iconState in
	 * procesarPulsacionIcono.
	 */
	private static final int[][] iconsJugad = { { R.drawable.limited3, R.drawable.limited3_off },		// Limited Edition
		   	  									{ R.drawable.portero3, R.drawable.portero3_off },		// Portero
		   	  									{ R.drawable.defensa3, R.drawable.defensa3_off },		// Defensa
		   	  									{ R.drawable.medio3, R.drawable.medio3_off },			// Medio
		   	  									{ R.drawable.delantero3, R.drawable.delantero3_off } };	// Delantero
	private RelativeLayout[] rlIconJug = new RelativeLayout[5];
	private ImageView[] ivIconJug = new ImageView[5];
	/**
	 * All categories start visible; index i matches tipos[i] in populateList.
	 */
	private boolean[] iconState = { true, true, true, true, true };
	
	/**
	 * Indexed by a player's posicion value, not by the category type, to pick the row's corner
	 * image.
	 */
	private static final int[] imgEsquinas = { R.drawable.cat_rojo, // Limited Edition
   	                                                 		       R.drawable.cat_verde, // Portero
   	                                                     	       R.drawable.cat_amarillo, // Defensa
   	                                                     	       R.drawable.cat_azul, // Medio
   	                                                     	       R.drawable.cat_rojo }; // Delantero
	
	/**
	 * Only indices 1 to 4 are filled in the static block; index 0 stays 0.
	 */
	private static final int[] imgPosicionPeq = new int[5];
	
	private RelativeLayout llMercado130 = null;
	private ImageView ivFicharBotClose = null;
	private TextView tvFicharBotCancelar = null;
	private TextView tvFicharBotAceptar = null;
	private TextView tvFicharDesplegable1 = null;
	private TextView tvFicharDesplegable2 = null;
	/**
	 * Indices into plantilla chosen in the two pickers; actualizarMercado130 treats 0 as no
	 * selection.
	 */
	private int desp1 = 0;
	private int desp2 = 0;
	private JSONArray plantilla = null;
	/**
	 * Player shown in the money-purchase panel. It is non-null only while the panel is open, which
	 * also makes compraJugador skip its confirmation dialog.
	 */
	private SeccionesAdapter.Holder hJug = null;
	/**
	 * Which picker opened the current context menu: 1, 2, or 0 when none is open.
	 */
	private int openedDesplegable = 0;
	private LinearLayout llNuevoFichaje = null;
	private TextView botNficFacebook = null;
	private TextView botNficSkip = null;
	
	private ImageView ivFlecha = null;
	private TextView tvRemaining = null;
	private RelativeLayout rlBotReload = null;
	private TextView tvContador = null;
	
	private ListView lista = null;
	SeccionesAdapter adapter = null;
	RemainingTimers timers = null;
	
	/**
	 * Net cost shown in the panel: the player's price minus the sale value of the picked squad
	 * players; negative when the sales exceed the price.
	 */
	private int precioTotal;

	static {
		imgPosicionPeq[1] = R.drawable.posicion_gk_peq;
		imgPosicionPeq[2] = R.drawable.posicion_df_peq;
		imgPosicionPeq[3] = R.drawable.posicion_md_peq;
		imgPosicionPeq[4] = R.drawable.posicion_fw_peq;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

        currentLayout = R.layout.fichajes;
		currentHelpPage = "ayuda_mercado";
		currentConsejero = new int[] { R.string.mou_mercado__mou_con_mercado_1 };

		super.onCreate(savedInstanceState);

		llMercado130 = (RelativeLayout) findViewById(R.id.dlg_ll_mercado130);
		llNuevoFichaje = (LinearLayout) findViewById(R.id.nfic_layout);
		tvContador = (TextView) findViewById(R.id.fic_tv_contador);
		// Both overlays start hidden; mercado130gone also resets hJug and the picker indices.
		llNuevoFichaje.setVisibility(View.GONE);
		mercado130gone();
		
    	ivFlecha = (ImageView) findViewById(R.id.fic_iv_flecha);
    	tvRemaining = (TextView) findViewById(R.id.fic_tv_remaining);
    	rlBotReload = (RelativeLayout) findViewById(R.id.fic_bot_recargar);
    	botNficSkip = (TextView) findViewById(R.id.nfic_bot_skip);
    	botNficFacebook = (TextView) findViewById(R.id.nfic_bot_facebook);
    	ivFicharBotClose = (ImageView) findViewById(R.id.fichar_bot_close);
    	tvFicharBotAceptar = (TextView) findViewById(R.id.fichar_bot_aceptar);
    	tvFicharBotCancelar = (TextView) findViewById(R.id.fichar_bot_cancelar);
    	tvFicharDesplegable1 = (TextView) findViewById(R.id.fichar_nombre1);
    	tvFicharDesplegable2 = (TextView) findViewById(R.id.fichar_nombre2);

    	// The share button only appears when the session variable login_fb is 1.
    	botNficFacebook.setVisibility(Database.db.getVarSessionInt("login_fb", 0) == 1 ? View.VISIBLE : View.GONE);

    	// Connects to the shop URL first and, in activity mode, opens Tienda with the special tab
    	// and the id 14 passed as extras.
    	ivFlecha.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(context, Tienda.class);
				intent.putExtra(Tienda.PARAM_TAB, Tienda.URL_ESPECIAL);
				intent.putExtra(Tienda.PARAM_ID, 14);
				new ConnectToServerAsyncTask().execute(
					   	new Connect_Holder(
					   					            Tienda.Urls[Tienda.URL_ESPECIAL],
					   					            null,
					   					            Connect_Holder.MODE_ACTIVITY,
					   					            intent,
					   					            null));
			}			
    	});
    	
    	// Sends recarga_escudos=1 to the market endpoint and redraws the list and counter from the
    	// reply.
    	rlBotReload.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				new ConnectToServerAsyncTask().execute(
					   	new Connect_Holder(
					   					            "mercado_android.php",
					   					            "recarga_escudos=1",
					   					            Connect_Holder.MODE_NORMAL,
					   					            null,
					   					            new Runnable() {
					   					            	@Override
					   					            	public void run() {
					   					            		actualizarDatos(receivedData);
					   					            		populateList();
					   					            	}
					   					            }));
			}			
    	});
    	
    	botNficSkip.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				llNuevoFichaje.setVisibility(View.GONE);
			}			
    	});

    	botNficFacebook.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Uses the msg and imagen_fb fields of the latest reply; the image name is
				// appended to the CDN path stored in the session.
				publishFacebook(" ",
						Database.db.getVarSession("config_facebook_aplication", null),
						getString(R.string.publicaciones__tit_fichamos_jugador),
						receivedData.optString("msg"),
						" ",
						Database.db.getVarSession("config_cdn_ruta_iphone") + receivedData.optString("imagen_fb"));
			}			
    	});

    	ivFicharBotClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				mercado130gone();
			}			
    	});

    	tvFicharBotAceptar.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// A positive total larger than the budget opens the money top-up dialog instead of
				// buying; a zero or negative total never blocks the purchase.
				if ((precioTotal > 0) && (precioTotal > cab_presupuesto))
					showPlusXDialog(llPlusDinero);
				else {
					// Seller ids default to 0. If plantilla is null or an entry lacks id_jugador,
					// the exception is swallowed and any id not yet read stays 0.
					int id_jugvend1 = 0;
					int id_jugvend2 = 0;
					try {
						id_jugvend1 = plantilla.optJSONObject(desp1).getInt("id_jugador");
						id_jugvend2 = plantilla.optJSONObject(desp2).getInt("id_jugador");
					} catch(Exception e) {}
					// Type 2 is the money purchase; because hJug is set here, compraJugador posts
					// at once without a confirmation dialog.
					adapter.compraJugador(hJug, 2, id_jugvend1, id_jugvend2); // Dinero por jugador
				}
			}			
    	});

    	tvFicharBotCancelar.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				mercado130gone();
			}			
    	});

    	tvFicharDesplegable1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				populateDesplegable(1);
			}			
    	});

    	tvFicharDesplegable2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				populateDesplegable(2);
			}			
    	});

    	lista = (ListView) findViewById(R.id.lista);
		adapter = new SeccionesAdapter();
		lista.setAdapter(adapter);
		
		ivIconJug[0] = (ImageView) findViewById(R.id.fic_iv_jugle);    
		ivIconJug[1] = (ImageView) findViewById(R.id.fic_iv_juggk);
		ivIconJug[2] = (ImageView) findViewById(R.id.fic_iv_jugdf);
		ivIconJug[3] = (ImageView) findViewById(R.id.fic_iv_jugmd);
		ivIconJug[4] = (ImageView) findViewById(R.id.fic_iv_jugfw);

		rlIconJug[0] = (RelativeLayout) findViewById(R.id.fic_rl_jugle);
		rlIconJug[1] = (RelativeLayout) findViewById(R.id.fic_rl_juggk);
		rlIconJug[2] = (RelativeLayout) findViewById(R.id.fic_rl_jugdf);
		rlIconJug[3] = (RelativeLayout) findViewById(R.id.fic_rl_jugmd);
		rlIconJug[4] = (RelativeLayout) findViewById(R.id.fic_rl_jugfw);
		
        // One listener serves all five icons; the tag set below is the category index it toggles.
        View.OnClickListener ocl = new View.OnClickListener() {
				public void onClick(View v) {
					procesarPulsacionIcono((Integer) v.getTag());
				}
			};
			
		for (int i = 0; i < rlIconJug.length; i++) {
			rlIconJug[i].setTag(i);
			rlIconJug[i].setOnClickListener(ocl);
		}

		// Each RemainingTimers owns a running Timer, so any previous one is cancelled before it is
		// replaced.
		if (timers != null)
			timers.cancel();
		timers = new RemainingTimers();

		// Fills the counter and the list from the current receivedData.
		actualizarDatos(receivedData);
		populateList();
	}

	/**
	 * Reloads the whole market from the server whenever another screen returns, then redraws;
	 * requestCode, resultCode and data are only passed on to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/**
		 * NO BORRAR NUNCA ESTA LINEA, ACTUALIZA LA INFORMACION DE LA VISTA CON LA INFORMACION DE LA 
		 * PANTALLA QUE SE OCULTA
		 */
		new ConnectToServerAsyncTask().execute(new Connect_Holder("mercado_android.php", null,
				Connect_Holder.MODE_NORMAL, null, true, new Runnable() {
					public void run() {
						actualizarDatos(receivedData);
		        		populateList();
					}
				}));
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Created in onResume and cleared in onStop, so at most one market countdown timer runs at a
	 * time.
	 */
	private Timer mercTimer = null;
	private MercadoTimerTask mercadoTimerTask = null;

	@Override
    protected void onResume() {
		// Fires immediately and then every second; the task only posts work to me.handler.
		if (mercTimer == null) {
			mercTimer = new Timer();
			mercadoTimerTask = new MercadoTimerTask();
			mercTimer.scheduleAtFixedRate(mercadoTimerTask, 0, 1000L);
		}
		
		// A cancelled Timer cannot be rescheduled, so a fresh RemainingTimers is built on every
		// resume, and its slot array starts empty.
		if (timers != null)
			timers.cancel();
		timers = new RemainingTimers();

		// Invalidating forces every visible row to be rebound through getView, which registers its
		// view holder with the new timers.
		adapter.notifyDataSetInvalidated();

        super.onResume();
	}

	@Override
   	protected void onStop() {
        // Nulling mercTimer lets the next onResume create a new one.
        if (mercTimer != null) {
        	mercadoTimerTask.cancel();
			mercTimer.cancel();
			mercTimer.purge();
			mercTimer = null;
        }
        timers.cancel();
        super.onStop();
    }

	/**
	 * Closing the panel clears hJug, so later shield purchases ask for confirmation again, and it
	 * resets both pickers to none.
	 */
	private void mercado130gone() {
		llMercado130.setVisibility(View.GONE);
		hJug = null;
		desp1 = desp2 = 0;
	}
	
	/**
	 * Registers the picker view just long enough to open its context menu, so the menu appears on
	 * a tap but not on a long press.
	 */
	private void populateDesplegable(int desplegable) {
		openedDesplegable = desplegable;
		switch(desplegable) {
		case 1:
			registerForContextMenu(tvFicharDesplegable1);
			openContextMenu(tvFicharDesplegable1);
			unregisterForContextMenu(tvFicharDesplegable1);
			break;
		case 2:
			registerForContextMenu(tvFicharDesplegable2);
			openContextMenu(tvFicharDesplegable2);
			unregisterForContextMenu(tvFicharDesplegable2);
			break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids and order are the plantilla indices, which onContextItemSelected stores as
		// desp1 or desp2.
		if (plantilla != null) {
			for (int i=0; i<plantilla.length(); i++) {
				menu.add(0, i, i, plantilla.optJSONObject(i).optString("nombre"));
			}
		}
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		// Resetting to 0 sends selections from any other context menu to the superclass.
		openedDesplegable = 0;
		super.onContextMenuClosed(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean r;
		if (openedDesplegable == 1) {
			desp1 = item.getItemId();
			actualizarMercado130();
			r = true;
		} else if (openedDesplegable == 2) {
			desp2 = item.getItemId();
			actualizarMercado130();
			r = true;
		} else
			r = super.onContextItemSelected(item);
		return r;
	}

	/**
	 * Flips the category's visibility, swaps its icon between the on and off versions, and
	 * rebuilds the list.
	 */
	void procesarPulsacionIcono(int idx) {
		iconState[idx] = !iconState[idx];
		ivIconJug[idx].setImageResource(iconsJugad[idx][iconState[idx] ? 0 : 1]);

		populateList();
	}
	
	void populateList() {
		String[] tipos = { "limited", "porteros", "defensas", "medios", "delanteros" };
		
		// The first visible position and that row's offset are kept, so the rebuilt list reopens
		// at the same place.
		int pos = lista.getFirstVisiblePosition();
		int posY = firstRowOffset(lista);
		
		adapter.clear();

		if (receivedData != null) {
			JSONObject jugadores = receivedData.optJSONObject("jugadores");
			if (jugadores != null) {
				// Only categories whose icon is on and whose array is present and non-null in the
				// reply are added, in the fixed tipos order.
				for (int i=0; i<iconState.length; i++)
					if (iconState[i] && !jugadores.isNull(tipos[i]))
						adapter.add(jugadores.optJSONArray(tipos[i]), i);
			}
		}
		
		lista.setSelectionFromTop(pos, posY);

		adapter.notifyDataSetChanged();

		actualizarDatos(receivedData);
	}

	@Override
	protected void actualizarDatos(JSONObject data) {
		// The counter shows owned players over the sum of two session limits. For example, mis_jug
		// 18 with max_jug_plantilla 22 and maximo_jug 3 gives "18 / 25"; a missing mis_jug shows
		// 0.
		if (data != null)
			tvContador.setText(data.optString("mis_jug", "0") + " / " +
	    			           (Database.db.getVarSessionInt("max_jug_plantilla", 0) + Database.db.getVarSessionInt("maximo_jug", 0)));
		super.actualizarDatos(data);
	}
	
	/**
	 * Runs on the Timer thread and only posts the text update to me.handler.
	 */
	protected class MercadoTimerTask extends TimerTask {
		@Override
		public void run() {
			me.handler.post(new Runnable() {
				@Override
				public void run() {
					if (tvRemaining != null) {
						// mercado_change is taken as the seconds remaining at session_ts, so the
						// seconds elapsed since then are subtracted. For example, 3725 left shows
						// 01, 02 and 05 with the hour, minute and second suffixes; zero or less
						// leaves the text empty.
						long time = receivedData.optLong("mercado_change", 0) - ((System.currentTimeMillis() / 1000) - Long.parseLong(Database.db.getVarSession("session_ts", "0")));
						String cad = "";
						if (time > 0) {
							int h = (int) (time / HOUR);
							time = time % HOUR;
							cad += " " + (h < 10 ? "0" : "") + h + getString(R.string.comun__p_hora);
							int m = (int) (time / MINUTE);
							cad += " " + (m < 10 ? "0" : "") + m + getString(R.string.comun__p_min);
							int s = (int) (time % MINUTE);
							cad += " " + (s < 10 ? "0" : "") + s + getString(R.string.comun__p_seg);
						}
						tvRemaining.setText(cad.trim());
					}
				}
			});
		}
	}

	/**
	 * Tracks up to MAX row view holders and, every 100 ms, refreshes the countdown of sold-out
	 * limited-edition rows, removing them from the adapter once their time has run out.
	 */
	class RemainingTimers {
		
		private static final long DAY = 86400;
		private static final long HOUR = 3600;
		private static final long MINUTE = 60;
		
		private Timer timer = null;
		/**
		 * Only the first 20 distinct view holders registered since the last clearAll are tracked;
		 * any further ones get no countdown.
		 */
		private final int MAX = 20;
		SeccionesAdapter.ViewHolder[] vhTimer = new SeccionesAdapter.ViewHolder[MAX];
		
	    private TimerTask timerTask = new TimerTask(){
			@Override
			public void run() {
				me.handler.post(new Runnable() {
					@Override
					public void run() {
						long ts = Long.parseLong(Database.db.getVarSession("session_ts", "0"));
						for (int i = 0; i < MAX; i++) {
							if (vhTimer[i] != null)
								synchronized (adapter) {
									SeccionesAdapter.Holder h = vhTimer[i].holder;
									// The else below belongs to the inner if: an inactive sold-out
									// limited row is removed, while rows that are not limited or
									// still have units are left alone.
									if (h.limited != 0 && h.unidades <= 0)
										if (h.active != 0) {
											// Uses the same elapsed-time correction as the market
											// countdown. Once time passes zero, the row is marked
											// inactive and shows 0 for this tick, and the next
											// tick removes it.
											long time = h.fecha_limited - ((System.currentTimeMillis() / 1000) - ts);
											if (time < 0) {
												h.active = 0;
												time = 0;
											}
											// Calculamos las partes
											String cad = "";
											// Leading zero parts are skipped, but once one part is
											// written every later part is written and seconds
											// always appear. For example, 90061 gives 1 day 1 h 1
											// min 1 s, and 65 gives 1 min 5 s.
											int d = (int) (time / DAY);
											time = time % DAY;
											if (d != 0 || !cad.equals(""))
												cad += " " + d + getString(R.string.comun__p_dia);
											int hr = (int) (time / HOUR);
											time = time % HOUR;
											if (hr != 0 || !cad.equals(""))
												cad += " " + hr + getString(R.string.comun__p_hora);
											int m = (int) (time / MINUTE);
											if (m != 0 || !cad.equals(""))
												cad += " " + m + getString(R.string.comun__p_min);
											int s = (int) (time % MINUTE);
											cad += " " + s + getString(R.string.comun__p_seg);
											
											// Overwrites the units text set by getView, since
											// sold-out rows show the countdown instead.
											vhTimer[i].fjug_tv_unidades.setText(cad);
										} else
											remove(h);
								}
						}
					}
				});
			}
	    };

	    /**
	     * The timer starts as soon as the object is built and runs until cancel is called.
	     */
	    public RemainingTimers() {
			timer = new Timer();
			timer.scheduleAtFixedRate(timerTask, 0, 100L);
	    }
	    
	    public synchronized void clearAll() {
	    	for (int i = 0; i < MAX; i++)
	    		vhTimer[i] = null;
	    }
	    
	    /**
	     * Does nothing if vh is already registered; otherwise it takes the first free slot. Slots
	     * are freed only all at once by clearAll, so filled slots stay contiguous from index 0.
	     */
	    public synchronized void add(SeccionesAdapter.ViewHolder vh, int pos) {
	    	for (int i = 0; i < MAX; i++) {
	    		if (vhTimer[i] == vh) {
	    			break;
	    		} else
		    		if (vhTimer[i] == null) {
		    			vhTimer[i] = vh;
		    			break;
		    		}
    		}
	    }
	    
	    /**
	     * Removes the holder's row once: afterwards h.pos holds the next row or lies past the end,
	     * so a holder still left on a view that was not rebound removes nothing more.
	     */
	    public synchronized void remove(SeccionesAdapter.Holder h) {
	    	if (h.pos < adapter.list.size() && adapter.list.get(h.pos) == h) {
	    		adapter.removeItem(h.pos);
	    		adapter.notifyDataSetChanged();
	    	}
	    }
	    
	    /**
	     * Also empties the slots, so the stopped instance holds no row views.
	     */
	    public synchronized void cancel() {
	    	clearAll();
	    	if (timer != null) {
	    		timer.cancel();
	    		timer.purge();
	    	}
	    }
	}
	
	/**
	 * Rows are Holder records parsed from the reply; a ViewHolder caches one inflated row's views
	 * and points at the Holder it currently shows.
	 */
	class SeccionesAdapter extends BaseAdapter {

		ArrayList<Holder> list = new ArrayList<Holder>();
		
		private SeccionesAdapter() {}
		
		class ViewHolder {
			Holder holder;
			LinearLayout fjug_bg;
			TextView fjug_tv_nombrejug;
			ImageView fjug_iv_nacionalidad;
			TextView fjug_tv_nombreclub;
			ImageView fjug_iv_fotojug_cara;
			ImageView fjug_iv_fotojug_camis;
			TextView fjug_tv_ataque;
			TextView fjug_tv_defensa;
			TextView fjug_tv_sueldo;
			TextView fjug_tv_escudos;
			TextView fjug_tv_dinero;
			TextView fjug_tv_unidades;
			ImageView fjug_iv_esquina;

			private ViewHolder() {}
		};
		
		/**
		 * Bitmap cache handed to setCaraCamiseta, shared by the rows and the purchase panel.
		 */
		Map<String, Bitmap> images = new HashMap<String, Bitmap>();
		
		public void clear() {
			list.clear();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the Holder.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Shifts the stored pos of every following holder down by one, so Holder.pos keeps
		 * matching its list index, which RemainingTimers.remove relies on.
		 */
		public void removeItem(int pos) {
			list.remove(pos);
			for (int i = pos; i < list.size(); i++)
				list.get(i).pos--;
			notifyDataSetChanged();
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final Holder h = list.get(position);
			// pos is refreshed on every bind, so it matches the holder's current index.
			h.pos = position;

			if (convertView == null) {
				LayoutInflater li = LayoutInflater.from(context);
				convertView = li.inflate(R.layout.item_fichajes_jugador, parent, false);
				holder = new ViewHolder();
				
				holder.fjug_bg = (LinearLayout) convertView.findViewById(R.id.fjug_bg);
				holder.fjug_tv_nombrejug = (TextView) convertView.findViewById(R.id.fjug_tv_nombrejug);
				holder.fjug_iv_nacionalidad = (ImageView) convertView.findViewById(R.id.fjug_iv_nacionalidad);
				holder.fjug_tv_nombreclub = (TextView) convertView.findViewById(R.id.fjug_tv_nombreclub);
				holder.fjug_iv_fotojug_cara = (ImageView) convertView.findViewById(R.id.fjug_iv_fotojug_cara);
				holder.fjug_iv_fotojug_camis = (ImageView) convertView.findViewById(R.id.fjug_iv_fotojug_camiseta);
				holder.fjug_tv_ataque = (TextView) convertView.findViewById(R.id.fjug_tv_ataque);
				holder.fjug_tv_defensa = (TextView) convertView.findViewById(R.id.fjug_tv_defensa);
				holder.fjug_tv_sueldo = (TextView) convertView.findViewById(R.id.fjug_tv_sueldo);
				holder.fjug_tv_escudos = (TextView) convertView.findViewById(R.id.fjug_tv_escudos);
				holder.fjug_tv_dinero = (TextView) convertView.findViewById(R.id.fjug_tv_dinero);
				holder.fjug_tv_unidades = (TextView) convertView.findViewById(R.id.fjug_tv_unidades);
				holder.fjug_iv_esquina = (ImageView) convertView.findViewById(R.id.fjug_iv_esquina);

				// These listeners are shared by all rows; the Holder to act on is read from the
				// view tag set below.
				holder.fjug_tv_dinero.setOnClickListener(oclDinero);
				holder.fjug_tv_escudos.setOnClickListener(oclEscudos);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Registers this row view with the countdown timers; a recycled view that is already
			// registered is not added twice.
			timers.add(holder, position);
			holder.holder = h;
			holder.fjug_tv_dinero.setTag(h);
			holder.fjug_tv_escudos.setTag(h);

			holder.fjug_bg.setBackgroundResource(h.limited == 0 ? R.drawable.celda_mercado : R.drawable.celda_mercado_le);
			
			holder.fjug_tv_nombrejug.setText(h.nombre);
			holder.fjug_iv_nacionalidad.setImageResource(h.extracom == 0 ? R.drawable.euro : R.drawable.extracomunitario);
			holder.fjug_tv_nombreclub.setText(h.equipo);
			holder.fjug_tv_ataque.setText("" + h.ataque);
			holder.fjug_tv_defensa.setText("" + h.defensa);
			holder.fjug_tv_sueldo.setText(formatearDinero(h.sueldo));
			holder.fjug_tv_escudos.setText(h.escudos + " " + getText(R.string.cabecera_iphone__escudos));
			holder.fjug_tv_dinero.setText(formatearDinero(h.precio));
			holder.fjug_tv_unidades.setText(h.unidades + " " + getText(R.string.comun__unidades_restantes));
			// The corner image is chosen by posicion, so posicion must be between 0 and 4.
			holder.fjug_iv_esquina.setImageResource(imgEsquinas[h.posicion]);
			
			// Limited-edition rows hide the money button and show the remaining units, leaving
			// only the shield purchase.
			if (h.limited == 0) {
				holder.fjug_tv_unidades.setVisibility(View.GONE);
				holder.fjug_tv_dinero.setVisibility(View.VISIBLE);
			} else {
				holder.fjug_tv_unidades.setVisibility(View.VISIBLE);
				holder.fjug_tv_dinero.setVisibility(View.GONE);
			}

			setCaraCamiseta(images,
					holder.fjug_iv_fotojug_cara,
					holder.fjug_iv_fotojug_camis,
					h.posicion, "" + h.id, "" + h.id_equipo, h.id_equipo + "");

			return convertView;
		}

		/**
		 * Opens the panel for this row's player; the purchase itself is sent from the panel's
		 * accept button.
		 */
		View.OnClickListener oclDinero = new View.OnClickListener(){
			public void onClick(View v) {
				hJug = (Holder) v.getTag();
				llMercado130.setVisibility(View.VISIBLE);
				actualizarMercado130();
			}			
    	};
    	
    	View.OnClickListener oclEscudos = new View.OnClickListener(){
			public void onClick(View v) {
				final Holder h = (Holder) v.getTag();
				// A shield price above the user's shields opens the shield top-up dialog.
				// Otherwise the player is bought with type 3 when limited is 1 and type 1 for
				// other rows, selling nobody.
				if ((h.escudos > 0) && (h.escudos > cab_escudos))
					showPlusXDialog(llPlusEscudos);
				else
					compraJugador(h, h.limited == 1 ? 3 : 1, 0, 0);
			}			
    	};
    	
    	public void compraJugador(final Holder h, final int tipoCompra, final int venta1, final int venta2) {
			// Without an open panel the user must confirm first; the $$$ in the message template
			// is replaced by the player's name.
			if (hJug == null) {
		    	String texto = me.getString(R.string.mercado__agregar_a);
		    	texto = texto.replace("$$$", h.nombre);
		    	
		        iPhoneDialog dlg = new iPhoneDialog(Fichajes.this);
		        dlg.setMessage(texto);
		        dlg.setButton(DialogInterface.BUTTON_POSITIVE, R.string.comun__btn_aceptar, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface d, int which) {
		            	compraJugador2(h.id, tipoCompra, venta1, venta2);
		            }
		        });
		        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.comun__btn_cancelar, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface d, int which) {}
		        });
		        dlg.show();
	    	} else
	    		compraJugador2(h.id, tipoCompra, venta1, venta2);
    	}

    	private void compraJugador2(int id, int tipoCompra, int venta1, int venta2) {
    		// For example, player 57 bought with type 2 while selling player 12 posts
    		// jugador=57&tipo=2&venta1=12&venta2=0.
    		String post = "jugador=" + id + "&tipo=" + tipoCompra + "&venta1=" + venta1 + "&venta2=" + venta2;
			new ConnectToServerAsyncTask().execute(new Connect_Holder(
					   "mercado_android.php",
					   post,
					   Connect_Holder.MODE_NORMAL,
					   null,
					   true,
					   new Runnable() {
						public void run() {
							// After the reply, redraws the list and header and closes the panel.
							// On error 0 it shows the new-signing overlay with concepto_fb in
							// quotes; otherwise it shows msg when that is not empty.
							populateList();
							actualizarCabecera(receivedData);
							mercado130gone();
							if (receivedData.optInt("error") == 0) {
								llNuevoFichaje.setVisibility(View.VISIBLE);
								((TextView) llNuevoFichaje.findViewById(R.id.nfic_fichaje)).setText("\"" + receivedData.optString("concepto_fb") + "\"");
							} else
								if (!receivedData.optString("msg").equals(""))
									showDialog(receivedData.optString("msg"));
						}
					}));
    	}
    	
		/**
		 * Turns each object of root into a Holder tagged with type. A null root adds nothing, and
		 * an exception stops the loop but keeps the holders already added. Numbers outside the
		 * short range wrap when cast to short.
		 */
		public void add(JSONArray root, int type) {
			if (root != null)
				try {
					JSONObject item;
					for (int i = 0; i < root.length(); i++) {
						item = (JSONObject) root.get(i);
						
						Holder h = new Holder();
						
						h.type = (short) type;
						h.id = item.optInt("id");
						h.nombre = item.optString("nombre");
						h.equipo = item.optString("equipo");
						h.id_equipo = item.optInt("id_equipo");
						h.limited = (short) item.optInt("limited");
						h.extracom = (short) item.optInt("extracom");
						h.defensa = (short) item.optInt("defensa");
						h.ataque = (short) item.optInt("ataque");
						h.sueldo = item.optInt("sueldo");
						h.ptos_partido = (short) item.optInt("ptos_partido");
						h.precio = item.optInt("precio");
						h.puntuaciones = (short) item.optInt("puntuaciones");
						h.posicion = (short) item.optInt("posicion");
						h.clausula = item.optInt("clausula");
						h.nivel = (short) item.optInt("nivel");
						h.escudos = (short) item.optInt("escudos");
						// Only limited players with fecha_limited of 0 or more become active. Any
						// other limited player with no units left is removed on the first timer
						// tick that sees its row.
						h.active = 0;
						
						if (h.limited != 0) {
							h.unidades = (short) item.optInt("unidades");
							h.fecha_limited = item.optInt("fecha_limited");
							if (h.fecha_limited >= 0)
								h.active = 1;
						}

						list.add(h);
					}    	
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		
		public class Holder {
			int id;
			String nombre;
			String equipo;
			int id_equipo;
			short limited;
			short extracom;
			short defensa, ataque;
			int sueldo;
			short ptos_partido;
			int precio;
			short puntuaciones;
			short posicion;
			int clausula;
			short nivel;
			short unidades;
			long fecha_limited;
			short escudos;
			short type; // 0:limited, 1:portero, 2:defensa, 3:centrocampista, 4:delantero
			/**
			 * Index in list, kept current by getView and removeItem.
			 */
			int pos;
			/**
			 * 1 while a limited player's countdown is running, 0 otherwise.
			 */
			int active;
		}
		
	}

	/**
	 * Requires hJug to be set. Refreshes plantilla from receivedData, fills both picker rows and
	 * computes precioTotal; for example, a price of 5000000 with picks selling for 3000000 and
	 * 4000000 gives -2000000.
	 */
	private void actualizarMercado130() {
		precioTotal = 0;
		
		setCaraCamiseta(adapter.images,
				(ImageView) findViewById(R.id.fichar_cara),
				(ImageView) findViewById(R.id.fichar_camis),
				hJug.posicion,
				"" + hJug.id,
				"" + hJug.id_equipo,
				hJug.id_equipo + "");
		((TextView) findViewById(R.id.fichar_texto)).setText(getString(R.string.mercado__vas_fichar_a).replace("$$$", hJug.nombre));
		((ImageView) findViewById(R.id.fichar_posicion)).setImageResource(imgPosicionPeq[hJug.posicion]);
		((TextView) findViewById(R.id.fichar_nombre)).setText(hJug.nombre);
		((TextView) findViewById(R.id.fichar_precio)).setText(formatearDinero(hJug.precio));
		precioTotal = hJug.precio;
		
		JSONObject item = null;
		int value;
		
		plantilla = receivedData == null ? null : receivedData.optJSONArray("plantilla");
		if (plantilla != null)
			item = plantilla.optJSONObject(desp1);
		// Index 0 counts as no pick, so that row shows the none label and a dash and adds nothing
		// to the total.
		if ((desp1 != 0) && (item != null)) {
			value = - item.optInt("precio_venta");
			((ImageView) findViewById(R.id.fichar_posicion1)).setImageResource(imgPosicionPeq[item.optInt("posicion")]);
			tvFicharDesplegable1.setText(item.optString("nombre"));
			((TextView) findViewById(R.id.fichar_precio1)).setText(formatearDinero(value));
			precioTotal += value;
		} else {
			((ImageView) findViewById(R.id.fichar_posicion1)).setImageBitmap(null);
			tvFicharDesplegable1.setText(getString(R.string.mercado__ninguno));
			((TextView) findViewById(R.id.fichar_precio1)).setText("-");
		}
		
		// When plantilla is null, item keeps its initial null, so this row also falls back to
		// none.
		if (plantilla != null)
			item = plantilla.optJSONObject(desp2);
		if ((desp2 != 0) && (item != null)) {
			value = - item.optInt("precio_venta");
			((ImageView) findViewById(R.id.fichar_posicion2)).setImageResource(imgPosicionPeq[item.optInt("posicion")]);
			tvFicharDesplegable2.setText(item.optString("nombre"));
			((TextView) findViewById(R.id.fichar_precio2)).setText(formatearDinero(value));
			precioTotal += value;
		} else {
			((ImageView) findViewById(R.id.fichar_posicion2)).setImageBitmap(null);
			tvFicharDesplegable2.setText(getString(R.string.mercado__ninguno));
			((TextView) findViewById(R.id.fichar_precio2)).setText("-");
		}

		((TextView) findViewById(R.id.fichar_txtfinal)).setText(getString(R.string.mercado__precio_final) + " " + hJug.nombre);
		TextView tv = (TextView) findViewById(R.id.fichar_preciofinal);
		String asterisco = "";
		// A negative total shows the negative-price note in green with an asterisk; for example,
		// -2000000 shows the formatted 2000000 followed by " *".
		if (precioTotal < 0) {
			findViewById(R.id.fichar_precionegativo).setVisibility(View.VISIBLE);
			tv.setTextColor(Color.GREEN);
			asterisco = " *";
		} else {
			findViewById(R.id.fichar_precionegativo).setVisibility(View.GONE);
			tv.setTextColor(Color.WHITE);
		}
		// A negative total is money received; it is shown as a positive amount
		tv.setText(formatearDinero(Math.abs(precioTotal)) + asterisco);
	}
}
