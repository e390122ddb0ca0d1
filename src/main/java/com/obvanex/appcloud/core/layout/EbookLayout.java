/*
 * Turns a JSON request into a launch of EbookReaderActivity. openReader copies the book URL, title
 * and the optional page-end button settings into the shared BookConfig. It then wraps the two
 * button settings in PageEndAttibute objects and starts the reader for a result with request code
 * 4 and a slide animation. The book id from the last request is kept so getBookId can return it
 * afterwards.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.EbookReaderActivity;
import com.obvanex.appcloud.core.book.BookConfig;
import com.obvanex.appcloud.ebook.PageEndAttibute;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONObject;

public final class EbookLayout {
	public static String ebookTag = "ebook";
	public BookConfig bookConfig = null;
	private String bookId = "";
	private AppcloudActivity activity;
	public EbookLayout(AppcloudActivity activity) {
		this.activity = activity;
		bookConfig = new BookConfig(activity);
	}

	/**
	 * 根据配置打开电子书阅读器。
	 * @param obj
	 */
	public final void openReader(JSONObject obj) {
		if (obj == null) {
			return;
		} 
		int hasBuy  = 0 ;
		int firstNum = 0 ;
		hasBuy = JsonUtils.optInt(obj, "has_buy", 0);
		firstNum = JsonUtils.optInt(obj, "chargesfirstnum", 0);
		// "chargesfirstnum" arrives 1-based and is passed on 0-based: 5 becomes 4, while 0 is left
		// as 0 rather than turning into -1.
		if(firstNum != 0){
			firstNum = firstNum -1;
		}
		// Stored before the reader starts, so a caller handling the result can read it back
		// through getBookId.
		bookId = JsonUtils.optString(obj, "bookid", "");
		String callback = JsonUtils.optString(obj, "callback", "");
		
		// conf is the same object as bookConfig, so these writes stay after the call returns.
		BookConfig conf = bookConfig;
		conf.bookUrl = JsonUtils.optString(obj,"bookUrl", null);
		conf.bookTitle = JsonUtils.optString(obj, "bookTitle", "随意阅读");
		// When "bookoptions" or a button object is missing, the matching BookConfig fields are not
		// reset and keep whatever an earlier call stored.
		JSONObject options = JsonUtils.optJSONObject(obj,"bookoptions");
		if(options != null){
			JSONObject download = JsonUtils.optJSONObject(options,"client_download_button");
			JSONObject link = JsonUtils.optJSONObject(options,"book_link_button");
			conf.showFooterPage = JsonUtils.optInt(options,"show_footer_page",0);
			if(download != null){
				conf.clientDownloadHref = JsonUtils.optString(download,"href",null);
				conf.clientDownloadText = JsonUtils.optString(download,"text",null);
				conf.clientDownloadShow = JsonUtils.optInt(download,"show",0);
			}
			if(link != null){
				conf.bookLinkHref = JsonUtils.optString(link,"href",null);
				conf.bookLinkText = JsonUtils.optString(link,"text",null);
				conf.bookLinkShow = JsonUtils.optInt(link,"show",0);
			}
		}

		
		bookConfig = conf;
		// The download and link settings are wrapped as intent extras so the reader receives them
		// as two objects rather than six loose fields.
		PageEndAttibute downloadAttr = new PageEndAttibute();
		PageEndAttibute linkAttr = new PageEndAttibute();
		
		downloadAttr.setUrl(bookConfig.clientDownloadHref);
		downloadAttr.setText(bookConfig.clientDownloadText);
		downloadAttr.setShowState(bookConfig.clientDownloadShow);
		
		linkAttr.setUrl(bookConfig.bookLinkHref);
		linkAttr.setText(bookConfig.bookLinkText);
		linkAttr.setShowState(bookConfig.bookLinkShow);
		
		Intent mIntent = new Intent(activity,
				EbookReaderActivity.class);
		mIntent.putExtra("bookUrl", bookConfig.bookUrl);
		mIntent.putExtra("bookTitle", bookConfig.bookTitle);
		mIntent.putExtra("client_download_button", downloadAttr);
		mIntent.putExtra("book_link_button", linkAttr);
		mIntent.putExtra("show_footer_page", bookConfig.showFooterPage);
		mIntent.putExtra("has_buy", hasBuy);
		mIntent.putExtra("chargesfirstnum", firstNum);
		mIntent.putExtra("callback", callback);
		// Request code 4 is the value the activity's result handling has to match to recognise
		// that the reader has closed.
		activity.startActivityForResult(mIntent, 4);
		activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * Returns "" until openReader has read a request, and after that the id from the most recent
	 * request.
	 */
	public final String getBookId() {
		return bookId;
	}
}
