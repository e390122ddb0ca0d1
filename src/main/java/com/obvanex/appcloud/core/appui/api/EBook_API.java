/*
 * Opens the e-book reader for a book given as JSON. One EbookLayout is created on first use and
 * reused after that. When a result comes back with request code 4, RESULT_OK and a non-empty
 * callback, the callback runs in the page with the current book id as a quoted string argument.
 */
package com.obvanex.appcloud.core.appui.api;

import android.app.Activity;
import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.EbookLayout;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONObject;

/**
 * Opens the e-book reader. When the reader stops at a chapter the user has not bought, the
 * page's callback runs with the book id.
 */
public class EBook_API extends ApiBase {

	private EbookLayout ebookLayout;

	public EBook_API(AppcloudActivity ctx) {
		super(ctx);
	}

	@Override
	public String getInterfaceName() {
		return EbookLayout.ebookTag;
	}

	public void openReader(String json) {
		final JSONObject book = JsonUtils.parseObject(json);
		// JSON that cannot be parsed is ignored silently.
		if (book == null) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The layout is created on the UI thread and kept, so getBookId in
				// onActivityResult refers to the last book opened.
				if (ebookLayout == null) {
					ebookLayout = new EbookLayout(mActivity);
				}
				ebookLayout.openReader(book);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 4 && resultCode == Activity.RESULT_OK && data != null) {
			String callback = data.getStringExtra("callback");
			if (callback != null && callback.length() > 0) {
				// Example: callback onBuy and book id 12 dispatch jsPrefix followed by
				// onBuy('12').
				mSchemaProcessing.dispatchHref(AppConstants.jsPrefix + callback + "('" + ebookLayout.getBookId() + "')", null);
			}
		}
	}
}
