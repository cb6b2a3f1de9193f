/*
 * Connects a Unity game to the Downjoy SDK for login, logout, payment and the member center, and
 * to Umeng social sharing. accountLogin creates the Downjoy instance and opens its login dialog.
 * On success it looks up the chosen server's "centerurl" in the inherited server list and posts
 * the member id and token there. The reply fills inherited session fields and the product list,
 * and Unity gets "auth_sucess" with three URLs/ids, or "auth_failed" on any error. Logout, payment
 * and the member center depend on accountLogin having run first.
 */
package com.ixnevio.gamecenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.DownjoyError;
import com.downjoy.util.Util;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.ixnevio.Plants_vs_Zombies_Online.R;
import com.ixnevio.gamecenter.net.CallBack;
import com.ixnevio.gamecenter.net.HttpConnect;
import com.ixnevio.sdk.activity.WebPageActivity;
import com.ixnevio.sdk.utils.BaseHelper;
import com.ixnevio.sdk.utils.DialogManager;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseMainActivity extends Basic {

	/**
	 * Set in init to the most recently created instance, so code holding no activity reference can
	 * reach it statically.
	 */
	public static BaseMainActivity baseMainActivity;
	private static final String TAG = "BaseMainActivity";
	Context context;
	public static String deviceID;
	/**
	 * Stays null until accountLogin runs; each later accountLogin replaces it with an instance
	 * bound to that call's server id.
	 */
	private Downjoy downjoy;

	private String uid = "";

	public static final String PATH_ACTIVITY = "com.ixnevio.gamecenter.GameCenterActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		init();

	}

	private void init() {

		context = this;

		baseMainActivity = this;

		BaseHelper.log(TAG, getResources().getString(R.string.app_name));
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void checkLoginStatus() {
		// uid holds the member signed in through Downjoy, empty when none is
		this.sendMessageToUnityPlayer( "auth_status" , String.valueOf(!uid.equals("")));
	}

	@Override
	protected void onResume() {
		// Forwarded only once a login has created the Downjoy instance.
		super.onResume();
		if (downjoy != null)
			downjoy.resume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (downjoy != null)
			downjoy.pause();
	}

	@Override
	protected void accountLogin(String serverId) {

		// Stored before the dialog opens because the asynchronous success callback reads
		// mCurrentServerId to find the server entry; a second accountLogin before the callback
		// fires would change which server is used.
		mCurrentServerId = serverId;

		downjoy = Downjoy.getInstance(this, merchantId, appId, serverId, appKey);
		// 保持显示迪吧图标
		downjoy.showDownjoyIconAfterLogined(true);

		downjoy.openLoginDialog(context, new CallbackListener() {

			@Override
			public void onLoginSuccess(Bundle bundle) {
				final String memberId = bundle.getString("dj_mid"); // 获取迪吧用户id
				uid = memberId;
				String username = bundle.getString("dj_username"); // 得到迪吧用户名或注册用户名

				String nickName = bundle.getString("dj_nickname"); // 获取迪吧用户昵称

				final String token = bundle.getString("dj_token"); // 获取令牌
				try {

					// A server with no entry or no "centerurl" in the list fails the login.
					JSONObject jsonObj = getJSONObjectByJSONArray("sid",
							mCurrentServerId, mServerList);

					mCurrentServerUrl = jsonObj.getString("centerurl");
				} catch (Exception exception) {
					exception.printStackTrace();
					sendMessageToUnityPlayer("auth_failed", "");
					return;
				}

				// The member id and token are encoded into the query string even though the
				// request is a POST; one-argument URLEncoder.encode uses the platform default
				// charset, and a space becomes "+", e.g. "a b" becomes "a+b".
				String str = mCurrentServerUrl + "?memberid=" + URLEncoder.encode(memberId)
						+ "&token=" + URLEncoder.encode(token);
				System.out.println("str:" + mCurrentServerUrl);

				HttpConnect conn = new HttpConnect();
				// The reply must be a JSON object whose "data" object has every key read below; a
				// missing key throws JSONException and sends "auth_failed", but fields assigned
				// before that key keep their new values.
				conn.post(str, new CallBack() {

					@Override
					public void callBack(String response) {
						String goods_list;
						String game_tongji_id;
						try {
							JSONObject result = new JSONObject(response);

							BaseHelper.log("centerurl", result.toString());

							JSONObject json = result.getJSONObject("data");

							mGameKey = json.getString("gamekey");

							mAppName = json.getString("gamename");

							mGameUserId = json.getString("userid");

							mGameUserName = json.getString("nickname");

							mPlatformUserId = json.getString("plateform_userid");

							mPaycallbackUrl = json.getString("paycallback");

							goods_list = json.getString("goods_list");

							game_tongji_id = json.getString("game_tongji_id");

							// goods_list arrives as a string holding JSON array text; parsed here,
							// it becomes the list that buyCommodityById searches by "id".
							mProductList = new JSONArray(goods_list);

							String loginurl = json.getString("loginurl");

							String game_base_url = json
									.getString("game_base_url");

							JSONObject jsonObj = new JSONObject();

							// OS and version are appended with "&" and without encoding, so a
							// loginurl like "...?a=1" becomes "...?a=1&OS=<OS>&version=<version>".
							jsonObj.put("loginurl", loginurl + "&OS="
									+ OS + "&version="
									+ version);

							jsonObj.put("game_base_url", game_base_url);

							jsonObj.put("game_tongji_id", game_tongji_id);

							BaseMainActivity.this.sendMessageToUnityPlayer(
									"auth_sucess", jsonObj.toString());

						} catch (JSONException e) {
							e.printStackTrace();
							BaseMainActivity.this.sendMessageToUnityPlayer(
									"auth_failed", "");
						}
					}
				});

			}

			@Override
			public void onLoginError(DownjoyError error) {

				// Both login failure callbacks report "auth_failed" with an empty payload, the
				// same message as a failed server lookup or reply parse.
				error.getMErrorCode();
				error.getMErrorMessage();
				sendMessageToUnityPlayer("auth_failed", "");
			}

			@Override
			public void onError(Error error) {
				error.getMessage();
				sendMessageToUnityPlayer("auth_failed", "");
			}
		});
	}

	@Override
	protected void quickLogin(String serverId) {
		// Quick login takes the same path as a full account login for the given server.
		accountLogin(serverId);
	}

	@Override
	protected void loginChange() {

		// downjoy is only assigned in accountLogin: before any login there is nothing to log out.
		if (downjoy == null)
			return;
		downjoy.logout(context, new CallbackListener() {

			@Override
			public void onLogoutSuccess() {
				// Clearing uid makes checkLoginStatus report "false"; a failed logout leaves uid
				// and the status unchanged.
				uid = "";
			}

			@Override
			public void onLogoutError(DownjoyError error) {

				error.getMErrorCode();
				error.getMErrorMessage();

			}

			@Override
			public void onError(Error error) {
			}
		});
	}

	@Override
	protected void buyCommodityById(String productId) {

		// The product list is only filled by a successful login reply, so a purchase before that
		// shows a dialog instead of paying.
		if (mProductList == null) {
			DialogManager.showDialog(this,
					"\u7cfb\u7edf\u63d0\u793a",
					"\u6ca1\u6709\u5546\u54c1\u5217\u8868\u4fe1\u606f,\u8bf7\u5148\u83b7\u53d6\u5546\u54c1\u5217\u8868", 0);
		} else {

			try {

				// A product id absent from the list, a missing field or a non-numeric "amount"
				// throws and is caught below, so no payment dialog opens; a valid "6.00" becomes
				// 6.0f.
				JSONObject product = getJSONObjectByJSONArray("id", productId,
						mProductList);

				float money = Float.parseFloat(product.getString("amount"));
				String pro = product.getString("name");

				String extInfo = "android";

				System.out.println("money:" + money);
				System.out.println("pro:" + pro);
				downjoy.openPaymentDialog(this, money, pro, extInfo,
						new CallbackListener() {

							@Override
							public void onPaymentSuccess(String orderId) {
							}

							@Override
							public void onPaymentError(DownjoyError error,
									String orderId) {
								error.getMErrorCode();
								error.getMErrorMessage();

							}

							@Override
							public void onError(Error error) {
								BaseHelper.log("buyCommodityById",
										error.getMessage());
							}
						});
			} catch (Exception exception) {
				exception.printStackTrace();
			}

		}
	}

	@Override
	protected void showSocial() {
		// Like logout and payment, this needs accountLogin to have run first: before it, nothing
		// opens.
		if (downjoy == null)
			return;
		// Member center errors are shown to the player as an alert with the error message.
		downjoy.openMemberCenterDialog(context, new CallbackListener() {

			@Override
			public void onError(Error error) {

				String msg = error.getMessage();

				Util.alert(context, "onError:" + msg);

			}
		});
	}

	protected void ykEnterGame() {

	}

	// ---------------------------------------分享-----------------------------------------------

	final String merchantId = "YOUR_MERCHANT_ID"; // 商户id
	final String appId = "YOUR_APP_ID"; // 商户或应用id
	final String appKey = "YOUR_APP_KEY"; // 商户秘钥

	/**
	 * Created once per activity instance; mShare reconfigures this same controller on every call,
	 * so settings carry over between shares unless reset.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService(
			"com.umeng.share", RequestType.SOCIAL);

	public void mShare(String message, String piclocalpath, String webSiteUrl) {

		System.out.println("message:" + message);
		System.out.println("pic:" + piclocalpath);
		System.out.println("url:" + webSiteUrl);

		String shareContent = message;

		// The link is appended after a single space, so message "Play" and url "u" share as "Play
		// u"; a null or empty url shares the message alone.
		if (webSiteUrl != null && !webSiteUrl.equals("")) {
			shareContent = message + " " + webSiteUrl;
		}

		// 设置分享内容
		mController.setShareContent(shareContent);

		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		
		

		// With no picture path the media from an earlier share is cleared.
		if (piclocalpath != null && !piclocalpath.equals("")) {

			Bitmap mBitmap = BitmapFactory.decodeFile(piclocalpath);

			mController.setShareMedia(new UMImage(this, mBitmap));

		} else {
			mController.setShareMedia(null);
		}

		// The panel offers these four platforms in this order, and the listed email, SMS and
		// WeChat entries are removed.
		mController.getConfig().setPlatforms(SHARE_MEDIA.TENCENT,SHARE_MEDIA.SINA, SHARE_MEDIA.QZONE,
				 SHARE_MEDIA.RENREN);
		
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.TENCENT,SHARE_MEDIA.SINA, SHARE_MEDIA.QZONE,
				 SHARE_MEDIA.RENREN);
	
		mController.getConfig().removePlatform(SHARE_MEDIA.EMAIL,SHARE_MEDIA.SMS,SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE);
		
		mController.openShare(this,
				false);

	}

	/**
	 * Falls back to the literal "ixnevio" when the telephony service returns no id or a blank one,
	 * so callers never get null.
	 */
	private static String getLocaldeviceId(Context _context) {
		String deviceId = null;
		TelephonyManager tm = (TelephonyManager) _context
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
		if (deviceId == null || deviceId.trim().length() == 0) {
			deviceId = "ixnevio";
		}
		return deviceId;
	}

	public void showWeb(String url, int refresh) {

		// Opens WebPageActivity with the url and the refresh int as extras under the keys "url"
		// and "refresh".
		Intent intent = new Intent(BaseMainActivity.this, WebPageActivity.class);
		
		intent.putExtra("url", url);
		
		intent.putExtra("refresh", refresh);
		
		startActivity(intent);

		

	}

}
