/*
 * Small static Android helpers: a fixed 16dp size in pixels, stopping ICometService, and hiding or
 * showing the soft keyboard for an Activity.
 */
package com.obvanex.appcloud.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obvanex.appcloud.activity.ICometService;

/**
 * ui辅助工具
 *
 */
public final class UiHelper {
    public static int dpToPx(Context context) {

        final float scale = context.getResources().getDisplayMetrics().density;

        // Always converts 16dp. Adding 0.5 before the cast rounds to the nearest pixel: density
        // 1.5 gives 24.5 and so 24, and density 2.0 gives 32.
        return (int) (16 * scale + 0.5f);

    }

    public static void stopCometService(Context ctx) {
        Intent intent = new Intent(ctx.getApplicationContext(), ICometService.class);
        ctx.stopService(intent);
    }

    public static void hideKeyboard(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) context;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void showKeyboard(EditText et, Context context) {
        Activity activity = (Activity) context;
        // Focus is requested first so that getCurrentFocus below returns this field's window
        // token.
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder binder = activity.getCurrentFocus().getWindowToken();
        if (binder != null) {
            imm.showSoftInputFromInputMethod(binder, 0);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

}
