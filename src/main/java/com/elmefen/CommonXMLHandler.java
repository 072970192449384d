package com.elmefen;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.util.UUID;

/**
 * Fetches and parses the ad feed of one SID.
 */
public final class CommonXMLHandler extends SimpleBasedHandler<CommonXMLHandler.AdRoot> {

	/** Set by getADID: the user's limit-ad-tracking choice, false when it can't be read. */
	public boolean isLimitAdTrackingEnabled = false;

	public CommonXMLHandler() {
	}

	@Override
	public AdRoot update() throws Exception {
		throw new ParameterNeededException();
	}

	AdRootAndAdjxml<AdRoot> update(Context context, String sid, Bundle userAttributes)
			throws Exception {
		Config.LogDebug("CommonXMLHandler", "XML Data Feed Start");
		AdRootAndAdjxml<AdRoot> result = super.updateByURL(AdRoot.class, context,
				this.getFeedURL(context, sid, userAttributes).toString());
		Config.LogDebug("CommonXMLHandler", "XML Stream Completed result: "
				+ result.getAdrootValue());
		return result;
	}

	/**
	 * The advertising id of the device, or where there is none an id made once and kept.
	 */
	public String getADID(Context context) {
		try {
			AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
			return adInfo.getId();
		} catch (Exception ex) {
			Config.LogDebug("CommonXMLHandler", "no advertising id: " + ex);
		}
		return getSavedID(context);
	}

	private static synchronized String getSavedID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("pixel_adid", Context.MODE_PRIVATE);
		String id = prefs.getString("adid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("adid", id).apply();
		}
		return id;
	}

	/**
	 * The feed request: the ad server's adfeed.php with the SID, the device parameters, the
	 * location and the caller's user attributes.
	 */
	private Uri getFeedURL(Context context, String sid, Bundle userAttributes) {
		Uri.Builder builder = Uri.parse(Config.AD_SERVER + "/adfeed.php").buildUpon();
		builder.appendQueryParameter("sid", sid);
		appendDeviceParameters(context, builder);
		// the caller's location from setSID, else the last known one
		String location = Commons.gpsLocation;
		if (location.equals("") && Commons.SDK_GPSLocation != null)
			location = Commons.SDK_GPSLocation.getLatitude() + ","
					+ Commons.SDK_GPSLocation.getLongitude();
		builder.appendQueryParameter("gpsLocation", location);
		if (userAttributes != null) {
			for (String key : userAttributes.keySet())
				builder.appendQueryParameter(key, userAttributes.getString(key));
		}
		Config.LogDebug("CommonXMLHandler", "XML Data URL: " + builder.toString());
		return builder.build();
	}

	/**
	 * The feed: one banner, its trackers and its expanded content.
	 */
	@Root(name = "adroot", strict = false)
	public static class AdRoot {

		@Element(required = false)
		public Banner banner;

		@Element(required = false)
		public Tracker tracker;

		@Element(required = false)
		public ExpendedContent expended_content;

		@Root(name = "banner", strict = false)
		public static class Banner {

			/** The feed's banner types; unknown stands for any other value. */
			public enum ContentType {
				bannerad, splashad, crazyad, overlayad, videoad, audioad, rewardedvideo, nativevideoad, unknown
			}

			@Element(required = false)
			public int bannerid;

			@Element(required = false)
			public String banner_type;

			@Element(required = false)
			public short banner_width;

			@Element(required = false)
			public short banner_height;

			/** image, html or other */
			@Element(required = false)
			public String banner_content_type;

			@Element(required = false)
			public String banner_content_url;

			@Element(required = false)
			public String banner_content_zip;

			@Element(required = false)
			public boolean isCached;

			@Element(required = false)
			public String user_interaction;

			@Element(required = false)
			public String close_button;

			@Element(required = false)
			public String adalignment;

			@Element(required = false)
			public int mraid;

			@Element(required = false)
			public int autodismiss;

			@Element(required = false)
			public int fc_dura;

			/** The banner_type as a ContentType; a missing or unknown type gives unknown. */
			public ContentType getBannerType() {
				try {
					return ContentType.valueOf(banner_type);
				} catch (Exception ex) {
					return ContentType.unknown;
				}
			}
		}

		@Root(name = "tracker", strict = false)
		public static class Tracker {

			@Element(required = false)
			public String view_tracker_url;

			@Element(required = false)
			public String click_tracker_url;

			@Element(required = false)
			public String viewability_tracker_url;

			@Element(required = false)
			public String activity_tracker_url;

			@Element(required = false)
			public String comscore_url;
		}

		@Root(name = "expended_content", strict = false)
		public static class ExpendedContent {

			@Element(required = false)
			public String expended_content_type;

			@Element(required = false)
			public String expended_content_url;
		}
	}
}
