/*
 * Decodes camera preview frames into barcode results on a background looper thread. Each decode
 * message carries the raw frame in obj and its width and height in arg1 and arg2. decodeFrame
 * rotates the luminance plane, asks the activity's camera manager for a luminance source and runs
 * the reader. It then replies to the activity's handler with decode_succeeded plus a thumbnail
 * bundle, or with decode_failed. A quit message stops the looper, and the running flag makes the
 * handler ignore anything still queued.
 */
package cn.galnenor.android.scanner.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import cn.galnenor.android.scanner.CaptureActivity;

import com.deepzang.ai.R;

import java.io.ByteArrayOutputStream;
import java.util.Map;

final class DecodeHandler extends Handler {

	private static final String logTag = DecodeHandler.class.getSimpleName();

	private final CaptureActivity activity;
	private final MultiFormatReader decoder;
	/**
	 * Cleared on quit; once false, every later message is dropped before its what is read.
	 */
	private boolean running = true;

	DecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
		decoder = new MultiFormatReader();
		// Hints are set only here, and decodeWithState reuses them for every frame.
		decoder.setHints(hints);
		this.activity = activity;
	}

	private static void putBarcodeExtras(PlanarYUVLuminanceSource source, Bundle bundle) {
		int[] pixels = source.renderThumbnail();
		int thumbnailWidth = source.getThumbnailWidth();
		// thumbnailWidth serves as both stride and width, so pixel rows are read with no padding.
		Bitmap bitmap = Bitmap.createBitmap(pixels, 0, thumbnailWidth, thumbnailWidth, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output);
		bundle.putByteArray("barcode_bitmap", output.toByteArray());
		// With thumbnailWidth 240 and source.getWidth() 480 the factor is 0.5.
		bundle.putFloat("barcode_scaled_factor", (float)thumbnailWidth / source.getWidth());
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
			// myLooper is the looper that runs this handler, so quitting it ends the decode
			// thread's message loop.
			Looper.myLooper().quit();
			return;
		case R.id.decode:
			decodeFrame((byte[])message.obj, message.arg1, message.arg2);
			return;
		}
	}

	private void decodeFrame(byte[] data, int width, int height) {
		long start = System.currentTimeMillis();
		// rotate the frame 90 degrees clockwise
		byte[] rotatedData = new byte[data.length];
		// Only the first width*height bytes move; any bytes after them in rotatedData stay zero.
		for(int x = 0; x < height; x++)
		{
			for(int y = 0; y < width; y++)
			{
				// Trace with width 4, height 2: x=0, y=0 reads index 0 and writes index 1, the
				// right end of the first row of the two-wide result, so the source's left column
				// becomes the top row.
				int xn = width * x + y;
				int yn = height * y + height - x - 1;
				rotatedData[yn] = data[xn];
			}
		}
		// Width and height are swapped because the rotated frame is height pixels wide; a null
		// source skips decoding and is reported as decode_failed.
		PlanarYUVLuminanceSource src = activity.getCameraManager().buildLuminanceSource(rotatedData, height, width);
		Result rawResult = null;
		if (src != null)
		{
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(src));
			try {
				rawResult = decoder.decodeWithState(bitmap);
			} catch (ReaderException re) {
				// continue
			} finally {
				// reset clears the reader's per-decode state whether or not a barcode was found,
				// so the next frame starts fresh.
				decoder.reset();
			}
		}
		Handler handler = activity.getHandler();
		// A caught ReaderException leaves rawResult null, which is reported as decode_failed.
		if (rawResult != null)
		{
			long decodedTime = System.currentTimeMillis();
			Log.d(logTag, "Found barcode in " + (decodedTime - start) + " ms");
			if (handler != null)
			{
				Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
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
