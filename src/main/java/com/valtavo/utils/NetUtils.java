/*
 * Static helpers for HTTP calls that return the response body as a byte array, or null. doConnect
 * sends a GET, or a form POST when post is non-null, and completes relative paths with
 * CommonActivity.gameURL. It retries only when no response code is received, and gunzips the body
 * when it is gzip data. sendFile posts a file with optional headers through the Apache HttpClient
 * and returns the reply body. readUncompressAll fills a buffer of a given size from a stream.
 */
package com.valtavo.utils;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetUtils {
    /**
     * Calls with intentos 0, 1 and 2 make a request; the third retry returns null at once.
     */
    private static final int MAX_INTENTOS = 3;
	private static final String TAG = "#NETUTILS#";
	/**
	 * Realiza una conexión con una url y devuelve el contenido. Si existe
	 * post enviará el contenido del post en el cuerpo de la petición
	 * 
	 */
	public static byte[] doConnect(String aurl,String post) {
		return doConnect(aurl,post,0);
	}
	
	public static byte[] doConnect(String aurl,String post,int intentos) {
		
		if(intentos>=MAX_INTENTOS) return null;
		
		byte[] fileBin=null;
		System.setProperty("http.keepAlive", "false");
		URLConnection urlConn = null;
		byte[] buff = new byte[16384];
		
		try {

			DataInputStream dis;
			ByteArrayOutputStream baos=null;
			// Any URL not starting with http is taken as a path on CommonActivity.gameURL; retries
			// receive the prefixed value, so the prefix is added only once.
			if (!aurl.startsWith("http")) aurl = CommonActivity.gameURL + aurl;
			
			URL url  = new URL(aurl);
            urlConn = url.openConnection();
            urlConn.setRequestProperty("User-Agent", "FromTheBench Client");
            urlConn.setRequestProperty("Connection", "close");
            urlConn.setConnectTimeout(10000);
            urlConn.setReadTimeout(15000);

            if(post!=null){
	        	// setDoOutput(true) makes HttpURLConnection send the request as a POST with a
	        	// body; writing to the output stream already opens the connection, so the later
	        	// connect changes nothing.
	        	urlConn.setDoOutput(true);
	        	urlConn.setRequestProperty("METHOD", "POST");
	        	urlConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	        	OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
	        	wr.write(post);
	        	wr.flush();
	        	wr.close();
            }

            urlConn.connect();
            if (Compatibility.debuggable) CommonActivity.myLog(TAG, "responseCode: " + ((HttpURLConnection)urlConn).getResponseCode());

            // -1 means no valid HTTP response, so the same call is repeated with the attempt count
            // raised; any other non-200 code leaves fileBin null.
            if(((HttpURLConnection)urlConn).getResponseCode()==-1) return doConnect(aurl,post,intentos+1);
            if(((HttpURLConnection)urlConn).getResponseCode()==HttpURLConnection.HTTP_OK){
	            
				baos=new ByteArrayOutputStream(8192);				
            	dis=new DataInputStream(urlConn.getInputStream());
	        	int bytesRead=0;
	        	
	        	// Reads until the stream ends, holding the whole body in memory.
	        	while((bytesRead=dis.read(buff,0,buff.length))>0){
	        		baos.write(buff,0,bytesRead);
	        	}
	        	fileBin=baos.toByteArray();
				dis.close();
				baos.close();
				
				//GUNZIP
				try{dis=new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(baos.toByteArray())));
					baos=new ByteArrayOutputStream(0);
		        	bytesRead=0;
		        	
		        	while((bytesRead=dis.read(buff,0,buff.length))>0){
		        		baos.write(buff,0,bytesRead);
		        	}
		        	fileBin=baos.toByteArray();
		        } catch(Exception e){}
		        dis.close();
	            if (Compatibility.debuggable) CommonActivity.myLog(TAG,new String(fileBin));
            }
        } catch (Exception e) {
        	if(Compatibility.debuggable) e.printStackTrace();
    		// Reads the error body to drain it; buff then holds only its last chunk, which is what
    		// gets logged. A null connection or missing error stream is silently ignored.
    		try {
    			InputStream es = ((HttpURLConnection)urlConn).getErrorStream();
    			while (es.read(buff) > 0);
    			es.close();
	            if (Compatibility.debuggable) CommonActivity.myLog(TAG,"Error: "+ new String(buff));
    		} catch (Exception ex) {}
        }
    	return fileBin;
	}
	
	public static byte[] sendFile(String aurl, File file, String mime, HashMap<String, String> header) {
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpEntity resEntity;
		httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		byte[] ret=null;
		
		try { 
            HttpPost httppost = new HttpPost(aurl);
            InputStream is = null;
            
            if (file!=null) {
            	// Without a mime type the file is sent as application/octet-stream; with a null
            	// file the POST has no body.
            	String mimetype=(mime==null)?"application/octet-stream":mime;
            	FileEntity fentity = new FileEntity(file, mimetype);
            	httppost.setEntity(fentity);
            }
            
            if(header!=null) {
  		      	Iterator<Map.Entry<String, String>> iter = header.entrySet().iterator();
  		      	while (iter.hasNext()) {
  		      		Map.Entry<String, String> entry = iter.next();
  		      		httppost.addHeader(entry.getKey(), entry.getValue());
  		      	}
            }
            
            HttpResponse response = httpclient.execute(httppost); 
            resEntity = response.getEntity();
            
            if (resEntity != null) {
            	is=resEntity.getContent();
            	// The body is read to its end, whether or not Content-Length gives its size; ret is
            	// set only once the whole body has arrived.
            	ByteArrayOutputStream body = new ByteArrayOutputStream();
            	byte[] buff = new byte[8192];
            	int read=0;
            	while ((read=is.read(buff))>0) {
            		body.write(buff,0,read);
            	}
            	ret = body.toByteArray();
            	is.close();
            	resEntity.consumeContent();
            }  
                      
        } catch (Exception e) {
        }
        // Runs after success and after a swallowed exception alike; in the exception case ret is
        // null.
        httpclient.getConnectionManager().shutdown();
        
        return ret;
	}
	
	/**
	 * Returns an array of exactly headerSize bytes. Example: headerSize 10 and a 6-byte stream
	 * give 6 read bytes followed by 4 zeros, with no count returned; a negative size throws inside
	 * the try, and null comes back.
	 */
	public byte[] readUncompressAll(InputStream is, int headerSize) {
		byte[] fileBin=null;
		int pos=0;
		int read=0;
		
		try {
            fileBin=new byte[headerSize];
            // The loop ends when the array is full, because a read of zero bytes returns 0, or
            // when the stream ends and read returns -1.
            while ((read=is.read(fileBin,pos,(fileBin.length-pos)))>0) {
            	pos+=read;
            }
		} catch (Exception e) {}
		
		return fileBin;
	}
	
}
