/*
 * Keeps one encrypted record of the last question, answer and image for a single user, using
 * EncryptedSharedPreferences with an Android Keystore master key. save rejects incomplete or
 * oversized input. load returns data only for the same user name and only when it has a valid
 * shape. Every failure is swallowed, so callers see either nothing stored or null.
 */
package space.mivador.companion;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

final class CompanionContextStore {
    private static final String PREFS = "mivador.companion.context";
    /**
     * Length limits in characters, checked both on save and on load.
     */
    private static final int MAX_ANSWER = 12_000, MAX_IMAGE = 1_500_000;
    private CompanionContextStore() {}

    static void save(Context context, String user, String question, String answer, String image) {
        if (user == null || user.isEmpty() || question == null || question.trim().isEmpty()
                || answer == null || answer.trim().isEmpty() || answer.length() > MAX_ANSWER
                || image == null || image.isEmpty() || image.length() > MAX_IMAGE) return;
        try {
            // The question is cut to its first 1,600 characters while the answer is stored whole;
            // apply writes asynchronously.
            prefs(context).edit().putString("user", user).putString("question", question.substring(0, Math.min(1_600, question.length()))).putString("answer", answer).putString("image", image).apply();
        } catch (Exception ignored) {}
    }

    // Context saved for another user is wiped instead of returned.
    static Snapshot load(Context context, String user) {
        if (user == null || user.isEmpty()) return null;
        try {
            SharedPreferences prefs = prefs(context);
            // An empty store yields "" for the user, which never equals a non-empty name, so a
            // fresh store also takes this branch.
            if (!user.equals(prefs.getString("user", ""))) { prefs.edit().clear().apply(); return null; }
            String question = prefs.getString("question", ""), answer = prefs.getString("answer", ""), image = prefs.getString("image", "");
            // The image must look like Base64 with at most two '=' padding characters; save does
            // not check this, so a non-Base64 image is saved but never loads.
            if (question.isEmpty() || answer.isEmpty() || answer.length() > MAX_ANSWER || image.isEmpty()
                    || image.length() > MAX_IMAGE || !image.matches("[A-Za-z0-9+/]+={0,2}")) return null;
            return new Snapshot(question, answer, image);
        } catch (Exception ignored) { return null; }
    }

    static void clear(Context context) {
        try { prefs(context).edit().clear().apply(); } catch (Exception ignored) {}
    }

    /**
     * Builds the key and the preferences object on every call; any Keystore or file error reaches
     * the callers' catch blocks.
     */
    private static SharedPreferences prefs(Context context) throws Exception {
        MasterKey key = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        return EncryptedSharedPreferences.create(context, PREFS, key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    static final class Snapshot {
        final String question, answer, image;
        Snapshot(String question, String answer, String image) { this.question = question; this.answer = answer; this.image = image; }
    }
}
