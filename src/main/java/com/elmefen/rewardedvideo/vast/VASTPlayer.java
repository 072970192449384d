/*
 * Loads a VAST ad on a worker thread. read fetches the document, collects impression, tracking,
 * click and media URLs into this object's fields, and follows a wrapper's VASTAdTagURI to the next
 * document, adding to the same fields. The outcome is posted to the listener on the UI thread as
 * vastReady or as vastError with a code. play then publishes this player in the static current and
 * starts VASTActivity, which reads these fields and fires their URLs.
 */
package com.elmefen.rewardedvideo.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.elmefen.Commons;
import com.elmefen.Config;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a VAST document (following wrappers up to MAX_WRAPPERS deep) off the UI thread and plays
 * its media full screen in VASTActivity. Results reach the listener on the UI thread.
 */
public class VASTPlayer {

	public interface VASTPlayerListener {
		void vastReady();

		void vastError(int errorCode);

		void vastClick();

		void vastComplete();

		void vastDismiss();
	}

	// Error codes, as AdControl names them.
	public static final int ERROR_UNKNOWN = 0;
	public static final int ERROR_NO_NETWORK = 1;
	public static final int ERROR_XML_OPEN_OR_READ = 2;
	public static final int ERROR_XML_PARSE = 3;
	public static final int ERROR_POST_VALIDATION = 5;
	public static final int ERROR_EXCEEDED_WRAPPER_LIMIT = 6;
	/**
	 * read is entered with depth 0 for the first document, so up to five wrappers are followed and
	 * a sixth throws the wrapper-limit error.
	 */
	private static final int MAX_WRAPPERS = 5;

	// The player VASTActivity shows.
	static VASTPlayer current;

	final Context context;
	final VASTPlayerListener listener;
	final List<String> impressions = new ArrayList<String>();
	final List<String> clickTrackings = new ArrayList<String>();
	/**
	 * Tracking URLs keyed by event name; VASTActivity removes each event as it fires it.
	 */
	final HashMap<String, List<String>> trackings = new HashMap<String, List<String>>();
	String clickThrough;
	String mediaFile;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public VASTPlayer(Context context, VASTPlayerListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void loadVideoWithUrl(final String url) {
		new Thread(new Runnable() {
			public void run() {
				int error = ERROR_UNKNOWN;
				try {
					read(url, 0);
					// -1 marks success and is not one of the error codes; a document with no
					// MediaFile fails validation. Exceptions other than VASTException leave
					// ERROR_UNKNOWN.
					error = mediaFile == null ? ERROR_POST_VALIDATION : -1;
				} catch (VASTException e) {
					error = e.code;
				} catch (Exception e) {
					Config.LogDebug("VASTPlayer", "load failed: " + e);
				}
				final int errorCode = error;
				handler.post(new Runnable() {
					public void run() {
						if (errorCode == -1) {
							listener.vastReady();
						} else {
							listener.vastError(errorCode);
						}
					}
				});
			}
		}).start();
	}

	public void play() {
		current = this;
		Intent intent = new Intent(context, VASTActivity.class);
		// Starting an activity from a context that is not an activity needs the new-task flag.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private void read(String url, int depth) throws VASTException {
		if (depth > MAX_WRAPPERS) {
			throw new VASTException(ERROR_EXCEEDED_WRAPPER_LIMIT);
		}
		String wrapped = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(fetch(url)));
			// Only start tags matter. nextText reads an element's text and moves to its end tag,
			// and the loop continues from there.
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("Impression")) {
					impressions.add(parser.nextText().trim());
				} else if (name.equals("Tracking")) {
					String type = parser.getAttributeValue(null, "event");
					// Tracking elements with the same event, whether in one document or across
					// wrappers, add to one list.
					if (!trackings.containsKey(type)) {
						trackings.put(type, new ArrayList<String>());
					}
					trackings.get(type).add(parser.nextText().trim());
				} else if (name.equals("ClickThrough")) {
					// A later ClickThrough replaces an earlier one, while the first MediaFile
					// found is kept.
					clickThrough = parser.nextText().trim();
				} else if (name.equals("ClickTracking")) {
					clickTrackings.add(parser.nextText().trim());
				} else if (name.equals("MediaFile") && mediaFile == null) {
					mediaFile = parser.nextText().trim();
				} else if (name.equals("VASTAdTagURI")) {
					// If several appear, the last one is followed.
					wrapped = parser.nextText().trim();
				}
			}
		} catch (VASTException e) {
			// Errors from fetch keep their own code; anything else raised while parsing becomes
			// ERROR_XML_PARSE.
			throw e;
		} catch (Exception e) {
			Config.LogDebug("VASTPlayer", "parse failed: " + e);
			throw new VASTException(ERROR_XML_PARSE);
		}
		if (wrapped != null) {
			// The wrapped document is read after this one, into the same fields.
			read(wrapped, depth + 1);
		}
	}

	private String fetch(String url) throws VASTException {
		HttpURLConnection conn;
		try {
			conn = Commons.getConnection(context, url);
			// Any status other than 200 is a read error; this VASTException is not an IOException,
			// so it passes the catch below.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new VASTException(ERROR_XML_OPEN_OR_READ);
			}
		} catch (IOException e) {
			Config.LogDebug("VASTPlayer", "no network: " + e);
			// Failing to connect or to get a status counts as no network.
			throw new VASTException(ERROR_NO_NETWORK);
		}
		try {
			return Commons.readText(conn.getInputStream());
		} catch (IOException e) {
			throw new VASTException(ERROR_XML_OPEN_OR_READ);
		} finally {
			// Disconnects whether or not the body was read.
			conn.disconnect();
		}
	}

	private static class VASTException extends Exception {
		final int code;

		VASTException(int code) {
			this.code = code;
		}
	}
}
