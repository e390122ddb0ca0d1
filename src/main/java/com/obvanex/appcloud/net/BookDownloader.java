/*
 * Fetches a book with a blocking HTTP GET, saves it under the given name, and checks its first
 * bytes to choose between a zipped book, which is unzipped and parsed, and a plain file. The
 * outcome goes to the Handler, so the caller runs download on a worker thread while the Handler's
 * thread receives the result.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.os.Handler;

import com.obvanex.appcloud.ebook.BookOcfParser;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Downloads a book on the calling thread into CacheDirs' e-book folder. The handler gets message
 * 1 with a BookOcfParser for a zipped book, or with null for a text file at getEbookPath()/name,
 * and message -1 when the download fails.
 */
public final class BookDownloader {

	private final String ebookPath;

	public BookDownloader(Context context) {
		ebookPath = CacheDirs.getCacheDir(context, CacheDirs.ebookDir);
	}

	public String getEbookPath() {
		return ebookPath;
	}

	public void download(String url, String bookName, Handler handler) {
		CloseableHttpClient client = NetCallbacks.newHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				handler.sendEmptyMessage(-1);
				return;
			}
			File book = FileUtil.saveStreamToFile(ebookPath, bookName, response.getEntity().getContent());
			BookOcfParser parser = null;
			if (isZip(book)) {
				// Unzipped beside the downloaded file, into ocf/<bookName>.
				parser = new BookOcfParser(ZipUtil.unzip(book, ebookPath + File.separator + "ocf"));
			}
			handler.obtainMessage(1, parser).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private static boolean isZip(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// These are the four bytes that begin a zip local file header; a shorter file reads -1
			// and fails the test.
			return in.read() == 'P' && in.read() == 'K' && in.read() == 3 && in.read() == 4;
		} finally {
			in.close();
		}
	}
}
