/*
 * Sends JSON POST requests to the backend for chat, screen questions, purchase checks and speech,
 * and turns each reply or failure into a return value or an Exception whose message is a short
 * code such as "timeout", "connect", "401", "api:" plus a code, or "no-answer". Every text request
 * goes through the six-argument post, which the shorter overloads reach by filling in a 25000 ms
 * read timeout, a random request id and no progress listener. Requests to /api/see store their
 * connection in activeSee so cancelSee on another thread can disconnect it. Streamed replies are
 * parsed by readSeeStream, which forwards events to a SeeProgress and rebuilds one final JSON
 * answer.
 */
package space.mivador.companion;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Calls to the Companion backend API.
final class ScreenAsk {
  private static final String API = System.getProperty("mivador.api", "https://companion-api.example");

  /**
   * Volatile so the connection written by post is seen by cancelSee on another thread without
   * locking; post stores and clears it under the class lock, so a request never clears a newer
   * one's connection.
   */
  private static volatile HttpURLConnection activeSee;

  private ScreenAsk() {}

  static void cancelSee() {
    // Copied into a local first so a concurrent clear in post's finally block cannot null the
    // field between the check and the disconnect.
    HttpURLConnection c = activeSee;
    if (c != null) c.disconnect();
  }

  static boolean verifyPlayPurchase(String token, String purchaseToken) throws Exception {
    JSONObject body = new JSONObject().put("purchaseToken", purchaseToken);
    JSONObject out = new JSONObject(post("/api/play-verify", token, body));
    // Only an exact "active" status counts; post returns the whole JSON object for this path and
    // skips its answer check.
    return out.optString("status").equals("active");
  }

  static String chat(String token, String question) throws Exception {
    JSONObject body = new JSONObject();
    body.put("messages", new JSONArray()
        .put(new JSONObject().put("role", "user").put("content", question)));
    return post("/api/chat", token, body);
  }

  static String see(String token, String question, String base64Jpeg, boolean deep) throws Exception {
    return see(token, question, base64Jpeg, deep, UUID.randomUUID().toString());
  }

  static String see(String token, String question, String base64Jpeg, boolean deep, String requestId)
      throws Exception {
    JSONObject body = new JSONObject();
    body.put("question", question);
    body.put("image", base64Jpeg);
    body.put("detail", deep);
    body.put("responseVersion", 2);
    // Deep requests get a 45000 ms read timeout instead of 25000; with no listener, post reads the
    // whole body as one JSON document.
    return post("/api/see", token, body, deep ? 45000 : 25000, requestId);
  }

  // Requests the v3 streamed response; a stream that ends without a terminal event is
  // never taken for an answer.
  static String seeStream(String token, String question, String base64Jpeg, boolean deep,
      String requestId, SeeProgress progress) throws Exception {
    return seeStream(token, question, base64Jpeg, deep, requestId, progress, null);
  }

  // Optionally passes the previous question and answer as context to /api/see.
  static String seeStream(String token, String question, String base64Jpeg, boolean deep,
      String requestId, SeeProgress progress, CompanionContextStore.Snapshot activeContext) throws Exception {
    JSONObject body = new JSONObject()
        .put("question", question)
        .put("image", base64Jpeg)
        .put("detail", deep)
        .put("responseVersion", 3);
    // Context is sent only when a snapshot exists; org.json drops a key whose value is null, so a
    // null question or answer is left out.
    if (activeContext != null) {
      body.put("context", new JSONObject()
          .put("question", activeContext.question)
          .put("answer", activeContext.answer));
    }
    return post("/api/see", token, body, deep ? 45000 : 25000, requestId, progress);
  }

  private static String post(String path, String token, JSONObject body) throws Exception {
    return post(path, token, body, 25000);
  }

  private static String post(String path, String token, JSONObject body, int readTimeout) throws Exception {
    return post(path, token, body, readTimeout, UUID.randomUUID().toString());
  }

  private static String post(String path, String token, JSONObject body, int readTimeout, String requestId)
      throws Exception {
    return post(path, token, body, readTimeout, requestId, null);
  }

