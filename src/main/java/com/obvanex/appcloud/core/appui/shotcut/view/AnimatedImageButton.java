/*
 * Shortcut-menu image button that shows itself when an in/out animation set starts, and sets
 * itself GONE when an OUT set ends. It tells the sets apart by the animation stored in
 * startAnimation. It also displays a remote image scaled to a given size, taken from ImageCache
 * when present or loaded through AsyncImageLoader. requestedUrl ensures only the most recent
 * request is displayed.
 */
package com.obvanex.appcloud.core.appui.shotcut.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.obvanex.appcloud.core.appui.shotcut.anim.AbstractInOutAnimationSet;
import com.obvanex.appcloud.net.AsyncImageLoader;
import com.obvanex.appcloud.net.NetCallbacks;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.ImageCache;

public final class AnimatedImageButton extends ImageButton {
	/**
	 * The last animation passed to startAnimation. Animations that are not
	 * AbstractInOutAnimationSet leave the visibility unchanged.
	 */
	private Animation currentAnimation;
	// The address last asked for; a late load of an earlier one is not shown.
	private String requestedUrl;

	public AnimatedImageButton(Context context) {
		super(context);
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();

		// Makes a hidden button visible so an IN slide can be seen from its first frame.
		if (currentAnimation instanceof AbstractInOutAnimationSet) {
			setVisibility(VISIBLE);

		}
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();

		// OUT ends with GONE, so the button takes no layout space. Any other direction leaves it
		// VISIBLE.
		if (currentAnimation instanceof AbstractInOutAnimationSet) {
			if (((AbstractInOutAnimationSet) currentAnimation).getDirection() == AbstractInOutAnimationSet.Direction.OUT) {
				setVisibility(View.GONE);
			} else {
				setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void startAnimation(Animation animation) {
		super.startAnimation(animation);

		currentAnimation = animation;

		// redraw the whole view tree for the animation.
		getRootView().postInvalidate();
	}

	// Shows the image at url scaled to width x height, from the cache or loaded asynchronously.
	public void setScaledImage(final String url, final int width, final int height) {
		// Clears the old picture first, so it is not shown while the new image loads.
		setImageDrawable(null);
		requestedUrl = url;
		// On a cache hit, the image is scaled and shown at once, and no loader is started.
		Bitmap bitmap = ImageCache.getInstance(getContext()).getBitmap(url);
		if (bitmap != null) {
			bitmap = DensityUtils.scaleBitmap(bitmap, width, height);
			setImageDrawable(new BitmapDrawable(getContext().getResources(),
					bitmap));
		} else {
			AsyncImageLoader appImageLoader = new AsyncImageLoader(
					getContext(), null, true, 0, 0,
					Boolean.valueOf(false), new NetCallbacks.DownloadCallback() {

						@Override
						public void onComplete(Object obj, Object param) {
							Bitmap bitmap = (Bitmap) obj;
							// Null results are ignored. Example: if setScaledImage(A) is followed
							// by setScaledImage(B) and A's load finishes last, requestedUrl is B,
							// so A is dropped.
							if (bitmap != null && url.equals(requestedUrl)) {
								bitmap = DensityUtils.scaleBitmap(bitmap, width,
										height);
								setImageDrawable(new BitmapDrawable(
										getContext().getResources(), bitmap));
							}
						}
					});

			appImageLoader.execute(new String[] { url });
		}
	}
}
