/*
 * Drives the main window's picture APIs through the camera, the album and the head-picture popup.
 * Each test calls an API with a JSON options string and takes the activity-for-result it started
 * from Robolectric's shadow. It answers that with onActivityResult, then checks which page script
 * the last loaded URL starts with. The callback names in the options decide which javascript:
 * prefix a test waits for.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.PopupWindow;

import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.util.CacheDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Pictures a page gets from the camera or the album, directly or through the head-picture picker.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/**
	 * The success and failure callback names shared by the options strings; each wait below looks
	 * for a script starting with one of them.
	 */
	private static final String CALLBACKS = "\"onSuccess\":\"onPhoto\",\"onFail\":\"onNoPhoto\"";

	/**
	 * Matches on a prefix because the callback's argument object carries picture data that varies;
	 * a null URL means nothing was loaded yet.
	 */
	private static Callable<Boolean> loadedStartingWith(final AppMain main, final String start) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String url = Harness.loadedUrl(main);
				return url != null && url.startsWith(start);
			}
		};
	}

	@Test
	public void aPhotoTakenWithTheCameraComesBackToTheSuccessScript() throws Exception {
		java.io.ByteArrayOutputStream stored = MediaProvider.install();
		AppMain main = Harness.launch();
		main.mInterfaceList.cameraApi.getPicture("{\"sourceType\":\"CAMERA\"," + CALLBACKS + "}");
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The photo is written to Pic.jpg in the temp cache directory before the result arrives,
		// because no data intent comes back to point at it.
		FileOutputStream photo = new FileOutputStream(new File(CacheDirs.getCacheDir(main, CacheDirs.tempDir), "Pic.jpg"));
		// The content is a real 40 by 30 PNG even though the name ends in .jpg, so decoding
		// succeeds and a data URL can be built.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		photo.close();
		// The camera, having written the output file, answers with no intent.
		main.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);
		Harness.waitFor(loadedStartingWith(main, "javascript:onPhoto({"));
		assertTrue(Harness.loadedUrl(main).contains("\"dataurl\":\""));
		// The stream that MediaProvider.install returned must have received bytes by now.
		assertTrue(stored.size() > 0);
	}

	@Test
	public void anUnreadablePickedPictureOnlyFails() throws Exception {
		AppMain main = Harness.launch();
		main.mInterfaceList.cameraApi.getPicture("{\"sourceType\":\"SAVEDPHOTOALBUM\"," + CALLBACKS + "}");
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		// The URI names a file that is never created, so the picked picture cannot be opened.
		Uri missing = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.png"));
		main.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(missing));
		Harness.waitFor(loadedStartingWith(main, "javascript:onNoPhoto({"));
		// The pause and the main-looper idle let any late work run; the URL must still be the
		// failure script, so no success script replaces it.
		Thread.sleep(200);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(Harness.loadedUrl(main).startsWith("javascript:onNoPhoto({"));
		// A file that is no picture fails too, where the device decodes none.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// With invalid data disallowed, Robolectric's BitmapFactory returns null for these text
		// bytes instead of a fake bitmap.
		File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
		java.nio.file.Files.write(text.toPath(), "no picture".getBytes());
		// A separate failure callback name keeps the next wait from being satisfied by the earlier
		// onNoPhoto script.
		main.mInterfaceList.cameraApi.getPicture("{\"sourceType\":\"SAVEDPHOTOALBUM\",\"onSuccess\":\"onPhoto\",\"onFail\":\"onNoText\"}");
		pick = shadowOf(main).getNextStartedActivityForResult();
		main.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		Harness.waitFor(loadedStartingWith(main, "javascript:onNoText({"));
	}

	@Test
	public void theHeadPicturePickerTakesAPhotoThroughTheCamera() throws Exception {
		MediaProvider.install();
		AppMain main = Harness.launch();
		main.mInterfaceList.headPicApi.show("{\"title\":\"设置头像\"," + CALLBACKS + "}");
		// The head-picture API shows a popup rather than starting an activity, so the test finds
		// it through the application's shadow and clicks its take-photo button.
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(picker.isShowing());
		picker.getContentView().findViewById(R.id.btn_take_photo).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
	}
}
