/*
 * Renders the result of a played match from the JSON in receivedData and lets the user flip
 * between both teams' line-ups, swap the line-up for an event summary, share, replay the same
 * opponent or return to the match list. onCreate binds views and listeners, then calls
 * setActiveTabImages and actualizarDatos, which together are the single render path. onNewIntent,
 * the tab clicks, the popup's Continue button and a RESULT_OK from the replay screen all re-run
 * that path. actualizarDatos reads the "general" block for score, rewards and the event summary,
 * and "equipo1" or "equipo2" for the line-up, bench and equipment. Which team block it reads
 * depends on tabOn, so setActiveTabImages must run before each render.
 */
package com.valtavo.fmcore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.FileUtils;
import com.valtavo.utils.JSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JugarResultado extends CommonActivity {
	
	/**
	 * Request code passed to myStartActivity when replaying. onActivityResult matches it to pick
	 * up the new result.
	 */
	public static final int			REQCODE_JUG_OTRO			= 1906812577;
	/**
	 * Extra key under which the replay screen returns the new result as a JSON string.
	 * onActivityResult parses it into receivedData.
	 */
	public static final String		PARAM_RESULT				= "json_result";
	
	TextView						jres_titulo, jres_gdinero, jres_gexp;
	TextView						jres_bot_fb, jres_bot_jug_otro, jres_bot_otro_adv;
	TextView						jres_tab1, jres_tab2;
	ImageView						jres_escudo1, jres_escudo2;
	TextView						jres_marcador;
	ImageView						jres_iv_masinfo,jres_iv_menosinfo;
	TextView						jres_ataque, jres_defensa;
	TextView						jres_fisico, jres_socios;
	/**
	 * jres_sv_resumen wraps the event summary and jres_ll_plantilla the line-up. The more-info and
	 * less-info animations swap these two panels.
	 */
	LinearLayout					jres_ll_equipam, jres_ll_resumen, jres_sv_resumen;
	LinearLayout					jres_ll_plantilla, dlg_ll_hasganado;
	RelativeLayout					dlg_ll_subirnivel;
	
	/**
	 * Copied from the "general" block on every render.
	 */
	private int						id_juego, id_usuario2;
	
	/**
	 * Parallel arrays, one row per position. The container, shirt image and name IDs at the same
	 * index form one slot, and populateAlineacion walks them by index, so the three arrays of a
	 * row must keep equal lengths.
	 */
	private final int[]				porteros				= {R.id.ali_ll_f1j1};
	private final int[]				defensas				= {R.id.ali_ll_f2j1, R.id.ali_ll_f2j2, R.id.ali_ll_f2j3, R.id.ali_ll_f2j4, R.id.ali_ll_f2j5};
	private final int[]				medios					= {R.id.ali_ll_f3j1, R.id.ali_ll_f3j2, R.id.ali_ll_f3j3, R.id.ali_ll_f3j4, R.id.ali_ll_f3j5};
	private final int[]				delanteros				= {R.id.ali_ll_f4j1, R.id.ali_ll_f4j2, R.id.ali_ll_f4j3};
	private final int[]				banquillo				= {R.id.ali_ll_bj1, R.id.ali_ll_bj2, R.id.ali_ll_bj3, R.id.ali_ll_bj4, R.id.ali_ll_bj5, R.id.ali_ll_bj6};
	private final int[]				porterosTxt				= {R.id.ali_tv_f1j1};
	private final int[]				defensasTxt				= {R.id.ali_tv_f2j1, R.id.ali_tv_f2j2, R.id.ali_tv_f2j3, R.id.ali_tv_f2j4, R.id.ali_tv_f2j5};
	private final int[]				mediosTxt				= {R.id.ali_tv_f3j1, R.id.ali_tv_f3j2, R.id.ali_tv_f3j3, R.id.ali_tv_f3j4, R.id.ali_tv_f3j5};
	private final int[]				delanterosTxt			= {R.id.ali_tv_f4j1, R.id.ali_tv_f4j2, R.id.ali_tv_f4j3};
	private final int[]				banquilloTxt			= {R.id.ali_tv_bj1, R.id.ali_tv_bj2, R.id.ali_tv_bj3, R.id.ali_tv_bj4, R.id.ali_tv_bj5, R.id.ali_tv_bj6};
	private final int[]				porterosImg				= {R.id.ali_iv_f1j1};
	private final int[]				defensasImg				= {R.id.ali_iv_f2j1, R.id.ali_iv_f2j2, R.id.ali_iv_f2j3, R.id.ali_iv_f2j4, R.id.ali_iv_f2j5};
	private final int[]				mediosImg				= {R.id.ali_iv_f3j1, R.id.ali_iv_f3j2, R.id.ali_iv_f3j3, R.id.ali_iv_f3j4, R.id.ali_iv_f3j5};
	private final int[]				delanterosImg			= {R.id.ali_iv_f4j1, R.id.ali_iv_f4j2, R.id.ali_iv_f4j3};
	private final int[]				banquilloImg			= {R.id.ali_iv_bj1, R.id.ali_iv_bj2, R.id.ali_iv_bj3, R.id.ali_iv_bj4, R.id.ali_iv_bj5, R.id.ali_iv_bj6};
	/**
	 * These three-entry tables are indexed by match_state. Entries 0, 1 and 2 pair with the draw,
	 * win and lose resources. resultImg2 reuses the win image for a draw.
	 */
	private final int[]				resultImg				= {R.drawable.matchyoudraw, R.drawable.matchyouwin, R.drawable.matchyoulose};
	private final int[]				resultImg2				= {R.drawable.youwin, R.drawable.youwin, R.drawable.youlose};
	private final int[]				resultText				= {R.string.publicaciones__has_empatado, R.string.publicaciones__has_ganado, R.string.publicaciones__has_perdido};
	private final int[]				resultText2				= {R.string.enfrentamientos__has_empatado, R.string.enfrentamientos__has_ganado, R.string.enfrentamientos__has_perdido};
	/**
	 * Text colour for the popup title, same index as resultImg.
	 */
	private final int[]				resultCol				= {Color.BLUE, Color.GREEN, Color.RED};

	// Hash of the image name, drawable
	private int[]			imagenes_subirnivel		= { -384124183, R.drawable.escudos_gig, 27785831, R.drawable.socios_gig,
														-1150227846, R.drawable.dinero_gig, 600496372, R.drawable.experiencia_gig, 
														-249077984, R.drawable.estimulo8_80, 1441142368, R.drawable.fichalibre_gig,
														-1638371143, R.drawable.parcela_gig };
	
	/**
	 * Set to 1 for the first team and 2 for the second. actualizarDatos appends it to keys such as
	 * "media_at" and "equipo" to pick that team's data.
	 */
	private int						tabOn					= 1;
	/**
	 * True while the summary panel replaces the line-up. The toggles set it, and every reset path
	 * clears it.
	 */
	private boolean					masInfo					= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base-class fields are assigned before super.onCreate, and all findViewById calls
		// come after it. Keep this order when adding views.
		currentLayout = R.layout.jugar_resultado;
		currentHelpPage = "ayuda_partidos2";
		currentConsejero = new int[] { R.string.mou_partidos__mou_con_partidos_1 };
		super.onCreate(savedInstanceState);
		// receivedData is expected to be already filled in by CommonActivity.
		tabOn = 1;
		masInfo = false;

		jres_titulo = (TextView) findViewById(R.id.jres_titulo);
		jres_gdinero = (TextView) findViewById(R.id.jres_gdinero);
		jres_gexp = (TextView) findViewById(R.id.jres_gexp);
		jres_bot_fb = (TextView) findViewById(R.id.jres_bot_fb);
		jres_bot_jug_otro = (TextView) findViewById(R.id.jres_bot_jug_otro);
		jres_bot_otro_adv = (TextView) findViewById(R.id.jres_bot_otro_adv);
		jres_tab1 = (TextView) findViewById(R.id.jres_tab1);
		jres_tab2 = (TextView) findViewById(R.id.jres_tab2);
		jres_escudo1 = (ImageView) findViewById(R.id.jres_escudo1);
		jres_escudo2 = (ImageView) findViewById(R.id.jres_escudo2);
		jres_marcador = (TextView) findViewById(R.id.jres_marcador);
		jres_iv_masinfo = (ImageView) findViewById(R.id.jres_iv_masinfo);
		jres_iv_menosinfo = (ImageView) findViewById(R.id.jres_iv_menosinfo);
		jres_ataque = (TextView) findViewById(R.id.jres_ataque);
		jres_defensa = (TextView) findViewById(R.id.jres_defensa);
		jres_fisico = (TextView) findViewById(R.id.jres_fisico);
		jres_socios = (TextView) findViewById(R.id.jres_socios);
		jres_ll_equipam = (LinearLayout) findViewById(R.id.jres_ll_equipam);
		jres_ll_resumen = (LinearLayout) findViewById(R.id.jres_ll_resumen);
		jres_sv_resumen = (LinearLayout) findViewById(R.id.jres_sv_resumen);
		jres_ll_plantilla = (LinearLayout) findViewById(R.id.jres_ll_plantilla);
		dlg_ll_subirnivel = (RelativeLayout) findViewById(R.id.ll_subirnivel);
		dlg_ll_hasganado = (LinearLayout) findViewById(R.id.ll_hasganado);

		// Shares the match to Facebook using tit_fb, desc_fb and img_fb from the current result.
		// The image URL is the session CDN prefix followed by img_fb.
		jres_bot_fb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				publishFacebook(" ", //caption
						Database.db.getVarSession("config_facebook_aplication", null), //applicationName
						receivedData.optString("tit_fb"), //title
						receivedData.optString("desc_fb"), //message
						" ",  //link
						Database.db.getVarSession("config_cdn_ruta_iphone") + receivedData.optString("img_fb")); //bitmap
			}
		});
		// Replays against the same opponent through JugarProcesando, passing the opponent and game
		// ids from "general". Nothing happens if that block is missing. NO_HISTORY keeps the
		// processing screen out of the back stack, and the new result comes back through
		// onActivityResult.
		jres_bot_jug_otro.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject data = receivedData.optJSONObject("general");
				if (data != null) {
					Intent i = new Intent(context, JugarProcesando.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					i.putExtra(JugarProcesando.PARAM_FROMRESULT, true);
					i.putExtra(JugarProcesando.PARAM_JUGID, data.optInt("id_usuario2"));
					i.putExtra(JugarProcesando.PARAM_JUEGO, data.optInt("juego"));
					myStartActivity(i, REQCODE_JUG_OTRO);
				}
			}
		});
		jres_bot_otro_adv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// CLEAR_TOP reuses a JugarPartido already in the task and removes the screens
				// above it, this one included.
				Intent intent = new Intent(context, JugarPartido.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
				// The intent opens once the server call finishes, with the back animation.
				// The slide transition is applied right away rather than after the response.
				new ConnectToServerAsyncTask().execute(new Connect_Holder("partidos_android.php", null, 
						Connect_Holder.MODE_ACTIVITY + Connect_Holder.FLAG_ANIMATIONBACK, intent)); 	
				
				Compatibility.Activity_overridePendingTransition(me, R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		// Selecting a tab updates tabOn first, then re-renders. The re-render also puts the
		// line-up back in place of the summary.
		jres_tab1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setActiveTabImages(1);
				actualizarDatos(receivedData);
			}
		});
		jres_tab2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setActiveTabImages(2);
				actualizarDatos(receivedData);
			}
		});
		// Disabling the button first stops a second tap from starting a parallel chain. The
		// line-up fades out with masinfo_out. Once that finishes, the summary becomes visible and
		// fades in with masinfo_in. Only then does the less-info icon appear and accept taps.
		// Meanwhile this icon slides out and is set to GONE.
		jres_iv_masinfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				masInfo = true;
				jres_iv_masinfo.setClickable(false);
				Animation aniB = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
				aniB.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						jres_iv_masinfo.setVisibility(View.GONE);
					}
				});
				// This overrides whatever duration the slide_out_right resource defines.
				aniB.setDuration(400);
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.masinfo_out);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						jres_ll_plantilla.setVisibility(View.GONE);
						// The inner animation starts only from the outer onAnimationEnd, which
						// keeps the two panels from showing at once.
						Animation anim = AnimationUtils.loadAnimation(context, R.anim.masinfo_in);
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								jres_sv_resumen.setVisibility(View.VISIBLE);
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								jres_iv_menosinfo.setVisibility(View.VISIBLE);
								jres_iv_menosinfo.setClickable(true);
							}
						});
						jres_sv_resumen.startAnimation(anim);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				jres_ll_plantilla.startAnimation(anim);
				jres_iv_masinfo.startAnimation(aniB);
			}
		});
		// Mirror of the more-info chain: the summary fades out, the line-up fades back in, and the
		// more-info icon is restored at the end.
		jres_iv_menosinfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				masInfo = false;
				jres_iv_menosinfo.setClickable(false);
				Animation aniB = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
				aniB.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						jres_iv_menosinfo.setVisibility(View.GONE);
					}
				});
				// Matches the 400 ms used by the opposite toggle.
				aniB.setDuration(400);
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.masinfo_out);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						jres_sv_resumen.setVisibility(View.GONE);
						Animation anim = AnimationUtils.loadAnimation(context, R.anim.masinfo_in);
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								jres_ll_plantilla.setVisibility(View.VISIBLE);
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								jres_iv_masinfo.setVisibility(View.VISIBLE);
								jres_iv_masinfo.setClickable(true);
							}
						});
						jres_ll_plantilla.startAnimation(anim);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				jres_sv_resumen.startAnimation(anim);
				jres_iv_menosinfo.startAnimation(aniB);
			}
		});
		
		setActiveTabImages(tabOn);
		actualizarDatos(receivedData);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		tabOn = 1;
		setActiveTabImages(tabOn);
		masInfo = false;
		actualizarDatos(receivedData);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case Activity.RESULT_OK: {
				switch (requestCode) {
					case REQCODE_JUG_OTRO: {
						Bundle b = data.getExtras();
						tabOn = 1;
						setActiveTabImages(tabOn);
						masInfo = false;
						if (b != null) {
							// When the extras bundle is missing, receivedData is left unchanged
							// and nothing is re-rendered. The tab and masInfo are still reset.
							receivedData = JSON.parse(b.getString(PARAM_RESULT));
							actualizarDatos(receivedData);
						}
						break;
					}
				}
				break;
			}
		}
	}

	private void setActiveTabImages(int tab) {
		// The selected tab gets the "on" background and is raised. The score and both crests are
		// then raised above it so the tab does not cover them. The other tab gets the "off"
		// background.
		if (tab == 1) {
			jres_tab1.setBackgroundResource(R.drawable.pestanya1);
			jres_tab1.bringToFront();
			jres_marcador.bringToFront();
			jres_escudo1.bringToFront();
			jres_escudo2.bringToFront();
			jres_tab2.setBackgroundResource(R.drawable.pestanya2_2);
		} else {
			jres_tab2.setBackgroundResource(R.drawable.pestanya2);
			jres_tab2.bringToFront();
			jres_marcador.bringToFront();
			jres_escudo1.bringToFront();
			jres_escudo2.bringToFront();
			jres_tab1.setBackgroundResource(R.drawable.pestanya1_2);
		}
		// Set last. actualizarDatos reads tabOn, so callers invoke this method before rendering.
		tabOn = tab;
	}

	@Override
	protected void actualizarDatos(JSONObject root) {
		if (root != null) {
			// The popups show when the key is missing or equal to 1. The popup block stores 0 at
			// its end.
			boolean showPopups = receivedData.optInt("JR_showPopups", 1) == 1; // Para que solo salga en el primer acceso
			int match_state = receivedData.optInt("match_state", 0);
			// Every render starts from the line-up view with the more-info icon active.
			jres_iv_masinfo.setVisibility(View.VISIBLE);
			jres_iv_masinfo.setClickable(true);
			jres_ll_plantilla.setVisibility(View.VISIBLE);
			jres_iv_menosinfo.setVisibility(View.GONE);
			jres_sv_resumen.setVisibility(View.GONE);
			
			// The share button needs a Facebook login and a match_state of 1. INVISIBLE keeps its
			// space in the layout.
			jres_bot_fb.setVisibility((Database.db.getVarSessionInt("login_fb", 0) == 1) && (match_state == 1) ? View.VISIBLE : View.INVISIBLE);
			dlg_ll_hasganado.setVisibility(showPopups ? View.VISIBLE : View.GONE);
			dlg_ll_subirnivel.setVisibility(View.GONE);
			
			JSONObject data = root.optJSONObject("general");
			if (data == null) {
				// An empty object lets every optX call below fall back to its default.
				try { data = new JSONObject("{}"); } catch (JSONException e) { }
			}
			int equipoPropio = Database.db.getVarSessionInt("config_equipo_master", 0);
			int equipoRival = data.optInt("equipo_rival", 0);
			int goles1 = data.optInt("goles1", 0);
			int goles2 = data.optInt("goles2", 0);
			id_usuario2 = data.optInt("id_usuario2");
			id_juego = data.optInt("juego");
			
			// Used as an index into three-entry tables, so match_state must be 0, 1 or 2.
			int result = receivedData.optInt("match_state");
			jres_titulo.setText(resultText2[result]);
			jres_titulo.setBackgroundResource(resultImg2[result]);
			// The sign comes from the score. For example, 2-2 gives "+" and 1-3 gives "-".
			jres_gdinero.setText( (goles1>=goles2 ? "+" : "-") + formatearDinero(data.optInt("cantidad", 0)));
			jres_gexp.setText("+" + data.optString("experiencia", "0"));
			
			jres_tab1.setText(data.optString("nom_equipo1"));
			jres_tab2.setText(data.optString("nom_equipo2"));
			
			// The first crest always shows the session's own team from config_equipo_master, not a
			// value from the result.
			jres_escudo1.setImageResource(getEquipImage(equipoPropio, EQUIP_LOGOFR1));
			jres_escudo2.setImageResource(getEquipImage(equipoRival, EQUIP_LOGOFR2));
			jres_marcador.setText(goles1 + " - " + goles2);
			
			LayoutInflater inflate = LayoutInflater.from(context);
			JSONArray array = data.optJSONArray("resumen");
			JSONObject item;
			View view;
			// Cleared first so re-renders don't duplicate rows. Each event becomes one row, and
			// equipo == 1 shows it in the "me" column, otherwise in the "you" column.
			jres_ll_resumen.removeAllViews();
			if(array!=null) {
				try {
					for (int i = 0; i < array.length(); i++) {
						item = array.optJSONObject(i);
						
						// jres_ll_equipam is passed only to supply layout params. With
						// attachToRoot false, the row is added to jres_ll_resumen instead.
						view = inflate.inflate(R.layout.item_result_resumen, jres_ll_equipam, false);
						int equipo = item.optInt("equipo");
						((TextView) view.findViewById(R.id.irs_nombre)).setText(item.optString("nom_jugador"));
						
						view.findViewById(R.id.irs_ll_me).setVisibility(equipo==1 ?  View.VISIBLE : View.INVISIBLE);
						view.findViewById(R.id.irs_ll_you).setVisibility(equipo!=1 ?  View.VISIBLE : View.INVISIBLE);
						
						// The time is written to both columns, and only the visible one shows. For
						// example, minuto 37 yields the partidos__minp text, a space, then 37'.
						String time = getString(R.string.partidos__minp) + " " + item.optInt("minuto") + "'";
						((TextView)view.findViewById(R.id.irs_time1)).setText(time);
						((TextView)view.findViewById(R.id.irs_time2)).setText(time);
						
						jres_ll_resumen.addView(view);
					}
				} catch (Exception e) {
					if (Compatibility.debuggable) { e.printStackTrace(); }
				}
			}
			// The keys carry the tab suffix, so tab 2 reads media_at2 and vg_ataque2.
			jres_ataque.setText(data.optString("media_at"+tabOn) + " " + data.optString("vg_ataque"+tabOn));
			jres_defensa.setText(data.optString("media_df"+tabOn) + " " + data.optString("vg_defensa"+tabOn));
			jres_fisico.setText(data.optString("media_ef"+tabOn) + "%");
			jres_socios.setText(data.optString("socios"+tabOn));

			// Selects "equipo1" or "equipo2" according to the active tab.
			JSONObject equipo = root.optJSONObject("equipo"+tabOn);
			JSONObject alinea = equipo.optJSONObject("alineacion");
			// Shirts belong to the tab's team. visit is true only when both teams are the same and
			// the second tab is active, which lets getCamisetaResultado draw the second side
			// differently.
			int equip = tabOn==1? equipoPropio : equipoRival;
			boolean visit = equipoPropio == equipoRival && tabOn == 2;
			// Only the goalkeeper row passes porter as true.
			populateAlineacion (alinea, "porteros", equip, visit, true, porteros, porterosImg, porterosTxt);
			populateAlineacion (alinea, "defensas", equip, visit, false, defensas, defensasImg, defensasTxt);
			populateAlineacion (alinea, "medios", equip, visit, false, medios, mediosImg, mediosTxt);
			populateAlineacion (alinea, "delanteros", equip, visit, false, delanteros , delanterosImg, delanterosTxt);

			// Bench slots beyond the server's list are hidden with GONE and shown again when a
			// later refresh fills them. The same holds in populateAlineacion.
			array = equipo.optJSONArray("banquillo");
			String camiseta;
			try {
				if (array == null) { array = new JSONArray(); }
				int size = array.length();
				for (int i = 0; i < banquillo.length; i++) {
					item = array.optJSONObject(i);
					if (i<size) {
						// A bench player gets the keeper shirt when posicion is 1. With no
						// posicion the default of 2 gives the field shirt. sustituido is passed
						// unchanged here, whereas populateAlineacion passes it doubled.
						camiseta = "camisetas/" + getCamisetaResultado(equip, visit, (item.optInt("posicion", 2) == 1), item.optInt("sustituido", 0));
						// Pongo nombre y camiseta
						findViewById(banquillo[i]).setVisibility(View.VISIBLE);
						((TextView) findViewById(banquilloTxt[i])).setText(item.optString("nombre"));
						((ImageView) findViewById(banquilloImg[i]))
								.setImageBitmap(FileUtils.readAssetBitmap(context, camiseta));
					} else {
						findViewById(banquillo[i]).setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {
				if (Compatibility.debuggable) { ex.printStackTrace(); }
			}

			// Equipment rows are rebuilt from the tab's "VG" array. If VG is absent,
			// array.length() throws and the catch leaves the list empty.
			jres_ll_equipam.removeAllViews();
			array = equipo.optJSONArray("VG");
			try {
				String cdn;
				// Images come from the session CDN for the first tab or when both teams are the
				// same, otherwise from CDN_RIVAL in the result.
				if (tabOn == 1 || equipoPropio == equipoRival) {
					cdn = Database.db.getVarSession("config_cdn_ruta_iphone");
				} else {
					cdn = receivedData.optString("CDN_RIVAL");
				}
				for (int i = 0; i < array.length(); i++) {
					item = (JSONObject) array.get(i);
					view = inflate.inflate(R.layout.item_result_equipamiento, jres_ll_equipam, false);
					String filename = item.optString("imagen");
					// Fetches cdn + imagen + ".jpg", using the bare name as the cache key under
					// "tienda/".
					setImageCache(cdn+filename+".jpg", filename, "tienda/", ((ImageView) view.findViewById(R.id.ifee_iv_img)));
					((TextView) view.findViewById(R.id.ifee_nombre)).setText(item.optString("nombre"));
					((TextView) view.findViewById(R.id.ifee_eq_atck)).setText("+" + item.optString("ataque"));
					((TextView) view.findViewById(R.id.ifee_eq_def)).setText("+" + item.optString("defensa"));
	
					// Positions 1 to 4 highlight one player icon. Position 5 highlights all four.
					// Unlit icons get alpha 70 out of 255.
					int pos = item.optInt("posicion");
					((ImageView) view.findViewById(R.id.ifee_eq_jug1_gk)).setAlpha((pos == 1 || pos == 5 ? 255 : 70));
					((ImageView) view.findViewById(R.id.ifee_eq_jug2_df)).setAlpha((pos == 2 || pos == 5 ? 255 : 70));
					((ImageView) view.findViewById(R.id.ifee_eq_jug3_md)).setAlpha((pos == 3 || pos == 5 ? 255 : 70));
					((ImageView) view.findViewById(R.id.ifee_eq_jug4_fw)).setAlpha((pos == 4 || pos == 5 ? 255 : 70));
	
					jres_ll_equipam.addView(view);
				}
			} catch(Exception ex) {
				if (Compatibility.debuggable) { ex.printStackTrace(); }
			}
			
			// Win and level-up popups. They are built only on the first render of a result.
			if (showPopups) {
				// The level-up dialog appears only when fake_session is present and not JSON null.
				if ((receivedData != null) && (!receivedData.isNull("fake_session"))) {
					JSONObject fake = receivedData.optJSONObject("fake_session");
					
					dlg_ll_subirnivel.setVisibility(View.VISIBLE);
					String sube_nivel_img = fake.optString("sube_nivel_img", "");
					String sube_nivel_txt = fake.optString("sube_nivel_txt", "");
					String sube_nivel2_img = fake.optString("sube_nivel2_img", "");
					String sube_nivel2_txt = fake.optString("sube_nivel2_txt", "");
					TextView lvlup_bot_facebook = (TextView) findViewById(R.id.lvlup_bot_facebook);
					TextView lvlup_bot_skip = (TextView) findViewById(R.id.lvlup_bot_skip);
					((TextView) findViewById(R.id.lvlup_hassubido)).setText(getString(R.string.comun__MSG_FB_nivel) + " " + cab_level);
					// Each reward row is hidden when its image name is empty.
					findViewById(R.id.lvlup_ll_conseguido).setVisibility(sube_nivel2_img.equals("") ? View.GONE : View.VISIBLE);
					((ImageView) findViewById(R.id.lvlup_iv_conseguido)).setImageResource(getImageFromName(sube_nivel2_img));
					((TextView) findViewById(R.id.lvlup_tv_conseguido)).setText("+"+sube_nivel2_txt);
					findViewById(R.id.lvlup_ll_desbloqueo).setVisibility(sube_nivel_img.equals("") ? View.GONE : View.VISIBLE);
					// setImageCache gets two folder names here, where the equipment rows pass a
					// single folder.
					setImageCache(
							Database.db.getVarSession("config_cdn_ruta_iphone") + sube_nivel_img,
							sube_nivel_img, new String[] {"tienda", "instalaciones"},
							((ImageView) findViewById(R.id.lvlup_iv_desbloqueo)));
					((TextView) findViewById(R.id.lvlup_tv_desbloqueo)).setText(sube_nivel_txt);
					
					lvlup_bot_facebook.setVisibility((Database.db.getVarSessionInt("login_fb", 0) == 1) ? View.VISIBLE : View.GONE);
					lvlup_bot_facebook.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							publishFacebook(" ", //caption
									Database.db.getVarSession("config_facebook_aplication", null), //applicationName
									getString(R.string.publicaciones__tit_user_level_up), //title
									getString(R.string.publicaciones__des_user_level_up).replace("$$$", "" + cab_level), //message
									" ",  //link
									Database.db.getVarSession("config_cdn_ruta_iphone") + "muro_nivel.png"); //bitmap
						}
					});
					// Skip hides only the level-up dialog. The result dialog beneath it stays
					// open.
					lvlup_bot_skip.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg_ll_subirnivel.setVisibility(View.GONE);
						}
					});
				}
				
				// The result dialog's title image, text and colour all come from the match_state
				// tables.
				TextView tv = (TextView) findViewById(R.id.jpro_imagen);
				tv.setBackgroundResource(resultImg[match_state]);
				tv.setText(resultText[match_state]);
				tv.setTextColor(resultCol[match_state]);
				
				((ImageView) findViewById(R.id.jpro_logoeq1)).setImageResource(getEquipImage(equipoPropio, EQUIP_LOGOFR1));
				((TextView) findViewById(R.id.jpro_nameeq1)).setText(data.optString("nom_equipo1"));
				((TextView) findViewById(R.id.jpro_goleseq1)).setText(data.optString("goles1"));
				((ImageView) findViewById(R.id.jpro_logoeq2)).setImageResource(getEquipImage(equipoRival, EQUIP_LOGOFR1));
				((TextView) findViewById(R.id.jpro_nameeq2)).setText(data.optString("nom_equipo2"));
				((TextView) findViewById(R.id.jpro_goleseq2)).setText(data.optString("goles2"));
				
				// Experience and money turn red for a loss (match_state 2).
				int num = data.optInt("experiencia");
				tv = (TextView) findViewById(R.id.jpro_exp_ganada);
				tv.setText("+ " + num);
				tv.setTextColor(match_state == 2 ? Color.RED : Color.WHITE);
				
				num = data.optInt("cantidad", 0);
				tv = (TextView) findViewById(R.id.jpro_dinero_ganado);
				// Unlike the header, the sign here follows match_state. For example, state 2 gives
				// "-" even if goles1 >= goles2.
				tv.setText((match_state == 2 ? "-" : "+") + formatearDinero(num));
				tv.setTextColor(match_state == 2 ? Color.RED : Color.WHITE);
				
				TextView botContinue = (TextView) findViewById(R.id.jpro_bot_skip);
				TextView botShareFb = (TextView) findViewById(R.id.jpro_bot_facebook);
				
				botShareFb.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						publishFacebook(" ", //caption
								Database.db.getVarSession("config_facebook_aplication", null), //applicationName
								receivedData.optString("tit_fb"), //title
								receivedData.optString("desc_fb"), //message
								" ",  //link
								Database.db.getVarSession("config_cdn_ruta_iphone") + receivedData.optString("img_fb")); //bitmap
					}
				});
				
				// Continue closes the dialog and re-renders. By then JR_showPopups is 0, so the
				// re-render sets the dialog to GONE and skips this block.
				botContinue.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg_ll_hasganado.setVisibility(View.GONE);
						masInfo = false;
						jres_iv_masinfo.setVisibility(View.VISIBLE);
						jres_iv_masinfo.setClickable(true);
						jres_iv_menosinfo.setVisibility(View.GONE);
						jres_iv_menosinfo.setClickable(false);
						actualizarDatos(receivedData);
					}
				});
				
				botShareFb.setVisibility((Database.db.getVarSessionInt("login_fb", 0) == 1) && (match_state == 1) ? View.VISIBLE : View.GONE);
				
				// Storing the flag in receivedData keeps the popups from returning on tab
				// switches, onNewIntent or Continue. A failing put is ignored.
				try { receivedData.put("JR_showPopups", 0); }  catch (Exception ex) { }
			}
		}
	}

	/**
	 * This fills and shows up to llArray.length slots from root[tag] and hides the rest. Any
	 * exception, including a null root, silently leaves the slots as they were.
	 */
	private void populateAlineacion (JSONObject root, String tag, int equip, boolean visit, boolean porter, int[] llArray, int[] ivArray, int[] tvArray) {
		JSONArray array;
		try {
			// A null root throws here, and the catch below leaves the slots unchanged.
			array = root.optJSONArray(tag);
			if (array == null) {
				array = new JSONArray();
			}
			int size = array.length();
			for (int i = 0; i < llArray.length; i++) {
				if (i < size) {
					// A non-object element causes a ClassCastException, which stops filling at
					// that slot.
					JSONObject jug = (JSONObject) array.get(i);
					// sustituido is doubled before getCamisetaResultado, so 1 becomes 2 and 0
					// stays 0.
					String filename = "camisetas/" + getCamisetaResultado(equip, visit, porter, jug.optInt("sustituido") * 2);
					
					findViewById(llArray[i]).setVisibility(View.VISIBLE);
					((TextView) findViewById(tvArray[i])).setText(jug.optString("nombre"));
					((ImageView) findViewById(ivArray[i])).setImageBitmap(FileUtils.readAssetBitmap(context, filename));
				} else {
					// Unused slots are set to GONE, and a later render with more players shows
					// them again.
					findViewById(llArray[i]).setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
		}
	}

	
	private int getImageFromName (String name) {
		// Keys sit at even indices and drawables at the following odd index. The method compares
		// name.hashCode() against each key and returns the paired drawable, or 0 when none
		// matches.
		int image = 0;
		for (int i=0; i<imagenes_subirnivel.length; i+=2) {
			if (name.hashCode() == imagenes_subirnivel[i]) {
				image = imagenes_subirnivel[i+1];
				break;
			}
		}
		return image;
	}
}
