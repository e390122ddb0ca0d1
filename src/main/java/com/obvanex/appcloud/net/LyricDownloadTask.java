/*
 * A NetCallbacks subclass that saves the response body as a file and returns it; the PlayItem
 * travels to the callback as userInfo.
 */
package com.obvanex.appcloud.net;

import android.content.Context;

import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.FileUtil;

import java.io.InputStream;

/**
 * Downloads a lyric from its key, a URL, into the player folder under the key's md5, where Lyric
 * looks for it. The callback gets the File, or null.
 */
public final class LyricDownloadTask extends NetCallbacks {

	public LyricDownloadTask(Context context, PlayItem item, DownloadCallback callback) {
		super(context, item, callback);
	}

	@Override
	protected Object readContent(InputStream is) {
		// Hashing the URL gives one fixed file name per lyric, so the same key always maps to the
		// same file.
		return FileUtil.saveStreamToFile(CacheDirs.getCacheDir(getContext(), CacheDirs.playerDir), AppConstants.md5(getUrl()), is);
	}
}
