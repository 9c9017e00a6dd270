/*
 * Runs a Looper on its own thread and serves a DecodeHandler built there from the activity and
 * hints that ask for UTF-8 text. getHandler blocks any caller until run has created that handler,
 * using a latch of one.
 */
package cn.galnenor.android.scanner.decode;

import android.os.Handler;
import android.os.Looper;

import cn.galnenor.android.scanner.CaptureActivity;

import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes the frames on a thread of its own, through a DecodeHandler on this thread's Looper.
 */
public final class DecodeThread extends Thread {

	private final CaptureActivity activity;
	private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	public DecodeThread(CaptureActivity activity) {
		this.activity = activity;
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
	}

	/**
	 * Waits until the handler exists.
	 */
	public Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// continue
		}
		// If the wait was interrupted before run reached the countDown, handler can still be null
		// here.
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(activity, hints);
		// Counted down only after handler is assigned. The latch then makes that assignment
		// visible to every thread waiting in getHandler.
		handlerInitLatch.countDown();
		// Blocks here, handling messages, until the looper is quit.
		Looper.loop();
	}
}
