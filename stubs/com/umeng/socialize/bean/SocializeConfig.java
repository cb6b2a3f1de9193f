/*
 * Small working replacement for the Umeng share SDK's config (the SDK is not served here):
 * which platforms the share panel lists, and in which order.
 */
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.umeng.socialize.sso.TencentWBSsoHandler;

public class SocializeConfig {
	private final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>(
			Arrays.asList(SHARE_MEDIA.values()));
	private final List<SHARE_MEDIA> order = new ArrayList<SHARE_MEDIA>();
	private final List<SHARE_MEDIA> removed = new ArrayList<SHARE_MEDIA>();

	public void setSsoHandler(TencentWBSsoHandler handler) {
	}

	public void setPlatforms(SHARE_MEDIA... medias) {
		platforms.clear();
		platforms.addAll(Arrays.asList(medias));
	}

	public void setPlatformOrder(SHARE_MEDIA... medias) {
		order.clear();
		order.addAll(Arrays.asList(medias));
	}

	public void removePlatform(SHARE_MEDIA... medias) {
		removed.addAll(Arrays.asList(medias));
	}

	/** The platforms set, less the removed ones, those in the set order first. */
	public List<SHARE_MEDIA> getPlatforms() {
		List<SHARE_MEDIA> shown = new ArrayList<SHARE_MEDIA>();
		for (SHARE_MEDIA media : order) {
			if (platforms.contains(media)) {
				shown.add(media);
			}
		}
		for (SHARE_MEDIA media : platforms) {
			if (!shown.contains(media)) {
				shown.add(media);
			}
		}
		shown.removeAll(removed);
		return shown;
	}
}
