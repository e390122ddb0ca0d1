/*
 * Shows a full-screen popup with a title and three buttons, all taken from one inflated layout in
 * the constructor, with every button sending clicks to this object. Clicks are routed by view id:
 * the take and pick buttons call two empty public hooks, so any photo behaviour comes only from
 * overriding them, and cancel dismisses. A touch released above the inner panel also dismisses the
 * popup.
 */
package com.obvanex.appcloud.core.appui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvanex.appcloud.app_appdiy3839.R;

public class PhotoPickerPopup extends PopupWindow implements View.OnClickListener {

	private TextView titleView;
	private Button takePhotoButton, pickPhotoButton, cancelButton;

	private View contentView;

	public PhotoPickerPopup(Activity context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		contentView = inflater.inflate(R.layout.alert_dialog, null);

		titleView = (TextView) contentView.findViewById(R.id.txt_title);
		takePhotoButton = (Button) contentView.findViewById(R.id.btn_take_photo);
		pickPhotoButton = (Button) contentView.findViewById(R.id.btn_pick_photo);
		cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);

		pickPhotoButton.setOnClickListener(this);
		takePhotoButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setAnimationStyle(R.style.AnimBottom);

		// An ARGB colour with partial alpha, drawn behind the panel across the whole screen
		// because width and height are MATCH_PARENT.
		setBackgroundDrawable(new ColorDrawable(0xB0000000));

		// Dismiss when the touch is released above the popup panel
		contentView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// The panel's top offset is compared with the touch y: with the panel top at 300,
				// a release at y=120 dismisses and a release at 400 does not.
				int height = contentView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}

	public void setTitle(String title) {
		// A null or empty title keeps whatever text the layout already shows.
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			onTakePhoto();
			break;
		case R.id.btn_pick_photo:
			onPickPhoto();
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		}
	}

	public void onTakePhoto() {
	}

	public void onPickPhoto() {
	}

}
