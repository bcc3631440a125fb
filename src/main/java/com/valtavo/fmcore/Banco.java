/*
 * Bank screen that moves money between the user's available budget and the bank. Balances reach it
 * either from the activity's received data through actualizarDatos or from session variables
 * through actualizarCabecera. Both paths store them in en_banco and en_presupuesto and write them
 * to the two balance views. The deposit and withdraw buttons check the typed amount against those
 * fields locally, and only then post to banco_android.php with botonesRunAfter, which clears both
 * inputs. Focus listeners keep only one input filled at a time and scroll to the section being
 * edited.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import org.json.JSONObject;

public class Banco extends CommonActivity{

    /**
     * Cached balances used for the checks done on this device: en_banco caps withdrawals and
     * en_presupuesto caps deposits.
     */
    int en_banco;
    int en_presupuesto;

    ScrollView scroll = null;
    EditText etIngresar = null;
    TextView botIngresar = null;
    
    EditText etRetirar = null;
    TextView botRetirar = null;
    
    TextView tvDineroBanco  = null;
    TextView tvDineroDispo   = null;
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    //Inicializamos los datos del CommonActivity
	    currentLayout = R.layout.banco;
	    currentHelpPage = "ayuda_banco";
	    currentConsejero = new int[] { R.string.mou_banco__mou_con_banco_1 };
	    
		// The screen settings above are assigned before this call, and every findViewById lookup
		// comes after it.
		super.onCreate(savedInstanceState);

		//Cogemos las referencias
		scroll = (ScrollView) findViewById(R.id.bnk_scroll);
		etIngresar = (EditText) findViewById(R.id.bnk_et_ingresar);
		botIngresar = (TextView) findViewById(R.id.bnk_bot_ingresar);
		etRetirar = (EditText) findViewById(R.id.bnk_et_retirar);
		botRetirar = (TextView) findViewById(R.id.bnk_bot_retirar);
		
		tvDineroBanco = (TextView) findViewById(R.id.bnk_tv_enbanco);
		tvDineroDispo = (TextView) findViewById(R.id.bnk_tv_disponible);
		
		//Inicializamos los botones
		botIngresar.setOnClickListener(ingresarListener);
		botRetirar.setOnClickListener(retirarListener);
		
		// Focusing either field empties the other, so only one amount is pending at a time. On
		// gaining or losing focus, a scroll to the top, where the deposit section is, is posted on
		// handler to run 100 ms later.
		etIngresar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    etRetirar.setText(null);
                }
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        scroll.smoothScrollTo(0, 0);
                    }
                    
                }, 100L);
            }
        });
		
		// Mirror of the deposit listener: it clears the deposit field and scrolls to the top of
		// bnk_ll_sacar, whose offset is read only when the delayed task runs.
		etRetirar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    etIngresar.setText(null);
                }
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        scroll.smoothScrollTo(0, ((LinearLayout) findViewById(R.id.bnk_ll_sacar)).getTop());
                    }
                }, 100L);
            }
        });

		//Inicializamos datos
		actualizarDatos(receivedData);
	}// onCreate

	
	/**
	 * Moving focus to llContent takes it off both fields, so a field that had focus fires its
	 * listener and posts its delayed scroll.
	 */
	public void limpiarEditTexts(){
		etIngresar.setText(null);
		etRetirar.setText(null);
		llContent.requestFocus();
	}//limpiarEditTexts
	
    private View.OnClickListener ingresarListener = new View.OnClickListener() {
        public void onClick(View v) {
            me.hideSoftKeyboard(v);
            // MAX_VALUE is the fallback when parsing fails, for example on "12a" or a number
            // beyond int range, so the amount exceeds any budget and the no-money message is
            // shown. An empty field becomes 0.
            int cantidad = Integer.MAX_VALUE;
            try {
                String cad = etIngresar.getText().toString();
                if (cad == null || cad.equals(""))
                	cad = "0";
                cantidad = Integer.parseInt(cad);
            } catch (Exception e) {}

            // The checks run in order. With en_presupuesto at 5000, an input of 6000 reports
            // insufficient funds with $$$ replaced by the formatted amount, 500 reports the 1000
            // minimum, and 2000 is sent as mete=2000.
            if (cantidad > en_presupuesto) { // Comprobamos si tiene dinero
                String txt = getString(R.string.banco__MSG_KO_NO_PASTA);
                txt = txt.replace("$$$", formatearNumero(cantidad));
                showDialog(txt);
            } else if (cantidad < 1000) { // Comprobamos si es menos de 1000
                String txt = getString(R.string.banco__MSG_KO_MENOS_1000);
                showDialog(txt);
            } else { // Mandamos el ingreso al servidor
            	String post = "ingreso=1&mete=" + cantidad;
            	new ConnectToServerAsyncTask().execute(
            			new Connect_Holder("banco_android.php", post, Connect_Holder.MODE_NORMAL, null, botonesRunAfter)
            	);
            }
        }
    };
    
    private View.OnClickListener retirarListener = new View.OnClickListener() {
        public void onClick(View v) {
            me.hideSoftKeyboard(v);
            // Same fallback as for deposits. With a non-negative bank balance, a negative input
            // such as -5 passes the balance check and is rejected by the <= 0 branch, as is the 0
            // that an empty field produces.
            int cantidad = Integer.MAX_VALUE;
            try {
                String cad = etRetirar.getText().toString();
                if (cad == null || cad.equals(""))
                	cad = "0";
                cantidad = Integer.parseInt(cad);
            } catch (Exception e) {}

            if (cantidad > en_banco) { // Comprobamos si tiene dinero en el banco
                String txt = getString(R.string.banco__MSG_KO_NO_PASTA_BANCO);
                txt = txt.replace("$$$", formatearNumero(cantidad));
                showDialog(txt);
            } else if (cantidad <= 0) { // Comprobamos que la cantidad sea positiva
                String txt = getString(R.string.banco__MSG_KO_NO_FORMATO);
                showDialog(txt);
            } else { // Mandamos la retirada al servidor
            	String post = "retirar=1&saca=" + cantidad;
            	new ConnectToServerAsyncTask().execute(
            			new Connect_Holder("banco_android.php", post, Connect_Holder.MODE_NORMAL, null, botonesRunAfter)
            	);
            }
        }
    };
    
    private Runnable botonesRunAfter = new Runnable() {
        
        @Override
        public void run() {
            limpiarEditTexts();
        }
    };
	
	@Override
	protected void actualizarDatos(JSONObject data) {
		// With null data, the balances already stored are redrawn unchanged.
		if(data != null) {
			en_banco = data.optInt("en_banco");
			en_presupuesto = data.optInt("en_presupuesto");
		}
		tvDineroBanco.setText(formatearDinero(en_banco));
		tvDineroDispo.setText(formatearDinero(en_presupuesto));
		
		super.actualizarDatos(data);
	}


    /**
     * Permite actualizar los elementos de la cabecera, ponemos todos manualmente de primeras
     */
    //--------------------------------------------------------------------------------
    @Override
    protected void actualizarCabecera(JSONObject data) {
        super.actualizarCabecera(data);
        try {
            // Session values default to "0". A parse failure leaves the remaining balance as it
            // was. The views stay null until onCreate looks them up after super.onCreate, which is
            // why they are checked.
            en_banco = Integer.parseInt(Database.db.getVarSession("banco", "0"));
            en_presupuesto   = Integer.parseInt(Database.db.getVarSession("presupuesto_actual_usuario", "0"));            
        } catch (Exception e) {}
        if (tvDineroBanco != null) tvDineroBanco.setText(formatearDinero(en_banco));
        if (tvDineroDispo != null) tvDineroDispo.setText(formatearDinero(en_presupuesto));
    }//actualizarCabecera
}
