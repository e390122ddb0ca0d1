/*
 * A dialog-style window that downloads one file through ProgressAsyncTask and shows its progress
 * in a horizontal bar. The intent supplies fileName, fileSize and url. The task reports back
 * through the handler, which either moves the bar or closes the window.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.net.ProgressAsyncTask;

/**
 * The forced update's download: the package named fileName (fileSize) comes from url while the
 * bar shows how much has come; when it is complete, it is offered for installation.
 */
public class DownloadDialog extends Activity {

	private ProgressBar progressBar;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 carries the progress in arg1 out of a total in arg2. Any other what value
			// finishes the window.
			if (msg.what == 0) {
				// The maximum is set before the progress because ProgressBar clamps progress to
				// the current maximum.
				progressBar.setMax(msg.arg2);
				progressBar.setProgress(msg.arg1);
			} else {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A touch outside the window does not finish it while the download runs.
		setFinishOnTouchOutside(false);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(32, 32, 32, 32);
		TextView title = new TextView(this);
		title.setText("正在下载 " + getIntent().getStringExtra("fileName") + " (" + getIntent().getStringExtra("fileSize") + ")");
		content.addView(title);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		content.addView(progressBar);
		setContentView(content);
		// The task gets the handler, so its reports reach this window's bar. It also gets the same
		// fileName that the title shows.
		new ProgressAsyncTask(this, getIntent().getStringExtra("fileName"), handler).execute(getIntent().getStringExtra("url"));
	}
}
