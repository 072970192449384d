package com.norsalix.showcase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmefen.Config;
import com.elmefen.ShadowPageLoadWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import adserver.AdServer;

/**
 * The start command, not a test (surefire's default includes skip it): starts the ad-server
 * stand-in on 127.0.0.1:8089 (where the bundled posters point), launches the app through its
 * launcher intent, lets the main looper run for three seconds, prints the texts on the screen
 * (and the labels of images) and writes a PNG of the window to ${build.dir}/showcase.png.
 *   mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = ShadowPageLoadWebView.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		if (System.getProperty("adserver.port") == null) System.setProperty("adserver.port", "8089");
		AdServer server = AdServer.start();
		Config.AD_SERVER = server.url();
		System.out.println("ad server stand-in: " + server.url());

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}

		View window = activity.getWindow().getDecorView();
		System.out.println("screen: " + activity.getClass().getSimpleName());
		printTexts(window);
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("build.dir", "target"), "showcase.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("window " + bitmap.getWidth() + "x" + bitmap.getHeight() + " written to " + png);
		server.stop();
	}

	private static void printTexts(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("  " + view.getClass().getSimpleName() + " [" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
