/*
 * Tests the AI chat client against a local ChatServer that streams back the words of the last
 * message. Recorder collects each line's delta content, any errors and the number of finishes.
 * Every test waits on AI.thread, the request's thread, before it checks. The cases cover a shared
 * Context across turns, an image from a file or a link, a wrong key and an explicit authorization
 * value, stop from inside a callback, sendJson, the two TextView helpers, and the Tibetan-text
 * check.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class AITest {

    private ChatServer server;

    /** Keeps what a request reports. */
    static class Recorder implements AI.Callback {
        /**
         * The callbacks come in while the test thread waits on AI.thread, so the lists are
         * synchronized and finishes is volatile.
         */
        final List<String> contents = Collections.synchronizedList(new ArrayList<>());
        final List<Object> errors = Collections.synchronizedList(new ArrayList<>());
        volatile int finishes;

        @Override
        public void onMessage(String line) {
            try {
                // Reads the line shape that ChatServer sends, choices[0].delta.content. Any line
                // that doesn't parse to that shape is counted as an error instead.
                contents.add(new JSONObject(line).getJSONArray("choices").getJSONObject(0)
                        .getJSONObject("delta").getString("content"));
            } catch (Exception e) {
                errors.add(e);
            }
        }

        @Override
        public void onError(Object e) {
            errors.add(e);
        }

        @Override
        public void onFinish() {
            finishes++;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new ChatServer("key");
        // The key matches the server's, so requests pass. Tests that call init("wrong") get 401
        // instead.
        AI.init("key");
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static JSONObject body(String text) throws Exception {
        // Builds the request shape ChatServer reads: a messages array whose last content is a
        // plain string, with stream set to true.
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", text));
        return new JSONObject().put("model", "m").put("messages", messages).put("stream", true);
    }

    private static void awaitCurrent() throws InterruptedException {
        // Waits at most 10 s. A timeout doesn't fail the test by itself; the assertions that
        // follow do.
        AI.thread.join(10000);
    }

    @Test
    public void sendStreamsEachTurnAndKeepsTheUserTurnsInTheContext() throws Exception {
        AI.Context context = new AI.Context();
        Recorder first = new Recorder();
        AI.send(null, server.url(), "m", "hello streaming world", null, context, first, 0);
        awaitCurrent();
        assertEquals(List.of("hello", "streaming", "world"), first.contents);
        assertEquals(1, first.finishes);

        File image = File.createTempFile("photo", ".png");
        Files.write(image.toPath(), new byte[] {1, 2, 3, 4, 5});
        Recorder second = new Recorder();
        AI.send(null, server.url(), "m", "what is this", image.getPath(), context, second, 0);
        awaitCurrent();
        // The five-byte file comes back as "image/png:5". So AI sent it as a data URI with the png
        // media type, whose Base64 payload decodes to five bytes.
        assertEquals(List.of("what", "is", "this", "image/png:5"), second.contents);
        assertEquals(1, second.finishes);
        // After two sends the context holds two messages, and the first is the first turn's user
        // text.
        assertEquals(2, context.getMessages().length());
        assertEquals("hello streaming world", context.getMessages().getJSONObject(0).getString("content"));
    }

    @Test
    public void aLinkedImageIsSentAsTheLink() throws Exception {
        Recorder recorder = new Recorder();
        AI.send(null, server.url(), "m", "see", "http://127.0.0.1/a.jpg", null, recorder, 0);
        awaitCurrent();
        // The link is echoed unchanged, so it was sent as a link and not turned into a data URI.
        assertEquals(List.of("see", "http://127.0.0.1/a.jpg"), recorder.contents);
    }

    @Test
    public void aWrongKeyEndsInOnErrorWithTheStatus() throws Exception {
        AI.init("wrong");
        Recorder recorder = new Recorder();
        AI.send(null, server.url(), "m", "hello", null, null, recorder, 0);
        awaitCurrent();
        // A 401 reaches onError as the text "状态码:401", and onFinish is not called.
        assertEquals(List.of("状态码:401"), recorder.errors);
        assertEquals(0, recorder.finishes);

        // A zangKey is the whole header value and overrides the key given to init.
        Recorder withZangKey = new Recorder();
        AI.send("Bearer key", server.url(), "m", "hello", null, null, withZangKey, 0);
        awaitCurrent();
        assertEquals(List.of("hello"), withZangKey.contents);
    }

    @Test
    public void stopDropsEveryFurtherCallbackOfTheCurrentRequest() throws Exception {
        Recorder recorder = new Recorder() {
            @Override
            public void onMessage(String line) {
                super.onMessage(line);
                // Stops the request from inside the first onMessage. The assertions below show
                // that nothing more arrives, not even onFinish or onError.
                AI.stop();
            }
        };
        AI.send(null, server.url(), "m", "one two three", null, null, recorder, 50);
        Thread request = AI.thread;
        request.join(10000);
        assertEquals(List.of("one"), recorder.contents);
        assertEquals(0, recorder.finishes);
        assertTrue(recorder.errors.isEmpty());
    }

    @Test
    public void sendJsonRelaysTheLinesWithTheGivenAuthorization() throws Exception {
        AI.init("wrong");
        Recorder recorder = new Recorder();
        // The authorization value given here is sent as it stands and overrides init("wrong"), so
        // the server accepts it.
        AI.sendJson(server.url(), "Bearer key", body("raw body").toString(), null, recorder);
        awaitCurrent();
        assertEquals(List.of("raw", "body"), recorder.contents);
        assertEquals(1, recorder.finishes);
    }

    @Test
    public void theViewStartersShowTheStream() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView newest = new TextView(activity);
        AI.sendToView(server.url(), body("a b"), activity, newest);
        awaitCurrent();
        // Idles the main looper so the updates posted to the TextView run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // sendToView leaves "over" in the view once the stream ends, not the words it streamed.
        assertEquals("over", newest.getText().toString());

        TextView appended = new TextView(activity);
        Recorder recorder = new Recorder();
        AI.appendToView(server.url(), body("a b"), recorder, appended);
        awaitCurrent();
        shadowOf(Looper.getMainLooper()).idle();
        // appendToView adds each content followed by a newline, and still reports to the recorder.
        assertEquals("a\nb\n", appended.getText().toString());
        assertEquals(List.of("a", "b"), recorder.contents);
        assertEquals(1, recorder.finishes);

        AI.init("wrong");
        AI.sendToView(server.url(), body("a"), activity, newest);
        awaitCurrent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error:服务器响应状态码:401", newest.getText().toString());
    }

    @Test
    public void hasZangTellsTibetanText() {
        assertTrue(AI.hasZang("hello བོད་ཡིག"));
        assertFalse(AI.hasZang("hello 你好"));
        // Tibetan script gives true; Chinese text and null give false.
        assertFalse(AI.hasZang(null));
    }
}
