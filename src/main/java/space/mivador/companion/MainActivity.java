/*
 * Builds the single settings screen in code and drives the companion's start and stop. The
 * Companion switch leads the user through overlay permission, a consent dialog and the system
 * screen-capture prompt. onActivityResult then hands the granted consent to CaptureService as a
 * foreground service. While the screen is resumed, a half-second poll copies Preview.status and
 * Preview.image into the views and mirrors CaptureService.state onto the switch, so the switch
 * follows the service rather than the user's last tap.
 */
package space.mivador.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public final class MainActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper every 500 ms, from onResume until onPause or onDestroy removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            status.setText(Preview.status);
            preview.setImageBitmap(Preview.image);
            // syncing is raised around programmatic setChecked calls so the change listener
            // ignores them instead of stopping or starting the service.
            syncing = true;
            companion.setChecked(CaptureService.state.isActive());
            syncing = false;
            handler.postDelayed(this, 500);
        }
    };
    private TextView status;
    private ImageView preview;
    private Switch companion;
    private boolean syncing, consentPending;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps this screen out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        int dark = Color.rgb(12, 25, 18);
        int lime = Color.rgb(222, 255, 140);
        getWindow().setStatusBarColor(dark);
        getWindow().setNavigationBarColor(dark);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 48, 24, 32);
        layout.setBackgroundColor(dark);
        // Replaces the raw 24/48/24/32 px padding with density-scaled padding plus the system bar
        // insets; at density 3 with a 72 px top inset, the top padding is 84 + 72 = 156 px.
        layout.setOnApplyWindowInsetsListener((v, insets) -> {
            int side = (int) (28 * density);
            v.setPadding(side, (int) (28 * density) + insets.getSystemWindowInsetTop(), side,
                    (int) (20 * density) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        TextView symbol = new TextView(this);
        symbol.setText("✳");
        symbol.setTextSize(22);
        symbol.setTextColor(lime);
        layout.addView(symbol);
        TextView heading = new TextView(this);
        heading.setText("MIVADOR");
        heading.setTextSize(34);
        heading.setLetterSpacing(.04f);
        heading.setTextColor(lime);
        heading.setPadding(0, (int) (8 * density), 0, 0);
        layout.addView(heading);
        TextView tagline = new TextView(this);
        tagline.setText("A small presence on your phone.");
        tagline.setTextSize(16);
        tagline.setTextColor(Color.rgb(198, 214, 186));
        tagline.setPadding(0, (int) (6 * density), 0, (int) (8 * density));
        layout.addView(tagline);

        Button signIn = button("Sign in with Google", true);
        // The sign-in callback may arrive off the main thread, so the message goes through
        // Preview.status, which the poll shows.
        signIn.setOnClickListener(__ -> MobileSignIn.start(this, new MobileSignIn.Listener() {
            @Override public void onStatus(String message) { Preview.status = message; }
            @Override public void onSignedIn(String name, String email) { Preview.status = "Signed in as " + name + "."; }
        }));
        layout.addView(signIn);

        status = new TextView(this);
        status.setTextColor(Color.rgb(232, 236, 226));
        status.setTextSize(14);
        status.setPadding(0, (int) (18 * density), 0, (int) (8 * density));
        layout.addView(status);

        companion = new Switch(this);
        companion.setText("Companion");
        companion.setTextColor(Color.rgb(232, 236, 226));
        companion.setOnCheckedChangeListener((button, checked) -> {
            if (syncing) return;
            // Turning the switch off stops the service even if it was never started.
            if (!checked) {
                stopService(new Intent(this, CaptureService.class));
                Preview.clear();
                Preview.status = "Companion off.";
                return;
            }
            // A second tap does nothing while the capture prompt is open or while the service
            // already runs.
            if (consentPending || CaptureService.state.isActive()) return;
            // The switch stays off until the capture service actually reports itself active.
            syncing = true; companion.setChecked(false); syncing = false;
            // Without overlay permission the flow stops here, and the user has to flip the switch
            // again after granting it.
            if (!Settings.canDrawOverlays(this)) {
                new AlertDialog.Builder(this).setTitle("Floating MIVADOR logo")
                        .setMessage("Allow MIVADOR to display its movable button over other apps. Return here and enable Companion after granting access.")
                        .setNegativeButton("Not now", null)
                        .setPositiveButton("Open settings", (d, w) -> startActivity(new Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))))
                        .show();
                return;
            }
            new AlertDialog.Builder(this).setTitle("Enable screen assistance?")
                    .setMessage("While Companion is active, tapping its logo captures your shared screen. This build keeps the screenshot in memory for private review and does not upload it. Android shows a sharing indicator; Stop ends access.")
                    .setNegativeButton("Not now", null).setPositiveButton("Continue", (d, w) -> {
                        // consentPending blocks further switch taps until onActivityResult, and
                        // the old preview is wiped so no earlier capture shows during the new
                        // session.
                        consentPending = true; Preview.clear(); preview.setImageDrawable(null);
                        startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 10);
                    }).show();
        });
        layout.addView(companion);

        Button discard = button("Stop and discard", false);
        // Stops the service and wipes the preview at once instead of waiting for the next poll.
        discard.setOnClickListener(__ -> {
            stopService(new Intent(this, CaptureService.class));
            Preview.clear(); preview.setImageDrawable(null);
            Preview.status = "Discarded. You can choose another screen.";
        });
        layout.addView(discard);

        TextView notice = new TextView(this);
        notice.setText("Switch to your textbook, then tap the floating logo to capture. You can repeat this during the same sharing session.\nAI explanation and voice are not connected yet.");
        notice.setTextColor(Color.rgb(168, 184, 156));
        notice.setTextSize(14);
        notice.setLineSpacing(0, 1.25f);
        notice.setPadding(0, (int) (16 * density), 0, (int) (12 * density));
        layout.addView(notice);

        preview = new ImageView(this);
        preview.setContentDescription("Your captured screen");
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Full width with zero height and weight 1, so the preview takes all the height left below
        // the other views.
        layout.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(layout);
        // Each message the service reports becomes the status line.
        CaptureService.sink = (active, message) -> Preview.status = message;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 10) return;
        consentPending = false;
        // On cancel or denial nothing starts, and the switch stays off because the poll turns it
        // on only for an active service.
        if (result != Activity.RESULT_OK || data == null) {
            Preview.status = "Screen access cancelled. Nothing captured."; return;
        }
        try {
            // The granted consent Intent travels to the service under the "consent" extra.
            startForegroundService(new Intent(this, CaptureService.class).putExtra("consent", data));
            Preview.status = "Starting Companion…";
        } catch (RuntimeException ignored) {
            Preview.status = "Capture could not start. Please try again.";
        }
    }
    @Override protected void onResume() { super.onResume(); CaptureService.setAtHome(true); handler.post(refresh); }
    @Override protected void onPause() { handler.removeCallbacks(refresh); CaptureService.setAtHome(false); super.onPause(); }
    /**
     * Preview is cleared only when the activity is really finishing, so a rotation or other
     * recreation keeps the last capture.
     */
    @Override protected void onDestroy() { handler.removeCallbacks(refresh); if (isFinishing()) Preview.clear(); super.onDestroy(); }

    /**
     * Primary buttons are filled lime with dark text; secondary ones are outlined with a stroke of
     * at least 1 px. In the layout params, -1 and -2 mean MATCH_PARENT and WRAP_CONTENT.
     */
    private Button button(String text, boolean primary) {
        Button button = new Button(this);
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (14 * density);
        button.setAllCaps(false); button.setText(text); button.setTextSize(16); button.setPadding(pad, pad, pad, pad);
        button.setStateListAnimator(null);
        GradientDrawable shape = new GradientDrawable(); shape.setCornerRadius(28 * density);
        if (primary) { shape.setColor(Color.rgb(222, 255, 140)); button.setTextColor(Color.rgb(12, 25, 18)); }
        else { shape.setColor(Color.TRANSPARENT); shape.setStroke(Math.max(1, (int) density), Color.rgb(183, 225, 110));
            button.setTextColor(Color.rgb(222, 255, 140)); }
        button.setBackground(shape); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = (int) (12 * density); button.setLayoutParams(params); return button;
    }
}
