/*
 * Posts to a URL on a new thread and hands the whole response body, decoded as UTF-8, to a
 * CallBack. post starts the thread and request does the blocking exchange. Any exception is logged
 * under HttpConnect with the URL, and the callback then gets an empty string.
 */
package com.ixnevio.gamecenter.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.ixnevio.sdk.utils.BaseHelper;

public class HttpConnect {
	private static final String TAG = "HttpConnect";
	/**
	 * Used for both the connect and the read, in milliseconds, so each phase waits at most 15
	 * seconds.
	 */
	private static final int TIMEOUT = 15000;

	// 在工作线程中 POST 到 url，把整个应答按 UTF-8 交给 callBack（也在该线程中）；
	// 请求失败时交给它空字符串
	public void post(final String url, final CallBack callBack) {
		new Thread() {

			public void run() {
				String result = "";
				try {
					result = request(url);
				} catch (Exception e) {
					BaseHelper.log(TAG, url + " : " + e);
				}
				// Runs on the worker thread, so a callback that touches views must move to the
				// main thread itself.
				callBack.callBack(result);
			}
		}.start();
	}

	private String request(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int numread;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((numread = is.read(buf)) > 0) {
				out.write(buf, 0, numread);
			}
			is.close();
			return out.toString("UTF-8");
		} finally {
			// Runs even when connecting or reading throws.
			conn.disconnect();
		}
	}
}
