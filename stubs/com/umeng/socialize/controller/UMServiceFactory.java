/*
 * Small working replacement for the Umeng share SDK's factory (the SDK is not served here).
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor,
			RequestType type) {
		return new UMSocialService();
	}
}
