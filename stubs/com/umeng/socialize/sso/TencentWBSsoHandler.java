/*
 * Small working replacement for the Umeng share SDK's Tencent Weibo sign-on handler (the SDK is
 * not served here). Signing on to the platform's own server is not rebuilt.
 */
package com.umeng.socialize.sso;

public class TencentWBSsoHandler {
}