  private static String post(String path, String token, JSONObject body, int readTimeout,
      String requestId, SeeProgress progress) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
    // Stored before any I/O so cancelSee can end the request during connect, upload or read; only
    // /api/see calls can be cancelled this way.
    if ("/api/see".equals(path)) synchronized (ScreenAsk.class) { activeSee = c; }
    c.setRequestMethod("POST");
    c.setConnectTimeout(15000);
    c.setReadTimeout(readTimeout);
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json");
    c.setRequestProperty("X-Request-ID", requestId);
    c.setRequestProperty("Authorization", "Bearer " + token);
    // Same origin as the app's WebView assets.
    c.setRequestProperty("Origin", "https://appassets.androidplatform.net");
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    try {
      try (OutputStream os = c.getOutputStream()) {
        os.write(bytes);
      }
      int status = c.getResponseCode();
      // getErrorStream may return null, which read turns into an empty string.
      InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
      // Stream parsing needs a listener, a status below 400 and an NDJSON content type; a 200 with
      // application/json is still read whole even when progress is set.
      String text = progress != null && status < 400
          && c.getContentType() != null && c.getContentType().contains("application/x-ndjson")
          ? readSeeStream(in, progress, requestId)
          : read(in);
      // Checked before the error body is parsed, so an authentication failure always surfaces as
      // the bare "401".
      if (status == 401) throw new Exception("401");
      if (status >= 400) {
        String errorCode = "";
        try { errorCode = new JSONObject(text).optString("code"); } catch (JSONException ignored) {}
        // Only codes of 1 to 64 lowercase letters or underscores pass through:
        // {"code":"rate_limited"} gives "api:rate_limited", while a missing code or "Bad-Code"
        // gives "http:" plus the status.
        throw new Exception(errorCode.matches("[a-z_]{1,64}") ? "api:" + errorCode : "http:" + status);
      }
      JSONObject json;
      try { json = new JSONObject(text); } catch (JSONException e) { throw new Exception("no-answer"); }
      if (path.equals("/api/play-verify")) return json.toString();
      if (!json.has("answer") || json.isNull("answer")) throw new Exception("no-answer");
      // With a board present the whole JSON is returned so the caller can read both the answer and
      // the board; this also covers the object rebuilt by readSeeStream.
      if (path.equals("/api/see") && json.optJSONObject("board") != null) return json.toString();
      return json.getString("answer");
    } catch (SocketTimeoutException e) {
      throw new Exception("timeout");
    } catch (IOException e) {
      throw new Exception("connect");
    } finally {
      // Cleared only if no newer /api/see call has replaced it, so an overlapping request stays
      // cancellable.
      synchronized (ScreenAsk.class) { if (activeSee == c) activeSee = null; }
      c.disconnect();
    }
  }

  private static String readSeeStream(InputStream in, SeeProgress progress, String requestId)
      throws Exception {
    if (in == null) throw new Exception("no-answer");
    BufferedReader reader = new BufferedReader(
        new InputStreamReader(in, StandardCharsets.UTF_8));
    // Sequence numbers must start at 1 and rise by exactly one per parsed event; a gap, a repeat
    // or another request's id aborts with "stream-invalid".
    long expected = 0;
    while (true) {
      String line = reader.readLine();
      if (line == null) throw new Exception("stream-incomplete");
      JSONObject event;
      // Lines that are not JSON, such as blank lines, are skipped and do not advance the sequence.
      try { event = new JSONObject(line); } catch (JSONException ignored) { continue; }
      if (!requestId.equals(event.optString("requestId"))
          || event.optLong("sequence", -1) != expected + 1) throw new Exception("stream-invalid");
      expected++;
      // Events of any other type are ignored, though their sequence number has already been
      // counted.
      String type = event.optString("type");
      if ("block".equals(type)) {
        String key = event.optString("blockType");
        String text = event.optString("text");
        // A block is accepted only for the answer, insight or working kinds, and only with
        // non-blank text of at most 4000 characters.
        if ((!key.equals("answer") && !key.equals("insight") && !key.equals("working"))
            || text.trim().isEmpty() || text.length() > 4000) throw new Exception("stream-invalid");
        progress.onEvent(type, key, text);
      } else if ("phase".equals(type)) {
        // The listener gets "phase:status" as the key with empty text; phase "vision" with status
        // "done" gives "vision:done".
        progress.onEvent(type, event.optString("phase") + ":" + event.optString("status"), "");
      } else if ("complete".equals(type)) {
        // Rebuilt in the same answer-and-board shape as a non-streamed reply, so post's later
        // checks treat both alike.
        JSONObject result = new JSONObject().put("answer", event.getString("answer"));
        if (event.optJSONObject("board") != null) result.put("board", event.getJSONObject("board"));
        return result.toString();
      } else if ("incomplete".equals(type)) {
        throw new Exception("stream-incomplete");
      } else if ("error".equals(type)) {
        String errorCode = event.optString("code");
        // An unrecognised or missing code becomes "no-answer" rather than leaking arbitrary text.
        throw new Exception(errorCode.matches("[a-z_]{1,64}") ? "api:" + errorCode : "no-answer");
      }
    }
  }

  interface SeeProgress {
    void onEvent(String type, String key, String text);
  }

  // Returns the spoken audio bytes, or throws "unavailable" on an error status or a too short body.
  static byte[] speak(String token, String text, String lang) throws Exception {
    JSONObject body = new JSONObject();
    body.put("input", text);
    body.put("language", lang);
    HttpURLConnection c = (HttpURLConnection) new URL(API + "/api/speak").openConnection();
    c.setRequestMethod("POST");
    c.setConnectTimeout(10000);
    c.setReadTimeout(12000);
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json");
    c.setRequestProperty("X-Request-ID", UUID.randomUUID().toString());
    c.setRequestProperty("Authorization", "Bearer " + token);
    c.setRequestProperty("Origin", "https://appassets.androidplatform.net");
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    try {
      try (OutputStream os = c.getOutputStream()) {
        os.write(bytes);
      }
      int status = c.getResponseCode();
      byte[] audio = readBytes(status < 400 ? c.getInputStream() : c.getErrorStream());
      // A body under 64 bytes is rejected even with a success status.
      if (status >= 400 || audio.length < 64) throw new Exception("unavailable");
      return audio;
    } finally {
      c.disconnect();
    }
  }

  private static byte[] readBytes(InputStream in) throws Exception {
    // A missing stream yields an empty array, which speak's 64-byte minimum then rejects.
    if (in == null) return new byte[0];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
    return out.toByteArray();
  }

  private static String read(InputStream in) throws Exception {
    if (in == null) return "";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
    // Decoding after all bytes are collected keeps multi-byte UTF-8 characters from being split
    // across 4096-byte reads.
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
