/*
 * Wraps android.hardware.Camera. openDriver opens the camera once and binds it to the surface, and
 * startPreview starts the preview. Each requestPreviewFrame stores a handler and message code,
 * then arms a one-shot callback that sends the next frame there and forgets the handler.
 * closeDriver undoes all of it. Every method except buildLuminanceSource is synchronized and does
 * nothing while no camera is open.
 */
package cn.galnenor.android.scanner.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the camera, shows its preview on the screen's surface and hands one preview frame at a
 * time to the handler that asked for it.
 */
public final class CameraManager {

	private Camera camera;
	private Handler previewHandler;
	private int previewMessage;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// The handler is read and cleared together, so each request delivers at most one
			// frame. A frame arriving before the next request finds null and is dropped.
			Handler handler = previewHandler;
			previewHandler = null;
			if (handler != null)
			{
				handler.obtainMessage(previewMessage, size.width, size.height, data).sendToTarget();
			}
		}
	};

	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null)
		{
			camera = Camera.open();
			if (camera == null)
			{
				throw new IOException("no camera");
			}
		}
		camera.setPreviewDisplay(holder);
		// The screen is portrait; DecodeHandler turns each frame the same way.
		camera.setDisplayOrientation(90);
	}

	public synchronized void startPreview() {
		if (camera != null)
		{
			camera.startPreview();
		}
	}

	public synchronized void closeDriver() {
		if (camera != null)
		{
			// Cleared before stopping, so a frame callback still pending after the close finds no
			// handler to send to.
			previewHandler = null;
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * The next preview frame goes to handler as message, with obj the frame, arg1 its width and
	 * arg2 its height.
	 */
	public synchronized void requestPreviewFrame(Handler handler, int message) {
		if (camera != null)
		{
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * The luminance of the whole frame, a YUV frame of width by height.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// The crop is the whole frame starting at 0,0, and the frame is not mirrored (the last
		// argument is false).
		return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
	}
}
