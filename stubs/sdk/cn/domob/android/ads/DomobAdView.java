/*
 * Stand-in for the Domob ad SDK's DomobAdView: ads are not rebuilt. It is a plain bar of the ad's
 * size that says it holds an ad, and tells its listener that an ad returned.
 */
package cn.domob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DomobAdView extends LinearLayout {

	private final int height;

	/**
	 * size is "widthxheight" in dp.
	 */
	public DomobAdView(Context context, String publisherId, String size) {
		super(context);
		height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				Integer.parseInt(size.substring(size.indexOf('x') + 1)), context.getResources().getDisplayMetrics());
		setBackgroundColor(Color.DKGRAY);
		TextView label = new TextView(context);
		label.setText("广告 " + publisherId);
		label.setTextColor(Color.WHITE);
		addView(label);
	}

	public void setAdEventListener(DomobAdEventListener listener) {
		listener.onDomobAdReturned(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
