/*
 * Puts a round, pulsing button in a floating overlay window that the user can drag anywhere on
 * screen and tap to run a callback. The constructor builds the view and attaches a touch listener
 * that decides between drag and tap. It then adds the window and starts an endless scale
 * animation; visible and close are the only later controls. The listener and the window share one
 * WindowManager.LayoutParams, so every drag edits the same object that was passed to addView.
 */
package space.mivador.companion;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;

final class CompanionBubble {
    private final Button button;
    private final WindowManager manager;

    CompanionBubble(Context context, Runnable onTap) {
        manager = context.getSystemService(WindowManager.class);
        button = new Button(context);
        button.setText("✳");
        button.setTextSize(26f);
        button.setTextColor(Color.rgb(222, 255, 140));
        button.setContentDescription("MIVADOR Companion. Tap to capture the current question.");
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(18, 40, 27)); shape.setShape(GradientDrawable.OVAL);
        shape.setStroke(2, Color.rgb(183, 225, 110)); button.setBackground(shape);
        // Converts 60 density-independent pixels to pixels; at density 2.75 this gives 165, and
        // the same value bounds the drag clamp below.
        int size = (int) (context.getResources().getDisplayMetrics().density * 60f);

        // An application overlay window needs the draw-over-other-apps permission before addView;
        // FLAG_NOT_FOCUSABLE leaves keyboard focus with the app underneath.
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams(
                size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Because of the TOP | LEFT gravity, x and y are pixel offsets from the top-left corner of
        // the screen.
        layout.gravity = Gravity.TOP | Gravity.LEFT; layout.x = 24; layout.y = 180;
        button.setOnClickListener(__ -> onTap.run());
        // Dragging moves the bubble; a touch that never passes the slop counts as a tap.
        button.setOnTouchListener(new View.OnTouchListener() {
            // The raw pointer position and window position are captured at ACTION_DOWN; moved
            // latches true for the rest of the gesture once the slop is crossed.
            float startX, startY; int x, y; boolean moved;
            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getRawX(); startY = event.getRawY(); x = layout.x; y = layout.y; moved = false; return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - startX, dy = event.getRawY() - startY;
                        // Slop is compared against |dx| + |dy|, so a move of 6 px right and 5 px
                        // down counts as 11 px.
                        moved |= Math.abs(dx) + Math.abs(dy) > ViewConfiguration.get(context).getScaledTouchSlop();
                        if (moved) {
                            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                            // Clamped so the whole bubble stays on screen: with a 1080 px wide
                            // display and size 165, x stays between 0 and 915.
                            layout.x = Math.max(0, Math.min(metrics.widthPixels - size, x + (int) dx));
                            layout.y = Math.max(0, Math.min(metrics.heightPixels - size, y + (int) dy));
                            manager.updateViewLayout(button, layout);
                        }
                        return true;
                    // A cancelled gesture neither moves the bubble nor counts as a tap.
                    case MotionEvent.ACTION_CANCEL:
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The listener consumes every event, so the click listener above fires
                        // only through this performClick call.
                        if (!moved) button.performClick();
                        return true;
                }
                return false;
            }
        });
        manager.addView(button, layout);
        // Both axes grow by 4.5% over 1.7 s and shrink back, repeating without end.
        ObjectAnimator pulseX = ObjectAnimator.ofFloat(button, "scaleX", 1f, 1.045f);
        ObjectAnimator pulseY = ObjectAnimator.ofFloat(button, "scaleY", 1f, 1.045f);
        pulseX.setDuration(1700); pulseY.setDuration(1700);
        pulseX.setRepeatMode(ValueAnimator.REVERSE); pulseY.setRepeatMode(ValueAnimator.REVERSE);
        pulseX.setRepeatCount(ValueAnimator.INFINITE); pulseY.setRepeatCount(ValueAnimator.INFINITE);
        AnimatorSet pulse = new AnimatorSet(); pulse.playTogether(pulseX, pulseY); pulse.start();
    }

    /**
     * INVISIBLE keeps the overlay window attached and keeps its position, unlike removing it.
     */
    void visible(boolean visible) { button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE); }
    /**
     * Does nothing if the view was never added or was already removed, so repeated calls have no
     * effect.
     */
    void close() { if (button.isAttachedToWindow()) manager.removeView(button); }
}
