/*
 * Calls the app offers but does not reach itself (ScreenAsk.see with a version 2 board, the Play
 * purchase check, storage uploads), each with a token from a real sign-in, and the rules behind
 * the calls: ScreenAsk's stream checks and status codes (on replies the test crafts), the session's
 * nonce, refresh, profile names, reply checks and sign-out epoch, and the context store's owner.
 */
package space.mivador.companion;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallsTest extends Rig {
    final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    final MobileSignIn.AccountAction action = (status, reason) -> results.add(status + " " + reason);

    static String jpeg() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static String failure(Callable<?> call) {
        try { return "returned " + call.call(); } catch (Exception e) { return e.getMessage(); }
    }

    /** Serves path from the test: status, content type and body, until the returned handle is closed. */
    static AutoCloseable serve(String path, int status, String type, String body) {
        HttpHandler handler = x -> {
            x.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        };
        servers.server.createContext(path, handler);
        return () -> servers.server.removeContext(path);
    }

    String result() throws InterruptedException { return results.poll(15, TimeUnit.SECONDS); }

    @Test public void offeredCalls() throws Exception {
        signIn("calls@example.com", "Meera");
        String token = MobileSignIn.storedAccess(app), user = MobileSignIn.storedUser(app);
        ScreenLook look = ScreenLook.parse(ScreenAsk.see(token, "What is 2 + 3 here?", jpeg(), false));
        assertEquals(2, new JSONObject(servers.last("/api/see").text()).getInt("responseVersion"));
        assertEquals("2 + 3 = 5.", look.answer);
        assertEquals("The picture is 40 pixels wide and 30 high, mean brightness 255 of 255.", look.why);

        assertFalse(ScreenAsk.verifyPlayPurchase(token, "purchase-1"));
        assertEquals("purchase-1", new JSONObject(servers.last("/api/play-verify").text()).getString("purchaseToken"));

        byte[] note = "saved note".getBytes(StandardCharsets.UTF_8);
        assertEquals(200, MobileSignIn.upload(token, user + "/note.txt", "text/plain", note));
        assertArrayEquals(note, servers.stored(user + "/note.txt"));
        assertEquals("true", servers.last("/storage/v1/object/companion/").headers.getFirst("x-upsert"));
    }

    static String ev(int sequence, Object... kv) throws Exception {
        JSONObject o = new JSONObject().put("requestId", "r1").put("sequence", sequence);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o + "\n";
    }

    String stream(String body) throws Exception {
        List<String> events = new ArrayList<>();
        try (AutoCloseable c = serve("/api/see", 200, "application/x-ndjson", body)) {
            return failure(() -> ScreenAsk.seeStream("t", "q", "aGk=", false, "r1", (type, key, text) -> events.add(key + "=" + text)) + " " + events);
        }
    }

    @Test public void streamChecksAndStatusCodes() throws Exception {
        String phase = ev(1, "type", "phase", "phase", "vision", "status", "done");
        assertEquals("returned 5 [vision:done=, answer=5]",
                stream(phase + "\nnot json\n" + ev(2, "type", "block", "blockType", "answer", "text", "5") + ev(3, "type", "complete", "answer", "5")));
        assertEquals("stream-invalid", stream(phase + ev(3, "type", "complete", "answer", "5")));
        assertEquals("stream-invalid", stream(phase + ev(1, "type", "complete", "answer", "5")));
        assertEquals("stream-invalid", stream(phase.replace("r1", "r2")));
        assertEquals("stream-invalid", stream(phase + ev(2, "type", "block", "blockType", "quiz", "text", "5")));
        assertEquals("stream-invalid", stream(phase + ev(2, "type", "block", "blockType", "working", "text", "  ")));
        assertEquals("stream-invalid", stream(phase + ev(2, "type", "block", "blockType", "insight", "text", "x".repeat(4001))));
        assertEquals("stream-incomplete", stream(phase + ev(2, "type", "incomplete")));
        assertEquals("api:provider_busy", stream(phase + ev(2, "type", "error", "code", "provider_busy")));
        assertEquals("no-answer", stream(phase + ev(2, "type", "error", "code", "Bad-Code")));
        assertEquals("stream-incomplete", stream(phase));

        Object[][] cases = {{401, "{\"code\":\"sign_in_required\"}", "401"}, {429, "{\"code\":\"provider_busy\"}", "api:provider_busy"},
                {500, "oops", "http:500"}, {200, "<html>", "no-answer"}, {200, "{\"board\":{}}", "no-answer"}};
        for (Object[] c : cases) try (AutoCloseable s = serve("/api/see", (int) c[0], "application/json", (String) c[1])) {
            assertEquals(c[2], failure(() -> ScreenAsk.see("t", "q", "aGk=", false)));
        }
    }

    @Test public void sessionNonceAndRefresh() throws Exception {
        servers.ttlSeconds = 60;
        try { signIn("refresh@example.com", "Kiran"); } finally { servers.ttlSeconds = 3600; }
        // Google saw only the nonce's hash; the server got the raw nonce.
        JSONObject exchange = new JSONObject(servers.last("/auth/v1/token?grant_type=id_token").text());
        String claims = new String(Base64.getUrlDecoder().decode(exchange.getString("id_token").split("\\.")[1]), StandardCharsets.UTF_8);
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(exchange.getString("nonce").getBytes(StandardCharsets.UTF_8))),
                new JSONObject(claims).getString("nonce"));
        // A token one minute from expiry is refreshed before the next call, and only once.
        String old = MobileSignIn.storedAccess(app);
        int before = servers.seen.size();
        assertEquals(50, new JSONObject(MobileSignIn.readOwnQuota(app)).getInt("total"));
        assertEquals(50, new JSONObject(MobileSignIn.readOwnQuota(app)).getInt("total"));
        List<String> paths = new ArrayList<>();
        for (StandInServers.Req r : servers.seen.subList(before, servers.seen.size())) paths.add(r.path);
        assertEquals(Arrays.asList("/auth/v1/token?grant_type=refresh_token", "/rest/v1/rpc/read_own_mivador_mobile_token_quota",
                "/rest/v1/rpc/read_own_mivador_mobile_token_quota"), paths);
        assertNotEquals(old, MobileSignIn.storedAccess(app));
    }

    @Test public void profileNamesRepliesAndEpoch() throws Exception {
        assertEquals("Ann", MobileSignIn.profileName("  Ann\u00a0 "));
        assertEquals("😀".repeat(80), MobileSignIn.profileName("😀".repeat(80)));
        for (String bad : new String[] {"ann@x.org", "An\u0007n", "   ", "a".repeat(81), "A\ud83d"}) assertNull(bad, MobileSignIn.profileName(bad));

        signIn("profile@example.com", "Neha");
        String user = MobileSignIn.storedUser(app);
        String[][] replies = {{"0b0f1c1e-0000-4000-8000-000000000000", "Neha P"}, {"not-an-id", "Neha P"}, {user, "neha@x.org"}};
        for (String[] r : replies) try (AutoCloseable s = serve("/auth/v1/user", 200, "application/json",
                new JSONObject().put("id", r[0]).put("user_metadata", new JSONObject().put("full_name", r[1])).toString())) {
            MobileSignIn.editProfile(app, "Neha P", action);
            assertEquals("error account_unavailable", result());
        }
        assertEquals("Neha", MobileSignIn.storedName(app));
        MobileSignIn.editProfile(app, "Neha@P", action);
        assertEquals("error account_unavailable", result());

        // Work queued before a sign-out finds the epoch raised and drops its change.
        CountDownLatch hold = new CountDownLatch(1);
        MobileSignIn.prepare(app, (name, email, photo, access, refresh) -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        MobileSignIn.editProfile(app, "Neha P", action);
        MobileSignIn.signOut(app, action);
        int before = servers.seen.size();
        hold.countDown();
        assertEquals("error account_unavailable", result());
        assertEquals("success account_signed_out", result());
        assertEquals("/auth/v1/logout?scope=local", servers.seen.get(before).path);
        assertEquals(before + 1, servers.seen.size());
        MobileSignIn.editProfile(app, "Neha P", action);
        assertEquals("error sign_in_required", result());
    }

    @Test public void contextBelongsToOneUser() {
        CompanionContextStore.save(app, "user-a", "What is 2 + 3?", "5", "aGk=");
        assertEquals("5", CompanionContextStore.load(app, "user-a").answer);
        assertNull(CompanionContextStore.load(app, "user-b"));
        assertNull(CompanionContextStore.load(app, "user-a"));
        CompanionContextStore.save(app, "user-a", "What is 2 + 3?", "5", "not base64!");
        assertNull(CompanionContextStore.load(app, "user-a"));
    }
}
