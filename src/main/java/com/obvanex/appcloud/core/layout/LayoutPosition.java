/*
 * Builds the whole view tree in the constructor and afterwards only hands out its parts.
 * addToArea, addChildWithParams and removeFromArea turn an area constant into one inner container.
 * The fragment methods put fragments into three FrameLayout slots through the support
 * FragmentManager and run each transaction at once. onTouchEvent turns a rightward swipe into back
 * navigation.
 */
package com.obvanex.appcloud.core.layout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.util.DensityUtils;

/**
 * The root view of every window. Under the overlays of rootLayout lie the background and the
 * main view: the header area (ads, then the header bar R.id.top), the content between header and
 * footer (the body with the page container, and the player), and the footer area (comment bar,
 * price bar, then the footer bar R.id.layout_bottom). The share bar floats in the main view over
 * the footer; the side menu lies over everything but the overlays.
 */
public final class LayoutPosition extends FrameLayout {

	/**
	 * Area codes for the area methods; CONTENT and PLAYER share one container, and bottom or any
	 * unlisted code goes to the footer.
	 */
	public static final int BODY = 0;
	public static final int CONTENT = 1;
	public static final int PLAYER = 2;
	public static final int PRICE_BAR = 3;
	public static final int COMMENT = 4;
	public static final int SHARE_BAR = 5;
	public static final int SIDE_MENU = 6;
	public static final int top = 7;
	public static final int bottom = 8;

	/** The fragment slots: the masking band, the single-picture mask and the tips. */
	public static final String simpleMaskPosition = "simple_mask";
	public static final String picMaskPosition = "pic_mask";
	public static final String tipContainer = "tip";

	public final View backgroundView;
	public final RelativeLayout mainView;
	public final LinearLayout headerView;
	public final LinearLayout footerView;
	public final RelativeLayout contentView;
	public final PageContainer pageContainer;
	public final ProgressBar loadingBar;
	public final RelativeLayout rootLayout;
	/** The side menu, once there is one. */
	public SideMenuPanel panel;

	private final AppcloudActivity activity;
	private final RelativeLayout body;
	private final LinearLayout priceBar;
	private final LinearLayout commentBar;
	private final FrameLayout simpleMaskSlot;
	private final FrameLayout picMaskSlot;
	private final FrameLayout tipSlot;
	private float downX;
	private float downY;

