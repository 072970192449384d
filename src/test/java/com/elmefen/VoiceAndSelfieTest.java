package com.elmefen;

import static com.elmefen.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elmefen.camera.CameraPreview;
import com.elmefen.socialmedia.SocialMediaUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

/**
 * S11, S12: the creative's voice-click and selfie commands inside a crazy ad. A phone-sized screen:
 * the selfie creative (320x480) crops its whole page, which Robolectric's default 320x470 cuts.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowPageLoadWebView.class, qualifiers = "w360dp-h640dp")
public class VoiceAndSelfieTest {
	private AdServer server;
	private Application app;
	private AdControl adControl;
	/**
	 * Set by openCrazyAd and read by send, web and container, so openCrazyAd must run before any
	 * command in a test.
	 */
	private FullScreenBrowser ad;

	@Before
	public void setUp() {
		server = AdServer.start();
		Config.AD_SERVER = server.url();
		app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		adControl = new AdControl(activity, false);
		activity.setContentView(adControl);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void voiceClickSpeaksListensReturnsWhatWasHeardAndReportsTheDevice() throws Exception {
		// Grants the microphone permission and feature and makes both service intents resolve, as
		// on a device with speech services.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		offerService(RecognitionService.SERVICE_INTERFACE);
		offerService(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		openCrazyAd("1014");

		send("pmvoiceclick://speak?phrase=hello");
		assertEquals("hello", ((ShadowTextToSpeech) Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())).getLastSpokenText());

		send("pmvoiceclick://listen");
		Bundle heard = new Bundle();
		// The latest recognizer is given one result, "hello", as a device's recognizer would
		// deliver it.
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(List.of("hello")));
		((ShadowSpeechRecognizer) Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())).triggerOnResults(heard);
		// Other scripts may follow on the main thread; the result is looked for among the loads.
		String result = "javascript:voiceclickReturn(\"hello\")";
		// Runs main looper tasks one at a time until the expected script is the last load, the
		// looper is idle, or 500 tasks have run; stopping at the match keeps later scripts from
		// replacing the last loaded URL.
		for (int i = 0; i < 500 && !result.equals(web().getLastLoadedUrl()) && !shadowOf(Looper.getMainLooper()).isIdle(); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(result, web().getLastLoadedUrl());

		send("pmvoiceclick://check");
		// No looper step is needed here: the check's answer is the last load as soon as send
		// returns.
		assertEquals("javascript:voiceclickCheck(0)", web().getLastLoadedUrl());
	}

	@Test
	public void selfieMissionPreviewsCapturesCropsSharesSavesAndRetries() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Registers a front-facing camera under id 1, which the preview must choose and open.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		openCrazyAd("1015");
		// Page values are in a 320-wide frame: on a 360-pixel-wide screen the scale is 1.125, so
		// camera_y 60 becomes (int) 67.5 = 67 and width 240 becomes 270.
		float scale = app.getResources().getDisplayMetrics().widthPixels / 320f;

		// camera_x=-1 asks for a horizontally centred preview, as the CENTER_HORIZONTAL rule
		// checked below shows.
		send("pmselfie://preview?camera_x=-1&camera_y=60&camera_width=240&camera_height=320");
		Camera camera = startedPreview();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) container().getLayoutParams();
		assertEquals((int) (60 * scale), at.topMargin);
		assertEquals((int) (240 * scale), at.width);
		assertEquals(RelativeLayout.TRUE, at.getRules()[RelativeLayout.CENTER_HORIZONTAL]);

		send("pmselfie://capture?crop_x=0&crop_y=0&crop_width=320&crop_height=480");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Delivers one preview frame of width * height * 3 / 2 bytes, the size of a
		// 12-bit-per-pixel YUV frame; idling then runs the capture's main-thread work.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		idle();
		assertTrue(shadowOf(camera).isReleased());
		// The captured, cropped bitmap is read from SocialMediaUtil's private static shareImage; a
		// 320x480 crop covers the whole scaled page.
		Bitmap shared = ReflectionHelpers.getStaticField(SocialMediaUtil.class, "shareImage");
		assertEquals((int) (320 * scale), shared.getWidth());
		assertEquals((int) (480 * scale), shared.getHeight());

		// The upload URL is percent-encoded, so it travels as a single query value pointing at
		// /share?sid=1015 on the local server.
		send("pmselfie://share?url=" + server.url() + "%2Fshare%3Fsid%3D1015&loadingTxt=Uploading&uploadSuccessTxt=Shared");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Uploading", shadowOf(progress).getMessage());
		// the answer reaches the UI thread; the page it names is loaded (its own load then runs a script)
		String page = server.url() + "/shared/1.jpg";
		// The server's answer arrives from another thread, so the loop sleeps while the looper is
		// idle and otherwise runs one task. It stops as soon as the shared page is the last load,
		// before that page's own script replaces it.
		for (int i = 0; i < 500 && !page.equals(web().getLastLoadedUrl()); i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(page, web().getLastLoadedUrl());
		// that page serves the uploaded picture: a JPEG of the crop's size
		URLConnection upload = new URL(page).openConnection();
		assertEquals("image/jpeg", upload.getContentType());
		Bitmap uploaded = BitmapFactory.decodeStream(upload.getInputStream());
		assertEquals(shared.getWidth(), uploaded.getWidth());
		assertEquals(shared.getHeight(), uploaded.getHeight());
		assertEquals("Shared", shadowOf(progress).getMessage());
		// The progress dialog is dismissed by a delayed task, which advancing the clock 500 ms
		// lets run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(progress.isShowing());
		// The server logs the upload with its byte count after "#"; the pattern requires a count
		// above zero with no leading zero.
		assertTrue(server.hits().stream().anyMatch(h -> h.matches("/share\\?sid=1015#bytes=[1-9][0-9]*")));

		// the device's gallery takes the new image's file (the first insert gets id 1)
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
		send("pmselfie://save?uploadSuccessTxt=Saved");
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
		// The stream is registered before the save, so the image's bytes written by the save land
		// in gallery.
		assertTrue(gallery.size() > 0);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		send("pmselfie://retry?camera_x=-1&camera_y=60&camera_width=240&camera_height=320");
		Camera retried = startedPreview();
		// Retry opens a new camera instead of reusing the one released after the first capture.
		assertNotSame(camera, retried);
		// no crop width or height: the crop runs from its corner to the page's edges
		send("pmselfie://capture?crop_x=20&crop_y=30");
		// The retried camera gets a frame of the first preview's size.
		shadowOf(retried).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		idle();
		Bitmap rest = ReflectionHelpers.getStaticField(SocialMediaUtil.class, "shareImage");
		// With no crop size the width runs from crop_x to the screen edge: on a 360-pixel screen,
		// 360 - (int) 22.5 = 338.
		assertEquals(app.getResources().getDisplayMetrics().widthPixels - (int) (20 * scale), rest.getWidth());
	}

	@Test
	public void selfiePreviewWithoutCameraPermissionToastsTheDisabledText() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openCrazyAd("1015");
		send("pmselfie://preview?camera_x=-1&serviceDisabledPhotoTxt=Camera%20not%20allowed");
		// Without the camera permission the decoded serviceDisabledPhotoTxt is toasted and no
		// preview view is added to the container.
		assertEquals("Camera not allowed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, container().getChildCount());
	}

	@Test
	public void selfieWithoutStoragePermissionAsksForIt() throws Exception {
		openCrazyAd("1015");
		send("pmselfie://preview?camera_x=-1");
		// Nothing is granted in this test, so the storage permission is the first one requested.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf((Activity) adControl.getContext()).getLastRequestedPermission().requestedPermissions[0]);
	}

	private void openCrazyAd(String sid) throws Exception {
		adControl.setSID(sid);
		// The ad is ready once its FullScreenBrowser dialog exists, before showAd is called.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof FullScreenBrowser);
		ad = (FullScreenBrowser) ShadowDialog.getLatestDialog();
		// the page's DOMContentLoaded script, which the WebView shadow does not run
		((FullScreenBrowser.JavaScriptInterface) web().getJavascriptInterface("JSInterface")).domContentLoaded();
		idle();
		adControl.showAd();
		idle();
	}

	/** The creative navigates to a command URL, as the renderer hands it to the WebViewClient. */
	private void send(String command) {
		// The boolean that shouldOverrideUrlLoading returns is ignored; only the command's effects
		// are checked.
		web().getWebViewClient().shouldOverrideUrlLoading(ad.webview, command);
	}

	/** The camera preview's surface comes up, as the device's would; returns its camera. */
	private Camera startedPreview() {
		// The preview is the container's first child once a preview command has run.
		CameraPreview preview = (CameraPreview) container().getChildAt(0);
		SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
			// Each callback hears of creation and then of a 480x640 surface, the order a device
			// uses, before the preview is checked to be running.
			callback.surfaceChanged(holder, 0, 480, 640);
		}
		// Reads the preview's private camera field, so the caller gets the exact Camera instance
		// that was opened.
		Camera camera = ReflectionHelpers.getField(preview, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		return camera;
	}

	/** The layer under the creative that holds the camera preview. */
	private RelativeLayout container() {
		return (RelativeLayout) ((ViewGroup) ad.webview.getParent()).getChildAt(0);
	}

	private void offerService(String action) {
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.example.voice";
		info.serviceInfo.name = "com.example.voice.Service";
		// Makes the action's intent resolve to a service, so package manager queries for it find
		// one.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
	}

	private ShadowWebView web() {
		return Shadow.extract(ad.webview);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
