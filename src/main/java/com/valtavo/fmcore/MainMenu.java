/*
 * Builds the home screen: it wires navigation buttons that open other screens or send server
 * requests, shows badges for unread messages and uncollected facilities, a daily bonus panel and a
 * newspaper overlay. onCreate finds the views and sets the listeners, then calls
 * actualizarPeriodico and actualizarDatos with the inherited receivedData. actualizarDatos fills
 * the player name, the badges and, through actualizaDailyBonus, the bonus panel. onResume first
 * refreshes the badges from cached session values, then again once an index_android.php reply
 * arrives. Server image names are turned into drawables by getImageFromName, which matches them by
 * string hash.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.fmcore.plantillas.HomeFeatureLayout;
import com.valtavo.utils.Database;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen activity; its state is mostly view references looked up once in onCreate, plus the
 * inherited receivedData that the server sent.
 */
public class MainMenu extends CommonActivity {

	TextView tvBases = null;
	TextView tvMiCuenta = null;
	TextView tvPlayer = null;
	TextView tvJugar = null;
	/**
	 * Message button; mensajesSinLeer swaps its background between an on and an off drawable
	 * depending on the unread count.
	 */
	TextView tvMensajes = null;
	/**
	 * Container of the unread-message badge, hidden when the count is zero or less.
	 */
	LinearLayout llNumMsgs = null;
	TextView tvNumMsgs = null;
	/**
	 * Container of the uncollected-facilities badge, hidden when the count is zero or less.
	 */
	LinearLayout llNumInst = null;
	TextView tvNumInst = null;

	LinearLayout llIconEquipo = null;
	LinearLayout llIconClub = null;
	LinearLayout llIconFichajes = null;
	LinearLayout llIconTrabajos = null;
	LinearLayout llIconInstalac = null;
	LinearLayout llIconTienda = null;

	/**
	 * True when the data that opened this screen held a non-null dailyBonus entry.
	 */
	boolean isDailyBonus = false;
	/**
	 * Tracks whether the bonus panel is on screen; set in onCreate and cleared when the Continue
	 * request's reply arrives.
	 */
	boolean dailyBonusShow = false;
	RelativeLayout rlDailyBonus = null;
	TextView botDbTrofeo = null;
	LinearLayout llDailyConseguido = null;
	ImageView ivDbIcono = null;
	TextView tvDbCantidad = null;
	TextView botDbContinue = null;

	/**
	 * Static, so it outlives this activity: it starts true and is cleared once the newspaper has
	 * been shown or when there is no main news item, so later instances skip the overlay unless
	 * something sets it back to true.
	 */
	public static boolean showNewspaper = true;
	LinearLayout llPeriodico = null;
	/**
	 * Post body for the buy button of the limited newspaper item; the click listener reads this
	 * field at click time, so it holds whichever branch of actualizarPeriodico last assigned it.
	 */
	private String newsLimitedPost = "";

	/**
	 * Flat list of pairs: each even index holds the String.hashCode of an image name and the next
	 * index holds its drawable; getImageFromName steps through it two at a time, so the length
	 * must stay even.
	 */
	private int[] db_imagenes = { -1185086749, 
			R.drawable.escudos, -1459506847, 
			R.drawable.socios, -2028756236,
			R.drawable.dinero, -2058625426, 
			R.drawable.experiencia, 
			152482266, 
			R.drawable.fichalibre, -384124183,
			R.drawable.escudos_gig,
			27785831, R.drawable.socios_gig, 
			-1150227846,
			R.drawable.dinero_gig, 
			600496372,
			R.drawable.experiencia_gig, 
			-249077984,
			R.drawable.estimulo8_80, 
			1441142368,
			R.drawable.fichalibre_gig, 
			-1638371143, R.drawable.parcela_gig, 
	 };

	/**
	 * View ids of the nine bonus cups in day order; index 8, the last, is drawn with the special
	 * cup drawables in actualizaDailyBonus.
	 */
	private int[] db_dias = { R.id.db_day1, R.id.db_day2, R.id.db_day3,
			R.id.db_day4, R.id.db_day5, R.id.db_day6, R.id.db_day7,
			R.id.db_day8, R.id.db_day9, };
	/**
	 * Filled in onCreate in the same order as db_dias, so index i here is cup i there.
	 */
	private LinearLayout[] llDbDias = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These screen settings are assigned before super.onCreate; every view lookup below comes
		// after that call.
		currentLayout = R.layout.main_menu;
		currentHelpPage = "ayuda_portada";
		currentConsejero = new int[] { R.string.mou_portada__mou_con_portada_1,
				R.string.mou_portada__mou_con_portada_2,
				R.string.mou_portada__mou_con_portada_3,
				R.string.mou_portada__mou_con_portada_4,
				R.string.mou_portada__mou_con_portada_5 };

