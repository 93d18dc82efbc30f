/*
 * The companion service (CaptureService) run as a user runs it: its start (refused without the
 * microphone or overlay permission; else notification, mascot window, spoken greeting), the
 * mascot away from home (drag kept on screen, tap for choices or to stop speech, Cancel), the
 * choices (Page overview asks /api/see, Mute and Unmute in the notification, the notification's
 * Stop), capture (the frame with overlays hidden, a protected screen, no frame, sharing ended), failures
 * spoken as their line, and screen off or locked stopping listening until unlocked.
 */
package space.mivador.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives CaptureService under Robolectric through the shared Rig helpers. Each test signs in and
 * starts the service, then acts on the mascot WebView and the choice views, which it reads from
 * the service's private fields. It checks what reached the servers, the notification and Preview.
 * A WebView shadow keeps every evaluated script in a static list, so a mood or greeting call can
 * be found among many. Checks poll with until because speech, capture and network calls finish on
 * other threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompanionTest.Page.class)
public class CompanionTest extends Rig {
    /** Keeps every script a page was told, since Robolectric keeps only the last one. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static and shared by every WebView, so scripts from all pages mix here; a
         * CopyOnWriteArrayList can be iterated while scripts are added without a
         * ConcurrentModificationException.
         */
        static final List<String> told = new CopyOnWriteArrayList<>();
        /**
         * Records the script first, then defers to ShadowWebView so the last-evaluated value and
         * the callback still behave as usual.
         */
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> done) {
            told.add(script);
            super.evaluateJavascript(script, done);
        }
    }

    /**
     * Both lists are static and outlive a test, so without this a spoke or told check could match
     * a line left over from an earlier test.
     */
    @Before public void fresh() { Page.told.clear(); servers.seen.clear(); }

    private static void touch(View view, int action, float x, float y) {
        // Zero down and event times and zero meta state, so only the action and x, y matter; the
        // event goes through the view's normal touch dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A DOWN and an UP at the same point with no MOVE between, which the mascot treats as a tap
     * rather than a drag.
     */
    private static void tap(View view) { touch(view, MotionEvent.ACTION_DOWN, 50, 50); touch(view, MotionEvent.ACTION_UP, 50, 50); }

    /** Once speech is over, taps the mark and picks a row of its choices. */
    private void choose(String row) {
        // A tap during speech only stops the speech and opens no choices, as the mascot test
        // shows, so the wait must come first.
        until(() -> !(boolean) f("speaking"));
        tap(f("mascot"));
        view(f("choices"), row).performClick();
        // Lets the chosen row's posted work start before the caller checks anything.
        idle(100);
    }

    /** Whether exactly this line was sent to be spoken. */
    private static boolean spoke(String line) {
        // Scans every recorded request, not just the latest, so a line counts even if other
        // requests followed; a body that isn't JSON fails the test instead of being skipped.
        for (StandInServers.Req r : servers.seen) try {
            // Only /api/speak bodies count, and input must equal line exactly, so a prefix or a
            // longer line does not match.
            if (r.path.equals("/api/speak") && line.equals(new JSONObject(r.text()).getString("input"))) return true;
        } catch (JSONException e) { throw new AssertionError(e); }
        return false;
    }

    /** What the phone's screen shows from now on: a plain page of one colour. */
    private static Bitmap screen(int width, int height, int colour) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(colour);
        Host.screen(page);
        // The bitmap is returned so a caller can draw more pixels on it and later compare a
        // capture with sameAs.
        return page;
    }

    /**
     * String.valueOf turns a missing text into "null" instead of throwing, so a wrong notification
     * fails on the equality check.
     */
    private static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    @Test public void startIsRefusedWithoutMicrophoneOrOverlay() {
        String[] said = {""};
        // The sink gets the on flag and the message; joining them lets one assertEquals check
        // both.
        CaptureService.sink = (on, message) -> said[0] = on + " " + message;
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        startCompanion();
        assertFalse(CaptureService.state.isActive());
        // The leading "false" shows the sink was told the companion is off.
        assertEquals("false Choose While using the app for the microphone. Only this time turns MIVADOR off.", said[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the microphone granted again, only the overlay permission is missing, so the second
        // refusal comes from it alone.
        ShadowSettings.setCanDrawOverlays(false);
        startCompanion();
        assertFalse(CaptureService.state.isActive());
    }

    @Test public void startNotifiesShowsTheMascotAndGreets() {
        signIn("asha@example.com", "Asha Rao");
        CaptureService s = startCompanion();
        assertTrue(CaptureService.state.isActive());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Say MIVADOR, or tap the mark.", text(n));
        assertEquals("Stop", n.actions[0].title);
        // getSavedIntent unwraps the content PendingIntent, showing a tap on the notification
        // opens GroveActivity.
        assertEquals(GroveActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        WebView mascot = f("mascot");
        assertTrue(mascot.isAttachedToWindow());
        // TYPE_APPLICATION_OVERLAY draws over other apps, the window type that needs the overlay
        // permission checked at start.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) mascot.getLayoutParams()).type);
        assertTrue(shadowOf(mascot).getLastLoadedUrl().contains("mascot-v3.html"));
        // The greeting uses the display name's first word here, and the same line is both sent to
        // /api/speak and handed to the page.
        until(() -> spoke("Namaste Asha"));
        // The && guard means nothing is called if the page has not defined mivadorGreeting yet.
        assertTrue(Page.told.contains("window.mivadorGreeting&&window.mivadorGreeting(\"Namaste Asha\")"));
    }

    @Test public void mascotShowsAwayFromHomeDragsOnScreenAndTaps() {
        signIn("ravi@example.com", "Ravi Kumar");
        // Built without the consent extra that startCompanion adds, and checked before any idling.
        service = Robolectric.buildService(CaptureService.class).create().startCommand(0, 1);
        CaptureService s = service.get();
        WebView mascot = f("mascot");
        assertEquals(View.INVISIBLE, mascot.getVisibility());
        // Marking the app as not at home and running 100 ms of looper turns the mascot visible.
        CaptureService.setAtHome(false);
        idle(100);
        assertEquals(View.VISIBLE, mascot.getVisibility());
        // A tap while the greeting plays stops it and opens nothing.
        until(() -> Page.told.contains("window.mivadorMood&&window.mivadorMood(\"explaining\",false)"));
        tap(mascot);
        assertFalse(f("speaking"));
        assertNull(f("choices"));
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) mascot.getLayoutParams();
        // at is the live params object the drag updates, so later moves show in it without reading
        // it again.
        int x = at.x, y = at.y;
        touch(mascot, MotionEvent.ACTION_DOWN, 100, 100);
        touch(mascot, MotionEvent.ACTION_MOVE, 130, 140);
        // A move of (+30, +40) from the DOWN point shifts the window by the same amount: the drag
        // is relative to where the finger went down.
        assertEquals(x + 30, at.x);
        assertEquals(y + 40, at.y);
        DisplayMetrics screen = s.getResources().getDisplayMetrics();
        // A far move right and up is clamped: the right edge lands exactly on the screen width and
        // y stays above 0.
        touch(mascot, MotionEvent.ACTION_MOVE, 9000, -5000);
        assertTrue(at.x > 0 && at.x + at.width == screen.widthPixels && at.y > 0);
        // The opposite corner clamps x to 0 and keeps the bottom edge above the screen height.
        touch(mascot, MotionEvent.ACTION_MOVE, -5000, 9000);
        touch(mascot, MotionEvent.ACTION_UP, -5000, 9000);
        assertTrue(at.x == 0 && at.y + at.height < screen.heightPixels);
        // Ending a drag opens no choices.
        assertNull(f("choices"));
        tap(mascot);
        View choices = f("choices");
        // The row text is the failure message, so a missing row is named.
        for (String row : new String[] {"Cancel", "Page overview", "Explain selection", "Mute"}) assertNotNull(row, view(choices, row));
        // Cancel turns the whole companion off, not just the menu: state, status and the mascot
        // window all show it.
        view(choices, "Cancel").performClick();
        idle(100);
        assertFalse(CaptureService.state.isActive());
        assertEquals("Companion off.", Preview.status);
        assertFalse(mascot.isAttachedToWindow());
    }

    @Test public void overviewAsksAboutTheScreenMuteFollowsAndStopEnds() throws Exception {
        signIn("meera@example.com", "Meera");
        screen(300, 400, 0xff3366cc);
        CaptureService s = startCompanion();
        choose("Page overview");
        // Waits for the request body, not the reply, so the check holds whatever the server
        // answers.
        until(() -> servers.last("/api/see") != null);
        JSONObject see = new JSONObject(servers.last("/api/see").text());
        assertEquals("Describe this screen's main message and why it matters. Use only visible details and keep it brief.", see.getString("question"));
        // More than 100 characters only shows an image was attached; its content is not checked.
        assertTrue(see.getString("image").length() > 100);
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        choose("Mute");
        // Muting rewrites the text of notification 1 and the status line.
        assertEquals("Muted. Tap the mark to unmute.", text(shadowOf(notes).getNotification(1)));
        assertEquals("Companion is muted. Tap the mark to unmute.", Preview.status);
        // While muted, the Mute row's label reads "Unmute · Muted".
        choose("Unmute · Muted");
        Notification n = shadowOf(notes).getNotification(1);
        assertEquals("Say MIVADOR, or tap the mark.", text(n));
        // The Stop button's PendingIntent is unwrapped and sent back to the same service as a
        // second start command, as a press would.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(CaptureService.state.isActive());
        assertEquals("Companion off.", Preview.status);
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test public void captureTakesTheFrameRefusesBlackAndNeedsSharing() {
        signIn("kabir@example.com", "Kabir");
        CaptureService s = startCompanion();
        DisplayMetrics size = new DisplayMetrics();
        s.getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(size);
        Bitmap page = screen(size.widthPixels, size.heightPixels, 0xfff0e0c0);
        // A dark diagonal makes the page uneven, so sameAs tells a true copy from any flat fill.
        for (int i = 0; i < size.widthPixels; i++) page.setPixel(i, i % size.heightPixels, 0xff102030);
        CaptureService.setAtHome(false);
        WebView mascot = f("mascot");
        choose("Page overview");
        // The overlays hide before the frame is taken, and show again after.
        until(() -> mascot.getVisibility() == View.INVISIBLE);
        // Still null while the overlays are hidden: the frame is taken only after hiding.
        assertNull(Preview.image);
        until(() -> Preview.image != null);
        assertTrue(Preview.image.sameAs(page));
        assertEquals(View.VISIBLE, mascot.getVisibility());
        // A near-black page is refused as a protected screen rather than sent.
        screen(size.widthPixels, size.heightPixels, 0xff050505);
        choose("Page overview");
        until(() -> spoke("That screen is protected, so I can't see it."));
        // Nothing redraws for eight seconds: no frame arrives.
        Host.freeze(true);
        choose("Page overview");
        until(() -> spoke("I didn't get a frame. Nothing was captured."));
        assertEquals(View.VISIBLE, mascot.getVisibility());
        Host.freeze(false);
        // The person ends sharing from the system: the next capture asks for it.
        ((MediaProjection) f("projection")).stop();
        idle(100);
        choose("Page overview");
        until(() -> spoke("Allow screen sharing when you turn the companion on. Nothing was captured."));
    }

    @Test public void failuresAreSpokenAsTheirLine() throws Exception {
        String email = "prem.fail@example.com";
        signIn(email, "Tara");
        screen(300, 400, 0xff3366cc);
        CaptureService s = startCompanion();
        // An allowance of 0 leaves nothing to spend, so the next ask gets the exhausted-notebook
        // line.
        servers.allowance(email, 0);
        choose("Page overview");
        until(() -> spoke("Prem reached the last page of this period's notebook. Your question is still here."));
        servers.allowance(email, 50);
        // busy is set to 1 before the ask, and the line that follows is the busy one.
        servers.busy.set(1);
        choose("Page overview");
        // A spoken-only ask drops the "tap Retry" clause.
        until(() -> spoke("Prem's desk is full for a moment. Your question still has its seat"));
        // The session ends on the server: the stored token is refused.
        HttpURLConnection out = (HttpURLConnection) new URL(servers.url + "/auth/v1/logout").openConnection();
        out.setRequestMethod("POST");
        out.setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY");
        out.setRequestProperty("Authorization", "Bearer " + MobileSignIn.storedAccess(app));
        // 204 confirms the session ended before the next ask.
        assertEquals(204, out.getResponseCode());
        choose("Page overview");
        until(() -> spoke("Prem lost your place at the door. Open MIVADOR and sign in again."));
    }

    @Test public void screenOffOrLockedStopsListeningAndOnResumes() throws Exception {
        signIn("noor@example.com", "Noor");
        CaptureService s = startCompanion();
        // A non-null gate means the energy gate listens; the extra 1.5 s passes its quiet window.
        until(() -> !(boolean) f("speaking") && f("gate") != null);
        idle(1500);
        // The name alone opens the recognizer for the request that follows.
        Host.hear("Mivador");
        // Both flags true show the name alone opened the recognizer.
        until(() -> (boolean) f("armed") && (boolean) f("earOpen"));
        PowerManager power = s.getSystemService(PowerManager.class);
        KeyguardManager keyguard = s.getSystemService(KeyguardManager.class);
        // Power and keyguard state are set before the broadcast so they agree with it.
        shadowOf(power).setIsInteractive(false);
        shadowOf(keyguard).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertFalse(f("earOpen"));
        // The sleeping mood must be the last script, so nothing may be evaluated after it.
        assertEquals("window.mivadorMood&&window.mivadorMood(\"sleeping\",false)", Page.told.get(Page.told.size() - 1));
        Host.hear("Mivador what is two plus three");
        idle(1000);
        // No chat request shows speech is ignored while asleep.
        assertNull(servers.last("/api/chat"));
        // Screen on but still locked: still asleep; unlocked: listening again.
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(100);
        // Screen on but still locked leaves gate null: listening waits for the unlock.
        assertNull(f("gate"));
        shadowOf(keyguard).setKeyguardLocked(false);
        // USER_PRESENT is the system's broadcast once the keyguard is dismissed.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(1500);
        Host.hear("Mivador what is two plus three");
        until(() -> servers.last("/api/chat") != null);
        // The chat content excludes the wake word.
        assertTrue(servers.last("/api/chat").text().contains("\"content\":\"what is two plus three\""));
    }
}
