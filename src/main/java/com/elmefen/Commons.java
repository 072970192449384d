package com.elmefen;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import com.elmefen.AdControl.OnDialogCreateListener;
import com.elmefen.AdControl.OnPMAdListener;
import com.elmefen.CommonXMLHandler.AdRoot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared SDK state and helpers: texts by language, trackers, the click action, per-SID state,
 * permissions and device facts.
 */
public class Commons {

	public static boolean justPlayVideoBanner = false;
	public static boolean foundReadPhoneState = false;
	public static boolean foundAccessNetworkState = false;

	/** "latitude,longitude" given by the caller with setSID, or "". */
	public static String gpsLocation = "";
	/** The device's last known location when the control was made, or null. */
	public static Location SDK_GPSLocation;

	private static HashMap<String, Integer> orientationBySID = new HashMap<String, Integer>();
	private static HashMap<String, ArrayList<Dialog>> openedDialogsBySID = new HashMap<String, ArrayList<Dialog>>();

	/**
	 * The SDK's texts in one language.
	 */
	public static class Language {
		public String SKIP;
		public String FAILED_OPEN_LINK;
		public String SELFIE_UPLOADING;
		public String SELFIE_UPLOAD_COMPLETE;
		public String SELFIE_UPLOAD_FAIL;
		public String SELFIE_serviceDisabledPhotoTxt;
		public String SELFIE_serviceUnavailableTxt;

		public Language(Config.Language language) {
			if (language == Config.Language.TRADITIONAL_CHINESE) {
				SKIP = "略過";
				FAILED_OPEN_LINK = "無法開啟連結。";
				SELFIE_UPLOADING = "上載中…";
				SELFIE_UPLOAD_COMPLETE = "上載完成。";
				SELFIE_UPLOAD_FAIL = "上載失敗。";
				SELFIE_serviceDisabledPhotoTxt = "未獲授權使用相機。";
				SELFIE_serviceUnavailableTxt = "未獲授權使用儲存空間。";
			} else if (language == Config.Language.SIMPIFIED_CHINESE) {
				SKIP = "跳过";
				FAILED_OPEN_LINK = "无法打开链接。";
				SELFIE_UPLOADING = "上传中…";
				SELFIE_UPLOAD_COMPLETE = "上传完成。";
				SELFIE_UPLOAD_FAIL = "上传失败。";
				SELFIE_serviceDisabledPhotoTxt = "未获授权使用相机。";
				SELFIE_serviceUnavailableTxt = "未获授权使用存储空间。";
			} else {
				SKIP = "Skip";
				FAILED_OPEN_LINK = "Failed to open the link.";
				SELFIE_UPLOADING = "Uploading…";
				SELFIE_UPLOAD_COMPLETE = "Upload complete.";
				SELFIE_UPLOAD_FAIL = "Upload failed.";
				SELFIE_serviceDisabledPhotoTxt = "Camera permission is not granted.";
				SELFIE_serviceUnavailableTxt = "Storage permission is not granted.";
			}
		}
	}

	/**
	 * Fires a tracker with an HTTP GET on a new thread. A null or empty URL is only logged.
	 */
	public static void logAdEvent(final String url, final String label, final Context context) {
		if (url == null || url.trim().equals("")) {
			Config.LogDebug("Commons", label + ": no URL");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = getConnection(context, url.trim());
					Config.LogDebug("Commons", label + " " + conn.getResponseCode() + ": " + url);
				} catch (Exception e) {
					Config.LogDebug("Commons", label + " failed: " + e);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}

	/**
	 * A tap on an ad: fires the click tracker, then opens the expanded content by its type:
	 * "media" plays in a MediaPlayerDialog, "inapp" opens in the SDK's ClassicBrowser and any
	 * other type opens the URL in the device's browser.
	 */
	public static void onAdClick(final Context context, AdRoot adRoot, Language language,
			final OnPMAdListener onPMAdListener,
			OnDialogCreateListener onDialogCreateListener, String adRequestNanoTime) {
		if (adRoot.tracker != null)
			logAdEvent(adRoot.tracker.click_tracker_url, "Click Tracker", context);
		String type = adRoot.expended_content.expended_content_type;
		String url = adRoot.expended_content.expended_content_url;
		Config.LogDebug("Commons", "onAdClick " + type + ": " + url);
		try {
			if ("media".equals(type)) {
				if (MediaPlayerDialog.isShown.get())
					return;
				MediaPlayerDialog.isShown.set(true);
				MediaPlayerDialog playerDialog = new MediaPlayerDialog(context, onDialogCreateListener);
				playerDialog.setMediaPath(url);
				playerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						MediaPlayerDialog.mediaDialog = null;
						MediaPlayerDialog.isShown.set(false);
						if (onPMAdListener != null)
							onPMAdListener.onBrowserClosed();
					}
				});
				playerDialog.startPlay();
				playerDialog.show();
			} else if ("inapp".equals(type)) {
				ClassicBrowser browser = new ClassicBrowser(context, language, adRoot,
						onDialogCreateListener, adRequestNanoTime);
				browser.setOnPMAdListener(onPMAdListener);
				browser.loadUrl(url);
			} else {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		} catch (Exception e) {
			Config.LogDebug("Commons", "onAdClick error: " + e);
			Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
		}
	}

	public static boolean containSID(String sid) {
		return openedDialogsBySID.containsKey(sid);
	}

	public static void setOrientationBySID(String sid, int orientation) {
		orientationBySID.put(sid, orientation);
	}

	/** Throws a NullPointerException when nothing is stored for the SID. */
	public static int getOrientationBySID(String sid) {
		return orientationBySID.get(sid);
	}

	/** Starts an empty list of the SID's opened dialogs (callers pass a new, empty list). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setOpenedDialogsBySID(String sid, ArrayList dialogs) {
		openedDialogsBySID.put(sid, dialogs);
	}

	public static ArrayList<Dialog> getOpenedDialogsBySID(String sid) {
		return openedDialogsBySID.get(sid);
	}

	public static void checkPermission(Context context) {
		foundReadPhoneState = checkGrantedPermission(context, Manifest.permission.READ_PHONE_STATE);
		foundAccessNetworkState = checkGrantedPermission(context,
				Manifest.permission.ACCESS_NETWORK_STATE);
	}

	public static boolean checkGrantedPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isTabletDevice(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static Bitmap getImageBitmap(String base64) {
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static int getSrceenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** The whole stream as UTF-8 text; the stream is closed once read. */
	public static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			text.write(buffer, 0, n);
		}
		in.close();
		return text.toString("UTF-8");
	}

	/** An unopened connection to the URL that sends the saved user agent. */
	public static HttpURLConnection getConnection(Context context, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("User-Agent", Config.getSavedUserAgent(context));
		return conn;
	}
}
