/*
 * Runs Google sign-in through Credential Manager, trades the Google ID token for a Supabase
 * session, and keeps that session in encrypted preferences for the rest of the app. start opens
 * the account picker on the main thread. The result is passed to one background thread, where
 * finish posts the token and nonce and saves the returned tokens and profile. Every later network
 * or storage step (prepare, editProfile, signOut, readOwnQuota) also runs on that thread, so
 * refreshes and writes to the stored session happen one at a time. A session epoch counter, raised
 * by signOut, lets queued work see that the account changed while it waited and stop instead of
 * writing old data.
 */
package space.mivador.companion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class MobileSignIn {

    /**
     * Receives the outcome of start. The guard built in start passes only the first callback of an
     * attempt to the caller, so a successful sign-in reaches the caller as onSignedIn alone.
     */
    public interface Listener {
        void onStatus(String status);
        default void onSignedIn(String displayName, String email) { }
    }

    private static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
    private static final String SUPABASE_URL = System.getProperty("mivador.supabase", "https://project.example");
    private static final String SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";

    private static final String BUCKET = "companion";
    private static final String TAG = "MivadorSignIn";
    /**
     * Set by the thread factory so readOwnQuota can tell when it is already on the worker. If the
     * worker thread dies, the executor builds a new one and this field follows it.
     */
    private static volatile Thread sessionThread;
    /**
     * The single worker thread runs session tasks strictly in submission order, which is what
     * keeps token refreshes and preference writes from overlapping.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        sessionThread = new Thread(runnable, "mivador-session");
        return sessionThread;
    });
    /**
     * Raised only by signOut. Work captures the value when it begins and compares it again before
     * it commits anything.
     */
    private static final AtomicLong SESSION_EPOCH = new AtomicLong();
    /**
     * True from the moment start begins until the guarded listener delivers its first result.
     */
    private static final AtomicBoolean SIGN_IN_PENDING = new AtomicBoolean();

    static long sessionEpoch() { return SESSION_EPOCH.get(); }

    private MobileSignIn() { }

    public static void start(Context context, Listener listener) {
        // A second start while one is pending returns at once, and its listener is never called.
        if (!SIGN_IN_PENDING.compareAndSet(false, true)) return;
        // The once flag is per attempt. Pending is cleared before the caller is notified, so the
        // caller may call start again from inside its own callback.
        AtomicBoolean once = new AtomicBoolean();
        Listener guarded = new Listener() {
            public void onStatus(String status) {
                if (!once.compareAndSet(false, true)) return;
                SIGN_IN_PENDING.set(false);
                listener.onStatus(status);
            }
            public void onSignedIn(String name, String email) {
                if (!once.compareAndSet(false, true)) return;
                SIGN_IN_PENDING.set(false);
                listener.onSignedIn(name, email);
            }
        };
        try {
            startOnce(context, guarded);
        } catch (RuntimeException fault) {
            // Reaches the caller only if startOnce threw before any other result was delivered.
            // Otherwise the once flag drops it.
            guarded.onStatus("Google sign-in could not open. Please try again.");
        }
    }

    private static void startOnce(Context context, Listener listener) {
        // Credential Manager needs an Activity to show its account picker, so a plain Context is
        // refused.
        if (!(context instanceof Activity)) {
            listener.onStatus("Google sign-in needs the app screen open. Please try again.");
            return;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            listener.onStatus("Google sign-in needs the app screen open. Please try again.");
            return;
        }
        // An empty setting stops the attempt here with a message, instead of sending a request
        // that could not succeed.
        if (GOOGLE_WEB_CLIENT_ID.isEmpty()
                || SUPABASE_URL.isEmpty()
                || SUPABASE_PUBLISHABLE_KEY.isEmpty()) {
            listener.onStatus("Sign-in is not configured on this build.");
            return;
        }

        // Captured before the picker opens. If signOut runs while the picker is showing, the
        // returned credential is thrown away.
        long epoch = sessionEpoch();
        // The raw nonce stays in this closure, and Google only ever sees its hash. The Google
        // token then carries the hash, and finish sends the raw value so the server can match the
        // two.
        String nonce = rawNonce();
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(GOOGLE_WEB_CLIENT_ID)
                .setNonce(sha256Hex(nonce))
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();
        // Credential Manager callbacks arrive on the main thread, so onResult moves the network
        // work to the worker instead of running it there.
        Executor executor = ContextCompat.getMainExecutor(activity);
        // The background steps use the application context, so they do not depend on the Activity
        // staying alive after the picker closes.
        Context app = activity.getApplicationContext();
        try {
            CredentialManager.create(activity).getCredentialAsync(
                    activity,
                    request,
                    new CancellationSignal(),
                    executor,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        public void onResult(GetCredentialResponse result) {
                            EXECUTOR.execute(() -> {
                                // This check runs on the worker. signOut raises the epoch on its
                                // caller's thread, so a sign-out requested during the picker is
                                // already visible here.
                                if (epoch == sessionEpoch()) finish(app, result.getCredential(), nonce, listener, epoch);
                                else listener.onStatus("Sign-in was interrupted. Please try again.");
                            });
                        }
                        // Runs on the main thread and reports directly, because there is no
                        // network step left.
                        public void onError(GetCredentialException error) {
                            Log.w(TAG, "credential_manager_failed");
                            listener.onStatus(describeCredentialError(error));
                        }
                    });
        } catch (RuntimeException fault) {
            Log.e(TAG, "credential_manager_launch_failed");
            listener.onStatus("Google sign-in could not open on this phone. Update Google Play services and try again.");
        }
    }

    /**
     * The specific subclasses are checked first. Any other error is sorted by its message text,
     * and an error with a null message falls through to the generic message.
     */
    private static String describeCredentialError(GetCredentialException error) {
        if (error instanceof GetCredentialCancellationException) {
            return "Google sign-in was cancelled.";
        }
        if (error instanceof GetCredentialInterruptedException) {
            return "Sign-in was interrupted. Please try again.";
        }
        if (error instanceof NoCredentialException) {
            return "No Google account was available. Add one in Android settings, then try again.";
        }
        String details = error.getMessage();
        if (details != null && details.toLowerCase(Locale.US).contains("failed to launch")) {
            return "Google sign-in UI could not open. Update Google Play services, then try again.";
        }
        // The bracketed codes in these messages tell apart which branch failed when a user reports
        // the text.
        return "Google did not finish verifying this app after account selection. Please try again. [GOOGLE_CREDENTIAL]";
    }

    private static void finish(Context context, Credential credential, String nonce,
                               Listener listener, long epoch) {
        try {
            GoogleIdTokenCredential identity;
            // The Google credential can arrive as its own class or as a CustomCredential tagged
            // with the Google ID token type. createFrom rebuilds it from that credential's data
            // bundle.
            if (credential instanceof GoogleIdTokenCredential) {
                identity = (GoogleIdTokenCredential) credential;
            } else if (credential instanceof CustomCredential
                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                identity = GoogleIdTokenCredential.createFrom(credential.getData());
            } else {
                listener.onStatus("Google did not return a sign-in token.");
                return;
            }

            String idToken = identity.getIdToken();
            if (idToken == null || idToken.isEmpty()) {
                listener.onStatus("Google did not return a sign-in token.");
                return;
            }

            JSONObject request = new JSONObject();
            request.put("provider", "google");
            request.put("id_token", idToken);
            request.put("nonce", nonce);
            JSONObject response = post("/auth/v1/token?grant_type=id_token", request.toString(), null);
            // Any error or msg field counts as a rejection, and so does a missing access_token. A
            // reply read from an empty error stream becomes "{}" and fails this test.
            if (response.has("error") || response.has("msg") || !response.has("access_token")) {
                // The reason is taken from error_description first, then msg, then error, and is
                // "" if none are present.
                String reason = response.optString("error_description", response.optString("msg", response.optString("error", "")));
                Log.w(TAG, "google_id_token_rejected");
                if (reason.toLowerCase(Locale.US).contains("nonce")) {
                    listener.onStatus("The sign-in check expired or did not match. Open Google sign-in again. [GOOGLE_NONCE]");
                } else {
                    listener.onStatus("Google returned an account, but MIVADOR could not verify it. Please try again. [GOOGLE_EXCHANGE]");
                }
                return;
            }

            String accessToken = response.getString("access_token");
            // A missing user object or id makes getJSONObject or getString throw, which ends in
            // the generic catch below.
            JSONObject user = response.getJSONObject("user");
            String id = user.getString("id");
            // If the server omits email, the Google credential's id is used in its place, or "" if
            // that is null.
            String email = user.optString("email", identity.getId() == null ? "" : identity.getId());
            JSONObject metadata = user.optJSONObject("user_metadata");
            String name = metadata == null ? "" : metadata.optString("full_name", metadata.optString("name", ""));
            String photo = metadata == null ? "" : metadata.optString("avatar_url", metadata.optString("picture", ""));
            // The name falls back from server metadata, to the Google display name, to the e-mail.
            // That last case is why personName later tries to replace a name that looks like an
            // e-mail.
            if (name.isEmpty() && identity.getDisplayName() != null) name = identity.getDisplayName();
            if (name.isEmpty()) name = email;
            // A second epoch check is made after the network exchange, so a sign-out requested
            // during the request is not followed by saving new tokens.
            if (epoch != sessionEpoch()) {
                listener.onStatus("Sign-in was interrupted. Please try again.");
                return;
            }
            try {
                save(context, accessToken, response.optString("refresh_token"), id, name, email, photo);
            } catch (Exception storageFault) {
                Log.e(TAG, "sign_in_session_save_failed");
                listener.onStatus("Your account was verified, but MIVADOR could not save the sign-in on this phone. [GOOGLE_STORAGE]");
                return;
            }
            // The following "Signed in." status is dropped by the once guard in start, so it only
            // reaches a listener that has no guard.
            listener.onSignedIn(name, email);
            listener.onStatus("Signed in.");
        } catch (IOException connection) {
            Log.w(TAG, "sign_in_connection_failed");
            listener.onStatus("The connection to Google sign-in was interrupted. Check your connection and try again.");
        } catch (Exception fault) {
            Log.e(TAG, "sign_in_finish_failed");
            listener.onStatus("Sign-in could not finish. Please try again.");
        }
    }

    /**
     * Uploads bytes to the companion storage bucket on the calling thread and returns the HTTP
     * status without reading the body. Callers must judge success from the status, while a
     * connection failure is thrown.
     */
    public static int upload(String accessToken, String path, String contentType,
                             byte[] bytes) throws Exception {
        URL url = new URL(SUPABASE_URL + "/storage/v1/object/" + BUCKET
                + "/" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("apikey", SUPABASE_PUBLISHABLE_KEY);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("Content-Type", contentType);
        // Asks the storage server to replace an object that already exists at this path instead of
        // refusing the upload.
        connection.setRequestProperty("x-upsert", "true");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends JSON and parses the reply body whatever the status is, so callers detect failure from
     * the reply's fields. With a null accessToken, the publishable key also serves as the bearer.
     */
    private static JSONObject post(String path, String body, String accessToken) throws Exception {
        URL url = new URL(SUPABASE_URL + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("apikey", SUPABASE_PUBLISHABLE_KEY);
        connection.setRequestProperty("Authorization", "Bearer " +
                (accessToken == null ? SUPABASE_PUBLISHABLE_KEY : accessToken));
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or above reads the error stream so that error JSON can be inspected.
            // A null error stream becomes "{}" in read, and a body that is not JSON throws.
            try (InputStream stream = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream()) {
                return new JSONObject(read(stream));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stores a whole session. Writes use apply, so a failed disk write is not reported, and the
     * only errors thrown come from opening the encrypted store.
     */
    private static void save(Context context, String accessToken, String refreshToken,
                             String userId, String name, String email, String photo)
            throws Exception {
        String previousUser = preferences(context).getString("user", "");
        // An empty previous user (first sign-in or after sign-out) and the same user signing in
        // again both keep the companion data. Only a different account clears it first.
        if (!previousUser.isEmpty() && !previousUser.equals(userId)) {
            CompanionContextStore.clear(context);
        }
        preferences(context).edit()
                .putString("access", accessToken)
                .putString("refresh", refreshToken)
                .putString("user", userId)
                .putString("name", name)
                .putString("email", email)
                .putString("photo", photo)
                .apply();
    }

    /**
     * Only checks that a user id is stored, not whether its token is still valid. A store that
     * cannot be opened counts as signed out.
     */
    public static boolean hasSession(Context context) {
        try {
            return !preferences(context).getString("user", "").isEmpty();
        } catch (Exception fault) {
            return false;
        }
    }

    /**
     * Each of these readers opens the encrypted store again and returns "" on any failure, so ""
     * means either absent or unreadable.
     */
    public static String storedUser(Context context) {
        try {
            return preferences(context).getString("user", "");
        } catch (Exception fault) {
            return "";
        }
    }

    public static String storedName(Context context) {
        try {
            return preferences(context).getString("name", "");
        } catch (Exception fault) {
            return "";
        }
    }

    public static String storedEmail(Context context) {
        try {
            return preferences(context).getString("email", "");
        } catch (Exception fault) {
            return "";
        }
    }

    public static String storedPhoto(Context context) {
        try {
            return preferences(context).getString("photo", "");
        } catch (Exception fault) {
            return "";
        }
    }

    /**
     * The stored token may be expired. Network callers use fresh instead.
     */
    public static String storedAccess(Context context) {
        try {
            return preferences(context).getString("access", "");
        } catch (Exception fault) {
            return "";
        }
    }

    public static String storedRefresh(Context context) {
        try {
            return preferences(context).getString("refresh", "");
        } catch (Exception fault) {
            return "";
        }
    }

    public interface AccountReady {
        void onReady(String name, String email, String photo, String accessToken, String refreshToken);
    }

    /**
     * The status is "success" or "error", and the reason is a short code such as account_updated
     * or sign_in_required.
     */
    public interface AccountAction {
        void onResult(String status, String reason);
    }

    /**
     * Runs on the worker, and the callback also arrives on the worker, not the main thread. The
     * token is refreshed before the profile fields are read.
     */
    public static void prepare(Context context, AccountReady ready) {
        EXECUTOR.execute(() -> {
            // This is "" when no valid token can be obtained, and onReady is still called with
            // that empty bearer.
            String bearer = fresh(context);
            String email = storedEmail(context);
            ready.onReady(personName(context, bearer, email), email,
                    storedPhoto(context), bearer, storedRefresh(context));
        });
    }

    /**
     * For example, a stored name equal to the stored e-mail fails isPerson. If the token's
     * metadata has full_name "Ann", then "Ann" is written over the stored name and returned.
     */
    private static String personName(Context context, String bearer, String email) {
        String name = storedName(context);
        if (isPerson(name, email)) return name;
        // The stored name may be an e-mail address. Fall back to the name
        // carried in the access token and store it in place of the old one.
        String fromToken = nameInToken(bearer);
        if (isPerson(fromToken, email)) {
            // A failed write is ignored, and the better name is still returned for this call.
            try { preferences(context).edit().putString("name", fromToken).apply(); }
            catch (Exception fault) { }
            return fromToken;
        }
        return name == null ? "" : name;
    }

    /** A display name, as opposed to an e-mail address stored in its place. */
    private static boolean isPerson(String candidate, String email) {
        // Rejects a blank value, any value containing '@', and a value equal to the e-mail
        // ignoring case. A null e-mail skips that last test.
        if (candidate == null || candidate.trim().isEmpty()) return false;
        if (candidate.contains("@")) return false;
        return email == null || !candidate.equalsIgnoreCase(email);
    }

    /** The profile name in the access token's payload, read without checking its signature. */
    private static String nameInToken(String bearer) {
        if (bearer == null || bearer.isEmpty()) return "";
        try {
            // The payload is the second dot-separated segment, in base64url without padding. A
            // value with fewer than two segments has none.
            String[] parts = bearer.split("\\.");
            if (parts.length < 2) return "";
            String json = new String(Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
            JSONObject payload = new JSONObject(json);
            JSONObject metadata = payload.optJSONObject("user_metadata");
            if (metadata != null) {
                // Precedence is user_metadata.full_name, then user_metadata.name, then the
                // top-level name claim.
                String fullName = metadata.optString("full_name", metadata.optString("name", ""));
                if (!fullName.isEmpty()) return fullName;
            }
            return payload.optString("name", "");
        } catch (Exception fault) {
            return "";
        }
    }

    /**
     * Returns the stored token while it is more than two minutes from expiry. Otherwise it uses
     * the refresh grant, and any failure returns "" without clearing the stored session. It only
     * runs on the single worker, so two refreshes never use the same refresh token at once.
     */
    private static String fresh(Context context) {
        String access = storedAccess(context);
        if (!expiring(access)) return access;
        try {
            String refresh = preferences(context).getString("refresh", "");
            if (refresh.isEmpty()) return "";
            JSONObject response = post("/auth/v1/token?grant_type=refresh_token",
                    new JSONObject().put("refresh_token", refresh).toString(), null);
            if (!response.has("access_token")) return "";
            String next = response.getString("access_token");
            // The old refresh token is kept if the server sends no new one. The same user id is
            // passed in, so save does not clear companion data.
            save(context, next, response.optString("refresh_token", refresh),
                    preferences(context).getString("user", ""), storedName(context),
                    storedEmail(context), storedPhoto(context));
            return next;
        } catch (Exception fault) {
            return "";
        }
    }

    /**
     * For example, exp 1000 with now at 900 gives 1000 < 1020, which is true, so the token is
     * refreshed. A missing exp reads as 0, and an unparsable token counts as expiring.
     */
    private static boolean expiring(String token) {
        if (token == null || token.isEmpty()) return true;
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) return true;
            String json = new String(Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
            long expires = new JSONObject(json).optLong("exp", 0);
            long now = System.currentTimeMillis() / 1000;
            return expires < now + 120;
        } catch (Exception fault) {
            return true;
        }
    }

    /**
     * Blocks the caller until the worker has run the query. When already on the worker, it runs
     * inline, because submitting and waiting there would make the single thread wait on itself
     * forever.
     */
    public static String readOwnQuota(Context context) {
        if (Thread.currentThread() == sessionThread) return readOwnQuotaSerial(context);
        try {
            return EXECUTOR.submit(() -> readOwnQuotaSerial(context)).get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return "";
        } catch (Exception fault) {
            return "";
        }
    }

    /**
     * Returns the quota JSON when the reply has total. It returns {"signedIn":true} when a user is
     * stored but the token or quota is unavailable, and "" when no one is signed in.
     */
    private static String readOwnQuotaSerial(Context context) {
        // Read before fresh, so a failed refresh still reports the account as signed in.
        boolean signedIn = hasSession(context);
        try {
            String bearer = fresh(context);
            if (bearer == null || bearer.isEmpty()) return signedIn ? "{\"signedIn\":true}" : "";
            JSONObject result = post("/rest/v1/rpc/read_own_mivador_mobile_token_quota", "{}", bearer);
            return result.has("total") ? result.toString() : "{\"signedIn\":true}";
        } catch (Exception fault) {
            return signedIn ? "{\"signedIn\":true}" : "";
        }
    }

    /**
     * Gives back the trimmed name, or null if the name is unusable. codePointAt joins a valid
     * surrogate pair into one code point, so only unpaired surrogates hit the range test, and
     * paired characters such as emoji pass.
     */
    static String profileName(String value) {
        if (value == null || value.length() > 1024) return null;
        for (int offset = 0; offset < value.length();) {
            int code = value.codePointAt(offset);
            if (Character.isISOControl(code) || code == '@'
                    || (code >= Character.MIN_SURROGATE && code <= Character.MAX_SURROGATE)) return null;
            offset += Character.charCount(code);
        }
        int start = 0;
        int end = value.length();
        // Trims leading and trailing spaces a whole code point at a time. For example, "  Ann  "
        // becomes "Ann", while "   " trims to length 0 and is rejected by the count check.
        while (start < end && profileSpace(value.codePointAt(start))) {
            start += Character.charCount(value.codePointAt(start));
        }
        while (end > start && profileSpace(value.codePointBefore(end))) {
            end -= Character.charCount(value.codePointBefore(end));
        }
        String clean = value.substring(start, end);
        int count = clean.codePointCount(0, clean.length());
        // The 80 limit counts code points, not chars, so a pair of surrogates counts as one.
        return count < 1 || count > 80 ? null : clean;
    }

    private static boolean profileSpace(int code) {
        // isWhitespace leaves out no-break spaces, which isSpaceChar covers, so the two together
        // trim both kinds.
        return Character.isWhitespace(code) || Character.isSpaceChar(code);
    }

    /**
     * The name is checked and the epoch captured on the calling thread, before queuing. The result
     * callback arrives on the worker.
     */
    public static void editProfile(Context context, String name, AccountAction action) {
        Context app = context.getApplicationContext();
        String clean = profileName(name);
        long epoch = sessionEpoch();
        EXECUTOR.execute(() -> {
            if (epoch != sessionEpoch()) {
                action.onResult("error", "account_unavailable");
                return;
            }
            // An invalid name is reported with the same account_unavailable reason as a server
            // failure.
            if (clean == null) {
                action.onResult("error", "account_unavailable");
                return;
            }
            if (!hasSession(app)) {
                action.onResult("error", "sign_in_required");
                return;
            }
            try {
                String bearer = fresh(app);
                if (bearer.isEmpty()) {
                    action.onResult("error", "sign_in_required");
                    return;
                }
                JSONObject request = new JSONObject();
                request.put("data", new JSONObject().put("full_name", clean));
                // authenticatedRequest throws on any non-2xx status, which lands in the catch as
                // account_unavailable.
                JSONObject response = authenticatedRequest("PUT", "/auth/v1/user", request.toString(), bearer);
                String user = response.optString("id", "");
                JSONObject metadata = response.optJSONObject("user_metadata");
                Object saved = metadata == null ? null : metadata.opt("full_name");
                // The update is accepted only if the reply names the stored user, has no error
                // fields, and returns a full_name that itself passes profileName, and if no
                // sign-out happened meanwhile.
                if (!AnswerPlayback.validId(user) || !user.equals(storedUser(app))
                        || response.has("error") || response.has("msg")
                        || !(saved instanceof String) || profileName((String) saved) == null
                        || epoch != sessionEpoch()) throw new IOException();
                // The server's value is stored, not the local one. commit is synchronous, so a
                // failed write becomes an error result.
                if (!preferences(app).edit().putString("name", (String) saved).commit()) throw new IOException();
                action.onResult("success", "account_updated");
            } catch (Exception fault) {
                action.onResult("error", "account_unavailable");
            }
        });
    }

    public static void signOut(Context context, AccountAction action) {
        Context app = context.getApplicationContext();
        // Raised at once on the calling thread, so sign-in and profile tasks already queued see
        // the change before this task runs.
        SESSION_EPOCH.incrementAndGet();
        EXECUTOR.execute(() -> {
            String result = "success", reason = "account_signed_out";
            boolean cleared = false;
            try {
                // May refresh the token just to log out. A failed refresh or logout request still
                // falls through to the local clear.
                String bearer = fresh(app);
                if (!bearer.isEmpty()) {
                    authenticatedRequest("POST", "/auth/v1/logout?scope=local", "{}", bearer);
                }
            } catch (Exception fault) {
                /* The local session is cleared below either way. */
            } finally {
                try {
                    cleared = preferences(app).edit().clear().commit();
                } catch (Exception fault) {
                    // If the encrypted wrapper cannot be opened, the plain preferences file of the
                    // same name is cleared directly.
                    try {
                        cleared = app.getSharedPreferences("mivador.mobile.session", Context.MODE_PRIVATE)
                            .edit().clear().commit();
                    } catch (Exception ignored) { }
                }
                // Runs whether or not the preferences were cleared, and the result then reports
                // only the preference clear.
                CompanionContextStore.clear(app);
                if (!cleared) {
                    result = "error";
                    reason = "account_unavailable";
                }
                action.onResult(result, reason);
            }
        });
    }

    private static JSONObject authenticatedRequest(String method, String path, String body, String bearer)
            throws Exception {
        URL url = new URL(SUPABASE_URL + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        // A redirect is returned as a 3xx status, which then fails the 2xx check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("apikey", SUPABASE_PUBLISHABLE_KEY);
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("account_unavailable");
            // POST replies are not read. Callers get an empty object, and only the status matters.
            if ("POST".equals(method)) return new JSONObject();
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(read(input));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Builds the master key and the encrypted store on every call. Errors are thrown to the
     * caller, and each caller chooses its own fallback.
     */
    private static SharedPreferences preferences(Context context) throws Exception {
        MasterKey key = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        return EncryptedSharedPreferences.create(
                context,
                "mivador.mobile.session",
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    private static String read(InputStream input) throws Exception {
        if (input == null) return "{}";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Turns 32 random bytes into 43 base64url characters without padding or line breaks.
     */
    private static String rawNonce() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Gives 64 lowercase hex characters. "%02x" on a negative byte prints its two's-complement
     * form, so -1 becomes "ff". SHA-256 is always present, so the checked exception is wrapped as
     * unchecked.
     */
    private static String sha256Hex(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(hash.length * 2);
            for (byte item : hash) output.append(String.format("%02x", item));
            return output.toString();
        } catch (Exception fault) {
            throw new IllegalStateException(fault);
        }
    }
}
