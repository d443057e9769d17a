package com.veltaZo.ePNMobile.base.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.veltaZo.ePNMobile.base.Globals;

import info.guardianproject.netcipher.NetCipher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Synchronous form POST over HTTPS. An optional Handler receives state changes and errors. An
 * instance runs one post at a time.
 */
public class ePNHttpPost {
	// Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_POSTING = 1;    // we're posting data
    public static final int STATE_RECEIVING = 2;  // we're receiving
    // Message types sent from the ePNHttpPost Handler
    public static final int MESSAGE_STATE_CHANGE = 0;
    public static final int MESSAGE_ERROR = 1;
    // Message Error Type
    public static final int ERR_STATE = 0;
    public static final int ERR_POST = 1;
	protected String sURL;
	protected List<NameValuePair> myParams;
	
	protected Logger myLogger;
	
	protected Handler mHandler;
	private int mState;
	
	//http response header info and the response data
	private String contentType = "";
	private int contentLength; //in bytes
	private byte[] contentRaw; //raw response body
	private String contentString; //response body as text
	
	//if debug is true, then the logcat will show debug info.
	private boolean debug = false;
	//The timeout in milliseconds. Default 50,000ms (50 seconds).
	public int timeout = 50000;
	
	public ePNHttpPost(String u){
		//Constructor for making http posts without a handler
		//just use myHttpPost.post() to send data and get a response string - synchronous!
		//use myHttpPost.getContentString()
		
		sURL = u;
		myLogger = Globals.myLogger;
		myParams = new ArrayList<NameValuePair>();
	}
	
	public ePNHttpPost(String u, Handler Hndlr){
		//Constructor for making http posts with a handler for callback functions
		//use myHttpPost.getContentString() in the callback after receiving a
		//status change msg with MESSAGE_STATE_CHANGE and STATE_NONE
		//use myHttpPost.getState() to check the state of the object.
		//Then use myHttpPost.getContentType() to ensure its the right type
		//And if thats right, use myHttpPost.getContentString or getContentBytes()
		//to retrieve the data
		
		sURL = u;
		mHandler = Hndlr;
		myLogger = Globals.myLogger;
		myParams = new ArrayList<NameValuePair>();
	}
	
	public void setTimeout(int timeout){
		this.timeout = timeout;
	}
	
	public void addParam(String key, String val){
		myParams.add(new BasicNameValuePair(key, val));
	}
	
	public void addParam(String key, CharSequence val){
		myParams.add(new BasicNameValuePair(key, val.toString()));
	}
	
	public void setHandler(Handler h){
		mHandler = h;
	}
	
	/**
	 * Each change is logged and, when a handler is set, sent as MESSAGE_STATE_CHANGE with the new
	 * state in arg1.
	 */
	private void setState(int newState) {
        mState = newState;
        myLogger.logString("ePNHttpPost.setState (" + newState + ")");
        if (mHandler != null){
        	mHandler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
        }
    }
	
	public int getState(){
		return mState;
	}
	
	public void debug(){
		Log.i("URL",sURL);
		String key;
		String value;
		for(int i=0; i<myParams.size(); i++){
			NameValuePair nvp = myParams.get(i);
			key = nvp.getName();
			value = nvp.getValue();
			Log.i("Param "+i,key+" : "+value);
		}
	}
	