		super.onCreate(savedInstanceState);

		// On a 240x320 screen the ad wrapper is hidden to leave room for the menu.
		int res[] = Compatibility.getScreenSize(this);
		if (res[0] == 240 && res[1] == 320) findViewById(R.id.admob_wrapper).setVisibility(View.GONE);

		tvPlayer = (TextView) findViewById(R.id.mm_tv_player);
		llNumInst = (LinearLayout) findViewById(R.id.mm_num_instal_img);
		tvNumInst = (TextView) findViewById(R.id.mm_num_instal_txt);
		llNumMsgs = (LinearLayout) findViewById(R.id.mm_num_msg_img);
		tvNumMsgs = (TextView) findViewById(R.id.mm_num_msg_txt);
		llPeriodico = (LinearLayout) findViewById(R.id.dlg_ll_periodico);
		// The newspaper starts hidden; actualizarPeriodico shows it only when there is news to
		// show.
		llPeriodico.setVisibility(View.GONE);

		tvBases = (TextView) findViewById(R.id.mm_boton_bases);
		tvJugar = (TextView) findViewById(R.id.mm_tv_playgame);

		// inicializaBoton returns the button view, which is cast to its layout type; the last
		// argument is the server page for the target screen, or null for screens opened without
		// one.
		llIconEquipo = (LinearLayout) inicializaBoton(R.id.mm_bot_equipo, R.id.mm_bot_equipo_txt, Equipo.class, null);
		llIconClub = (LinearLayout) inicializaBoton(R.id.mm_bot_club, R.id.mm_bot_club_txt, Club.class, null);
		llIconFichajes = (LinearLayout) inicializaBoton(R.id.mm_bot_fichajes, R.id.mm_bot_fichajes_txt, Fichajes.class, "mercado_android.php");
		// The shop button opens Tienda using the URL at index URL_ESPECIAL of Tienda.Urls.
		llIconTienda = (LinearLayout) inicializaBoton(R.id.mm_bot_tienda, R.id.mm_bot_tienda_txt, Tienda.class, Tienda.Urls[Tienda.URL_ESPECIAL]);

