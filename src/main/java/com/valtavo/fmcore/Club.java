/*
 * Club menu screen that sets its layout and help page, then binds four icons to the members, bank,
 * ranking and prizes activities through inicializaBoton.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.valtavo.fmcore.plantillas.CommonActivity;

public class Club extends CommonActivity {
	
	
	LinearLayout llIconSocios  = null;
	LinearLayout llIconBanco   = null;
	LinearLayout llIconRanking = null;
	LinearLayout llIconPremios = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    //Inicializamos los datos del CommonActivity
	    currentLayout = R.layout.club;
	    currentHelpPage = "ayuda_club";
	    
		super.onCreate(savedInstanceState);

		// Each call passes the icon's layout id, its label id, the activity class to open and the
		// server script paired with it.
		llIconSocios  = (LinearLayout) inicializaBoton(R.id.cl_bot_socios, R.id.cl_bot_socios_txt, Socios.class, "socios_android.php");
		llIconBanco   = (LinearLayout) inicializaBoton(R.id.cl_bot_banco, R.id.cl_bot_banco_txt, Banco.class, "banco_android.php");
		llIconRanking = (LinearLayout) inicializaBoton(R.id.cl_bot_ranking, R.id.cl_bot_ranking_txt, Ranking.class, "ranking_android.php");
		llIconPremios = (LinearLayout) inicializaBoton(R.id.cl_bot_premios, R.id.cl_bot_premios_txt, Premios.class, "premios_android.php");
	}// onCreate
}
