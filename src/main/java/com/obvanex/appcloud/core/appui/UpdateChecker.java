/*
 * Asks the server whether a newer build exists and acts on the reply. check builds a request URL
 * from the configured root path, app id, a unique id and the installed version code, then loads it
 * in the background. The callback advances the splash progress, parses the reply into fields and
 * uses its status to set the app's start URL. For status 1 with a higher server version it offers
 * either an already downloaded package for installation or a download dialog, forced or optional
 * by upgrade mode. Other outcomes end in showMessage, which notifies the caller's handler or shows
 * a toast.
 */
package com.obvanex.appcloud.core.appui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadDialog;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.clazz.ActivityHelper;
import com.obvanex.appcloud.net.ApkDownloadTask;
import com.obvanex.appcloud.net.NetCallbacks;
import com.obvanex.appcloud.net.NetworkUtil;
import com.obvanex.appcloud.net.StringLoadTask;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.AppInfo;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.util.StatsHelper;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONObject;

public final class UpdateChecker extends ActivityHelper {

	public UpdateChecker(AppcloudActivity activity) {
		super(activity);
	}

	String apkPath;
	/**
	 * Set from the reply's upgrademode: 1 forces the upgrade and 0 lets the user skip it; the
	 * reply default is 1.
	 */
	int upgradeMode = 0;
	private Handler handler;
	String downloadUrl;

	private String homeUrl;
	private String redirectUrl;

	private int status = -1;

	public static String logTag = "UpdateSoftware";

	String appSize;
	private String updateTime;
	private String version;
	private String versionCode;
	private String feature;
	String fileName;

