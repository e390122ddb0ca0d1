/*
 * One test follows the floating shortcut menu. It loads the shortcut page into the main window,
 * then starts FloatService with the intent Harness recorded. It takes the last two views added to
 * the window manager as the float button and its menu, taps the button, and clicks the first menu
 * item. It then runs the closing animation to its end and checks that the item's page opens in
 * AppMain and that stopping the activity stops the service.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.shotcut.controler.FloatService;
import com.obvanex.appcloud.util.AppConstants;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The floating shortcut menu a layout's quick_entrance asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

	@Test
	public void theFloatButtonOpensItsMenuWhoseItemOpensItsPageInTheMainWindow() throws Exception {
		ActivityController<AppMain> controller = Harness.launchController();
		AppMain main = controller.get();
		FloatService service = Harness.bind(FloatService.class);
		String shortcut = "http://127.0.0.1:8731/shortcut.html?appid=3839";
		main.mSchemaProcesser.dispatchHref(shortcut, AppConstants.blankTarget);
		Harness.waitFor(ShellTest.loaded(main, shortcut));
		// The start intent is the one the shell sent for FloatService, passed here by hand with
		// start id 1.
		service.onStartCommand(Harness.startedService(FloatService.class), 0, 1);
		WindowManager windows = (WindowManager) service.getSystemService(android.content.Context.WINDOW_SERVICE);
		List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
		// The button is added before the menu, so they are the second-to-last and last views
		// shown.
		View button = shown.get(shown.size() - 2);
		View menu = shown.get(shown.size() - 1);
		assertTrue(button.findViewById(R.id.button_control_show_hide_icon) != null);
		long now = android.os.SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap, not a drag.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		ViewGroup buttons = (ViewGroup) menu.findViewById(R.id.buttons_wrapper);
		buttons.getChildAt(0).performClick();
		Animation close = button.findViewById(R.id.button_control_show_hide_icon).getAnimation();
		// Moving the animation from now to ten seconds later takes it past its end. Anything that
		// waits for its end runs before the started activity is checked.
		close.getTransformation(now, new Transformation());
		close.getTransformation(now + 10000, new Transformation());
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppMain.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8731/discover.html?appid=3839", opened.getStringExtra(AppConstants.homeUrlKey));
		// Pausing and stopping the main window makes the service stop itself.
		controller.pause().stop();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
