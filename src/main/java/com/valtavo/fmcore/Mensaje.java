/*
 * Shows one message taken from the data the screen was opened with: sender, date, title and body.
 * The delete button posts the message id to mensajes_eliminar_android.php and closes the screen
 * once the request finishes; it is shown only for messages whose sender id is not 1.
 */
package com.valtavo.fmcore;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;

import org.json.JSONObject;

public class Mensaje extends CommonActivity{

	TextView tvRemitente=null;
	TextView tvFecha=null;
	TextView tvTitulo=null;
	TextView tvTexto=null;
	TextView botEliminar=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentLayout=R.layout.mensaje;
		super.onCreate(savedInstanceState);

		tvRemitente=(TextView)findViewById(R.id.msg_remitente);
		tvFecha=(TextView)findViewById(R.id.msg_fecha);
		tvTitulo=(TextView)findViewById(R.id.msg_titulo);
		tvTexto=(TextView)findViewById(R.id.msg_mensaje);
		botEliminar=(TextView)findViewById(R.id.msg_bot_borrar);
		// A message without an id sends -1.
		botEliminar.setOnClickListener(new OnClickListener(){ @Override public void onClick(View v) {
			(new ConnectToServerAsyncTask()).execute(new Connect_Holder(
					"mensajes_eliminar_android.php",
					"id_mensajes="+receivedData.optInt("id", -1)
					, Connect_Holder.MODE_NORMAL, null, null,
					new Runnable(){@Override public void run() {
						myFinish();
					}}));
		}});

		// The info button has no use on this screen.
		ivBotonInfo.setVisibility(View.GONE);

		actualizarDatos(receivedData);
	}

	@Override
	protected void actualizarDatos(JSONObject data){
		if(data!=null){
			// A missing sender id counts as 1, so the delete button stays hidden.
			int id_remitente = data.optInt("id_remitente", 1);
			tvRemitente.setText(getString(R.string.mensajes__remitente)+":   "+data.optString("remitente"));
			tvFecha.setText(data.optString("fecha"));
			tvTitulo.setText(data.optString("titulo"));
			tvTexto.setText(data.optString("desc"));
			botEliminar.setVisibility(id_remitente==1?View.GONE:View.VISIBLE);
		}
		// Called after the fields are filled, and also when data is null.
		super.actualizarDatos(data);
	}


}
