/*
 * Two static helpers: a debug logger that writes to the Android log only while DEBUG is set, and a
 * builder that turns a Bundle's string values into URL-encoded query pairs.
 */
package com.norsalix.showcase;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

public class Commons {

	private static boolean DEBUG = true;

	public static final void LogDebug(final String tag, final String msg) {
		// Any exception raised while logging is printed here instead of reaching the caller.
		try {
			if (DEBUG) {
				Log.d(tag, msg);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null gives ""; otherwise each pair is prefixed with "&", e.g. "&a=1&b=2", its key and value
	 * URL-encoded.
	 */
	public static final String encodeUrl(final Bundle parameters) {
		if (parameters == null)
			return "";
		final StringBuilder sb = new StringBuilder();
		final Set<String> keys = parameters.keySet();
		for (final String key : keys)
			sb.append("&" + Uri.encode(key) + "=" + Uri.encode(parameters.getString(key)));

		return sb.toString();
	}
}
