/*
 * Small working replacement for the Umeng share SDK's service (the SDK is not served here).
 * openShare shows the share panel: a dialog titled with the share text, listing the configured
 * platforms, with the image when one is set. Sending to a platform's own server is not rebuilt.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ImageView;

import java.util.List;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();
	private String shareContent;
	private UMImage shareMedia;

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareMedia(UMImage media) {
		shareMedia = media;
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void openShare(Activity activity, boolean forceLogin) {
		List<SHARE_MEDIA> platforms = config.getPlatforms();
		String[] names = new String[platforms.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = platforms.get(i).name();
		}
		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		ab.setTitle(shareContent);
		ab.setItems(names, null);
		if (shareMedia != null) {
			ImageView image = new ImageView(activity);
			image.setImageBitmap(shareMedia.getBitmap());
			ab.setView(image);
		}
		ab.show();
	}
}
