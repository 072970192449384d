/*
 * Opens the DeviceInfo screen, waits for its text to be filled, matches every reported line
 * against one pattern and closes the screen with its last-placed button.
 */
package com.norsalix.showcase;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.elmefen.CommonXMLHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job A12: the DeviceInfo window. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void a12_listsTheDeviceAndClosesOnItsButton() throws InterruptedException {
        DeviceInfo info = Robolectric.buildActivity(DeviceInfo.class).setup().get();
        TextView content = (TextView) info.findViewById(R.id.textViewDeviceInfoContent);
        // The text can appear only after posted work runs, so the loop idles the main looper and
        // sleeps 20 ms up to 500 times, about 10 seconds, stopping once any text shows.
        for (int i = 0; i < 500 && content.getText().length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        String text = content.getText().toString();
        // Robolectric's screen is 320x470 and has no advertising-id service, so the SDK's kept id is shown.
        String uuid = new CommonXMLHandler().getADID(info);
        // Resolution is printed height first, 470x320, and Ratio is 470 / 320 = 1.46875.
        assertTrue(text, text.matches("OS Version: Android \\S+\nDevice Brand: .+\nDevice Manufacturer: .+\nDevice Model: .+\n"
                + "limitAdTracking: OFF\nUUID: " + uuid + "\nScreen resolution: 470x320\nRatio: 1.46875\n"));

        ViewGroup layout = (ViewGroup) info.findViewById(R.id.RelativeLayoutDeviceInfo);
        // The close button is taken as the layout's last child, so a view added after it would
        // break this lookup.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        assertTrue(info.isFinishing());
    }
}
