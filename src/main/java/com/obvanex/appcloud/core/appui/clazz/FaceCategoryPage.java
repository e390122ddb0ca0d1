/*
 * Shows a list of face strings as swipeable pages of 8-column grids, 24 faces to a page, with one
 * dot per page that marks the current page. setFaces builds the grids and dots again and puts them
 * behind a PagerAdapter. It also adds a page listener that saves currentPage and lights the
 * matching dot. A tapped cell maps back into the full list through currentPage and goes to the
 * registered listener. The pager and dot row are found in onFinishInflate, so that must run before
 * setFaces.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class FaceCategoryPage extends FrameLayout {

	/**
	 * Kept so that setFaces can build grids and dots long after construction.
	 */
	private Context context;

	private ViewPager pager;
	private List<View> pageViews;
	List<String> faces;

	private LinearLayout pointLayout;

	List<ImageView> pointViews;

	/**
	 * Index of the selected page; the page listener sets it and setFaces resets it, and clicks use
	 * it to turn an in-page position into a list index.
	 */
	int currentPage = 0;

	/**
	 * Inflation constructor; the framework calls onFinishInflate afterwards, so it is not called
	 * here.
	 */
	public FaceCategoryPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.face_category, this);
	}

	public FaceCategoryPage(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.face_category, this);
		onFinishInflate();	// made in code, this view is not inflated, so its parts are found here
	}

	/**
	 * The pager, dot row and both lists are only assigned here; the one-argument constructor calls
	 * it itself.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		pager = (ViewPager) findViewById(R.id.faceViewPager);
		pointLayout = (LinearLayout) findViewById(R.id.pagePointLayout);
		pageViews = new ArrayList<View>();
		pointViews = new ArrayList<ImageView>();
	}

	/**
	 * A null list only hides the pager and dots, keeping the earlier faces and pages; an empty
	 * list gives zero pages and no dots.
	 */
	public final void setFaces(List<String> faces) {
		if (faces == null) {
			pager.setVisibility(View.GONE);
			pointLayout.setVisibility(View.GONE);
			return;
		}
		pager.setVisibility(View.VISIBLE);
		pointLayout.setVisibility(View.VISIBLE);
		this.faces = faces;
		// Old pages and dots are cleared so that repeated calls don't stack up, and currentPage
		// goes back to 0 to match the new adapter opening at its first page.
		if (pageViews != null) {
			pageViews.clear();
		}
		if (pointLayout != null) {
			pointLayout.removeAllViews();
		}
		if (pointViews != null) {
			pointViews.clear();
		}
		currentPage = 0;
		// 24 faces per page
		int pageCount = this.faces.size() % 24 == 0 ? this.faces.size() / 24 : this.faces.size() / 24 + 1;
		// The page count is a ceiling division: 50 faces gives 50/24+1 = 3 pages, and 48 faces
		// gives exactly 2.
		for (int i = 0; i < pageCount; i++) {
			GridView page = new GridView(context);
			// The sublist end is clamped to the list size, so page 2 of 50 faces holds indices 48
			// to 49.
			page.setAdapter(new FaceAdapter(context, this.faces.subList(i * 24, (i + 1) * 24 > this.faces.size() ? this.faces.size() : (i + 1) * 24)));
			page.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// With no listener set, taps do nothing; otherwise page 1, position 5 sends
					// faces.get(29).
					if (listener != null)
						listener.onClickFace(FaceCategoryPage.this.faces.get(currentPage * 24 + position));
				}
			});
			page.setNumColumns(8);
			page.setBackgroundColor(Color.TRANSPARENT);
			page.setHorizontalSpacing(1);
			page.setVerticalSpacing(UiHelper.dpToPx(context));
			page.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			page.setCacheColorHint(0);
			page.setSelector(new ColorDrawable(Color.TRANSPARENT));
			page.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			page.setGravity(Gravity.CENTER);
			int p = UiHelper.dpToPx(context);
			page.setPadding(p, 0, p, 0);
			pageViews.add(page);

			ImageView point = new ImageView(context);
			point.setBackgroundResource(R.drawable.ic_point_normal);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// These margins and the 8 by 8 size are raw pixels, not dp.
			params.leftMargin = 10;
			params.rightMargin = 10;
			params.width = 8;
			params.height = 8;
			pointLayout.addView(point, params);

			// The first dot starts highlighted because the new pager shows page 0.
			if (i == 0) {
				point.setBackgroundResource(R.drawable.ic_point_pressed);
			}
			pointViews.add(point);
		}

		FacePagerAdapter adapter = new FacePagerAdapter(pageViews);
		pager.setAdapter(adapter);

		// Replaces any listener set by an earlier setFaces call.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				for (int i = 0; i < pointViews.size(); i++) {
					if (position == i) {
						pointViews.get(i).setBackgroundResource(R.drawable.ic_point_pressed);
					} else {
						pointViews.get(i).setBackgroundResource(R.drawable.ic_point_normal);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
	}

	/**
	 * Serves a fixed list of page views; instantiateItem adds the stored view and returns it as
	 * the page key, so isViewFromObject is an identity check.
	 */
	public final class FacePagerAdapter extends PagerAdapter {
		private List<View> views;

		public FacePagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public final int getCount() {
			return views.size();
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public final int getItemPosition(Object object) {
			// The PagerAdapter default returns POSITION_UNCHANGED, so a data change never moves or
			// drops existing pages.
			return super.getItemPosition(object);
		}

		@Override
		public final void destroyItem(View container, int position, Object object) {
			// Skips removal for positions past the end of the list.
			if (position < views.size()) {
				((ViewPager) container).removeView(views.get(position));
			}
		}

		@Override
		public final Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}
	}

	FaceClickListener listener;

	public final void setOnFaceClickListener(FaceClickListener listener) {
		this.listener = listener;
	}

}
