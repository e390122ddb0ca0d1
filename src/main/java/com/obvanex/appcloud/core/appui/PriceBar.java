/*
 * Shows a bar with a total price and a checkout button in the layout's price bar area, replacing
 * any bar shown before. The button runs a named script function through the page container when
 * the item count is non-zero, and otherwise shows a toast; dismiss removes the bar.
 */
package com.obvanex.appcloud.core.appui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.layout.LayoutPosition;
import com.obvanex.appcloud.core.layout.PageContainer;
import com.obvanex.appcloud.util.AppConstants;

public final class PriceBar {
	
	private AppcloudActivity activity;
	private PageContainer bridge;
	
	private ViewGroup container;
	private TextView priceView;
	public Button countButton;
	
	public PriceBar(AppcloudActivity act, PageContainer br) {
		this.activity = act;
		this.bridge = br;
	}
	
	public void show(final String price, final int count, final String functionName) {
		// Each show builds a fresh view, so the previous one is removed first to keep a single bar
		// in the area.
		if (this.container != null) {
			this.activity.mLayout.removeFromArea(LayoutPosition.PRICE_BAR, this.container);
		}
		
		this.container = (RelativeLayout) LayoutInflater.from(this.activity).inflate(R.layout.total_price, null);
		
		this.activity.mLayout.addToArea(LayoutPosition.PRICE_BAR, -1, this.container);
		
		this.priceView = (TextView) this.container.findViewById(R.id.price);
		this.countButton = (Button) this.container.findViewById(R.id.count);
		
		// Keep at most two decimal places
		String rewritePrice = price;
		// Extra decimals are cut, not rounded: "12.345" becomes "12.34", "12.5" stays "12.5", and
		// a price without a point is shown as given.
		if(rewritePrice.contains(".")){
			rewritePrice = rewritePrice.replace(".", "~");
			// The replacement keeps every character at the same index, so pointIndex also splits
			// the original price.
			int pointIndex = rewritePrice.indexOf("~");
			
			String integetPart = price.substring(0,pointIndex);
			String dotPart = price.substring(pointIndex + 1, price.length());
			if(dotPart.length()>2){
				dotPart = dotPart.substring(0, 2);
			}
			
			rewritePrice = integetPart + "." + dotPart;
			
		}
		
		this.priceView.setText("￥" + rewritePrice);
		this.countButton.setText("结算(" + count + ")");
		
		this.countButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// count is captured when show runs; a later show replaces the listener along with
				// the view.
				if(count!=0){
					bridge.runScript(AppConstants.jsPrefix + functionName + "()");
				}else{
					Toast.makeText(activity, "当前没有选择需要支付的商品", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	public void dismiss() {
		if (this.container != null) {
			this.activity.mLayout.removeFromArea(LayoutPosition.PRICE_BAR, this.container);
		}
	}

}
