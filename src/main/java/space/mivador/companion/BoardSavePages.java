/*
 * Lays a saved answer out onto fixed-size 1080x1920 page bitmaps: the question as a heading, the
 * answer lines as paragraphs and the optional picture after them. The text is wrapped once with
 * StaticLayout and split between pages at whole lines; the picture goes below the text when
 * enough room is left, otherwise onto a page of its own. Pages are drawn on demand by page, so
 * only one page bitmap needs to exist at a time. drawFit scales a bitmap into a rectangle.
 */
package space.mivador.companion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import java.util.ArrayList;

final class BoardSavePages {
    private static final int WIDTH = 1080, HEIGHT = 1920, MARGIN = 80, GAP = 40;
    private final StaticLayout text;
    private final Bitmap picture;
    private final ArrayList<Integer> firsts = new ArrayList<>();
    private final Rect place;

    BoardSavePages(String question, String[] lines, Bitmap picture) {
        this.picture = picture;
        SpannableStringBuilder content = new SpannableStringBuilder();
        if (question != null && !question.trim().isEmpty()) {
            content.append(question.trim());
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setSpan(new AbsoluteSizeSpan(56), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setSpan(new ForegroundColorSpan(0xffc6ff1a), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.append("\n\n");
        }
        content.append(TextUtils.join("\n\n", lines));
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xfff0f7e7);
        paint.setTextSize(40);
        int width = WIDTH - 2 * MARGIN, room = HEIGHT - 2 * MARGIN;
        text = StaticLayout.Builder.obtain(content, 0, content.length(), paint, width).setLineSpacing(0, 1.15f).build();
        int top = 0;
        firsts.add(0);
        for (int i = 0; i < text.getLineCount(); i++) {
            if (text.getLineBottom(i) - top > room) { firsts.add(i); top = text.getLineTop(i); }
        }
        if (picture == null) { place = null; return; }
        int used = text.getLineBottom(text.getLineCount() - 1) - top + GAP;
        int tall = Math.min(room, Math.round(picture.getHeight() * (float) width / picture.getWidth()));
        if (room - used < Math.min(tall, 400)) { firsts.add(text.getLineCount()); used = 0; }
        place = new Rect(MARGIN, MARGIN + used, WIDTH - MARGIN, MARGIN + Math.min(room, used + tall));
    }

    int count() { return firsts.size(); }

    /** Draws page i (from 0) into a new bitmap that the caller recycles. */
    Bitmap page(int i) {
        Bitmap page = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(0xff0b1f16);
        int first = firsts.get(i), end = i + 1 < firsts.size() ? firsts.get(i + 1) : text.getLineCount();
        if (first < end) {
            canvas.save();
            canvas.translate(MARGIN, MARGIN - text.getLineTop(first));
            canvas.clipRect(0, text.getLineTop(first), text.getWidth(), text.getLineTop(end));
            text.draw(canvas);
            canvas.restore();
        }
        if (place != null && i == firsts.size() - 1) drawFit(canvas, picture, place);
        return page;
    }

    /** Draws bitmap scaled to fit rect, centred, keeping its aspect ratio. */
    static void drawFit(Canvas canvas, Bitmap bitmap, Rect rect) {
        float scale = Math.min(rect.width() / (float) bitmap.getWidth(), rect.height() / (float) bitmap.getHeight());
        float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
        float left = rect.exactCenterX() - width / 2, top = rect.exactCenterY() - height / 2;
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + width, top + height), new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