	public LayoutPosition(AppcloudActivity activity) {
		super(activity);
		this.activity = activity;
		backgroundView = new View(activity);
		addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mainView = new RelativeLayout(activity);
		addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		headerView = new LinearLayout(activity);
		// headerView needs an id for contentView's BELOW rule; generateViewId gives one that does
		// not clash with resource ids.
		headerView.setId(View.generateViewId());
		headerView.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout header = new RelativeLayout(activity);
		header.setId(R.id.top);
		headerView.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mainView.addView(headerView, headerParams);

		footerView = new LinearLayout(activity);
		// The footer takes R.id.layout_bottom so that contentView's ABOVE rule can refer to it.
		footerView.setId(R.id.layout_bottom);
		footerView.setOrientation(LinearLayout.VERTICAL);
		commentBar = new LinearLayout(activity);
		commentBar.setOrientation(LinearLayout.VERTICAL);
		footerView.addView(commentBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The comment bar is added first, so it sits above the price bar in the footer's vertical
		// stack.
		priceBar = new LinearLayout(activity);
		priceBar.setOrientation(LinearLayout.VERTICAL);
		footerView.addView(priceBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainView.addView(footerView, footerParams);

		contentView = new RelativeLayout(activity);
		// MATCH_PARENT, but bounded by the BELOW and ABOVE rules, so it fills only the gap between
		// header and footer.
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentParams.addRule(RelativeLayout.BELOW, headerView.getId());
		contentParams.addRule(RelativeLayout.ABOVE, R.id.layout_bottom);
		mainView.addView(contentView, contentParams);
		body = new RelativeLayout(activity);
		contentView.addView(body, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		pageContainer = new PageContainer(activity);
		body.addView(pageContainer, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Both slots are added after body, so their fragments draw over the page; the simple-mask
		// slot wraps its content at the bottom, and the tip slot fills the content area.
		simpleMaskSlot = addSlot(contentView, LayoutParams.WRAP_CONTENT);
		tipSlot = addSlot(contentView, LayoutParams.MATCH_PARENT);

		// A horizontal indeterminate bar 4 dp tall at the top of the frame, GONE until it is
		// shown.
		loadingBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		loadingBar.setIndeterminate(true);
		loadingBar.setVisibility(View.GONE);
		addView(loadingBar, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(4)));

		// Added last, so rootLayout and the picture-mask slot draw over the background, the main
		// view and the loading bar.
		rootLayout = new RelativeLayout(activity);
		addView(rootLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		picMaskSlot = addSlot(rootLayout, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Each slot gets a generated id because FragmentManager adds fragments by container id; every
	 * slot is full width and pinned to its parent's bottom.
	 */
	private FrameLayout addSlot(RelativeLayout parent, int height) {
		FrameLayout slot = new FrameLayout(activity);
		slot.setId(View.generateViewId());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		parent.addView(slot, params);
		return slot;
	}

	/**
	 * SIDE_MENU returns the frame itself, so side-menu views are siblings of mainView and
	 * rootLayout; SHARE_BAR returns mainView, where a view without rules sits at the top left.
	 */
	private ViewGroup area(int area) {
		switch (area) {
		case BODY:
			return body;
		case CONTENT:
		case PLAYER:
			return contentView;
		case PRICE_BAR:
			return priceBar;
		case COMMENT:
			return commentBar;
		case SHARE_BAR:
			return mainView;
		case SIDE_MENU:
			return this;
		case top:
			return headerView;
		default:
			return footerView;
		}
	}

	/**
	 * Adds the view to the area at the index (-1 appends). A view without layout parameters fills
	 * the width, and the height too in the body, the content and the side menu.
	 */
	public void addToArea(int area, int index, View view) {
		ViewGroup group = area(area);
		if (view.getLayoutParams() == null) {
			boolean fill = area == BODY || area == CONTENT || area == PLAYER || area == SIDE_MENU;
			view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					fill ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
		}
		// The index goes straight to addView, so it must be -1 or between 0 and the area's child
		// count.
		group.addView(view, index);
	}

	public void addChildWithParams(int area, View view, RelativeLayout.LayoutParams params) {
		// Rules in the params take effect only where the area is a RelativeLayout: body, content,
		// player and share bar.
		area(area).addView(view, params);
	}

	public void removeFromArea(int area, View view) {
		area(area).removeView(view);
	}

	private FragmentManager fragments() {
		return activity.getSupportFragmentManager();
	}

	/**
	 * Any position other than the two mask names, null included, maps to the tip slot.
	 */
	private int slotId(String position) {
		if (picMaskPosition.equals(position)) {
			return picMaskSlot.getId();
		}
		return simpleMaskPosition.equals(position) ? simpleMaskSlot.getId() : tipSlot.getId();
	}

	public void addFragment(String position, Fragment fragment, String tag) {
		// commitAllowingStateLoss lets the add go through even after state is saved;
		// executePendingTransactions applies it now, so isAdded and findFragmentByTag see it at
		// once.
		fragments().beginTransaction().add(slotId(position), fragment, tag).commitAllowingStateLoss();
		fragments().executePendingTransactions();
	}

	/**
	 * Shows the fragment in the slot, adding it first if it is not there.
	 */
	public void showFragment(String position, Fragment fragment, String tag) {
		if (fragment.isAdded()) {
			fragments().beginTransaction().show(fragment).commitAllowingStateLoss();
			fragments().executePendingTransactions();
		} else {
			addFragment(position, fragment, tag);
		}
	}

	public void removeFragment(Fragment fragment, String tag) {
		fragments().beginTransaction().remove(fragment).commitAllowingStateLoss();
		fragments().executePendingTransactions();
	}

	public boolean hasFragment(Fragment fragment, String tag) {
		// True only when the fragment stored under that tag is this very instance; a null fragment
		// gives false without asking the manager.
		return fragment != null && fragments().findFragmentByTag(tag) == fragment;
	}

	public boolean isFragmentShown(Fragment fragment, String tag) {
		// A fragment hidden by a transaction still counts for hasFragment, but not here.
		return hasFragment(fragment, tag) && !fragment.isHidden();
	}

	/**
	 * The page forwards its touches here while its swipe gesture is on (PageContainer
	 * setInterceptEnabled): a swipe to the right of over 100 dp goes back, as the back key does.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// Returning true on DOWN is what lets the later UP reach this view.
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getRawX() - downX;
			// Example: if dpToPx(100) is 200 px, a 250 px move to the right with 60 px of vertical
			// drift goes back, while 250 px right with 300 px down does not.
			if (dx > DensityUtils.dpToPx(100) && dx > Math.abs(event.getRawY() - downY)) {
				activity.mInterfaceList.webviewApi.goBack();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
