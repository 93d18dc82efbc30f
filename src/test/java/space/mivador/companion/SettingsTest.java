/*
 * The settings screen (MainActivity) as a user runs it: what it shows, Google sign-in and its
 * failure messages, turning the Companion on (overlay dialog, consent, capture prompt, the
 * foreground service) and off, Stop and discard, the status line, preview and switch following
 * the service, the mascot showing once the screen is left, and the switch's and CaptureState's
 * refusals of a second start.
 */
package space.mivador.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Rig {
    static MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** The status line once the poll shows text, failing with what it shows instead. */
    static void says(MainActivity a, String text) {
        TextView status = getField(a, "status");
        long end = System.currentTimeMillis() + 15_000;
        while (!text.contentEquals(status.getText()) && System.currentTimeMillis() < end) idle(100);
        assertEquals(text, status.getText().toString());
    }

    /** Checks the latest dialog's title and taps its positive button (Open settings / Continue). */
    static void accept(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    static Bitmap frame() { return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888); }

    /** The frame an ImageView shows, or null. */
    static Bitmap shown(ImageView v) { return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null; }

    @Test public void opensWithItsViews() {
        MainActivity a = open();
        ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        View root = a.getWindow().getDecorView();
        for (String text : new String[] {"MIVADOR", "Sign in with Google", "Companion", "Stop and discard"})
            assertTrue(text, view(root, text).isShown());
        assertTrue(view(root, "Companion") instanceof Switch);
        assertFalse(((Switch) view(root, "Companion")).isChecked());
        TextView status = getField(a, "status"), notice = (TextView) layout.getChildAt(layout.getChildCount() - 2);
        ImageView preview = getField(a, "preview");
        assertTrue(status.isShown() && notice.isShown() && preview.isShown());
        assertSame(layout, status.getParent());
        assertSame(layout, preview.getParent());
        assertTrue(notice.getText().toString().startsWith("Switch to your textbook, then tap the floating logo"));
    }

    @Test public void signsInWithGoogle() {
        MainActivity a = signIn("ann@example.com", "Ann Lee");
        says(a, "Signed in as Ann Lee.");
        assertTrue(MobileSignIn.hasSession(app));
        assertEquals("Ann Lee", MobileSignIn.storedName(app));
        assertTrue(servers.last("/auth/v1/token?grant_type=id_token").text().contains("\"nonce\""));
        // The session is kept encrypted: neither the name nor the e-mail is stored in plain text.
        String stored = app.getSharedPreferences("mivador.mobile.session", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("Ann Lee") || stored.contains("ann@example.com"));
    }

    @Test public void signInFailuresSayWhy() throws Exception {
        MainActivity a = open();
        View signIn = view(a.getWindow().getDecorView(), "Sign in with Google");
        Host.account("ann@example.com", "Ann");
        Host.cancelPicker();
        signIn.performClick();
        says(a, "Google sign-in was cancelled.");
        Host.account(null, null);
        signIn.performClick();
        says(a, "No Google account was available. Add one in Android settings, then try again.");
        Host.account("ann@example.com", "Ann");
        Host.staleNonce();
        signIn.performClick();
        says(a, "The sign-in check expired or did not match. Open Google sign-in again. [GOOGLE_NONCE]");
        assertFalse(MobileSignIn.hasSession(app));
    }

    @Test public void turnsTheCompanionOn() {
        MainActivity a = open();
        Switch companion = getField(a, "companion");
        ShadowActivity shadow = shadowOf(a);
        // Without overlay permission: a dialog that leads to the system setting.
        ShadowSettings.setCanDrawOverlays(false);
        companion.performClick();
        assertFalse(companion.isChecked());
        accept("Floating MIVADOR logo");
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
        // With it: consent, then the capture prompt; cancelling it starts nothing.
        ShadowSettings.setCanDrawOverlays(true);
        companion.performClick();
        accept("Enable screen assistance?");
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        assertEquals(10, prompt.requestCode);
        shadow.receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        says(a, "Screen access cancelled. Nothing captured.");
        assertFalse(companion.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        // Allowed: CaptureService starts in the foreground with the projection.
        companion.performClick();
        accept("Enable screen assistance?");
        assertEquals(10, shadow.peekNextStartedActivityForResult().requestCode);
        Host.allowCapture(a);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CaptureService.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra("consent"));
        assertFalse(companion.isChecked());
        service = Robolectric.buildService(CaptureService.class, started).create().startCommand(0, 1);
        idle(600);
        assertTrue(CaptureService.state.isActive() && companion.isChecked());
        assertTrue((service.get().getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) != 0);
    }

    @Test public void turnsOffAndDiscards() {
        MainActivity a = open();
        Switch companion = getField(a, "companion");
        ImageView preview = getField(a, "preview");
        for (String way : new String[] {"Companion off.", "Discarded. You can choose another screen."}) {
            startCompanion();
            Preview.image = frame();
            idle(600);
            assertTrue(companion.isChecked());
            assertNotNull(shown(preview));
            if (way.startsWith("Discarded")) {
                view(a.getWindow().getDecorView(), "Stop and discard").performClick();
                assertNull(preview.getDrawable()); // wiped at once, before the poll
            } else companion.performClick();
            Intent stopped = shadowOf(app).getNextStoppedService();
            assertEquals(CaptureService.class.getName(), stopped.getComponent().getClassName());
            assertNull(Preview.image);
            service.destroy(); // as the system does for the stopped service
            service = null;
            says(a, way);
            assertNull(shown(preview));
            assertFalse(companion.isChecked());
        }
    }

    @Test public void statusAndPreviewFollowTheService() {
        MainActivity a = signIn("ann@example.com", "Ann Lee");
        Switch companion = getField(a, "companion");
        ImageView preview = getField(a, "preview");
        startCompanion();
        says(a, "MIVADOR is on your screen. You can leave the app.");
        assertTrue(companion.isChecked());
        Bitmap shot = frame();
        Preview.image = shot;
        idle(600);
        assertSame(shot, shown(preview));
        service.destroy();
        service = null;
        idle(600);
        assertFalse(companion.isChecked());
    }

    @Test public void mascotShowsOnceTheScreenIsLeft() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        View mascot = getField(startCompanion(), "mascot");
        assertEquals(View.INVISIBLE, mascot.getVisibility());
        screen.pause();
        idle(200);
        assertEquals(View.VISIBLE, mascot.getVisibility());
        screen.resume();
        idle(200);
        assertEquals(View.INVISIBLE, mascot.getVisibility());
    }

    @Test public void aSecondStartIsRefused() {
        MainActivity a = signIn("ann@example.com", "Ann Lee"); // so the greeting speaks and reports nothing
        Switch companion = getField(a, "companion");
        companion.performClick();
        accept("Enable screen assistance?");
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A tap while the capture prompt is open opens nothing more.
        companion.performClick();
        idle(600);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(companion.isChecked());
        Host.allowCapture(a);
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        // A tap while the service runs but before the switch caught up neither asks nor stops.
        service = Robolectric.buildService(CaptureService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        companion.performClick();
        idle(600);
        assertTrue(companion.isChecked());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(app).getNextStoppedService());
        // A second start command while active starts nothing again and reports nothing.
        Preview.status = "";
        service.startCommand(0, 2);
        idle(600);
        assertEquals("", Preview.status);
        assertTrue(CaptureService.state.isActive());
        // The notification's Stop reaching a service that is not the running one reports nothing.
        service.destroy();
        service = null;
        Robolectric.buildService(CaptureService.class, new Intent(app, CaptureService.class).setAction("stop")).create().startCommand(0, 1);
        idle(200);
        assertEquals("", Preview.status);
    }
}
