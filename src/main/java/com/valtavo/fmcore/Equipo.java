/*
 * Team menu whose four buttons are each set up by inicializaBoton with a target activity and a
 * server script, opening FichaEquipo, Plantilla, Alineacion and Entrenamiento.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.valtavo.fmcore.plantillas.CommonActivity;

public class Equipo extends CommonActivity {

	LinearLayout llIconEquipo = null;
	LinearLayout llIconPlantilla = null;
	LinearLayout llIconAlineacion = null;
	LinearLayout llIconFisico = null;
	
	// ********************************************************************************************
	// onCreate
	// ********************************************************************************************
	public void onCreate(Bundle savedInstanceState) {
		currentLayout = R.layout.equipo;
		currentHelpPage = "ayuda_equipo";
		super.onCreate(savedInstanceState);

		// Each returned view is cast to LinearLayout, so every button id must name a LinearLayout
		// in the equipo layout or the cast throws ClassCastException.
		llIconEquipo = (LinearLayout)inicializaBoton(R.id.eq_bot_convocatoria, R.id.eq_bot_convocatoria_txt, FichaEquipo.class, "ficha_equipo_android.php");
		llIconPlantilla = (LinearLayout)inicializaBoton(R.id.eq_bot_plantilla, R.id.eq_bot_plantilla_txt, Plantilla.class, "plantilla_android.php");
		llIconAlineacion = (LinearLayout)inicializaBoton(R.id.eq_bot_alineacion, R.id.eq_bot_alineacion_txt, Alineacion.class, "alineacion_android.php");
		llIconFisico = (LinearLayout)inicializaBoton(R.id.eq_bot_fisico, R.id.eq_bot_fisico_txt, Entrenamiento.class, "plantilla2_android.php");
	}
}
