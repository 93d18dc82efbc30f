/*
 * Stand-in for the Companion API that ScreenAsk calls, served by StandInServers: /api/chat,
 * /api/see (board version 2 as one JSON, version 3 as an NDJSON stream), /api/speak through
 * espeak-ng, and /api/play-verify, which always reports an unpaid purchase. No model runs here:
 * each reply is computed from the request, namely the question's words (and any "a op b" sum in
 * it), the decoded picture's size and mean colour, and the previous question sent as context.
 */
package space.mivador.companion;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class StandInApi {
  private static final Pattern SUM = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*([-+*/x×÷])\\s*(-?\\d+(?:\\.\\d+)?)");
  private static final Pattern CHOICE = Pattern.compile("\\b(?:options?|choices?|mcqs?|multiple[- ]choice)\\b");
  private static final Pattern DIAGRAM = Pattern.compile("\\b(?:diagram|flow ?chart|flow-chart)\\b");
  private static final Pattern PLOT = Pattern.compile("\\b(?:graph|plot)\\b");
  private final StandInServers servers;

  StandInApi(StandInServers servers) { this.servers = servers; }

  void handle(HttpExchange x, String path, byte[] raw) throws Exception {
    StandInServers.User u = servers.account(x);
    if (u == null) { StandInServers.send(x, 401, code("sign_in_required")); return; }
    JSONObject in = new JSONObject(new String(raw, StandardCharsets.UTF_8));
    if (path.equals("/api/play-verify")) {
      StandInServers.send(x, 200, new JSONObject().put("status", "inactive"));
    } else if (path.equals("/api/speak")) {
      speak(x, in.optString("input"), in.optString("language"));
    } else if (!path.equals("/api/chat") && !path.equals("/api/see")) {
      StandInServers.send(x, 404, code("not_found"));
    } else if (servers.busy.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
      StandInServers.send(x, 429, code("provider_busy"));
    } else if (path.equals("/api/chat")) {
      JSONArray messages = in.optJSONArray("messages");
      String question = "";
      for (int i = 0; messages != null && i < messages.length(); i++) {
        JSONObject m = messages.getJSONObject(i);
        if ("user".equals(m.optString("role"))) question = m.optString("content");
      }
      if (!servers.spend(u)) { StandInServers.send(x, 402, code("tokens_exhausted")); return; }
      StandInServers.send(x, 200, new JSONObject().put("answer", String.join(" ", new Reply(question, null, null, false).answer)));
    } else {
      BufferedImage image;
      try {
        image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(in.optString("image"))));
      } catch (IllegalArgumentException | IOException e) {
        image = null;
      }
      if (image == null) { StandInServers.send(x, 422, code("image_unreadable")); return; }
      if (!servers.spend(u)) { StandInServers.send(x, 402, code("tokens_exhausted")); return; }
      JSONObject context = in.optJSONObject("context");
      Reply r = new Reply(in.optString("question"), image, context == null ? null : context.optString("question", null),
          in.optBoolean("detail"));
      if (in.optInt("responseVersion") == 3) stream(x, r, x.getRequestHeaders().getFirst("X-Request-ID"));
      else StandInServers.send(x, 200, version2(r));
    }
  }

  private static JSONObject version2(Reply r) throws Exception {
    JSONArray blocks = new JSONArray();
    for (String s : r.answer) blocks.put(new JSONObject().put("type", "answer").put("text", s));
    blocks.put(new JSONObject().put("type", "text").put("text", r.reason));
    for (int i = 0; i < r.steps.size(); i++) {
      blocks.put(new JSONObject().put("type", "text").put("text", "Step " + (i + 1) + ": " + r.steps.get(i)));
    }
    JSONObject board = new JSONObject().put("version", 2).put("blocks", blocks)
        .put("spoken", r.answer.get(0)).put("reason", r.reason);
    r.diagram(board);
    return new JSONObject().put("answer", String.join(" ", r.answer)).put("board", board);
  }

  private static void stream(HttpExchange x, Reply r, String requestId) throws Exception {
    x.getResponseHeaders().set("Content-Type", "application/x-ndjson");
    x.sendResponseHeaders(200, 0);
    try (OutputStream out = x.getResponseBody()) {
      int[] sequence = {0};
      Emitter emit = event -> {
        out.write((event.put("requestId", requestId).put("sequence", ++sequence[0]) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
      };
      emit.send(new JSONObject().put("type", "phase").put("phase", "vision").put("status", "done"));
      List<String> markdown = new ArrayList<>();
      markdown.add(String.join(" ", r.answer));
      emit.send(block("answer", markdown.get(0)));
      markdown.add("**Why:** " + r.reason);
      emit.send(block("insight", r.reason));
      StringBuilder working = new StringBuilder();
      for (int i = 0; i < r.steps.size(); i++) {
        emit.send(block("working", r.steps.get(i)));
        working.append(i == 0 ? "" : "\n").append(i + 1).append(". ").append(r.steps.get(i));
      }
      if (working.length() > 0) markdown.add(working.toString());
      JSONArray content = new JSONArray();
      for (String m : markdown) content.put(new JSONObject().put("type", "markdown").put("text", m));
      JSONObject board = new JSONObject().put("version", 3).put("answer", String.join("\n\n", markdown))
          .put("contentBlocks", content);
      r.diagram(board);
      if (r.plot != null) board.put("visualSpec", r.plot);
      emit.send(new JSONObject().put("type", "complete").put("answer", String.join(" ", r.answer)).put("board", board));
    }
  }

  private interface Emitter { void send(JSONObject event) throws Exception; }

  private static JSONObject block(String kind, String text) throws Exception {
    return new JSONObject().put("type", "block").put("blockType", kind).put("text", text);
  }

  private static void speak(HttpExchange x, String text, String language) throws Exception {
    if (text.trim().isEmpty()) { StandInServers.send(x, 400, code("input_required")); return; }
    String voice = language.split("-")[0].toLowerCase(Locale.ROOT);
    byte[] wav;
    try {
      Process p = new ProcessBuilder("espeak-ng", "-v", voice.matches("[a-z]{2,3}") ? voice : "en", "--stdout", "--", text)
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      try (InputStream out = p.getInputStream()) { wav = out.readAllBytes(); }
      if (!p.waitFor(20, TimeUnit.SECONDS) || p.exitValue() != 0 || wav.length < 64) wav = null;
    } catch (IOException e) {
      wav = null;
    }
    if (wav == null) { StandInServers.send(x, 503, code("speech_unavailable")); return; }
    x.getResponseHeaders().set("Content-Type", "audio/wav");
    x.sendResponseHeaders(200, wav.length);
    try (OutputStream out = x.getResponseBody()) { out.write(wav); }
  }

  private static JSONObject code(String code) throws Exception { return new JSONObject().put("code", code); }

  /** Everything one reply says, worked out from the question, the picture and the context. */
  private static final class Reply {
    final List<String> answer = new ArrayList<>(), steps = new ArrayList<>(), words = new ArrayList<>();
    final String reason;
    final boolean diagram;
    /** A version 1 plot spec of the picture's brightness, band by band, when the question asks for a graph. */
    JSONObject plot;

    Reply(String question, BufferedImage image, String earlier, boolean detail) {
      String q = question.trim(), lower = q.toLowerCase(Locale.ROOT);
      Set<String> seen = new LinkedHashSet<>();
      for (String w : lower.split("[^\\p{L}\\p{M}\\p{N}]+")) {
        if (w.codePointCount(0, w.length()) >= 3 && !w.matches("diagram|flow|chart|flowchart")) seen.add(w);
      }
      words.addAll(seen);
      diagram = DIAGRAM.matcher(lower).find();
      String topic = words.isEmpty() ? "what is shown" : String.join(", ", words.subList(0, Math.min(3, words.size())));
      Matcher sum = SUM.matcher(q);
      String result = sum.find() ? solve(sum) : null;
      if (result != null) answer.add(sum.group(1) + " " + sum.group(2) + " " + sum.group(3) + " = " + result + ".");
      if (image == null) {
        if (result == null) answer.add("You asked about " + topic + " (" + q.split("\\s+").length + " words).");
        reason = "This reply is worked out from the words of \"" + clip(q) + "\".";
        return;
      }
      long r = 0, g = 0, b = 0, n = (long) image.getWidth() * image.getHeight();
      for (int y = 0; y < image.getHeight(); y++) {
        for (int x = 0; x < image.getWidth(); x++) {
          int rgb = image.getRGB(x, y);
          r += (rgb >> 16) & 255; g += (rgb >> 8) & 255; b += rgb & 255;
        }
      }
      String colour = String.format("#%02x%02x%02x", r / n, g / n, b / n);
      long bright = (r + g + b) / (3 * n);
      String picture = image.getWidth() + "×" + image.getHeight() + " picture with mean colour " + colour;
      if (PLOT.matcher(lower).find()) {
        JSONArray points = new JSONArray();
        for (int band = 0; band < 4; band++) {
          long level = 0, count = 0;
          for (int y = band * image.getHeight() / 4; y < (band + 1) * image.getHeight() / 4; y++, count += image.getWidth())
            for (int x = 0; x < image.getWidth(); x++) { int rgb = image.getRGB(x, y); level += ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255); }
          points.put(new JSONArray().put(band + 1).put(count == 0 ? 0 : level / (3 * count)));
        }
        try { plot = new JSONObject().put("version", 1).put("type", "plot").put("title", "Brightness of " + topic).put("points", points); }
        catch (Exception e) { throw new IllegalStateException(e); }
      }
      if (CHOICE.matcher(lower).find()) {
        char option = (char) ('A' + bright % 4);
        answer.add(0, "Option " + option + ".");
        reason = "Option " + option + " follows from the " + picture + ": brightness " + bright + " mod 4 = " + bright % 4 + ".";
      } else {
        if (result == null) answer.add("Your question about " + topic + " looks at a " + picture + ".");
        reason = "The picture is " + image.getWidth() + " pixels wide and " + image.getHeight()
            + " high, mean brightness " + bright + " of 255.";
      }
      if (earlier != null && !earlier.trim().isEmpty()) {
        answer.add("This follows on from your earlier question \"" + clip(earlier.trim()) + "\".");
      }
      if (detail) {
        steps.add("Read the question: " + q.split("\\s+").length + " words, key words " + topic + ".");
        steps.add("Measure the picture: " + picture + ".");
        if (result != null) steps.add("Work out " + sum.group(1) + " " + sum.group(2) + " " + sum.group(3) + " = " + result + ".");
        steps.add("Conclude: " + answer.get(0));
      }
    }

    /** Adds diagram stages from the question's words, or marks the diagram failed when fewer than two. */
    void diagram(JSONObject board) throws Exception {
      if (!diagram) return;
      if (words.size() < 2) { board.put("diagramStatus", "failed"); return; }
      JSONArray stages = new JSONArray();
      int count = Math.min(6, words.size());
      for (int i = 0; i < count; i++) {
        String w = clip(words.get(i));
        stages.put(new JSONObject().put("step", w.substring(0, 1).toUpperCase(Locale.ROOT) + w.substring(1))
            .put("detail", "Stage " + (i + 1) + " of " + count + (i + 1 < count ? ", leads to " + words.get(i + 1) : ", the end")));
      }
      board.put("diagramStatus", "ready").put("diagram", new JSONObject().put("type", "flow_chart").put("stages", stages));
    }

    private static String solve(Matcher m) {
      BigDecimal a = new BigDecimal(m.group(1)), b = new BigDecimal(m.group(3));
      switch (m.group(2)) {
        case "+": return a.add(b).stripTrailingZeros().toPlainString();
        case "-": return a.subtract(b).stripTrailingZeros().toPlainString();
        case "/": case "÷": return b.signum() == 0 ? "undefined" : a.divide(b, MathContext.DECIMAL64).stripTrailingZeros().toPlainString();
        default: return a.multiply(b).stripTrailingZeros().toPlainString();
      }
    }

    private static String clip(String s) { return s.length() > 200 ? s.substring(0, 200) + "…" : s; }
  }
}
