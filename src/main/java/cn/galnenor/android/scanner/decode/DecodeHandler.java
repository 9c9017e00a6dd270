package cn.galnenor.android.scanner.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import c.a.a.j;
import c.a.a.m;
import c.a.a.o;
import c.a.a.p;

import cn.galnenor.android.scanner.CaptureActivity;

import com.deepzang.ai.R;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Each decode message carries one camera frame and is answered on the activity's handler with
 * decode_succeeded or decode_failed.
 */
final class DecodeHandler extends Handler {

	private static final String logTag = DecodeHandler.class.getSimpleName();

	private final CaptureActivity activity;
	private final j decoder;
	/**
	 * Cleared on quit so frames still queued after the stop are dropped.
	 */
	private boolean running = true;

	DecodeHandler(CaptureActivity activity, Map<c.a.a.e, Object> hints) {
		decoder = new j();
		decoder.e(hints);
		this.activity = activity;
	}

	private static void putBarcodeExtras(m source, Bundle bundle) {
		int[] pixels = source.i();
		int x = source.h();
		// x serves as both stride and width, so pixel rows are read with no padding.
		Bitmap bitmap = Bitmap.createBitmap(pixels, 0, x, x, source.g(), Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output);
		bundle.putByteArray("barcode_bitmap", output.toByteArray());
		// With x 240 and source.d() 480 the factor is 0.5.
		bundle.putFloat("barcode_scaled_factor", (float)x / source.d());
	}

	@Override
	public void handleMessage(Message message) {
		if(!running)
		{
			return;
		}
		switch(message.what)
		{
		default:
			return;
		case R.id.quit:
			running = false;
			// This runs on the handler's own thread, so it stops the decode looper.
			Looper.myLooper().quit();
			return;
		case R.id.decode:
			decodeFrame((byte[])message.obj, message.arg1, message.arg2);
			return;
		}
	}

	private void decodeFrame(byte[] data, int width, int height) {
		long curr = System.currentTimeMillis();
		// rotate the frame 90 degrees clockwise
		byte[] deg = new byte[data.length];
		// Only the first width*height bytes move; any bytes after them in deg stay zero.
		for(int x = 0; x < height; x++)
		{
			for(int y = 0; y < width; y++)
			{
				int xn = width * x + y;
				// Row x, column y lands at row y, column height-1-x of a frame height bytes wide;
				// with width 4 and height 3, index 0 lands at index 2.
				int yn = height * y + height - x - 1;
				deg[yn] = data[xn];
			}
		}
		// Width and height are swapped to match the rotated frame.
		m src = activity.getCameraManager().a(deg, height, width);
		p img = null;
		if (src != null)
		{
			c.a.a.c_2 bitmap = new c.a.a.c_2(new c.a.a.x.j(src));
			try {
				img = decoder.d(bitmap);
			} catch (o re) {
				// continue
			} finally {
				decoder.b();
			}
		}
		Handler handler = activity.getHandler();
		// A caught o leaves img null, which is reported as decode_failed.
		if (img != null)
		{
			long decodedTime = System.currentTimeMillis();
			Log.d(logTag, "Found barcode in " + (decodedTime - curr) + " ms");
			if (handler != null)
			{
				Message message = Message.obtain(handler, R.id.decode_succeeded, img);
				Bundle bundle = new Bundle();
				putBarcodeExtras(src, bundle);
				message.setData(bundle);
				message.sendToTarget();
			}
		}
		else
		{
			if (handler != null) {
				Message message = Message.obtain(handler, R.id.decode_failed);
				message.sendToTarget();
			}
		}
	}
}