		llIconTrabajos = (LinearLayout) findViewById(R.id.mm_bot_trabajos);
		// Jobs are opened through myStartActivity with FLAG_DONTSHOWDIALOG added to the request
		// flags.
		llIconTrabajos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myStartActivity(Trabajos.class, "trabajos_android.php", Connect_Holder.FLAG_DONTSHOWDIALOG);
			}
		});

		llIconInstalac = (LinearLayout) findViewById(R.id.mm_bot_instalaciones);
		// The click target here is an image inside the facilities button, not the container kept
		// in llIconInstalac.
		ImageView iv = (ImageView) findViewById(R.id.mm_bot_instal_onclick);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myStartActivity(Instalaciones.class,"instalaciones_android.php");
			}
		});
		resizeText(llIconInstalac, R.id.mm_bot_instalaciones_txt);

		tvMensajes = (TextView) findViewById(R.id.mm_bot_mensajes);
		// Passing 0 as the text id, as the code does for this account button.
		tvMiCuenta = (TextView) inicializaBoton(R.id.mm_boton_micuenta, 0, MiCuenta.class, "mi_cuenta_android.php");

		rlDailyBonus = (RelativeLayout) findViewById(R.id.dailybonus_root);
		// One slot per id in db_dias, so the loop below touches exactly nine cups.
		llDbDias = new LinearLayout[db_dias.length];
		for (int i = 0; i < llDbDias.length; i ++) {
			llDbDias[i] = (LinearLayout) findViewById(db_dias[i]);
		}

		tvMensajes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message list intent is handed to the server task with mensajes_android.php,
				// in activity mode, with the server dialog flag set.
				Intent intent = new Intent(me, MensajeList.class);
				intent.putExtra(PARAM_SHOWSERVERDIALOG, true);
				new ConnectToServerAsyncTask().execute(new Connect_Holder(
						"mensajes_android.php", null,
						Connect_Holder.MODE_ACTIVITY, intent, true,
						null));
			}
		});

		tvJugar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(me, JugarPartido.class);
				intent.putExtra(PARAM_SHOWSERVERDIALOG, true);
				// Starting a match sends cambia_juego=1&este_juego=0 with the partidos_android.php
				// request before the JugarPartido intent is used.
				new ConnectToServerAsyncTask().execute(new Connect_Holder(
						"partidos_android.php", "cambia_juego=1&este_juego=0",
						Connect_Holder.MODE_ACTIVITY, intent, true,
						null));
			}
		});

		tvBases.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled so a second tap cannot start a second help screen;
				// onResume enables it again.
				tvBases.setEnabled(false);
				Intent intent = new Intent(me, Ayuda.class);
				intent.putExtra(Ayuda.PARAM_URL, "ayuda_bases");
				myStartActivity(intent);
			}
		});

		rlDailyBonus = (RelativeLayout) findViewById(R.id.dailybonus_root);
		botDbTrofeo = (TextView) findViewById(R.id.db_trofeo);
		botDbContinue = (TextView) findViewById(R.id.db_winbot);
		llDailyConseguido = (LinearLayout) findViewById(R.id.db_win);
		ivDbIcono = (ImageView) findViewById(R.id.db_winicon);
		tvDbCantidad = (TextView) findViewById(R.id.db_wintxt);
		// The bonus panel's visibility comes only from the data that opened the screen; later
		// replies change it through the Continue button.
		isDailyBonus = (receivedData != null && !receivedData.isNull("dailyBonus"));
		if (isDailyBonus) {
			rlDailyBonus.setVisibility(View.VISIBLE);
			dailyBonusShow = true;
		} else {
			rlDailyBonus.setVisibility(View.GONE);
			dailyBonusShow = false;
		}
		botDbTrofeo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Claiming the trophy posts bonus_day=1 to daily_android.php; the runnable redraws
				// the panel with the reply held in receivedData.
				new ConnectToServerAsyncTask().execute(new Connect_Holder("daily_android.php", "bonus_day=1", Connect_Holder.MODE_NORMAL, null, new Runnable() {
					@Override
					public void run() {
						actualizaDailyBonus(receivedData);
					}
				}));
			}
		});
		botDbContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continue reloads index_android.php and hides the panel only when the reply
				// arrives, so the panel stays up if the request never completes.
				new ConnectToServerAsyncTask().execute(new Connect_Holder("index_android.php", null, Connect_Holder.MODE_NORMAL, null, new Runnable() {
					@Override
					public void run() {
						rlDailyBonus.setVisibility(View.GONE);
						dailyBonusShow = false;
					}
				}));
			}
		});
		
		
		// The newspaper is built first, straight from receivedData; actualizarDatos then fills the
		// header, the badges and the bonus panel.
		actualizarPeriodico();
		actualizarDatos(receivedData);
	}

	
	@Override
	protected void onResume() {
		// Null check covers a resume that arrives before onCreate has assigned the field; it
		// undoes the disabling done in the bases click handler.
		if (tvBases != null) tvBases.setEnabled(true);
		// Badges are first drawn from cached session values so they show at once, then redrawn in
		// the runnable below after the server reply.
		mensajesSinLeer();
		instalacionesSinRecoger();
		super.onResume();
		// Request mode is MODE_NORMAL with FLAG_NOSHADOW added; the reply updates the header
		// through actualizarCabecera before the badges are redrawn.
		new ConnectToServerAsyncTask().execute(new Connect_Holder("index_android.php", 
			null, Connect_Holder.MODE_NORMAL + Connect_Holder.FLAG_NOSHADOW, null, new Runnable(){@Override public void run() {
			actualizarCabecera(receivedData);
			mensajesSinLeer();
			instalacionesSinRecoger();
		}}));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, not only Back, closes the newspaper and is consumed while the newspaper is
		// visible and the bonus panel is gone; otherwise the base class handles it.
		boolean estado = false;

		if (llPeriodico.getVisibility()==View.VISIBLE && rlDailyBonus.getVisibility() == View.GONE) {
			llPeriodico.setVisibility(View.GONE);
			estado = true;
		} else {
			estado = super.onKeyDown(keyCode, event);
		}
	    return estado;
	}
	
	@Override
	protected void actualizarDatos(JSONObject data) {
		// A failure while reading the session or drawing the badges is only logged in debuggable
		// builds, so the bonus update and super.actualizarDatos below still run.
		try {
			tvPlayer.setText(Database.db.getVarSession("nombre", ""));
			mensajesSinLeer();
			instalacionesSinRecoger();
		} catch (Exception e){if (Compatibility.debuggable) e.printStackTrace();
		}
		// Only the dailyBonus sub-object is passed on; a missing or JSON-null entry leaves the
		// panel as it was.
		if (data!=null && !data.isNull("dailyBonus")) {
			actualizaDailyBonus(data.optJSONObject("dailyBonus"));
		}
		super.actualizarDatos(data);
	}

	/**
	 * Redraws the bonus panel from one daily object. For example, day_inRow=3 with nine entries in
	 * conseguidos_db gives day=2 and dayCurr=min(2,8)=2; if imagen_db is empty the prize is not
	 * yet claimed, so dayCurr becomes 3 and the fourth cup is lit as the next one to claim.
	 */
	private void actualizaDailyBonus(JSONObject daily) {
		if (daily != null) {
			JSONArray conseguidos = daily.optJSONArray("conseguidos_db");
			// day_inRow counts from 1, so day is a zero-based cup index; a missing value gives 1
			// and therefore day 0.
			int day = daily.optInt("day_inRow", 1) - 1;
			int dayCurr = 0;
			boolean isConseguido = false;
			
			// Clamping to the last entry of conseguidos_db keeps the lit cup within the list sent
			// by the server even when the streak is longer.
			dayCurr = Math.min(day, conseguidos.length()-1);
			// A non-empty imagen_db means today's prize has already been won and the reply
			// describes it.
			isConseguido = !daily.optString("imagen_db", "").equals("");
			// When today's prize is still unclaimed, the highlighted cup is the one after the last
			// day reached.
			if (!isConseguido) dayCurr++;
			
			/*
			 * Datos de cabecera
			 */
			if (!isConseguido) {
				// Unclaimed: show the trophy button and the server's texto_db; the win area stays
				// hidden.
				botDbTrofeo.setVisibility(View.VISIBLE);
				llDailyConseguido.setVisibility(View.GONE);
				((TextView) findViewById(R.id.db_texto)).setText(daily.optString("texto_db"));
			} else {
				botDbTrofeo.setVisibility(View.GONE);
				llDailyConseguido.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.db_texto)).setText(R.string.daily__dai_win_msg);
				// Claimed: the won prize's icon comes from getImageFromName and its amount is
				// formatted after a leading plus sign.
				ivDbIcono.setImageResource(getImageFromName(daily.optString("imagen_db", "")));
				tvDbCantidad.setText("+ "+formatearNumero(daily.optInt("cantidad_db", 0)) + "  ");
			}
			/*
			 * Conseguidos
			 */
			if (day == 0 || day == 9) ((TextView) findViewById(R.id.db_titulo)).setText(daily.optString("titulo_db"));
			else {
				String txt = "";
				// The count is day when claimed and day+1 when not; for day_inRow=3 that shows 2
				// once claimed and 3 before claiming.
				txt += (isConseguido ? day : day+1)+" "+getString(R.string.daily__txtRow_1);
				((TextView) findViewById(R.id.db_titulo)).setText(txt);
			}
			
			
			// Each cup gets its background, then either its revealed prize or a cover.
			for (int i = 0; i < llDbDias.length; i ++) {
				final JSONObject item = conseguidos.optJSONObject(i);
				// Only the last cup uses the special drawables, lit when it is the current one.
				if (i == llDbDias.length-1) llDbDias[i].findViewById(R.id.db_daybg).setBackgroundResource(i == dayCurr ? R.drawable.cup_onfire_special : R.drawable.cup_special);
				else llDbDias[i].findViewById(R.id.db_daybg).setBackgroundResource(i == dayCurr || (i == 0 && (dayCurr < 0)) ? R.drawable.cup_onfire : R.drawable.cup_day);
				if (i == dayCurr) {
					final View parent = llDbDias[i];
					// The scroll waits 100 ms so the cup's left edge and width come from a
					// finished layout; it then puts the current cup two cup widths from the left
					// edge.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							((HorizontalScrollView) findViewById(R.id.db_scroll)).scrollTo(parent.getLeft() - 2*parent.getWidth(), 0);				
						}
					}, 100);
				}
				
				final TextView tv = (TextView) llDbDias[i].findViewById(R.id.idb_cover); 
				// Cups up to and including day that have an entry in conseguidos_db show their
				// icon and amount; all later cups stay covered.
				if (i <= day && item != null) {
					tv.setVisibility(View.GONE);
					llDbDias[i].findViewById(R.id.idb_uncover).setVisibility(View.VISIBLE);
					((ImageView) llDbDias[i].findViewById(R.id.idb_icon)).setImageResource(getImageFromName(item.optString("imagen", "")));
					((TextView) llDbDias[i].findViewById(R.id.idb_text)).setText(item.optString("cantidad", ""));
				} else {
					tv.setVisibility(View.VISIBLE);
					llDbDias[i].findViewById(R.id.idb_uncover).setVisibility(View.GONE);
					// Covered cups at positions 3, 6 and 9 (indices 2, 5, 8) show the special
					// label; others show a question mark.
					if ((i+1) % 3 == 0) tv.setText(R.string.daily__dai_special);
					else tv.setText("?");
				}
			}
		}
	}
	
	private void actualizarPeriodico() {
		// Without receivedData or a noticiaNews object the newspaper is skipped.
		JSONObject news = receivedData == null ? null : receivedData.optJSONObject("noticiaNews");
		// A main news item without imagen_ln also disables the newspaper, so the block below only
		// runs when news is non-null.
		if (news == null || news.isNull("imagen_ln")) {
			showNewspaper = false;
		}
		if (showNewspaper) {
			llPeriodico.setVisibility(View.VISIBLE);

			Compatibility.ScrollView_setScrollbarFadingEnabled((ScrollView)findViewById(R.id.news_scroll), false);
			((TextView) findViewById(R.id.news_fecha)).setText(DateFormat.getDateFormat(context).format(new GregorianCalendar().getTime()));

			// NOTICIA PRINCIPAL
			String aux = news.optString("imagen_ln");
			setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + aux, aux, "periodico/", findViewById(R.id.news_noticia_img));
			aux = news.optString("titulo_ln");
			((TextView) findViewById(R.id.news_noticia_desc)).setText(aux);
			// The headline view is hidden when titulo_ln is empty.
			findViewById(R.id.news_noticia_desc).setVisibility(aux.equals("") ? View.GONE : View.VISIBLE);

			// ITEM DIRECTIVA
			findViewById(R.id.news_limited).setVisibility(View.GONE);
			news = receivedData.optJSONObject("limitadoNews");
			if (news != null && !news.isNull("tabla")) {
				findViewById(R.id.news_limited).setVisibility(View.VISIBLE);
				aux = news.optString("tabla");
				findViewById(R.id.news_le_estimulo).setVisibility(View.GONE);
				findViewById(R.id.news_le_equipamiento).setVisibility(View.GONE);
				findViewById(R.id.news_le_instalacion).setVisibility(View.GONE);
				findViewById(R.id.news_le_jugador).setVisibility(View.GONE);
				if (aux.equals("jugadores_limitados")) {
					findViewById(R.id.news_le_jugador).setVisibility(View.VISIBLE);
					setCaraCamiseta(null, (ImageView) findViewById(R.id.news_le_lm_cara), (ImageView) findViewById(R.id.news_le_jg_camis), news.optInt("posicion"), ""+news.optInt("id"), ""+news.optInt("id_equipo_real"), ""+news.optInt("id_equipo_real"));
					((TextView) findViewById(R.id.news_le_jg_nombre)).setText(news.optString("titulo"));
					((TextView) findViewById(R.id.news_le_jg_atack)).setText(news.optString("ataque"));
					((TextView) findViewById(R.id.news_le_jg_defensa)).setText(news.optString("defensa"));
					
					// Integer division by DAY truncates, so a remaining time of 2.5 DAY shows 2;
					// with no fecha_limited the text shows unidades over total instead.
					if (news.optInt("fecha_limited") > 0) aux = getString(R.string.newspaper__txt_menosde)+" "+(news.optInt("fecha_limited")/DAY)+" "+getString(R.string.comun__dias); 
					else aux = news.optInt("unidades") + " "+getString(R.string.newspaper__txt_de)+" " + news.optInt("total");
					((TextView) findViewById(R.id.news_le_jg_timeunits)).setText(aux);
					((TextView) findViewById(R.id.news_le_jg_botescud)).setText(news.optString("escudos"));
					// Buying the limited player posts its id with tipo=3 to mercado_android.php.
					newsLimitedPost = "jugador="+news.optInt("id")+"&tipo=3";
					findViewById(R.id.news_le_jg_botescud).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new ConnectToServerAsyncTask().execute(new Connect_Holder("mercado_android.php", newsLimitedPost, Connect_Holder.MODE_ACTIVITY, null, true, new Runnable(){@Override public void run() {
								// The purchase reply is read from lastReceivedData: a non-empty
								// msg is shown in a dialog, then lastReceivedData is cleared and
								// the transition closed.
								String msg = lastReceivedData.optString("msg");
								if (!msg.equals("")) showDialog(msg);
								lastReceivedData = null;
								closeTransicion();
							}}));
						}
					});
					
				} else if (aux.equals("directiva_instalaciones")) {
					findViewById(R.id.news_le_instalacion).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.news_le_in_img)).setImageBitmap(null);
					// The facility image is requested with both a .jpg and a .png name for the
					// same view, after the view's old bitmap is cleared.
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + news.optString("imagen") + ".jpg", news.optString("imagen"), "instalaciones/", findViewById(R.id.news_le_in_img));
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone") + news.optString("imagen") + ".png", news.optString("imagen"), "instalaciones/", findViewById(R.id.news_le_in_img));
					((TextView) findViewById(R.id.news_le_in_tit)).setText(news.optString("titulo"));
					((TextView) findViewById(R.id.news_le_in_recibes)).setText(formatearDinero(news.optInt("beneficio"))+" "+ getString(R.string.instalaciones__cada)+" "+news.optString("tiempo_formateado"));
					if (news.optInt("fecha_limited") > 0) aux = getString(R.string.newspaper__txt_menosde)+" "+(news.optInt("fecha_limited")/DAY)+" "+getString(R.string.comun__dias); 
					else aux = news.optInt("unidades") + " "+getString(R.string.newspaper__txt_de)+" " + news.optInt("total");
					((TextView) findViewById(R.id.news_le_in_timeunits)).setText(aux);
					((TextView) findViewById(R.id.news_le_in_botescud)).setText(news.optString("escudos"));
					// Buying the facility posts its categoria and id with comprar=1 to
					// instalaciones_android.php.
					newsLimitedPost = "id_categoria="+news.optInt("categoria")+"&comprar=1&item="+news.optInt("id");
					findViewById(R.id.news_le_in_botescud).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new ConnectToServerAsyncTask().execute(new Connect_Holder("instalaciones_android.php", newsLimitedPost, Connect_Holder.MODE_NORMAL));
						}
					});

				} else if (aux.equals("directiva_equipamiento")) {
					findViewById(R.id.news_le_equipamiento).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.news_le_eq_img)).setImageBitmap(null);
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".jpg", news.optString("imagen"), "tienda/", findViewById(R.id.news_le_eq_img));
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".png", news.optString("imagen"), "tienda/", findViewById(R.id.news_le_eq_img));
					((TextView) findViewById(R.id.news_le_eq_tit)).setText(news.optString("titulo"));
					((TextView) findViewById(R.id.news_le_eq_ataque)).setText("+"+news.optString("ataque"));
					((TextView) findViewById(R.id.news_le_eq_defensa)).setText("+"+news.optString("defensa"));
					// posicion 1 to 4 fully shows one of the four position icons, 5 shows all
					// four, and any other value dims all of them to alpha 60.
					int posicion = news.optInt("posicion");
					((ImageView) findViewById(R.id.news_le_eq_gk)).setAlpha(posicion==1 || posicion==5 ? 255 : 60);
					((ImageView) findViewById(R.id.news_le_eq_df)).setAlpha(posicion==2 || posicion==5 ? 255 : 60);
					((ImageView) findViewById(R.id.news_le_eq_md)).setAlpha(posicion==3 || posicion==5 ? 255 : 60);
					((ImageView) findViewById(R.id.news_le_eq_fw)).setAlpha(posicion==4 || posicion==5 ? 255 : 60);
					
					if (news.optInt("fecha_limited") > 0) aux = getString(R.string.newspaper__txt_menosde)+" "+(news.optInt("fecha_limited")/DAY)+" "+getString(R.string.comun__dias); 
					else aux = news.optInt("unidades") + " "+getString(R.string.newspaper__txt_de)+" " + news.optInt("total");
					((TextView) findViewById(R.id.news_le_eq_time)).setText(aux);
					((TextView) findViewById(R.id.news_le_eq_botescud)).setText(news.optString("escudos"));
					// Equipment and stimulus items share this post body format, but each is sent
					// to its own Tienda URL.
					newsLimitedPost = "envio=1&modo_compra=escudos&vg="+news.optInt("id");
					findViewById(R.id.news_le_eq_botescud).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new ConnectToServerAsyncTask().execute(new Connect_Holder(Tienda.Urls[Tienda.URL_EQUIPAMIENTO], newsLimitedPost, Connect_Holder.MODE_NORMAL, null));
						}
					});

				} else if (aux.equals("directiva_estimulo")) {
					findViewById(R.id.news_le_estimulo).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.news_le_es_img)).setImageBitmap(null);
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".jpg", news.optString("imagen"), "tienda/", findViewById(R.id.news_le_es_img));
					setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".png", news.optString("imagen"), "tienda/", findViewById(R.id.news_le_es_img));
					((TextView) findViewById(R.id.news_le_es_tit)).setText(news.optString("titulo"));
					((TextView) findViewById(R.id.news_le_es_txt)).setText(news.optString("desc"));
					
					if (news.optInt("fecha_limited") > 0) aux = getString(R.string.newspaper__txt_menosde)+" "+(news.optInt("fecha_limited")/DAY)+" "+getString(R.string.comun__dias); 
					else aux = news.optInt("unidades") + " "+getString(R.string.newspaper__txt_de)+" " + news.optInt("total");
					((TextView) findViewById(R.id.news_le_es_timeunits)).setText(aux);
					((TextView) findViewById(R.id.news_le_es_botescud)).setText(news.optString("escudos"));
					newsLimitedPost = "envio=1&modo_compra=escudos&vg="+news.optInt("id");
					findViewById(R.id.news_le_es_botescud).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new ConnectToServerAsyncTask().execute(new Connect_Holder(Tienda.Urls[Tienda.URL_ESTIMULOS], newsLimitedPost, Connect_Holder.MODE_NORMAL, null));
						}
					});
				}
				
			}

			// The featured player block links its shields button to the transfer market screen
			// rather than buying directly.
			if (!receivedData.isNull("destacadoNews")) {
				news = receivedData.optJSONObject("destacadoNews");
				findViewById(R.id.news_jugador).setVisibility(View.VISIBLE);
				setCaraCamiseta(null, (ImageView) findViewById(R.id.news_lm_cara), (ImageView) findViewById(R.id.news_lm_camis), news.optInt("posicion"), ""+news.optInt("id"), ""+news.optInt("id_equipo_real"), ""+news.optInt("id_equipo_real"));
				((TextView) findViewById(R.id.news_lm_nombre)).setText(news.optString("nombre"));
				((TextView) findViewById(R.id.news_lm_atack)).setText(news.optString("ataque"));
				((TextView) findViewById(R.id.news_lm_defensa)).setText(news.optString("defensa"));
				findViewById(R.id.news_lm_escudos).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myStartActivity(Fichajes.class, "mercado_android.php", Connect_Holder.FLAG_DONTSHOWDIALOG);
					}
				});
			}

			// Each tiendaNews entry is inflated into a card; only cards whose tabla is
			// directiva_equipamiento or directiva_estimulo are added to the strip.
			if (!receivedData.isNull("tiendaNews")) {
				JSONArray array = receivedData.optJSONArray("tiendaNews");
				HomeFeatureLayout parent = (HomeFeatureLayout)findViewById(R.id.news_sh_scroll);
				findViewById(R.id.news_shop).setVisibility(View.VISIBLE);
				LayoutInflater inflate = LayoutInflater.from(context);
				for (int i = 0; i < array.length(); i ++) {
					news = array.optJSONObject(i);
					// Inflated without attaching, so a card of an unknown tabla is dropped and
					// never added to parent.
					View view = inflate.inflate(R.layout.item_periodico_tienda, parent, false);
					aux = news.optString("tabla");
					if (aux.equals("directiva_equipamiento")) {
						view.findViewById(R.id.itemnews_le_equipamiento).setVisibility(View.VISIBLE);
						view.findViewById(R.id.itemnews_le_estimulo).setVisibility(View.GONE);
						((ImageView) view.findViewById(R.id.itemsnews_le_eq_img)).setImageBitmap(null);
						setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".png", news.optString("imagen"), "tienda/", view.findViewById(R.id.itemsnews_le_eq_img));
						setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".jpg", news.optString("imagen"), "tienda/", view.findViewById(R.id.itemsnews_le_eq_img));
						((TextView) view.findViewById(R.id.itemnews_le_eq_tit)).setText(news.optString("titulo"));
						((TextView) view.findViewById(R.id.itemnews_le_eq_ataque)).setText("+"+news.optString("ataque"));
						((TextView) view.findViewById(R.id.itemnews_le_eq_defensa)).setText("+"+news.optString("defensa"));
						int posicion = news.optInt("posicion");
						((ImageView) view.findViewById(R.id.itemnews_le_eq_gk)).setAlpha(posicion==1 || posicion==5 ? 255 : 60);
						((ImageView) view.findViewById(R.id.itemnews_le_eq_df)).setAlpha(posicion==2 || posicion==5 ? 255 : 60);
						((ImageView) view.findViewById(R.id.itemnews_le_eq_md)).setAlpha(posicion==3 || posicion==5 ? 255 : 60);
						((ImageView) view.findViewById(R.id.itemnews_le_eq_fw)).setAlpha(posicion==4 || posicion==5 ? 255 : 60);
						// A non-zero coste shows the money button and hides the shields button;
						// with coste 0 only the shields button shows.
						boolean coste = news.optInt("coste")!=0;
						view.findViewById(R.id.itemnews_le_eq_botdinero).setVisibility(coste ? View.VISIBLE : View.GONE);
						view.findViewById(R.id.itemnews_le_eq_botescud).setVisibility(!coste ? View.VISIBLE : View.GONE);
						((TextView) view.findViewById(R.id.itemnews_le_eq_botdinero)).setText(formatearDinero(news.optInt("coste")));
						((TextView) view.findViewById(R.id.itemnews_le_eq_botescud)).setText(news.optString("escudos"));
						// Copied into a final local per card, so each card's buttons post their
						// own item id, unlike the shared newsLimitedPost field.
						final int fid = news.optInt("id");
						view.findViewById(R.id.itemnews_le_eq_botdinero).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Money and shields purchases differ only in modo_compra, dinero
								// or escudos.
								new ConnectToServerAsyncTask().execute(new Connect_Holder(Tienda.Urls[Tienda.URL_EQUIPAMIENTO], "envio=1&modo_compra=dinero&vg="+fid, Connect_Holder.MODE_NORMAL));
							}
						});
						view.findViewById(R.id.itemnews_le_eq_botescud).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new ConnectToServerAsyncTask().execute(new Connect_Holder(Tienda.Urls[Tienda.URL_EQUIPAMIENTO], "envio=1&modo_compra=escudos&vg="+fid, Connect_Holder.MODE_NORMAL));
							}
						});
						parent.addView(view);
					} else if (aux.equals("directiva_estimulo")) {
						view.findViewById(R.id.itemnews_le_estimulo).setVisibility(View.VISIBLE);
						view.findViewById(R.id.itemnews_le_equipamiento).setVisibility(View.GONE);
						((ImageView) view.findViewById(R.id.itemnews_le_es_img)).setImageBitmap(null);
						setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".png", news.optString("imagen"), "tienda/", view.findViewById(R.id.itemnews_le_es_img));
						setImageCache(Database.db.getVarSession("config_cdn_ruta_iphone")+news.optString("imagen")+".jpg", news.optString("imagen"), "tienda/", view.findViewById(R.id.itemnews_le_es_img));
						((TextView) view.findViewById(R.id.itemnews_le_es_tit)).setText(news.optString("titulo"));
						((TextView) view.findViewById(R.id.itemnews_le_es_txt)).setText(news.optString("desc"));
						boolean coste = news.optInt("coste")!=0;
						view.findViewById(R.id.itemnews_le_es_botdinero).setVisibility(coste ? View.VISIBLE : View.GONE);
						view.findViewById(R.id.itemnews_le_es_botescud).setVisibility(!coste ? View.VISIBLE : View.GONE);
						((TextView) view.findViewById(R.id.itemnews_le_es_botdinero)).setText(formatearDinero(news.optInt("coste")));
						((TextView) view.findViewById(R.id.itemnews_le_es_botescud)).setText(news.optString("escudos"));

						final int fid = news.optInt("id");
						view.findViewById(R.id.itemnews_le_es_botdinero).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new ConnectToServerAsyncTask().execute(new Connect_Holder(Tienda.Urls[Tienda.URL_ESTIMULOS], "envio=1&modo_compra=dinero&vg="+fid, Connect_Holder.MODE_NORMAL));
							}
						});
						view.findViewById(R.id.itemnews_le_es_botescud).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new ConnectToServerAsyncTask().execute(new Connect_Holder(Tienda.Urls[Tienda.URL_ESTIMULOS], "envio=1&modo_compra=escudos&vg="+fid, Connect_Holder.MODE_NORMAL));
							}
						});
						parent.addView(view);
					}
				}
			} else {
				// With no tiendaNews the shop section is hidden.
				findViewById(R.id.news_shop).setVisibility(View.GONE);
			}

			findViewById(R.id.news_bot_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The close button only hides the overlay; nothing here shows it again.
					llPeriodico.setVisibility(View.GONE);
				}
			});
			// Cleared after showing, so the newspaper appears once while the static flag stays
			// false.
			showNewspaper = false;
		}
	}

	/**
	 * Reads the unread count from the session variable mensajes_sin_leer; the text false counts as
	 * 0 and any unparsable text leaves 0, since the exception is swallowed.
	 */
	private void mensajesSinLeer() {
		int num = 0;
		try {
			String sNum = Database.db.getVarSession("mensajes_sin_leer", "0");
			num = sNum.equals("false") ? 0 : Integer.parseInt(sNum);
		} catch (Exception e) {if (Compatibility.debuggable) e.printStackTrace();
		}
		// A count of 0 or less hides the badge and uses the off background; for example 3 shows
		// the badge with 3 and the on background.
		llNumMsgs.setVisibility(num <= 0 ? View.GONE : View.VISIBLE);
		tvNumMsgs.setText(""+num);
		tvMensajes.setBackgroundResource(num <= 0 ? R.drawable.botsel_mensajes_off : R.drawable.botsel_mensajes_on);
	}

	/**
	 * Same parsing as mensajesSinLeer, on inst_sin_recoger; only the badge changes, not the button
	 * background.
	 */
	private void instalacionesSinRecoger() {
		int num = 0;
		try {
			String sNum = Database.db.getVarSession("inst_sin_recoger", "0");
			num = sNum.equals("false") ? 0 : Integer.parseInt(sNum);
		} catch (Exception e) {if (Compatibility.debuggable) e.printStackTrace();
		}
		llNumInst.setVisibility(num <= 0 ? View.GONE : View.VISIBLE);
		tvNumInst.setText(""+num);
	}

	/**
	 * Looks up the drawable for a server image name by comparing its String.hashCode with each
	 * even entry of db_imagenes; an unknown name returns 0.
	 */
	private int getImageFromName(String name) {
		int key = name.hashCode(), i = 0;
		for (i = 0; i < db_imagenes.length; i+=2) {
			if (key == db_imagenes[i]) return db_imagenes[i+1];
		}
		return 0;
	}

}
