/*
 * Configures Apache HttpClient instances with timeouts and with a proxy taken from the device's
 * preferred APN. When the active network is not Wi-Fi, HttpApnSetting.setApn reads the proxy and
 * port from the telephony carriers provider and installs them as the client's default proxy. In
 * every other case it removes the client's default proxy. Its cursor stays open between calls
 * until close() or the next setApn.
 */
package com.youdao.dictpad.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientUtils {
    public static class HttpApnSetting {
        /**
         * The column order in APN_PROJECTION fixes the indexes 0, 1 and 2 read in setApn.
         */
        private static final Uri APN_URI = Uri.parse("content://telephony/carriers/preferapn");
        private static final String APN_PROJECTION[] = {
            "apn",		// 0
            "proxy",	// 1
            "port"		// 2
        };
    	private final Context context;
        private final ConnectivityManager connectionManager;
        private Cursor apnCursor;
    	public HttpApnSetting(Context context) {
    		this.context = context;
    		this.connectionManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	}
    	
    	public void setApn(HttpClient httpClient) 
    	{
    	    Log.d(TAG, "setApn called");
    	    boolean proxySeted = false;
    	    NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
    	    // No active network counts the same as mobile, so the APN is still consulted.
    	    if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
    	        // Each call re-queries the APN, closing the earlier cursor first, so APN changes
    	        // made since the last call are seen.
    	        if (apnCursor != null){
    	            close();
    	        }
    	        if (apnCursor == null){
    	            apnCursor = queryApnCursor();
    	        }
    	        // ContentResolver.query may return null; that case and an empty cursor both end in
    	        // clearPorxy.
    	        if (apnCursor != null) {
    	            if (apnCursor.moveToFirst()) {
        	            String proxy = apnCursor.getString(1);
        	            final String apn = apnCursor.getString(0);
        	            final String port = apnCursor.getString(2);
        	            Log.d(TAG, "The apn is " + apn + ", and the proxy is " + proxy + ", at port " + port);
        	            
        	            
        	            if (!TextUtils.isEmpty(proxy)) 
        	            {
        	                // An empty port means 80. A non-numeric port makes parseInt throw
        	                // NumberFormatException out of setApn.
        	                int mport = 80;
        	                if(!TextUtils.isEmpty(port))
        	                    mport = Integer.parseInt(port);
        	                addProxy(httpClient, proxy, mport);
        	                proxySeted = true;
        	            }
        	        }
    	        }
    	    } 
    	    // If the same client is reused, this keeps a proxy set on an earlier mobile connection
    	    // from staying after a switch to Wi-Fi.
    	    if (!proxySeted) {
    	        clearPorxy(httpClient);
    	    }
    	}
    	
    	public void close() {
    		if (apnCursor != null) {
    		    apnCursor.close();
    		    apnCursor = null;
    		}
    	}
    	
    	private Cursor queryApnCursor() {
    	    return context.getContentResolver().query(APN_URI, APN_PROJECTION, null, null, null);
    	}
    }
	
	public static void setTimeout(HttpClient httpClient, int timeout) {
        HttpParams httpParams = httpClient.getParams();
        setTimeout(httpParams, timeout);
    }
    
    /**
     * The connect timeout and the socket read timeout get the same value, in milliseconds.
     */
    public static void setTimeout(HttpParams httpParams, int timeout) {
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);  
        HttpConnectionParams.setSoTimeout(httpParams, timeout); 
    }
    
    public static void clearPorxy(HttpClient httpClient)
    {
        httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
    }
    
    public static void addProxy(HttpClient httpClient, String proxy, int port)
    {
       HttpHost proxyHost = new HttpHost(proxy, port);  
       httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
    }
    
    private static final String TAG = "HttpClientUtils";
}
