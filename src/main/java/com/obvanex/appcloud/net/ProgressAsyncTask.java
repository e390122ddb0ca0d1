/*
 * A download task that passes each progress update and the final result on to a Handler: what 0
 * carries the current and total byte counts in arg1 and arg2, and what 1 carries the Integer
 * result as obj.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 带进度条的异步任务
 *
 */
public final class ProgressAsyncTask extends ApkDownloadTask {
	
	public ProgressAsyncTask(Context context, String src, Handler handler) {
		super(context, src);
		this.handler = handler;
	}

	private Handler handler;

	@Override
	public void updateProgress(int currentByte, int totalByte) {
		super.updateProgress(currentByte, totalByte);
		
        // arg1 carries currentByte and arg2 totalByte. The handler must be non-null.
        Message mg = handler.obtainMessage(0, currentByte, totalByte);
        handler.sendMessage(mg);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
        // Sent after the superclass has handled the result.
        Message mg = handler.obtainMessage(1, result);
        handler.sendMessage(mg);
	}

}
