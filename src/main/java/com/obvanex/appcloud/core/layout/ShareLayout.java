/*
 * Shows a horizontally paged strip of share items with a radio-button page indicator underneath.
 * loadItems lays the JSON items into table rows whose width is pageCount × screen width, so each
 * page is one screen wide. Touches go through a GestureDetector: onScroll moves the strip by hand,
 * a fast fling jumps one page, and on release without a fling the strip snaps to the nearest page.
 * scrollToPage is the single place where currentPage and the checked indicator change. bindData
 * must run before loadItems for layoutConfig's row and column counts to apply.
 */
package com.obvanex.appcloud.core.layout;

import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.event.ClickHandler;
import com.obvanex.appcloud.core.event.ItemSelectListener;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.util.StatsHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShareLayout extends BaseLayout implements
		GestureDetector.OnGestureListener {
	private final int pageSize = 100;
	private LinearLayout root;
	private HorizontalScrollView scrollView;
	private TableLayout contentTable;
	private RadioGroup indicatorGroup;
	private GestureDetector detector;
	/**
	 * currentPage is the index of the page shown now, and pageCount is the number of screen-wide
	 * pages, set by loadItems.
	 */
	private int currentPage;
	private int pageCount;
	private int columnsPerRow;
	private int maxRows;
	private int itemWidth;
	public static ElementView selectedItem = null;
	/**
	 * 切换子项选中状态的监听器
	 */
	public ItemSelectListener selectionListener;
	public static String shareTag = "share";
	/**
	 * Holds every item added by addRow so selectionListener can reach them. loadItems clears it.
	 */
	private List<ElementView> items = new ArrayList<ElementView>();

	public ShareLayout(AppcloudActivity activity) {
		super(activity);
		root = new LinearLayout(activity);
		root.setId(R.id.share);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams lyParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(lyParams);
		scrollView = new HorizontalScrollView(activity);
		scrollView.setId(R.id.share_container);
		FrameLayout.LayoutParams scrollViewLp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollView.setLayoutParams(scrollViewLp);
		
		TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tableParams.gravity = android.view.Gravity.CENTER_VERTICAL;
		contentTable = new TableLayout(activity);
		contentTable.setId(R.id.share_main);
		indicatorGroup = new RadioGroup(activity);
		contentTable.setId(R.id.indicator);
		indicatorGroup.setOrientation(RadioGroup.HORIZONTAL);
		RadioGroup.LayoutParams indicatorGpLp = new RadioGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		indicatorGroup.setLayoutParams(indicatorGpLp);
		scrollView.addView(contentTable, tableParams);
		root.addView(scrollView);
		root.addView(indicatorGroup);
		attachView(root);
		// These defaults, 5 columns and 1 row, stay in force until bindData copies the values from
		// layoutConfig.
		columnsPerRow = 5;
		maxRows = 1;
		detector = new GestureDetector(this);
		currentPage = 0;
		pageCount = 0;
		
		// Returning true consumes the touch, so the scroll view does not scroll itself and all
		// movement comes from onScroll and scrollToPage.
		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Cleared before the detector runs, because onFling may set it while this same
				// ACTION_UP event is being processed.
				flinging = false;
				detector.onTouchEvent(event);
				// 如果手指松开、UI滑动到目标位置
				if (event != null && event.getAction() == MotionEvent.ACTION_UP ) {
					if ( !flinging ) {
						int scrollPos = scrollView.getScrollX();
						// Snap rule: with a screen 1080 wide on page 1, a release at scrollX ≥
						// 1620 goes to page 2, one below 540 goes to page 0, and anything between
						// stays on page 1.
						if (scrollPos >= currentPage * DensityUtils.screenWidth
								+ DensityUtils.screenWidth / 2) {
							scrollToPage(currentPage + 1);
						} else if (scrollPos < currentPage
								* DensityUtils.screenWidth
								- DensityUtils.screenWidth / 2) {
							scrollToPage(currentPage - 1);
						} else {
							scrollToPage(currentPage);
						}
					}
				}
				return true;
			}
		});
		
		flinging = false;
		// Flips the checked state of the item whose viewId matches the given id and leaves every
		// other item as it was.
		selectionListener = new ItemSelectListener() {
			@Override
			public void onItemSelected(int selectedItem) {
				for (ElementView item: items) {
					if ( !item.isChecked() && (selectedItem == item.elementData.viewId) ) {
						item.setChecked(true);
					} else if ( item.isChecked() && (selectedItem == item.elementData.viewId) ) {
						item.setChecked(false);
					}
				}
				
			}
		};
	}

	@Override
	public void loadItems(JSONArray data) {
		if (data == null || data.length() == 0) {
			return;
		}
		// Reloading wipes the items, the rows and the indicators, and returns to page 0.
		items.clear();
		currentPage = 0;
		pageCount = 0;
		contentTable.removeAllViews();
		int columns = 0;
		// With fewer items than columns, the column count shrinks to the item count, for example 3
		// items give 3 columns.
		if (columnsPerRow > data.length()) {
			columns = data.length();
		} else {
			columns = columnsPerRow;
		}
		
		int rows = data.length() / columns;
		if (rows >= maxRows) {
			rows = maxRows;
		}
		
		itemWidth = DensityUtils.screenWidth / columns;
		int pageItemCount = rows * columns;
		int pageColCount = rows * columns;
		// The local pageCount is rounded down and used for row sizing. The field is rounded up and
		// used for indicators, paging and row width.
		int pageCount = data.length() / pageItemCount;
		// Worked case: 12 items, 5 columns, 1 row give pageItemCount 5, local pageCount 2, field
		// pageCount 3 and leftNum 2.
		this.pageCount = (data.length() + pageColCount - 1) / pageColCount;
		int count = this.pageCount;
		indicatorGroup.removeAllViews();
		indicatorGroup.clearCheck();
		// A single page gets no indicator. Button ids start at 100 so that scrollToPage can check
		// id 100 + page.
		if (count >= 2) {
			for (int index = 0; index < count; index++) {
				RadioButton rb = new RadioButton(activity);
				rb.setId(100 + index);
				rb.setButtonDrawable(R.drawable.indicator);
				RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
						DensityUtils.dpToPx(10), DensityUtils.dpToPx(10));
				indicatorGroup.addView(rb, lp);
			}
			// Default check first radio button
			indicatorGroup.check(100);
		}
		int itemNum = data.length();
		int leftNum = itemNum % pageItemCount;
		int lastJsonIndex = 0;
		for (int i = 0; i < rows; i++) {
			// Each row takes local pageCount × columns items plus up to one more column's worth of
			// the remainder. In the 12-item case that is 10 + 2 = 12, all in one row.
			int rowItemCount = (pageCount) * (columns);
			if ((leftNum - columns) >= 0) {
				rowItemCount += columns;
				leftNum = leftNum - columns;
			} else if (((leftNum - columns) < 0)) {
				rowItemCount += leftNum;
				leftNum = 0;
			}
			addRow(data, lastJsonIndex, rowItemCount);
			lastJsonIndex += rowItemCount;
		}
	}

	private void addRow(JSONArray data, int startIndex, int numberOfItems) {
		if (data == null) {
			return;
		}
		TableRow row = new TableRow(activity);
		for (int i = 0; i < numberOfItems; i++) {
			int valueIndex = startIndex + i;
			JSONObject value = data.optJSONObject(valueIndex);
			// Stops at the first missing or non-object entry, so later items in that row are
			// dropped.
			if (value == null) {
				break;
			}
			final ElementView item = new ElementView(activity);
			item.loadConfig(value);
			item.refreshAppearance();
			// Passes the shared selectionListener to each item, through which an item's viewId is
			// reported to toggle its checked state.
			item.setLeaveCallback(selectionListener);
			item.consume();
			item.clickHandler.setClickListener(new ClickHandler.ClickListener() {
				@Override
				public void onClick() {
					String href = item.elementData.href;
					String title = item.elementData.text;
					// Items without an href do nothing when tapped. Otherwise the href goes to
					// StatsHelper.handleJsAction.
					if (href == null || href.length() == 0) {
						return;
					}

					StatsHelper.handleJsAction(href);

				}
			});
			TableRow.LayoutParams tbRowParams = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tbRowParams.gravity = Gravity.CENTER;
			tbRowParams.topMargin = 0;
			tbRowParams.weight = 1.0f;
			tbRowParams.bottomMargin = 0;
			row.setGravity(Gravity.CENTER);
			row.addView(item, (i), tbRowParams);
			items.add(item);
		}
		// Each row is set to pageCount × screen width, which makes every page exactly one screen
		// wide for the scroll positions used in scrollToPage.
		TableLayout.LayoutParams tbParams = new TableLayout.LayoutParams(pageCount * DensityUtils.screenWidth, LayoutParams.WRAP_CONTENT);
		tbParams.width = pageCount * DensityUtils.screenWidth;
		tbParams.gravity = android.view.Gravity.CENTER_VERTICAL;
		
		contentTable.addView(row, tbParams);
	}

	@Override
	public void bindData(JSONObject data) {
		super.bindData(data);
		if (data == null) {
			return;
		}
		if (!data.isNull("layout")) {
			layoutType = JsonUtils.optInt(data, "layout", layoutType);
		}
			
		// 根据单图模式设置布局类型
		boolean isPicture = activity.mInterfaceList.galleryApi.isViewSinglePicFlag();
		if (isPicture ) {
			layoutType = 2;
		} else {
			layoutType = 1;
		}
		
		if (layoutType == 2) {
			// Posted so the rule is applied later on the UI thread. The container's parent must
			// use RelativeLayout params, or the cast fails.
			root.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams)container.getLayoutParams();
					layoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.layout_bottom);
					container.setLayoutParams(layoutParam);
				}
			});
		} else if ( layoutType == 1) {
			root.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams)container.getLayoutParams();
					layoutParam.addRule(RelativeLayout.ABOVE, R.id.layout_bottom);
					container.setLayoutParams(layoutParam);
				}
			});
		} 
		
		// Copied last, so a following loadItems uses the configured rows and columns in place of
		// the defaults.
		maxRows = layoutConfig.maxRows;
		columnsPerRow = layoutConfig.columnsPerRow;
	}

	/**
	 * True while the current touch ended in a fling, which tells onTouch to skip its release snap.
	 */
	private boolean flinging;
	// gesture listener
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.v("footer", "xxx-: fling:" + velocityX);
		if ( e1 == null ) {
			Log.v("footer", "xxx-: touch event1 is null:" + velocityX);
		}
		float absX = Math.abs(velocityX);
		// Above 300 px/s a fling moves one page: a negative velocity, a leftward swipe, goes
		// forward. Slower flings snap back to the current page.
		if (absX > 300) {
			if (velocityX < 0) {
				scrollToPage(currentPage + 1);
			} else {
				scrollToPage(currentPage - 1);
			}
		} else {
			scrollToPage(currentPage);
		}
		flinging = true;
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.v("footer", "xxx-: scroll,distanceX=" + distanceX
				+ "--xoffset:" + scrollView.getScrollX());
		// Moves the strip by the finger's movement since the last event. Paging happens only on
		// release or fling.
		scrollView.scrollBy((int) distanceX, 0);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	private void scrollToPage(int toPage) {
		// Targets outside 0..pageCount-1 are ignored, so flinging past the first or last page does
		// nothing.
		if (toPage < 0 || toPage >= pageCount) {
			return;
		}
		scrollView.scrollTo(toPage * DensityUtils.screenWidth, 0);
		currentPage = toPage;
		// Indicator ids are 100 + page index, the same as those created in loadItems.
		indicatorGroup.check(currentPage + 100);
	}
}
