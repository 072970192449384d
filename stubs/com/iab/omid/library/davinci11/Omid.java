// Stand-in for IAB Open Measurement SDK (com.iab.omid.library.davinci11.Omid): activation by API version.
package com.iab.omid.library.davinci11;

import android.content.Context;

public final class Omid {
	private static final String VERSION = "1.3.0-davinci11";

	public static String getVersion() {
		return VERSION;
	}

	// Activates when the caller's API version is this library's.
	public static boolean activateWithOmidApiVersion(String omidApiVersion, Context context) {
		return VERSION.equals(omidApiVersion);
	}
}
