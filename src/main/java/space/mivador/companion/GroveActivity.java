/*
 * The home screen that CaptureService's notification opens. One WebView shows grove.html from the
 * app's assets, and the activity itself is the page's "Grove" interface: refresh sends the account,
 * its quota and the last stored answer to window.groveState (null when signed out), rename and
 * signOut report to window.groveResult, pdf turns the last answer into a PDF through AnswerDocument,
 * and pause stops or resumes listening. Interface calls and MobileSignIn callbacks arrive off the
 * main thread, so everything that touches the WebView or the document is posted to it.
 */
package space.mivador.companion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

public final class GroveActivity extends Activity {
    private WebView web;
    private AnswerDocument document;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps the account and the answer out of screenshots and recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        WebViewAssetLoader assets = new WebViewAssetLoader.Builder().addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only bundled assets are served; every other request gets an empty response.
                WebResourceResponse asset = assets.shouldInterceptRequest(request.getUrl());
                return asset != null ? asset : new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
        });
        // Only the methods annotated @JavascriptInterface are reachable from the page.
        web.addJavascriptInterface(this, "Grove");
        document = new AnswerDocument(this, web);
        setContentView(web);
        web.loadUrl("https://appassets.androidplatform.net/grove.html");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 904) document.saved(result, data);
    }
    @Override protected void onResume() { super.onResume(); CaptureService.setAtHome(true); }
    @Override protected void onPause() { CaptureService.setAtHome(false); super.onPause(); }

    /**
     * Signed in, the state is {name, email, photo, quota, question, answer}; quota is the raw
     * string from readOwnQuota and question/answer are absent without a stored answer. The prepare
     * callback runs on MobileSignIn's worker, where the blocking quota read runs inline.
     */
    @JavascriptInterface public void refresh() {
        if (!MobileSignIn.hasSession(this)) { js("groveState", (Object) null); return; }
        MobileSignIn.prepare(this, (name, email, photo, access, refresh) -> {
            JSONObject state = new JSONObject();
            try {
                state.put("name", name).put("email", email).put("photo", photo).put("quota", MobileSignIn.readOwnQuota(this));
                CompanionContextStore.Snapshot last = CompanionContextStore.load(this, MobileSignIn.storedUser(this));
                if (last != null) state.put("question", last.question).put("answer", last.answer);
            } catch (Exception ignored) {}
            js("groveState", state);
        });
    }

    @JavascriptInterface public void rename(String name) {
        MobileSignIn.editProfile(this, name, (status, reason) -> js("groveResult", status, reason));
    }

    @JavascriptInterface public void signOut() {
        MobileSignIn.signOut(this, (status, reason) -> js("groveResult", status, reason));
    }

    /** Without a stored answer, create gets null and reports its error to the page. */
    @JavascriptInterface public void pdf(String token) {
        CompanionContextStore.Snapshot last = CompanionContextStore.load(this, MobileSignIn.storedUser(this));
        String html = last == null ? null : "<!doctype html><meta charset=utf-8><body style=\"font:24px/1.5 sans-serif;color:#111;white-space:pre-wrap\"><h2>"
                + Html.escapeHtml(last.question) + "</h2><div>" + Html.escapeHtml(last.answer) + "</div>";
        runOnUiThread(() -> document.create(token, html));
    }

    /** action is "open", "share" or "save"; id is one that mivadorDocumentReady handed out. */
    @JavascriptInterface public void act(String id, String action) { runOnUiThread(() -> document.action(id, action)); }

    @JavascriptInterface public void pause(boolean paused) { CaptureService.pauseListening(paused); }

    /** Calls window.fn with each argument as a JS literal: strings quoted, JSON and null as is. */
    private void js(String fn, Object... args) {
        StringBuilder call = new StringBuilder("window." + fn + "&&window." + fn + "(");
        for (int i = 0; i < args.length; i++) call.append(i > 0 ? "," : "").append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
        String script = call.append(")").toString();
        runOnUiThread(() -> web.evaluateJavascript(script, null));
    }
}
