/*
 * Fetches an XML feed over HTTP, replaces ad-ID macros in the text, and parses the result with the
 * Simple XML Persister into a class the caller chooses. It returns the parsed object together with
 * the substituted text. Subclasses build a feed URL, adding device parameters through
 * appendDeviceParameters, and then call updateByURL. That method reads the whole response, runs
 * adIDReplacementMacro, stores the output in the static adjxmlFile and passes it to
 * updateByInputStream. Both update methods lock the handler instance, but adjxmlFile is shared by
 * every handler, so getAdjxmlfile returns whatever the latest fetch by any handler stored.
 */
package com.elmefen;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses implement update(). Those that need arguments throw ParameterNeededException from it
 * and offer an overload instead.
 */
abstract class SimpleBasedHandler<E> {
	/**
	 * Holds the macro-substituted text of the last feed read by updateByURL. It is static, so
	 * every subclass and instance shares it, and it stays empty until a fetch reaches the
	 * substitution step.
	 */
	static String adjxmlFile = "";

	public abstract E update() throws Exception;

	@SuppressWarnings("serial")
	public static class ParameterNeededException extends Exception {
		public ParameterNeededException() {
			super("Parameter needed, please use update(parm...) instead.");
		}
	}

	/**
	 * Joins the response lines with no separator, so line breaks in the feed are gone before
	 * parsing. Any failure is logged and rethrown, and the connection is disconnected on both
	 * paths.
	 */
	protected final synchronized AdRootAndAdjxml<E> updateByURL(
			Class<? extends E> parseClass, Context context, String feedURL)
			throws Exception {
		HttpURLConnection conn = null;
		try {
			conn = Commons.getConnection(context, feedURL);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String line;
			String result = "";
			while ((line = in.readLine()) != null) {
				result += line;
			}
			// The stored text is the substituted one, so getAdjxmlfile and the parsed object both
			// see macro values rather than placeholders.
			adjxmlFile = adIDReplacementMacro(context, result);
			return updateByInputStream(parseClass, context, adjxmlFile);
		} catch (Exception ex) {
			Config.LogDebug("SimpleBasedHandler",
					"XML Empty or Format not Correct: " + ex);
			throw ex;
		} finally {
			if (conn != null)
				conn.disconnect();
			Config.LogDebug("SimpleBasedHandler", "Connection Disconnected");
		}
	}

	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, two per byte, from the
	 * default-charset bytes of the input. If the digest cannot be computed, the input comes back
	 * unchanged.
	 */
	private String md5Hash(String input_string) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest
					.getInstance("MD5");
			md.update(input_string.getBytes());
			byte byteData[] = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0, len = byteData.length; i < len; i++) {
				// Masking with 0xff maps the signed byte to 0–255, so -1 prints as ff instead of a
				// sign-extended value.
				hexString.append(String.format("%02x", byteData[i] & 0xff));
			}

			return hexString.toString();
		} catch (Exception ex) {
			return input_string;
		}
	}

	/**
	 * Same contract as md5Hash, but with SHA-1, which gives 40 hex characters.
	 */
	private String sha1Hash(String input_string) {
		StringBuffer hexString = new StringBuffer();
		try {
			byte[] byteData = java.security.MessageDigest.getInstance("SHA1")
					.digest(input_string.getBytes());

			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to
				// leave a zero-padded pair: byte 0x0a becomes 0x10a, then "10a", then "0a".
				hexString.append(Integer.toString((byteData[i] & 0xff) + 0x100,
						16).substring(1));
			}
		} catch (Exception ex) {
			return input_string;
		}
		return hexString.toString();
	}

	/**
	 * Replaces each %25NAME%25 placeholder, the URL-encoded form of %NAME%, with the macroMap
	 * value for NAME. Names with no entry are left as written. The values go through
	 * appendReplacement, which treats $ and \ in them as group references and escapes.
	 */
	protected String adIDReplacementMacro(Context context, String inputString) {
		CommonXMLHandler commonXmlHandler = new CommonXMLHandler();

		final String adID = commonXmlHandler.getADID(context);
		final boolean optOut = commonXmlHandler.isLimitAdTrackingEnabled;
		Log.d("macro", "opt out: " + optOut);
		// Whole seconds since the epoch; integer division drops the milliseconds, so 1234567 ms
		// gives 1234.
		final long unixTime = System.currentTimeMillis() / 1000L;
		@SuppressWarnings("serial")
		final Map<String, String> macroMap = new HashMap<String, String>() {
			{
				put("AID", adID);
				put("AID_SHA1", sha1Hash(adID));
				put("AID_MD5", md5Hash(adID));
				put("TS_CLIENT", unixTime + "");
				put("OPT_OUT", optOut + "");
				put("DEVICE_ID", adID);
				put("DEVICE_ID_SHA1", sha1Hash(adID));
				put("DEVICE_ID_MD5", md5Hash(adID));
			}
		};
		StringBuffer sb = new StringBuffer();

		try {
			// The reluctant .+? stops at the nearest %25, so "%25AID%25x%25TS_CLIENT%25" yields
			// AID and TS_CLIENT as two separate matches.
			Pattern pattern = Pattern.compile("%25(.+?)%25");
			Matcher matcher = pattern.matcher(inputString);
			while (matcher.find()) {
				Log.d("macro", "found: " + matcher.group(1));
				String replaceWith = macroMap.get(matcher.group(1));
				// With no mapping, nothing is appended here, and the placeholder is copied
				// verbatim by the next appendReplacement or by appendTail.
				if (replaceWith != null) {
					matcher.appendReplacement(sb, replaceWith);
				}
			}
			matcher.appendTail(sb);
		} catch (Exception e) {

		}
		return sb.toString();
	}

	protected static String getAdjxmlfile() {
		return adjxmlFile;
	}

	/**
	 * Reads with strict set to false, so XML content that the target class does not map is ignored
	 * rather than rejected. The result pairs the given text with the parsed object.
	 */
	protected final synchronized AdRootAndAdjxml updateByInputStream(
			Class<? extends E> parseClass, Context context, String input)
			throws Exception {

		Serializer serializer = new Persister();
		return new AdRootAndAdjxml<E>(input, serializer.read(parseClass,
				input, false));
	}

	/**
	 * Adds the device parameters that every feed request carries: SDK version, platform, OS
	 * version, device model, screen size, time stamp, device ID (else a MAC address) and carrier.
	 */
	protected static void appendDeviceParameters(Context context, Uri.Builder builder) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		builder.appendQueryParameter("banner_sdk", "4.1");
		builder.appendQueryParameter("platform", "Android");
		builder.appendQueryParameter("osversion", Build.VERSION.RELEASE);
		builder.appendQueryParameter("deviceModel", String.format("%s(%s) %s",
				Build.BRAND, Build.MANUFACTURER, Build.MODEL));
		builder.appendQueryParameter("screensize", String.format("%dx%d",
				display.getWidth(), display.getHeight()));
		// Local time as fourteen digits, in the device's default time zone.
		builder.appendQueryParameter("ts", new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date()));
		String uuid = "";
		String carrierName = "";
		// The device ID and carrier name are read only when Commons.foundReadPhoneState is set;
		// otherwise both stay empty.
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
			// An ID made only of zeros, such as 000000000000000, also counts as unusable, because
			// replaceAll leaves an empty string. eth0 is tried only when wlan0 gives an empty
			// result.
			uuid = getMACAddress("wlan0");
			if (uuid.equals(""))
				uuid = getMACAddress("eth0");
		}
		builder.appendQueryParameter("uuid", uuid);
		builder.appendQueryParameter("carrierName", carrierName);
	}

	/**
	 * Walks all interfaces and keeps the last one that matches interfaceName case-insensitively
	 * (any interface when the name is null) and has a hardware address. Returns colon-separated
	 * lowercase hex, for example "0a:1b:2c:3d:4e:5f", "" when nothing matches, or
	 * "getMACAddressError" on any exception.
	 */
	public static String getMACAddress(String interfaceName) {
		try {
			String address = "";
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName))
						continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					continue;
				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				address = buf.toString().toLowerCase();
			}
			return address;
		} catch (Exception ex) {
			return "getMACAddressError";
		} // for now eat exceptions
	}
}
