package stubs;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the speech service, which can't be had here: a WebSocket server on 127.0.0.1 and a
 * free port. It refuses a connection whose app_id or app_key differ from its own.
 * service=asr: it is no recogniser. It answers each audio message with what it has received:
 * {"code":0,"language":...,"bytes":...,"ms":...,"is_end":0|1}, counting 16 kHz 16-bit mono PCM,
 * is_end 1 when input_mode is "end".
 * service=tts: it is no synthesiser. Its "audio" is made from the text: for each character, one
 * {"code":0,"data":<Base64>,"is_end":0|1} message of 64 bytes derived from its code point; the
 * last has is_end 1. An empty text has no audio: it is answered {"code":400}, as a bad request is.
 */
public final class SpeechServer extends WebSocketServer {

    private final String appId, appKey;
    private final CountDownLatch started = new CountDownLatch(1);
    private final ByteArrayOutputStream audioSent = new ByteArrayOutputStream();
    private volatile JSONObject lastAsrAnswer;

    private static final class Session {
        final String service;
        String language;
        long bytes;
        Session(String service) {
            this.service = service;
        }
    }

    public SpeechServer(String appId, String appKey) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.appId = appId;
        this.appKey = appKey;
        setReuseAddr(true);
        start();
        started.await();
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** The last answer to an asr audio message, or null. */
    public JSONObject lastAsrAnswer() {
        return lastAsrAnswer;
    }

    /** The audio bytes sent for tts so far, in order. */
    public synchronized byte[] audioSent() {
        return audioSent.toByteArray();
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
            throws InvalidDataException {
        String query = request.getResourceDescriptor();
        query = query.substring(query.indexOf('?') + 1);
        String service = null, id = null, key = null;
        for (String pair : query.split("&")) {
            String value = pair.substring(pair.indexOf('=') + 1);
            if (pair.startsWith("service=")) service = value;
            else if (pair.startsWith("app_id=")) id = value;
            else if (pair.startsWith("app_key=")) key = value;
        }
        if (!appId.equals(id) || !appKey.equals(key)) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "wrong app_id or app_key");
        }
        conn.setAttachment(new Session(service));
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = conn.getAttachment();
        try {
            JSONObject request = new JSONObject(message);
            JSONObject data = request.getJSONObject("data");
            if ("tts".equals(session.service)) {
                speak(conn, new String(Base64.getDecoder().decode(data.getString("txt")), StandardCharsets.UTF_8));
                return;
            }
            if (request.has("business")) session.language = request.getJSONObject("business").getString("language");
            session.bytes += Base64.getDecoder().decode(data.getString("audio")).length;
            lastAsrAnswer = new JSONObject().put("code", 0).put("language", session.language)
                    .put("bytes", session.bytes).put("ms", session.bytes * 1000 / 32000)
                    .put("is_end", "end".equals(data.optString("input_mode")) ? 1 : 0);
            conn.send(lastAsrAnswer.toString());
        } catch (JSONException | IllegalArgumentException e) {
            conn.send("{\"code\":400}");
        }
    }

    private synchronized void speak(WebSocket conn, String text) throws JSONException {
        int[] points = text.codePoints().toArray();
        if (points.length == 0) throw new IllegalArgumentException("no text");
        for (int i = 0; i < points.length; i++) {
            byte[] chunk = new byte[64];
            for (int j = 0; j < chunk.length; j++) chunk[j] = (byte) (points[i] + j);
            audioSent.write(chunk, 0, chunk.length);
            conn.send(new JSONObject().put("code", 0).put("data", Base64.getEncoder().encodeToString(chunk))
                    .put("is_end", i == points.length - 1 ? 1 : 0).toString());
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) started.countDown();
    }
}