	public String post(){
		//If the callback functions are being used, then return value is unimportant. Just use
		//getContentString(), getState(), getContentType() and get Contentbytes() in the
		//callback to get the httpResponse data.
		
		//If handler isnt being used, then use getContentString() to retrieve the Response text
		//if the http response was == text/* mime
		
		if(debug){
			debug();
		}
		
		String RetVal = "";

		HttpsURLConnection urlConn = null;
		UrlEncodedFormEntity myEntity;
		BufferedReader reader;
		StringBuffer content;
		String line;
		
		DataOutputStream wr; //output stream
		InputStream is; //input stream
		
		myLogger.logString("ePNHttpPost: post() called");
		// A post already running on this instance makes this call return "" and report ERR_STATE
		// instead of starting a second request.
		if (mState != STATE_NONE){
			if (mHandler != null){
            	Message msg = mHandler.obtainMessage(MESSAGE_ERROR);
            	Bundle bundle = new Bundle();
            	bundle.putString("errMsg", "Invalid State for Posting");
            	bundle.putInt("errType", ERR_STATE);
            	msg.setData(bundle);
            	mHandler.sendMessage(msg);
            }
			myLogger.logString("ePNHttpPost.post State Err (" + mState + ")");
			return "";
		} else {
			setState(STATE_POSTING);
		}
		
		try {
			URL url = new URL(sURL);
			myEntity = new UrlEncodedFormEntity(myParams);
			
			urlConn = NetCipher.getHttpsURLConnection(url);

			urlConn.setRequestMethod("POST");

			// Headers
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");   
			// Taken from the entity so it matches the bytes written below.
			urlConn.setRequestProperty("Content-Length", Long.toString(myEntity.getContentLength()));  
			urlConn.setRequestProperty("User-Agent", "ePNMobile Android 4.1.7");
			
			// Send POST output.
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
	       
			// Other Settings
			urlConn.setUseCaches(false);
			urlConn.setAllowUserInteraction(false);            
	       
			// Set Timeout
			urlConn.setConnectTimeout(timeout);
			// The same timeout bounds both connecting and each read.
			urlConn.setReadTimeout(timeout);
	       
			urlConn.connect();
	       
			// Write Data
			reader = new BufferedReader(new InputStreamReader(myEntity.getContent()), 4800);
			content = new StringBuffer();
			while ((line = reader.readLine()) != null){
				content.append(line);
			}
			
			// readLine drops line breaks, but url-encoded form data holds none, so the body is
			// unchanged. writeBytes keeps only the low byte of each char, which holds for the
			// ASCII that url-encoding produces.
			wr  = new DataOutputStream(urlConn.getOutputStream());
			wr.writeBytes(content.toString());
			wr.flush();
			wr.close();
			
			setState(STATE_RECEIVING);
			myLogger.logString("ePNHttPost.post: RESPONSE CODE:" + Integer.toString(urlConn.getResponseCode()));
			// Non-200 bodies come from the error stream, so the server's error text is still
			// returned.
			if (urlConn.getResponseCode()==HttpURLConnection.HTTP_OK){
				is = urlConn.getInputStream();
			} else {
				//If it is unsuccessful...
				//Could have an HTTPS error or something like a 404!
				is = urlConn.getErrorStream();
			}	
			
			contentType = (urlConn.getContentType() != null) ? urlConn.getContentType().toLowerCase() : "";
			contentLength = urlConn.getContentLength();
			
			myLogger.logString("ePNHttPost.post: Content-Type: " + contentType);
			myLogger.logString("ePNHttPost.post: Content-Length: " + contentLength);
		    
			
			// -1 means the length is unknown, so the buffer starts at 256 bytes and grows.
			contentLength = (contentLength != -1) ? contentLength: 256;
			ByteBuffer alldata = ByteBuffer.allocate(contentLength);
			
			int numbytes = 0;
			byte[] packet = new byte[256];
			
			try {
				InputStream rawdata = new BufferedInputStream(is);
				while(numbytes >= 0){
					numbytes = rawdata.read(packet, 0, packet.length);
					if (numbytes == -1){
						break;
					}
					// Grows in 256-byte steps until the packet fits. For example, a full 256-byte
					// buffer and a 200-byte packet give capacity 512. Only bytes up to position
					// are copied.
					if (alldata.remaining() < numbytes){
						//This makes it so it only needs to be allocated when it fills up
						//instead of allocating a new one each time. So many less mallocs
						int extra = alldata.capacity() + 256;
						while(extra - alldata.remaining() < numbytes) extra += 256;
						ByteBuffer temp = ByteBuffer.allocate(extra);
						temp.put(alldata.array(), alldata.arrayOffset(), alldata.position());
						alldata = temp;
					}
					alldata.put(packet, 0, numbytes);
				}
				rawdata.close();
			} catch (IOException e) {
				myLogger.logException("ePNHttpPost.post: Error Reading Raw Stram",e);
				throw e;
			}
			
			//at this point, the data has been received in the ByteBuffer alldata
			contentRaw = new byte[alldata.position()];
			alldata.rewind();
			alldata.get(contentRaw);
			// Decoded with the platform default charset.
			contentString = new String(contentRaw);
			
			// Non-text replies return their content type so callers can tell them apart; the bytes
			// stay available through getContentBytes.
			if (contentType.startsWith("text/") || contentType.contains("json")){
				RetVal = contentString;
			} else {
				RetVal = contentType.toLowerCase();
			}
			
			myLogger.logString("Response From Post: " + RetVal);
		} catch (Exception postex) {
			if (mHandler != null){
            	Message msg = mHandler.obtainMessage(MESSAGE_ERROR);
            	Bundle bundle = new Bundle();
            	bundle.putString("errMsg", "Error Posting Data To Gateway");
            	bundle.putInt("errType", ERR_POST);
            	msg.setData(bundle);
            	mHandler.sendMessage(msg);
            }
			myLogger.logString("ePNHttpPost.post Exception:" + postex.getMessage());
	        try {
				//Log exception
				myLogger.logException("ePNHttpPost.post Exception",postex);
	        } catch (Exception e) {
				myLogger.logString("ePNHttpPost.post Exception: Problem reporting Exception");
			};
					
		}
		         
		// Reached on every path, so the instance returns to STATE_NONE and can post again.
		setState(STATE_NONE);
		if (urlConn != null){
			urlConn.disconnect();
		}
		return RetVal;
	}
	
	public byte[] getContentBytes(){
		// Returns a copy. It throws if no response body has been read yet.
		return this.contentRaw.clone();
	}
	
	public String getContentString(){
		return contentString;
	}
	
	public String getContentType(){
		return contentType;
	}
	
	public int getContentLength(){
		return contentLength;
	}
	
	//Disables certificate and hostname checks for all HTTPS connections; not called anywhere.
	private void trustEveryone() {
	    try {
	    	HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
	    		public boolean verify(String hostname, SSLSession session) {
	    			return true;}});
	    	SSLContext context = SSLContext.getInstance("TLS");
	    	context.init(null, new X509TrustManager[]{new X509TrustManager(){
	    		public void checkClientTrusted(X509Certificate[] chain,
	    		String authType) throws CertificateException {}
	    		public void checkServerTrusted(X509Certificate[] chain,
	    		String authType) throws CertificateException {}
	    		public X509Certificate[] getAcceptedIssuers() {
	    		return new X509Certificate[0];}}}, new SecureRandom());
	    	HttpsURLConnection.setDefaultSSLSocketFactory(
	    	context.getSocketFactory());
		} catch (Exception e){
			e.printStackTrace();
		}    
	}

}
