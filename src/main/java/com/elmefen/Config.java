package com.elmefen;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.TextView;

/**
 * SDK-wide settings: the ad server, the SDK version, the saved user agent and the debug log.
 */
public class Config {

	private static boolean DEBUG = true;

	/** The ad server's address; the feed request goes to AD_SERVER + "/adfeed.php". */
	public static String AD_SERVER = "https://adserver.example";

	/** Epoch seconds of the last media login; 0 means none. */
	public static int MediaLoginTimeStamp = 0;

	private static final String PREFS = "pixel_config";
	private static final String URL_LOG_PREFIX = "XML Data URL: ";

	private static TextView debugView;
	private static EditText debugURL;
	private static Handler debugHandler;

	public enum Language {
		ENGLISH, TRADITIONAL_CHINESE, SIMPIFIED_CHINESE
	}

	public static String VERSION() {
		return "4.1.0.8";
	}

	/**
	 * Logs while DEBUG is set; never throws. After initDebug every line is also appended to the
	 * debug view, and a request URL logged with "XML Data URL: " is shown in the URL field.
	 */
	public static void LogDebug(final String tag, final String msg) {
		try {
			if (!DEBUG)
				return;
			Log.d(tag, String.valueOf(msg));
			if (debugHandler != null) {
				final TextView view = debugView;
				final EditText url = debugURL;
				debugHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (view != null)
								view.append(tag + ": " + msg + "\n");
							if (url != null && msg != null && msg.startsWith(URL_LOG_PREFIX))
								url.setText(msg.substring(URL_LOG_PREFIX.length()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void initDebug(TextView textView, EditText editText, Handler handler) {
		debugView = textView;
		debugURL = editText;
		debugHandler = handler;
	}

	/** UI thread: saves the device's default web user agent for the SDK's own requests. */
	public static void setUserAgent(Context context) {
		try {
			String userAgent = WebSettings.getDefaultUserAgent(context);
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putString("userAgent", userAgent).apply();
		} catch (Exception e) {
			LogDebug("Config", "setUserAgent error: " + e);
		}
	}

	/** Any thread: the saved user agent, else the system's http agent. */
	public static String getSavedUserAgent(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(
				"userAgent", System.getProperty("http.agent"));
	}
}
