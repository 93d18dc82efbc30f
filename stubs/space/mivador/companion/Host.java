/*
 * Stand-in for the phone around the app under Robolectric: the Android Keystore (HostKeystore),
 * Google's account picker behind the framework Credential Manager, the screen-capture prompt and
 * its mirrored display, the microphone with an on-device recognizer, and what Robolectric is only
 * told (overlay and microphone permission, offline speech, playable audio). install sets it all
 * up once per test; account, cancelPicker, staleNonce, screen, freeze and hear say what the person and the screen do.
 */
package space.mivador.companion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.credentials.ICredentialManager;
import android.credentials.IGetCredentialCallback;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IDisplayManager;
import android.hardware.display.VirtualDisplayConfig;
import android.media.AudioRecord;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.Surface;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

final class Host {
    private static Application app;
    private static String email, name;
    private static boolean cancel, stale;
    private static volatile Bitmap picture;
    private static volatile boolean frozen;
    /** Samples of the current utterance that the microphone has not yet delivered. */
    private static int loud;
    private static final Object mic = new Object();
    private static final List<Mirror> mirrors = new CopyOnWriteArrayList<>();
    private static final Map<Surface, Bitmap> frames = Collections.synchronizedMap(new WeakHashMap<>());
    private static IDisplayManager displays;

    private Host() { }

