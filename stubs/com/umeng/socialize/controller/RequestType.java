/*
 * Small working replacement for the Umeng share SDK's request type (the SDK is not served here).
 */
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
