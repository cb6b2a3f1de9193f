/*
 * Shows one web page inside the app with a close button. The intent's url extra is loaded, and a
 * non-zero refresh extra makes the page skip the cache.
 */
package com.ixnevio.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnevio.Plants_vs_Zombies_Online.R;

public class WebPageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ixnevio_web_view);
		WebView webView = (WebView) findViewById(R.id.ixnevio_webview);
		// 页面中的链接仍在本页打开
		webView.setWebViewClient(new WebViewClient());
		// A missing refresh extra reads as 0 and keeps the default cache mode.
		if (getIntent().getIntExtra("refresh", 0) != 0) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		// The url extra is loaded as given.
		webView.loadUrl(getIntent().getStringExtra("url"));
		findViewById(R.id.ixnevio_image_exit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the exit image closes the page and returns to the activity that
						// opened it.
						finish();
					}
				});
	}
}
