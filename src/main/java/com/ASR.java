/*
 * Streams microphone audio to a speech recognition WebSocket service and reports the service's
 * replies through a Callback. start runs the setup on a new thread: it builds the service URI from
 * Config, replaces the static socket client, connects, calls onStart and starts a fresh
 * AudioRecorder. The recorder reads 400 ms PCM frames on its own thread and posts a copy of each
 * to the main thread, where AudioFrameSender Base64-encodes it and passes it to the client while
 * the socket is open. stop halts the recorder first and then closes the socket on the main thread.
 * The client and recorder are static, so each start replaces the previous session's pair.
 */
package com;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class ASR {

    static class AsrStartThread extends Thread {
        private final String language;
        private final String serviceType;
        private final String vad;
        private final Callback cb;

        /**
         * 处理用户语音，转换成文字
         * @param language 必须与你说话的语言相同
         * @param serviceType 服务类型
         * @param vad 为on时开启vad
         * @param cb 回调
         */
        AsrStartThread(String language, String serviceType, String vad, Callback cb) {
            this.language = language;
            this.serviceType = serviceType;
            this.vad = vad;
            this.cb = cb;
        }

        @Override
        public void run() {
            try {
                // Config's static fields are read here, so Config.init must run before start; a
                // field that is still null is concatenated into the query as the text "null".
                URI uri = new URI(Config.SERVER + "?service=asr&app_id=" + Config.APP_ID + "&app_key=" + Config.APP_KEY);
                // The previous session's socket is closed before it is replaced.
                if(webSocketClient!=null)webSocketClient.close();
                webSocketClient = new ASRWebSocketClient(uri, language, "raw", serviceType, vad, cb);
                // connect returns without waiting for the handshake, so frames recorded before the
                // socket opens fail the isOpen check in AudioFrameSender and are dropped.
                webSocketClient.connect();
                // onStart is called right after connect is requested, so it normally comes before
                // the client's onOpen.
                cb.onStart();
                startRecord();
            } catch (URISyntaxException e) {
                // Only a malformed URI is caught here, and it reaches the callback through
                // onError.
                if(cb!=null)cb.onError(e);
            }
        }
    }

    /**
     * Callback的实现若也使用了HTTP等耗时的功能，请在你自己的线程里自行调用
     */
    public interface Callback{
        void onMessage(Object r);
        void onOpen();
        void onClose(String reason);
        void onError(Object r);
        void onStart();
    }

    /**
     * Shared by the start thread, AudioFrameSender on the main thread and stop, so each of them
     * uses whichever session was started last.
     */
    private static ASRWebSocketClient webSocketClient;
    public static void start(String language, String serviceType, String vad,Callback cb) {
        new AsrStartThread(language,serviceType,vad,cb).start();
    }

    private static AudioRecorder audioRecorder;

    private static void startRecord() {
        // A recorder still running from an earlier start is stopped and released before the new
        // one takes the microphone.
        if(audioRecorder!=null)audioRecorder.stopRecording();
        audioRecorder = new AudioRecorder();
        audioRecorder.startRecording(new AudioFrameSender());
    }


    static class AudioFrameSender implements AudioRecorder.OnAudioFrameListener{
        @Override
        public void onAudioFrame(byte[] pcm,boolean isEnd) {
            // Frames that arrive before the socket opens or after it closes are discarded, not
            // queued.
            if (webSocketClient != null && webSocketClient.isOpen()) {
                // A full 12800-byte frame becomes 4267 Base64 groups of 4 characters, that is
                // 17068 characters; NO_WRAP keeps it on one line inside the JSON string.
                webSocketClient.sendAudioData(Base64.encodeToString(pcm, Base64.NO_WRAP),isEnd?"end":"continue");
            }
        }
    }


    public static void stop(){
        // The recorder stops first and has posted its last frame, marked end, when stopRecording
        // returns. The socket is closed on the main thread after that frame is sent. Errors, for
        // example before any start, are ignored.
        try {
            audioRecorder.stopRecording();
        }catch (Exception e){

        }
        // The client is captured when stop runs, so a later start that replaces webSocketClient
        // before this runnable executes does not change which socket is closed.
        new Handler(Looper.getMainLooper()).post(new SocketCloser(webSocketClient));
    }

    static class SocketCloser implements Runnable{
        private final ASRWebSocketClient client;

        SocketCloser(ASRWebSocketClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            try {
                // Exceptions are ignored, so a null client, as when stop runs before any start,
                // ends here without effect.
                client.close();
            }catch (Exception e){

            }
        }
    }


    public static class AudioRecorder {
        // 音频采集参数
        private static final int SAMPLE_RATE = 16000;
        private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
        private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
        private static final int FRAME_DURATION_MS = 400; // 400ms一帧
        /**
         * 16000 samples per second × 400 ms × 2 bytes per 16-bit sample / 1000 = 12800 bytes. This
         * value is both the AudioRecord buffer size and the size asked for by each read.
         */
        private static final int BUFFER_SIZE = SAMPLE_RATE * FRAME_DURATION_MS * 2 / 1000; // 每帧数据大小

        // 状态管理
        private AudioRecord audioRecord;
        /**
         * Written by the calling thread in start and stop and read by the record thread, hence the
         * atomic flag.
         */
        private AtomicBoolean isRecording = new AtomicBoolean(false);
        private byte[] audioBuffer = new byte[BUFFER_SIZE];
        private OnAudioFrameListener listener;
        private Thread recordThread;

        // 主线程Handler用于回调
        private Handler handler = new Handler(Looper.getMainLooper());

        // 音频帧回调接口
        public interface OnAudioFrameListener {
            void onAudioFrame(byte[] pcmData,boolean isEnd);
        }

        /**
         * 开始录音
         * @param listener 帧回调监听器
         */
        public void startRecording(OnAudioFrameListener listener) {
            // A second call while recording keeps the first listener and thread.
            if (isRecording.get()) {
                return;
            }

            this.listener = listener;

            // 创建AudioRecord实例
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    BUFFER_SIZE
            );

            // Without microphone access, for example without RECORD_AUDIO, the instance is not
            // initialized. It is released, recording never starts and isRecording stays false.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                return;
            }

            // 开始录音
            audioRecord.startRecording();
            isRecording.set(true);
            // One new thread runs the read loop for each recording; stopRecording joins it.
            recordThread = new Thread(new RecordLoop());
            recordThread.start();
        }

        /**
         * 在录音线程中运行的读取循环
         */
        class RecordLoop implements Runnable {

            @Override
            public void run() {
                recordAudio();
            }
        }

        /**
         * 投递到主线程的帧回调
         */
        class FrameDispatcher implements Runnable {
            private final byte[] frame;
            private final boolean isLastFrame;

            /**
             * @param frame 本帧读到的数据
             * @param isLastFrame 最后一帧的标志
             */
            FrameDispatcher(byte[] frame, boolean isLastFrame) {
                this.frame = frame;
                this.isLastFrame = isLastFrame;
            }

            @Override
            public void run() {
                // 访问外部类的listener
                listener.onAudioFrame(frame, isLastFrame);
            }
        }

        /**
         * 停止录音
         */
        public void stopRecording() {
            if (!isRecording.get()) {
                return;
            }

            // Cleared first so the loop stops reading. stop() ends the read in progress, and the
            // AudioRecord is released once the loop has posted its last frame and ended.
            isRecording.set(false);

            if (audioRecord != null) {
                audioRecord.stop();
                try {
                    // Waiting for the loop to end keeps release from running while a read on the
                    // same AudioRecord is still in use. An interrupt ends the wait early and is
                    // ignored.
                    recordThread.join();
                } catch (InterruptedException e) {
                }
                audioRecord.release();
                audioRecord = null;
            }
        }

        private void recordAudio() {
            while (isRecording.get()) {
                boolean isEnd = false;
                // 读取音频数据
                int bytesRead = audioRecord.read(audioBuffer, 0, BUFFER_SIZE);

                // A read that returns 0 or a negative error code posts nothing, and the loop tries
                // again while the flag is set.
                if (bytesRead > 0) {
                    // 检查是否是最后一帧
                    if (!isRecording.get()) {
                        // The flag is checked again after the read, so only the frame whose read
                        // was in progress when stopRecording cleared it is marked as the end.
                        isEnd = true;
                    }
                    // 回调主线程
                    if (listener != null) {
                        // Posted, not called, so the listener always runs on the main thread. The
                        // frame is a copy of the bytes read, as the next read reuses the buffer.
                        handler.post(new FrameDispatcher(Arrays.copyOf(audioBuffer, bytesRead), isEnd));
                    }
                }
            }
        }


    }

    /**
     * Forwards the socket's open, message, close and error events unchanged to the Callback and
     * builds the JSON messages for the audio frames. The library calls the event methods from its
     * own connection thread, not the main thread.
     */
    public static class ASRWebSocketClient extends WebSocketClient {
        private boolean vad;
        private String serviceType;
        private String audioFormat;
        private String language;
        private Callback cb;
        /**
         * True until the first frame is sent, so only that frame carries the business parameters.
         */
        boolean first=true;

        public ASRWebSocketClient(URI serverUri, String language, String format, String serviceType,String vad, Callback cb) {
            super(serverUri);
            this.language = language;
            this.audioFormat = format;
            this.serviceType = serviceType;
            // Only the exact string "on" enables VAD; null or any other value leaves it off and
            // the vad key out of the business parameters.
            this.vad = "on".equals(vad);
            this.cb = cb;
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            cb.onOpen();
        }

        @Override
        public void onMessage(String message) {
            cb.onMessage(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            cb.onClose(reason);
        }

        @Override
        public void onError(Exception ex) {
            cb.onError(ex);
        }

        private void sendBusinessParams(String audioData) {
            JSONObject businessParams = new JSONObject();
            try {
                businessParams.put("language", language);
                // Yields "audio/L16;rate=16000", tied to the recorder's sample rate.
                businessParams.put("sample_format", "audio/L16;rate=" + AudioRecorder.SAMPLE_RATE);
                businessParams.put("audio_format", audioFormat);
                businessParams.put("service_type", serviceType);
                if (vad) {
                    businessParams.put("vad", "on");
                }
            } catch (Exception e) {
                // A failed put is printed and the message is still sent with the fields set before
                // the failure.
                e.printStackTrace();
            }
            JSONObject consumerParams = new JSONObject();
            try {
                JSONObject dataPrams = new JSONObject();
                dataPrams.put("input_mode", "continue");
                dataPrams.put("audio", audioData);
                consumerParams.put("business", businessParams);
                consumerParams.put("data", dataPrams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            send(consumerParams.toString());
        }

        public void sendAudioData(String audioData, String inputMode) {
            if (first) {
                // The first frame goes out with the business parameters and input_mode "continue",
                // whatever inputMode says; only later frames use the given mode.
                sendBusinessParams(audioData);
                first = false;
                return;
            }
            JSONObject dataMessage = new JSONObject();
            try {
                JSONObject dataPrams = new JSONObject();
                dataPrams.put("input_mode", inputMode);
                dataPrams.put("audio", audioData);
                dataMessage.put("data", dataPrams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            send(dataMessage.toString());
        }
    }

}
