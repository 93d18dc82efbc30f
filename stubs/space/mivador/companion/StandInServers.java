/*
 * Stand-in for the two servers the app talks to: the Supabase project of MobileSignIn (Google
 * id-token sign-in, refresh, profile edit, logout, quota RPC, storage uploads) and, through
 * StandInApi, the Companion API of ScreenAsk. Both run on one HttpServer on 127.0.0.1 with a free
 * port; up() starts it once per class loader and points the system properties mivador.api and
 * mivador.supabase at it, so it must run before ScreenAsk or MobileSignIn is loaded. Access tokens
 * are HS256 JWTs signed with a key made per run; accounts, sessions and stored objects live in
 * memory. Every request is logged in seen.
 */
package space.mivador.companion;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Routes each request by path: /api/ goes to StandInApi, while every other path must carry the
 * apikey header, then either takes one of the two token grants or needs a bearer token whose
 * session is looked up under this object's lock before the profile, logout, quota and storage
 * routes.
 */
final class StandInServers {
  private static final String KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
  private static StandInServers one;

  /** One received request: method, raw path with query, headers and body. */
  static final class Req {
    final String method, path;
    final Headers headers;
    final byte[] body;
    Req(String method, String path, Headers headers, byte[] body) {
      this.method = method; this.path = path; this.headers = headers; this.body = body;
    }
    String text() { return new String(body, StandardCharsets.UTF_8); }
  }

  static final class User {
    final String id = UUID.randomUUID().toString(), email;
    String name, avatar;
    int total = 50, used;
    User(String email) { this.email = email; }
  }

  final List<Req> seen = new CopyOnWriteArrayList<>();
  /** Each unit makes the next answered /api/chat or /api/see fail with 429 provider_busy. */
  final AtomicInteger busy = new AtomicInteger();
  /** Lifetime of access tokens issued from now on; below 120 the app treats them as expiring. */
  volatile int ttlSeconds = 3600;
  final String url;
  /** The server itself; a test may add a context for a crafted reply. */
  final HttpServer server;

  private final byte[] secret = new byte[32];
  private final SecureRandom random = new SecureRandom();
  private final Map<String, User> users = new HashMap<>();
  private final Map<String, User> sessions = new HashMap<>();
  private final Map<String, String> refreshes = new HashMap<>();
  private final Map<String, byte[]> objects = new HashMap<>();
  private final StandInApi api = new StandInApi(this);

