/*
 * Opens books from the local server through ebookApi.openReader and checks the reader's paging,
 * settings, catalogue, charged chapters, end panel and download failure. open builds the reader
 * from the activity the API started with request code 4. loaded waits for the download to finish,
 * and turn taps the page. The reader's internal state is read by reflection on its fields. Saved
 * settings and read position are checked by opening the same book again from the same main window.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obvanex.appcloud.activity.BookCatalogueActivity;
import com.obvanex.appcloud.activity.EbookReaderActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.ebook.BookPager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The e-book reader a page opens, with books from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EbookTest {

	private static final String BOOKS = "http://127.0.0.1:8731/books/";

	/** Opens the book from the main window, as a page's ebook.openReader does. */
	private static ActivityController<EbookReaderActivity> open(AppMain main, String book, String more) throws Exception {
		// more is inserted inside the JSON object after the callback, so it must start with a
		// comma.
		main.mInterfaceList.ebookApi.openReader("{\"bookid\":\"b1\",\"bookUrl\":\"" + BOOKS + book + "\",\"bookTitle\":\"三章书\","
				+ "\"callback\":\"onPaywall\"" + more + "}");
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Request code 4 is the one the charged-chapter test feeds back to the main window.
		assertEquals(4, started.requestCode);
		return Robolectric.buildActivity(EbookReaderActivity.class, started.intent).setup();
	}

	private static BookPager pager(EbookReaderActivity reader) {
		return ReflectionHelpers.getField(reader, "mPagefactory");
	}

	private static Callable<Boolean> loaded(final EbookReaderActivity reader) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Loaded means the wait dialog is gone, a read position exists and the current
				// page is not the last, so a turn can move forward.
				return ReflectionHelpers.getField(reader, "mWaitDialog") == null && pager(reader).getReadPosition() >= 0
						&& !pager(reader).isLastPage();
			}
		};
	}

	private static void turn(EbookReaderActivity reader) {
		View page = reader.findViewById(R.id.read_view);
		long now = SystemClock.uptimeMillis();
		// A tap at (300, 400), down and up 50 ms apart, turns to the next page, as the position
		// check after it shows.
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 400, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 300, 400, 0));
	}

	@Test
	public void aTextBookOpensTurnsAndKeepsItsPosition() throws Exception {
		AppMain main = Harness.launch();
		ActivityController<EbookReaderActivity> first = open(main, "story.txt", ",\"has_buy\":1");
		final EbookReaderActivity reader = first.get();
		Harness.waitFor(loaded(reader));
		int start = pager(reader).getReadPosition();
		turn(reader);
		int position = pager(reader).getReadPosition();
		assertTrue(position > start);
		// Pausing and stopping the first reader stores its position; a second reader on the same
		// book must start there.
		first.pause().stop();
		EbookReaderActivity again = open(main, "story.txt", ",\"has_buy\":1").get();
		Harness.waitFor(loaded(again));
		assertEquals(position, pager(again).getReadPosition());
	}

	@Test
	public void theMenuChangesTextSizeSpacingAndMode() throws Exception {
		AppMain main = Harness.launch();
		ActivityController<EbookReaderActivity> reading = open(main, "story.txt", ",\"has_buy\":1");
		EbookReaderActivity reader = reading.get();
		Harness.waitFor(loaded(reader));
		int size = pager(reader).getTextSize();
		// A null key event is enough here; the menu key shows the popup menu.
		reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		PopupWindow menu = ReflectionHelpers.getField(reader, "mPopWindow");
		View content = menu.getContentView();
		content.findViewById(R.id.btn_increase_textsize).performClick();
		assertTrue(pager(reader).getTextSize() > size);
		((RadioGroup) content.findViewById(R.id.rg_linespace)).check(R.id.rb_line_large);
		// The large line spacing is index 2.
		assertEquals(2, pager(reader).getLineSpacingIndex());
		boolean day = pager(reader).isDayMode();
		content.findViewById(R.id.iv_menu_mode).performClick();
		assertEquals(!day, pager(reader).isDayMode());
		// The saved spacing shows when the menu is built again.
		reading.pause();
		// Pausing the first reader is what saved the spacing that the new reader's menu shows.
		EbookReaderActivity again = open(main, "story.txt", ",\"has_buy\":1").get();
		PopupWindow againMenu = ReflectionHelpers.getField(again, "mPopWindow");
		assertEquals(R.id.rb_line_large, ((RadioGroup) againMenu.getContentView().findViewById(R.id.rg_linespace)).getCheckedRadioButtonId());
	}

	@Test
	public void theCatalogueListsTheChaptersAndOpensTheChosenOne() throws Exception {
		AppMain main = Harness.launch();
		EbookReaderActivity reader = open(main, "three.zip", ",\"has_buy\":1").get();
		Harness.waitFor(loaded(reader));
		reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		PopupWindow menu = ReflectionHelpers.getField(reader, "mPopWindow");
		menu.getContentView().findViewById(R.id.iv_menu_catalogue).performClick();
		ShadowActivity.IntentForResult catalogueIntent = shadowOf(reader).getNextStartedActivityForResult();
		BookCatalogueActivity catalogue = Robolectric.buildActivity(BookCatalogueActivity.class, catalogueIntent.intent).setup().get();
		ListView chapters = (ListView) catalogue.findViewById(R.id.lv_book_catalogue);
		// three.zip's third navPoint has a class attribute ahead of its playOrder.
		assertEquals(3, chapters.getAdapter().getCount());
		// Clicking the third chapter finishes the catalogue with that choice, which the reader
		// receives as chapter index 2.
		chapters.performItemClick(chapters.getAdapter().getView(2, null, chapters), 2, 2);
		assertTrue(catalogue.isFinishing());
		shadowOf(reader).receiveResult(catalogueIntent.intent, shadowOf(catalogue).getResultCode(), shadowOf(catalogue).getResultIntent());
		assertEquals(2, pager(reader).getChapterIndex());
	}

	@Test
	public void reachingAChargedChapterClosesTheReaderAndRunsThePageCallback() throws Exception {
		AppMain main = Harness.launch();
		// With no purchase and charging starting at chapter 2, turning forward eventually reaches
		// a charged chapter.
		ActivityController<EbookReaderActivity> reading = open(main, "three.zip", ",\"has_buy\":0,\"chargesfirstnum\":2");
		final EbookReaderActivity reader = reading.get();
		Harness.waitFor(loaded(reader));
		// The reader left and came back still knows the book's charged chapters.
		reading.pause().stop().restart().start().resume();
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The turn happens inside the poll, so the reader keeps paging until it finishes.
				turn(reader);
				return reader.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		// Passing the reader's result to the main window under request code 4 runs the page
		// callback with the book id.
		main.onActivityResult(4, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		Harness.waitFor(ShellTest.loaded(main, "javascript:onPaywall('b1')"));
	}

	@Test
	public void theLastPageShowsTheEndPanel() throws Exception {
		AppMain main = Harness.launch();
		final EbookReaderActivity reader = open(main, "story.txt", ",\"has_buy\":1,\"bookoptions\":{\"show_footer_page\":1,"
				+ "\"book_link_button\":{\"text\":\"下一本\",\"href\":\"" + BOOKS + "three.zip\",\"show\":1}}").get();
		Harness.waitFor(loaded(reader));
		// nextPage is called directly to reach the last page; a swipe from x 300 to 10 then tries
		// to go past it, which shows the end panel.
		while (!pager(reader).isLastPage()) {
			pager(reader).nextPage();
		}
		View page = reader.findViewById(R.id.read_view);
		long now = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 400, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 10, 400, 0));
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reader.findViewById(R.id.read_next).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("三章书", ((TextView) reader.findViewById(R.id.book_name)).getText().toString());
		assertEquals("下一本", ((TextView) reader.findViewById(R.id.read_skip)).getText().toString());
	}

	@Test
	public void aBookThatCannotBeDownloadedTipsAndCloses() throws Exception {
		AppMain main = Harness.launch();
		// missing.txt is not on the server, so the download fails; the reader shows a toast and
		// finishes.
		final EbookReaderActivity reader = open(main, "missing.txt", ",\"has_buy\":1").get();
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reader.isFinishing();
			}
		});
		assertEquals("电子书下载失败，请稍后重试!", ShadowToast.getTextOfLatestToast());
	}
}
