/*
 * Runs a foreground service that floats an animated mascot over other apps, listens for its spoken
 * name, can capture the screen with consent, sends questions to a remote answer service, and
 * speaks or shows the replies on a floating board. Listening has layers. An energy gate on the
 * microphone waits for sound. It then either pipes its buffered audio into an on-device recognizer
 * or arms the recognizer on its own microphone. Recognized text flows through onHeard, deliver and
 * hear. Capture, asking, narration, recognizer sessions and the board each carry a counter
 * (screenshotRequestId, askTicket, speechTicket, earGeneration or sessionId, boardTicket), so late
 * callbacks from an older round are dropped. All fields are changed on the main-looper handler
 * except the volatile flags shared with the gate and feed threads.
 */
package space.mivador.companion;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Floating mascot with opt-in screen capture and wake-word listening. */
public final class CaptureService extends Service {
    /**
     * Shown when microphone permission is missing at start or lost later; onStartCommand reports
     * it without starting, and the listening paths pass it to finish, which turns the companion
     * off.
     */
    private static final String MIC_LOST =
            "Choose While using the app for the microphone. Only this time turns MIVADOR off.";

    /** Receives companion on/off state and the message to show. */
    interface Status { void onCompanion(boolean active, String message); }

    /**
     * The running instance: set once state.start accepts in onStartCommand and cleared in release.
     * The static entry points read it once, do nothing when it is null, and otherwise post their
     * work to its handler.
     */
    private static CaptureService live;
    /**
     * Static, so once the recognizer has ignored piped audio, every later gate trigger in this
     * process uses the recognizer's own microphone through armFromVoice instead of feedSession,
     * even after the service restarts.
     */
    private static boolean pipeDead;
    /**
     * Volatile so another thread can install or clear it; report drops messages while it is null.
     */
    static volatile Status sink;

    /**
     * Shared capture gate: start and finish bracket the service's life, request and wantsFrame
     * guard a single frame request, and frameReady or cancelRequest end it.
     */
    static final CaptureState state = new CaptureState();

    /**
     * Main-looper handler: recognizer callbacks, audio completions, network replies and the gate
     * thread all post here, which keeps the plain fields below single-threaded.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windows;
    private WebView mascot;
    private WindowManager.LayoutParams mascotLayout;
    private ValueAnimator boardAnim;
    private WindowManager.LayoutParams boardLayout;
    private View choices;
    private WindowManager.LayoutParams choicesLayout;
    private View board;
    private WebView boardWeb;
    private LinearLayout boardLines;
    private TextView speechControl;
    private TextView completionFooter;
    private Runnable boardAnswerReady;
    private NeonDiagram.Figure savedFigure;
    private String savedVisual = "";
    private String savedVisualSpec = "";
    private String savedBoardMarkdown = "";
    private String[] savedLines = new String[0];
    private String[] savedBoardLines = new String[0];
    private String pendingWhy;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private boolean screenReceiverRegistered;
    private boolean muted;
    private AudioRecord gate;
    private Thread gateThread;
    private volatile boolean gateOn;
    private MediaPlayer player;
    private SpeechRecognizer ear;
    /**
     * Set by endSession or a refused beginSession to stop the feed thread's copy loop at its next
     * chunk; feedSession clears it before each new pipe.
     */
    private volatile boolean feedAbort;
    /**
     * Written on the main thread from partial results and read by the feed thread in feedComplete,
     * which waits longer for silence once the name or a request has been heard.
     */
    private volatile boolean heardWake;
    private volatile boolean heardRequest;
    /**
     * Milliseconds of voiced audio written into the pipe, counted by the feed thread in 100 ms
     * chunks; the pipe check four seconds into a session reads it.
     */
    private volatile int fedVoice;
    private boolean paused;
    /**
     * True after the on-device recognizer was found missing, so watchQuietly reports that once and
     * mood turns "idle" into "sleeping".
     */
    private boolean earBroken;
    private AudioFocusRequest focusRequest;
    private File speechFile;
    private final ArrayDeque<String> speechQueue = new ArrayDeque<>();
    private boolean speaking;
    /**
     * Incremented by every beginSpeech and endSpeech, so any fetch, prepare, completion or
     * watchdog callback that carries an older ticket does nothing.
     */
    private int speechTicket;
    private Runnable speechWatchdog;
    /**
     * The gate ignores and clears its audio until this time; rest sets it to 900 ms plus 400 ms
     * per strike, capped at three strikes, so two strikes give 1700 ms and five give 2100 ms.
     */
    private long quietUntil;
    private int strikes;           // consecutive failed tries; a reply resets
    private volatile int askTicket; // bumps once per fresh question
    private long acceptHearAt;     // debounces repeated deliveries
    private int listenMisses;      // one retry per arm
    private int boardTicket;       // bumps per open: stale wire replies can't stack

    private static final int RATE = 16000;
    private static final int CHUNK = 1600; // 100 ms of 16-bit mono PCM
    private static final int PREROLL_CHUNKS = 12; // 1.2 s before an utterance starts
    private static final int LOUD = 900;
    /**
     * Adaptive background level in PCM RMS units. gateLoop moves it only on quiet chunks and keeps
     * it between 60 and 260.
     */
    private double noiseFloor = 160.0;
    /**
     * Sustain threshold taken from the last onset; feedSession counts a chunk as voice when its
     * RMS exceeds it.
     */
    private double speechMark = 260.0;
    private boolean armed;
    private boolean listeningShown;
    private boolean offerDetail;
    private String lastSpoken = "";
    private long captureStartedAt;
    private long capturedAt;
    private long faceHoldUntil;
    /**
     * wakeElapsed, recognizerPending and utteranceActive make up the wake-face state that
     * wakeThenListen and updateVoiceFace drive: the face holds "wake" for 700 ms and while a
     * recognizer start is still pending.
     */
    private boolean wakeElapsed = true;
    private boolean recognizerPending;
    private boolean utteranceActive;
    private Runnable wakeHold;
    private Runnable pendingAbandon;
    /**
     * sessionId tags each startSession for its watchdog and pipe check; earGeneration tags each
     * recognizer listener; earOpen is true only while a session is live.
     */
    private int sessionId;
    private int earGeneration;
    private boolean earOpen;
    private boolean atHome = true;
    /**
     * replayFromCache makes playNextSpeech read stored chunks instead of fetching;
     * speechCacheComplete is true only when every chunk of the last narration was stored.
     */
    private boolean replayFromCache;
    private boolean speechCacheComplete;
    private boolean speechFailed;
    private String speechRequestId = "";
    // Audio chunks of the current answer, kept for replay.
    private final ArrayList<byte[]> speechAudioCache = new ArrayList<>();
    /**
     * The last narration and its language, kept so the audio button can replay or retry it.
     */
    private String narrationText = "";
    private String narrationLanguage = "en-IN";
    private int speechChunkCount;
    /**
     * Lower-cased e-mail that owns the audio cache; syncSpeechCacheAccount clears the cache when
     * the signed-in e-mail changes.
     */
    private String speechCacheAccount = "";
    /**
     * Read end of the audio pipe handed to the recognizer; endSession closes it, which also ends
     * the feed thread's writes.
     */
    private ParcelFileDescriptor sourceRead;
    private Runnable sessionWatchdog;
    /**
     * savedQuestion and savedWhich describe the last capture for the board caption and badge; the
     * pending fields carry a question across the capture delay; the retry fields keep the encoded
     * frame so a retry can skip capturing again.
     */
    private String savedQuestion = "";
    private int savedWhich = -1;
    private String rolling = "";
    private boolean pendingDetail;
    private boolean pendingOverview;
    private int pendingWhich = -1;
    private String pendingAsk;
    private String retryQuestion;
    private String retryImage;
    private boolean retryDetail;
    /**
     * screenshotRequestId names one capture round for logging and for stale-delay checks;
     * boardRequestId names the answer the board currently accepts progress for.
     */
    private String screenshotRequestId = "";
    private String boardRequestId = "";
    private String boardProgressText = "";
    private String boardDisplayText = "";
    private boolean boardPageReady;
    /**
     * The last face sent to the mascot page; mood and watchQuietly compare against it to keep the
     * wake or listening face.
     */
    private String face = "idle";

    /**
     * Screen off or a locked keyguard tears listening down and shows the sleeping face; screen on
     * or unlock resumes quiet watching unless muted, paused or speaking.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!screenAvailable()) {
                stopEar();
                armed = false;
                utteranceActive = false;
                recognizerPending = false;
                mood("sleeping");
                return;
            }
            if (!muted && !paused && !speaking) {
                mood("idle");
                rest();
            }
        }
    };

    /**
     * Available means the device is interactive and the keyguard is not locked; a missing system
     * service counts as unavailable.
     */
    private boolean screenAvailable() {
        PowerManager power = getSystemService(PowerManager.class);
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        return power != null && power.isInteractive()
                && keyguard != null && !keyguard.isKeyguardLocked();
    }

    /**
     * Single check used by every listening path, so pause, mute and a locked or dark screen all
     * stop recognition the same way.
     */
    private boolean listeningBlocked() {
        return paused || muted || !screenAvailable();
    }

    /**
     * Muting bumps speechTicket before stopping the player, so any audio fetch already in flight
     * finds a stale ticket and never plays. The notification is re-posted under the same id 1 so
     * its text shows the muted state.
     */
    private void toggleMuted() {
        hideChoices();
        muted = !muted;
        if (muted) {
            speechTicket++;
            speaking = false;
            speechQueue.clear();
            stopPlayer();
            dropFocus();
            stopEar();
            armed = false;
            utteranceActive = false;
            recognizerPending = false;
            mood("sleeping");
        } else {
            mood("idle");
            rest();
        }
        getSystemService(NotificationManager.class).notify(1, notification());
        report(true, muted
                ? "Companion is muted. Tap the mark to unmute."
                : "Companion is awake.");
    }

    /** At home the mascot stays hidden unless the ear is open. */
    static void setAtHome(boolean home) {
        // Callable from any thread: the field write and visibility change happen on the service's
        // handler.
        CaptureService service = live;
        if (service == null) return;
        service.handler.post(() -> {
            service.atHome = home;
            service.revealMascot();
        });
    }

    /**
     * Creates the mascot on first use through showMascot. It is visible away from home, and at
     * home only while a recognizer session is open.
     */
    private void revealMascot() {
        if (!state.isActive()) return;
        showMascot(!atHome || earOpen);
    }

    /** Pauses or resumes wake-word listening. */
    static void pauseListening(boolean paused) {
        // Pausing resets the whole wake-face state and stops the recognizer. Resuming starts quiet
        // watching again only when no narration is playing, since endSpeech calls rest itself.
        CaptureService service = live;
        if (service == null) return;
        service.handler.post(() -> {
            service.paused = paused;
            if (paused) {
                service.faceHoldUntil = 0L;
                service.utteranceActive = false;
                service.recognizerPending = false;
                service.wakeElapsed = true;
                service.stopEar();
                service.mood("idle");
            } else if (!service.speaking) {
                service.rest();
            }
        });
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's Stop action arrives here as an intent with the "stop" action.
        if (intent != null && "stop".equals(intent.getAction())) {
            finish("Companion off.");
            return START_NOT_STICKY;
        }
        // The checks run in order, overlay permission first and then microphone, and each one ends
        // the start before any window or receiver exists.
        if (!Settings.canDrawOverlays(this)) {
            finish("Allow MIVADOR to float over other apps, then turn the companion on again.");
            return START_NOT_STICKY;
        }
        // Without the microphone the companion cannot listen; refuse to start.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            report(false, MIC_LOST);
            stopSelf();
            return START_NOT_STICKY;
        }
        // When state.start refuses, nothing below runs, so live and the receiver stay as they
        // were.
        if (!state.start()) return START_NOT_STICKY;
        live = this;
        // The flag keeps the receiver to one registration across repeated start commands; release
        // unregisters it.
        if (!screenReceiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // From API 33 a runtime receiver must declare whether it is exported; this one only
            // needs system screen broadcasts.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(screenReceiver, filter, RECEIVER_NOT_EXPORTED);
            else registerReceiver(screenReceiver, filter);
            screenReceiverRegistered = true;
        }
        try {
            // The consent intent from the screen-sharing prompt is optional. Without it the
            // service runs only with the microphone type and requestCapture later asks the user to
            // allow sharing.
            Intent consent = intent == null ? null : intent.getParcelableExtra("consent");
            // The foreground type includes media projection only when consent exists, because a
            // projection is attached only in that case.
            startForeground(1, notification(),
                    consent != null
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                            : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            windows = (WindowManager) getSystemService(WINDOW_SERVICE);
            atHome = true;
            // With atHome true and no session open, revealMascot creates the mascot window but
            // keeps it hidden; the greeting and first mood still reach its page.
            revealMascot();
            mood("wake");
            String greeting = greetingLine();
            greet(greeting);
            say(greeting);
            if (consent != null) attachProjection(consent);
            report(true, "MIVADOR is on your screen. You can leave the app.");
        } catch (RuntimeException ignored) {
            finish("The companion could not start. Please try again.");
        }
        return START_NOT_STICKY;
    }

