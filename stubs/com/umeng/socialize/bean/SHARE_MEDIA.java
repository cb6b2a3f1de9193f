/*
 * Small working replacement for the Umeng share SDK's platforms (the SDK is not served here).
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	TENCENT, SINA, QZONE, RENREN, EMAIL, SMS, WEIXIN, WEIXIN_CIRCLE
}
