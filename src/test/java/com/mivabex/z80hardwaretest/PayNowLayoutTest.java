/*
 * Inflates the PayNow dialog layout once and lays it out at two exact root sizes. At each size it
 * checks the QR frame's width, and checks that the QR image has the same width and height as the
 * frame.
 */
package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.device.DeviceStandIns;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PayNowLayoutTest {
    /** The QR fills its frame, with the quiet zone inside, on the square and the shorter screen. */
    @Test
    public void qrImageFillsItsFrameInRegularAndCompactLayouts() {
        DeviceStandIns.install();
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.dialog_paynow, null);
        // Each case is {root width, root height, expected frame width}. 480 by 480 expects a
        // 258-pixel frame, and the shorter 480 by 401 root expects 238.
        int[][] cases = {{480, 480, 258}, {480, 401, 238}};
        for (int[] size : cases) {
            // Both specs are EXACTLY, so the root takes the case size whatever its own layout
            // params ask for. The same inflated tree is reused, so the second case re-measures the
            // views laid out by the first.
            root.measure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
            // layout must follow measure, because getWidth and getHeight report laid-out bounds,
            // which stay zero until layout runs.
            root.layout(0, 0, size[0], size[1]);
            View frame = root.findViewById(R.id.payNowQrFrame);
            View image = root.findViewById(R.id.payNowQrImage);
            assertEquals(size[2], frame.getWidth());
            assertEquals(frame.getWidth(), image.getWidth());
            assertEquals(frame.getHeight(), image.getHeight());
        }
    }
}
