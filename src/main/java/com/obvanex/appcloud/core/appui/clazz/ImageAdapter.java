/*
 * Base list adapter that holds JSON item data, the item size and a newest-first list of pending
 * image loads keyed by URL. getView returns null here and is meant to be overridden. setData and
 * setItemSize notify observers so the grid redraws. addTask puts loads at the front and cancels
 * from the back past a limit, bumpTask moves a repeat request forward, removeTask drops finished
 * loads, and cancelAllTasks clears them all.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.net.AsyncImageLoader;
import com.obvanex.appcloud.util.DensityUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

public class ImageAdapter extends BaseAdapter {

	/**
	 * Screen size taken at construction time.
	 */
	protected int defaultWidth;
	protected int defaultHeight;

	public final int getItemWidth() {
		return itemWidth;
	}

	public final int getItemHeight() {
		return itemHeight;
	}

	protected int  itemWidth;
	protected int itemHeight;

	protected AppcloudActivity activity;
	/**
	 * Null data gives a count of zero.
	 */
	protected JSONArray data;
	
	/**
	 * The front holds the most recent requests, and the back is cancelled first when trimming.
	 */
	protected ArrayList<LoadTask> tasks = new ArrayList<LoadTask>();

	public ImageAdapter(AppcloudActivity activity) {
		this.activity = activity;
		this.defaultWidth = DensityUtils.screenWidth;
		this.defaultHeight = DensityUtils.screenHeight;
	}

	public final void setData(JSONArray data) {
		this.data = data;
		notifyDataSetChanged();
	}

	/**
	 * A size that is not positive falls back to the screen size, so setItemSize(0, 200) gives
	 * screen width by 200.
	 */
	public final void setItemSize(int width, int height) {
		if (width > 0)
			itemWidth = width;
		else
			itemWidth = DensityUtils.screenWidth;
		
		if(height >0){
			itemHeight = height;
		}else{
			itemHeight = DensityUtils.screenHeight;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the JSON item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	// moves a pending task for the url to the front; returns whether one was found
	public final boolean bumpTask(String url){
		boolean isBump = false;
		for(int i=0; i< tasks.size(); i++){
			if(tasks.get(i).url.equals(url)){
				LoadTask l = tasks.remove(i);
				tasks.add(0, l);
				isBump = true;
				break;
			}
		}
		return isBump;
	}

	/**
	 * Removes only the first match; an unknown URL changes nothing.
	 */
	final public void removeTask(String url){
		for(int i=0; i< tasks.size(); i++){
			if(tasks.get(i).url.equals(url)){
				tasks.remove(i);
				Log.i("ImageAdapter", "removeLoaded:" + url);
				break;
			}
		}
	}
	
	// adds a task at the front and cancels the oldest ones beyond mCacheSize
	final public void addTask(String url, AsyncImageLoader task, int mCacheSize) {
		LoadTask load = new LoadTask(url, task);
		tasks.add(0, load);
		Log.i("ImageAdapter", "addUrl:" + url);
		// With a limit of 3 and 3 tasks, adding a fourth cancels and drops the oldest; a limit of
		// 0 or less removes every task, the new one too.
		while(tasks.size() > mCacheSize){
			LoadTask t = tasks.get(tasks.size()-1);
			// A task that is already cancelled is not cancelled again, but it is still removed.
			if(!t.loader.isCancelled()){
				t.loader.cancel(true);
				Log.i("ImageAdapter", "Cancel Url:" + t.url);
			}
			tasks.remove(t);
			Log.i("ImageAdapter", "remove Url:" + t.url);
		}
	}
	
	final public void cancelAllTasks(){
		Iterator<LoadTask> it = tasks.iterator();
		while(it.hasNext()){
			LoadTask t = it.next();
			t.loader.cancel(true);
			t.loader = null;
			// Removing through the iterator keeps the loop safe while the list shrinks.
			it.remove();
		}
	}

	final class LoadTask {
		public LoadTask(String url, AsyncImageLoader loader) {
			this.url = url;
			this.loader = loader;
		}
		String url;
		AsyncImageLoader loader;
	}

}
