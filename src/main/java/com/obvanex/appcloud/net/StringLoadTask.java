/*
 * Fetches a response body as text: the base class hands the response stream to readContent, which
 * reads it in 1024-char chunks into one string. The constructor taking a byte also calls
 * applyOptions and does not use the byte's value.
 */
package com.obvanex.appcloud.net;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 获取文本内容
 *
 */
public final class StringLoadTask extends NetCallbacks {
	
    public StringLoadTask(Context context, DownloadCallback callback) {
    	super(context, null, callback);
    }

    public StringLoadTask(Context context, DownloadCallback callback, byte b) {
    	super(context, null, callback);
    	applyOptions();
    }

	@Override
	protected final Object readContent(InputStream is) {
        StringBuilder sBuilder = new StringBuilder();
		// Decoded with the platform default charset. An IOException mid-read returns null, as a
		// failed request does.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
        char[] chars = new char[1024];
        try {
            int n;
            // read returns -1 at end of stream, so the loop stops when n is 0 or less.
            while ((n = br.read(chars)) > 0) {
            	sBuilder.append(chars, 0, n);
            }
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return sBuilder.toString();
	}
	
}
