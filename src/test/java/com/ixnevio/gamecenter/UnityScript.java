package com.ixnevio.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.downjoy.Downjoy;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays the parts of the phone, the player and Unity's script around GameCenterActivity. */
class UnityScript {
	/** The port of the manifest's SERVER_LIST. */
	static final int PORT = 18080;
	/**
	 * Reported as deviceId in get_app_info.
	 */
	static final String IMEI = "865432010123456";

	/** Starts the game server stand-in on the SERVER_LIST port, serving folder. */
	static GameServer startServer(File folder) throws Exception {
		GameServer server = new GameServer(PORT, folder);
		server.start();
		return server;
	}

	static ActivityController<GameCenterActivity> launch() {
		return launch(IMEI);
	}

	/** Grants the phone state, gives the device its id (null: none) and launches the activity as Android does. */
	static ActivityController<GameCenterActivity> launch(String deviceId) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId(deviceId);
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(GameCenterActivity.class).setup();
	}

	/** Completes the open Downjoy login dialog as the player. */
	static void playerLogsIn(String memberId, String token) {
		Bundle bundle = new Bundle();
		bundle.putString("dj_mid", memberId);
		bundle.putString("dj_username", "player");
		bundle.putString("dj_nickname", "Player");
		bundle.putString("dj_token", token);
		// Throws NullPointerException when no login dialog is open, so call it only after login or
		// loginEx.
		Downjoy.getInstance().getLoginListener().onLoginSuccess(bundle);
	}

	/** What Unity's script received, oldest first, each as {"head", "body"}. */
	static List<JSONObject> received() throws Exception {
		List<JSONObject> messages = new ArrayList<JSONObject>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			// Each entry is a prefix, one space, then the JSON; a message without a space is
			// parsed whole.
			messages.add(new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1)));
		}
		return messages;
	}

	/** Runs the main thread until Unity's script has received a message with head; the newest. */
	static JSONObject await(final String head) throws Exception {
		// An array, since the lambda cannot assign a local.
		final JSONObject[] found = new JSONObject[1];
		awaitTrue("Unity received " + head, () -> {
			for (JSONObject message : received()) {
				// Keeps scanning, so the newest match wins; older ones stay until ShadowLog.clear.
				if (head.equals(message.getString("head"))) {
					found[0] = message;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs the main thread until condition holds, for 20 seconds at most. */
	static void awaitTrue(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms and gives up after 20 s, running the main looper before each check.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting until " + what);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
