/*
 * Shows the gallery style's content as a grid of images that fills its parent, with visibility,
 * column count and items taken from the style. A click either hands a script call built from the
 * item's href to the activity's schema processor or, when no href is set, opens a new activity for
 * the single picture at that position.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.config.GalleryStyle;
import com.obvanex.appcloud.app_appdiy3839.R;

import org.json.JSONObject;

public final class GridImageView extends GridView {
	public GalleryStyle style;
	private AppcloudActivity activity;
	private GridImageAdapter adapter;

	
	public GridImageView(final Context context, GalleryStyle style) {
		super(context);

		this.style = style;
		activity = (AppcloudActivity)context;
		
		// The listener reads adapter, which is assigned below; this works because clicks only
		// arrive after construction. Each item view's tag holds its JSON object, and a null tag
		// ignores the click.
		this.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				parent.setSelection(position);
				adapter.notifyDataSetChanged();
				JSONObject obj = (JSONObject)view.getTag();
				if(obj != null) {
					String schema_href = JsonUtils.getString(obj, "href", null);
					String target = JsonUtils.getString(obj, "target", null);
					if(schema_href != null && schema_href.length() > 0) {
						Log.i("GridImage", "href:" + schema_href);
						// Any argument list in href is replaced by the clicked position:
						// "showPic(3)" clicked at position 5 dispatches "javascript:showPic(5)".
						// With no '(' or with '(' at index 0, the whole href is used as the
						// function name.
						int iPos = schema_href.indexOf("(");
						String href = iPos <= 0 ? schema_href : schema_href.substring(0, iPos);
						activity.mSchemaProcesser.dispatchHref("javascript:" + href + "(" + position + ")", target);
					} else {
						openDetail(position);
					}
				}
			}
		});
		adapter = new GridImageAdapter(activity);
		setAdapter(adapter);
		this.setVisibility(style.visible ? View.VISIBLE : View.GONE);
		setBackgroundDrawable(null);
		setSelector(R.drawable.sharder); 
		setNumColumns(style.column);
		setVerticalSpacing(5);
		setHorizontalSpacing(5);
		// Columns share the screen width after 5-pixel gaps for the width and 3-pixel gaps for the
		// height: with width 1080 and 3 columns, items are (1080-20)/3 = 353 by (1080-12)/3 = 356.
		// The check avoids division by zero.
		if(style.column > 0)
			adapter.setItemSize((DensityUtils.screenWidth - (style.column + 1)*5) / style.column, (DensityUtils.screenWidth - (style.column + 1)*3) / style.column);	
		adapter.markNeedsReset();
		adapter.setData(style.content); 
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		setLayoutParams(params);
		
	}
	
	
	public final void openDetail(int position) {
        Intent intent = new Intent();
        intent.setClass(activity, AppcloudActivity.class);
        // The target is the current page's URL, falling back to getCurrentUrl when getUrl is null,
        // with the single-picture parameter appended.
        String homeUrl = ((AppcloudWebview)activity.mLayout.pageContainer.currentWebView.getWebView()).getUrl();
        if (homeUrl == null) {
            homeUrl = ((AppcloudWebview)activity.mLayout.pageContainer.currentWebView.getWebView()).getCurrentUrl();
        }
        intent.putExtra(AppConstants.singlePicKey, true);
        intent.putExtra(AppConstants.homeUrlKey, homeUrl + AppConstants.singlePicParam);
        intent.putExtra(AppConstants.picIndexKey, position);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	
	public final void cancelAllTasks(){
		if(adapter != null) { 
    		 adapter.cancelAllTasks();
    	 }		
	}

	public final void refresh() {
		if(adapter != null) { 
   		 adapter.notifyDataSetChanged();
   		 adapter.reloadVisibleItems();
	    }
	}

}
