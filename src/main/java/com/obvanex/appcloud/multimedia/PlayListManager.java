/*
 * Holds one process-wide play list, restored from a cache file when the singleton is built, plus a
 * flag telling whether that single list is the current list or the other list. Insert, remove and
 * clear pick a list through that flag: getActiveList returns the stored list only when hasPlaylist
 * is true, getInactiveList only when it is false, and each returns a fresh empty list otherwise.
 * savePosition writes the active list and an index, and loadPosition reads the index back, clamped
 * to the list size. The static getters fall back to the first stored entry when given null.
 */
package com.obvanex.appcloud.multimedia;

import android.util.Log;

import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 播放列表管理器
 */
public final class PlayListManager {
	
	/**
	 * True means the stored list is the current list; false means it holds the other list.
	 * Removing or clearing flips it.
	 */
	public static boolean hasPlaylist = false;
	private static List<PlayItem> playlist;
	/**
	 * Created eagerly, so the constructor reads the cache through AppConstants.activity when the
	 * class is first used; that activity must already be set.
	 */
	private static PlayListManager instance = new PlayListManager();

	@SuppressWarnings("unchecked")
	private PlayListManager() {
		playlist = (List<PlayItem>) FileUtil.readObjectFromFile(CacheDirs.getCacheDir(AppConstants.activity, CacheDirs.playerDir), "playlist");
		if (playlist == null) {
			playlist = new ArrayList<PlayItem>();
		}
		// A missing file and an empty restored list both leave hasPlaylist false.
		if (playlist.size() > 0) {
			hasPlaylist = true;
		} else {
			playlist = new ArrayList<PlayItem>();
		}
	}

	public static PlayListManager getInstance() {
		if (instance == null) {
			instance = new PlayListManager();
		}
		return instance;
	}

	/**
	 * 新建音频条目并插入播放列表
	 * 
	 * @param id
	 *            音频条目的标识。
	 * @param title
	 *            音频条目的名称。
	 * @param artist
	 *            音频条目的歌手。
	 * @param category
	 *            音频条目的类别。
	 * @param album
	 *            音频条目的专辑。
	 * @param coverUrl
	 *            音频条目的封面图片URL。
	 * @param target
	 *            播放列表标识。“true”代表当前播放列表；“false”代表其它播放列表。
	 */
	public final PlayItem insertItem(String id, String title, String artist, String category,
				String album, String coverUrl, String destSourceId, String destSourceKey,
				String destSourceExtra, String destSourceName, String destExtra, String extension,
				String extra, boolean target) {
		
		PlayItem item = new PlayItem(id, title, artist, category, album, coverUrl,
				destSourceId, destSourceKey, destSourceExtra, destSourceName, destExtra, extension, extra);
		return insertItem(item, target);
	}

	/**
	 * 
	 * @param item 音频条目
	 * @param target 播放列表标识。“true”代表当前播放列表；“false”代表其它播放列表。
	 * @return 条目
	 */
	public final synchronized PlayItem insertItem(PlayItem item, boolean target) {
		// Inserting into the current list while the stored list is the other list wipes it first.
		// Otherwise an equal item already present is moved to the front rather than duplicated.
		if (target) {
			if (!hasPlaylist) {
				playlist.clear();
			} else {
				if (playlist.contains(item)) {
					playlist.remove(item);
				}
			}
			playlist.add(0, item);
			hasPlaylist = true;
		} else {
			if (!hasPlaylist) {	// 当前列表的数据优先，若存在，则返回null
				if (playlist.contains(item)) {
					playlist.remove(item);
				}
				playlist.add(0, item);
			} else {
				item = null;
			}
		}
		return item;
	}

	/**
	 * The item a playlist entry of a page describes: {songId, title, url, singer, category, album,
	 * lrc, cover}.
	 */
	public static PlayItem toPlayItem(JSONObject entry) {
		return new PlayItem(JsonUtils.getString(entry, "songId", null), JsonUtils.getString(entry, "title", null),
				JsonUtils.getString(entry, "url", null), JsonUtils.getString(entry, "singer", null),
				JsonUtils.getString(entry, "category", null), JsonUtils.getString(entry, "album", null),
				JsonUtils.getString(entry, "lrc", null), JsonUtils.getString(entry, "cover", null), null, null, null, null, null);
	}

	/**
	 * Puts the entries in front of the current list, in their order.
	 */
	public final void addToPlaylist(JSONArray list) {
		// Walking backwards and inserting each entry at index 0 keeps array order: for [a, b, c],
		// c goes in first, then b before it, then a, giving a, b, c.
		for (int i = list.length() - 1; i >= 0; i--) {
			insertItem(toPlayItem(JsonUtils.getJSONObject(list, i)), true);
		}
	}

