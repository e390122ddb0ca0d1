/*
 * Describes one playable track and follows its download into a local music cache. Two items are
 * equal when their title, artist and id match without regard to case, and items are ordered by
 * artist. The cached file's path is the music cache dir, plus a cleaned artist-title-id name, plus
 * the stored extension. refreshDownloadState() and isDownloaded() compare that file's length with
 * totalSize.
 */
package com.obvanex.appcloud.core.appui.clazz.lyric;

import android.content.Context;

import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.core.appui.beans.Downloadable;

import java.io.File;
import java.util.Comparator;

public class PlayItem implements Downloadable, Comparable<PlayItem> {

	public String id;
	public String artist;
	public String title;
	public String album;

	public String category;

	public String coverUrl;

	public String url;

	public int offset;
	
	public long totalSize;

	public long downloadedSize;

	/**
	 * refreshDownloadState() sets this to 0 when it finds a complete file and to 1 otherwise.
	 */
	public int downloadState = 1;

	/**
	 * getFilePath() appends this to the cleaned name, so a null value means there is no path.
	 */
	private String extension = ".mp3";

	public String sourceId;

	public String sourceToken;

	public String sourceName;

	public String sourceKey;

	public String sourceExtra;

	public String lyricKey;

	public static Comparator<PlayItem> ARTIST_COMPARATOR = new Comparator<PlayItem>() {
		@Override
		public int compare(PlayItem o1, PlayItem o2) {
			return o1.compareByArtist(o2);
		}
	};

	public int compareTo(PlayItem o) {
		return compareByArtist(o);
	}

	public PlayItem(String id, String title, String url, String author, String category, String album, String lyricKey, String coverUrl,
			String sourceId, String sourceKey, String sourceToken, String sourceExtra, String sourceName) {
		super();
		// id, title and author default to "" because equals, hashCode and compareByArtist call
		// methods on them.
		this.id = id == null ? "" : id;
		this.title = title == null ? "" : title;
		this.url = url;
		this.artist = author == null ? "" : author;
		this.category = category;
		this.album = album;

		this.offset = 0;
		this.lyricKey = lyricKey;
		this.coverUrl = coverUrl;
		this.sourceId = sourceId;
		this.sourceKey = sourceKey;
		this.sourceToken = sourceToken;
		this.sourceExtra = sourceExtra;
		this.sourceName = sourceName;
		this.downloadedSize = 0;
		this.totalSize = 0;
		this.downloadState = 1;
		this.extension = ".mp3";
	}

	/**
	 * Returns null when any of the three source parts is null or empty. Otherwise it joins them
	 * like buildUrl(), e.g. "a", "b" and "c" give "a/b?c".
	 */
	public final String buildUrlOrNull() {
		if (sourceId == null || sourceId.length() == 0 || sourceToken == null || sourceToken.length() == 0 || sourceKey == null
				|| sourceKey.length() == 0) {
			return null;
		}
		return sourceId + "/" + sourceToken + "?" + sourceKey;
	}

	public final String buildUrl() {
		return sourceId + "/" + sourceToken + "?" + sourceKey;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PlayItem)) {
			return false;
		}
		PlayItem item = (PlayItem) o;
		return title.equalsIgnoreCase(item.title) && artist.equalsIgnoreCase(item.artist) && id.equalsIgnoreCase(item.id);
	}

	@Override
	public int hashCode() {
		// Lower-casing keeps hashCode consistent with the case-insensitive equals.
		return (title + "/" + artist + "/" + id).toLowerCase().hashCode();
	}

	public final String getId() {
		return id;
	}

	public final String getAlbum() {
		return album;
	}

	public final String getTitle() {
		return title;
	}

	public final String getArtist() {
		return artist;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final int getOffset() {
		return offset;
	}

	public final String getLyricKey() {
		return lyricKey;
	}

	public final int compareByArtist(PlayItem o) {
		// Compares with case sensitivity, unlike equals.
		return artist.compareTo(o.artist);
	}

	@Override
	public final long getSize() {
		return totalSize;
	}

	@Override
	public final void setSize(long size) {
		totalSize = size;
	}

	@Override
	public final long getDownloadedSize() {
		return downloadedSize;
	}

	@Override
	public final void setDownloadedSize(long size) {
		downloadedSize = size;
	}

	@Override
	public final String getUrl() {
		return url;
	}

	@Override
	public final String getIconUrl() {
		// Replaces path-unsafe characters, quotes, the ideographic space and the no-break space
		// with '-', e.g. artist "A/B" gives "A-B-title-id".
		String path = artist + "-" + title + "-" + id;
		char[] one = { '?', ' ', '/', '\\', ':', '*', '\'', '<', '>', '|', '"', (char) 12288, (char) 160 };
		for (int i = 0; i < one.length; i++) {
			path = path.replace(one[i], '-');
		}
		return path;
	}

	@Override
	public final int getStatus() {
		return downloadState;
	}

	@Override
	public final void setStatus(int status) {
		downloadState = status;
	}

	@Override
	public final void setFileName(String fileName) {
		extension = fileName;
	}

	@Override
	public final String getFileName() {
		return extension;
	}

	@Override
	public final String getFilePath(Context context) {
		String path = null;
		if (extension != null) {
			path = CacheDirs.getCacheDir(context, CacheDirs.downloadDir + File.separator + CacheDirs.musicDir) + File.separator + getIconUrl()
					+ extension;
		}
		return path;
	}

	public final void refreshDownloadState(Context context) {
		File file;
		String path = getFilePath(context);
		if (path == null) {
			downloadedSize = 0;
			totalSize = 0;
			downloadState = 1;
			return;
		}
		file = new File(path);
		// A file counts only when totalSize is known. A matching length sets state 0; any other
		// length sets state 1 and records downloadedSize. A missing file or a zero totalSize
		// resets both sizes to 0.
		if (file.exists() && totalSize != 0) {
			downloadedSize = file.length();
			if (file.length() == totalSize) {
				downloadState = 0;
				return;
			} else {
				downloadState = 1;
				return;
			}
		} else {
			downloadedSize = 0;
			totalSize = 0;
			downloadState = 1;
		}
	}

	@Override
	public final void install(Context context) {
		// Deletes the cached file at getFilePath(), if a path can be built.
		String path = getFilePath(context);
		if (path != null) {
			File fl = new File(path);
			fl.delete();
		}
	}

	public final boolean isDownloaded(Context context) {
		String path = getFilePath(context);
		if (path == null) {
			return false;
		} else {
			File file = new File(getFilePath(context));
			// The download is complete only when the file exists and its length equals a positive
			// totalSize.
			return file.exists() && file.length() == totalSize && totalSize > 0;
		}
	}

}
