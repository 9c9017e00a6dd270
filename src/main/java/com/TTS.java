/*
 * Converts text to speech through a WebSocket service, collects the returned audio in a temporary
 * MP3 file and plays it. convert creates the file and the shared static output stream, then a
 * thread builds the URI from Config, stores a TtsSocketClient in a static field and connects it.
 * When the socket opens, the client sends the Base64 text with its business parameters. Each reply
 * with code 0 appends its decoded bytes to the stream, and is_end 1 closes the stream and hands
 * the file to onSuccess. play then plays that file, and stop closes the socket, player and stream.
 * Because the stream, socket and player are static, a new convert or play replaces those of the
 * previous one.
 */
package com;

import android.media.MediaPlayer;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class TTS {

    /**
     * 在你采用Callback接收到语音后，需要调用该方法来播放
     */
    public static void play(Object file) throws IOException {
        // The previous player is released before it is replaced.
        if(mediaPlayer!=null)mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        // The object must be a File, such as the one passed to onSuccess; otherwise the cast
        // throws ClassCastException.
        mediaPlayer.setDataSource(((File)file).getAbsolutePath());
        // prepare is the synchronous variant, so the file is loaded on the calling thread before
        // start.
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    /**
     * 停止转换或者播放语音。
     */
    public static void stop() throws IOException {
        try {
            // Both calls share one try, so an exception from closing the socket skips stopping the
            // player.
            webSocketClient.close();
            mediaPlayer.stop();
        }catch (Exception e){
        }
        if(fos!=null)fos.close();
    }

    /**
     * Callback的实现若也使用了HTTP等耗时的功能，请在你自己的线程里自行调用
     */
    public interface Callback{
        void onFailed(Object r);

        void onSuccess(byte[] pcm);
        void onSuccess(File file);

        void onStart();
    }

    /**
     * 将文本转换为语音
     * @param text 转为语音的文本
     * @param lang 生成的语音的语言
     * @param callback 回调
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void convert(String text, String lang, Callback callback) throws FileNotFoundException, IOException {
        // Each conversion gets its own temporary file. It is created, and its stream opened,
        // before connecting, so file errors are thrown from convert itself rather than reported
        // through the callback.
        File tempFile = File.createTempFile("audio", ".mp3");
        fos = new FileOutputStream(tempFile);
        new TtsStartThread(callback,text,lang,tempFile).start();

    }

    static MediaPlayer mediaPlayer;

    /**
     * Written by every message of the current conversion and closed on the end flag, on an error,
     * or by stop.
     */
    static FileOutputStream fos;

    private static WebSocketClient webSocketClient;

    static class TtsStartThread extends Thread{
        private final Callback callback;
        private final String lang;
        private final File tempFile;
        private final String text;

        TtsStartThread(Callback callback,String text,String lang,File tempFile){
            this.callback = callback;
            this.lang = lang;
            this.tempFile = tempFile;
            this.text = text;
        }

        @Override
        public void run() {
            try {
                URI uri = new URI(Config.SERVER + "?service=tts&app_id=" + Config.APP_ID + "&app_key=" + Config.APP_KEY);
                webSocketClient = new TtsSocketClient(uri, callback,text,lang,tempFile);
                webSocketClient.connect();
            } catch (URISyntaxException e) {
            }
        }

        static class TtsSocketClient extends WebSocketClient {
            private final File tempFile;
            private final Callback callback;
            private final String text;
            private final String lang;

            TtsSocketClient(URI serverUri, Callback cb, String text, String lang, File tempFile) {
                super(serverUri);
                this.callback=cb;
                this.text = text;
                this.lang=lang;
                this.tempFile=tempFile;
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
                // Reads the static field, which the start thread assigns before connect, so it
                // refers to this client unless a newer convert has replaced it.
                if(webSocketClient==null || !webSocketClient.isOpen())return;
                try{
                    // The text is sent as the Base64 of its UTF-8 bytes, on one line.
                    String base64msg = Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
                    JSONObject businessParams = new JSONObject();
                    businessParams.put("language",lang);
                    // The rate is fixed at 16000, the same rate calculateAudioDurationMs assumes.
                    businessParams.put("sample_format", "audio/L16;rate=16000");
                    businessParams.put("audio_encode", "mp3");
                    JSONObject dataParams = new JSONObject();
                    dataParams.put("txt",base64msg);
                    JSONObject consumerParams = new JSONObject();
                    consumerParams.put("business", businessParams);
                    consumerParams.put("data", dataParams);
                    webSocketClient.send(consumerParams.toString());
                    // onStart is reported only after the request has been handed to the socket.
                    callback.onStart();
                }catch (UnsupportedEncodingException | JSONException e){
                    //getBytes不可能报错
                }
            }

            @Override
            public void onMessage(String message) {
                try {
                    JSONObject response=new JSONObject(message);
                    // A non-zero code is the server's error and ends in the failure below.
                    if (response.getInt("code") == 0) {
                        // Each reply's data is decoded and appended in arrival order, so the file
                        // is the concatenation of all chunks.
                        byte[] pcm = Base64.decode(response.getString("data"), Base64.DEFAULT);
                        fos.write(pcm);
                        // The file is closed before onSuccess, so the callback receives it
                        // complete.
                        if (response.getInt("is_end") == 1) {
                            fos.close();
                            callback.onSuccess(tempFile);
                        }
                    } else throw new IOException(message);
                }catch (Exception e){
                    // An error code, a missing field or bad JSON reports the failure, and closes
                    // the file and the connection.
                    callback.onFailed(e);
                    try {
                        fos.close();
                    }catch (IOException ioe){
                    }
                    // Closes the socket stored in the static field, which is this client while no
                    // newer conversion has started.
                    webSocketClient.close();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

            }

            @Override
            public void onError(Exception ex) {
                // A connection error closes the stream but leaves the temporary file on disk.
                callback.onFailed(ex);
                try {
                    fos.close();
                }catch (IOException e){
                }
            }

        }
    }
    /**
     * Null entries are skipped and an empty or null argument gives an empty array. For example,
     * {1,2}, null and {3} give {1,2,3}: the total length is 3, and the backing array of a buffer
     * allocated to exactly that size is returned.
     */
    public static byte[] mergeByteArraysWithByteBuffer(byte[]... arrays) {
        if (arrays == null || arrays.length == 0) {
            return new byte[0];
        }

        // 计算总长度
        int totalLength = 0;
        for (byte[] arr : arrays) {
            if (arr != null) {
                totalLength += arr.length;
            }
        }

        // 创建目标ByteBuffer
        ByteBuffer buffer = ByteBuffer.allocate(totalLength);

        // 写入所有数组数据
        for (byte[] arr : arrays) {
            if (arr != null) {
                buffer.put(arr);
            }
        }

        // 转换为数组
        return buffer.array();
    }

    /**
     *@param pcmData 若更换采样率或位深度，这里的计算方式将需要自行变更
     * @return 毫秒为单位的音频时长
     */
    public static long calculateAudioDurationMs(byte[] pcmData) {
        // 通道数（默认1，单声道）
        int channelCount = 1;

        // 采样率（默认16000 Hz）
        int sampleRate = 16000;

        // 位深度（16位 = 2字节）
        int bytesPerSample = 2;

        // 音频数据总字节数
        long totalDataLength = pcmData.length;

        // 音频时长（毫秒）= 字节数 * 1000 / (通道数 * 每采样字节数 * 采样率)，向下取整
        long durationMs = totalDataLength * 1000 / (channelCount * bytesPerSample * sampleRate);

        // Floor division: 32000 bytes give 32000 × 1000 / (1 × 2 × 16000) = 1000 ms, and 100 bytes
        // give 100000 / 32000 = 3 ms. The long length keeps the × 1000 product from overflowing
        // int.
        return durationMs;
    }
}
