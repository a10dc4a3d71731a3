/*
 * Runs one HTTP POST to a URL off the main thread and hands the response body, or a fixed marker
 * string, to a CallReturn callback on the UI thread. The caller builds the task with a Context and
 * callback, then calls execute with the URL. doInBackground checks connectivity, calls
 * getInternetData, and turns each failure into a marker string. onPostExecute passes that string
 * to callReturn.onCallCompleted.
 */
package com.rensatra.eclear.Component;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpCall extends AsyncTask<String, String, String>{
	private HttpClient mHttpClient;
	/**
	 * Timeout in milliseconds that getHttpClient applies to connecting, reading and waiting for a
	 * pooled connection.
	 */
	public static final int HTTP_TIMEOUT = 10000; //setting 10 sec request time out
	CallReturn callReturn;
	Context context=null;
	public HttpCall(Context context,CallReturn callReturn) {
		this.context = context;
		this.callReturn = callReturn;
	}
	@SuppressWarnings("deprecation")
	@Override
	protected String doInBackground(String... url) {
		// Only the first argument is used; any further URLs passed to execute are ignored.
		Utilities.println("Http Call = " + url[0]);
		String responseString = "";
		try {

			if (isNetworkConnected()) {
				responseString = getInternetData(url[0]);
				if (responseString.equalsIgnoreCase("ENDUP")) {
				} else if (responseString.equalsIgnoreCase("logout")) {
				}
			} else {
				// Callers tell outcomes apart by these fixed strings, so "NoInterNet",
				// "ClientProtocolException", "IOException" and "Exception" must match what the
				// callbacks compare against.
				responseString = "NoInterNet";
			}

		} catch (ClientProtocolException e) {
			responseString = "ClientProtocolException";
			Utilities.handleException(e);
		} catch (IOException e) {
			responseString = "IOException";
			Utilities.handleException(e);
		} catch (Exception e) {
			responseString = "Exception";
			Utilities.handleException(e);
		}

		return responseString;
	}
	/**
	 * Any active network counts as connected, whatever its state; context must be non-null or
	 * getSystemService throws.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		}
		return true;
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		callReturn.onCallCompleted(result);
	}
	/**
	 * The first call creates and configures the client; later calls return the same instance.
	 */
	private HttpClient getHttpClient() {
		if (mHttpClient == null) {
			mHttpClient = new DefaultHttpClient();
			final HttpParams params = mHttpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
			ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
		}
		return mHttpClient;
	}

	/**
	 * Synchronized on this task. Each call builds a new client with 70-second connect and read
	 * timeouts and Nagle's algorithm left on, then sends a POST with no body. BasicResponseHandler
	 * returns the body for status codes below 300 and throws HttpResponseException otherwise. That
	 * exception is a ClientProtocolException, so for example a 404 reaches the callback as
	 * "ClientProtocolException".
	 */
	private synchronized String getInternetData(String url) throws Exception {

		BufferedReader in = null;
		String data = null;
		try {

			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 70000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 70000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpConnectionParams.setTcpNoDelay(httpParameters, false);

			HttpClient client = new DefaultHttpClient(httpParameters);
			// A malformed URL throws URISyntaxException, which is not an IOException, so
			// doInBackground reports it as "Exception".
			URI website = new URI(url);
			HttpPost request = new HttpPost();
			request.setURI(website);
			data = client.execute(request, new BasicResponseHandler());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Utilities.handleException(e);
				}
			}
		}
		return data;
	}

}
