/*
 * Wraps the cloud platform's device, sharing, firmware and user-photo endpoints as static calls.
 * Each call sends a request through OkhttpUtils and reports the outcome to the caller's Handler as
 * one Message. Each endpoint method supplies its own what code. BaseResponse turns a JSON reply
 * into that code with the reply's data, a logout code, or RESULT_FAIL, and onFailed covers
 * requests that never got a reply. getUserPic instead streams the reply body into a PNG file and
 * reports its file URI. Callers dispatch on msg.what and read msg.obj for the payload or error
 * code.
 */
package com.jaltevel.smartview.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jaltevel.smartview.GlobalDefinition;
import com.jaltevel.smartview.user.FragmentLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class DoorbellAPI {
	private static final String TAG = "DoorbellAPI";
	/**
	 * Message what codes for successful replies; device_ota and camera_ota both report DEVICE_OTA,
	 * so a handler cannot tell them apart by what alone.
	 */
	public static final int DEVICE_INFO = 800;
	public static final int USER_PIC = 801;
	public static final int DEVICE_USER_ADD = 802;
	public static final int DEVICE_USER_EDITS = 803;
	public static final int DEVICE_USER_SHAREINFO = 804;
	public static final int DEVICE_USER_SHARE = 805;
	public static final int DEVICE_USER_SHAREDEL = 806;
	public static final int DEVICE_USER_DEL = 807;
	public static final int DEVICE_OTA=808;

	private static ProgressDialog mDialog;

	/**
	 * Reads the body as a string once, then maps it. HTTP 200 with result 0 gives what=breakType
	 * and obj=the data field, or null if absent via opt. A result equal to ERR_USER_LOGOUT puts
	 * that code in both fields. Any other result gives RESULT_FAIL with the result code, and a
	 * non-200 status gives RESULT_FAIL with the status code. E.g. status 200 with {"result":3}
	 * yields what=RESULT_FAIL, obj=3.
	 */
	private static void BaseResponse(Response response, final Handler handler, int breakType) {
		Message mess = handler.obtainMessage();
		try {
			String rsp = response.body().string();
			int code = response.code();
			if (code == 200) {
				JSONObject object = new JSONObject(rsp);
				Log.e("wl", "请求返回结果：" + object.toString());

				int res = object.getInt("result");
				if (res == 0) {
					mess.obj = object.opt("data");
					mess.what = breakType;
					Log.e("wl", "请求返回结果1:" + breakType);
				} else {
					Log.v(TAG, "请求返回结果异常错误码 :" + res);
					if (res == ResultFailCode.ERR_USER_LOGOUT) {
						mess.obj = res;
						mess.what = ResultFailCode.ERR_USER_LOGOUT;
					} else {
						mess.obj = res;
						mess.what = GlobalDefinition.RESULT_FAIL;
					}
				}
			} else {

				Log.v(TAG, "请求返回结果异常错误码 :" + code);
				mess.obj = code;
				mess.what = GlobalDefinition.RESULT_FAIL;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mess.obj = ResultFailCode.ERR_CONNECT_FAIL;
			mess.what = GlobalDefinition.RESULT_FAIL;
			Log.v(TAG, "请求返回结果异常:" + e.getMessage());
		}
		// One message is sent per reply, whichever branch ran.
		handler.sendMessage(mess);
	}


	/**
	 * Fetches device info with a fixed query string; no parameter map is passed.
	 */
	public static void device_info(Context context, final Handler handler) {
		String doorbellinfo_url = "https://mqtt.vendor.example:8080/cloud_platform_api/devices/user/info?devtype=0";
		OkhttpUtils.getHttp(doorbellinfo_url, null, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// An IOException before any reply goes to onFailed, so the handler sees
				// RESULT_FAIL rather than DEVICE_INFO.
				onFailed(handler);
				Log.v(TAG, "okhttp device_info e:" + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				BaseResponse(response, handler, DEVICE_INFO);
				Log.e("wl", "response :"+response);
				}
		});

	}

	/**
	 * Sends the map through getHttp to the same path that device_user_share posts to, and reports
	 * DEVICE_USER_SHAREINFO on success.
	 */
	public static void device_user_share_info(Context context, final Handler handler,Map<String,String> body)  {
		String url = "https://mqtt.vendor.example:8080/cloud_platform_api/devices/user/share";
		OkhttpUtils.getHttp(url, body, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.v(TAG, "okhttp device_user_share e:" + e.getMessage());
				onFailed(handler);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				BaseResponse(response, handler, DEVICE_USER_SHAREINFO);

				}

		});
	}

	/**
	 * Posts the map and reports DEVICE_USER_EDITS; the add, share, sharedel and delete helpers
	 * follow the same shape with their own path and what code.
	 */
	public static void device_user_edits(Context context, final Handler handler, Map<String, String> BodyParams) {
		String url = "https://mqtt.vendor.example:8080/cloud_platform_api/devices/user/edits";
		OkhttpUtils.postHttp(url, BodyParams, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.v(TAG, "okhttp device_user_edits e:" + e.getMessage());

				onFailed(handler);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				BaseResponse(response, handler, DEVICE_USER_EDITS);
			}
		});
	}

	public static void device_user_add(Context context, final Handler handler, Map<String, String> BodyParams) {
		String devicesuseradd_url = "https://mqtt.vendor.example:8080/cloud_platform_api/devices/user/add";
		OkhttpUtils.postHttp(devicesuseradd_url, BodyParams, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e("wl", "okhttp device_user_add e:" + e.getMessage());
				onFailed(handler);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				Log.e("wl", "okhttp device_user_add sucess:");
				BaseResponse(response, handler, DEVICE_USER_ADD);
			}
		});
	}

	public static void device_user_share(Context context, final Handler handler, Map<String, String> BodyParams) {
		String url = "https://mqtt.vendor.example:8080/cloud_platform_api/devices/user/share";
		OkhttpUtils.postHttp(url, BodyParams, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.v(TAG, "okhttp device_user_share e:" + e.getMessage());
				onFailed(handler);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				BaseResponse(response, handler, DEVICE_USER_SHARE);
			}
		});
	}

	public static void device_user_sharedel(Context context, final Handler handler, Map<String, String> BodyParams) {
		String url = "https://mqtt.vendor.example:8080/cloud_platform_api/devices/user/sharedel";
		OkhttpUtils.postHttp(url, BodyParams, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.v(TAG, "okhttp device_user_sharedel e:" + e.getMessage());
				onFailed(handler);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				BaseResponse(response, handler, DEVICE_USER_SHAREDEL);
			}
		});
	}

	/**
	 * Queries doorbell firmware, passing the map to getHttp; the result comes back as DEVICE_OTA.
	 */
	public static void device_ota(Context context, final Handler handler, Map<String, String> BodyParams) {

		String url = "https://mqtt.vendor.example:8080/cloud_platform_api/devices/firmwares/doorbell";
		OkhttpUtils.getHttp(url, BodyParams, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				onFailed(handler);
				Log.v(TAG, "okhttp device_info e:" + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				BaseResponse(response, handler, DEVICE_OTA);
			}
		});

	}
	/**
	 * Queries camera firmware the same way and also reports DEVICE_OTA.
	 */
	public static void camera_ota(Context context, final Handler handler, Map<String, String> BodyParams) {

		String url = "https://mqtt.vendor.example:8080/cloud_platform_api/devices/firmwares/camera";
		OkhttpUtils.getHttp(url, BodyParams, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				onFailed(handler);
				Log.v(TAG, "okhttp camera_info e:" + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				BaseResponse(response, handler, DEVICE_OTA);
			}
		});

	}


	public static void device_user_del(Context context, final Handler handler, Map<String, String> BodyParams) {
		String url = "https://mqtt.vendor.example:8080/cloud_platform_api/devices/user/delete";
		OkhttpUtils.postHttp(url, BodyParams, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.v(TAG, "okhttp device_user_del e:" + e.getMessage());
				onFailed(handler);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				BaseResponse(response, handler, DEVICE_USER_DEL);
			}
		});
	}

	/**
	 * Downloads the user's photo into dir under a name built from the current millisecond time and
	 * the lowercase PNG format name, e.g. 12345.png, then sends USER_PIC with the file URI string.
	 * Without any reply it calls onFailed. A non-2xx status, a 2xx other than 200, or a file that
	 * cannot be opened sends an empty message with what=404.
	 */
	public static void getUserPic(Context context, final File dir, final Handler handler) {
		final String picFormat = Bitmap.CompressFormat.PNG.toString().toLowerCase();

		final String localTempImgFileName = System.currentTimeMillis() + "." + picFormat;
		String url = "https://mqtt.vendor.example:8080/cloud_platform_api/v1/user/photo";
		// Obtained before the request, so the success path fills and sends this message while
		// failure paths send their own.
		final Message mess = handler.obtainMessage();
		OkhttpUtils.getHttp(url, null, null, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.v(TAG, "okhttp getUserPic e:" + e.getMessage());
				onFailed(handler);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// the body is read below as a stream, so it is not consumed here
				Log.v(TAG, "获取门铃返回值：" + response);
				if (response.isSuccessful()) {
					if (response.code() == 200) {
						InputStream inputStream = response.body().byteStream();
						FileOutputStream fileOutputStream = null;
						// mkdir creates only the last path segment, so dir's parent must already
						// exist for the file to open.
						if (!dir.exists()) {
							dir.mkdir();
						}
						File f = null;
						try {
							f = new File(dir.getAbsolutePath() + File.separator + localTempImgFileName);
							fileOutputStream = new FileOutputStream(f);

							// Copies in 2048-byte chunks until read returns -1 at end of stream.
							byte[] buffer = new byte[2048];
							int len = 0;
							while ((len = inputStream.read(buffer)) > 0) {
								fileOutputStream.write(buffer, 0, len);
							}
							fileOutputStream.flush();
						} catch (IOException e) {
							Log.i(TAG, "IOException:" + e.getMessage());
							e.printStackTrace();
						}
						inputStream.close();
						// A null stream here means the FileOutputStream constructor threw, so the
						// caller gets what=404 and no URI.
						if (fileOutputStream == null) {
							handler.sendEmptyMessage(404);
							return;
						}
						fileOutputStream.close();

						// Uri.fromFile gives a file-scheme URI string, which the handler receives
						// as obj.
						String imgUri = Uri.fromFile(f).toString();
						try {
							mess.obj = imgUri;
							mess.what = USER_PIC;

						} catch (Exception e) {
							e.printStackTrace();
						}

						handler.sendMessage(mess);
						Log.d(TAG, "文件下载成功:" + FragmentLogin.user.mIconURI);
					} else if (response.code() == 404) {
						Log.v(TAG, "没有上传过图片信息");
					} else {
						Log.v(TAG, "获取图片信息错误 ,response.code()=" + response.code());
						handler.sendEmptyMessage(404);

					}
				} else {
					Log.v(TAG, "获取图片信息错误");
					handler.sendEmptyMessage(404);
				}
			}
		});
	}

	/**
	 * Reports a request that got no reply as RESULT_FAIL with ERR_CONNECT_FAIL, matching
	 * BaseResponse's exception path so callers handle both alike.
	 */
	private static void onFailed(Handler handler) {
		Message mess = handler.obtainMessage();

		mess.obj = ResultFailCode.ERR_CONNECT_FAIL;
		mess.what= GlobalDefinition.RESULT_FAIL;
		handler.sendMessage(mess);
	}

}