    static void install(Application application) {
        if (application == app) return;
        app = application;
        email = name = null;
        cancel = stale = frozen = false;
        picture = null;
        synchronized (mic) { loud = 0; }
        mirrors.clear();
        frames.clear();
        HostKeystore.keys.clear();
        Provider keystore = Security.getProvider("AndroidKeyStore");
        if (!(keystore instanceof HostKeystore)) {
            if (keystore != null) Security.removeProvider(keystore.getName());
            Security.addProvider(new HostKeystore());
        }
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager.class,
                proxy(ICredentialManager.class, (method, args) -> method.getName().equals("executeGetCredential")
                        ? pick((GetCredentialRequest) args[0], (IGetCredentialCallback) args[1]) : null));
        watchDisplays();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                playLength(ReflectionHelpers.getField(source, "dataSource")), 0));
        ShadowAudioRecord.setSourceProvider(Microphone::new);
    }

    /** The Google account the picker offers; null email means the phone has none. */
    static void account(String email, String name) { Host.email = email; Host.name = name; }

    /** The person closes the next account picker without choosing. */
    static void cancelPicker() { cancel = true; }

    /** The next token the picker gives carries the nonce of an earlier request, not this one's. */
    static void staleNonce() { stale = true; }

    /** What the phone's screen shows from now on, mirrored into any capture display. */
    static void screen(Bitmap picture) { Host.picture = picture; }

    /** While frozen, the phone redraws nothing, so capture displays get no new frames. */
    static void freeze(boolean frozen) { Host.frozen = frozen; }

    /** The result of the system capture prompt when the person allows it. */
    static Intent consent() {
        Binder binder = new Binder();
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        IMediaProjection projection = proxy(IMediaProjection.class, (method, args) -> {
            switch (method.getName()) {
                case "start": callback[0] = (IMediaProjectionCallback) args[0]; return null;
                case "stop":
                    for (Mirror mirror : mirrors) if (mirror.projection == binder) mirror.stop();
                    try { if (callback[0] != null) callback[0].onStop(); } catch (Exception ignored) { }
                    return null;
                case "asBinder": return binder;
                case "isValid": case "canProjectVideo": return true;
                case "applyVirtualDisplayFlags": return args[0];
                default: return null;
            }
        });
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    /** Answers the capture prompt the activity opened last, as a person tapping Start now. */
    static void allowCapture(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(prompt.intent, Activity.RESULT_OK, consent());
    }

    /**
     * The person says text. A second of loud voice reaches the microphone if one is recording; the
     * recognizer session that starts after it then answers text (partial, then final results). If
     * no microphone takes the voice within a second, the recognizer is taken to be listening on its
     * own microphone, and its current session answers at once. Results reach the app as the main
     * looper is idled; a session that is not open ignores them, as on a phone.
     */
    static void hear(String text) {
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent before = latest == null ? null : ((ShadowSpeechRecognizer) Shadow.extract(latest)).getLastRecognizerIntent();
        boolean taken;
        synchronized (mic) {
            loud = 16000;
            long until = System.currentTimeMillis() + 1000;
            try {
                while (loud > 0 && System.currentTimeMillis() < until) mic.wait(20);
            } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
            taken = loud == 0;
            loud = 0;
        }
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(new Runnable() {
            int tries;
            @Override public void run() {
                SpeechRecognizer ear = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
                ShadowSpeechRecognizer shadow = ear == null ? null : Shadow.extract(ear);
                Bundle said = new Bundle();
                said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
                try {
                    if (shadow == null || shadow.isDestroyed() || (taken && shadow.getLastRecognizerIntent() == before)) throw new IllegalStateException();
                    shadow.triggerOnPartialResults(said);
                    shadow.triggerOnResults(said);
                } catch (RuntimeException notListening) {
                    if (taken && ++tries < 50) main.postDelayed(this, 100);
                }
            }
        }, taken ? 300 : 0);
    }

    private static Void pick(GetCredentialRequest request, IGetCredentialCallback callback) throws Exception {
        GetSignInWithGoogleOption option = null;
        for (CredentialOption candidate : request.getCredentialOptions())
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(candidate.getType()))
                option = GetSignInWithGoogleOption.createFrom(candidate.getCredentialRetrievalData());
        if (cancel) {
            cancel = false;
            callback.onError(GetCredentialException.TYPE_USER_CANCELED, "The account picker was closed.");
        } else if (email == null || option == null) {
            callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this phone.");
        } else {
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("aud", option.getServerClientId())
                    .put("sub", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString())
                    .put("email", email).put("name", name == null ? "" : name).put("nonce", stale ? UUID.randomUUID().toString() : option.getNonce());
            stale = false;
            String token = part("{\"alg\":\"none\"}") + "." + part(claims.toString()) + ".";
            Bundle data = new GoogleIdTokenCredential.Builder().setId(email).setDisplayName(name)
                    .setIdToken(token).build().getData();
            callback.onResponse(new GetCredentialResponse(new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)));
        }
        return null;
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Wraps the display service so every virtual display made for a projection gets the screen
     * mirrored into its surface until the display is released or the projection stops.
     */
    private static void watchDisplays() {
        try {
            DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
            Field field = DisplayManagerGlobal.class.getDeclaredField("mDm");
            field.setAccessible(true);
            IDisplayManager real = (IDisplayManager) field.get(global);
            if (real == displays) return;
            displays = (IDisplayManager) Proxy.newProxyInstance(IDisplayManager.class.getClassLoader(),
                    new Class<?>[] {IDisplayManager.class}, (self, method, args) -> {
                        Object result;
                        try { result = method.invoke(real, args); } catch (InvocationTargetException e) { throw e.getCause(); }
                        if (method.getName().equals("createVirtualDisplay") && args[0] instanceof VirtualDisplayConfig
                                && args[2] != null && ((VirtualDisplayConfig) args[0]).getSurface() != null)
                            new Mirror((VirtualDisplayConfig) args[0], args[1], ((IMediaProjection) args[2]).asBinder()).start();
                        if (method.getName().equals("releaseVirtualDisplay"))
                            for (Mirror mirror : mirrors) if (mirror.display == args[0]) mirror.stop();
                        return result;
                    });
            field.set(global, displays);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last frame mirrored into a surface, at the virtual display's size; HostImage.Planes reads it. */
    static Bitmap frame(Surface surface) { return frames.get(surface); }

    /**
     * Mirrors the screen into one virtual display's surface every 100 ms on the main looper: the
     * frame is kept for the surface's images (HostImage), then a buffer is posted through the
     * surface, which tells the reader's listener.
     */
    private static final class Mirror implements Runnable {
        final Surface surface;
        final Object display, projection;
        private final int width, height;
        private final Handler main = new Handler(Looper.getMainLooper());
        private Bitmap shownFrom;

        Mirror(VirtualDisplayConfig config, Object display, Object projection) {
            surface = config.getSurface(); width = config.getWidth(); height = config.getHeight();
            this.display = display; this.projection = projection;
        }

        void start() { mirrors.add(this); main.post(this); }

        void stop() { mirrors.remove(this); main.removeCallbacks(this); }

        @Override public void run() {
            if (!mirrors.contains(this)) return;
            Bitmap shown = picture;
            if (shown != shownFrom || frames.get(surface) == null) {
                Bitmap frame = shown == null ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        : Bitmap.createScaledBitmap(shown, width, height, true);
                if (shown == null) frame.eraseColor(Color.BLACK);
                frames.put(surface, frame);
                shownFrom = shown;
            }
            if (!frozen) try {
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            } catch (RuntimeException busy) {
                // No free buffer this time: the next tick posts again.
            }
            main.postDelayed(this, 100);
        }
    }

    /**
     * The microphone: a 220 Hz voice while an utterance is pending, otherwise quiet room noise
     * paced at one chunk per 20 ms of real time. Records of an earlier test stay silent.
     */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final AudioRecord record;
        private final Application owner = app;
        private long sample;

        Microphone(AudioRecord record) { this.record = record; }

        @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            int voiced;
            synchronized (mic) {
                voiced = owner == app && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? Math.min(loud, size) : 0;
                loud -= voiced;
                mic.notifyAll();
            }
            if (voiced == 0) try { Thread.sleep(owner == app ? 20 : 1000); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
            for (int index = 0; index < size; index++, sample++)
                data[offset + index] = (short) (Math.sin(sample * 2 * Math.PI * 220 / 16000) * (index < voiced ? 6000 : 40));
            return size;
        }
    }

    /** Milliseconds of audio in a WAV file, from its data size and byte rate; MP3 taken at 128 kbps. */
    private static int playLength(String path) {
        try {
            byte[] file = Files.readAllBytes(Paths.get(path));
            ByteBuffer bytes = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            if (file.length < 44 || !new String(file, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) return file.length / 16;
            int rate = bytes.getInt(28);
            for (int at = 12; at + 8 <= file.length; at += 8 + bytes.getInt(at + 4) + (bytes.getInt(at + 4) & 1))
                if (new String(file, at, 4, StandardCharsets.US_ASCII).equals("data"))
                    return (int) (Math.min(bytes.getInt(at + 4), file.length - at - 8) * 1000L / Math.max(1, rate));
        } catch (Exception unreadable) {
            // Falls through to a one-second clip.
        }
        return 1000;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Body body) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                case "toString": return type.getSimpleName();
                default:
                    Object result = body.answer(method, args);
                    Class<?> kind = method.getReturnType();
                    return result != null || !kind.isPrimitive() || kind == void.class ? result : Array.get(Array.newInstance(kind, 1), 0);
            }
        });
    }

    private interface Body { Object answer(Method method, Object[] args) throws Exception; }
}
