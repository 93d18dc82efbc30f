/*
 * Jobs 11 and 12 through a started companion and Host.hear: a detailed answer is parsed, saved as
 * context, streamed onto the answer board and spoken in chunks in the asked language; the board's
 * diagram, audio button, Save, close, Retry diagram and failure Retry. The test plays the board
 * page (Robolectric runs no JavaScript): it finishes loading it, answers each script as readable
 * and reports the painted frame.
 */
package space.mivador.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoardTest.Page.class)
public class BoardTest extends Rig {
    static final String PAGE = "https://appassets.androidplatform.net/companion-board.html";

    /**
     * Robolectric's WebView hands its frame and visual-state callbacks to an empty provider, so it
     * never gets a size or reports a paint; this one takes the frame layout gives it and keeps the
     * callbacks for the test to answer.
     */
    @Implements(WebView.class) public static class Page extends ShadowWebView {
        @RealObject WebView web;
        final List<WebView.VisualStateCallback> painted = new ArrayList<>();
        @Implementation protected void postVisualStateCallback(long id, WebView.VisualStateCallback done) { painted.add(done); }
        @Implementation protected boolean setFrame(int l, int t, int r, int b) { return reflector(Frame.class, web).setFrame(l, t, r, b); }
        @ForType(View.class) interface Frame { @Direct boolean setFrame(int l, int t, int r, int b); }
    }

    Bitmap screen = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
    CaptureService s;
    WebView page;
    final List<String> js = new ArrayList<>();

    @Before public void on() {
        signIn("asha@example.com", "Asha Rao");
        screen.eraseColor(0xff3366cc);
        Host.screen(screen);
        s = startCompanion();
    }

