/*
 * Always streams, whatever the request's stream flag says, whereas the real chat API sends one
 * JSON answer when stream is false or absent. It also ignores the model.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the OpenAI-style chat API, which can't be had here. It is no model: on 127.0.0.1
 * and a free port, it streams back the words of the last message, one server-sent line each,
 * then "data: [DONE]". An image part comes back as one word: a data URI's media type and decoded
 * byte count ("image/png:5"), or a link as it is. A request whose Authorization is not
 * "Bearer " plus the key gets 401.
 */
public final class ChatServer implements AutoCloseable {

    private final HttpServer server;
    private final String key;

    public ChatServer(String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions";
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // The real API answers a bad key with 401 and a JSON error body. This stub sends
                // 401 with no body.
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            List<String> words;
            try {
                words = words(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (String word : words) {
                JSONObject delta = new JSONObject().put("content", word);
                JSONObject choice = new JSONObject().put("delta", delta);
                // Each chunk carries only choices[].delta.content, without the id, object, model
                // and role fields that the real API's chunks include.
                out.write(("data: " + new JSONObject().put("choices", new JSONArray().put(choice)) + "\n\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static List<String> words(JSONObject request) throws JSONException {
        List<String> words = new ArrayList<>();
        JSONArray messages = request.optJSONArray("messages");
        if (messages == null || messages.length() == 0) return words;
        Object content = messages.getJSONObject(messages.length() - 1).get("content");
        if (!(content instanceof JSONArray)) {
            split(content.toString(), words);
            return words;
        }
        JSONArray parts = (JSONArray) content;
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            if (part.has("image_url")) words.add(describe(part.getJSONObject("image_url").getString("url")));
            else split(part.optString("text"), words);
        }
        return words;
    }

    private static void split(String text, List<String> words) {
        for (String word : text.trim().split("\\s+")) {
            if (!word.isEmpty()) words.add(word);
        }
    }

    private static String describe(String url) {
        if (!url.startsWith("data:")) return url;
        String type = url.substring(5, url.indexOf(';'));
        return type + ":" + Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1)).length;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
