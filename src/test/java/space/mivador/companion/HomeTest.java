/*
 * The home screen (GroveActivity) as its page drives it, through the activity's Grove interface:
 * the account (refresh, rename, sign out), the last answer as a PDF (render, then open, share and
 * save), and pausing listening. The test plays the page: it calls the interface and reads what the
 * activity evaluated back into its WebView.
 */
package space.mivador.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs GroveActivity under Robolectric and calls its page-facing methods directly, then reads the
 * last script the activity evaluated into its WebView to see each reply. told builds the
 * "window.fn&&window.fn(" prefix and polls until the latest script starts with it plus the
 * expected arguments. The PDF test swaps the hidden render WebView's provider for a proxy that
 * keeps the visual-state callback, then supplies the page measurement and drawing completion by
 * hand.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Rig {
    GroveActivity home;
    WebView web;

    void open() {
        home = Robolectric.buildActivity(GroveActivity.class).setup().get();
        // The page WebView is the first child of the content view; the hidden render view is added
        // after it.
        web = (WebView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for the page's window.fn to be called with arguments starting with args; returns the arguments. */
    String told(String fn, String args) {
        String call = "window." + fn + "&&window." + fn + "(";
        // Polls only the latest evaluated script, so the awaited call must be the newest one when
        // a poll runs.
        until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(call + args));
        // Returns the argument text after the opening parenthesis, still ending with ")".
        return shadowOf(web).getLastEvaluatedJavascript().substring(call.length());
    }

    @Test public void account() throws Exception {
        signIn("grove@example.com", "Asha Rao");
        servers.allowance("grove@example.com", 30);
        String user = MobileSignIn.storedUser(app);
        // Saves a last question, answer and image string for this user so refresh has an answer to
        // report.
        CompanionContextStore.save(app, user, "What is 2 + 3?", "2 + 3 = 5.", "aGk=");
        open();
        home.refresh();
        String js = told("groveState", "{");
        // Drops the trailing ")" before parsing the state object.
        JSONObject state = new JSONObject(js.substring(0, js.length() - 1));
        assertEquals("Asha Rao", state.getString("name"));
        assertEquals("grove@example.com", state.getString("email"));
        // quota arrives as a JSON string inside the state, so it is parsed a second time.
        JSONObject quota = new JSONObject(state.getString("quota"));
        assertEquals(30, quota.getInt("total"));
        assertEquals(0, quota.getInt("used"));
        assertEquals("2 + 3 = 5.", state.getString("answer"));

        // The surrounding spaces are trimmed before the name is sent and stored.
        home.rename("  Asha R ");
        told("groveResult", "\"success\",\"account_updated\")");
        assertEquals("Asha R", new JSONObject(servers.last("/auth/v1/user").text()).getJSONObject("data").getString("full_name"));
        assertEquals("Asha R", MobileSignIn.storedName(app));

        home.signOut();
        told("groveResult", "\"success\",\"account_signed_out\")");
        assertNotNull(servers.last("/auth/v1/logout"));
        assertFalse(MobileSignIn.hasSession(app));
        // Sign-out also deletes the stored last answer for that user.
        assertNull(CompanionContextStore.load(app, user));
        home.refresh();
        told("groveState", "null)");
    }

    @Test public void answerPdf() throws Exception {
        signIn("pdf@example.com", "Ravi");
        // The answer holds < and > so the test can check they are escaped in the rendered HTML.
        CompanionContextStore.save(app, MobileSignIn.storedUser(app), "What is 2 + 3?", "2 + 3 = <5>.", "aGk=");
        open();
        ViewGroup content = home.findViewById(android.R.id.content);
        home.pdf("t1");
        // The render view is the second child of the content view while the PDF is prepared.
        WebView hidden = (WebView) content.getChildAt(1);
        assertTrue(shadowOf(hidden).getLastLoadDataWithBaseURL().data.contains("<div>2 + 3 = &lt;5&gt;.</div>"));
        home.pdf("t2");
        // A second request while t1 renders is refused with an error addressed to t2.
        told("mivadorDocumentReady", "\"t2\",{\"error\":\"Another PDF is being prepared. Please retry.\"})");
        // The page measures itself (two page cuts) and reports its visual state through the provider.
        Object provider = ReflectionHelpers.getField(hidden, "mProvider");
        WebView.VisualStateCallback[] drawn = new WebView.VisualStateCallback[1];
        // The proxy forwards every call to the real provider but keeps the callback given to
        // insertVisualStateCallback, its second argument, so the test fires it when it chooses.
        ReflectionHelpers.setField(hidden, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewProvider.class}, (p, m, a) -> {
            if (m.getName().equals("insertVisualStateCallback")) drawn[0] = (WebView.VisualStateCallback) a[1];
            return m.invoke(provider, a);
        }));
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, "https://appassets.androidplatform.net/");
        // The reply is JSON inside a JSON string: height 2000 with cuts 0, 1440, 2000 gives two
        // slices, 0 to 1440 and 1440 to 2000, hence two pages.
        shadowOf(hidden).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"height\\\":2000,\\\"cuts\\\":[0,1440,2000]}\"");
        drawn[0].onComplete(1);
        String js = told("mivadorDocumentReady", "\"t1\",{");
        // substring(5) skips "\"t1\"," (five characters), and the last character, ")", is cut.
        JSONObject doc = new JSONObject(js.substring(5, js.length() - 1));
        assertEquals(2, doc.getInt("pages"));
        assertTrue(doc.getString("preview").startsWith("data:image/png;base64,iVBOR"));
        // Back to one child: the render view is removed once the PDF is ready.
        assertEquals(1, content.getChildCount());
        File[] cached = new File(home.getCacheDir(), "share").listFiles();
        assertEquals(1, cached.length);
        byte[] pdf = Files.readAllBytes(cached[0].toPath());
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so the markers can be searched as text.
        assertTrue(text.startsWith("%PDF-1.4") && text.endsWith("%%EOF\n") && text.contains("/Count 2 "));
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one counts matches; \b
        // keeps "/Type /Pages" out of the count.
        assertEquals(2, text.split("/Type /Page\\b", -1).length - 1);

        // Open, share and save the file under the id the page received.
        String id = doc.getString("id");
        Uri uri = Uri.parse("content://space.mivador.companion.share/share/" + cached[0].getName());
        ShadowActivity shadow = shadowOf(home);
        home.act(id, "open");
        // Open wraps an ACTION_VIEW intent for the cached file inside a chooser.
        Intent chooser = shadow.getNextStartedActivity(), inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_VIEW, inner.getAction());
        assertEquals(uri, inner.getData());
        home.act(id, "share");
        inner = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals(uri, inner.getParcelableExtra(Intent.EXTRA_STREAM));
        // An unknown id starts nothing.
        home.act("nope", "open");
        assertNull(shadow.getNextStartedActivity());
        home.act(id, "save");
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(904, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri target = Uri.parse("content://documents/answer.pdf");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The registered stream catches what the save writes to the picked document.
        shadowOf(home.getContentResolver()).registerOutputStream(target, out);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("PDF saved", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(pdf, out.toByteArray());
    }

    @Test public void pauseAndResume() {
        signIn("pause@example.com", "Asha Rao");
        open();
        startCompanion();
        home.pause(true);
        idle(500);
        Host.hear("Mivador hello");
        idle(3000);
        // The last spoken line is still the greeting: the paused hello got no reply.
        assertEquals("{\"input\":\"Namaste Asha\",\"language\":\"en-IN\"}", servers.last("/api/speak").text());
        home.pause(false);
        idle(2000);
        Host.hear("Mivador hello");
        // After resuming, the same phrase reaches /api/speak.
        until(() -> servers.last("/api/speak").text().contains("\"hello\""));
    }
}
