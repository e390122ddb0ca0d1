/*
 * Resumes or restarts a Downloadable's download on a worker thread: it measures the bytes already
 * in the target file, asks for the rest with a Range header, and then appends or overwrites
 * depending on the answer. Progress and final status go to the progress handler, and onPostExecute
 * hands the task to the completion callback. The current request is kept in a volatile field so
 * that cancel, called from another thread, can abort it.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.os.Handler;

import com.obvanex.appcloud.core.appui.beans.Downloadable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Downloads an item to its file path, going on from the bytes already there. Status: 2 while
 * downloading, 0 done, 1 cancelled, 3 failed. Each step is reported to the progress handler as
 * message 0 with the item. Cancelling aborts the request at once, and onCancelled reports it.
 */
public final class DownloadTask extends AsyncTaskEx<Void, Integer, Object> {

	public interface OnCompleteCallback {
		void onComplete(DownloadTask task);
	}

	private static final int MSG_DOWNLOAD_UPDATE = 0;

	private final Downloadable item;
	private final Context context;
	private final Handler progressHandler;
	private final OnCompleteCallback callback;
	/**
	 * Written by the worker and read by cancel on another thread; volatile makes the new request
	 * visible there.
	 */
	private volatile HttpGet request;

	public DownloadTask(Downloadable item, Context context, Handler progressHandler, OnCompleteCallback callback) {
		this.item = item;
		this.context = context;
		this.progressHandler = progressHandler;
		this.callback = callback;
	}

	public Downloadable getItem() {
		return item;
	}

	@Override
	protected Object doInBackground(Void... params) {
		item.setStatus(2);
		File file = new File(item.getFilePath(context));
		long done = file.exists() ? file.length() : 0;
		CloseableHttpClient client = NetCallbacks.newHttpClient();
		int result = 0;
		try {
			request = new HttpGet(item.getUrl());
			if (done > 0) {
				// With 1000 bytes on disk this sends bytes=1000-; a 206 reply of 4000 bytes then
				// gives a size of 5000.
				request.addHeader("Range", "bytes=" + done + "-");
			}
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status != 200 && status != 206) {
				throw new IOException("HTTP " + status);
			}
			// A 200 means the server sent the whole file despite the Range, so the count restarts
			// and the file is overwritten rather than appended.
			if (status == 200) {
				done = 0;
			}
			item.setSize(done + response.getEntity().getContentLength());
			item.setDownloadedSize(done);
			InputStream in = response.getEntity().getContent();
			FileOutputStream out = new FileOutputStream(file, done > 0);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while (!cancelled && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					item.setDownloadedSize(done);
					progressHandler.obtainMessage(MSG_DOWNLOAD_UPDATE, item).sendToTarget();
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = 3;
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
		// A cancelled task leaves the item alone: a resumed task may already be downloading it.
		if (!cancelled) {
			item.setStatus(result);
			progressHandler.obtainMessage(MSG_DOWNLOAD_UPDATE, item).sendToTarget();
		}
		return null;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		boolean result = super.cancel(mayInterruptIfRunning);
		// Read once into a local so the check and the abort use the same request; aborting makes
		// the blocked read throw, which ends the loop in the catch without setting a status, since
		// the task is cancelled.
		HttpGet running = request;
		if (running != null) {
			running.abort();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (callback != null) {
			callback.onComplete(this);
		}
	}

	@Override
	protected void onCancelled() {
		item.setStatus(1);
		progressHandler.obtainMessage(MSG_DOWNLOAD_UPDATE, item).sendToTarget();
	}
}