    boolean playing() {
        MediaPlayer player = f("player");
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /**
     * Runs the main looper one task at a time until done holds (15 s at most), playing the board
     * page: it finishes loading, every script the app evaluates is readable, every frame paints.
     */
    void run(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) try { Thread.sleep(5); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).runOneTask();
            WebView web = f("boardWeb");
            if (web != null && web != page) shadowOf(page = web).getWebViewClient().onPageFinished(web, PAGE);
            if (page == null) continue;
            Page p = Shadow.extract(page);
            String script = p.getLastEvaluatedJavascript();
            if (script != null && (js.isEmpty() || js.get(js.size() - 1) != script)) {
                js.add(script);
                p.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
            }
            while (page.getWidth() > 0 && page.getHeight() > 0 && !p.painted.isEmpty()) p.painted.remove(0).onComplete(1);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test public void answers() throws Exception {
        say("Mivador explain this on the board in hindi");
        run(this::playing);
        JSONObject see = sent("/api/see").get(0);
        assertEquals(3, see.getInt("responseVersion"));
        assertTrue(see.getBoolean("detail"));
        CompanionContextStore.Snapshot saved = CompanionContextStore.load(app, MobileSignIn.storedUser(app));
        assertEquals("explain this on the board in hindi", saved.question);
        assertEquals(see.getString("image"), saved.image);
        assertTrue(saved.answer.contains("**Why:** The picture is"));
        // The first streamed block shows alone before the whole answer replaces it.
        String first = "updateCompanionBoard(" + JSONObject.quote(saved.answer.split("\n\n")[0]) + ",";
        assertTrue(js.stream().anyMatch(script -> script.contains(first)));
        assertTrue(js.get(js.size() - 1).contains("updateCompanionBoard(" + JSONObject.quote(saved.answer) + ","));
        TextView footer = f("completionFooter");
        assertEquals("✓ Answer complete", footer.getText().toString());
        // Chunks of at most 400 characters, each fetched once the one before has played.
        assertEquals(1, count("/api/speak"));
        run(() -> !(boolean) f("speaking"));
        List<JSONObject> speech = sent("/api/speak");
        assertEquals(2, speech.size());
        StringBuilder spoken = new StringBuilder();
        for (JSONObject chunk : speech) {
            assertEquals("hi-IN", chunk.getString("language"));
            assertTrue(chunk.getString("input").length() <= 400);
            spoken.append(chunk.getString("input")).append(' ');
        }
        assertEquals(saved.answer.replaceAll("\\s+", " "), spoken.toString().replaceAll("\\s+", " ").trim());
    }

    @Test public void board() throws Exception {
        say("Mivador explain this flow chart and graph on the board");
        run(this::playing);
        View board = f("board");
        ArrayList<View> found = new ArrayList<>();
        board.findViewsWithText(found, "Visual explanation", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(((ViewGroup) found.get(0)).getChildAt(0) instanceof NeonDiagram);
        // The graph's visual spec reaches the board page with the final answer.
        String spec = f("savedVisualSpec");
        assertTrue(spec.contains("\"type\":\"plot\""));
        assertTrue(js.get(js.size() - 1).contains(JSONObject.quote(spec)));
        // Audio: Stop while speaking; Play after a stop; Replay once all was heard, from the kept
        // audio; Retry after a failed playback, fetching afresh.
        TextView audio = f("speechControl");
        assertEquals("Stop audio", audio.getText().toString());
        audio.performClick();
        assertFalse((boolean) f("speaking"));
        assertEquals("Play audio", audio.getText().toString());
        audio.performClick();
        run(this::playing);
        assertEquals("Stop audio", audio.getText().toString());
        run(() -> !(boolean) f("speaking"));
        assertEquals("Replay audio", audio.getText().toString());
        mark = servers.seen.size();
        audio.performClick();
        run(this::playing);
        assertEquals(0, count("/api/speak"));
        shadowOf((MediaPlayer) f("player")).invokeErrorListener(1, 0);
        run(() -> !(boolean) f("speaking"));
        assertEquals("Retry audio", audio.getText().toString());
        assertEquals("Audio could not finish. Tap Retry audio.", ((TextView) f("completionFooter")).getText().toString());
        audio.performClick();
        run(this::playing);
        assertEquals(1, count("/api/speak"));
        audio.performClick();
        // The diagram reveals its stages one by one until it is as tall as the whole figure.
        idle(8000);
        NeonDiagram.Figure figure = f("savedFigure");
        NeonDiagram shown = (NeonDiagram) ((ViewGroup) found.get(0)).getChildAt(0), whole = new NeonDiagram(app, figure);
        assertTrue(figure.stages.size() > 1);
        whole.show(figure.stages.size() - 1);
        whole.measure(View.MeasureSpec.makeMeasureSpec(shown.getWidth(), View.MeasureSpec.EXACTLY), 0);
        assertEquals(whole.getMeasuredHeight(), shown.getHeight());
        // Save writes the pages as PNGs to Pictures/MIVADOR.
        ShadowContentResolver gallery = shadowOf(app.getContentResolver());
        gallery.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        gallery.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png);
        view(board, "Save").performClick();
        run(() -> ShadowToast.getTextOfLatestToast() != null);
        int pages = gallery.getInsertStatements().size();
        assertEquals(pages == 1 ? "Saved to Pictures/MIVADOR" : "Saved " + pages + " images to Pictures/MIVADOR", ShadowToast.getTextOfLatestToast());
        for (ShadowContentResolver.InsertStatement insert : gallery.getInsertStatements()) {
            ContentValues values = insert.getContentValues();
            assertEquals("Pictures/MIVADOR", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
            assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        }
        assertEquals(pages, gallery.getUpdateStatements().size());
        assertEquals("PNG", new String(png.toByteArray(), 1, 3));
        assertNotNull(view(board, "✓ Saved"));
        view(board, "×").performClick();
        run(() -> f("board") == null);
    }

    @Test public void closeCancels() throws Exception {
        say("Mivador explain this on the board");
        run(() -> f("boardWeb") != null);
        view(f("board"), "×").performClick();
        run(() -> f("board") == null);
        idle(3000);
        assertEquals(0, count("/api/speak"));
        assertNull(f("board"));
        // The cancelled ask leaves the companion listening for its name.
        Host.hear("Mivador hello");
        until(() -> count("/api/speak") > 0);
    }

    @Test public void retries() throws Exception {
        servers.busy.set(1);
        say("Mivador diagram in detail");
        run(() -> view(f("board"), "Retry") != null);
        String busy = "Prem's desk is full for a moment. Your question still has its seat; tap Retry.";
        assertTrue(js.get(js.size() - 1).contains(JSONObject.quote(busy)));
        view(f("board"), "Retry").performClick();
        run(() -> view(f("board"), "Retry diagram") != null);
        view(f("board"), "Retry diagram").performClick();
        run(() -> count("/api/see") == 3 && view(f("board"), "Retry diagram") != null);
        List<JSONObject> asks = sent("/api/see");
        for (JSONObject ask : asks) assertEquals(asks.get(0).getString("image"), ask.getString("image"));
        assertEquals(busy, sent("/api/speak").get(0).getString("input"));
    }
}