    /**
     * Rebuilt for each call so the content text follows the current muted flag; the channel is
     * created again each time with the same id.
     */
    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("capture", "MIVADOR Companion", NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 0, new Intent(this, CaptureService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, GroveActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "capture")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("MIVADOR Companion")
                .setContentText(muted ? "Muted. Tap the mark to unmute." : "Say MIVADOR, or tap the mark.")
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
                .build();
    }

    /**
     * The captured frame is scaled so its long side is at most 1440 pixels. For a 1080×2400 screen
     * the scale is 0.6, giving 648×1440; a 720×1280 screen keeps scale 1.0. Both sides are at
     * least 1.
     */
    private void attachProjection(Intent consent) {
        projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(Activity.RESULT_OK, consent);
        // The system can stop the projection; releasing the display and clearing the fields makes
        // requestCapture report that sharing is needed instead of waiting for frames.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() {
                projection = null;
                if (display != null) display.release();
                display = null;
            }
        }, handler);
        DisplayMetrics metrics = new DisplayMetrics();
        windows.getDefaultDisplay().getRealMetrics(metrics);
        int longSide = 1440;
        double scale = Math.min(1.0, longSide / (double) Math.max(metrics.widthPixels, metrics.heightPixels));
        int width = Math.max(1, (int) (metrics.widthPixels * scale));
        int height = Math.max(1, (int) (metrics.heightPixels * scale));
        // RGBA_8888 matches the ARGB_8888 bitmap copy below; two buffers let acquireLatestImage
        // drop an older frame.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // The mirrored display produces frames continuously. Each one is acquired and closed, and
        // only a frame that state still wants, arriving after captureAfter, is used. Until
        // beginCapture runs, captureAfter is Long.MAX_VALUE, so nothing passes.
        reader.setOnImageAvailableListener(source -> {
            Image image = null;
            try {
                image = source.acquireLatestImage();
                if (image == null || !state.wantsFrame() || SystemClock.elapsedRealtime() < captureAfter) return;
                Image.Plane plane = image.getPlanes()[0];
                // Rows can be padded, so the bitmap is first made as wide as the row stride in
                // pixels and then cropped. With width 648, a row stride of 2624 bytes and a pixel
                // stride of 4, the padded bitmap is 656 wide and the crop keeps 648.
                Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
                padded.copyPixelsFromBuffer(plane.getBuffer());
                Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
                if (bitmap != padded) padded.recycle();
                // Preview.image holds one frame at a time; the previous one is recycled before
                // being replaced.
                if (Preview.image != null && Preview.image != bitmap) Preview.image.recycle();
                Preview.image = bitmap;
                state.frameReady();
                capturedAt = SystemClock.elapsedRealtime();
                Log.i("MivadorTiming", "request_id="+screenshotRequestId+" stage=capture_done elapsed_ms="+(capturedAt-captureStartedAt));
                // A frame has arrived, so the eight-second no-frame message is cancelled, and the
                // mascot and board hidden by beginCapture are shown again.
                handler.removeCallbacks(captureTimeout);
                revealMascot();
                if (board != null) board.setVisibility(View.VISIBLE);
                // A nearly black frame is treated as a protected screen: the waiting question is
                // dropped rather than sent.
                if (mostlyBlack(bitmap)) {
                    pendingAsk = null;
                    mood("protected");
                    say("That screen is protected, so I can't see it.");
                } else if (pendingAsk != null) {
                    String question = pendingAsk;
                    boolean detail = pendingDetail;
                    pendingAsk = null;
                    mood("reading");
                    long encodeStarted = SystemClock.elapsedRealtime();
                    String frame = jpeg(bitmap);
                    Log.i("MivadorTiming", "request_id="+screenshotRequestId+" stage=image_prepared elapsed_ms="+(SystemClock.elapsedRealtime()-encodeStarted));
                    // The encoded frame is kept with its question so the board's Retry and Retry
                    // diagram buttons can ask again without a new capture.
                    retryQuestion = question;
                    retryImage = frame;
                    retryDetail = detail;
                    // A detailed answer opens an empty board at once, so streamed blocks have
                    // somewhere to appear.
                    if (detail) openBoard(new String[0], savedQuestion, null);
                    askCloud(question, detail, frame);
                } else {
                    // No question waiting: show the capturing face, then the reading face.
                    mood("capturing");
                    handler.postDelayed(() -> mood("reading"), 900);
                }
            } catch (RuntimeException ignored) {
                state.cancelRequest();
                handler.removeCallbacks(captureTimeout);
                revealMascot();
                mood("protected");
                say("That screen is protected, so I can't see it.");
            } finally {
                if (image != null) image.close();
            }
        }, handler);
        // The virtual display is created last, after the reader's listener is in place, and
        // mirrors the default display into the reader's surface.
        display = projection.createVirtualDisplay("MIVADOR Companion", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    }

    /**
     * Earliest time a frame may be used for the current request; Long.MAX_VALUE blocks all frames.
     */
    private long captureAfter;
    /**
     * Posted for eight seconds by beginCapture and removed when a frame lands; on expiry it ends
     * the request and restores the hidden overlays.
     */
    private final Runnable captureTimeout = () -> {
        pendingAsk = null;
        state.cancelRequest();
        revealMascot();
        if (board != null) board.setVisibility(View.VISIBLE);
        mood("protected");
        say("I didn't get a frame. Nothing was captured.");
    };

    /**
     * A new request clears the previous board text and visual, then waits one second before hiding
     * the overlays. The delay runs only if screenshotRequestId is unchanged, so a newer request in
     * that second replaces this one.
     */
    private void requestCapture() {
        if (projection == null || reader == null) {
            pendingAsk = null;
            mood("protected");
            say("Allow screen sharing when you turn the companion on. Nothing was captured.");
            return;
        }
        // state.request refusing means a frame is not granted, so nothing else changes.
        if (!state.request()) return;
        captureAfter = Long.MAX_VALUE;
        captureStartedAt = SystemClock.elapsedRealtime();
        screenshotRequestId = UUID.randomUUID().toString();
        boardRequestId = screenshotRequestId;
        boardProgressText = "";
        savedBoardMarkdown = "";
        savedVisualSpec = "";
        savedVisual = "";
        savedDiagramUnavailable = false;
        mood("capturing");
        String requestId = screenshotRequestId;
        handler.postDelayed(() -> {
            if (requestId.equals(screenshotRequestId)) beginCapture();
        }, 1000);
    }

    /**
     * The mascot and board are hidden so they are not in the picture, and frames from the next 350
     * ms are skipped so that the hidden state has time to reach the mirrored display.
     */
    private void beginCapture() {
        if (!state.wantsFrame()) return;
        showMascot(false);
        if (board != null) board.setVisibility(View.INVISIBLE);
        captureAfter = SystemClock.elapsedRealtime() + 350;
        handler.postDelayed(captureTimeout, 8000);
    }

    /**
     * Samples every 24th pixel in both directions and averages R+G+B with integer division. A
     * 648×1440 frame gives 27×60 = 1620 samples; an average under 18 counts as black. An empty
     * bitmap returns false.
     */
    private static boolean mostlyBlack(Bitmap bitmap) {
        int columns = bitmap.getWidth();
        int rows = bitmap.getHeight();
        long total = 0;
        int samples = 0;
        for (int y = 0; y < rows; y += 24) {
            for (int x = 0; x < columns; x += 24) {
                int pixel = bitmap.getPixel(x, y);
                total += Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
                samples++;
            }
        }
        return samples > 0 && total / samples < 18;
    }

    /** Handles a recognized request: offer replies, greetings, follow-ups on the
     *  saved screen, screen captures, or a plain question. */
    private void hear(String said) {
        String heard = said == null ? "" : said.trim();
        String lower = heard.toLowerCase(Locale.US);
        String greeting = CompanionReply.greeting(heard);
        if (lower.isEmpty()) {
            rest();
            return;
        }
        // While narration text is in lastSpoken, a transcript that is a prefix of it is taken as
        // the recognizer hearing the speaker, for example "the answer is" against "The answer is
        // B".
        if (!lastSpoken.isEmpty() && lastSpoken.toLowerCase(Locale.US).startsWith(lower)) {
            rest(); // the ear caught our own voice; do not serve another answer
            return;
        }
        if (offerDetail && affirms(lower)) {
            offerDetail = false;
            writeSaved();
            return;
        }
        if (offerDetail && declines(lower)) {
            offerDetail = false;
            rest();
            return;
        }
        offerDetail = false;
        // Bumping askTicket makes any in-flight reply for an earlier question fail its ticket
        // check.
        askTicket++;
        closeBoard();
        // Greetings/pleasantries get a short answer — never a screen capture.
        if (!greeting.isEmpty()) { say(greeting); return; }
        CompanionReply reply = CompanionReply.hear(heard);
        // A follow-up such as "why is that correct" needs the stored snapshot with its image;
        // without one the user is asked to capture again.
        if (reply.question < 0 && isScreenFollowUp(heard)) {
            CompanionContextStore.Snapshot follow=CompanionContextStore.load(this,MobileSignIn.storedUser(this));
            if(follow==null||follow.image.isEmpty()){ say("I don't have that screen anymore. Capture the question again and I'll explain it."); return; }
            savedQuestion=heard; mood("thinking"); askCloud(heard,reply.board,null); return;
        }
        // Capture questions are parked in pendingAsk, and the frame listener sends them once a
        // frame exists.
        if (reply.capture) {
            pendingAsk = heard;
            pendingDetail = reply.board;
            pendingOverview=false;
            pendingWhich = reply.question;
            savedQuestion = heard;
            savedWhich = reply.question;
            mood("listening");
            requestCapture();
        } else {
            // Non-capture replies do not imply fresh visual consent.
            mood("thinking");
            askCloud(heard, false, null);
        }
    }

    /**
     * Sends a question, with the captured frame or the saved follow-up screen,
     * and shows or speaks the answer.
     */
    private void askCloud(final String question, final boolean detail, final String preparedFrame) {
        offerDetail = false;
        final int ticket = ++askTicket;
        final CompanionContextStore.Snapshot followUp = preparedFrame == null && isScreenFollowUp(question)
                ? CompanionContextStore.load(this,MobileSignIn.storedUser(this)) : null;
        final String contextImage = preparedFrame != null ? preparedFrame
                : followUp != null ? followUp.image : null;
        final CompanionContextStore.Snapshot saved = preparedFrame!=null?
                new CompanionContextStore.Snapshot(question,"",preparedFrame):followUp;
        // A fresh capture keeps its screenshot id so its log lines join; other asks get a new id.
        final String requestId=preparedFrame!=null?screenshotRequestId:UUID.randomUUID().toString();
        boardRequestId=requestId;
        narrationText = "";
        speechAudioCache.clear();
        speechCacheComplete = false;
        speechFailed = false;
        updateSpeechControl();
        // Every result is posted to the handler and applied only while its ticket is still
        // askTicket, so a newer question or a closed board discards it.
        MobileSignIn.prepare(this, (name, email, photo, token, refresh) -> {
            if (ticket != askTicket) return;
            if (token == null || token.isEmpty()) {
                handler.post(() -> { if (ticket == askTicket) say("Sign in to MIVADOR, then ask me again."); });
                return;
            }
            try {
                // The single-element array lets the streaming lambda flip a flag, since a lambda
                // can only capture effectively final locals.
                StringBuilder shown=new StringBuilder(); boolean[] firstBlock={false};
                // Multiple-choice questions are always requested in detailed form, even when no
                // board was asked for.
                final String reply = fetchAnswer(token, question, contextImage, detail||CompanionReply.multipleChoice(question), ticket, requestId, followUp,(type,mode,content)->{
                    if(!"block".equals(type)||content==null||content.isEmpty())return;
                    if("answer".equals(mode)&&!firstBlock[0]){firstBlock[0]=true;Log.i("MivadorTiming","request_id="+requestId+" stage=first_answer_block elapsed_since_capture_ms="+(SystemClock.elapsedRealtime()-capturedAt));}
                    if("answer".equals(mode))shown.append(content).append("\n\n");
                    else if("insight".equals(mode))shown.append(content).append("\n\n");
                    else if("working".equals(mode))shown.append(content).append("\n\n");
                    // Each streamed block grows the text shown on the board; progress goes to the
                    // board only for detailed asks.
                    String panelText=shown.toString().trim();
                    handler.post(()->{if(ticket==askTicket&&detail&&!panelText.isEmpty())updateBoardProgress(requestId,panelText);});
                });
                Log.i("MivadorTiming", "request_id="+requestId+" stage=final_completion elapsed_since_capture_ms="+(SystemClock.elapsedRealtime()-capturedAt));
                handler.post(() -> { if (ticket == askTicket) showAnswer(reply, detail, requestId, question, saved); });
            } catch (Exception exception) {
                handler.post(() -> { if (ticket == askTicket) failAsk(exception, detail); });
            }
        });
    }

    /**
     * Normalizes the question first: lower case, trailing ?, . or ! removed, runs of spaces
     * collapsed; text over 500 characters never counts. "Why is that correct?" becomes "why is
     * that correct" and matches the first pattern; "Explain it step by step." matches the second.
     * The last pattern also accepts single words such as "again" and several words written in
     * other scripts.
     */
    private static boolean isScreenFollowUp(String question){if(question==null||question.length()>500)return false;String text=question.toLowerCase(Locale.ROOT).trim().replaceAll("[?.!]+$","").replaceAll("\\s+"," ").trim();
    return text.matches("why(?: (?:is |was |does |did )?(?:that|this|it|the (?:option|answer|step|result|formula))(?: (?:option|answer|step|result|correct|incorrect|work|happen))?)?")
        ||text.matches("(?:explain|say|repeat) (?:it|this|that)(?: (?:again|more simply|in detail|step by step|in hindi|in bengali|in bangla|in punjabi))?")
        ||text.matches("make (?:it|this|that) (?:simpler|shorter|clearer)")
        ||text.matches("(?:again|continue|simpler|shorter|more detail|in detail|in hindi|in bengali|in bangla|in punjabi|\u09ac\u09be\u0982\u09b2\u09be|\u09ac\u09be\u0982\u09b2\u09be\u09af\u09bc|\u0a2a\u0a70\u0a1c\u0a3e\u0a2c\u0a40|\u0939\u093f\u0928\u094d\u0926\u0940|\u0939\u093f\u0902\u0926\u0940)");}

    /**
     * Only one run of trailing punctuation is removed and the whole value must equal a listed
     * phrase, so "Yes!" is accepted while "yes sure" is not.
     */
    private static boolean affirms(String answer) {
        String value = answer.trim().toLowerCase(Locale.US).replaceFirst("[.!?,]+$", "");
        return value.equals("yes") || value.equals("yeah") || value.equals("yep")
                || value.equals("sure") || value.equals("haan") || value.equals("han")
                || value.equals("ha") || value.equals("de do") || value.equals("dedo")
                || value.equals("detail me") || value.equals("detail mein")
                || value.equals("in detail") || value.equals("yes please")
                || value.equals("sure please");
    }

    /**
     * Case-insensitive and anchored to the whole trimmed text: "No thanks." is accepted, "nope"
     * and "no way" are not.
     */
    private static boolean declines(String answer) {
        return answer.trim().matches("(?i)no(?: thanks)?[.!?,]*");
    }

    /**
     * Set from the parsed reply. It switches the board script to a failed-diagram state and allows
     * the Retry diagram button.
     */
    private boolean savedDiagramUnavailable;

    /**
     * Parses the reply, saves its parts for replay and follow-ups, decides whether to offer a
     * board, then either updates or opens the board and narrates once it has painted, or narrates
     * directly.
     */
    private void showAnswer(
            final String reply,
            final boolean displayed,
            final String requestIdentifier,
            final String questionAsked,
            final CompanionContextStore.Snapshot contextSnapshot) {
        boardRequestId=requestIdentifier;
        ScreenLook look = ScreenLook.parse(reply);
        savedFigure = look.figure;
        savedDiagramUnavailable=look.diagramUnavailable;
        savedVisual=look.visual;
        savedVisualSpec=look.visualSpec;
        savedLines = new String[0];
        // Numbered lines from the reply take priority; otherwise the answer and reason form a
        // two-line fallback.
        if (look.lines.length > 0) savedLines = ScreenLook.digits(look.lines);
        else if (!look.answer.isEmpty()) savedLines = new String[] { look.answer, look.why };
        savedBoardMarkdown=look.fullText;
        // Only asks that carried an image update the stored snapshot. A follow-up, whose snapshot
        // already has an answer, stores the earlier question plus " Follow-up: " and the new
        // question, so later follow-ups keep the whole thread.
        if(contextSnapshot!=null&&!contextSnapshot.image.isEmpty()){
            String conversationQuestion=contextSnapshot.answer.isEmpty()?questionAsked
                :contextSnapshot.question+" Follow-up: "+questionAsked;
            CompanionContextStore.save(this,MobileSignIn.storedUser(this),conversationQuestion,
                savedBoardMarkdown.isEmpty()?look.answer:savedBoardMarkdown,contextSnapshot.image);
        }
        // Without markdown, the board lines are built from the answer, reason and numbered steps;
        // with markdown, they are a copy of the parsed lines.
        savedBoardLines = savedBoardMarkdown.isEmpty()
                ? composeBoardLines(look.answer,look.why,look.lines.length>0?savedLines:new String[0]) : look.lines.clone();
        // The note is appended after the board lines are built, so it reaches the spoken
        // explanation but not the board.
        if (look.diagramUnavailable) {
            savedLines = Arrays.copyOf(savedLines, savedLines.length + 1);
            savedLines[savedLines.length - 1] =
                    "The diagram could not be displayed. The written answer is shown above.";
        }
        pendingWhy = null;
        boolean overview = pendingOverview;
        pendingOverview = false;
        // The board is offered only for a spoken multiple-choice answer that has an answer and
        // something to show. offerDetail then lets a plain "yes" or "no" reach hear without the
        // wake word.
        offerDetail = !displayed && !overview
                && CompanionReply.multipleChoice(questionAsked)
                && !look.answer.isEmpty() && savedBoardLines.length > 0;
        String title=look.answer.isEmpty()?"I could not see a clear answer.":look.answer,
            explanation=offerDetail?"Want me to explain this on a board?":look.why;
        // When markdown exists and no offer is made, the whole markdown becomes the spoken text.
        if(!offerDetail&&!overview&&!savedBoardMarkdown.isEmpty()){title=savedBoardMarkdown;explanation="";}
        else if(displayed&&savedLines.length>0)explanation=TextUtils.join(". ",savedLines);
        if (displayed && (savedLines.length > 0 || savedFigure != null)) {
            String[] boardLines=savedBoardLines; String caption=savedQuestion; NeonDiagram.Figure figure=savedFigure;
            String boardTitle=title,boardExplanation=explanation;
            Runnable show=()->{speechRequestId=requestIdentifier;logRequestStage(requestIdentifier,"narration_ready");speakPair(boardTitle,boardExplanation);};
            // If a board page is already open with no figure to draw, it is reused: the narration
            // waits in boardAnswerReady until renderBoard sees the final text painted. Otherwise a
            // new board opens with the narration as its completion callback.
            if(boardWeb!=null&&savedFigure==null){boardAnswerReady=show;updateBoardProgress(requestIdentifier,TextUtils.join("\n\n",boardLines));addDiagramRetry();}
            else openBoard(boardLines, caption, figure,show);
        } else {
            speechRequestId=requestIdentifier;logRequestStage(requestIdentifier,"narration_ready");speakPair(title, explanation);
        }
    }

    /**
     * Drops blank parts. An answer "B", an empty reason and steps ["1. x", " "] give ["**Answer:**
     * B", "1. x"].
     */
    private static String[] composeBoardLines(String answer,String reason,String[] steps){
        ArrayList<String> lines=new ArrayList<>();
        if(answer!=null&&!answer.trim().isEmpty())lines.add("**Answer:** "+answer.trim());
        if(reason!=null&&!reason.trim().isEmpty())lines.add("**Why:** "+reason.trim());
        if(steps!=null)for(String step:steps)if(step!=null&&!step.trim().isEmpty())lines.add(step.trim());
        return lines.toArray(new String[0]);
    }

    /** Opens the saved answer on the board and narrates it. */
    private void writeSaved() {
        // With nothing saved the user is asked to pick; otherwise narration starts only after the
        // board paints.
        if (savedBoardLines.length == 0) { say("Tell me which example to explain."); return; }
        mood("thinking");
        openBoard(savedBoardLines, savedQuestion, savedFigure,
                () -> speakPair("Here is the explanation.", TextUtils.join(". ", savedLines)));
    }

    /**
     * Starting speech bumps the ticket, stops the recognizer so it cannot hear the speaker, and
     * arms a 90-second watchdog that ends speech as unavailable if audio stalls.
     */
    private int beginSpeech(String text) {
        int ticket = speechTicket + 1;
        speechTicket = ticket;
        speaking = true;
        speechQueue.clear();
        lastSpoken = clip(text);
        stopEar();
        stopPlayer();
        speechFailed = false;
        updateSpeechControl();
        if (speechWatchdog != null) handler.removeCallbacks(speechWatchdog);
        speechWatchdog = () -> finishSpeech(ticket, true);
        handler.postDelayed(speechWatchdog, 90_000);
        return ticket;
    }
    private static String clip(String value) { return value != null ? value.trim() : ""; }

    /**
     * The first match wins in the order Bengali, Punjabi, Hindi, so "explain in hindi" gives hi-IN
     * and anything else falls back to en-IN.
     */
    private static String requestedSpeechLanguage(String question) {
        String value = question == null ? "" : question.toLowerCase(Locale.ROOT);
        if (value.matches("(?s).*\\b(bengali|bangla)\\b.*")) return "bn-IN";
        if (value.matches("(?s).*\\b(punjabi|panjabi)\\b.*")) return "pa-IN";
        if (value.matches("(?s).*\\b(hindi)\\b.*")) return "hi-IN";
        return "en-IN";
    }

    /**
     * Any failure, or a missing token or text, becomes null, which playNextSpeech treats as
     * unavailable audio.
     */
    private byte[] fetchVoice(String token, String spoken, String language) {
        if (token == null || token.isEmpty() || spoken == null || spoken.isEmpty()) return null;
        try { return ScreenAsk.speak(token, spoken, language); } catch (Exception failure) { return null; }
    }

    /**
     * An empty title is replaced with the no-answer line, so narration always has something to
     * say; the language follows the last captured question.
     */
    private void speakPair(String title, String explanation) {
        String head = clip(title); if (head.isEmpty()) head = "I could not see a clear answer.";
        startNarration(clip(head + " " + clip(explanation)), requestedSpeechLanguage(savedQuestion), false);
    }

    /**
     * Muted mode never speaks. A replay reuses stored audio only when the last narration was fully
     * cached; otherwise the cache is cleared and chunks are fetched again. Text is split into
     * chunks of up to 400 characters; empty text finishes at once.
     */
    private void startNarration(String text, String language, boolean cachedReplay) {
        if (muted) return;
        syncSpeechCacheAccount(MobileSignIn.storedEmail(this));
        narrationText = clip(text);
        narrationLanguage = language == null ? "en-IN" : language;
        replayFromCache = cachedReplay && speechCacheComplete && !speechAudioCache.isEmpty();
        if (!replayFromCache) { speechAudioCache.clear(); speechCacheComplete = false; }
        int ticket = beginSpeech(narrationText);
        speechQueue.addAll(SpeechChunks.split(narrationText, 400));
        speechChunkCount = speechQueue.size();
        if (speechChunkCount == 0) { finishSpeech(ticket, false); return; }
        playNextSpeech(ticket);
    }

    /**
     * Plays chunks strictly one after another. The index counts polled chunks: with 3 chunks,
     * after the first poll the queue holds 2, so the index is 3 - 2 - 1 = 0. Because fetches are
     * sequential, cache entries line up with indexes. The watchdog restarts for each chunk.
     */
    private void playNextSpeech(int ticket) {
        if (ticket != speechTicket || !speaking) return;
        String spoken = speechQueue.poll();
        if (spoken == null) {
            // The cache counts as complete only if it holds one entry per chunk; a replay that
            // played from the cache also keeps it complete.
            speechCacheComplete = speechAudioCache.size() == speechChunkCount;
            endSpeech(ticket);
            return;
        }
        int index = speechChunkCount - speechQueue.size() - 1;
        lastSpoken = spoken;
        if (speechWatchdog != null) handler.removeCallbacks(speechWatchdog);
        handler.postDelayed(speechWatchdog, 90_000);
        mood("thinking");
        if (replayFromCache) {
            if (index >= speechAudioCache.size()) { finishSpeech(ticket, true); return; }
            playMp3(ticket, speechAudioCache.get(index), spoken);
        } else MobileSignIn.prepare(this, (name, email, photo, token, refresh) -> {
            byte[] audio = fetchVoice(token, spoken, narrationLanguage);
            handler.post(() -> {
                if (ticket != speechTicket || !speaking) return;
                if (audio == null) finishSpeech(ticket, true);
                else { speechAudioCache.add(audio); playMp3(ticket, audio, spoken); }
            });
        });
    }

    /**
     * Audio under 64 bytes is taken as a failed fetch. Each chunk overwrites one cache file, which
     * stopPlayer deletes.
     */
    private void playMp3(int ticket, byte[] audio, String spokenText) {
        if (ticket != speechTicket) return;
        if (spokenText != null && !spokenText.isEmpty()) lastSpoken = spokenText;
        if (audio == null || audio.length < 64) { finishSpeech(ticket, true); return; }
        try {
            stopPlayer();
            File file = new File(getCacheDir(), "mivador-voice.mp3");
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(audio); }
            speechFile = file;
            MediaPlayer mediaPlayer = new MediaPlayer();
            player = mediaPlayer;
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.setOnPreparedListener(preparedPlayer -> {
                // A player that was replaced or belongs to an older ticket is released here
                // instead of starting.
                if (ticket != speechTicket || player != preparedPlayer) { preparedPlayer.release(); return; }
                takeFocus();
                preparedPlayer.start();
                logRequestStage(speechRequestId, "audio_start");
                if (capturedAt > 0) {
                    Log.i("MivadorTiming", "capture_to_audio_ms="+(SystemClock.elapsedRealtime()-capturedAt));
                }
                mood("explaining");
            }
            );
            // Completion moves to the next chunk; an error ends the whole narration as
            // unavailable.
            mediaPlayer.setOnCompletionListener(done -> handler.post(() -> onBeatFinished(ticket)));
            mediaPlayer.setOnErrorListener((failed, what, extra) -> { handler.post(() -> finishSpeech(ticket, true)); return true; });
            mediaPlayer.prepareAsync();
        } catch (Exception failure) { finishSpeech(ticket, true); }
    }

    private void onBeatFinished(int ticket) {
        if (ticket != speechTicket || !speaking) return;
        playNextSpeech(ticket);
    }

    /**
     * An unavailable end turns the audio button into Retry audio. A failed replay also clears the
     * cache so the retry fetches fresh audio. With no board open, the message goes through report
     * instead.
     */
    private void finishSpeech(int ticket, boolean unavailable) {
        if (ticket != speechTicket || !speaking) return;
        speechFailed = unavailable;
        if (unavailable && replayFromCache) { speechAudioCache.clear(); speechCacheComplete = false; }
        endSpeech(ticket);
        if (unavailable) {
            if (completionFooter != null) {
                completionFooter.setText("Audio could not finish. Tap Retry audio.");
                completionFooter.setVisibility(View.VISIBLE);
            } else report(true, "Answer is ready. Audio could not finish; tap Retry audio.");
        }
    }


    /**
     * The label priority is Stop while speaking, then Retry after a failure, then Replay for a
     * complete cache, then Play. The button is dimmed and disabled with no narration text.
     */
    private void updateSpeechControl() {
        if (speechControl == null) return;
        speechControl.setText(speaking ? "Stop audio"
                : speechFailed ? "Retry audio" : speechCacheComplete ? "Replay audio" : "Play audio");
        speechControl.setEnabled(!narrationText.isEmpty()); speechControl.setAlpha(speechControl.isEnabled() ? 1f : .55f);
    }

    private void replayOrStopSpeech() {
        // While speaking, a tap stops; otherwise it replays, from the cache when complete.
        if (speaking) { endSpeech(speechTicket); return; }
        syncSpeechCacheAccount(MobileSignIn.storedEmail(this));
        if (!narrationText.isEmpty()) startNarration(narrationText, narrationLanguage, speechCacheComplete);
    }

    /**
     * A change of signed-in e-mail clears the cached audio and narration, so one account's answer
     * is not replayed under another.
     */
    private void syncSpeechCacheAccount(String accountEmail) {
        String account = accountEmail == null ? "" : accountEmail.trim().toLowerCase(Locale.ROOT);
        if (speechCacheAccount.equals(account)) return;
        speechAudioCache.clear(); speechCacheComplete = false; narrationText = ""; speechFailed = false;
        speechCacheAccount = account; updateSpeechControl();
    }

    /**
     * The focus request is built once and reused. Losing focus, even transiently, ends the current
     * narration.
     */
    private void takeFocus() {
        getSystemService(AudioManager.class).requestAudioFocus(
                focusRequest != null ? focusRequest
                        : (focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                                .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                                .setOnAudioFocusChangeListener(changed -> {
                                    if (changed == AudioManager.AUDIOFOCUS_LOSS
                                            || changed == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                                        handler.post(() -> endSpeech(speechTicket));
                                    }
                                }, handler).build()));
    }

    private void dropFocus() {
        if (focusRequest != null) getSystemService(AudioManager.class).abandonAudioFocusRequest(focusRequest);
    }

    /**
     * Ends speech once per ticket by bumping it, then schedules the happy face at 200 ms, a return
     * to quiet watching at 350 ms, and the sleeping face at 1700 ms if nothing else started.
     */
    private void endSpeech(int ticket) {
        if (ticket != speechTicket || !speaking) return;
        speechTicket++;
        speaking = false;
        // Clearing lastSpoken turns off hear's echo check for the next transcript.
        lastSpoken = ""; // our voice is out; listening opens again
        speechQueue.clear();
        if (speechWatchdog != null) handler.removeCallbacks(speechWatchdog);
        stopPlayer();
        dropFocus();
        updateSpeechControl();
        handler.postDelayed(() -> mood("happy"), 200);
        handler.postDelayed(() -> {
            if (!speaking && !earOpen && !armed) mood("sleeping");
        }, 1700);
        handler.postDelayed(this::rest, 350);
    }

    /**
     * Stops and releases the current player and deletes its file; player is cleared first so
     * prepared callbacks see they are stale.
     */
    private void stopPlayer() {
        MediaPlayer old = player;
        player = null;
        if (old != null) {
            try {
                old.stop();
            } catch (RuntimeException ignored) {
            }
            old.release();
        }
        if (speechFile != null) {
            speechFile.delete();
            speechFile = null;
        }
    }

    /**
     * The exception message is the failure code. For a spoken-only ask the retry clause is
     * removed, so "…still has its seat; tap Retry." is spoken as "…still has its seat". A detailed
     * ask with a real question shows the line on a board with a Retry button that resends the kept
     * frame.
     */
    private void failAsk(Exception exception, boolean detail) {
        String code = exception.getMessage() == null ? "" : exception.getMessage();
        mood("asking");
        String reason = failureLine(code);
        say(detail ? reason : reason.replaceFirst("(?i)[;,.]?\\s*tap Retry.*$", ""));
        if (detail && heardQuestion(savedQuestion)) {
            openBoard(new String[] { reason }, savedQuestion, null);
            if (retryQuestion != null && retryImage != null && boardLines != null) {
                TextView retry = new TextView(this);
                retry.setText("Retry"); retry.setTextColor(0xff39ff14); retry.setTextSize(15);
                // 48dp minimum touch target.
                retry.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
                retry.setOnClickListener(unused -> {
                    openBoard(new String[0], savedQuestion, null);
                    screenshotRequestId = UUID.randomUUID().toString();
                    logRequestStage(screenshotRequestId, "image_reused_for_retry");
                    askCloud(retryQuestion, retryDetail, retryImage);
                });
                boardLines.addView(retry);
            }
        }
    }

    /** Maps a failure code to one user-facing line. */
    static String failureLine(String code) {
        if ("401".equals(code) || "api:sign_in_required".equals(code))
            return "Prem lost your place at the door. Open MIVADOR and sign in again.";
        if ("api:tokens_exhausted".equals(code))
            return "Prem reached the last page of this period's notebook. Your question is still here.";
        if ("api:provider_busy".equals(code) || "http:429".equals(code)
                || "http:503".equals(code))
            return "Prem's desk is full for a moment. Your question still has its seat; tap Retry.";
        if ("stream-incomplete".equals(code))
            return "Prem's last sentence wandered off. Tap Retry to pick up the thread.";
        if ("connect".equals(code) || "api:provider_connection_failed".equals(code))
            return "Prem couldn't get the reply across. Your question is still here; tap Retry.";
        if ("no-answer".equals(code) || "stream-invalid".equals(code))
            return "Prem brought back a page I couldn't read. Tap Retry for a clean copy.";
        if ("timeout".equals(code) || "api:provider_timeout".equals(code))
            return "Prem's line went quiet mid-thought. Your question is still here; tap Retry.";
        return "Prem lost the thread, but kept your question. Tap Retry to pick it back up.";
    }

    /** A real prompt vs the synthetic overlay sources named after their job. */
    private static boolean heardQuestion(String question) {
        return question != null && question.length() > 2
                && !"Page overview".equals(question) && !"This selection".equals(question);
    }

    /**
     * Sends the question, streaming with the frame when there is one. Failures
     * surface as an Exception whose message is the failure code.
     */
    private String fetchAnswer(String token, String question, String image, boolean detail, int ticket, String requestIdentifier, CompanionContextStore.Snapshot contextSnapshot, ScreenAsk.SeeProgress progress) throws Exception {
        if (ticket != askTicket) throw new Exception("cancelled");
        handler.post(() -> { if (ticket == askTicket) mood("thinking"); });
        long started=SystemClock.elapsedRealtime();
        try{if(image!=null)logRequestStage(requestIdentifier,"request_sent");
        return image == null ? ScreenAsk.chat(token, question)
                : ScreenAsk.seeStream(token, question, image, detail, requestIdentifier, progress,contextSnapshot);}
        finally{logRequestStage(requestIdentifier,"request_finished");Log.i("MivadorEar","request_id="+requestIdentifier+" request_duration_ms="+(SystemClock.elapsedRealtime()-started));}
    }

    private static void logRequestStage(String requestIdentifier,String stage){Log.i("MivadorTiming","request_id="+requestIdentifier+" stage="+stage);}

    /**
     * Progress for an id other than the current board or screenshot request is ignored. Once the
     * final answer waits in boardAnswerReady and markdown exists, the markdown is shown instead of
     * the streamed text.
     */
    private void updateBoardProgress(String requestIdentifier,String visibleReply){
        if(!requestIdentifier.equals(boardRequestId)&&!requestIdentifier.equals(screenshotRequestId))return;
        boardProgressText=visibleReply;
        boardDisplayText=boardAnswerReady!=null&&!savedBoardMarkdown.isEmpty()?savedBoardMarkdown:visibleReply;
        if(boardWeb!=null&&boardPageReady)renderBoard(boardWeb,true);
    }

    /** Marks the answer complete only after the board has painted with a non-zero size;
     *  falls back to plain text when the page cannot lay it out. */
    private void renderBoard(WebView web,boolean update){final int ticket=boardTicket;final String requestIdentifier=boardRequestId;final Runnable ready=boardAnswerReady;String sourceText=boardDisplayText;if(ready==null&&(sourceText.isEmpty()||!boardProgressText.isEmpty()))showBoardProgress();
    String action=update?"updateCompanionBoard":"renderCompanionBoard";String script="(function() {"
        +(ready==null&&sourceText.isEmpty()?"window.MivadorBoard.loading()":"window."+action+"("+JSONObject.quote(sourceText)+","
        +JSONObject.quote(ready==null?"":savedVisual)+","+JSONObject.quote(ready==null?"":savedVisualSpec)+","+JSONObject.quote(ready!=null&&savedDiagramUnavailable?"failed":"available")+")")+";return window.MivadorBoard.isReadable()})()";
        web.evaluateJavascript(script,result->{if(ticket==boardTicket&&boardWeb==web&&requestIdentifier.equals(boardRequestId)&&ready!=null&&ready==boardAnswerReady){
            if(!"true".equals(result)){if(sourceText.trim().isEmpty()){completionFooter.setText("I couldn't lay out a written answer for this one.");completionFooter.setVisibility(View.VISIBLE);boardAnswerReady=null;rest();return;}
                int index=boardLines.indexOfChild(web);ScrollView fallback=new ScrollView(this);TextView plain=new TextView(this);plain.setText(sourceText);plain.setTextSize(16);plain.setTextColor(0xfff0f7e7);boardLines.removeView(web);web.destroy();boardWeb=null;int pad=Math.round(16*getResources().getDisplayMetrics().density);plain.setPadding(pad,pad,pad,pad);fallback.addView(plain);boardLines.addView(fallback,index,new LinearLayout.LayoutParams(-1,0,1));plain.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){@Override public boolean onPreDraw(){plain.getViewTreeObserver().removeOnPreDrawListener(this);plain.post(()->{if(ticket==boardTicket&&plain.isAttachedToWindow()&&requestIdentifier.equals(boardRequestId)&&ready==boardAnswerReady)completeBoardAnswer(requestIdentifier,ready);});return true;}});return;}
            web.postVisualStateCallback(ticket,new WebView.VisualStateCallback(){@Override public void onComplete(long frameIdentifier){if(ticket!=boardTicket||boardWeb!=web||!requestIdentifier.equals(boardRequestId)||ready!=boardAnswerReady||!web.isShown()||web.getWidth()<=0||web.getHeight()<=0)return;completeBoardAnswer(requestIdentifier,ready);}});}});}

    /**
     * The pending runnable is cleared before it runs, so the narration it starts happens once per
     * board answer.
     */
    private void completeBoardAnswer(String requestIdentifier,Runnable ready){boardAnswerReady=null;showBoardCompletion();logRequestStage(requestIdentifier,"board_paint");ready.run();}

    /**
     * Shown only when the diagram failed and a frame is kept for retry; the tag keeps it to one
     * button per board. The retry closes the board and asks again with the same frame.
     */
    private void addDiagramRetry(){if(!savedDiagramUnavailable||retryQuestion==null||retryImage==null||boardLines==null)return;for(int index=0;index<boardLines.getChildCount();index++)if("diagram-retry".equals(boardLines.getChildAt(index).getTag()))return;Button retry=new Button(this);retry.setTag("diagram-retry");retry.setText("Retry diagram");retry.setOnClickListener(unused->{closeBoardNow();screenshotRequestId=UUID.randomUUID().toString();logRequestStage(screenshotRequestId,"image_reused_for_retry");askCloud(retryQuestion,retryDetail,retryImage);});boardLines.addView(retry);}

    private void showBoardProgress(){if(completionFooter!=null){completionFooter.setText("Answer in progress…");completionFooter.setVisibility(View.VISIBLE);}}

    private void showBoardCompletion(){if(completionFooter!=null){completionFooter.setText("✓ Answer complete");completionFooter.setVisibility(View.VISIBLE);}}

    /**
     * Scales the long side to at most 1024 and compresses at quality 64. A 648×1440 frame scales
     * by about 0.711 to 460×1024; a smaller frame is encoded as is. The result is Base64 with no
     * line breaks.
     */
    private static String jpeg(Bitmap bitmap) {
        int longSide = 1024;
        float scale = Math.min(1f, longSide / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = scale < 1f
                ? Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                        Math.max(1, (int) (bitmap.getHeight() * scale)), true)
                : bitmap;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 64, output);
        if (scaled != bitmap) scaled.recycle();
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Blank text is dropped, so callers need no empty checks.
     */
    private void say(String text) {
        if (clip(text).isEmpty()) return;
        speakPair(text, "");
    }

    /**
     * Return to quiet listening after a cooldown that grows with consecutive
     * misses.
     */
    private void rest() {
        boolean changed=armed||listeningShown; armed=false; recognizerPending=false;
        if(armTimeout!=null)handler.removeCallbacks(armTimeout);listeningShown=false;
        // Worked: with three or more strikes the quiet window is 900 + 3 × 400 = 2100 ms.
        quietUntil=SystemClock.elapsedRealtime()+900+Math.min(strikes,3)*400L;
        // While a fresh utterance is still showing its wake face, the face is left alone and only
        // quiet watching restarts.
        if(utteranceActive&&!wakeElapsed){watchQuietly();return;}
        utteranceActive=false; if(changed&&!speaking)mood("sleeping");
        watchQuietly();
    }
    private Runnable armTimeout;
    /**
     * Arming stops the energy gate and opens the recognizer right away for continuation, or after
     * 300 ms otherwise. After 15 seconds without a result the ear is stopped and the service
     * rests.
     */
    private void arm(boolean continuation){
        if(speaking||listeningBlocked()||!state.isActive())return;
        stopGate();armed=true;listenMisses=0;wakeThenListen();
        if(armTimeout!=null)handler.removeCallbacks(armTimeout);
        armTimeout=()->{if(armed&&!speaking){stopEar();rest();}};
        handler.postDelayed(armTimeout,15_000L);
        if(continuation)listen();else handler.postDelayed(this::listen,300L);
    }

    /**
     * The text after the wake word becomes the request. Without the name, study phrases,
     * greetings, an answer to the board offer or a follow-up are still accepted. When armed, any
     * non-filler transcript is delivered; when unarmed, missing the name adds a strike, and the
     * name alone arms for the next sentence.
     */
    private void onHeard(String said) {
        if (listeningBlocked()) return;
        String transcript = said == null ? "" : said.trim();
        rolling = "";
        String body = wordsAfterWake(transcript);
        if (body == null || body.isEmpty()) {
            // A greeting, confirmation or follow-up reply is intended speech.
            if (CompanionReply.study(transcript) || !CompanionReply.greeting(transcript).isEmpty()
                    || (offerDetail&&(affirms(transcript) || declines(transcript)))
                    || (savedLines.length > 0 && isScreenFollowUp(transcript))) body = transcript;
        }
        trace("heard chars=" + transcript.length() + " wake=" + (body != null));
        if (armed) {
            if (body == null) body = transcript;
            if (body.isEmpty() || filler(body)) { rest(); return; }
            armed = false;
            if (armTimeout != null) handler.removeCallbacks(armTimeout);
            deliver(body);
            return;
        }
        // Unarmed: only the wake phrase alone or with a body.
        if (body == null) { strikes++; rest(); return; }
        strikes = 0;
        if (body.isEmpty() || filler(body)) arm(false);
        else deliver(body);
    }

    /**
     * Deliveries within 1200 ms of the last accepted one are dropped, which absorbs a recognizer
     * that reports the same speech twice.
     */
    private void deliver(String body) {
        long accepted = SystemClock.elapsedRealtime();
        if (accepted < acceptHearAt) { rest(); return; }
        acceptHearAt = accepted + 1200;
        strikes = 0;
        listeningShown = false;
        utteranceActive = false;
        recognizerPending = false;
        wakeElapsed = true;
        if (wakeHold != null) handler.removeCallbacks(wakeHold);
        if (pendingAbandon != null) handler.removeCallbacks(pendingAbandon);
        stopEar();
        hear(body);
    }

    /** Text after a wake word found among the first four words, or null when
     *  there is none. */
    private static String wordsAfterWake(String heard) {
        if (heard == null) return null;
        String[] words = heard.trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) return null;
        int token = -1;
        for (int index = 0; index < Math.min(words.length, 4); index++) {
            if (wakeWord(words[index])) { token = index; break; }
        }
        if (token < 0) return null;
        StringBuilder body = new StringBuilder();
        for (int index = token + 1; index < words.length; index++) {
            if (body.length() > 0) body.append(' ');
            body.append(words[index]);
        }
        return body.toString();
    }

    /** Thin words that are not real requests. */
    private static boolean filler(String body) {
        String value = body == null ? "" : body.trim().toLowerCase(Locale.US);
        // Study phrases, greetings and declines are never filler.
        if (CompanionReply.study(value) || !CompanionReply.greeting(value).isEmpty()
                || declines(value)) return false;
        return value.length() < 3 || value.equals("okay") || value.equals("thanks")
                || value.equals("thank you");
    }

    /**
     * Letters only, 3 to 14 of them. A direct match is the name itself, or needs a leading z, a
     * zex/zen/zext part and a listed ending, so "Mivador" and "Zexta" pass. Otherwise x becomes
     * ks, c and q become k, and vowels, y and h are dropped: "zakta" gives "zkt", which passes;
     * "zesta" gives "zst", which fails for lacking k or n; "jexta" gives "jkst", which passes.
     */
    private static boolean wakeWord(String word) {
        String value = word == null ? "" : word.toLowerCase(Locale.US).replaceAll("[^a-z]", "");
        if (value.length() < 3 || value.length() > 14) return false;
        boolean hasStem = value.contains("zex") || value.contains("zen") || value.contains("zext");
        boolean hasSuffix = value.endsWith("tha") || value.endsWith("ta")
                || value.endsWith("sta") || value.endsWith("ah");
        if (value.equals("mivador") || (value.length() >= 4 && value.startsWith("z") && hasStem && hasSuffix)) return true;
        // Consonant skeleton catches misheard spellings of the name.
        String normal = value.replace("x", "ks").replace("c", "k").replace("q", "k")
                .replaceAll("[aeiouyh]", "");
        if (normal.equals("zt")) return true;
        if (normal.matches("zn?k?s?t")) return normal.indexOf('k') >= 0 || normal.indexOf('n') >= 0;
        return normal.matches("jn?ks?t") && normal.indexOf('k') >= 0;
    }

    /**
     * The recognizer is created once and reused. On-device recognition is used only from API 31,
     * and from API 33 only when the platform reports it available.
     */
    private boolean ensureEar() {
        if (ear != null) return true;
        if (Build.VERSION.SDK_INT < 31) return false;
        if (Build.VERSION.SDK_INT >= 33
                && !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) return false;
        try {
            ear = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Listener for one recognizer session; callbacks from an older generation
     *  are ignored. */
    private RecognitionListener earListener(int generation) {
        return new RecognitionListener() {
            @Override public void onError(int code) {
                handler.post(() -> {
                    if (generation != earGeneration || !earOpen || listeningBlocked()) return;
                    earOpen = false;
                    String heard = rolling == null ? "" : rolling.trim();
                    endSession();
                    if (speaking) return;
                    // Lost microphone permission ends the companion instead of retrying.
                    if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        finish(MIC_LOST);
                        return;
                    }
                    Log.i("MivadorEar", "recognizer error=" + code + " chars=" + heard.length());
                    // While armed, a busy recognizer gets one retry 500 ms later per arm.
                    if (armed && code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY && listenMisses < 1) {
                        listenMisses++;
                        handler.postDelayed(CaptureService.this::listen, 500);
                        return;
                    }
                    strikes++;
                    // The spoken hint is given only on the first consecutive failure, and only
                    // when some request or armed speech was heard.
                    String bubble = earRecovery(heardRequest || (armed && !heard.isEmpty()), strikes);
                    if (bubble != null) say(bubble);
                    rest();
                });
            }

            // Only the top result is used; an empty result counts as a strike.
            @Override public void onResults(Bundle results) {
                ArrayList<String> values = results.getStringArrayList(
                        SpeechRecognizer.RESULTS_RECOGNITION);
                final String heard = values == null || values.isEmpty()
                        ? "" : values.get(0) == null ? "" : values.get(0).trim();
                handler.post(() -> {
                    if (generation != earGeneration || !earOpen || listeningBlocked()) return;
                    earOpen = false;
                    endSession();
                    if (speaking) return;
                    Log.i("MivadorEar", "transcript chars=" + heard.length());
                    if (!heard.isEmpty()) onHeard(heard);
                    else {
                        strikes++;
                        String bubble = earRecovery(heardRequest || (armed && !rolling.isEmpty()), strikes);
                        if (bubble != null) say(bubble);
                        rest();
                    }
                });
            }

            // Partials drive the face and the feed's silence timing while recognition continues.
            // Armed sessions just refresh the wake face. A reply phrase or the wake word marks the
            // name and request as heard. Eight or more words that lack the name and do not open as
            // a question end the session as a miss.
            @Override public void onPartialResults(Bundle partial) {
                ArrayList<String> values = partial.getStringArrayList(
                        SpeechRecognizer.RESULTS_RECOGNITION);
                if (values == null || values.isEmpty() || values.get(0) == null) return;
                final String next = values.get(0).trim();
                handler.post(() -> {
                    if (generation != earGeneration || !earOpen || listeningBlocked() || next.isEmpty() || next.equals(rolling)) return;
                    rolling = next;
                    trace("partial chars=" + next.length());
                    if (armed) { wakeThenListen(); return; }
                    String body = wordsAfterWake(next);
                    boolean reply = CompanionReply.study(next) || !CompanionReply.greeting(next).isEmpty()
                            || (offerDetail && (affirms(next) || declines(next)))
                            || (savedLines.length > 0 && isScreenFollowUp(next));
                    if ((body == null || body.isEmpty()) && reply) {
                        // Reply paths must wake while recognition remains live.
                        heardWake = true;
                        heardRequest = true;
                        listeningShown = true;
                        wakeThenListen();
                        return;
                    }
                    if (body != null) {
                        heardWake = true;
                        if (!body.isEmpty()) heardRequest = true;
                        listeningShown = true;
                        wakeThenListen();
                        return;
                    }
                    // Long speech without the name that does not open as a question is a miss.
                    if (!next.matches("(?is)^(?:what|which|who|when|where|why|how|can you|could you)\\b.*")
                            && next.split("\\s+").length >= 8) {
                        strikes++; stopEar(); rest();
                    }
                });
            }

            @Override public void onReadyForSpeech(Bundle params) { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float rmsdB) { }
            @Override public void onBufferReceived(byte[] buffer) { }
            @Override public void onEndOfSpeech() { }
            @Override public void onEvent(int eventType, Bundle params) { }
        };
    }

    /**
     * Asks for free-form, single-result, offline recognition in the device language, with partials
     * and 1.5 s / 1.0 s silence limits. From API 33 it biases toward the name, and a piped source
     * is declared as 16 kHz mono 16-bit PCM.
     */
    private Intent sessionIntent(ParcelFileDescriptor source) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000L);
        if (Build.VERSION.SDK_INT >= 33) intent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS,
                new ArrayList<>(Arrays.asList("MIVADOR", "Mivador", "Zexta")));
        if (source != null && Build.VERSION.SDK_INT >= 33) {
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, source);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, RATE);
        }
        return intent;
    }

    /**
     * A blocked state closes a piped source so the feed thread stops writing. Otherwise the new
     * listener generation, the 22-second session watchdog and, for piped audio, a four-second pipe
     * check are set up before the recognizer starts. A failed start retries once while armed, or
     * rests after 400 ms.
     */
    private void startSession(Intent intent, ParcelFileDescriptor source) {
        if (listeningBlocked()) {
            if (source != null) try { source.close(); } catch (IOException ignored) { }
            return;
        }
        int session = ++sessionId;
        sourceRead = source;
        rolling = "";
        ear.setRecognitionListener(earListener(++earGeneration));
        earOpen = true;
        listeningShown = true;
        wakeThenListen();
        revealMascot();
        Log.i("MivadorEar", source != null ? "recognizer start fed" : "recognizer start");
        if (sessionWatchdog != null) handler.removeCallbacks(sessionWatchdog);
        sessionWatchdog = () -> {
            if (session != sessionId || !earOpen) return;
            boolean felt = listeningShown || armed;
            boolean heardSomething = heardRequest || (armed && !rolling.isEmpty());
            stopEar();
            if (felt) mood("sleeping");
            strikes++;
            String bubble = earRecovery(heardSomething, strikes);
            if (bubble != null) say(bubble);
            rest();
        };
        handler.postDelayed(sessionWatchdog, 22_000L);
        if (source != null) {
            handler.postDelayed(() -> {
                // At four seconds the pipe counts as ignored when no partial text arrived although
                // at least 1500 ms of voice was fed.
                if (session != sessionId || !earOpen || !pipeIgnored(rolling.isEmpty(), fedVoice)) return;
                // The recognizer ignored the piped audio: use its own microphone from now on.
                pipeDead = true;
                Log.i("MivadorEar", "stage=pipe_ignored fed_voice_ms=" + fedVoice);
                trace("recognizer ignored the audio stream; using its own mic from now on");
                stopEar();
                arm(true);
            }, 4000L);
        }
        try {
            ear.startListening(intent);
        } catch (RuntimeException startError) {
            endSession();
            if (armed && listenMisses < 1) { listenMisses++; handler.postDelayed(this::listen, 400L); }
            else handler.postDelayed(this::rest, 400L);
        }
    }

    /** Close descriptors and make any recognizer callback from this generation inert. */
    private void endSession() { earOpen=false;revealMascot();feedAbort = true;if (sessionWatchdog != null) handler.removeCallbacks(sessionWatchdog);ParcelFileDescriptor old = sourceRead;sourceRead = null;if (old != null) try { old.close(); } catch (IOException ignored) { } }

    /**
     * Called on the main thread by the feed thread. If a session cannot start, the pipe is closed
     * and feedAbort set at once so the feeder stops, and quiet watching resumes if nothing blocks
     * it.
     */
    private void beginSession(ParcelFileDescriptor source){if(listeningBlocked()||speaking||earOpen||!state.isActive()||!ensureEar()){feedAbort=true;try{source.close();}catch(IOException ignored){}if(!listeningBlocked()&&!speaking&&state.isActive())rest();return;}startSession(sessionIntent(source),source);}

    /** Start a recognizer session on its own microphone. */
    private void listen() {
        if (listeningBlocked() || speaking || earOpen || !state.isActive()) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            handler.post(() -> finish(MIC_LOST));
            return;
        }
        if (!ensureEar()) { rest(); return; }
        startSession(sessionIntent(null), null);
    }

    /**
     * The generation is bumped before anything else so callbacks already queued by the old
     * listener fail their check.
     */
    private void stopEar() {
        earGeneration++;rolling = "";
        listeningShown = false;
        endSession();
        stopGate();
        if (ear != null) try { ear.cancel(); } catch (RuntimeException ignored) { }
    }

    /**
     * Quiet state: no recognition runs here; an energy gate on the microphone
     * watches for a human sound before a session starts.
     */
    private void watchQuietly() {
        if (listeningBlocked() || speaking || armed || earOpen || !state.isActive()) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            handler.post(() -> finish(MIC_LOST));
            return;
        }
        if (!ensureEar()) { if (!earBroken) { earBroken = true; mood("sleeping"); report(true, "Offline speech isn't available on this phone, so saying the name is off. The mark's choices still work."); } return; }
        earBroken = false;
        stopGate();
        int minimum = AudioRecord.getMinBufferSize(
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) return;
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum, RATE) * 2);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return;
            }
            record.startRecording();
        } catch (RuntimeException unusable) {
            return;
        }
        gate = record;
        gateOn = true;
        gateThread = new Thread(() -> gateLoop(record), "mivador-wake");
        gateThread.start();
        // The resting face shows only when no utterance is opening.
        if (!utteranceActive&&("idle".equals(face)||"wake".equals(face)||"listening".equals(face)))mood("sleeping");
    }

    /**
     * Runs on its own thread until stopGate replaces the record. Audio inside the quiet window is
     * discarded, and the last 12 chunks are kept as preroll. The onset threshold comes from the
     * noise floor: with a floor of 160 it is max(272, 280) = 280, within 260–900, and the sustain
     * level is max(180, 173.6) = 180. The first chunk at or above onset triggers. A quiet chunk at
     * or below 1.35 × floor moves the floor 4 % toward its level.
     */
    private void gateLoop(AudioRecord record) {
        short[] pcm = new short[CHUNK];
        ArrayDeque<short[]> preroll = new ArrayDeque<>();
        int loud = 0;
        while (gateOn && record == gate) {
            int read = record.read(pcm, 0, CHUNK);
            if (read <= 0) { SystemClock.sleep(20); continue; }
            if (SystemClock.elapsedRealtime() < quietUntil) { preroll.clear(); loud = 0; continue; }
            preroll.addLast(Arrays.copyOf(pcm, read));
            while (preroll.size() > PREROLL_CHUNKS) preroll.removeFirst();
            double level = rms(pcm, read), previousFloor = noiseFloor;
            double onset = Math.min(900, Math.max(260, Math.max(previousFloor * 1.7, previousFloor + 120)));
            double keep = Math.max(180, onset * .62);
            loud = level >= onset || (loud > 0 && level >= keep) ? loud + 1 : 0;
            if (loud == 0) { if (level <= previousFloor * 1.35) noiseFloor = Math.max(60, Math.min(260, previousFloor * .96 + level * .04)); continue; }
            speechMark = keep;
            handler.post(() -> { Log.i("MivadorEar", "speech rms=" + Math.round(level)
                    + " onset=" + Math.round(onset) + " floor=" + Math.round(previousFloor));
                wakeThenListen(); });
            // From API 33, and while piping still works, this thread streams audio into a new
            // session; otherwise it hands over to the recognizer's own microphone and exits.
            if (Build.VERSION.SDK_INT >= 33 && !pipeDead) feedSession(record, preroll);
            else handler.post(this::armFromVoice);
            return;
        }
    }

    /** Feeds the preroll once, then live microphone audio until speech ends. */
    private void feedSession(AudioRecord record, ArrayDeque<short[]> preroll) {
        ParcelFileDescriptor[] streams;
        try { streams = ParcelFileDescriptor.createPipe(); }
        catch (IOException e) { handler.post(this::armFromVoice); return; }
        ParcelFileDescriptor source = streams[0];
        ParcelFileDescriptor.AutoCloseOutputStream output =
                new ParcelFileDescriptor.AutoCloseOutputStream(streams[1]);
        feedAbort = false;
        heardWake = false;
        heardRequest = false;
        long fedAt = SystemClock.elapsedRealtime();
        fedVoice = 0;
        handler.post(() -> beginSession(source));
        short[] pcm = new short[CHUNK];
        byte[] encoded = new byte[CHUNK * 2];
        long lastVoice = fedAt;
        try {
            for (short[] preserved : preroll) {
                double level = rms(preserved, preserved.length);
                if (level > speechMark) fedVoice += 100;
                writePcm(output, preserved, preserved.length, encoded);
            }
            while (gateOn && record == gate && !feedAbort) {
                int read = record.read(pcm, 0, CHUNK);
                if (read <= 0) { SystemClock.sleep(20); continue; }
                writePcm(output, pcm, read, encoded);
                long now = SystemClock.elapsedRealtime();
                if (rms(pcm, read) > speechMark) { fedVoice += 100; lastVoice = now; }
                if (feedComplete(now, fedAt, lastVoice, heardWake, heardRequest)) {
                    Log.i("MivadorEar", "stage=feed_complete reason="
                            + (now - fedAt > 15000 ? "ceiling" : "silence"));
                    break;
                }
            }
        } catch (IOException ignored) {
            // The pipe closed; the gate stops below.
        } finally {
            try {
                output.close();
            } catch (IOException ignored) {
            }
        }
        handler.post(() -> {
            if (gate == record) stopGate();
        });
    }

    /**
     * Writes little-endian 16-bit samples, as the recognizer intent declares: -2 (0xFFFE) becomes
     * bytes 0xFE, 0xFF.
     */
    private static void writePcm(OutputStream output, short[] pcm, int read, byte[] encoded)
            throws IOException {
        for (int index = 0; index < read; index++) {
            int offset = index * 2;
            encoded[offset] = (byte) pcm[index];
            encoded[offset + 1] = (byte) (pcm[index] >> 8);
        }
        output.write(encoded, 0, read * 2);
    }

    static String earRecovery(boolean heard, int consecutiveFailures) {
        return heard && consecutiveFailures == 1
                ? "I didn't catch that. Say Mivador and ask me again."
                : null;
    }

    /**
     * Only debuggable builds log these traces.
     */
    private void trace(String message) {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            Log.i("MivadorEar", message);
    }

    /** Feeding ends after a silence that depends on what was heard, or at the 15 s ceiling. */
    static boolean feedComplete(long now, long startedAt, long lastVoice, boolean heardWake, boolean heardRequest) {
        return now - lastVoice > (heardRequest ? 1700L : heardWake ? 2000L : 1500L) || now - startedAt > 15000L;
    }

    /** The recognizer ignored the pipe when voice was fed but nothing was transcribed. */
    static boolean pipeIgnored(boolean heardNothing, int fedMs) {
        return heardNothing && fedMs >= 1500;
    }

    /**
     * The squares fit in a long; a read of zero divides by 1 and gives 0.
     */
    private static double rms(short[] pcm, int read) {
        long total = 0;
        for (int index = 0; index < read; index++) {
            short value = pcm[index];
            total += value * value;
        }
        return Math.sqrt(total / (double) Math.max(1, read));
    }

    /**
     * The gate is stopped first either way; arming happens only if nothing blocks it.
     */
    private void armFromVoice() {
        stopGate();
        if (listeningBlocked() || speaking || armed || !state.isActive()) return;
        arm(true);
    }

    /**
     * Clearing gate ends the gate and feed loops, whose conditions require record == gate; the
     * record is then stopped and released.
     */
    private void stopGate() {
        gateOn = false;
        AudioRecord old = gate;
        gate = null;
        if (old != null) {
            try {
                old.stop();
            } catch (RuntimeException ignored) {
            }
            old.release();
        }
    }

    /**
     * The mascot window is created once. Its page is served from app assets through the asset
     * loader, and it is never focusable, so typing in other apps is unaffected. A touch that moves
     * past the touch slop drags the mascot; a tap stops speech, closes the choices or opens them.
     */
    private void showMascot(boolean visible) {
        if (mascot == null) {
            mascot = new WebView(this);
            WebSettings settings = mascot.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setAllowFileAccess(false);
            settings.setTextZoom(100);
            settings.setUseWideViewPort(true);settings.setLoadWithOverviewMode(false);
            WebViewAssetLoader assets=new WebViewAssetLoader.Builder().addPathHandler("/",new WebViewAssetLoader.AssetsPathHandler(this)).build();
            mascot.setWebViewClient(new WebViewClient(){@Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){return assets.shouldInterceptRequest(request.getUrl());}});
            mascot.setBackgroundColor(Color.TRANSPARENT);
            float density = getResources().getDisplayMetrics().density; int mascotWidth=(int)(168*density);int mascotHeight=(int)(148*density);
            WindowManager.LayoutParams layout = new WindowManager.LayoutParams(
                    mascotWidth,mascotHeight,

                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
            layout.gravity = Gravity.TOP | Gravity.START;layout.x=24;layout.y=180;mascotLayout=layout;
            mascot.setHapticFeedbackEnabled(true);
            mascot.setOnTouchListener(new View.OnTouchListener() {
                float startX; float startY; int originX; int originY; boolean moved;
                int slop;
                @Override public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getRawX(); startY = event.getRawY();
                            originX = layout.x; originY = layout.y; moved = false;
                            slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                            pressMascot(true);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            float dx = event.getRawX() - startX; float dy = event.getRawY() - startY;
                            // The squared distance is compared with the squared slop to avoid a
                            // square root; the first real drag cancels the press animation and
                            // closes the choices.
                            if (!moved && dx * dx + dy * dy > slop * slop) {
                                moved = true;
                                if(mascot!=null){mascot.animate().cancel();mascot.setScaleX(1f);mascot.setScaleY(1f);} hideChoices();
                            }
                            if (moved) placeMascot(originX + Math.round(dx), originY + Math.round(dy));
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if(!moved) pressMascot(false);
                            if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                                if (speaking) endSpeech(speechTicket);
                                else if (choices != null) hideChoices();
                                else showChoices();
                            }
                            return true;
                        default: return true;
                    }
                }
            });
            windows.addView(mascot, layout);
            mascot.loadUrl("https://appassets.androidplatform.net/mascot-v3.html?float=1");
        }
        mascot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** "Namaste" with the stored first name; an e-mail or missing name gives
     *  a bare "Namaste". */
    private String greetingLine() {
        String full = MobileSignIn.storedName(this);
        String name = full == null ? "" : full.trim();
        if (!name.isEmpty() && !name.contains("@")) {
            int split = name.indexOf(' ');
            if (split > 0) name = name.substring(0, split);
        } else name = "";
        return name.isEmpty() ? "Namaste" : "Namaste " + name;
    }

    /** Hands the greeting to the mascot page when it defines a greeting handler. */
    private void greet(String text) {
        if (mascot == null || text == null || text.isEmpty()) return;
        mascot.evaluateJavascript(
                "window.mivadorGreeting&&window.mivadorGreeting(" + JSONObject.quote(text) + ")", null);
    }

    /**
     * Starts or refreshes the wake face. A new utterance shows "wake" for at least 700 ms, and
     * recognizerPending stays set until a session opens. After that hold the face follows
     * updateVoiceFace, and if the recognizer still has not opened four seconds later the pending
     * flag is dropped. When a session is already open the pending flag is cleared at once.
     */
    private void wakeThenListen(){if(speaking||listeningBlocked())return;boolean reused=earOpen;if(reused)recognizerPending=false;if(!utteranceActive){utteranceActive=true;recognizerPending=!reused;wakeElapsed=false;mood("wake");faceHoldUntil=SystemClock.elapsedRealtime()+700;if(wakeHold!=null)handler.removeCallbacks(wakeHold);if(pendingAbandon!=null)handler.removeCallbacks(pendingAbandon);wakeHold=()->{wakeElapsed=true;faceHoldUntil=0;updateVoiceFace();if(!recognizerPending)return;pendingAbandon=()->{if(recognizerPending&&!earOpen&&!speaking&&!listeningBlocked()){recognizerPending=false;updateVoiceFace();}};handler.postDelayed(pendingAbandon,4_000L);};handler.postDelayed(wakeHold,700);}else updateVoiceFace();}
    /**
     * After the wake hold with no pending start, an open ear shows "listening"; otherwise the
     * utterance ends and the face sleeps.
     */
    private void updateVoiceFace(){if(speaking||listeningBlocked()||!utteranceActive)return;if(wakeElapsed&&!recognizerPending){if(earOpen)mood("listening");else{utteranceActive=false;mood("sleeping");}}else mood("wake");}
    /**
     * Muted always shows sleeping, and idle with a broken recognizer shows sleeping. Two guards
     * keep the wake or listening face from being replaced by a resting face while an utterance is
     * opening or the ear is open. The muted flag is also passed to the page.
     */
    private void mood(String requested) {
        if (mascot == null) return;
        if (muted) requested = "sleeping";
        else if ("idle".equals(requested) && earBroken) {
            requested = "sleeping"; // cannot hear; "Ready" would be a lie
        }
        boolean resting = "sleeping".equals(requested) || "idle".equals(requested);
        // Hold the wake face while a fresh utterance is still opening.
        if (!muted && !paused && utteranceActive && !(wakeElapsed && !recognizerPending) && "wake".equals(face)
                && (resting || "listening".equals(requested))) return;
        // Keep the listening face while the recognizer is open.
        if (!muted && !paused && earOpen && resting && ("listening".equals(face) || "wake".equals(face))) return;
        face = requested;
        mascot.evaluateJavascript("window.mivadorMood&&window.mivadorMood("+JSONObject.quote(requested)+","+muted+")", null);
    }

    /** Captures the screen for a choice from the mascot's menu. */
    private void askScreen(String question, String source) {
        hideChoices();
        pendingAsk = question;
        pendingDetail = false;
        pendingOverview = "Page overview".equals(source);
        pendingWhich = -1;
        savedQuestion = source;
        savedWhich = -1;
        mood("listening");
        requestCapture();
    }

    private void pressMascot(boolean pressed) {
        if (mascot == null) return;
        mascot.animate().cancel();
        float scale = pressed ? .94f : 1f;
        mascot.animate().scaleX(scale).scaleY(scale).setDuration(pressed ? 80 : 140)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Clamps the mascot inside the screen: x between 0 and the width minus the mascot's width, y
     * between the status bar height and the height minus the mascot and navigation bar. Layout
     * failures are ignored.
     */
    private void placeMascot(int x, int y) {
        if (mascot == null || mascotLayout == null || windows == null) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = mascot.getWidth() > 0 ? mascot.getWidth() : mascotLayout.width;
        int height = mascot.getHeight() > 0 ? mascot.getHeight() : mascotLayout.height;
        int statusId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int navId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int top = statusId > 0 ? getResources().getDimensionPixelSize(statusId) : 0;
        int bottom = navId > 0 ? getResources().getDimensionPixelSize(navId) : 0;
        int edge = metrics.widthPixels - width;
        int floor = Math.max(top, metrics.heightPixels - height - bottom);
        mascotLayout.x = Math.max(0, Math.min(edge, x)); // hard device edges
        mascotLayout.y = Math.max(top, Math.min(floor, y));
        try {
            windows.updateViewLayout(mascot, mascotLayout);
        } catch (RuntimeException ignored) {
        }
    }

    /** Choice rows beside the mascot, mirrored to its left near the screen edge. */
    private void showChoices() {
        hideChoices();
        if (windows == null || mascot == null || mascotLayout == null) return;
        float density = getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        // The panel itself stays clear; each row draws its own surface.
        panel.setPadding(0, 0, 0, 0); panel.setBackgroundColor(Color.TRANSPARENT);
        addChoice(panel,"Cancel",R.drawable.ic_choice_cancel,Color.argb(178,241,234,220),this::turnOff,density);
        addChoice(panel,"Page overview",R.drawable.ic_choice_overview,0xffc6ff1a,()->askScreen("Describe this screen's main message and why it matters. Use only visible details and keep it brief.","Page overview"),density);
        addChoice(panel,"Explain selection",R.drawable.ic_choice_selection,0xfff1eadc,()->askScreen("Explain only what is highlighted. If nothing is highlighted, ask me to select something first. Keep it brief and use only the selection.","This selection"),density);
        addChoice(panel,muted?"Unmute · Muted":"Mute",android.R.drawable.ic_lock_silent_mode,0xfff1eadc,this::toggleMuted,density);
        int width = (int) (216 * density);
        choices = panel;
        choicesLayout = new WindowManager.LayoutParams(
                width, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        choicesLayout.gravity = Gravity.TOP | Gravity.START;
        int mascotWidth = mascot.getWidth() > 0 ? mascot.getWidth() : (int) (168 * density);
        int openRight = mascotLayout.x + mascotWidth + (int) (8 * density);
        choicesLayout.x = openRight + width <= metrics.widthPixels ? openRight
                : Math.max(0, mascotLayout.x - width - (int) (8 * density)); // edge mirror
        choicesLayout.y = mascotLayout.y;
        panel.setAlpha(0f);
        // Tiny stagger, never bounce: nearly materialize in place and settle.
        panel.setTranslationY(6 * density);
        windows.addView(choices, choicesLayout);
        panel.animate().alpha(1f).translationY(0).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * The tint colours only the icon. Each row has a minimum 48 dp touch target and its own
     * rounded background that darkens while pressed.
     */
    private void addChoice(LinearLayout panel, String label, int icon, int tint,
            Runnable action, float density) {
        TextView row = new TextView(this);
        row.setText(label);
        // Cancel is dimmed; the other rows use the full text color.
        row.setTextColor("Cancel".equals(label)
                ? Color.argb(178, 241, 234, 220) : Color.rgb(241, 234, 220));
        row.setTextSize(15);row.setGravity(Gravity.CENTER_VERTICAL);row.setMinHeight((int)(48*density));int horizontal=(int)(14*density);row.setPadding(horizontal,0,horizontal,0);
        Drawable glyph = getDrawable(icon).mutate();
        glyph.setTint(tint);
        int size = (int) (18 * density);
        glyph.setBounds(0, 0, size, size);
        row.setCompoundDrawables(glyph, null, null, null);row.setCompoundDrawablePadding((int)(10*density));
        // Rounded tonal surface with a darker pressed state; more translucent on API 31+.
        float radius=18*density;int stroke=Math.max(1,(int)density);int surfaceAlpha=Build.VERSION.SDK_INT>=31?168:224;
        GradientDrawable base=new GradientDrawable();base.setColor(Color.argb(surfaceAlpha,11,31,22));base.setCornerRadius(radius);base.setStroke(stroke,Color.argb(46,198,255,26));
        GradientDrawable pressed=new GradientDrawable();pressed.setColor(Color.argb(199,11,31,22));pressed.setCornerRadius(radius);pressed.setStroke(stroke,Color.argb(89,198,255,26));
        StateListDrawable skin=new StateListDrawable();skin.addState(new int[]{android.R.attr.state_pressed},pressed);skin.addState(new int[0],base);row.setBackground(skin);
        row.setHapticFeedbackEnabled(true);
        row.setOnClickListener(view -> { view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); action.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) (8 * density);
        panel.addView(row, params);
    }

    private void turnOff() {
        handler.post(() -> finish("Companion off."));
    }

    /**
     * The fields are cleared at once so a new menu can open during the 110 ms fade; window removal
     * errors are ignored.
     */
    private void hideChoices() {
        View panel = choices;
        choices = null;
        choicesLayout = null;
        if (panel != null && windows != null) {
            panel.animate().cancel();
            // Removal waits for the no-bounce exit; state clears immediately.
            panel.animate().alpha(0f).setDuration(110)
                    .withEndAction(() -> { try { windows.removeView(panel); } catch (RuntimeException ignored) { } })
                    .start();
        }
    }

    /** Label for the board's header badge. */
    private static String boardHandle(int which) {
        // Indexes 0 to 2 show Q1 to Q3; -1 and anything else show "Answer".
        return which == 0 ? "Q1" : which == 1 ? "Q2" : which == 2 ? "Q3" : "Answer";
    }

    /** Answer board: header, written answer, completion footer and audio controls.
     *  API 31+ adds a platform blur behind it. */
    private void openBoard(String[] lines, String caption, NeonDiagram.Figure figure) { openBoard(lines,caption,figure,null); }
    /**
     * Each open bumps boardTicket, so page and render callbacks from an earlier board are ignored.
     * Worked size at density 3 on 1080×2400: width min(950, 1080, 984) = 950 and height min(1320,
     * 2256, max(684, 1200)) = 1200. The board shows the given lines through the board page, and
     * when completed is given that callback runs once the final text has painted.
     */
    private void openBoard(String[] lines, String caption, NeonDiagram.Figure figure,Runnable completed) {
        int ticket = ++boardTicket;
        // The previous board is removed without animation.
        closeBoardNow();
        boardProgressText="";
        float density = getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = Math.min(Math.min((int) (metrics.widthPixels * 0.88f), (int) (360 * density)),
                metrics.widthPixels - (int) (32 * density));
        // Clamped so the header cannot be pushed off-screen on small displays.
        int header=Math.round(48*density);
        int height = Math.min((int)(440*density),
                Math.min(metrics.heightPixels - header, Math.max(Math.round(228*density), metrics.heightPixels / 2)));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        float radius = 24 * density;
        boolean nativeBlur = Build.VERSION.SDK_INT >= 31;
        GradientDrawable surface=new GradientDrawable();surface.setColor(0xff08110e);surface.setCornerRadius(radius);surface.setStroke(Math.max(1,(int)density),Color.argb(46,198,255,26));
        layout.setBackground(surface);layout.setElevation(0);layout.setClipToOutline(true);layout.setOutlineProvider(new ViewOutlineProvider(){@Override public void getOutline(View view,Outline outline){outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),radius);}});
        layout.setAlpha(0f);
        // Header row: question badge, title and close button.
        LinearLayout label = new LinearLayout(this);
        label.setOrientation(LinearLayout.HORIZONTAL);label.setGravity(Gravity.CENTER_VERTICAL);
        int pad=Math.round(12*density);int labelHeight=Math.round(48*density);
        label.setPadding(pad,Math.round(6*density),pad,Math.round(6*density));
        label.setBackgroundColor(0xff16281e);
        TextView questionHandle=new TextView(this);
        questionHandle.setText(boardHandle(savedWhich));
        questionHandle.setTextColor(0xffd7ff6f);questionHandle.setTextSize(11);
        questionHandle.setSingleLine();
        int handlePadding=pad/2,handleVertical=pad/3;
        questionHandle.setPadding(handlePadding,handleVertical,handlePadding,handleVertical);
        questionHandle.setBackground(boardPill(0xff293b23,0xff526632,7,density));
        label.addView(questionHandle);
        TextView title=new TextView(this);title.setText("Mivador Companion");title.setTextColor(0xfff0f7e7);title.setTextSize(14);title.setTypeface(null,Typeface.BOLD);title.setSingleLine();title.setEllipsize(TextUtils.TruncateAt.END);title.setPadding(pad/2,0,pad/2,0);
        label.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        TextView close=new TextView(this);close.setText("×");close.setTextColor(0xffa7bda7);close.setTextSize(25);close.setGravity(Gravity.CENTER);close.setContentDescription("Close answer board");close.setBackground(boardPill(0xff08110e,0xff2c4433,13,density));close.setOnClickListener(unused->dismissBoard());
        label.addView(close,new LinearLayout.LayoutParams(labelHeight,labelHeight));
        layout.addView(label);
        // Action row: audio control and, for a completed answer, Save.
        LinearLayout actions=new LinearLayout(this);
        actions.setPadding(pad,0,pad,0);actions.setGravity(Gravity.CENTER_VERTICAL);actions.setBackgroundColor(0xff122119);
        TextView audio = new TextView(this);
        audio.setText(speaking ? "Stop audio"
            : speechFailed ? "Retry audio" : speechCacheComplete ? "Replay audio" : "Play audio");
        audio.setTextColor(0xffd7ff6f);
        audio.setTextSize(12);
        int actionPad=(int)(8*density);audio.setPadding(actionPad,0,actionPad,0);int actionHeight=(int)(48*density);audio.setMinHeight(actionHeight);
        audio.setGravity(Gravity.CENTER);audio.setEnabled(!narrationText.isEmpty());audio.setOnClickListener(unused->replayOrStopSpeech());
        speechControl=audio;
        updateSpeechControl();
        actions.addView(audio);
        // Save appears only for the completed final answer.
        if(lines==savedBoardLines&&savedBoardLines.length>0){
            TextView gallery=new TextView(this);gallery.setText("Save");gallery.setTextColor(0xff39ff14);gallery.setTextSize(13);gallery.setGravity(Gravity.CENTER);gallery.setMinWidth(actionHeight);gallery.setMinHeight(actionHeight);gallery.setContentDescription("Save complete answer to gallery");
            gallery.setOnClickListener(unused->saveBoardAnswer(gallery,caption,lines,figure,savedVisual));actions.addView(gallery);
        }
        boardLines = new LinearLayout(this);
        boardLines.setOrientation(LinearLayout.VERTICAL);
        layout.addView(boardLines,new LinearLayout.LayoutParams(-1,0,1));
        completionFooter=new TextView(this);completionFooter.setText("✓ Answer complete");completionFooter.setTextColor(0xffc6ff1a);completionFooter.setTextSize(12);completionFooter.setGravity(Gravity.CENTER_VERTICAL);completionFooter.setPadding(pad,handleVertical,pad,handleVertical);completionFooter.setMaxLines(2);completionFooter.setBackgroundColor(0xff122119);completionFooter.setVisibility(View.GONE);
        layout.addView(completionFooter);
        layout.addView(actions);
        if (figure != null) {
            NeonDiagram diagram = new NeonDiagram(this, figure);
            ScrollView diagramScroll = new ScrollView(this);
            diagramScroll.addView(diagram);
            diagramScroll.setContentDescription("Visual explanation");
            boardLines.addView(diagramScroll, new LinearLayout.LayoutParams(-1, height/4));
            diagram.show(0);
        }
        board = layout;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the board reach the app behind it, and not
        // focusable keeps keyboard focus there too.
        boardLayout = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        boardLayout.gravity = Gravity.CENTER;
        boardLayout.y=(int)(6*density);
        if (nativeBlur) { boardLayout.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND; boardLayout.setBlurBehindRadius((int) radius); }
        windows.addView(board, boardLayout);
        animateBoard(boardLayout.y,0,0,1,280,new DecelerateInterpolator(),null);
        ArrayList<String> texts = new ArrayList<>();
        if (lines != null) for (String line : lines) if (line != null && !line.trim().isEmpty()) texts.add(line.trim());
        WebView web=new WebView(this);boardWeb=web;web.setBackgroundColor(0xff08110e);
        web.setVerticalScrollBarEnabled(true);web.setContentDescription("Written answer");
        web.getSettings().setJavaScriptEnabled(true);web.getSettings().setTextZoom(Math.round(getResources().getConfiguration().fontScale*100f));web.getSettings().setAllowFileAccess(false);web.getSettings().setAllowContentAccess(false);
        WebViewAssetLoader assets=new WebViewAssetLoader.Builder().addPathHandler("/",new WebViewAssetLoader.AssetsPathHandler(this)).build();
        // A board opened with a completion callback shows the full markdown when there is some;
        // otherwise it joins the trimmed non-blank lines with blank lines between them.
        boardDisplayText=completed!=null&&!savedBoardMarkdown.isEmpty()?savedBoardMarkdown:TextUtils.join("\n\n",texts);
        boardPageReady=false;boardAnswerReady=completed;
        web.setWebViewClient(new WebViewClient(){
            // Only app assets load; any other request gets an empty 403 response, and link
            // navigation is cancelled.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){WebResourceResponse local=assets.shouldInterceptRequest(request.getUrl());return local!=null?local:new WebResourceResponse("text/plain","UTF-8",403,"Blocked",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}
            // Renders once, when the board page has finished loading, and only for the current
            // board's WebView.
            @Override public void onPageFinished(WebView view,String url){if(ticket!=boardTicket||boardWeb!=view||!"https://appassets.androidplatform.net/companion-board.html".equals(url)||boardPageReady)return;boardPageReady=true;renderBoard(view,false);}
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}
        });
        boardLines.addView(web,new LinearLayout.LayoutParams(-1,0,1));
        addDiagramRetry();
        web.loadUrl("https://appassets.androidplatform.net/companion-board.html");
    }

    private static GradientDrawable boardPill(int fill,int outline,int radius,float density){GradientDrawable pill=new GradientDrawable();pill.setColor(fill);pill.setCornerRadius(radius*density);pill.setStroke(Math.max(1,Math.round(density)),outline);return pill;}

    /** Saves the answer, with its diagram and image, to the gallery on a background thread. */
    private void saveBoardAnswer(TextView control,String question,String[] lines,NeonDiagram.Figure figure,String image){
        control.setEnabled(false);control.setText("Saving…");Bitmap composed=null;Bitmap diagramBitmap=null;Bitmap imageBitmap=null;try{
            if(figure!=null){NeonDiagram diagram=new NeonDiagram(this,figure);diagram.show(figure.stages.size()-1);int width=920;diagram.measure(View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));diagram.layout(0,0,width,diagram.getMeasuredHeight());diagramBitmap=Bitmap.createBitmap(width,diagram.getMeasuredHeight(),Bitmap.Config.ARGB_8888);diagramBitmap.eraseColor(0xff0b1f16);diagram.draw(new Canvas(diagramBitmap));}
            if(image!=null&&image.startsWith("data:image/")){int comma=image.indexOf(',');if(comma<0)throw new IOException("Invalid image");byte[] bytes=Base64.decode(image.substring(comma+1),Base64.DEFAULT);imageBitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length);if(imageBitmap==null)throw new IOException("Invalid image");}
            if(diagramBitmap!=null&&imageBitmap!=null){composed=Bitmap.createBitmap(920,640,Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(composed);canvas.drawColor(0xff0b1f16);BoardSavePages.drawFit(canvas,diagramBitmap,new Rect(0,0,920,300));BoardSavePages.drawFit(canvas,imageBitmap,new Rect(0,320,920,640));diagramBitmap.recycle();imageBitmap.recycle();}else composed=diagramBitmap!=null?diagramBitmap:imageBitmap;imageBitmap=null;
            final Bitmap exported=composed;final BoardSavePages pages=new BoardSavePages(question,lines.clone(),exported);new Thread(()->{boolean saved;try{BoardGallery.save(getContentResolver(),pages,System.currentTimeMillis());saved=true;}catch(Exception exception){saved=false;}catch(OutOfMemoryError exception){saved=false;}finally{if(exported!=null)exported.recycle();}final boolean success=saved;handler.post(()->{control.setEnabled(true);control.setText(success?"✓ Saved":"Retry save");Toast.makeText(this,success?pages.count()==1?"Saved to Pictures/MIVADOR":"Saved "+pages.count()+" images to Pictures/MIVADOR":"Could not save. Please try again.",Toast.LENGTH_LONG).show();});},"mivador-save-answer").start();return;
        }catch(Exception exception){}catch(OutOfMemoryError exception){}
        if(diagramBitmap!=null&&!diagramBitmap.isRecycled())diagramBitmap.recycle();if(imageBitmap!=null&&!imageBitmap.isRecycled())imageBitmap.recycle();if(composed!=null&&!composed.isRecycled())composed.recycle();control.setEnabled(true);control.setText("Retry save");Toast.makeText(this,"Could not prepare the answer. Please try again.",Toast.LENGTH_LONG).show();
    }

    /**
     * Moves the board's y from top to dip and its alpha from start to end. A newer animation
     * cancels this one, and its end action runs only if this animator is still the current one.
     */
    private void animateBoard(int top,int dip,float start,float end,int duration,Interpolator interpolator,Runnable complete){
        if(board==null||boardLayout==null){if(complete!=null)complete.run();return;}
        if(boardAnim!=null)boardAnim.cancel();ValueAnimator animator=ValueAnimator.ofFloat(0,1);boardAnim=animator;
        animator.setDuration(duration);animator.setInterpolator(interpolator);
        animator.addUpdateListener(update->{if(board==null||boardLayout==null)return;float value=(Float)update.getAnimatedValue();boardLayout.y=top+Math.round((dip-top)*value);board.setAlpha(start+(end-start)*value);if(board.isAttachedToWindow())windows.updateViewLayout(board,boardLayout);});
        if(complete!=null)animator.addListener(new AnimatorListenerAdapter(){@Override public void onAnimationEnd(Animator ended){if(boardAnim==animator)complete.run();}});
        animator.start();
    }

    /**
     * Closing from the header cancels the in-flight answer through askTicket and ScreenAsk, bumps
     * boardTicket and stops narration, or returns to quiet listening, before fading the board out.
     */
    private void dismissBoard(){
        askTicket++;
        ScreenAsk.cancelSee();
        boardTicket++;if(speaking)endSpeech(speechTicket);else rest();
        if(board==null||boardLayout==null){closeBoardNow();return;}
        int dip=boardLayout.y+(int)(6*getResources().getDisplayMetrics().density);
        animateBoard(boardLayout.y,dip,board.getAlpha(),0,200,new AccelerateInterpolator(),this::closeBoardNow);
    }
    /**
     * closeBoard also invalidates callbacks through the ticket; closeBoardNow only tears the views
     * down, destroys the WebView and clears every board reference.
     */
    private void closeBoard(){boardTicket++;closeBoardNow();}
    private void closeBoardNow(){
        if(boardAnim!=null){ValueAnimator animator=boardAnim;boardAnim=null;animator.cancel();}
        if(board!=null&&board.isAttachedToWindow())windows.removeView(board);
        board=null;
        if(boardWeb!=null){boardWeb.destroy();boardWeb=null;}boardAnswerReady=null;boardLines=null;speechControl=null;completionFooter=null;boardLayout=null;
    }

    private void report(boolean on, String message) {
        if (sink != null) sink.onCompanion(on, message);
    }

    /**
     * When state.finish refuses and this is not the live instance, the service just stops, without
     * reporting or releasing the shared capture.
     */
    private void finish(String message) {
        if (!state.finish() && live != this) {
            stopSelf();
            return;
        }
        report(false, message);
        release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Releases everything the service owns in one pass: receiver, handler callbacks, audio,
     * recognizer, windows, the virtual display, reader, projection and the last preview frame.
     * Fields are cleared so a second call does nothing.
     */
    private void release() {
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver);
            screenReceiverRegistered = false;
        }
        if (live == this) live = null;
        handler.removeCallbacksAndMessages(null);
        speaking = false;
        stopPlayer();
        dropFocus();
        stopEar();
        stopGate();
        if (ear != null) { ear.destroy(); ear = null; }
        speechAudioCache.clear();
        narrationText = "";
        speechCacheAccount = "";
        closeBoard();
        hideChoices();
        if (mascot != null) {
            if (mascot.isAttachedToWindow()) windows.removeView(mascot);
            mascot.destroy();
            mascot = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (projection != null) {
            MediaProjection old = projection;
            projection = null;
            old.stop();
        }
        if (Preview.image != null) {
            Preview.image.recycle();
            Preview.image = null;
        }
    }

    /**
     * state.finish runs before release so the shared state ends even when the system destroys the
     * service without a call to finish.
     */
    @Override public void onDestroy() {
        state.finish();
        release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public void onTaskRemoved(Intent intent) {
    }
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
