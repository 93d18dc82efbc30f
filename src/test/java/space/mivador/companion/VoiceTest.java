package space.mivador.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends Rig {
    @Test public void probe() {
        signIn("asha@example.com", "Asha Rao");
        Bitmap b = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888); b.eraseColor(0xff3366cc); Host.screen(b);
        CaptureService s = startCompanion();
        long t0 = System.currentTimeMillis();
        until(() -> !(boolean) ReflectionHelpers.getField(s, "speaking"));
        System.out.println("PROBE greeting done " + (System.currentTimeMillis()-t0) + " seen=" + servers.seen.size());
        idle(1500);
        Host.hear("Mivador hello");
        until(() -> servers.last("/api/speak") != null && servers.last("/api/speak").text().contains("\"hello\""));
        System.out.println("PROBE hello " + (System.currentTimeMillis()-t0));
        until(() -> !(boolean) ReflectionHelpers.getField(s, "speaking"));
        idle(1500);
        Host.hear("Mivador solve question 2");
        until(() -> servers.last("/api/see") != null);
        System.out.println("PROBE see " + servers.last("/api/see").text().substring(0, 100) + (System.currentTimeMillis()-t0));
        until(() -> !(boolean) ReflectionHelpers.getField(s, "speaking") && servers.last("/api/speak").text().contains("question"));
        System.out.println("PROBE speak " + servers.last("/api/speak").text() + (System.currentTimeMillis()-t0));
        for (StandInServers.Req r : servers.seen) System.out.println("PROBE " + r.path);
    }
}
