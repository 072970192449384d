package com.elmefen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class ZipfilelistXMLHandler extends
		SimpleBasedHandler<ZipfilelistXMLHandler.PcRoot> {

	@Override
	public PcRoot update() throws Exception {
		throw new ParameterNeededException();
	}

	PcRoot update(Context context, String sids) throws Exception {
		Config.LogDebug("zipfilelistXMLHandler", "XML Data Feed Start");
		PcRoot result = (PcRoot) super.updateByURL(PcRoot.class, context,
				this.getFeedURL(context, sids).toString()).getAdrootValue();
		Config.LogDebug("zipfilelistXMLHandler", "XML Stream Completed resulte: "
				+ result.toString());
		return result;
	}

	@Root(name = "zips", strict = false)
	static final class PcRoot implements Serializable {

		@ElementList(name = "zip", inline = true, required = false, type = ZIP.class)
		ArrayList<ZIP> zips;

		public ArrayList<ZIP> getZips() {
			return zips;
		}

	}

	@Root(name = "zip", strict = true)
	static final class ZIP {
		@Text(required = false)
		String value;

		public String getValue() {
			return value;
		}

	};

	/**
	 * Construct the correct URL from the input
	 * 
	 * @return URI that can be fetched to get the XML data feed
	 */
	private Uri getFeedURL(Context context, String sids) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Uri.Builder builder = Uri.parse("http://adserver.example/precache.php")
				.buildUpon();
		builder.appendQueryParameter("sids", sids);
		builder.appendQueryParameter("banner_sdk", "4.1");
		builder.appendQueryParameter("platform", "Android");
		builder.appendQueryParameter("osversion", Build.VERSION.RELEASE);
		builder.appendQueryParameter("deviceModel", String.format("%s(%s) %s",
				Build.BRAND, Build.MANUFACTURER, Build.MODEL));
		builder.appendQueryParameter("screensize", String.format("%dx%d",
				display.getWidth(), display.getHeight()));
		builder.appendQueryParameter("ts", new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date()));
		String uuid = "";
		String carrierName = "";
		if (Commons.foundReadPhoneState) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				uuid = (telephonyManager.getDeviceId() == null) ? ""
						: telephonyManager.getDeviceId();
				carrierName = telephonyManager.getNetworkOperatorName();
			} catch (Exception ex) {
				Config.LogDebug("permission", "error: " + ex);
			}
		}
		// without a usable device ID, fall back to the wlan0 or eth0 MAC
		// address
		if (uuid.replaceAll("0", "").equals("")
				|| (uuid.equals("null") && Commons.foundAccessNetworkState)) {
			uuid = getMACAddress("wlan0");
			if (uuid.equals(""))
				uuid = getMACAddress("eth0");
		}
		builder.appendQueryParameter("uuid", uuid);
		builder.appendQueryParameter("carrierName", carrierName);
		Config.LogDebug("zipfilelistXMLHandler", "XML Data URL: "
				+ builder.toString());
		return builder.build();
	}

	/**
	 * Request permission READ_PHONE_STATE
	 */
	private void requestPhoneStatePermission(Context context) {
		try {
			Activity thisActivity = (Activity) context;
			if (android.os.Build.VERSION.SDK_INT >= 23)
				thisActivity.requestPermissions(new String[] {
						Manifest.permission.READ_PHONE_STATE }, 1);
		} catch (Exception ex) {
			Config.LogDebug("permission", "problem requesting permission: " + ex);
		}
	}
}
