package com.ixnevio.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.downjoy.Downjoy;
import com.ixnevio.Plants_vs_Zombies_Online.R;
import com.ixnevio.sdk.activity.WebPageActivity;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Android (Robolectric) launches GameCenterActivity and this example does Unity's part,
 * calling it as the game's script would, with the game server stand-in serving
 * stubs/gameserver/data. Run with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		// The path is relative, so the run has to start in the project directory.
		GameServer server = UnityScript.startServer(new File("stubs/gameserver/data"));
		try {
			GameCenterActivity unity = UnityScript.launch().get();
			// The launch's own report arrives before any other call is made.
			UnityScript.await("get_app_info");

			unity.getServerList();
			JSONArray servers = new JSONArray(UnityScript.await("get_server_list_sucess")
					.getString("body"));
			// The first listed server is used, whatever its sid.
			String sid = servers.getJSONObject(0).getString("sid");

			unity.loginEx(sid, 0);
			// The token holds +, /, = and &, which must reach the centre percent-encoded.
			UnityScript.playerLogsIn("20001", "token+/=&1");
			UnityScript.await("auth_sucess");

			unity.isLogin();
			unity.getPlatform();
			unity.getPlatformUserId();
			unity.getGoodsList();
			JSONArray goods = new JSONArray(UnityScript.await("pay_goods_list").getString("body"));
			unity.buy(goods.getJSONObject(goods.length() - 1).getString("id"));
			Downjoy.Order order = Downjoy.getInstance().getLastOrder();

			File picture = File.createTempFile("share", ".png");
			// The picture is removed when the JVM exits.
			picture.deleteOnExit();
			FileOutputStream out = new FileOutputStream(picture);
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			unity.share("I grew a garden!", picture.getPath(), "http://127.0.0.1:18080/");
			AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();

			unity.showWebPage("http://127.0.0.1:18080/game.html", 0);
			Intent page = shadowOf(unity).getNextStartedActivity();
			WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, page)
					.setup().get();
			WebView webView = (WebView) web.findViewById(R.id.ixnevio_webview);

			unity.enterSocial();
			// Read before logout, while the member centre's listener is still held.
			boolean memberCentreOpen = Downjoy.getInstance().getMemberCenterListener() != null;
			unity.loginout();
			unity.isLogin();
			// Runs the posted work so that the last answers are logged before printing.
			UnityScript.idle();

			System.out.println("== what Unity's script received");
			for (JSONObject message : UnityScript.received()) {
				System.out.println(message);
			}
			System.out.println("== the payment order that reached Downjoy");
			System.out.println("money=" + order.money + " product=" + order.productName
					+ " extInfo=" + order.extInfo);
			System.out.println("== the share panel");
			System.out.println("text: " + shadowOf(panel).getTitle());
			System.out.println("platforms: " + Arrays.toString(shadowOf(panel).getItems()));
			System.out.println("picture: " + (shadowOf(panel).getView() != null));
			System.out.println("== the web page");
			System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
			System.out.println("== the member centre");
			System.out.println("open: " + memberCentreOpen);
			System.out.println("== the game server's requests");
			for (String request : server.requests()) {
				System.out.println(request);
			}
		} finally {
			// Stopped in finally, so the port is freed even when a step throws.
			server.stop();
		}
	}
}
