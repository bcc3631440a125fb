/*
 * Shows a help overlay with no title bar, using the alineacion2dlg layout, and finishes the
 * activity when its close button is tapped.
 */
package com.valtavo.fmcore;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

/**
 * Ayuda superpuesta de Alineacion2; su boton la cierra.
 */
public class Alineacion2Dlg extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because asking for a window
        // feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alineacion2dlg);

        findViewById(R.id.alidlg_bot_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
