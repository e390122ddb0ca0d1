/*
 * Lets page scripts take a photo or pick an image under the "camera" interface. getPicture parses
 * the options and stores the callback names, target size and quality in fields. It then starts the
 * camera or a content chooser with a request code that packs the source and return types.
 * onActivityResult unpacks the code, loads and scales the bitmap, and base64-encodes it into
 * mImgData through processPicture. It reports back by dispatching a javascript: URL through
 * onSuccess or failPicture. A second getPicture before the first result overwrites these fields.
 */
package com.obvanex.appcloud.core.appui.api;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.JsonUtils;
import com.obvanex.appcloud.activity.AppcloudActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class Camera_API extends ApiBase {
	public static String TAG = Camera_API.class.getSimpleName();
	public static String INTERFACE_NAME = "camera";

	// Destination Types
	private static final int DATA_URL = 0;// Return base64 encoded string
	/**
	 * These values are packed into request codes as type + 1 below 16, so each must stay under 15.
	 */
	private static final int FILE_URI = DATA_URL + 1; // Return file uri

	// Encoding Types
	private static final int JPEG = 0;// Take a picture of type JPEG
	private static final int PNG = JPEG + 1;// Take a picture of type PNG

	// Source Types
	private static final int PHOTOLIBRARY = 0;// Choose image from picture
												// library
	private static final int CAMERA = PHOTOLIBRARY + 1;// Take picture from
														// camera
	private static final int SAVEDPHOTOALBUM = CAMERA + 1;// Choose image from
															// picture library

	// Public members
	public String onSuccessCall;
	/**
	 * Hold the page's script function names, reset on every getPicture and empty when absent;
	 * onSuccess and failPicture build their javascript: URLs from them.
	 */
	public String onFailCall;

	/**
	 * Set by getPicture, screen size by default; scaleBitmap fits the image into this box.
	 */
	private int targetWidth;
	private int targetHeight;

	/**
	 * JPEG quality, expected 0 to 100, used by processPicture and when saving the camera shot.
	 */
	private int mQuality;

	/**
	 * The file the camera was told to write, read back by onActivityResult.
	 */
	private Uri imageUri;

	public Camera_API(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * camera.getPicture
	 * {"onSuccess":"cameraSuccess","onFail":"cameraFail","sourceType":"
	 * SAVEDPHOTOALBUM"}
	 * 
	 * quality : 图像质量，范围是0～100; destinationType : DATA_URL 返回图片base64编码的字符串,
	 * 其他值返回图片的URI地址; sourceType : CAMERA 从摄像头获取图片, 其他值从文件夹中获取图片;
	 * encodingType : JPEG/jpg 返回JPEG格式的图片, 其他值返回PNG格式的图片;
	 * targetWidth/targetHeight : 设置图片的宽高
	 * 
	 * @param json
	 *            json字符串 :
	 *            {"onSuccess":"cameraSuccess","onFail":"cameraFail","sourceType"
	 *            : "SAVEDPHOTOALBUM" }
	 */
	public void getPicture(String json) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (obj != null) {
			this.onSuccessCall = JsonUtils.getString(obj, "onSuccess", "");
			this.onFailCall = JsonUtils.getString(obj, "onFail", "");

			int destinationType = FILE_URI;
			// The key's default is "DATA_URL", so a missing destinationType gives DATA_URL; any
			// other string, such as "FILE_URI", gives FILE_URI.
			String dest = JsonUtils.getString(obj, "destinationType", "DATA_URL");
			if (dest.equalsIgnoreCase("DATA_URL")) {
				destinationType = DATA_URL;
			}

			int sourceType = PHOTOLIBRARY;
			// A missing sourceType means the camera; any other value, including "SAVEDPHOTOALBUM",
			// becomes PHOTOLIBRARY.
			String type = JsonUtils.getString(obj, "sourceType", "CAMERA");
			if (type.equalsIgnoreCase("CAMERA")) {
				sourceType = CAMERA;
			}

			targetWidth = JsonUtils.getInt(obj, "targetWidth", DensityUtils.screenWidth);
			targetHeight = JsonUtils.getInt(obj, "targetHeight", DensityUtils.screenHeight);

			int encodingType = PNG;
			// Missing or "JPEG"/"jpg" selects JPEG and anything else PNG. This only changes the
			// camera's file name, because processPicture always encodes JPEG.
			String encoding = JsonUtils.getString(obj, "encodingType", "JPEG");
			if (encoding.equalsIgnoreCase("JPEG") || encoding.equalsIgnoreCase("jpg")) {
				encodingType = JPEG;
			}
			int quality = JsonUtils.getInt(obj, "quality", 100);

			if (sourceType == CAMERA) {
				takePicture(quality, destinationType, encodingType);
			} else if ((sourceType == PHOTOLIBRARY) || (sourceType == SAVEDPHOTOALBUM)) {
				getImage(quality, sourceType, destinationType);
			}
		}
	}

	/**
	 * 拍照
	 * 
	 * @param quality
	 *            质量
	 * @param returnType
	 *            DATA_URL/FILE_URI
	 * @param encodingType
	 *            JPEG/PNG
	 */
	public void takePicture(int quality, int returnType, int encodingType) {

		mQuality = quality;

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		 File photo = null;
		 if (encodingType == JPEG) {
			 // A fixed name in the temp cache directory, so each shot replaces the previous one.
			 photo = new File(CacheDirs.getCacheDir(getCtx(), CacheDirs.tempDir), "Pic.jpg");
		} else {
			photo = new File(CacheDirs.getCacheDir(getCtx(), CacheDirs.tempDir), "Pic.png");
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		// Kept in a field so the result handler can read the file the camera wrote.
		imageUri = Uri.fromFile(photo);

		// 请求码: (来源类型 + 1) * 16 + 返回类型 + 1
		getCtx().startActivityForResult(intent, (CAMERA + 1) * 16 + returnType + 1);

		getCtx().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

	}

	/**
	 * 从相册中获取图片 get image from photoalbum
	 */
	public void getImage(int quality, int srcType, int returnType) {
		mQuality = quality;
		Intent intent = new Intent();
		// Ensure that we only allow images to be selected
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		// For example, PHOTOLIBRARY with FILE_URI gives 1 * 16 + 1 + 1 = 18, which
		// onActivityResult reads back as 18 / 16 - 1 = 0.
		getCtx().startActivityForResult(Intent.createChooser(intent, new String("Get Picture")), (srcType + 1) * 16 + returnType
				+ 1);
		getCtx().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

	}

	/**
	 * Scale from source height' to target height while keeping the same aspect
	 * ratio.
	 * 
	 * @param bitmap
	 * @return
	 */
	public Bitmap scaleBitmap(Bitmap bitmap) {

		int newWidth = this.targetWidth;
		int newHeight = this.targetHeight;

		int origWidth = bitmap.getWidth();
		int origHeight = bitmap.getHeight();

		// If no new width or height were specified return the original bitmap
		if (newWidth <= 0 && newHeight <= 0) {
			return bitmap;
		}

		// Only the width was specified
		else if (newWidth > 0 && newHeight <= 0) {
			newHeight = (newWidth * origHeight) / origWidth;
		}

		// only the height was specified
		else if (newWidth <= 0 && newHeight > 0) {
			newWidth = (newHeight * origWidth) / origHeight;
		}

		// If the user specified both a positive width and height
		// (potentially different aspect ratio) then the output is
		// letterboxed inside the specified dimensions
		else {

			// Both sizes set: the image is fitted inside the box. A 3000x2000 photo into 720x1280
			// has origRatio 1.5 above newRatio 0.5625, so height becomes 720 * 2000 / 3000 = 480
			// and the output is 720x480. Integer division truncates.
			double newRatio = newWidth / (double) newHeight;
			double origRatio = origWidth / (double) origHeight;

			if (origRatio > newRatio) {
				newHeight = (newWidth * origHeight) / origWidth;
			} else if (origRatio < newRatio) {
				newWidth = (newHeight * origWidth) / origHeight;
			}
		}

		// Nothing compares with the original size, so small images are enlarged to the target as
		// well.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		return scaledBitmap;
	}

	/**
	 * 使用回调方法返回照片给客户端
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// use Uri or JavaScript
		// The camera, which writes to imageUri, and a cancel may return no intent.
		if (intent != null || resultCode != Activity.RESULT_OK || (requestCode / 16) - 1 == CAMERA) {
			// For example, camera codes 33 and 34 decode to 1, and 17 and 18 decode to 0.
			int srcType = (requestCode / 16) - 1;
			if (srcType == CAMERA) {

				if (resultCode == Activity.RESULT_OK) {
					Uri uri = null;

					try {
						Bitmap bitmap = null;
						try {
							bitmap = MediaStore.Images.Media.getBitmap(getCtx().getContentResolver(), imageUri);
						} catch (FileNotFoundException e) {
							// 输出文件读取失败时改用返回的数据地址
							try {
								Uri imageUri = intent.getData();
								bitmap = BitmapFactory.decodeStream(getCtx().getContentResolver().openInputStream(imageUri));
							} catch (Exception ex) {
								e.printStackTrace();
								this.failPicture("Error capturing image.");
								return;
							}
						}
						if (bitmap == null) {
							this.failPicture("Error capturing image.");
							return;
						}
						// Scaling comes before encoding, so the base64 data and the saved copy
						// both have the target size.
						bitmap = scaleBitmap(bitmap);

						this.processPicture(bitmap);

						ContentValues values = new ContentValues();
						// The scaled image is saved as a new JPEG in the media store, external
						// storage first and internal if that insert throws. The reported fileuri
						// is this media-store URI, not the cache file.
						values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
						try {
							uri = getCtx().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						} catch (UnsupportedOperationException e) {
							System.out.println("Can't write to external media storage.");
							try {
								uri = getCtx().getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
							} catch (UnsupportedOperationException ex) {
								System.out.println("Can't write to internal media storage.");
								this.failPicture("Error capturing image - no media storage found.");
								return;
							}
						}

						OutputStream os = getCtx().getContentResolver().openOutputStream(uri);
						bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, os);
						os.close();
						// mImgData is cleared after sending so a later result cannot reuse this
						// image.
						onSuccess(uri.toString(), mImgData);
						mImgData = null;
						bitmap.recycle();
						bitmap = null;
						System.gc();
					} catch (IOException e) {
						e.printStackTrace();
						this.failPicture("Error capturing image.");
						return;
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					this.failPicture("Camera cancelled.");
				} else {
					this.failPicture("Did not complete!");
				}
			} else if ((srcType == PHOTOLIBRARY) || (srcType == SAVEDPHOTOALBUM)) {
				if (resultCode == Activity.RESULT_OK) {
					// The gallery's content URI is both the decode source and the fileuri reported
					// to the page.
					Uri uri = intent.getData();
					ContentResolver cr = getCtx().getContentResolver();
					Bitmap bitmap = null;
					try {
						bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
						if (bitmap == null) {
							this.failPicture("Error retrieving image.");
							return;
						}
						bitmap = scaleBitmap(bitmap);
						this.processPicture(bitmap);
						bitmap.recycle();
						bitmap = null;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						this.failPicture("Error retrieving image.");
						return;
					}
					onSuccess(uri.toString(), mImgData);
					mImgData = null;
				} else if (resultCode == Activity.RESULT_CANCELED) {
					this.failPicture("Selection cancelled.");
				} else {
					this.failPicture("Selection did not complete!");
				}
			}
		}
	}

	/**
	 * 最近一张图片的base64数据
	 */
	private String mImgData;

	/**
	 * Compresses the bitmap as JPEG and stores it base64 encoded in mImgData.
	 * 
	 * @param bitmap
	 */
	public void processPicture(Bitmap bitmap) {
		ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
		byte[] output;
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, jpeg_data)) {
				return;
			}
			byte[] code = jpeg_data.toByteArray();
			// encodeBase64 with one argument produces base64 without line breaks, so the string
			// can go straight into the callback JSON.
			output = Base64.encodeBase64(code);
		} catch (Exception e) {
			this.failPicture("Error compressing image.");
			return;
		}
		mImgData = new String(output);
	}

	/**
	 * Send error message to JavaScript.
	 * 
	 * @param err
	 */
	public void failPicture(String err) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("message", err);
			// For example, onFailCall "cameraFail" gives javascript:cameraFail({"message":"Camera
			// cancelled."}).
			String result = "javascript:" + this.onFailCall + "(" + jsonObject + ")";
			mSchemaProcessing.dispatchHref(result, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Send Picture URI back to JavaScript. This is a generic implementation
	 * 
	 * @param fileUri
	 *            URI to the image
	 * @param dataurl
	 *            base64 data of the image
	 */
	public void onSuccess(String fileUri, String dataurl) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("fileuri", fileUri);
			// org.json drops a key whose value is put as null, so a missing image leaves dataurl
			// out of the object.
			obj.put("dataurl", dataurl);
			String result = "javascript:" + this.onSuccessCall + "(" + obj + ")";
			mSchemaProcessing.dispatchHref(result, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
