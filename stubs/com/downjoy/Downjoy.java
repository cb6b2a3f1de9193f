/*
 * Stand-in for the Downjoy SDK (the platform's sign-in, payment and member centre are not
 * rebuilt here). Nothing is shown to a player: the open login dialog keeps its listener, so that
 * whoever plays the player completes it through onLoginSuccess or fails it through onLoginError;
 * a payment keeps its order and answers unpaid; the member centre keeps its listener while open.
 */
package com.downjoy;

import android.app.Activity;
import android.content.Context;

public class Downjoy {

	/** The order handed to the last payment dialog. */
	public static class Order {
		public final float money;
		public final String productName;
		public final String extInfo;

		Order(float money, String productName, String extInfo) {
			this.money = money;
			this.productName = productName;
			this.extInfo = extInfo;
		}
	}

	private static Downjoy instance;

	private final String serverSeqNum;
	private CallbackListener loginListener;
	private CallbackListener memberCenterListener;
	private Order lastOrder;
	private boolean paused;

	private Downjoy(String serverSeqNum) {
		this.serverSeqNum = serverSeqNum;
	}

	public static Downjoy getInstance(Context context, String merchantId,
			String appId, String serverSeqNum, String appKey) {
		instance = new Downjoy(serverSeqNum);
		return instance;
	}

	/** The instance made by the last getInstance call, or null before any. */
	public static Downjoy getInstance() {
		return instance;
	}

	public void showDownjoyIconAfterLogined(boolean show) {
	}

	public void openLoginDialog(Context context, CallbackListener listener) {
		loginListener = listener;
	}

	public void logout(Context context, CallbackListener listener) {
		loginListener = null;
		listener.onLogoutSuccess();
	}

	public void openPaymentDialog(Activity activity, float money,
			String productName, String extInfo, CallbackListener listener) {
		lastOrder = new Order(money, productName, extInfo);
		listener.onPaymentError(new DownjoyError(-1, "not paid"), null);
	}

	public void openMemberCenterDialog(Context context,
			CallbackListener listener) {
		memberCenterListener = listener;
	}

	public void resume(Activity activity) {
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	public String getServerSeqNum() {
		return serverSeqNum;
	}

	/** The listener of the open login dialog, or null when none is open. */
	public CallbackListener getLoginListener() {
		return loginListener;
	}

	/** The listener of the open member centre, or null when it is not open. */
	public CallbackListener getMemberCenterListener() {
		return memberCenterListener;
	}

	public Order getLastOrder() {
		return lastOrder;
	}

	public boolean isPaused() {
		return paused;
	}
}
