/*
 * What every job test shares: the stand-in servers come up before ScreenAsk or MobileSignIn is
 * loaded (both read their addresses once), the phone stand-ins are installed, the capture gate
 * starts closed, a started companion is stopped afterwards, and the main looper runs in small
 * steps while the app's own threads and the servers work.
 */
package space.mivador.companion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

abstract class Rig {
    static final StandInServers servers = StandInServers.up();
    Application app;
    ServiceController<CaptureService> service;
    int mark;

    @Before public void rig() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        CaptureService.state.finish();
        CaptureService.sink = null;
        Preview.clear();
        Preview.status = "";
    }

    @After public void stop() { if (service != null) service.destroy(); }

    /** Runs the main looper for ms of its clock in 100 ms steps, letting other threads work between. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Runs the looper until done holds, for at most 15 s of real time. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) idle(100);
        assertTrue(done.getAsBoolean());
    }

    /** Signs in through the settings screen's button with the picker's account. */
    MainActivity signIn(String email, String name) {
        Host.account(email, name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view(activity.getWindow().getDecorView(), "Sign in with Google").performClick();
        until(() -> Preview.status.startsWith("Signed in"));
        return activity;
    }

    /** Starts the companion as MainActivity does once the capture prompt was allowed. */
    CaptureService startCompanion() {
        service = Robolectric.buildService(CaptureService.class,
                new Intent(app, CaptureService.class).putExtra("consent", Host.consent())).create().startCommand(0, 1);
        idle(3000);
        return service.get();
    }

    /** A private field of the started companion. */
    <T> T f(String name) { return ReflectionHelpers.getField(service.get(), name); }

    /**
     * Says text as soon as the energy gate listens again after speech and its quiet window, so its
     * preroll stays short and Host's voice fits the recognizer's pipe; requests from here on count.
     */
    void say(String text) {
        until(() -> !(boolean) f("speaking") && f("gate") != null && SystemClock.elapsedRealtime() >= (long) f("quietUntil"));
        mark = servers.seen.size();
        Host.hear(text);
    }

    /** The JSON bodies sent to path since the last say. */
    List<JSONObject> sent(String path) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (StandInServers.Req r : servers.seen.subList(mark, servers.seen.size())) if (r.path.startsWith(path)) out.add(new JSONObject(r.text()));
        return out;
    }

    int count(String path) { try { return sent(path).size(); } catch (Exception e) { throw new AssertionError(e); } }

    /** The first view under root whose text is text, or null. */
    static TextView view(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = view(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
