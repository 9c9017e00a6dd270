/*
 * Tests ASR and TTS against a local SpeechServer. Robolectric's AudioRecord is fed by a fake
 * microphone that counts its reads and the bytes it yields. The ASR cases check that results
 * arrive per frame with running byte totals, that stop sends the cut-short last frame marked as
 * the end, and that a wrong secret ends in error or close without an open. The TTS cases check the
 * saved audio file and its playback, failure on an error code, and the PCM helpers.
 */
package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.SpeechServer;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private SpeechServer server;
    /**
     * Written by the recording thread and read by the test thread, hence atomics.
     */
    private final AtomicInteger reads = new AtomicInteger();
    private final AtomicLong recorded = new AtomicLong();

    @Before
    public void startServer() throws Exception {
        server = new SpeechServer("app", "secret");
        // The server address must be set before init, so requests go to the local server.
        Config.SERVER = server.url();
        Config.init("app", "secret");
        // The microphone: one 400 ms frame of 16 kHz 16-bit mono PCM per read, as it comes in; a
        // stop ends the read with the bytes recorded so far.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                long start = System.nanoTime(), ms;
                // Blocks for up to 400 ms, polling every 5 ms, and returns early once recording
                // stops.
                while ((ms = (System.nanoTime() - start) / 1_000_000) < 400
                        && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        // An interrupted read yields 0 bytes and is not counted.
                        return 0;
                    }
                }
                // 16 kHz × 2 bytes = 32 bytes per ms, so a full 400 ms frame is 12800 bytes. A
                // stop after 150 ms yields 4800 bytes. The result never exceeds sizeInBytes.
                int bytes = (int) Math.min(sizeInBytes, ms * 32);
                reads.incrementAndGet();
                recorded.addAndGet(bytes);
                return bytes;
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        server.stop(1000);
    }

    /** Runs the main looper, as Android would, until done holds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of about 50 ms each, around 10 s, before the assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static class AsrRecorder implements ASR.Callback {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final List<JSONObject> results = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onMessage(Object r) {
            try {
                // A result that isn't JSON text is kept as an event, so the results list holds
                // only parsed objects.
                results.add(new JSONObject((String) r));
            } catch (Exception e) {
                events.add("bad result " + r);
            }
        }

        @Override
        public void onOpen() {
            events.add("open");
        }

        @Override
        public void onClose(String reason) {
            events.add("close");
        }

        @Override
        public void onError(Object r) {
            events.add("error");
        }

        @Override
        public void onStart() {
            events.add("start");
        }
    }

    @Test
    public void asrStreamsTheMicrophoneAndStopCloses() throws Exception {
        AsrRecorder recorder = new AsrRecorder();
        ASR.start("zh", "dictation", "on", recorder);
        idleUntil(() -> recorder.results.size() >= 2);
        assertTrue(recorder.events.containsAll(List.of("start", "open")));
        JSONObject first = recorder.results.get(0), second = recorder.results.get(1);
        assertEquals("zh", first.getString("language"));
        // 12800 bytes is one full 400 ms frame. The second result's 25600 is the running total
        // after two frames.
        assertEquals(12800, first.getLong("bytes"));
        assertEquals(400, first.getLong("ms"));
        assertEquals(25600, second.getLong("bytes"));

        // The last frame, cut short by the stop, reaches the server marked end before the socket
        // closes.
        ASR.stop();
        idleUntil(() -> recorder.events.contains("close"));
        JSONObject last = server.lastAsrAnswer();
        assertEquals(1, last.getInt("is_end"));
        // The server's byte total equals everything the microphone produced, including the short
        // final frame.
        assertEquals(recorded.get(), last.getLong("bytes"));
    }

    @Test
    public void asrWithAWrongKeyEndsInErrorOrClose() throws Exception {
        Config.init("app", "wrong");
        AsrRecorder recorder = new AsrRecorder();
        ASR.start("zh", "dictation", null, recorder);
        idleUntil(() -> recorder.events.contains("error") || recorder.events.contains("close"));
        // Recording goes on without the socket until stop; wait until it has begun to stop it.
        idleUntil(() -> reads.get() > 0);
        // With the wrong secret, no open was reported and no result arrived.
        assertFalse(recorder.events.contains("open"));
        assertTrue(recorder.results.isEmpty());
        ASR.stop();
    }

    static class TtsRecorder implements TTS.Callback {
        /**
         * A blocking queue, so the test can wait with poll for events sent from another thread.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        @Override
        public void onFailed(Object r) {
            events.add("failed");
        }

        @Override
        public void onSuccess(byte[] pcm) {
            events.add(pcm);
        }

        @Override
        public void onSuccess(File file) {
            events.add(file);
        }

        @Override
        public void onStart() {
            events.add("start");
        }
    }

    @Test
    public void ttsWritesTheAudioToAFileThatPlays() throws Exception {
        TtsRecorder recorder = new TtsRecorder();
        TTS.convert("你好 world", "zh", recorder);
        // poll gives null after 10 s, which fails the check instead of hanging.
        assertEquals("start", recorder.events.poll(10, TimeUnit.SECONDS));
        File file = (File) recorder.events.poll(10, TimeUnit.SECONDS);
        // 8 × 64 = 512 bytes were sent, and the file holds exactly those bytes.
        assertEquals(8 * 64, server.audioSent().length);
        assertArrayEquals(server.audioSent(), Files.readAllBytes(file.toPath()));

        // Registers a 1000 ms clip for this path, so the shadow player has media to prepare and
        // play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        TTS.play(file);
        assertTrue(TTS.mediaPlayer.isPlaying());
        TTS.stop();
        assertFalse(TTS.mediaPlayer.isPlaying());
    }

    @Test
    public void ttsFailsOnAnErrorCode() throws Exception {
        TtsRecorder recorder = new TtsRecorder();
        // Empty text ends in onFailed, after onStart.
        TTS.convert("", "zh", recorder);
        assertEquals("start", recorder.events.poll(10, TimeUnit.SECONDS));
        assertEquals("failed", recorder.events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void pcmHelpersMergeAndMeasure() {
        // A null part is skipped: {1,2} + null + {3} gives {1,2,3}. With no arguments the result
        // is empty.
        assertArrayEquals(new byte[] {1, 2, 3}, TTS.mergeByteArraysWithByteBuffer(new byte[] {1, 2}, null, new byte[] {3}));
        assertEquals(0, TTS.mergeByteArraysWithByteBuffer().length);
        // 12800 bytes at 32 bytes per ms gives 400 ms, the same rate the fake microphone uses.
        assertEquals(400, TTS.calculateAudioDurationMs(new byte[12800]));
    }
}
