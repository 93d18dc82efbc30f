/*
 * Turns an HTML string from the page into a multi-page A4 PDF by rendering it in a hidden,
 * offscreen WebView, choosing page breaks in JavaScript, and drawing each slice onto a PDF page.
 * The finished file goes to the cache, and the page gets a random id, the page count and a PNG
 * preview of page one through its JavaScript callback. Later calls use that id. action opens,
 * shares or starts saving the file. Saving ends in saved, which copies the file once the document
 * picker answered with request code 904. The busy flag allows only one render at a time.
 */
package space.mivador.companion;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnswerDocument {
    private final Activity activity;
    private final WebView client;
    /**
     * Maps the random ids handed to the page to their cached PDF files; action resolves ids only
     * through this map.
     */
    private final Map<String, File> files = new HashMap<>();
    /**
     * True from the start of a render until its result or failure is reported; create rejects new
     * requests while it is set.
     */
    private boolean busy;
    /**
     * File waiting for the document picker's answer, set by a save action and consumed by saved.
     */
    private File saving;

    AnswerDocument(Activity activity, WebView client) { this.activity = activity; this.client = client; }

    /**
     * The page receives either {id, pages, preview} or {error}; the && guard skips the call when
     * the page has not defined the callback.
     */
    private void result(String token, JSONObject r) {
        // Token and result are passed to the page callback as JSON literals.
        client.evaluateJavascript("window.mivadorDocumentReady&&window.mivadorDocumentReady(" +
                JSONObject.quote(token) + "," + r + ")", null);
    }

    /**
     * Every error path ends here, so busy is always cleared before the page hears of the failure.
     */
    private void failed(String token) {
        busy = false;
        try { result(token, new JSONObject().put("error", "PDF could not be created. Please retry.")); } catch (Exception ignored) {}
    }

    void create(final String token, final String html) {
        // A rejected request leaves busy untouched so the render in progress is not disturbed.
        if (busy) {
            try { result(token, new JSONObject().put("error", "Another PDF is being prepared. Please retry.")); } catch (Exception ignored) {}
            return;
        }
        // Inputs over 3,000,000 characters are refused before any WebView is built.
        if (html == null || html.length() > 3_000_000) { failed(token); return; }
        busy = true;
        // Hidden, Activity-attached WebView; its rendered height is paginated into the PDF.
        final WebView v = new WebView(activity);
        // JavaScript must run for the measuring script in onPageFinished.
        v.getSettings().setJavaScriptEnabled(true);
        v.getSettings().setAllowFileAccess(false);
        v.getSettings().setAllowContentAccess(false);
        // A software layer lets view.draw paint the page content onto the PDF canvas later on.
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        v.setVisibility(View.INVISIBLE);
        // The view is attached but invisible; its 1030-pixel width is the width every page slice
        // is cut from.
        activity.addContentView(v, new ViewGroup.LayoutParams(1030, 1440));
        // Serves app assets under the appassets host, matching the base URL used when loading the
        // HTML.
        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder().addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(activity)).build();
        v.setWebViewClient(new WebViewClient() {
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                WebResourceResponse asset = loader.shouldInterceptRequest(req.getUrl());
                // Only bundled assets are served; every other request gets an empty response.
                return asset != null ? asset : new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            public void onPageFinished(WebView view, String url) {
                // Measure the document height and choose page cuts that avoid splitting text lines, images and table rows.
                view.evaluateJavascript("JSON.stringify((()=>{const h=Math.max(document.body.scrollHeight,document.documentElement.scrollHeight),r=[];const w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT);while(w.nextNode()){const rg=document.createRange();rg.selectNodeContents(w.currentNode);for(const q of rg.getClientRects())r.push({top:q.top,bottom:q.bottom});}document.querySelectorAll('img,svg,tr').forEach(e=>{const q=e.getBoundingClientRect();r.push({top:q.top,bottom:q.bottom});});const a=[0];while(a[a.length-1]<h){const s=a[a.length-1];let e=Math.min(h,s+1440);for(const q of r)if(q.top<e&&q.bottom>e&&q.top>s+100)e=Math.min(e,Math.floor(q.top));a.push(e);}return{height:h,cuts:a}})())", json -> {
                    try {
                        // The callback value is the JSON literal of the stringified result, so
                        // wrapping it in an array and reading element 0 decodes it back to the
                        // inner JSON text.
                        JSONObject meta = new JSONObject(new JSONArray("[" + json + "]").getString(0));
                        int totalHeight = meta.getInt("height");
                        JSONArray cuts = meta.getJSONArray("cuts");
                        // Empty documents and heights over 150000 pixels, about 105 pages of 1440,
                        // are treated as failures.
                        if (totalHeight < 1 || totalHeight > 150000) throw new IOException();
                        // Resizing the view to the full document height lays out all content, so
                        // any slice can be drawn from it.
                        view.measure(View.MeasureSpec.makeMeasureSpec(1030, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(totalHeight, View.MeasureSpec.EXACTLY));
                        view.layout(0, 0, 1030, totalHeight);
                        // Drawing waits until the resized layout is ready to be painted, otherwise
                        // slices could come out blank or stale.
                        view.postVisualStateCallback(1, new WebView.VisualStateCallback() {
                            public void onComplete(long id) {
                                PdfDocument doc = new PdfDocument();
                                try {
                                    // N cuts bound N-1 slices, one page each.
                                    int pages = cuts.length() - 1;
                                    for (int i = 0; i < pages; i++) {
                                        // 595 × 842 points is A4; the page is drawn at half scale inside 40-point margins.
                                        PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(595, 842, i + 1).create());
                                        Canvas c = page.getCanvas(); c.drawColor(Color.WHITE);
                                        float y0 = cuts.getInt(i), y1 = cuts.getInt(i + 1);
                                        // At half scale a 1440-pixel slice becomes 720 points, so
                                        // the clip ends at 760, above the footer at 812; the
                                        // 1030-pixel width becomes 515 points, reaching x=555.
                                        c.save(); c.clipRect(40, 40, 555, 40 + (y1 - y0) * .5f); c.translate(40, 40 - y0 * .5f); c.scale(.5f, .5f); view.draw(c); c.restore();
                                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setTextSize(9); p.setColor(Color.rgb(0x12,0x3D,0x2C)); c.drawText("MIVADOR · " + (i + 1) + " / " + pages, 40, 812, p);
                                        doc.finishPage(page);
                                    }
                                    File dir = new File(activity.getCacheDir(), "share"); if (!dir.exists() && !dir.mkdirs()) throw new IOException();
                                    File f = File.createTempFile("mivador-answer-", ".pdf", dir);
                                    try (FileOutputStream out = new FileOutputStream(f)) { doc.writeTo(out); }
                                    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                                         PdfRenderer renderer = new PdfRenderer(fd)) {
                                        // The first page is rendered as a preview image; the full PDF is kept for sharing or saving.
                                        Bitmap b = Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888); b.eraseColor(Color.WHITE);
                                        try (PdfRenderer.Page previewPage = renderer.openPage(0)) { previewPage.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); }
                                        ByteArrayOutputStream png = new ByteArrayOutputStream(); b.compress(Bitmap.CompressFormat.PNG, 100, png); b.recycle();
                                        // Files are only reachable from the page through this
                                        // random key, never through their paths.
                                        String key = UUID.randomUUID().toString(); files.put(key, f);
                                        result(token,new JSONObject().put("id",key).put("pages",pages).put("preview","data:image/png;base64,"+Base64.encodeToString(png.toByteArray(),Base64.NO_WRAP)));
                                    }
                                    // Reached only after the result with the id has been sent.
                                    busy = false;
                                } catch (Exception e) { failed(token); }
                                finally { doc.close(); if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view); view.destroy(); }
                            }
                        });
                    } catch (Exception e) { if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view); view.destroy(); failed(token); }
                });
            }
        });
        // Lay out at the initial page size before loading; onPageFinished measures the full height and page cuts.
        v.getSettings().setUseWideViewPort(true);
        v.getSettings().setLoadWithOverviewMode(false);
        // A fixed 100 percent scale keeps CSS pixels aligned with the 1030-pixel view width used
        // for cuts and drawing.
        v.setInitialScale(100);
        v.measure(View.MeasureSpec.makeMeasureSpec(1030, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1030, 1440);
        // The appassets base URL makes relative references resolve to paths the asset loader can
        // serve.
        v.loadDataWithBaseURL("https://appassets.androidplatform.net/", html, "text/html", "UTF-8", null);
    }

    void action(String id, String action) {
        // Unknown ids are ignored without any message.
        File f = files.get(id); if (f == null) return;
        try {
            // The content URI comes from the FileProvider registered under the package name plus
            // ".share".
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".share", f);
            if ("save".equals(action)) {
                // The copy happens later in saved, when the activity's result for request 904 is
                // passed back.
                saving = f; activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "MIVADOR answer.pdf"), 904); return;
            }
            // "open" views the PDF; any other action value except "save" shares it.
            Intent i = "open".equals(action) ? new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf") : new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Putting the URI in ClipData lets the read grant cover the shared stream as well as
            // the data URI.
            i.setClipData(ClipData.newRawUri("MIVADOR PDF", uri));
            activity.startActivity(Intent.createChooser(i, "MIVADOR document"));
        } catch (Exception e) { Toast.makeText(activity, "Could not open document action. Please try another action.", Toast.LENGTH_LONG).show(); }
    }

    void saved(int result, Intent data) {
        // saving is cleared before any check, so a cancelled or failed picker never leaves a stale
        // file for the next result.
        File f = saving; saving = null; if (result != Activity.RESULT_OK || data == null || data.getData() == null || f == null) return;
        try (InputStream in = new FileInputStream(f); OutputStream out = activity.getContentResolver().openOutputStream(data.getData())) {
            // A null stream from the resolver counts as a failure; the file is then copied in 8 KB
            // chunks.
            if (out == null) throw new IOException(); byte[] buffer = new byte[8192]; for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
            Toast.makeText(activity, "PDF saved", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(activity, "PDF could not be saved. Please retry.", Toast.LENGTH_LONG).show(); }
    }
}
