/*
 * Receives the server's answer from HttpConnect.post on the worker thread that made the request.
 */
package com.ixnevio.gamecenter.net;

public interface CallBack {

	// 收到服务器的应答；请求失败时为空字符串
	public void callBack(String result);
}
