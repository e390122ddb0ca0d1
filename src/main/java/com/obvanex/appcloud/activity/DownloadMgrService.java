/*
 * Keeps a persistent list of download items, runs one DownloadTask for each unfinished item, and
 * mirrors each item's progress in a system notification. onCreate loads the list from the cache
 * data directory and restarts tasks for items that are not finished. download() adds new items or
 * restarts known ones. Tasks post progress to the internal handler, which redraws the item's
 * notification and forwards MSG_ITEM_UPDATE to the external handler that a bound client sets.
 * onDestroy cancels every task and writes the list back to the cache file. Clients bind, receive a
 * DldMgrBinder and call getService() to reach these methods.
 */
package com.obvanex.appcloud.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.beans.Downloadable;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.net.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理类，用于管理音乐下载
 */
public class DownloadMgrService extends Service {
	public static final String TAG = "DownloadMgrService";
	// 内部通信消息定义
	public static final int MSG_DOWNLOAD_UPDATE = 0;
	// 对外通信消息定义
	public static final int MSG_ITEMS_CHANGED = 0;
	/**
	 * MSG_ITEMS_CHANGED and MSG_DOWNLOAD_UPDATE are both 0 without clashing, because one goes only
	 * to the external handler and the other only to the internal one.
	 */
	public static final int MSG_ITEM_UPDATE = 1;
	
	public static final String DOWNLOAD_SONG_LIST_FILENAME = "download_song_list";
	public static final String DOWNLOAD_IMG_LIST_FILENAME = "download_img_list";
	//下载中的任务和下载任务列表
	private static List<PlayItem> mDownloadSongItems = new ArrayList<PlayItem>();
	/**
	 * Both lists are static, so they outlive a single service instance. mDownloadingTasks holds
	 * only live tasks: each completed or cancelled task is removed from it, while its item stays
	 * in mDownloadSongItems.
	 */
	private static List<DownloadTask> mDownloadingTasks = new ArrayList<DownloadTask>();
	
	//删除模式
	private boolean mInDeleteMode = false;
	//通知
	private NotificationManager mNotificationManager = null;
	
