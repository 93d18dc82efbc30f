package space.mivador.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Rig {
    @Test public void pdf() throws Exception {
        signIn("asha@example.com", "Asha");
        CompanionContextStore.save(app, MobileSignIn.storedUser(app), "What is 2 + 3?", "2 + 3 = 5.", "aGk=");
        GroveActivity g = Robolectric.buildActivity(GroveActivity.class).setup().get();
        ViewGroup content = g.findViewById(android.R.id.content);
        g.pdf("t1");
        System.out.println("children " + content.getChildCount());
        WebView v = (WebView) content.getChildAt(1);
        ShadowWebView s = shadowOf(v);
        s.getWebViewClient().onPageFinished(v, "https://appassets.androidplatform.net/");
        System.out.println("eval " + s.getLastEvaluatedJavascript().substring(0, 30));
        s.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"height\\\":2000,\\\"cuts\\\":[0,1440,2000]}\"");
        idle(500);
        WebView web = (WebView) content.getChildAt(0);
        System.out.println("web " + shadowOf(web).getLastEvaluatedJavascript());
        System.out.println("children " + content.getChildCount());
    }
}
