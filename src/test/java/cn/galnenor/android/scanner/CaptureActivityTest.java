/*
 * Runs CaptureActivity end to end under Robolectric. The test fires the surface callbacks by hand,
 * feeds made-up preview frames through the shadow camera and runs the main looper between frames.
 * It checks that a blank frame is passed over, that a frame holding a QR code finishes the screen
 * with that code's text as RESULT, and that pausing releases the camera.
 */
package cn.galnenor.android.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureActivityTest.LastCamera.class)
public class CaptureActivityTest {

    /** Robolectric's camera, which also keeps the one last opened for the test to feed. */
    @Implements(Camera.class)
    public static class LastCamera extends ShadowCamera {
        static Camera last;

        @Implementation
        protected static Camera open() {
            // Keeps the camera the activity opened, so the test can reach its shadow afterwards.
            return last = ShadowCamera.open();
        }
    }

    // The camera's default preview size under Robolectric.
    private static final int WIDTH = 640, HEIGHT = 480;

    private static byte[] frameWith(String text) throws Exception {
        // 640 × 480 × 3 / 2 = 460800 bytes: a luminance plane of 307200 bytes followed by the
        // chroma bytes. Only the luminance plane is filled white, since the decoder reads only
        // that plane.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    // The 300 × 300 code is placed at x 170 and y 90, which centres it: (640 −
                    // 300) / 2 = 170 and (480 − 300) / 2 = 90. Its dark modules become 0 in the
                    // white luminance plane.
                    if (code.get(x, y)) frame[(y + 90) * WIDTH + x + 170] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void scansUntilACodeIsFoundAndHandsItsTextBack() throws Exception {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity activity = controller.get();
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates over a copy, so the loop stays valid if a callback changes the holder's
        // callback list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        ShadowCamera camera = shadowOf(LastCamera.last);
        assertTrue(camera.isPreviewing());

        // A frame with no code: the screen keeps scanning, and only a frame it asks for next is decoded.
        camera.invokePreviewCallback(frameWith(null));
        byte[] code = frameWith("扫码 https://example.com/1");
        // Frames offered while no frame was requested find the manager's handler null and are
        // dropped. Each pass sleeps so the decode thread can work, then idles the main looper so
        // CaptureHandler can act. The loop gives up after 100 passes, about 5 s.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            camera.invokePreviewCallback(code);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("扫码 https://example.com/1", shadowOf(activity).getResultIntent().getStringExtra(CaptureActivity.RESULT));

        // Pausing runs stopScanning, whose closeDriver releases the camera.
        controller.pause();
        assertTrue(camera.isReleased());
    }
}
