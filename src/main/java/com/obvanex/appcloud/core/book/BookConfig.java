/*
 * Holds a book's link and title, plus the show flags and texts for the end page's client-download
 * and book-link buttons.
 */
package com.obvanex.appcloud.core.book;

import com.obvanex.appcloud.activity.AppcloudActivity;

/**
 * The book a page asks the reader to open, with its end page's buttons.
 */
public final class BookConfig {

	public String bookUrl;
	public String bookTitle;
	public int showFooterPage;
	public String clientDownloadHref;
	public String clientDownloadText;
	public int clientDownloadShow;
	public String bookLinkHref;
	public String bookLinkText;
	public int bookLinkShow;

	/**
	 * The constructor sets nothing, so the fields stay null or 0 until they are assigned.
	 */
	public BookConfig(AppcloudActivity activity) {
	}
}