	private Context mServiceContext = this;
	/**
	 * Null until a client calls setExternalHandler; while it is null, item updates and list-change
	 * messages are dropped.
	 */
	private Handler mProgressExternalHandler = null;//外部Handler
	/**
	 * Every DownloadTask is given this handler, and msg.obj carries the PlayItem whose progress
	 * changed.
	 */
	private Handler mProgressInternalHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_UPDATE:
				// While delete mode is on, progress messages are ignored completely: neither the
				// notification nor the external handler is updated.
				if (!isInDeleteMode()) { // 下载列表处于删除模式，不做处理
					PlayItem item = (PlayItem) msg.obj;
					// indexOf matches by equals. The resulting index serves both as the
					// notification id and as arg1 of MSG_ITEM_UPDATE, so it shifts whenever
					// download() inserts a new item at position 0.
					int index = mDownloadSongItems.indexOf(item);
					if (index >= 0) {
						updateNotification(index);
						if (mProgressExternalHandler != null) {
							Message message = mProgressExternalHandler.obtainMessage(MSG_ITEM_UPDATE, index, 0);
							mProgressExternalHandler.sendMessage(message);
						}
					}
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 更新通知列表
	 * @param index 要更新的项的索引
	 */
	private void updateNotification(int index) {
		// Returns early on an empty list; otherwise the caller must pass an index that is in
		// range.
		if (mDownloadSongItems.isEmpty())
			return;
		PlayItem downloadSongItem = mDownloadSongItems.get(index);
		Notification notification = new Notification();
		RemoteViews rV = new RemoteViews(mServiceContext.getPackageName(), R.layout.download_notification_layout);
		rV.setTextViewText(R.id.download_notification_item_name, downloadSongItem.getArtist()+"-"+ downloadSongItem.getTitle());
		// The percentage uses integer maths. For example, 512 downloaded of 2048 gives
		// 512*100/2048 = 25, shown as "25%". A size of 0 would divide by zero, so that case shows
		// "0%".
		if (downloadSongItem.getSize() != 0) {
			rV.setTextViewText(R.id.download_notification_item_tv, downloadSongItem.getDownloadedSize() * 100 / downloadSongItem.getSize() + "%"); // 进度百分比
		} else {
			rV.setTextViewText(R.id.download_notification_item_tv, "0%");
		}
		// Both sizes are cast to int, so the bar's maximum is the item size and its position is
		// the downloaded amount.
		rV.setProgressBar(R.id.download_notification_progressBar1, (int) downloadSongItem.getSize(), (int) downloadSongItem.getDownloadedSize(),
				false);
		// The labels map status 0 to finished, 1 to paused, 2 to downloading and 3 to failed. Any
		// other status leaves the label as the layout defines it.
		final int status = downloadSongItem.getStatus();
		switch (status) {
		case 0:
			rV.setTextViewText(R.id.download_notification_btn_control, "下载完成");
			break;
		case 1:
			rV.setTextViewText(R.id.download_notification_btn_control, "暂停中");
			break;
		case 2: // 下载中
			rV.setTextViewText(R.id.download_notification_btn_control, "下载中");
			break;
		case 3:
			rV.setTextViewText(R.id.download_notification_btn_control, "下载失败");
			break;
		default:
			break;
		}
		// Creates an Intent for the Activity
		Intent notifyIntent = new Intent();
		// The component name is the package name plus AppMain's simple name, so this works only
		// while AppMain sits directly in the application's root package.
		notifyIntent.setComponent(new ComponentName(mServiceContext.getPackageName(),mServiceContext.getPackageName()+"."+AppMain.class.getSimpleName()));
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notifyIntent.putExtra("target", AppConstants.blankTarget);
		String key = AppConstants.homeUrlKey;
		AppConfig config = AppConfig.getInstance(mServiceContext);
		// The activity opens root_path + "downloadmgr?appid=" + the app id, which is the download
		// manager page.
		notifyIntent.putExtra(key, config.getConfig().get("root_path") + "downloadmgr?appid=" + config.getAppId());
		// Request code 0 with FLAG_UPDATE_CURRENT makes all item notifications share one
		// PendingIntent, and each call replaces its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(mServiceContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	 
		notification.contentIntent = pendingIntent;
		notification.contentView = rV;
		notification.icon = R.drawable.icon;
		notification.when = 0;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Using the item index as the id makes each update replace that item's previous
		// notification instead of adding a new one.
		mNotificationManager.notify(index,notification );
	}
	
	/**
	 * 根据传进去的Item，开始一个下载任务
	 * 
	 * @param item
	 */
	private void createTask(final Downloadable item) {
		// On completion the task removes only itself from mDownloadingTasks; the item record and
		// its status stay in mDownloadSongItems.
		DownloadTask downloadSongTask = new DownloadTask(item, mServiceContext, mProgressInternalHandler,new DownloadTask.OnCompleteCallback() {
			 /**
			  * 下载任务完成后，移除相应的任务
			  *@param task 完成的任务
			  */
			@Override
			public void onComplete(DownloadTask task) {
				mDownloadingTasks.remove(task);
				Log.i(TAG, "OnCompleteCallback remove:"+task.getItem().getFileName());
			}
		});
		// The task is registered before execute(), so isItemDownloading finds it as soon as
		// createTask returns.
		mDownloadingTasks.add(downloadSongTask);
		downloadSongTask.execute();
	}
	
	/**
	 * 初始化已下载列表
	 */
	@SuppressWarnings("unchecked")
	private void initDownloadListFromLocal() {
		// A null result, when the file is missing or unreadable, keeps the current in-memory list.
		Object downloadSongItemsObject = FileUtil.readObjectFromFile(CacheDirs.getCacheDir(mServiceContext, CacheDirs.dataDir),DOWNLOAD_SONG_LIST_FILENAME);
		if(downloadSongItemsObject != null) {
			mDownloadSongItems = (List<PlayItem>) downloadSongItemsObject;
		}
		Log.i(TAG, "items:"+mDownloadSongItems .size());
	}
	
	/**
	 * 保存已下载列表
	 */
	private void saveDownloadListToLocal() {
		if(mDownloadSongItems != null) {
			// After writing, the static list is replaced with an empty one, so it holds no items
			// until the next onCreate reloads them from the file.
			FileUtil.writeObjectToFile(mDownloadSongItems, CacheDirs.getCacheDir(AppConstants.activity, CacheDirs.dataDir),DOWNLOAD_SONG_LIST_FILENAME);
			mDownloadSongItems = new ArrayList<PlayItem>();
		}
	}
	
	
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		mNotificationManager = (NotificationManager) mServiceContext.getSystemService(Context.NOTIFICATION_SERVICE);
		initDownloadListFromLocal();
		// Each item's state is refreshed before its status is read. Any status other than 0,
		// including paused or failed, gets a new task, so starting the service resumes every
		// unfinished download.
		for(PlayItem item:mDownloadSongItems) {
			item.refreshDownloadState(mServiceContext);
			//为没有下载完成的任务新建下载任务
			if(item.getStatus() != 0) {
				createTask(item);
			}
		}
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		Log.i(TAG, "onBind");
		return mIBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		cleanUp();
		super.onDestroy();
	}
	
