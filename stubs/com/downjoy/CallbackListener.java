/*
 * Stand-in for the Downjoy SDK's listener (the platform's sign-in, payment and member centre
 * are not rebuilt here). Every answer is empty; callers override the ones they need.
 */
package com.downjoy;

import android.os.Bundle;

public class CallbackListener {

	public void onLoginSuccess(Bundle bundle) {
	}

	public void onLoginError(DownjoyError error) {
	}

	public void onError(Error error) {
	}

	public void onLogoutSuccess() {
	}

	public void onLogoutError(DownjoyError error) {
	}

	public void onPaymentSuccess(String orderId) {
	}

	public void onPaymentError(DownjoyError error, String orderId) {
	}
}
