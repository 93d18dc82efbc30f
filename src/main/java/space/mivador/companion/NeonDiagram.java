/*
 * Draws a diagram figure as plain outlined rounded boxes, one per stage, joined by downward
 * arrows. Each box holds its stage's "key: value" lines wrapped to the view's width. The view
 * shows the stages up to the one given to show, then reveals each following stage by itself after
 * a short pause until all show. It measures its own height for its width, so it fits a ScrollView
 * on the answer board and a bitmap for the saved picture alike. Figure holds the kind and the
 * non-empty stages that read accepted.
 */
package space.mivador.companion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class NeonDiagram extends View {
    static final class Figure {
        final String kind;
        final List<Map<String, String>> stages;

        private Figure(String kind, List<Map<String, String>> stages) { this.kind = kind; this.stages = stages; }

        /** Kinds that one drawing of boxes joined by arrows can serve. */
        static boolean known(String name) {
            return Arrays.asList("flow_chart", "steps", "process", "cycle", "timeline").contains(name);
        }
    }

    /** Gives a figure of the stages holding a key and value, or null for an unknown kind or none. */
    static Figure read(List<Map<String, String>> stages, String kind) {
        if (!Figure.known(kind)) return null;
        ArrayList<Map<String, String>> kept = new ArrayList<>();
        for (Map<String, String> stage : stages) {
            for (Map.Entry<String, String> entry : stage.entrySet()) {
                if (!entry.getKey().trim().isEmpty() && !entry.getValue().trim().isEmpty()) { kept.add(stage); break; }
            }
        }
        return kept.isEmpty() ? null : new Figure(kind, kept);
    }

    private final Figure figure;
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<StaticLayout> boxes = new ArrayList<>();
    private final RectF box = new RectF();
    private final float unit, margin, pad, gap;
    private int shown;
    private final Runnable reveal = () -> show(shown + 1);

    NeonDiagram(Context context, Figure figure) {
        super(context);
        this.figure = figure;
        unit = getResources().getDisplayMetrics().density;
        margin = 4 * unit; pad = 10 * unit; gap = 22 * unit;
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2 * unit);
        outline.setColor(0xffc6ff1a);
        text.setColor(0xfff0f7e7);
        text.setTextSize(14 * unit);
    }

    /** Shows the stages up to stage, clamped to the figure's stages, and starts revealing the rest. */
    void show(int stage) {
        shown = Math.max(0, Math.min(stage, figure.stages.size() - 1));
        removeCallbacks(reveal);
        if (shown < figure.stages.size() - 1) postDelayed(reveal, 900);
        requestLayout();
        invalidate();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int inner = Math.max(1, Math.round(width - 2 * margin - 2 * pad));
        boxes.clear();
        float height = 2 * margin;
        for (int i = 0; i <= shown; i++) {
            StringBuilder lines = new StringBuilder();
            for (Map.Entry<String, String> entry : figure.stages.get(i).entrySet()) {
                if (lines.length() > 0) lines.append('\n');
                lines.append(entry.getKey()).append(": ").append(entry.getValue());
            }
            StaticLayout layout = StaticLayout.Builder.obtain(lines, 0, lines.length(), text, inner).build();
            boxes.add(layout);
            height += layout.getHeight() + 2 * pad + (i > 0 ? gap : 0);
        }
        setMeasuredDimension(width, resolveSize((int) Math.ceil(height), heightSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        float y = margin, middle = getWidth() / 2f, head = 6 * unit;
        for (int i = 0; i < boxes.size(); i++) {
            StaticLayout layout = boxes.get(i);
            box.set(margin, y, getWidth() - margin, y + layout.getHeight() + 2 * pad);
            canvas.drawRoundRect(box, 10 * unit, 10 * unit, outline);
            canvas.save();
            canvas.translate(margin + pad, y + pad);
            layout.draw(canvas);
            canvas.restore();
            y = box.bottom;
            if (i + 1 < boxes.size()) {
                float end = y + gap - 2 * unit;
                canvas.drawLine(middle, y + 2 * unit, middle, end, outline);
                canvas.drawLine(middle - head, end - head, middle, end, outline);
                canvas.drawLine(middle + head, end - head, middle, end, outline);
                y += gap;
            }
        }
    }
}
