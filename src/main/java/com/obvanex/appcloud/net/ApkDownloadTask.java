/*
 * Runs an HTTP GET of its first parameter on a worker thread, streams the body into a .part file
 * beside the target and reports progress through updateProgress. Only a full, uncancelled download
 * is renamed to the target name, so a partial file never sits under that name. Back on the main
 * thread, a result of 1 opens the file for installation.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obvanex.appcloud.util.CacheDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Downloads an application package into CacheDirs' download folder, where UpdateChecker looks
 * for it, and then offers it for installation. The result is 1 when the file is complete, else 0.
 */
public class ApkDownloadTask extends AsyncTaskEx<String, Integer, Integer> {

	private final Context context;
	private final File file;

	public ApkDownloadTask(Context context, String fileName) {
		this.context = context;
		this.file = new File(CacheDirs.getCacheDir(context, CacheDirs.downloadDir), fileName);
	}

	/**
	 * Called on the worker thread as bytes arrive.
	 */
	public void updateProgress(int currentByte, int totalByte) {
	}

	@Override
	protected Integer doInBackground(String... params) {
		File part = new File(file.getPath() + ".part");
		CloseableHttpClient client = NetCallbacks.newHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(params[0]));
			if (response.getStatusLine().getStatusCode() != 200) {
				return 0;
			}
			// getContentLength is -1 when the server sends no length, so total can reach
			// updateProgress as -1.
			int total = (int) response.getEntity().getContentLength();
			int current = 0;
			InputStream in = response.getEntity().getContent();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// The flag is checked before each read, so cancelling stops the copy after the
				// current buffer.
				while (!cancelled && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					current += n;
					updateProgress(current, total);
				}
			} finally {
				out.close();
				in.close();
			}
			return !cancelled && part.renameTo(file) ? 1 : 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result != null && result == 1) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Needed because the context need not be an Activity, and starting an activity from
			// any other context without a new task throws.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}
}
