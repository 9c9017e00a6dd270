/*
 * Scans barcodes. onResume either opens the camera at once, if the preview surface already exists,
 * or waits for surfaceCreated. initCamera then opens the camera, starts a DecodeThread, starts the
 * preview and asks for a single frame for the decode thread's handler. CaptureHandler runs on the
 * main thread: after each decode_failed it asks for one more frame, so only one frame is ever
 * being decoded. On decode_succeeded it returns the text and finishes the screen. stopScanning
 * runs on pause and when the surface is destroyed; it tears down in this order: handler, decode
 * thread, then camera.
 */
package cn.galnenor.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.galnenor.android.scanner.camera.CameraManager;
import cn.galnenor.android.scanner.decode.DecodeThread;

import com.deepzang.ai.R;
import com.google.zxing.Result;

import java.io.IOException;

/**
 * The scanner screen: shows the camera preview and decodes one frame at a time until a barcode is
 * found, then hands its text back to the screen that opened it as the extra RESULT.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	private static final String logTag = CaptureActivity.class.getSimpleName();

	public static final String RESULT = "result";

	private CameraManager cameraManager;
	private DecodeThread decodeThread;
	private Handler handler;
	private SurfaceView surfaceView;
	/**
	 * Set only by surfaceCreated and cleared by surfaceDestroyed. It decides whether onResume can
	 * open the camera now or must register for the surface callback.
	 */
	private boolean hasSurface;

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		surfaceView = new SurfaceView(this);
		setContentView(surfaceView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new manager is made on every resume, because stopScanning closed the previous one's
		// camera on pause.
		cameraManager = new CameraManager();
		SurfaceHolder holder = surfaceView.getHolder();
		if (hasSurface)
		{
			initCamera(holder);
		}
		else
		{
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		stopScanning();
		// The callback is removed only while no surface exists. Once a surface exists, the
		// callback stays registered so surfaceDestroyed can still clear hasSurface.
		if (!hasSurface)
		{
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface)
		{
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		stopScanning();
	}

	private void initCamera(SurfaceHolder holder) {
		// A non-null decodeThread means scanning is already running. This guard stops a second
		// camera open and a second thread when onResume and surfaceCreated both reach this method.
		if (decodeThread != null)
		{
			return;
		}
		try {
			cameraManager.openDriver(holder);
		} catch (IOException | RuntimeException e) {
			Log.w(logTag, "Camera not opened", e);
			// Nothing else is set up after a failed open, so the screen shows no preview and
			// requests no frames.
			return;
		}
		handler = new CaptureHandler();
		decodeThread = new DecodeThread(this);
		decodeThread.start();
		cameraManager.startPreview();
		// Only this first frame is requested here. Every later request comes from CaptureHandler
		// after a failed decode.
		cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
	}

	private void stopScanning() {
		// decodeThread is cleared below as well, so a message that reaches CaptureHandler after
		// this point sees decodeThread null and is ignored.
		handler = null;
		if (decodeThread != null)
		{
			// getHandler blocks until the decode thread has made its handler, so this never posts
			// to a handler that doesn't exist yet, even right after initCamera.
			Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
			decodeThread = null;
		}
		cameraManager.closeDriver();
	}

	/**
	 * Answers the decode thread on the main thread.
	 */
	final class CaptureHandler extends Handler {

		CaptureHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message message) {
			// Drops messages that arrive after stopScanning. Without this, a frame could be
			// requested from a closed camera, or a result set after the screen was paused.
			if (decodeThread == null)
			{
				return;
			}
			if (message.what == R.id.decode_succeeded)
			{
				Intent intent = new Intent();
				// The message's bundle is copied first and RESULT is put afterwards, so the
				// decoded text wins if the bundle also holds a RESULT key.
				intent.putExtras(message.getData());
				intent.putExtra(RESULT, ((Result)message.obj).getText());
				setResult(RESULT_OK, intent);
				finish();
			}
			else if (message.what == R.id.decode_failed)
			{
				cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			}
		}
	}
}
