/*
 * Shares a message, title, link and image from the page through other installed apps. setContent
 * parses the JSON and takes the image from ImageCache or downloads it behind the loading bar. It
 * then calls shareContent, which builds an ACTION_SEND intent and shows a bottom popup grid of
 * targets read from the sns_share_list XML resource. Tapping an installed target starts it for a
 * result, and onActivityResult then runs the page's callback. The target lists and popup are built
 * on the first share and reused, while the intent is rebuilt on each share.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.obvanex.appcloud.util.UrlParser;
import com.obvanex.appcloud.util.AppIconLoader;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.util.ShareTargetUtil;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.net.AsyncImageLoader;
import com.obvanex.appcloud.net.NetCallbacks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UmengShare_API extends ApiBase {
	/**
	 * One static controller is shared by every instance; only openUserCenter uses it here.
	 */
	public static final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
	public static final String DESCRIPTOR = "com.umeng.share";
	public static final String TAG = "ShareWX_API";
	public static final String INTERFACE_NAME = "uMengShare";// 本接口名
	private String mShareMessage = "";// 分享要用到的内容
	private String mShareTitle = "";// 分享要用到的标题
	private String mContentUrl = "";
	Bitmap mShareImage = null;// 分享要用到的图片
	public String mWX_appID = "";
	public String mImageUrl = "";
	public String mImageFilePath = null;
	private String mCallbackJsFun;
	private int mChoice = -1;
	/**
	 * onItemClick compares these values with grid positions, so they match the right targets only
	 * while sns_share_list lists its items in this order.
	 */
	public static final int CHOICE_SHARE_WEIXIN = 0;// 微信分享到好友
	public static final int CHOICE_SHARE_FRIENDS = 1;// 分享到朋友圈
	public static final int CHOICE_SHARE_QQZONE = 2;// 分享到 QQ 空间
	public static final int CHOICE_SHARE_SINAWEIBO = 3;// 分享到新浪微博
	public static final int CHOICE_SHARE_TXWEIBO = 4;// 分享到腾讯微博
	public static final int CHOICE_SHARE_RENREN = 5;// 分享到人人
	public static final int CHOICE_SHARE_MORE = 6;// 分享到更多

	public SocializeConfig mConfig;

	public UmengShare_API(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every share in this class is launched with CHOICE_SHARE_MORE as the request code, so the
		// JS callback, when the page gave one, is called with 1 whatever resultCode the target app returns.
		if (requestCode == CHOICE_SHARE_MORE) {
			if (UrlParser.isNonEmpty(mCallbackJsFun)) {
				mBrowserDiv.runScript(AppConstants.jsPrefix + mCallbackJsFun + "(1)");
			}
		}
	}

	public void setContent(String configJson) {
		// A null or empty config does nothing and leaves the earlier share fields unchanged.
		if (null == configJson || 0 >= configJson.length())
			return;

		try {
			JSONObject jObj = new JSONObject(configJson);
			mShareMessage = JsonUtils.getString(jObj, "message", "");
			mShareTitle = JsonUtils.getString(jObj, "title", "");
			mContentUrl = JsonUtils.getString(jObj, "url", "");
			mWX_appID = JsonUtils.getString(jObj, "wx_appid", "");
			mImageUrl = JsonUtils.getString(jObj, "img_url", "");
			mCallbackJsFun = JsonUtils.getString(jObj, "callback_fun", "");

			// A cached bitmap is shared at once; otherwise shareContent waits for the download
			// callback.
			mShareImage = ImageCache.getInstance(mActivity).getBitmap(mImageUrl);
			if (mShareImage == null) {
				mActivity.mInterfaceList.loadingBarApi.showLoadingBar();
				// Downloads at 315 by 315. The third argument is true here because this branch
				// runs only when the image is null.
				new AsyncImageLoader(mActivity, mImageUrl, mShareImage == null, 315, 315, Boolean.valueOf(true),
						new NetCallbacks.DownloadCallback() {

							@Override
							public void onComplete(Object result, Object request) {
								mActivity.mInterfaceList.loadingBarApi.hideLoadingBar();
								mShareImage = (Bitmap) result;
								ImageCache.getInstance(mActivity).putBitmap(mImageUrl, mShareImage);
								shareContent();
							}
						}).execute(new String[] { mImageUrl });
			} else {
				shareContent();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	Intent mIntent;
	List<ResolveInfo> mListLocalSns;
	List<SNS> mListSns;
	PopupWindow mPopupWindow;

	final void shareContent() {
		String title = mShareTitle;
		String text = mShareMessage;
		ImageCache.getInstance(mActivity);
		// A copy with an added .jpg suffix is made once beside the cached file and reused if it
		// already exists. If the copy throws, the URI still points at the .jpg path.
		String imgPath = ImageCache.getFilePath(mImageUrl);
		title = title == null ? "" : title;
		text = text == null ? "" : text;

		Uri imgUri = null;
		if (imgPath != null) {
			File tempFile = new File(imgPath + ".jpg");
			if (!tempFile.exists()) {
				File imgFile = new File(imgPath);
				try {
					FileUtil.copyFile(imgFile, tempFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				imgUri = Uri.fromFile(tempFile);
			} catch (Exception e) {
			}
		}

		String mShareStr;
		// Example: title "Sale", text "Today" and url u give "#Sale#Today  " followed by the link
		// label and u; with no url the text ends after "Today".
		if (!UrlParser.isNonEmpty(mContentUrl)) {
			mShareStr = "#" + title + "#" + text;
		} else {
			mShareStr = "#" + title + "#" + text + "  " + "查看链接:" + mContentUrl;
		}

		if (imgUri == null) {
			mIntent = new Intent(Intent.ACTION_SEND);
			mIntent.setType("text/plain");
			mIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			mIntent.putExtra(Intent.EXTRA_TITLE, title);
			mIntent.putExtra(Intent.EXTRA_TEXT, mShareStr);
		} else {
			mIntent = new Intent(Intent.ACTION_SEND);
			mIntent.setType("image/*");
			mIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			mIntent.putExtra(Intent.EXTRA_TITLE, title);
			mIntent.putExtra(Intent.EXTRA_TEXT, mShareStr);
			mIntent.putExtra("sms_body", mShareStr); // 短信内容
			mIntent.putExtra("Kdescription", mShareStr);
			mIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
		}

		// The target list is loaded and matched against installed apps only on the first share;
		// later shares reuse both lists, even if apps were installed since.
		if (mListSns == null) {
			loadSnsList();
			// getView and onItemClick index this list with the same positions as mListSns, so each
			// entry stands for the target in that grid cell, and a null entry is treated as not
			// installed.
			mListLocalSns = ShareTargetUtil.queryShareTargets(mActivity, mIntent, mListSns);
		}

		// The popup and its grid are built once, and later calls only show it again. The click
		// listener reads the mIntent field, so it sends the intent of the latest share.
		if (mPopupWindow == null) {
			GridView gridView = new GridView(mActivity);
			gridView.setAdapter(new SnsAdapter());
			gridView.setNumColumns(4);
			gridView.setBackgroundColor(Color.WHITE);
			gridView.setVerticalSpacing(0);
			gridView.setHorizontalSpacing(0);
			gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mPopupWindow.dismiss();
					ResolveInfo ri = null;
					if (mListLocalSns.size() < position - 1) {
						ri = null;
					} else {
						ri = mListLocalSns.get(position);
					}

					if (ri == null) {
						Toast.makeText(
								mActivity,
								"请安装" + mListSns.get(position).appLabel,
								Toast.LENGTH_SHORT).show();
					} else {
						// For these two positions the share goes out as text: when an image URL
						// exists it is added to the text after an image label, and the stream
						// extra is removed. These changes stay on mIntent, but the next share
						// builds a new intent.
						if (CHOICE_SHARE_QQZONE == position || CHOICE_SHARE_FRIENDS == position) {
							mIntent.setType("text/plain");
							if (UrlParser.isNonEmpty(mImageUrl)) {
								mIntent.putExtra(Intent.EXTRA_TEXT,
										mIntent.getExtras().get(Intent.EXTRA_TEXT) + "  " + "查看图片:"
												+ mImageUrl);
								mIntent.removeExtra(Intent.EXTRA_STREAM);
							}
						}
						mIntent.setClassName(ri.activityInfo.applicationInfo.packageName,
								ri.activityInfo.name);
						mActivity.startActivityForResult(mIntent, CHOICE_SHARE_MORE);
					}
				}
			});
			mPopupWindow = new PopupWindow(gridView, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// The popup is focusable and has a background drawable, so touches outside can dismiss
			// it. Its content view takes focus so the key listener below gets key events.
			mPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			mPopupWindow.setTouchable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.getContentView().setFocusableInTouchMode(true);
			mPopupWindow.getContentView().setFocusable(true);
			mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled;
					// menu key, or the first press of the back key, closes the popup
					if (keyCode != KeyEvent.KEYCODE_MENU && (keyCode != KeyEvent.KEYCODE_BACK
							|| event.getRepeatCount() != 0 || event.getAction() != KeyEvent.ACTION_DOWN)) {
						// Returning false lets the activity handle other keys and repeated or
						// key-up back events.
						handled = false;
					} else {
						if (mPopupWindow != null && mPopupWindow.isShowing()) {
							mPopupWindow.dismiss();
						}
						handled = true;
					}
					return handled;
				}
			});
		}
		// Shown at the bottom of mLayout; a call while it is already showing does nothing.
		if (mPopupWindow != null && !mPopupWindow.isShowing()) {
			mPopupWindow.update();
			mPopupWindow.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
		}

	}

	public void openUserCenter() {
		mController.openUserCenter(mActivity, 0x10);
	}

	public void test() {
		openUserCenter();
	}

	/**
	 * Reads each item element of the sns_share_list XML resource into an SNS, in document order.
	 * If the resource is missing, the list stays empty and the grid shows no cells. The pkg
	 * attribute is split on single spaces into several package names.
	 */
	private void loadSnsList() {
		mListSns = new ArrayList<SNS>();

		int id = mActivity.getResources().getIdentifier("sns_share_list", "xml",
				mActivity.getPackageName());
		if (id != 0) {
			XmlResourceParser cml = mActivity.getResources().getXml(id);
			// Starts at -1 so the first loop pass matches no case and only advances the parser.
			int eventType = -1;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String s_xml_item = "item";
					if (cml.getName().equals(s_xml_item)) {
						String s_xml_act_label = "act_label";
						String s_xml_act_label_en = "act_label_en";
						String s_xml_app_label = "app_label";
						String s_xml_pkg = "pkg";
						String s_xml_text = "text";
						String s_xml_icon_reserve = "icon_reserve";
						String actLabel = cml.getAttributeValue(null, s_xml_act_label);
						String actLabelEn = cml.getAttributeValue(null, s_xml_act_label_en);
						String appLabel = cml.getAttributeValue(null, s_xml_app_label);
						String pkg = cml.getAttributeValue(null, s_xml_pkg);
						String text = cml.getAttributeValue(null, s_xml_text);
						String iconReserve = cml.getAttributeValue(null, s_xml_icon_reserve);
						String[] packages = pkg.split(" ");
						SNS sns = new SNS(actLabel, actLabelEn, appLabel, packages, text,
								iconReserve);
						mListSns.add(sns);
					}
				}
				try {
					eventType = cml.next();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One share target from an XML item: its labels, package names, button text and the icon name
	 * used when the app is not installed.
	 */
	public static class SNS implements Parcelable {
		public String actLabel;
		public String actLabelEn;
		public String appLabel;
		public String[] packages;
		public String text;
		public String iconReserve;

		public SNS(String actLabel, String actLabelEn, String appLabel, String[] packages,
				String text, String iconReserve) {
			this.actLabel = actLabel;
			this.actLabelEn = actLabelEn;
			this.appLabel = appLabel;
			this.packages = packages;
			this.text = text;
			this.iconReserve = iconReserve;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(actLabel);
			dest.writeString(actLabelEn);
			dest.writeString(appLabel);
			// The length is written before the array so createFromParcel can size the array it
			// reads into. The field order here must match the read order there.
			dest.writeInt(packages.length);
			dest.writeStringArray(packages);
			dest.writeString(text);
			dest.writeString(iconReserve);
		}

		public static final Parcelable.Creator<SNS> CREATOR = new Parcelable.Creator() {

			@Override
			public Object createFromParcel(Parcel source) {
				String actLabel = source.readString();
				String actLabelEn = source.readString();
				String appLabel = source.readString();
				int len = source.readInt();
				String[] packages;
				packages = new String[len];
				source.readStringArray(packages);
				String text = source.readString();
				String iconReserve = source.readString();
				return new SNS(actLabel, actLabelEn, appLabel, packages, text, iconReserve);
			}

			@Override
			public Object[] newArray(int size) {
				return new SNS[size];
			}
		};
	}

	/**
	 * Adapts mListSns to the grid with one button per target, each a quarter of the screen wide to
	 * match the four columns.
	 */
	final class SnsAdapter extends BaseAdapter {
		PackageManager pm;

		public SnsAdapter() {
			pm = mActivity.getPackageManager();
		}

		@Override
		public int getCount() {
			return mListSns == null ? 0 : mListSns.size();
		}

		@Override
		public Object getItem(int position) {
			return mListSns == null ? null : mListSns.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Button bt;
			// A recycled view is reused as the button. New buttons are not clickable, so taps
			// reach the grid's item listener.
			if (convertView == null) {
				bt = new Button(mActivity);
				android.widget.AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						(int) (DensityUtils.screenWidth * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
				bt.setLayoutParams(lp);
				bt.setFocusable(false);
				bt.setFocusableInTouchMode(false);
				bt.setClickable(false);
				bt.setTextColor(Color.BLACK);
				bt.setSingleLine(true);
			} else {
				bt = (Button) convertView;
			}
			bt.setText(mListSns.get(position).text);
			bt.setBackgroundDrawable(null);
			Drawable d;
			// An installed target shows its app icon; otherwise the icon named by iconReserve is
			// loaded. Either one is set to 44 dp square and drawn above the text.
			if (mListLocalSns != null && mListLocalSns.get(position) != null) {
				d = mListLocalSns.get(position).loadIcon(pm);
			} else {
				d = AppIconLoader.loadDrawable(mActivity, mListSns.get(position).iconReserve);
			}

			d.setBounds(0, 0, DensityUtils.dpToPx(44), DensityUtils.dpToPx(44));
			bt.setCompoundDrawables(null, d, null, null);
			return bt;
		}
	}
}