	/**
	 * Tasks are cancelled before the list is saved, so no task is still running when the records
	 * are written. Afterwards the in-memory item list is empty.
	 */
	public void cleanUp() {
		for(int i = 0;i<mDownloadingTasks.size();i++) {
			if(mDownloadingTasks.get(i)!=null)
				((DownloadTask)mDownloadingTasks.get(i)).cancel(true);
		}
		mDownloadingTasks.clear();
		saveDownloadListToLocal();
		Log.i(TAG, "cleanUp");
	}
	
	public void setInDeleteMode(boolean deleteMode) {
		this.mInDeleteMode = deleteMode;
	}

	public boolean isInDeleteMode() {
		return mInDeleteMode;
	}
	
	/**
	 * 开始下载，如果开始成功，保存到下载列表中
	 * @param item
	 * @param showTips 是否显示下载提示（添加至下载管理）
	 */
	public void download(Downloadable item,boolean showTips) {
		// A null item is ignored without a toast.
		if ((item == null)) {
			return;
		}
		Downloadable findItem = inDownloadItems(item);
		if (findItem != null) {
			if (findItem.getStatus() == 0) { // 已下载完成
				Toast.makeText(mServiceContext,R.string.already_loaded, Toast.LENGTH_SHORT).show();
				return;
			} else if((isItemDownloading(findItem) != null)&&(findItem.getStatus() == 2)){ // 已经在下载列表
				Toast.makeText(mServiceContext,R.string.in_downloading_list, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (findItem == null) { // 以前从来没添加过，从头开始创建任务，加入到下载项列表中
			createTask(item);
			// The item must be a PlayItem. New items go to the front, which shifts the indices,
			// and therefore the notification ids, of all existing items.
			mDownloadSongItems.add(0, (PlayItem) item);
			notifyItemsChanged();
		} else { // 之前的某一次下载添加过，还有下载项的记录，要重新创建下载任务，保证进度与之前一致
			// Reuses the stored record rather than the passed item, so the new task starts from
			// the progress already recorded.
			createTask(findItem);
		}
		if (showTips) {
			Toast.makeText(mServiceContext, R.string.add_downloading_list,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Only local clients in the same process can use this binder, because it hands out the service
	 * object itself.
	 */
	public class DldMgrBinder extends Binder {
		public DownloadMgrService getService() {
			return DownloadMgrService.this;
		}
	}
	private IBinder mIBinder = new DldMgrBinder();


	/**
	 * 判断当前项是否正在下载列表中
	 * @param item
	 * @return 如果正在下载列表中，返回该项的下载任务，否则返回null
	 */
	public DownloadTask isItemDownloading(Downloadable item) {
		DownloadTask findTask = null;
		for (int i = 0; i < mDownloadingTasks.size(); i++) {
			if (mDownloadingTasks.get(i).getItem().equals(item)){
				findTask = (DownloadTask) mDownloadingTasks.get(i);
				break;
			}
		}
		return findTask;
	}
	
	/**
	 * 取消下载任务，并从下载任务列表中移除
	 */
	public void cancelTask(DownloadTask task) {
		if(task != null) {
			task.cancel(true);
			mDownloadingTasks.remove(task);
			Log.i(TAG, "cancel Task: "+task.getItem().getFileName());
		}
	}
	/**
	 * 删除下载项
	 * @param item 待删除的下载项目
	 */
	public void delete(Downloadable item) {
		Downloadable itemDeleted = inDownloadItems(item);
		if(itemDeleted != null ) {
			itemDeleted.install(mServiceContext);
			DownloadTask task = isItemDownloading(itemDeleted);
			if(task != null) {//在下载列表中
				cancelTask(task);
			}
			// Logs the boolean returned by remove, which is false if the item was not in the list.
			Log.i(TAG, "delete, remove item: "+mDownloadSongItems.remove(itemDeleted));
		} 
	}
	
	/**
	 * 判断当前项是否已经在下载列表
	 * 已经有这个Item，则返回该item，没有则返回null
	 * @param item
	 * @return
	 */
	private Downloadable inDownloadItems(Downloadable item) {
		Downloadable found = null;
		final List<PlayItem> downloadSongItems = mDownloadSongItems;
		for(int i =0;i<downloadSongItems.size();i++) {
			if(downloadSongItems.get(i).equals(item)) {
				found = downloadSongItems.get(i);
				break;
			}
		}
		return found;
	}
	
	public void notifyItemsChanged() {
		if(mProgressExternalHandler != null) {
			Message message = mProgressExternalHandler.obtainMessage(MSG_ITEMS_CHANGED, null);
			mProgressExternalHandler.sendMessage(message);
		}
	}
	
	public void setExternalHandler(Handler handler) {
		this.mProgressExternalHandler = handler;
	}
	
	/**
	 * Returns the live static list, not a copy, so callers see every later insertion and removal.
	 */
	public List<PlayItem> getDownloadSongItems() {
		return mDownloadSongItems;
	}
}
