/*
 * Sends chat-style completion requests to an HTTP endpoint and delivers the streamed reply line by
 * line. A Context keeps a JSON array of role and content messages; send appends the user turn,
 * optionally with an image, and starts a StreamRequestThread. sendJson, sendToView and
 * appendToView start other workers that differ in what they post and where the lines go. All
 * workers share the static thread field: every entry point interrupts the previous worker and
 * replaces it, and each worker compares thread with itself before reporting, so a superseded
 * request drops its output. init supplies the key used when no authorization is passed.
 */
package com;

import android.app.Activity;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AI {
	/**
	 * Conversation history; getMessages hands out the live array, so anything appended through it,
	 * as send does, stays in this context.
	 */
	public static class Context {
		final JSONArray messages;
		public Context() {
			messages = new JSONArray();
		}
		/**
		 * Appends one object with role and content keys to the end of the history.
		 */
		public void add(String role,String content) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("role", role);
			o.put("content",content);
			messages.put(o);
		}
		public JSONArray getMessages(){
			return messages;
		}
		public void delMessage(int index) {
			messages.remove(index);
		}
	}
	/**
	 * Used as the bearer token whenever a worker builds its own Authorization header.
	 */
	private static String API_KEY;
	public static void init(final String apikey){
		API_KEY = apikey;
	}

	static class StreamRequestThread extends Thread{
		private final Callback callback;
		private final JSONObject json;
		private final String api,zangKey;
		private final long step;
		/**
		 * step is the pause in milliseconds after each delivered line; a null zangKey falls back
		 * to the stored bearer key, otherwise zangKey is sent as the whole header value.
		 */
		StreamRequestThread(String api,String zangKey,JSONObject json,Callback c,long step){
			this.api=api;this.zangKey=zangKey;this.json=json;this.callback=c;this.step=step;
		}
		@Override
		public void run() {
			try {
				URL url = new URL(api);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("Authorization",zangKey == null ? "Bearer " + API_KEY : zangKey);

				OutputStream os = conn.getOutputStream();
				byte[] input = json.toString().getBytes();
				os.write(input, 0, input.length);
				os.flush();
				os.close();
				int code = conn.getResponseCode();
				if (code != 200) {
					if(thread!=this)return ;
					callback.onError("状态码:"+code);
					return;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					// Server-sent event framing: "data: {...}" is cut to "{...}" after trimming,
					// blank separator lines are skipped, and "[DONE]" ends the stream with
					// onFinish.
					if(line.startsWith("data:"))line=line.substring(5);
					line=line.trim();
					boolean done=line.equals("[DONE]");
					// Checked before every callback: once another entry point or stop has replaced
					// thread, this worker returns without reporting anything, not even the end.
					if(thread!=this){
						if(done)return;
						reader.close();
						return;
					}
					if (done){
						reader.close();
						callback.onFinish();
						return;
					}
					if(line.isEmpty())continue;
					callback.onMessage(line);
					try{
						// The pause paces delivery; an interrupt from a newer request wakes it
						// early, and the stale check on the next line then ends the loop.
						sleep(step);
					}catch(InterruptedException e){

					}
				}
				reader.close();
			} catch (IOException e) {
				callback.onError(e);
			}
		}
	}
	static class PlainRequestThread extends Thread{
		private final Callback callback;
		private final String message,api,authorization;

		/**
		 * Posts message, an already serialized JSON body, as UTF-8, with the same header fallback
		 * and stream handling as StreamRequestThread but no pacing.
		 */
		PlainRequestThread(String api, String authorization, String message, Callback c){
			this.api=api;this.authorization=authorization;this.message=message;this.callback=c;
		}
		@Override
		public void run() {
			try {
				URL url = new URL(api);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("Authorization",authorization == null ? "Bearer " + API_KEY : authorization);

				OutputStream os = conn.getOutputStream();
				byte[] input = message.getBytes(StandardCharsets.UTF_8);
				os.write(input, 0, input.length);
				os.flush();
				os.close();
				int code = conn.getResponseCode();
				if (code != 200) {
					if(thread!=this)return ;
					callback.onError("状态码:"+code);
					return;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					if(line.startsWith("data:"))line=line.substring(5);
					line=line.trim();
					boolean done=line.equals("[DONE]");
					if(thread!=this){
						if(done)return;
						reader.close();
						return;
					}
					if (done){
						reader.close();
						callback.onFinish();
						return;
					}
					if(line.isEmpty())continue;
					callback.onMessage(line);
				}
				reader.close();
			} catch (IOException e) {
				callback.onError(e);
			}
		}
	}
	/**
	 * Every data line replaces the text rather than adding to it, so the view holds only the
	 * latest raw chunk, and the end shows "over"; the Authorization header always uses the stored
	 * key.
	 */
	static class UiStreamThread extends Thread{
		private final TextView textView;
		private final String api;
		private final Activity activity;
		private final JSONObject json;
		UiStreamThread(String api, JSONObject json, Activity a,TextView t){
			this.api=api;this.activity=a;this.textView=t;this.json=json;
		}
		@Override
		public void run() {
			try {
				URL url = new URL(api);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("Authorization","Bearer " + API_KEY);

				OutputStream os = conn.getOutputStream();
				byte[] input = json.toString().getBytes(StandardCharsets.UTF_8);
				os.write(input, 0, input.length);
				os.flush();
				os.close();

				int code = conn.getResponseCode();
				if (code != 200) {
					if(thread!=this)return ;
					activity.runOnUiThread(new ErrorCodeRunnable(textView,code));//必须使用runOnUiThread
					return;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					if(line.startsWith("data:"))line=line.substring(5);
					line=line.trim();
					boolean done=line.equals("[DONE]");
					if(thread!=this){
						if(done)return;
						reader.close();
						return;
					}
					if (done){
						reader.close();
						activity.runOnUiThread(new DoneRunnable(textView));
						return;
					}
					if(line.isEmpty())continue;
					activity.runOnUiThread(new LineRunnable(textView,line));
				}
				reader.close();
			} catch (IOException e) {
				activity.runOnUiThread(new ExceptionRunnable(textView,e));
			}
		}
		class ErrorCodeRunnable implements Runnable {
			private final TextView textView;
			private final int code;
			ErrorCodeRunnable(TextView t,int i) {
				textView = t;
				code=i;
			}
			@Override
			public void run() {
				textView.setText("error:服务器响应状态码:" + code);
			}
		}
		class ExceptionRunnable implements Runnable {
			private final TextView textView;
			private final IOException exception;
			ExceptionRunnable(TextView t,IOException e) {
				textView = t;
				exception=e;
			}
			@Override
			public void run() {
				textView.setText("error:" + exception);
			}
		}
		class LineRunnable implements Runnable {
			private final TextView textView;
			private final String line;
			LineRunnable(TextView t,String l) {
				textView = t;
				line=l;
			}
			@Override
			public void run() {
				textView.setText(line);
			}
		}
		class DoneRunnable implements Runnable {
			private final TextView textView;
			DoneRunnable(TextView t) {
				textView = t;
			}
			@Override
			public void run() {
				textView.setText("over");
			}
		}
	}
	/**
	 * Delivers each data line both to the callback and, as its parsed delta text, to the TextView;
	 * the view's context must be an Activity for the cast that reaches the UI thread.
	 */
	static class AppendStreamThread extends Thread{
		private final TextView textView;
		private final String api;
		private final JSONObject json;
		private final Callback callback;
		AppendStreamThread(String api, JSONObject json, Callback c, TextView t){
			this.api=api;this.json=json;this.callback=c;this.textView=t;
		}
		@Override
		public void run() {
			try {
				URL url = new URL(api);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("Authorization","Bearer " + API_KEY);

				OutputStream os = conn.getOutputStream();
				byte[] input = json.toString().getBytes(StandardCharsets.UTF_8);
				os.write(input, 0, input.length);
				os.flush();
				os.close();
				int code = conn.getResponseCode();
				if (code != 200) {
					if(thread!=this)return ;
					callback.onError("状态码:"+code);
					return;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					if(line.startsWith("data:"))line=line.substring(5);
					line=line.trim();
					boolean done=line.equals("[DONE]");
					if(thread!=this){
						if(done)return;
						reader.close();
						return;
					}
					if (done){
						reader.close();
						callback.onFinish();
						return;
					}
					if(line.isEmpty())continue;
					callback.onMessage(line);
					((Activity)textView.getContext()).runOnUiThread(new AppendLineRunnable(textView,line));
				}
				reader.close();
			} catch (IOException e) {
				callback.onError(e);
			}
		}
		class AppendLineRunnable implements Runnable {
			private final TextView textView;
			private final String line;
			AppendLineRunnable(TextView t, String l) {
				textView=t;line=l;
			}
			@Override
			public void run() {
				try {
					// Takes choices[0].delta.content: {"choices":[{"delta":{"content":"Hi"}}]}
					// appends "Hi" and a newline, while a line without that shape throws
					// JSONException and adds nothing.
					textView.append(new JSONObject(line).getJSONArray("choices").getJSONObject(0).getJSONObject("delta").get("content")+"\n");
				} catch (JSONException e) {
				}
			}
		}
	}
	/**
	 * photo may be null or blank for a text-only turn; otherwise it is an http link or a local
	 * file path. The user message is appended to the context's array before the worker starts, so
	 * it stays there even if the request later fails.
	 */
	public static void send(String zangKey,String api,String model,String zh,String photo,Object currentContext,Object c,long step) {
		Callback callback=(Callback)c;
		try {
			// On the first call thread is still null; the resulting exception is swallowed so a
			// request can start anyway.
			thread.interrupt();
		} catch (Exception e) {
		}
		JSONObject json;
		try {
			// Without a context a fresh array is used, so the request carries only this one user
			// message.
			JSONArray messages=currentContext!=null?((Context)currentContext).getMessages():new JSONArray();

			json = new JSONObject();
			json.put("role","user");
			if(photo!=null&&!photo.trim().isEmpty())
			{
				// With a photo the content becomes an array: a text part followed by an image_url
				// part whose url is the link or data URI.
				JSONArray contents = new JSONArray();
				JSONObject zh_ = new JSONObject();
				zh_.put("text", zh);
				zh_.put("type", "text");
				contents.put(zh_);
				JSONObject o = new JSONObject();
				JSONObject url = new JSONObject();
				// An http link is passed through; anything else is read as a local file and sent
				// as a data URI. A file that can't be read ends in onError.
				url.put("url", Objects.requireNonNull(photo.startsWith("http")?photo:encodeImage(photo), photo));
				o.put("image_url", url);
				o.put("type", "image_url");
				contents.put(o);
				json.put("content", contents);
			}
			else json.put("content", zh);
			messages.put(json);

			// json now becomes the request body: the model, the whole message history and stream
			// set to true.
			json = new JSONObject();
			json.put("model", model);
			json.put("messages", messages);
			json.put("stream", true);
			thread=new StreamRequestThread(api,zangKey,json,callback,step);
			thread.start();
		} catch (Exception e) {
			callback.onError(e);
		}
	}
	/**
	 * jsonString is posted unchanged, so the caller builds the whole request body.
	 */
	public static void sendJson(String api,String authorization,String jsonString,String currentContext,Object c) {
		Callback callback=(Callback)c;
		try {
			thread.interrupt();
		} catch (Exception e) {
		}
		try {
			thread=new PlainRequestThread(api,authorization,jsonString,callback);
			thread.start();
		} catch (Exception e) {
			callback.onError(e);
		}
	}
	/**
	 * Shows the stream in textView through UiStreamThread; any earlier request is abandoned.
	 */
	public static void sendToView(String api,JSONObject json,Activity activity,TextView textView) {
		try {
			thread.interrupt();
		} catch (Exception e) {
		}
		thread=new UiStreamThread(api,json,activity,textView);
		thread.start();
	}
	/**
	 * Appends each delta's content to textView and relays the lines to c, through
	 * AppendStreamThread; any earlier request is abandoned.
	 */
	public static void appendToView(String api,JSONObject json,Object c,TextView textView) {
		try {
			thread.interrupt();
		} catch (Exception e) {
		}
		thread=new AppendStreamThread(api,json,(Callback)c,textView);
		thread.start();
	}

	/**
	 * Reads the whole file into memory and wraps it as a data URI; any failure, such as a missing
	 * file, returns null instead of throwing.
	 */
	public static String encodeImage(String url) {
		try {
			byte[] imageInByte =
					Files.readAllBytes(Paths.get(url));

			String result = Base64.getEncoder().encodeToString(imageInByte).replace("\n", "");
			// The type is the text after the last dot, so "a/b.png" gives
			// "data:image/png;base64,...", the type is lower-cased, and "jpg" becomes "jpeg".
			String type=url.substring(url.lastIndexOf(".")+1).toLowerCase(Locale.ROOT);if(type.equals("jpg"))type="jpeg";

			// A path with no dot makes lastIndexOf return -1, so the whole lower-cased path
			// becomes the type.
			return "data:image/"+type+";base64,"+result;
		} catch (Exception e) {
			return null;
		}
	}
	public static boolean hasZang(String line){
		// True when the line contains at least one code point from U+0F00 through U+0FFF; null
		// gives false.
		return line!=null&&line.matches(".*[\\u0F00-\\u0FFF].*");
	}
	/**
	 * onError receives either a status text built from the HTTP code or the thrown exception; all
	 * three methods run on the worker thread, so implementations must move view updates to the UI
	 * thread themselves.
	 */
	public static interface Callback{
		public void onMessage(String line);
		public void onError(Object e);
		public void onFinish();
	}

	class ErrorRunnable implements Runnable {
		private final TextView textView;
		private final Exception e;
		ErrorRunnable(TextView t,Exception e) {
			textView = t;this.e=e;
		}
		@Override
		public void run() {
			textView.setText("error:"+e);
		}
	}
	/**
	 * Interrupts the current worker and clears thread; since every worker compares thread with
	 * itself, a running request stops delivering lines, onFinish and status errors.
	 */
	public static void stop(){
		try {
			thread.interrupt();
		} catch (Exception e) {
		}
		thread=null;
	}
	/**
	 * volatile so that a worker sees, at its next check, a replacement made on the caller's
	 * thread.
	 */
	static volatile Thread thread;
}
