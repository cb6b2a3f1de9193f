/*
 * Public entry points that forward to the login, purchase, social, server-list, sharing and
 * web-page routines of the superclasses. Outside debug mode, most of them post the call through
 * UnityPlayer.currentActivity.runOnUiThread so the SDK work and its dialogs run on the UI thread.
 * In debug mode they call directly, and onCreate shows a test screen whose buttons trigger the
 * same routines with fixed arguments.
 */
package com.ixnevio.gamecenter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;
import com.ixnevio.Plants_vs_Zombies_Online.R;

public class GameCenterActivity extends BaseMainActivity {
	
	private Button loginBtn;
	private Button quickLoginBtn;
	private Button accountCenterBtn;
	private Button serverBtn;
	private Button paymentBtn;
	private Button enterGameBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The test layout replaces the content only in debug mode; in release the Unity player
		// view stays in place.
		if (isDebugMode()) {
			setContentView(R.layout.z_game_center);
			serverBtn = (Button) findViewById(R.id.server);
			serverBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getServerList();
				}
			});
			loginBtn = (Button) findViewById(R.id.login);
			loginBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Fixed server id used only for manual testing from the test screen.
					accountLogin("10028");
				}
			});
			quickLoginBtn = (Button) findViewById(R.id.quickLogin);
			quickLoginBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					quickLogin("1");
				}
			});
			accountCenterBtn = (Button) findViewById(R.id.accountcenter);
			accountCenterBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showSocial();
				}
			});
			paymentBtn = (Button) findViewById(R.id.payment);
			paymentBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					buy("1");
				}
			});
			enterGameBtn = (Button) findViewById(R.id.entergame);
			enterGameBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ykEnterGame();
				}
			});
			
		}
	}

	
	/**
	 * Stores the server id in helpStr1, then starts the account login, on the UI thread outside
	 * debug mode.
	 */
	public void loginEx(String serverSid, int flags) {
		helpStr1 = serverSid;
		if (isDebugMode()) {
			accountLogin(helpStr1);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					accountLogin(serverSid);
				}
			});
		}
	}

	/**
	 * Despite its name, this path calls quickLogin, the guest login, after storing the server id
	 * in helpStr1.
	 */
	public void login(String serverId) {
		helpStr1 = serverId;
		if (isDebugMode()) {
			quickLogin(helpStr1);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					quickLogin(serverId);
				}
			});
		}
	}

	/**
	 * Account switching goes through loginChange, posted to the UI thread outside debug mode.
	 */
	public void loginout() {
		if (isDebugMode()) {
			loginChange();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					loginChange();
				}
			});
		}
	}

	public void isLogin() {
		if (isDebugMode()) {
			checkLoginStatus();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					checkLoginStatus();
				}
			});
		}
	}

	/**
	 * The result reaches Unity asynchronously through the get_server_list messages sent by
	 * serverList, not through a return value.
	 */
	public void getServerList() {
		if (isDebugMode()) {
			serverList();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					serverList();
				}
			});
		}
	}

	public void buy(String productId) {
		if (isDebugMode()) {
			buyCommodityById(productId);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					buyCommodityById(productId);
				}
			});
		}
	}

	public void enterSocial() {
		if (isDebugMode()) {
			showSocial();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showSocial();
				}
			});
		}
	}

	/**
	 * Always posted to the UI thread, even in debug mode; the reply arrives in Unity as
	 * get_platform_success.
	 */
	public void getPlatform() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				platform();
			}
		});
	}

	/**
	 * The id is null until LoginServer stores it, and the reply body is then left out.
	 */
	public void getPlatformUserId() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				platformUserId();
			}
		});
	}

	/**
	 * Before login, mProductList is null and the pay_goods_list reply carries no body.
	 */
	public void getGoodsList() {
		if (isDebugMode()) {
			getShopPropsList();
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getShopPropsList();
				}
			});
		}
	}

	/**
	 * Ends the whole process at once, without finishing the activity.
	 */
	public void exit() {
		System.exit(0);
	}

	public void startGame() {

	}

	/**
	 * Always runs ykEnterGame on the UI thread, whatever the mode.
	 */
	public void enterGame() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ykEnterGame();
			}
		});

	}

	public void createRole() {

	}

	public void share(String message, String pic, String url) {
		if (isDebugMode()) {
			mShare(message, pic, url);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mShare(message, pic, url);
				}
			});
		}
	}

	/**
	 * Both arguments are passed unchanged to showWeb.
	 */
	public void showWebPage(String url, int style) {
		if (isDebugMode()) {
			showWeb(url, style);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showWeb(url, style);
				}
			});
		}
	}

}