	public void check(Handler handler) {
		this.handler = handler;

		AppConfig config = AppConfig.getInstance(activity);

		String url = config.getConfig().get("root_path") + "preindex?appid="
				+ config.getAppId() + "&IMSI=" + AppInfo.getUniqueId();

		url += "&versioncode=" + getVersionCode();

		// Without a network the check stops here with the network-error message, and no request is
		// made.
		if (url == null || url.length() == 0 || !NetworkUtil.isNetworkAvailable(activity)) {
			UpdateChecker.this.showMessage(1);
			return;
		}

		Log.i(logTag, "start to check version." + url);
		
		new StringLoadTask(activity, new NetCallbacks.DownloadCallback() {
			public void onComplete(Object resp, Object caller) {
				
				Log.i(logTag, "finish check version. result is null:" + (resp == null));
				
				// Splash progress moves on by 30 whether or not the request succeeded.
				activity.mInterfaceList.splashApi.addProgress(30);

				if (resp == null) {
					UpdateChecker.this.showMessage(0);
				} else {
					String respString = (String) resp;
					JSONObject json = JsonUtils.parseObject(respString);
					JSONObject data = JsonUtils.getJSONObject(json, "list");

					// status picks the branch below: 2 sets the redirect URL, 1 checks for a new
					// version, and 0 only sets the home URL.
					status = JsonUtils.getInt(json, "status", 0);
					redirectUrl = JsonUtils.getString(data, "redrecturl", null);
					appSize = JsonUtils.getString(data, "appsize", "");
					updateTime = JsonUtils.getString(data, "updatetime", "");
					version = JsonUtils.getString(data, "version", "");
					versionCode = JsonUtils.getString(data, "versioncode", "");
					homeUrl = JsonUtils.getString(data, "homeurl", null);
					fileName = JsonUtils.getString(data, "appfilename", "");
					feature = URLDecoder.decode(JsonUtils.getString(data, "feature", ""));
					upgradeMode = JsonUtils.getInt(data, "upgrademode", 1); // 1 强制升级 0
																		// 选择升级

					downloadUrl = JsonUtils.getString(
							data,
							"appdownloadurl",
							AppConfig.getInstance(activity).getConfig()
									.get("update_url"));

					// Records whether a dialog was shown; when it stays false the check ends with
					// the no-update message, which also happens for statuses 0 and 2 and for any
					// unknown status.
					boolean v = false;

					switch (status) {
					case 2:
						AppConfig.getInstance(activity)
								.setOverrideUrl(redirectUrl);
						break;
					case 1:
						boolean hasNewVersion = false;
						AppConfig.getInstance(activity).setOverrideUrl(homeUrl);
						String vcode = versionCode;

						// A missing server version code counts as an update; otherwise the integer
						// codes are compared, so installed 5 against server "7" gives an update
						// and against "5" does not.
						if (vcode == null || vcode.trim().length() <= 0) {
							hasNewVersion = true;
						} else {
							int iVersionCode = Integer.parseInt(vcode);

							int appVersionCode = getVersionCode();

							hasNewVersion = (appVersionCode < iVersionCode);
						}

						if (hasNewVersion) {
							// The cached file name joins version, code and the reply's file name:
							// "2.0", "7" and "app.apk" give "2.0.7_app.apk". getName drops any
							// directory part.
							fileName = new File(version + "." + versionCode + "_" + fileName).getName();
							String apkName = fileName;

							String path = null;

							File f = new File(CacheDirs.getCacheDir(activity, "download") + File.separator + apkName);

							// A package already in the download cache is offered for installation
							// instead of being downloaded again.
							if (f.exists()) {
								path = f.getAbsolutePath();
							}
							// An already downloaded package is offered for installation
							if (path != null) {
								apkPath = path;
								final AlertDialog menuDlg = new AlertDialog.Builder(
										activity).create();
								menuDlg.show();

								menuDlg.setContentView(R.layout.warn_install_loaded_version);

								Button sureBtn = (Button) menuDlg
										.findViewById(R.id.btn_sure);

								sureBtn.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// The confirm button opens the package with the system
										// installer as a new task, then finishes this activity.
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setDataAndType(Uri
												.fromFile(new File(apkPath)),
												"application/vnd.android.package-archive");
										activity.startActivity(intent);

										activity.overridePendingTransition(
												android.R.anim.slide_in_left,
												android.R.anim.slide_out_right);
										activity.finish();
									}
								});

								v = true;
								// Leaves the switch, so the download dialog below is not shown.
								break;
							}

							if (upgradeMode == 0) {
								// Optional upgrades send status 3, which has no message text, so
								// the caller's handler is notified while the dialog stays open; in
								// forced mode no message is sent.
								showMessage(3);
							}

							final AlertDialog menuDlg = new AlertDialog.Builder(
									activity).create();
							menuDlg.show();

							menuDlg.setContentView(R.layout.warn_new_version);

							TextView tv_versioncode = (TextView) menuDlg
									.findViewById(R.id.tv_versioncode);
							TextView tv_updatetime = (TextView) menuDlg
									.findViewById(R.id.tv_updatetime);
							TextView tv_filesize = (TextView) menuDlg
									.findViewById(R.id.tv_filesize);
							TextView tv_updatemsg = (TextView) menuDlg
									.findViewById(R.id.tv_updatemsg);
							tv_versioncode.setText(version);
							tv_updatetime.setText(updateTime);
							tv_filesize.setText(appSize);
							tv_updatemsg.setText(feature);

							Button btn_update = (Button) menuDlg
									.findViewById(R.id.btn_update);

							Button btn_cancel = (Button) menuDlg
									.findViewById(R.id.btn_cancel);

							menuDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									// The first down event of the back key closes the dialog, and
									// in forced mode also exits the app, so the current version
									// cannot be used past the prompt.
									if ((keyCode == KeyEvent.KEYCODE_BACK)
											&& event.getRepeatCount() == 0
											&& event.getAction() == 0) {
										dialog.dismiss();
										if (upgradeMode == 1) {
											activity.mInterfaceList.webviewApi.exitApp();
										}
										return true;
									}
									return false;
								}
							});

							if (upgradeMode == 1) { // 升级方式为强制升级
								btn_cancel.setVisibility(View.GONE);
								menuDlg.setCanceledOnTouchOutside(false);
							} else {
								menuDlg.setCanceledOnTouchOutside(true);
							}

							btn_update.setOnClickListener(new View.OnClickListener() {

								public void onClick(View view) {

									String url = downloadUrl;

									// Forced upgrades download in the DownloadDialog activity,
									// given URL, file name and size as extras; optional ones run
									// ApkDownloadTask in the background while the app continues.
									if (upgradeMode == 1) {
										Intent intent = new Intent(activity,
												DownloadDialog.class);
										intent.putExtra("url", url);
										intent.putExtra("fileName", fileName);
										intent.putExtra("fileSize", appSize);

										activity.startActivity(intent);
										menuDlg.dismiss();
									} else {
										ApkDownloadTask task = new ApkDownloadTask(activity,
												fileName);
										task.execute(new String[] { url });
										StatsHelper.trackPage(null);
										menuDlg.dismiss();
									}

								}
							});
							btn_cancel.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									menuDlg.dismiss();
								}
							});

							v = true;
						}
						break;
					case 0:
						AppConfig.getInstance(activity)
								.setOverrideUrl(homeUrl);
						break;
					}

					if (!v) {
						showMessage(2);
						return;
					}
				}
			}

		}, (byte) 0).executeParallel(new String[] { url });
	}

	private void showMessage(int status) {
		String msg = null;
		switch (status) {
		case 0:
			msg = activity.getResources().getString(
					R.string.check_update_check_failed);
			break;
		case 1:
			msg = activity.getResources().getString(
					R.string.check_update_net_err);
			break;
		case 2:
			msg = activity.getResources().getString(
					R.string.check_update_no_update);
			break;
		default:
			break;
		}

		// A handler takes the place of the toast. With one set, every outcome sends empty message
		// 0 and no toast appears; without one, only statuses 0, 1 and 2 produce a toast.
		if (msg != null && handler == null) {
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		}

		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}

	public int getVersionCode() {
		int version = 0;

		PackageManager manager = activity.getPackageManager();

		try {
			PackageInfo info = manager.getPackageInfo(
					activity.getPackageName(), 0);
			version = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

}
