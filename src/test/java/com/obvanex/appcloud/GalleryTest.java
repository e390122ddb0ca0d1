/*
 * Drives the gallery API through JSON style strings and checks the views it builds. It covers a
 * three-column grid whose pictures reach the image cache and whose taps run a page script, a
 * swipeable picture gallery with dots, a mask fragment and zoom, a tip fragment for a picture that
 * cannot load, and a photo URL that opens a single picture. Each test launches the app with
 * Harness, sets a style and lays the window out so that children get sizes. It then pumps the main
 * looper with Harness.waitFor until the asynchronous loading settles. items() and show() build the
 * shared three-picture content.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.GalleryManager;
import com.obvanex.appcloud.core.appui.clazz.GridImageView;
import com.obvanex.appcloud.core.appui.clazz.PictureGallery;
import com.obvanex.appcloud.core.appui.clazz.ZoomImageView;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.ImageCache;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The gallery a page or a layout asks for, with pictures from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Base of the local server's address; pic1 to pic3 are served under its images path, and
	 * missing.png is expected not to load.
	 */
	private static final String ROOT = "http://127.0.0.1:8731/";

	/**
	 * Builds a JSON array with one item per picture; each uses the same URL for url and
	 * small_photo, names onPic as its href, and carries cid i and praise_num i*10, so the second
	 * item has cid "2" and praise_num "20".
	 */
	private static String items() {
		StringBuilder items = new StringBuilder("[");
		for (int i = 1; i <= 3; i++) {
			String picture = ROOT + "images/pic" + i + ".png";
			// The comma goes before every item but the first, which keeps the array valid JSON.
			items.append(i > 1 ? "," : "").append("{\"url\":\"").append(picture).append("\",\"small_photo\":\"").append(picture)
					.append("\",\"href\":\"onPic\",\"infos\":{\"cid\":\"").append(i).append("\",\"praise_num\":\"").append(i * 10).append("\"}}");
		}
		return items.append("]").toString();
	}

	/**
	 * style is a run of JSON fields without braces, such as "style":1,"column":3; it is wrapped
	 * with visible true and the three items into one setStyle call, and the manager the API built
	 * from it is returned.
	 */
	private static GalleryManager show(AppMain main, String style) {
		main.mInterfaceList.galleryApi.setStyle("{\"visible\":true," + style + ",\"content\":" + items() + "}");
		return main.mInterfaceList.galleryApi.mGalleryManager;
	}

	@Test
	public void gridGalleryLoadsAndCachesItsPicturesAndATapRunsTheScript() throws Exception {
		final AppMain main = Harness.launch();
		// Style 1 asks for the grid; with three columns the three items fit in one row.
		final GridImageView grid = show(main, "\"style\":1,\"column\":3").locGallery;
		// Layout must come before the wait, because the cache key below is built from each child's
		// width and height, which are zero until the window is laid out.
		Harness.layout(main);
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The key combines the URL with the cell size, so the check passes once the third
				// picture is cached at the size its cell has.
				return ImageCache.getInstance(main).contains(ImageCache.buildKey(ROOT + "images/pic3.png", grid.getChildAt(2).getWidth(),
						grid.getChildAt(2).getHeight()));
			}
		});
		// The position and id passed here are both 1, and the awaited URL is onPic(1), not the cid
		// 2 that this second item carries.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Harness.waitFor(ShellTest.loaded(main, "javascript:onPic(1)"));
	}

	@Test
	public void pictureGalleryShowsDotsAndMaskAndZooms() throws Exception {
		AppMain main = Harness.launch();
		// Style 2 asks for the swipeable gallery; visibleNav adds the row of dots and
		// enableMultiTouch lets a picture zoom.
		PictureGallery pictures = show(main, "\"style\":2,\"visibleNav\":true,\"enableMultiTouch\":true").pictureGallery;
		Harness.layout(main);
		LinearLayout dots = (LinearLayout) main.mLayout.rootLayout.findViewById(R.id.gallery_lin);
		// One dot per picture.
		assertEquals(3, dots.getChildCount());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("fragment_tag_pic_masking") != null);
		ZoomImageView picture = (ZoomImageView) pictures.getChildAt(0).findViewById(R.id.imageview);
		// Zooming to the maximum and reading the scale back within 0.01 checks that the view
		// accepts its own limit.
		picture.zoomTo(picture.getMaxScale());
		assertEquals(picture.getMaxScale(), picture.getScale(), 0.01f);
		// A finger lifted on a gallery with no pictures yet does nothing.
		main.mInterfaceList.galleryApi.setStyle("{\"style\":2,\"visible\":true,\"content\":[]}");
		// MotionEvent.obtain takes times on the uptime clock; down time and event time are equal
		// because only the lift is sent.
		long now = android.os.SystemClock.uptimeMillis();
		// No assert follows: the test passes as long as handling the lift at (5, 5) on the emptied
		// gallery throws nothing.
		main.mInterfaceList.galleryApi.mGalleryManager.pictureGallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void pictureGalleryTipsWhenAPictureCannotLoad() throws Exception {
		final AppMain main = Harness.launch();
		// A single item whose file the server does not have; it gives no small_photo, href or
		// infos.
		main.mInterfaceList.galleryApi.setStyle("{\"style\":2,\"visible\":true,\"content\":[{\"url\":\"" + ROOT + "images/missing.png\"}]}");
		Harness.layout(main);
		// Loading runs off the main thread, so the tip fragment can appear only after the looper
		// has been pumped.
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.getSupportFragmentManager().findFragmentByTag("fragment_tag_pic_net_tip") != null;
			}
		});
	}

	@Test
	public void aPhotoUrlOpensTheSinglePictureAtItsCid() throws Exception {
		AppMain main = Harness.launch();
		// A second window opened on a photo URL with cid 2 instead of the home page; setup takes
		// it through create, start and resume.
		final AppcloudActivity photo = Robolectric.buildActivity(AppcloudActivity.class,
				new Intent(main, AppcloudActivity.class).putExtra(AppConstants.homeUrlKey, ROOT + "photo?cid=2&appid=3839")).setup().get();
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				GalleryManager gallery = photo.mInterfaceList.galleryApi.mGalleryManager;
				// The manager and its picture gallery are both created after the page loads, so
				// either can still be null on early polls.
				return gallery != null && gallery.pictureGallery != null;
			}
		});
		assertTrue(photo.mInterfaceList.galleryApi.isViewSinglePicFlag());
		// cid 2 selects the second picture, which is position 1 because positions count from 0.
		assertEquals(1, photo.mInterfaceList.galleryApi.mGalleryManager.pictureGallery.getSelectedItemPosition());
	}
}
