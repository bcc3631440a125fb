/*
 * Fetches one help page in the background and shows it as HTML text. onCreate builds the screen
 * without a title bar, wires the close button and starts LoadPageAsyncTask with the "url" extra
 * plus "_android.php". The task shows the progress view on the main thread, runs
 * NetUtils.doConnect off it, then hides the progress view and fills the text view. A null result
 * shows the connection-timeout string in place of the page.
 */
package com.valtavo.fmcore;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.valtavo.utils.NetUtils;

/**
 * Pantalla de ayuda: muestra la pagina del servidor de juego que nombra el extra "url".
 */
public class Ayuda extends Activity {

    /**
     * Holds a page name without its suffix; for example "ayuda_bases" is requested as
     * "ayuda_bases_android.php".
     */
    public static final String PARAM_URL = "url";

    TextView tvContent = null;
    View vProgress = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ayuda);

        tvContent = (TextView) findViewById(R.id.hlp_content);
        vProgress = findViewById(R.id.hlp_progress);

        findViewById(R.id.hlp_bot_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        new LoadPageAsyncTask().execute(getIntent().getStringExtra(PARAM_URL) + "_android.php");
    }

    private class LoadPageAsyncTask extends AsyncTask<String, Void, byte[]> {
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the spinner is
            // visible before the request starts.
            vProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected byte[] doInBackground(String... params) {
            // Relative pages are resolved against the game server's address.
            return NetUtils.doConnect(params[0], null);
        }

        @Override
        protected void onPostExecute(byte[] page) {
            vProgress.setVisibility(View.GONE);
            tvContent.setText(page == null ? getText(R.string.error__connection_timeout) : Html.fromHtml(new String(page)));
        }
    }
}
