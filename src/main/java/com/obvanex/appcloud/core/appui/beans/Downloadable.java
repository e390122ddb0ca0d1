/*
 * Defines a serializable downloadable item: its source and icon URLs, file name and Context-based
 * path, total and downloaded sizes, an integer status, and a Context-based install action.
 */
package com.obvanex.appcloud.core.appui.beans;

import android.content.Context;

import java.io.Serializable;

public interface Downloadable extends Serializable {
	String getUrl();

	String getFileName();

	String getIconUrl();

	long getSize();
	
	void setSize(long size);

	void setStatus(final int status);

	int getStatus();

	void setFileName(final String fileName);

	long getDownloadedSize();

	void setDownloadedSize(final long downloadedSize);

	void install(final Context context);

	String getFilePath(final Context context);

}
