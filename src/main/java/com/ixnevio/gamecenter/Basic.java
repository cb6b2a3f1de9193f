/*
 * Bridges a Unity game to a platform login, payment and update service. Subclasses supply the
 * platform calls for login, purchase and social features. This class fetches the server list,
 * authenticates against the game hub and reports each result to Unity as a JSON envelope through
 * sendMessageToUnityPlayer. Network results (servers, products, user ids, pay callback, version
 * and download URLs) are kept in fields that later calls read, so they only hold data after
 * serverList or LoginServer has succeeded. A newer server version leads to downloadPackage, which
 * streams an APK on a worker thread and installs it only if its signatures match.
 */
package com.ixnevio.gamecenter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.ixnevio.Plants_vs_Zombies_Online.R;
import com.ixnevio.gamecenter.net.CallBack;
import com.ixnevio.gamecenter.net.HttpConnect;
import com.ixnevio.sdk.utils.BaseHelper;
import com.ixnevio.sdk.utils.DialogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Basic extends UnityPlayerActivity {
	private static final String TAG = "Basic";
	/**
	 * Build mode read by isDebugMode; setting it to "debug" enables the local test screen and
	 * stops messages from reaching Unity.
	 */
	public final String CMODE = "release";
	public final String DEBUG = "debug";
	public final String RELEASE = "release";
	
	/**
	 * Platform tag sent to Unity by getAppInfo and platform(); it matches the Platform parameter
	 * hard-coded into the onCreate report URL.
	 */
	protected final String PLATFORM = "DANGLE";
	protected Context ctx;
	protected String mGameUserId;
	protected String mGameUserName;
	protected String mPlatformUserId;
	protected String mPaycallbackUrl;
	protected String mPaycallback_key;
	protected String mCurrentServerId;
	protected JSONArray mProductList;
	protected String mGameKey;
	protected String mAppName;
	private HandlerThread mSDKSetupThread;
	protected JSONArray mServerList = null;
	protected String mCurrentServerUrl = "";
	protected String mServerListUrl = "";

	protected abstract void accountLogin(String serverId);// 帐号登录函数

	protected abstract void quickLogin(String serverId);// 游客登录函数

	protected abstract void buyCommodityById(String productId);// 购买函数

	protected abstract void showSocial();// 社交函数

	protected abstract void checkLoginStatus();// 查询是否登陆状态

	protected abstract void loginChange();// 切换账号

	private Boolean mCheckUpdate = true;
	protected String helpStr1 = "";
	protected String helpStr2 = "";
	protected String helpStr3 = "";
	protected String helpStr4 = "";
	protected String mVersionName = "";
	protected  String mVersionDownload = "";
	protected  String mAppUrl = "";
	protected final String OS = "Android";
	protected final String version = Build.VERSION.RELEASE;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Outside debug mode, posts the device's telephony identifiers as query parameters to the
		// login-system endpoint; the response is ignored.
		if (!isDebugMode()) {
			TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String szImei = "&DeviceId=" + TelephonyMgr.getDeviceId();
			String szDSI = "&DeviceSoftwareVersion="
					+ TelephonyMgr.getDeviceSoftwareVersion();
			String szNetworkType = "&NetworkType="
					+ TelephonyMgr.getNetworkType();
			String szPhoneType = "&PhoneType=" + TelephonyMgr.getPhoneType();
			String szSubscriberId = "&SubscriberId="
					+ TelephonyMgr.getSubscriberId();
			HttpConnect request = new HttpConnect();
			String url = "https://gm.example/index.php?r=api/loginSystem"
					+ szImei
					+ szDSI + szNetworkType + szPhoneType + szSubscriberId
					+ "&Platform=DANGLE";
			request.post(url, new CallBack() {
				public void callBack(String result) {
					
				}
			});
		}
		// The device ID is kept for later requests and URL-encoded because LoginServer appends it
		// to a query string.
		TelephonyManager mTelephonyManager = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 没有电话功能的设备（如仅有 Wi-Fi 的平板）没有设备号
		String deviceId = mTelephonyManager.getDeviceId();
		deviceID = deviceId == null ? null : URLEncoder.encode(deviceId);
		// Runs before any login, so mPlatformUserId is still unset; org.json removes a key whose
		// value is put as null, so platformUser is absent from this first message.
		getAppInfo();
	}

	/**
	 * The progress dialog is dismissed either in the callback or in the catch below, so both paths
	 * must keep calling DialogManager.dismiss.
	 */
	protected void serverList() {
		DialogManager.showProgress(this, "", "加载服务器列表", true, false);
		ApplicationInfo appInfo;
		try {
			appInfo = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			mServerListUrl = appInfo.metaData.getString("SERVER_LIST");
			HttpConnect s = new HttpConnect();
			s.post(mServerListUrl, new CallBack() {
				public void callBack(String result) {
					DialogManager.dismiss();
					try {
						JSONObject jsonObj = new JSONObject(result);
						BaseHelper.log("mServerListUrl", jsonObj.toString());
						// The response must carry data, version, download and app_url; a missing
						// key reports failure through the JSONException branch, while fields
						// stored before it stay set.
						mServerList = jsonObj.getJSONArray("data");
						mVersionName = jsonObj.getString("version");
						mVersionDownload = jsonObj.getString("download");
						mAppUrl = jsonObj.getString("app_url");
						BaseHelper.log("服务器列表 mServerList: "
								, mServerList.toString());
						// When checkVersion rejects the version, the forced-update dialog runs on
						// the UI thread whatever thread delivers the callback, and Unity never
						// gets the server list.
						if (!BaseHelper.checkVersion(Basic.this, mVersionName)) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									verError(mVersionName);
								}
							});
							return;
						}
					} catch (JSONException e) {
						BaseHelper.log(TAG, "获取服务器列表异常");
						sendMessageToUnityPlayer("get_server_list_failed",
								null);
						return;
					}
					// Reached only when parsing and the version check both passed.
					sendMessageToUnityPlayer("get_server_list_sucess",
							mServerList.toString());
				}
			});
		} catch (PackageManager.NameNotFoundException e) {
			// 获取不到服务器列表url
			sendMessageToUnityPlayer("get_server_list_failed", "获取服务器列表地址错误");
			e.printStackTrace();
			DialogManager.dismiss();
		}

	}

	/**
	 * On success, stores the account, pay-callback and product fields from the data object and
	 * sends Unity only the login URL, base URL and statistics id.
	 */
	protected void LoginServer(String url) {
		HttpConnect conn = new HttpConnect();
		Log.i("登录GameHub :", url);
		conn.post(url, new CallBack() {
			public void callBack(String result) {
				try {
					JSONObject json = new JSONObject(result);
					BaseHelper.log("centerurl", json.toString());
					JSONObject data = json.getJSONObject("data");
					mGameKey = data.getString("gamekey");
					mAppName = data.getString("gamename");
					mGameUserId = data.getString("userid");
					mGameUserName = data.getString("nickname");
					mPlatformUserId = data.getString("plateform_userid");
					mPaycallbackUrl = data.getString("paycallback");
					// goods_list arrives as a string holding JSON array text; it is parsed into
					// mProductList further down.
					String goods_list = data.getString("goods_list");
					String game_tongji_id = data.getString("game_tongji_id");
					// paycallback_key is optional: when it is absent the exception is swallowed
					// and mPaycallback_key keeps its previous value.
					try{
						mPaycallback_key = data.getString("paycallback_key");
					}
					catch(Exception e){
						
					}
					mProductList = new JSONArray(goods_list);
					String loginurl = data.getString("loginurl");
					String game_base_url = data.getString("game_base_url");
					JSONObject jsonObj = new JSONObject();
					// loginurl must already contain a query string, e.g. "…?t=1" becomes
					// "…?t=1&OS=Android&version=<Android release>&os=1&deviceid=<encoded id>"; a
					// null deviceID is concatenated as the text null.
					jsonObj.put("loginurl", loginurl + "&OS="+OS+"&version="+version+"&os=1" + "&deviceid=" + deviceID);
					jsonObj.put("game_base_url", game_base_url);
					jsonObj.put("game_tongji_id", game_tongji_id);
					sendMessageToUnityPlayer("auth_sucess", jsonObj.toString());
				} catch (JSONException e) {
					BaseHelper.log(TAG, "登录GameHub服务器异常");
					sendMessageToUnityPlayer("auth_failed", "");
				}
			}
		});
	}

	/**
	 * Every failure is only printed, so Unity receives nothing when the package info or app name
	 * cannot be read.
	 */
	protected void getAppInfo() {
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			JSONObject json = new JSONObject();
			json.put("appName", getResources().getString(R.string.app_name));
			json.put("appId", getPackageName());
			json.put("version", info.versionName);
			json.put("platform", PLATFORM);
			json.put("platformUser", mPlatformUserId);
			json.put("deviceId", deviceID);
			sendMessageToUnityPlayer("get_app_info", json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each message is wrapped as {"head", "body"} and delivered to the OnGetMessage method of the
	 * Unity object AndroidSDKManager; a null msg leaves body out, and in debug mode the message is
	 * only logged.
	 */
	protected void sendMessageToUnityPlayer(String head, String msg) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("head", head);
			jsonObj.put("body", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("sendMessageToUnityPlayer", jsonObj.toString());
		if (!isDebugMode()) {
			UnityPlayer.UnitySendMessage("AndroidSDKManager",
					"OnGetMessage", jsonObj.toString());
		}
	}

	/**
	 * Linear scan that returns the first element whose keyWord field equals value, or null if none
	 * matches; an element without keyWord throws JSONException and ends the search.
	 */
	protected JSONObject getJSONObjectByJSONArray(String keyWord, String value,
			JSONArray arr) throws JSONException {
		JSONObject jsonObj;
		for (int i = 0; i < arr.length(); i++) {
			jsonObj = arr.getJSONObject(i);
			String actual = jsonObj.getString(keyWord);
			if (actual.equals(value)) {
				return jsonObj;
			}
		}
		return null;
	}

	protected void platform() {
		sendMessageToUnityPlayer("get_platform_success", PLATFORM);
	}

	protected void platformUserId() {
		sendMessageToUnityPlayer("get_platform_userid_success",
				mPlatformUserId);
	}

	/**
	 * Reference comparison works because both fields hold compile-time string literals, which are
	 * interned; with CMODE set to release this returns false.
	 */
	protected Boolean isDebugMode() {
		return CMODE == DEBUG;
	}

	/**
	 * Sends the list that LoginServer stored; a null list leaves body out of the envelope.
	 */
	protected void getShopPropsList() {
		// 登录前还没有商品列表
		sendMessageToUnityPlayer("pay_goods_list",
				mProductList == null ? null : mProductList.toString());
	}

	/**
	 * The archive passes only if it parses, has signatures, declares this app's package name and
	 * has the same signature array, in the same order, as the installed package; a failed lookup
	 * counts as a mismatch.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getPath(),
					PackageManager.GET_SIGNATURES);
			if (downloaded == null || downloaded.signatures == null
					|| downloaded.signatures.length == 0
					|| !getPackageName().equals(downloaded.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, downloaded.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Passes the URL to the activity that handles ACTION_VIEW; the failure dialog uses this for
	 * manual updates.
	 */
	private void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	// 版本验证失败，告诉用户版本过低的提示框
	protected void verError(String ver) {
		// The dialog cannot be cancelled, so the user must either start downloadPackage or end the
		// process.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage("发现有最新版本" + ver + ",必须更新才能继续！");
		ab.setTitle("发现新版本");
		ab.setCancelable(false);
		ab.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				downloadPackage();
			}

		});
		ab.setNegativeButton("退出", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		ab.show();
	}

	// 没有网络连接
	private void netError() {
		// The only choices are opening system settings with request code 0 or exiting the process.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage("网络未连接,请设置网络");
		ab.setPositiveButton("设置", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivityForResult(intent, 0);
			}
		});
		ab.setNegativeButton("退出", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		ab.show();
	}

	private ProgressDialog progressDialog;

	public final int UPDATE_VERSION = 0;

	/**
	 * Created with the activity, so UPDATE_VERSION messages show the update dialog on the UI
	 * thread; the dialog text is downNotice, and its buttons start downloadPackage or exit.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_VERSION:
				new AlertDialog.Builder(Basic.this)
						.setTitle("发现新版本：" + mVersionName)
						.setMessage(downNotice).setCancelable(false)
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
								downloadPackage();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								System.exit(0);
							}
						}).show();
				break;
			}
		}
	};
	private String downNotice;
	private String deviceID;

	/**
	 * Byte count requested by each read in the download loop.
	 */
	private int downBufferLength = 4096;

	/**
	 * Set before the worker starts and cleared by the cancel button or the result handler;
	 * volatile because the worker checks it between reads to detect a cancel.
	 */
	private volatile Boolean updating = false;

	/**
	 * Float, so the progress division in updateHandler uses floating point rather than integer
	 * arithmetic.
	 */
	private float fileBytesLoaded = 0;

	private float fileBytesTotal = 0;

	/**
	 * The APK is written to _pvz/update.apk on external storage, and each download replaces the
	 * previous file.
	 */
	private String downPath = Environment.getExternalStorageDirectory()
			.getPath() + "/_pvz/";

	private String updateFileName = "update.apk";

	/**
	 * Does nothing while a download is running, so repeated taps on update or retry cannot start a
	 * second worker.
	 */
	public void downloadPackage() {

		if (!updating) {

			final ProgressDialog mypDialog;
			mypDialog = new ProgressDialog(Basic.this);
			mypDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mypDialog.setTitle("正在更新");
			mypDialog.setProgress(0);
			mypDialog.setCanceledOnTouchOutside(false);
			mypDialog.setIndeterminate(false);
			mypDialog.setCancelable(true);
			mypDialog.setButton("取消", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					updating = false;
					mypDialog.hide();
				}
			});

			mypDialog.show();

			// The no-argument Handler binds to the calling thread's Looper, here the UI thread of
			// the button callbacks; the worker sends 2 for progress, 3 for failure, 4 for a
			// finished file and 5 after a cancel.
			final Handler updateHandler = new Handler() {

				public void handleMessage(Message msg) {

					switch (msg.what) {

					case 2:

						// Percentage from the byte counts, e.g. 1500 of 4000 bytes gives 0.375 ×
						// 10000 = 3750, then 3750 / 100 = 37 by integer division.
						int p = (int) (fileBytesLoaded / fileBytesTotal * 10000) / 100;
						mypDialog.setProgress(p);
						break;
					// Clears updating before offering retry, so a new downloadPackage call passes
					// its guard; the other button opens the manual download URL from the server
					// list.
					case 3:
						updating = false;
						mypDialog.hide();

						runOnUiThread(new Runnable() {

							public void run() {
								AlertDialog.Builder ab = new AlertDialog.Builder(
										Basic.this);
								ab.setMessage("下载新版本失败！");
								ab.setPositiveButton("重试",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												downloadPackage();
											}
										});
								ab.setNegativeButton("手动更新",
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												openUrl(mVersionDownload);
											}
										});
								ab.show();
							}
						});

						break;
					case 4:
						// A finished file is installed only if it passes the signature check;
						// otherwise it is deleted and the failure path (code 3) runs.
						File file = new File(downPath + updateFileName);
						if (!isSignedLikeThisApp(file)) {
							file.delete();
							sendEmptyMessage(3);
							break;
						}
						updating = false;
						mypDialog.hide();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://"
								+ file.toString()),
								"application/vnd.android.package-archive");

						startActivity(intent);

						break;
					// Cancel path: the worker left its loop because updating turned false, so only
					// the dialog needs closing.
					case 5:
						updating = false;

						mypDialog.hide();

					}
				}
			};
			// Counters are reset so that a retry starts its progress at zero.
			updating = true;
			fileBytesLoaded = 0;
			fileBytesTotal = 0;
			new Thread() {

				public void run() {
					Boolean err = false;
					try {
						URL url = new URL(mAppUrl);

						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.connect();
						// The content length from the response header is the denominator of the
						// progress calculation.
						fileBytesTotal = conn.getContentLength();
						InputStream is = conn.getInputStream();
						File apkDir = new File(downPath);
						if (!apkDir.exists())
							apkDir.mkdir();
						if (!apkDir.exists()) {
							updateHandler.sendEmptyMessage(3);
							return;
						}
						if (!apkDir.exists()) {
							apkDir.mkdir();
						}
						if (!apkDir.exists()) {
							updateHandler.sendMessage(updateHandler
									.obtainMessage(3));
							return;
						} else {
							// An existing update.apk is deleted first so new bytes are never
							// appended to an old file.
							File apkFile = new File(downPath + updateFileName);

							if (apkFile.exists()) {
								apkFile.delete();
							}
							apkFile.createNewFile();
							FileOutputStream fos = new FileOutputStream(apkFile);
							int count = 0;
							byte[] buf = new byte[downBufferLength];
							// Runs until the stream ends or the cancel button clears updating;
							// each pass posts a progress message.
							while (updating) {

								int numread = is.read(buf);
								count += numread;
								fileBytesLoaded = count;
								updateHandler.sendMessage(updateHandler
										.obtainMessage(2));
								// read returns -1 at end of stream, and the handler then treats
								// the file as complete.
								if (numread <= 0) {

									updateHandler.sendEmptyMessage(4);
									break;
								}
								fos.write(buf, 0, numread);
							}
							if (!updating) {
								updateHandler.sendEmptyMessage(5);
							}
							fos.close();
							is.close();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
						err = true;
					} catch (IOException e) {
						e.printStackTrace();
						err = true;
					}
					// A malformed URL or any I/O error shows the failure dialog.
					if (err) {
						updateHandler.sendEmptyMessage(3);

					}
				}
			}.start();
		}
	}

}
