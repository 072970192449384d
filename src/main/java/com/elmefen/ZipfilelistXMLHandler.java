/*
 * Fetches the list of zip entries for the given sids and parses it into PcRoot. The no-argument
 * update always throws ParameterNeededException, so callers use update(context, sids). That method
 * builds the URL with getFeedURL and leaves fetching, macro substitution and parsing to
 * updateByURL.
 */
package com.elmefen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import java.io.Serializable;
import java.util.ArrayList;

public final class ZipfilelistXMLHandler extends
		SimpleBasedHandler<ZipfilelistXMLHandler.PcRoot> {

	@Override
	public PcRoot update() throws Exception {
		throw new ParameterNeededException();
	}

	/**
	 * Returns only the parsed root; the substituted feed text stays in the shared adjxmlFile.
	 */
	PcRoot update(Context context, String sids) throws Exception {
		Config.LogDebug("zipfilelistXMLHandler", "XML Data Feed Start");
		PcRoot result = super.updateByURL(PcRoot.class, context,
				this.getFeedURL(context, sids).toString()).getAdrootValue();
		Config.LogDebug("zipfilelistXMLHandler", "XML Stream Completed resulte: "
				+ result.toString());
		return result;
	}

	@Root(name = "zips", strict = false)
	static final class PcRoot implements Serializable {

		/**
		 * Each zip element directly under zips becomes a ZIP. Because the list is not required, a
		 * feed with no zip elements leaves zips null rather than empty.
		 */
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
		// sids is appended before the device parameters, so it comes first in the query string.
		Uri.Builder builder = Uri.parse("https://adserver.example/precache.php")
				.buildUpon();
		builder.appendQueryParameter("sids", sids);
		appendDeviceParameters(context, builder);
		Config.LogDebug("zipfilelistXMLHandler", "XML Data URL: "
				+ builder.toString());
		return builder.build();
	}

	/**
	 * Request permission READ_PHONE_STATE
	 */
	private void requestPhoneStatePermission(Context context) {
		// Only an Activity context can make the request; any other context throws a
		// ClassCastException, which is logged. Below Android M nothing is requested, and the
		// request code is 1.
		try {
			Activity thisActivity = (Activity) context;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				thisActivity.requestPermissions(new String[] {
						Manifest.permission.READ_PHONE_STATE }, 1);
		} catch (Exception ex) {
			Config.LogDebug("permission", "problem requesting permission: " + ex);
		}
	}
}
