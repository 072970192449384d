/*
 * Holds the selfie feature's state between the creative's commands: each init method parses a
 * command URI into preview, capture or share parameters and refreshes the creative's texts. The
 * picture to share is kept in a static field, so every instance sees the last one set until
 * recycleBitmap clears it. SharePhoto uploads it as a multipart POST on a worker thread and
 * reports back on the WebView's UI thread, while saveImagetoGallery stores it and shows a toast.
 */
package com.elmefen.socialmedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.Toast;

import com.elmefen.Commons;
import com.elmefen.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;

/**
 * The selfie mission's state: the parameters of the creative's pmselfie:// commands, the picture
 * to share, its upload and its saving to the gallery.
 */
public class SocialMediaUtil {

	public interface OnSelfieRedirectResponse {
		void onRedirect(String url);

		void onUploading();

		void onFinish(Boolean isFinished);
	}

	/**
	 * Static and shared by every instance; it is sent with each upload and used in gallery titles.
	 */
	public static String bannerid;
	public static String twitter_appkey;
	public static String twitter_appsecret;
	public static String TWITTER_CALLBACK_URL;
	private static Bitmap shareImage;

	// preview: where the camera shows (-1 centres it); capture: the part of the screen kept
	public int camera_x, camera_y, camera_width, camera_height;
	public int crop_x, crop_y, crop_width, crop_height;
	// share: where the picture goes; the server answers with the page to show next
	private String upload_url = "";
	// the creative's own texts; "" means the SDK's text
	public String serviceDisabledPhotoTxt = "", serviceUnavailableTxt = "", loadingTxt = "",
			uploadSuccessTxt = "", uploadFailureTxt = "";

	private OnSelfieRedirectResponse onSelfieRedirectResponse;

	public void setOnSelfieRedirectResponse(OnSelfieRedirectResponse onSelfieRedirectResponse) {
		this.onSelfieRedirectResponse = onSelfieRedirectResponse;
	}

	public void initPreviewParameters(String command) {
		Uri uri = readTexts(command);
		// A missing or empty camera_x or camera_y gives -1, and the sizes default to 0.
		camera_x = intParameter(uri, "camera_x", -1);
		camera_y = intParameter(uri, "camera_y", -1);
		camera_width = intParameter(uri, "camera_width", 0);
		camera_height = intParameter(uri, "camera_height", 0);
	}

	public void initCaptureParameters(String command) {
		Uri uri = readTexts(command);
		crop_x = intParameter(uri, "crop_x", 0);
		crop_y = intParameter(uri, "crop_y", 0);
		crop_width = intParameter(uri, "crop_width", 0);
		crop_height = intParameter(uri, "crop_height", 0);
	}

	public void initShareParameters(String command) {
		Uri uri = readTexts(command);
		upload_url = textParameter(uri, "url");
	}

	private Uri readTexts(String command) {
		// Every command rewrites all five texts, so a command without a given text resets it to ""
		// and the SDK's text is used instead.
		Uri uri = Uri.parse(command);
		serviceDisabledPhotoTxt = textParameter(uri, "serviceDisabledPhotoTxt");
		serviceUnavailableTxt = textParameter(uri, "serviceUnavailableTxt");
		loadingTxt = textParameter(uri, "loadingTxt");
		uploadSuccessTxt = textParameter(uri, "uploadSuccessTxt");
		uploadFailureTxt = textParameter(uri, "uploadFailureTxt");
		return uri;
	}

	private static String textParameter(Uri uri, String name) {
		String value = uri.getQueryParameter(name);
		return value == null ? "" : value;
	}

	private static int intParameter(Uri uri, String name, int missing) {
		String value = uri.getQueryParameter(name);
		// A value that is not a whole number makes parseInt throw NumberFormatException to the
		// caller.
		return value == null || value.equals("") ? missing : Integer.parseInt(value);
	}

	public void setShareImage(Bitmap image) {
		shareImage = image;
	}

	public static void recycleBitmap() {
		if (shareImage != null) {
			// recycle frees the pixels, and the field is cleared so the recycled bitmap is not
			// used again.
			shareImage.recycle();
			shareImage = null;
		}
	}

	public static void onDestroy() {
		recycleBitmap();
	}

	/**
	 * Posts the picture (multipart: bannerid and a JPEG "image") to the command's url off the UI
	 * thread, reports the result on it and, after a good upload, redirects to the URL answered.
	 */
	public void SharePhoto(final Context context, final WebView webview, Commons.Language language) {
		// The listener, picture and URL are read here on the calling thread, so changes made while
		// the upload runs do not affect it. The listener must be set before this is called.
		final OnSelfieRedirectResponse response = onSelfieRedirectResponse;
		final Bitmap image = shareImage;
		final String uploadUrl = upload_url;
		response.onUploading();
		new Thread(new Runnable() {
			public void run() {
				boolean uploaded = false;
				String answer = "";
				try {
					// Adding the time makes it unlikely that the boundary appears in the JPEG
					// bytes.
					String boundary = "----selfie" + System.currentTimeMillis();
					ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
					// A missing picture makes compress throw, and the catch then reports a failed
					// upload.
					image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
					HttpURLConnection conn = Commons.getConnection(context, uploadUrl);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					DataOutputStream out = new DataOutputStream(conn.getOutputStream());
					// Two parts are written: the bannerid field, then the JPEG as the file
					// selfie.jpg. The closing boundary ends with two extra dashes.
					out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"bannerid\"\r\n\r\n"
							+ bannerid + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; "
							+ "filename=\"selfie.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n");
					jpeg.writeTo(out);
					out.writeBytes("\r\n--" + boundary + "--\r\n");
					out.close();
					// Any 2xx status counts as uploaded; for example, 201 / 100 = 2.
					uploaded = conn.getResponseCode() / 100 == 2;
					if (uploaded) {
						// The trimmed body is the URL to redirect to.
						answer = Commons.readText(conn.getInputStream()).trim();
					}
					conn.disconnect();
				} catch (Exception e) {
					Config.LogDebug("SocialMediaUtil", "upload failed: " + e);
				}
				final boolean isFinished = uploaded;
				final String redirectUrl = answer;
				// post runs the result on the UI thread the WebView belongs to.
				webview.post(new Runnable() {
					public void run() {
						response.onFinish(isFinished);
						// An empty answer means no redirect, though onFinish still reports
						// success.
						if (isFinished && !redirectUrl.equals("")) {
							response.onRedirect(redirectUrl);
						}
					}
				});
			}
		}).start();
	}

	public void saveImagetoGallery(Context context, Commons.Language language) {
		String saved = null;
		if (shareImage != null) {
			// insertImage returns the new image's URI as a string, or null if saving failed;
			// without a picture, saved stays null and the failure toast is shown.
			saved = MediaStore.Images.Media.insertImage(context.getContentResolver(), shareImage,
					"selfie_" + bannerid + "_" + System.currentTimeMillis(), null);
		}
		if (saved != null) {
			// The creative's own text is used unless it is empty.
			Toast.makeText(context, uploadSuccessTxt.equals("") ? language.SELFIE_UPLOAD_COMPLETE
					: uploadSuccessTxt, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, uploadFailureTxt.equals("") ? language.SELFIE_UPLOAD_FAIL
					: uploadFailureTxt, Toast.LENGTH_LONG).show();
		}
	}
}