	private List<PlayItem> selectList(boolean target) {
		return target ? getActiveList() : getInactiveList();
	}
	
	public static List<PlayItem> getPlaylist() {
		return playlist;
	}

	/**
	 * 获取当前播放列表的内容
	 * 
	 * @return 播放列表。
	 */
	public final synchronized List<PlayItem> getActiveList() {
		// The stored list itself is returned, so edits by callers change the play list. When the
		// flag does not match, edits go to a throwaway list and are lost.
		return hasPlaylist ? playlist : new ArrayList<PlayItem>();
	}

	private synchronized List<PlayItem> getInactiveList() {
		return !hasPlaylist ? playlist : new ArrayList<PlayItem>();
	}

	/**
	 * 保存当前播放列表及播放索引
	 * 
	 * @param curPos
	 *            播放索引
	 */
	public final void savePosition(int curPos) {
		// Only the active list is written, so when hasPlaylist is false an empty list is saved.
		FileUtil.writeObjectToFile(getActiveList(), 
				CacheDirs.getCacheDir(AppConstants.activity, CacheDirs.playerDir), "playlist");
		AppConstants.activity.mInterfaceList.localPreferenceApi.putInt("play_pos", curPos);
		Log.i("PlayListManager", "save index:" + curPos);
	}

	/**
	 * 读取保存的播放索引
	 * 
	 * @return 播放索引，列表为空时为-1
	 */
	public final int loadPosition() {
		int pos = AppConstants.activity.mInterfaceList.localPreferenceApi.getInt("play_pos", 0);
		// Example: a saved index of 5 with 3 items becomes 0, and with no items it becomes -1.
		if (pos >= getActiveList().size()) {
			pos = getActiveList().size() > 0 ? 0 : -1;
		}
		Log.i("PlayListManager", "get index:" + pos);
		return pos;
	}

	/**
	 * 删除列表中的条目
	 * 
	 * @param list
	 *            JSON 数组
	 * @param target
	 *            播放列表标识。“true”代表当前播放列表；“false”代表其它播放列表。
	 */
	public static void removeItems(JSONArray list, boolean target) {
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = JsonUtils.getJSONObject(list, i);
				if (item != null) {
					PlayListManager pm = getInstance();
					int index = -1;
					String id = JsonUtils.getString(item, "songId", null);
					String category = JsonUtils.getString(item, "category", null);
					// Entries without songId or category match nothing, but still reach the
					// emptiness check below.
					if (id != null && category != null) {
						List<PlayItem> itemList = pm.selectList(target);
						for (int j = 0; j < itemList.size(); j++) {
							PlayItem curItem = itemList.get(j);
							// Only the first matching item is removed for each entry.
							if (id.equals(curItem.id) && category.equals(curItem.category)) {
								index = j;
								break;
							}
						}
					}
					if (index >= 0) {
						pm.selectList(target).remove(index);
					}
					// When the chosen list ends up empty, the flag flips: an emptied current list
					// sets hasPlaylist to false, and an emptied other list sets it to true.
					if (pm.selectList(target).size() <= 0) {
						hasPlaylist = !target;
					}
				}
			}
		}
	}

	/**
	 * 清空播放列表
	 * 
	 * @param target
	 *            播放列表标识。“true”代表当前播放列表；“false”代表其它播放列表。
	 */
	public final void clearList(boolean target) {
		// The flag flips even when the chosen list was a throwaway, so clearing with a mismatched
		// target leaves the stored items but changes their role.
		if (target) {
			getActiveList().clear();
			hasPlaylist = false;
		} else {
			getInactiveList().clear();
			hasPlaylist = true;
		}
	}
	
	public static String getTitle(PlayItem pi) {
		if (pi == null) {
			// A null item means the first stored entry, whatever the flag says; an empty list
			// yields an empty string.
			pi = playlist.size() > 0 ? playlist.get(0) :null;
		}
		return pi != null ? pi.title : "";
	}
	
	public static String getUrl(PlayItem pi) {
		if (pi == null) {
			pi = playlist.size() > 0 ? playlist.get(0) :null;
		}
		return pi != null ? pi.url : "";
	}

	public static String getLyric(PlayItem pi) {
		if (pi == null) {
			pi = playlist.size() > 0 ? playlist.get(0) :null;
		}
		return pi != null ? pi.buildUrlOrNull() : "";
	}
	
	public static String getSongId(PlayItem pi) {
		if (pi == null) {
			pi = playlist.size() > 0 ? playlist.get(0) :null;
		}
		return pi != null ? pi.id : "";
	}
	
	public static String getCategory(PlayItem pi) {
		if (pi == null) {
			pi = playlist.size() > 0 ? playlist.get(0) :null;
		}
		return pi != null ? pi.category : "";
	}
	
}
