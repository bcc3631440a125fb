/*
 * Runs one job on the server and shows the outcome. onCreate reads the job id, hides the result
 * panel, starts a frame animation and sends "trabajo=<id>" to the server, so job 12 sends
 * "trabajo=12". The request's Runnable ends the animation, fills the message and rewards from
 * receivedData, then shows the panel. The accept button closes the activity and passes back the
 * "estado" value from the reply.
 */
package com.valtavo.fmcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;

import org.json.JSONObject;

public class TrabajosDlg extends CommonActivity
{
	public static final String PARAM_JOBID = "trabajo";
	/**
	 * Used both as the key read from the server reply and as the key of the result extra.
	 */
	public static final String PARAM_BACK_ESTADO = "estado";

	private static final int[] imgAnim =
	{
		R.drawable.trabajos01,
		R.drawable.trabajos02,
	};
	
	ImageView ivAnim = null;
	TextView tvMsg = null;	
	TextView tvExper = null;
	TextView tvDinero = null;
	TextView botAceptar = null;
	LinearLayout llPanel = null;
	LinearLayout llConseguido = null;
	LinearLayout llExper = null;
	LinearLayout llDinero = null;
	
	/**
	 * Saved in onSaveInstanceState so that a recreated activity sends the same job.
	 */
	private int trabajo_id = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		currentLayout=R.layout.trabajos_dlg;
		super.onCreate(savedInstanceState);
		
		// On a first start the job id comes from the intent extras, later from the saved state; a
		// missing id sends job 0.
		if(savedInstanceState == null)
		{
			savedInstanceState = getIntent().getExtras();
		}
		if(savedInstanceState != null)
		{
			trabajo_id = savedInstanceState.getInt(PARAM_JOBID);
		}
		
		ivAnim = (ImageView)findViewById(R.id.anim);
		tvMsg = (TextView)findViewById(R.id.jobdlg_msg);
		tvExper = (TextView)findViewById(R.id.jobdlg_experiencia);
		tvDinero = (TextView)findViewById(R.id.jobdlg_dinero);
		botAceptar = (TextView)findViewById(R.id.jobdlg_bot_aceptar);
		llPanel = (LinearLayout)findViewById(R.id.jobdlg_panel);
		llConseguido = (LinearLayout)findViewById(R.id.jobdlg_conseguido);
		llExper = (LinearLayout)findViewById(R.id.jobdlg_ll_experiencia);
		llDinero = (LinearLayout)findViewById(R.id.jobdlg_ll_dinero);
		
		tvMsg.setText("");
		llPanel.setVisibility(View.GONE);

		startImgAnim(ivAnim, imgAnim, 125, true);
		
		botAceptar.setOnClickListener(new View.OnClickListener()
		{ @Override public void onClick(View v) { 
			// An estado of 1 finishes with RESULT_OK, and anything else, including a missing key,
			// finishes with RESULT_CANCELED. The value itself goes back in the extra.
			int estado = receivedData.optInt(PARAM_BACK_ESTADO);
			Intent intent = new Intent();
		    intent.putExtra(PARAM_BACK_ESTADO, estado);
		    myFinish(estado == 1 ? RESULT_OK : RESULT_CANCELED, intent);
		}});
		
		new ConnectToServerAsyncTask().execute(
				new Connect_Holder("trabajos_realizar_android.php", "trabajo=" + trabajo_id, Connect_Holder.MODE_NORMAL, null, true,
						new Runnable()
						{public void run()
				{
			        // The failure image and a hidden reward block are the defaults. They are kept
			        // when the reply is null or has no "beneficios" object.
			        llConseguido.setVisibility(View.INVISIBLE);

			        endImgAnim(R.drawable.nc_ko);
									            
					if(receivedData != null)
					{
						tvMsg.setText(receivedData.optString("error_txt"));
							
				        JSONObject jo = receivedData.optJSONObject("trabajos");
					    if(jo != null && !jo.isNull("beneficios"))
					    {
					    	jo = jo.optJSONObject("beneficios");
					        if(jo != null)
					        {
					        	llConseguido.setVisibility(View.VISIBLE);
					            // isNull is true for a missing key as well as for a JSON null, so
					            // either one hides the row.
					            llExper.setVisibility(jo.isNull("experiencia") ? View.GONE : View.VISIBLE);
					            tvExper.setText(jo.optString("experiencia"));
					            llDinero.setVisibility(jo.isNull("capital") ? View.GONE : View.VISIBLE);
				            	tvDinero.setText(jo.optString("capital"));
				            	
				        		endImgAnim(R.drawable.trabajo_ok);
					        }
					    }
					}
					
					// The panel is shown whatever the outcome, after the message and rewards have
					// been set.
					llPanel.setVisibility(View.VISIBLE);
				}}
        ));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(PARAM_JOBID, trabajo_id);
		super.onSaveInstanceState(outState);
	}
}
