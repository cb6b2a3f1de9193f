package com.ixnevio.gamecenter;

import static com.ixnevio.gamecenter.UnityScript.await;
import static com.ixnevio.gamecenter.UnityScript.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.downjoy.Downjoy;
import com.ixnevio.Plants_vs_Zombies_Online.R;
import com.ixnevio.sdk.activity.WebPageActivity;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Each call of the activity, made as Unity's script makes it, then the rules those calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterActivityTest {
	private static final String HOST = "http://127.0.0.1:" + UnityScript.PORT + "/";
	/**
	 * Version 1.0.0 matches the installed one, so fetching this list succeeds quietly. Tests swap
	 * that string with replace to force an update. sid 7 names center.json as its centre.
	 */
	private static final String SERVERS = "{'version':'1.0.0','download':'" + HOST + "download.html',"
			+ "'app_url':'" + HOST + "update.apk','data':[{'sid':'7','centerurl':'" + HOST + "center.json'}]}";
	/**
	 * goods_list is itself a JSON string, so its inner quotes are written with a backslash and
	 * become escaped double quotes after serve swaps the quotes.
	 */
	private static final String CENTER = "{'data':{'gamekey':'k','gamename':'g','userid':'10001',"
			+ "'nickname':'n','plateform_userid':'dj-42','paycallback':'" + HOST + "pay',"
			+ "'goods_list':'[{\\'id\\':\\'3\\',\\'name\\':\\'gems\\',\\'amount\\':\\'6.5\\'}]',"
			+ "'game_tongji_id':'99','loginurl':'" + HOST + "game?u=1','game_base_url':'" + HOST + "'}}";

	/**
	 * Each test gets a fresh folder holding the files the server serves.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Stays null in tests that never call serve, which the after-method checks.
	 */
	private GameServer server;
	private ActivityController<GameCenterActivity> controller;

	@After
	public void stopServer() {
		// Every test's server takes the same fixed port, so each one is stopped after its test.
		if (server != null) {
			server.stop();
		}
	}

	/** Serves the server list and the centre's answer (single quotes stand for double ones). */
	private void serve(String servers, String center) throws Exception {
		write("serverlist.json", servers.replace('\'', '"'));
		write("center.json", center.replace('\'', '"'));
		// The server starts only after both files exist, so the first request already finds them.
		server = UnityScript.startServer(folder.getRoot());
	}

	private void write(String name, String text) throws Exception {
		// Overwriting a file while the server runs changes its next answer without a restart.
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private GameCenterActivity launch() {
		// Keeping the controller lets lifecycle tests pause and resume the same activity.
		controller = UnityScript.launch();
		return controller.get();
	}

	private GameCenterActivity loggedIn() throws Exception {
		return loggedIn("20001", "token");
	}

	/**
	 * Logs in at sid 7 and waits for auth_sucess, by which time the centre has been asked with
	 * memberId and token.
	 */
	private GameCenterActivity loggedIn(String memberId, String token) throws Exception {
		GameCenterActivity unity = listed(CENTER);
		unity.loginEx("7", 0);
		UnityScript.playerLogsIn(memberId, token);
		await("auth_sucess");
		return unity;
	}

	/** Serves the list and center, launches the activity and has Unity fetch the server list. */
	private GameCenterActivity listed(String center) throws Exception {
		serve(SERVERS, center);
		GameCenterActivity unity = launch();
		unity.getServerList();
		// Logins pick a sid from this list, so the fetch must have finished first.
		await("get_server_list_sucess");
		return unity;
	}

	/**
	 * Returns the newest alert once it shows text as its title or message, so the caller can press
	 * its buttons.
	 */
	private static AlertDialog awaitAlert(String text) throws Exception {
		awaitTrue("a dialog says " + text, () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && (text.equals(shadowOf(dialog).getTitle())
					|| text.equals(shadowOf(dialog).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// ---- Unity's calls

	@Test
	public void startReportsAppInfoWithDeviceId() throws Exception {
		GameCenterActivity unity = launch();
		// The body is itself a JSON string, so it is parsed a second time.
		JSONObject info = new JSONObject(await("get_app_info").getString("body"));
		assertEquals("Game Center", info.getString("appName"));
		assertEquals(unity.getPackageName(), info.getString("appId"));
		assertEquals("1.0.0", info.getString("version"));
		assertEquals("DANGLE", info.getString("platform"));
		assertEquals(UnityScript.IMEI, info.getString("deviceId"));
		// the start-up report carries the device's ids, so it goes over TLS
		awaitTrue("the start-up report is posted", () -> ShadowLog.getLogsForTag("HttpConnect")
				.stream().anyMatch(item -> item.msg.startsWith("https://gm.example/")));

		// Without clearing the log, await could return the first launch's message at once.
		ShadowLog.clear();
		controller = UnityScript.launch(null);
		// With no device id, the report has no deviceId key at all.
		assertFalse(new JSONObject(await("get_app_info").getString("body")).has("deviceId"));
	}

	@Test
	public void serverListIsFetchedBehindProgress() throws Exception {
		serve(SERVERS, CENTER);
		launch().getServerList();
		// Read right after the call, before any idle, so this is the dialog shown for the fetch.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("加载服务器列表", shadowOf((ProgressDialog) progress).getMessage());
		JSONArray servers = new JSONArray(await("get_server_list_sucess").getString("body"));
		assertEquals("7", servers.getJSONObject(0).getString("sid"));
		// Success must also have dismissed the progress dialog.
		assertFalse(progress.isShowing());
	}

	@Test
	public void newerServerVersionForcesUpdateAndRejectsForeignDownload() throws Exception {
		// 2.0.0 is newer than the installed 1.0.0, so fetching the list asks for an update.
		serve(SERVERS.replace("1.0.0", "2.0.0"), CENTER);
		// The served download is not an APK, so installing it must fail.
		write("update.apk", "not an apk");
		GameCenterActivity unity = launch();
		unity.getServerList();
		awaitAlert("发现新版本").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		AlertDialog failed = awaitAlert("下载新版本失败！");
		assertTrue(server.requests().contains("/update.apk"));
		// The rejected download is not left on external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "_pvz/update.apk").exists());
		// The negative button falls back to the download page in a browser.
		failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the posted work before the started intent is read.
		UnityScript.idle();
		Intent browser = shadowOf(unity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(HOST + "download.html", browser.getDataString());
	}

	@Test
	public void accountLoginAuthenticatesAtTheServersCentre() throws Exception {
		loggedIn();
		// The Downjoy instance was made with the chosen sid as its server sequence number.
		assertEquals("7", Downjoy.getInstance().getServerSeqNum());
		JSONObject auth = new JSONObject(await("auth_sucess").getString("body"));
		// The login URL already has a query, so OS and the device's Android release follow with &.
		assertEquals(HOST + "game?u=1&OS=Android&version=" + Build.VERSION.RELEASE,
				auth.getString("loginurl"));
		assertEquals(HOST, auth.getString("game_base_url"));
		assertEquals("99", auth.getString("game_tongji_id"));
	}

	@Test
	public void loginStatusFollowsLoginAndLogout() throws Exception {
		GameCenterActivity unity = listed(CENTER);
		unity.isLogin();
		// The body is the text false, not a JSON boolean.
		assertEquals("false", await("auth_status").getString("body"));
		unity.login("7");
		UnityScript.playerLogsIn("20001", "token");
		await("auth_sucess");
		unity.isLogin();
		assertEquals("true", await("auth_status").getString("body"));
		unity.loginout();
		unity.isLogin();
		assertEquals("false", await("auth_status").getString("body"));
	}

	@Test
	public void buyOpensPaymentForTheGoodsAmountAndName() throws Exception {
		// Goods id 3 in CENTER is gems with amount 6.5, which becomes the order's money and
		// product name.
		loggedIn().buy("3");
		Downjoy.Order order = Downjoy.getInstance().getLastOrder();
		// A delta of 0 demands exactly 6.5, which a float holds exactly.
		assertEquals(6.5f, order.money, 0f);
		assertEquals("gems", order.productName);
		assertEquals("android", order.extInfo);
	}

	@Test
	public void memberCentreShowsItsErrors() throws Exception {
		loggedIn().enterSocial();
		Downjoy.getInstance().getMemberCenterListener().onError(new Error("closed"));
		awaitAlert("onError:closed");
	}

	@Test
	public void platformAndItsUserIdFromTheLoginAnswer() throws Exception {
		GameCenterActivity unity = loggedIn();
		// Both answers come from the login: the platform is DANGLE, and dj-42 is CENTER's
		// plateform_userid.
		unity.getPlatform();
		assertEquals("DANGLE", await("get_platform_success").getString("body"));
		unity.getPlatformUserId();
		assertEquals("dj-42", await("get_platform_userid_success").getString("body"));
	}

	@Test
	public void goodsListComesFromTheLoginAnswer() throws Exception {
		launch().getGoodsList();
		// Before any login there is no list, so the message comes with no body key.
		assertFalse(await("pay_goods_list").has("body"));
		// Clearing the log makes the next await see only the logged-in answer.
		ShadowLog.clear();
		loggedIn().getGoodsList();
		assertEquals("gems", new JSONArray(await("pay_goods_list").getString("body"))
				.getJSONObject(0).getString("name"));
	}

	@Test
	public void shareOpensThePanelWithTextPictureAndPlatforms() throws Exception {
		File picture = folder.newFile("shot.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A real 4 by 4 PNG, so the panel has a picture to decode from the path.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		launch().share("hello", picture.getPath(), "http://x.example/");
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		// The text and the URL are joined by one space in the panel's title.
		assertEquals("hello http://x.example/", shadowOf(panel).getTitle());
		assertEquals(Arrays.asList("TENCENT", "SINA", "QZONE", "RENREN"),
				Arrays.asList(shadowOf(panel).getItems()));
		// The panel's view is an ImageView holding the picture.
		assertNotNull(((ImageView) shadowOf(panel).getView()).getDrawable());
	}

	@Test
	public void webPageLoadsTheUrlAndCloses() throws Exception {
		GameCenterActivity unity = launch();
		// A refresh of 1 asks the page to skip the cache.
		unity.showWebPage(HOST + "news.html", 1);
		Intent intent = shadowOf(unity).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("refresh", 0));
		// The started intent is replayed into a WebPageActivity, as Android would launch it.
		WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.ixnevio_webview);
		assertEquals(HOST + "news.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
		page.findViewById(R.id.ixnevio_image_exit).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void pauseAndResumeReachDownjoyAfterLogin() throws Exception {
		// Logging in first gives Downjoy the instance that pause and resume reach.
		loggedIn();
		controller.pause();
		assertTrue(Downjoy.getInstance().isPaused());
		controller.resume();
		assertFalse(Downjoy.getInstance().isPaused());
	}

	// ---- server list: failures end in get_server_list_failed with the progress gone

	@Test
	public void serverListFailsOnAnswerThatIsNotJsonOrNoServer() throws Exception {
		// Nothing listens on the port yet, so the fetch fails on the connection.
		GameCenterActivity unity = launch();
		unity.getServerList();
		Dialog progress = ShadowDialog.getLatestDialog();
		await("get_server_list_failed");
		assertFalse(progress.isShowing());

		// An HTML answer does reach the client but is not JSON, and fails the same way.
		serve("<html>busy</html>", CENTER);
		// Clearing the log keeps await from returning the first failure.
		ShadowLog.clear();
		unity.getServerList();
		progress = ShadowDialog.getLatestDialog();
		await("get_server_list_failed");
		// The logged request shows that this failure came after a real answer arrived.
		assertTrue(server.requests().contains("/serverlist.json"));
		assertFalse(progress.isShowing());
	}

	// ---- version rule: the installed version against the server's, numbers compared as numbers

	@Test
	public void onlyANewerServerVersionAsksForUpdate() throws Exception {
		serve(SERVERS, CENTER);
		GameCenterActivity unity = launch();
		// The installed version is set after launch, so the check must read it on each fetch.
		shadowOf(unity.getPackageManager()).getInternalMutablePackageInfo(unity.getPackageName())
				.versionName = "1.9";
		// 1.9 is equal and 1.8.5 is older, since it differs first at 8 against 9, so neither asks
		// for an update.
		for (String older : new String[] {"1.9", "1.8.5"}) {
			write("serverlist.json", SERVERS.replace("1.0.0", older).replace('\'', '"'));
			ShadowLog.clear();
			unity.getServerList();
			await("get_server_list_sucess");
		}
		// 1.10 is newer than 1.9 because segments compare as numbers, 10 against 9, not as text.
		write("serverlist.json", SERVERS.replace("1.0.0", "1.10").replace('\'', '"'));
		unity.getServerList();
		awaitAlert("发现新版本");
	}

	// ---- login

	@Test
	public void centreAnswerWithoutAKeyFailsTheLogin() throws Exception {
		// Renaming game_base_url leaves the centre's answer without that key.
		GameCenterActivity unity = listed(CENTER.replace("'game_base_url'", "'other'"));
		unity.loginEx("7", 0);
		UnityScript.playerLogsIn("20001", "token");
		// optString gives an empty string both for an empty body and for a missing one.
		assertEquals("", await("auth_failed").optString("body"));
	}

	@Test
	public void sidNotInTheListFailsAndPostsNothing() throws Exception {
		GameCenterActivity unity = loggedIn();
		// sid 8 is not in the list, so the login fails without asking any centre. Only the two
		// earlier requests appear.
		unity.loginEx("8", 0);
		UnityScript.playerLogsIn("20001", "token");
		await("auth_failed");
		assertEquals(Arrays.asList("/serverlist.json", "/center.json?memberid=20001&token=token"),
				server.requests());
	}

	@Test
	public void memberIdAndTokenReachTheCentreEncoded() throws Exception {
		// Reserved characters must be percent-encoded: & as %26, + as %2B, / as %2F and = as %3D.
		loggedIn("a&b", "t+k/=");
		// Index 1 is the centre's request, which comes after the server list.
		assertEquals("/center.json?memberid=a%26b&token=t%2Bk%2F%3D", server.requests().get(1));
	}

	// ---- calls before any login

	@Test
	public void buyBeforeLoginAsksForTheGoodsList() throws Exception {
		// Before any login there is no goods list, so buying shows a notice instead of a payment.
		launch().buy("3");
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("系统提示", shadowOf(notice).getTitle());
		assertEquals("没有商品列表信息,请先获取商品列表", shadowOf(notice).getMessage());
	}

	@Test
	public void logoutAndMemberCentreBeforeLoginDoNothing() throws Exception {
		GameCenterActivity unity = launch();
		// Neither call throws before login, and the status stays false.
		unity.loginout();
		unity.enterSocial();
		unity.isLogin();
		assertEquals("false", await("auth_status").getString("body"));
	}

	// ---- share

	@Test
	public void shareWithoutPictureDropsTheEarlierOne() throws Exception {
		GameCenterActivity unity = launch();
		// The first share sets a picture, an empty file. The second gives an empty path and a null
		// URL.
		unity.share("first", folder.newFile("shot.png").getPath(), "");
		unity.share("second", "", null);
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		// With a null URL, the title is the text alone.
		assertEquals("second", shadowOf(panel).getTitle());
		// No view means the earlier picture was not carried over.
		assertNull(shadowOf(panel).getView());
	}
}
