/*
 * Base of the app's small HTTP tasks: the constructor keeps the context, user data and callback,
 * and creates a client only if a network is up at that moment. doInBackground records the URL,
 * issues the GET, stores the status and lets the subclass's readContent turn a 200 body into the
 * result on the worker thread. onPostExecute hands that result and the user data to the callback.
 * newHttpClient is also used by the package's download classes.
 */
package com.obvanex.appcloud.net;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * An HTTP GET of its first parameter whose body a subclass reads. The result goes to the
 * DownloadCallback on the thread that loaded AsyncTaskEx.
 */
public abstract class NetCallbacks extends AsyncTaskEx<String, Integer, Object> {

	public interface DownloadCallback {
		void onComplete(Object result, Object userInfo);
	}

	private final Context context;
	private final Object userInfo;
	private final DownloadCallback callback;
	private String url;
	/**
	 * The HTTP status of the last request; 0 when none was answered.
	 */
	protected int statusCode;
	/**
	 * Null when no network is available.
	 */
	protected HttpClient httpClient;

	protected NetCallbacks(Context context, Object userInfo, DownloadCallback callback) {
		this.context = context;
		this.userInfo = userInfo;
		this.callback = callback;
		// Checked only once here: if no network was up at construction, the task returns null even
		// if one appears later.
		if (NetworkUtil.isNetworkAvailable(context)) {
			httpClient = newHttpClient();
		}
	}

	/**
	 * A client of plain http: the platform's own org.apache.http.conn.ssl classes, which shadow
	 * the library's, leave its TLS socket factory unusable.
	 */
	static CloseableHttpClient newHttpClient() {
		return HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
	}

	public final Context getContext() {
		return context;
	}

	public final Object getUserInfo() {
		return userInfo;
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Hook for request options of a subclass; the base sets none.
	 */
	protected void applyOptions() {
	}

	protected abstract Object readContent(InputStream is);

	/**
	 * The body read by readContent on status 200; null otherwise, or without a network.
	 */
	@Override
	protected Object doInBackground(String... params) {
		// Set before the early return, so getUrl answers even when no request is made.
		setUrl(params[0]);
		if (httpClient == null || url == null) {
			return null;
		}
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(request);
			// Stored before the 200 check, so subclasses also see the status of a rejected
			// request.
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				InputStream is = response.getEntity().getContent();
				try {
					return readContent(is);
				} finally {
					is.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Aborting releases the connection even when readContent did not read the body to its
			// end or the status was not 200.
			request.abort();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (callback != null) {
			callback.onComplete(result, userInfo);
		}
	}
}
