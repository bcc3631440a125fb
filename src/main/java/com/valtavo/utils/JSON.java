package com.valtavo.utils;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;

import java.net.URLDecoder;

import org.json.JSONObject;

public class JSON {

	private static final String TAG = "#JSON#";
	
	public static JSONObject parse(String data) {

		JSONObject retParse = null;
		if(data!=null) {
			try {
				if (data.equals("")) retParse = new JSONObject("{}");
				else retParse = new JSONObject(data);
			}catch(Exception e){
				if(Compatibility.debuggable) e.printStackTrace();
			}
		}
		// Null input returns null and an empty string gives an empty object.
		return retParse;
	}
	
	public static JSONObject connect(String aurl) {
		return connect(aurl,null);
	}

	/**
	 * Para enviar un POST facilitar el formato de los datos como si fuera una 
	 * url, por ejemplo "param1=data1&param2=data2". Para realizar un "GET" solo
	 * tenemos que poner a null el parámetro post de la función
	 */
	public static JSONObject connect(String aurl,String post) {
		CommonActivity.myLog(TAG,"URL:"+aurl+" POST:"+(post!=null?URLDecoder.decode(post):null));
		
		JSONObject retConnect=null;
		byte[] bufConnect=null;
		try {

			bufConnect=NetUtils.doConnect(aurl, post);
			if (bufConnect!=null) {
				String data=new String(bufConnect);
				bufConnect=null;
				retConnect = parse(data);
				// Output is indented by 4 spaces for logging only; a parse failure leaves
				// retConnect null, and the resulting exception is caught below.
				if(Compatibility.debuggable) CommonActivity.myLog(TAG,retConnect.toString(4));
			}

		} catch (Exception e) {
			if(Compatibility.debuggable) e.printStackTrace();
		} catch (OutOfMemoryError ofm) {
			if(Compatibility.debuggable) ofm.printStackTrace();
			retConnect=null;
			System.gc();
		}
		
		return retConnect;
		
	}

}