  private StandInServers() throws IOException {
    random.nextBytes(secret);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stand-in-server");
      t.setDaemon(true);
      return t;
    }));
    server.createContext("/", this::handle);
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  static synchronized StandInServers up() {
    if (one == null) {
      try { one = new StandInServers(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    System.setProperty("mivador.api", one.url);
    System.setProperty("mivador.supabase", one.url);
    return one;
  }

  Req last(String pathPrefix) {
    for (int i = seen.size() - 1; i >= 0; i--) if (seen.get(i).path.startsWith(pathPrefix)) return seen.get(i);
    return null;
  }

  synchronized byte[] stored(String path) { return objects.get(path); }

  synchronized void allowance(String email, int total) { user(email).total = total; }

  private void handle(HttpExchange x) throws IOException {
    try {
      byte[] body = x.getRequestBody().readAllBytes();
      String query = x.getRequestURI().getRawQuery(), path = x.getRequestURI().getPath();
      seen.add(new Req(x.getRequestMethod(), x.getRequestURI().getRawPath() + (query == null ? "" : "?" + query),
          x.getRequestHeaders(), body));
      if (path.startsWith("/api/")) api.handle(x, path, body);
      else supabase(x, path, query == null ? "" : query, body);
    } catch (Exception e) {
      e.printStackTrace();
      try { send(x, 500, new JSONObject().put("code", "server_error")); } catch (Exception ignored) { }
    } finally {
      x.close();
    }
  }

  private void supabase(HttpExchange x, String path, String query, byte[] raw) throws Exception {
    String method = x.getRequestMethod();
    if (!KEY.equals(x.getRequestHeaders().getFirst("apikey"))) {
      send(x, 401, new JSONObject().put("msg", "No API key found in request"));
      return;
    }
    JSONObject in = raw.length == 0 || !path.startsWith("/auth/") ? new JSONObject()
        : new JSONObject(new String(raw, StandardCharsets.UTF_8));
    if (method.equals("POST") && path.equals("/auth/v1/token")) {
      if (query.equals("grant_type=id_token")) signIn(x, in);
      else if (query.equals("grant_type=refresh_token")) refresh(x, in.optString("refresh_token"));
      else send(x, 400, error("unsupported_grant_type", "grant_type is not supported"));
      return;
    }
    String sid = session(x);
    synchronized (this) {
      User u = sid == null ? null : sessions.get(sid);
      if (u == null) {
        send(x, 401, new JSONObject().put("msg", "invalid JWT"));
      } else if (method.equals("PUT") && path.equals("/auth/v1/user")) {
        // Only full_name is taken from data, and the reply holds just id, email and that metadata,
        // whereas Supabase merges every key of data into user_metadata and returns a full user
        // record.
        JSONObject data = in.optJSONObject("data");
        if (data != null && data.opt("full_name") instanceof String) u.name = data.getString("full_name");
        send(x, 200, user(u));
      } else if (method.equals("POST") && path.equals("/auth/v1/logout")) {
        // Only this session and its refresh tokens end here, while a Supabase logout without a
        // scope revokes all of the user's sessions.
        sessions.remove(sid);
        refreshes.values().removeIf(sid::equals);
        x.sendResponseHeaders(204, -1);
      } else if (method.equals("POST") && path.equals("/rest/v1/rpc/read_own_mivador_mobile_token_quota")) {
        ZonedDateTime end = ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate()
            .plusMonths(1).atStartOfDay(ZoneOffset.UTC);
        send(x, 200, new JSONObject().put("total", u.total).put("used", u.used)
            .put("remaining", Math.max(0, u.total - u.used)).put("period_end", end.toInstant().toString()));
      } else if (method.equals("POST") && path.startsWith("/storage/v1/object/companion/")) {
        String key = path.substring("/storage/v1/object/companion/".length());
        // Any signed-in account may write or overwrite any key, since no policy is checked here;
        // Supabase Storage applies the bucket's row-level security policies.
        if (objects.containsKey(key) && !"true".equals(x.getRequestHeaders().getFirst("x-upsert"))) {
          send(x, 409, new JSONObject().put("statusCode", "409").put("error", "Duplicate")
              .put("message", "The resource already exists"));
        } else {
          objects.put(key, raw);
          send(x, 200, new JSONObject().put("Key", "companion/" + key));
        }
      } else {
        send(x, 404, new JSONObject().put("msg", "no route for " + method + " " + path));
      }
    }
  }

  private synchronized void signIn(HttpExchange x, JSONObject in) throws Exception {
    JSONObject claims;
    // Only the payload is decoded: the token's signature, issuer, audience and expiry go unchecked
    // here, whereas Supabase verifies them against Google's keys.
    try {
      claims = new JSONObject(new String(Base64.getUrlDecoder().decode(in.getString("id_token").split("\\.")[1]),
          StandardCharsets.UTF_8));
    } catch (Exception e) {
      send(x, 400, error("invalid_request", "id_token is not a JWT"));
      return;
    }
    if (!"google".equals(in.optString("provider"))) {
      send(x, 400, error("validation_failed", "Unsupported provider: " + in.optString("provider")));
    } else if (!in.has("nonce") || !claims.has("nonce")
        || !claims.getString("nonce").equals(sha256Hex(in.getString("nonce")))) {
      // This reply also comes when neither the request nor the token has a nonce, a case Supabase
      // accepts.
      send(x, 400, error("invalid_request",
          "Passed nonce and nonce in id_token should either both exist or not."));
    } else if (claims.optString("email").isEmpty()) {
      send(x, 400, error("invalid_request", "id_token carries no email"));
    } else {
      User u = user(claims.getString("email"));
      if (u.name == null) u.name = claims.optString("name", "");
      if (u.avatar == null && claims.has("picture")) u.avatar = claims.getString("picture");
      String sid = UUID.randomUUID().toString();
      sessions.put(sid, u);
      send(x, 200, tokens(u, sid));
    }
  }

  private synchronized void refresh(HttpExchange x, String token) throws Exception {
    // A refresh token works once and is gone after its first use, whereas Supabase also rotates
    // them but by default accepts a reuse within a short interval.
    String sid = refreshes.remove(token);
    if (sid == null || !sessions.containsKey(sid)) {
      send(x, 400, error("invalid_grant", "Invalid Refresh Token: Refresh Token Not Found"));
    } else {
      send(x, 200, tokens(sessions.get(sid), sid));
    }
  }

  /** The signed-in account of a valid, unexpired, not logged-out bearer token, or null. */
  synchronized User account(HttpExchange x) {
    String sid = session(x);
    return sid == null ? null : sessions.get(sid);
  }

  /** Takes one answer from the account's allowance; false when none is left. */
  synchronized boolean spend(User u) {
    if (u.used >= u.total) return false;
    u.used++;
    return true;
  }

  private String session(HttpExchange x) {
    String auth = x.getRequestHeaders().getFirst("Authorization");
    if (auth == null || !auth.startsWith("Bearer ")) return null;
    String[] parts = auth.substring(7).split("\\.");
    try {
      if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII),
          parts[2].getBytes(StandardCharsets.US_ASCII))) return null;
      JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
      return claims.getLong("exp") > System.currentTimeMillis() / 1000 ? claims.getString("session_id") : null;
    } catch (Exception e) {
      return null;
    }
  }

  private JSONObject tokens(User u, String sid) throws Exception {
    long now = System.currentTimeMillis() / 1000, ttl = ttlSeconds;
    String header = b64(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString());
    String payload = b64(new JSONObject().put("sub", u.id).put("email", u.email).put("iat", now)
        .put("exp", now + ttl).put("session_id", sid).put("role", "authenticated")
        .put("user_metadata", new JSONObject().put("full_name", u.name)).toString());
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    String refresh = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    refreshes.put(refresh, sid);
    return new JSONObject().put("access_token", header + "." + payload + "." + sign(header + "." + payload))
        .put("token_type", "bearer").put("expires_in", ttl).put("expires_at", now + ttl)
        .put("refresh_token", refresh).put("user", user(u));
  }

  private User user(String email) {
    return users.computeIfAbsent(email, User::new);
  }

  private static JSONObject user(User u) throws Exception {
    JSONObject metadata = new JSONObject().put("full_name", u.name);
    if (u.avatar != null) metadata.put("avatar_url", u.avatar);
    return new JSONObject().put("id", u.id).put("email", u.email).put("user_metadata", metadata);
  }

  private static JSONObject error(String code, String description) throws Exception {
    return new JSONObject().put("error", code).put("error_description", description);
  }

  private String sign(String data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret, "HmacSHA256"));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.US_ASCII)));
  }

  private static String b64(String json) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
  }

  private static String sha256Hex(String value) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
      out.append(String.format("%02x", b));
    }
    return out.toString();
  }

  static void send(HttpExchange x, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
  }
}
