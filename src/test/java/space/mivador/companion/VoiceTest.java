/*
 * Job 10, voice, through Host.hear on a started companion: greetings, plain questions, capture
 * requests, follow-ups, the board offer after a multiple-choice answer; then the wording rules the
 * ear rests on: the wake word and its mishearings, misses and the one-time hint, follow-up wording,
 * and the yes / no answers to the board offer.
 */
package space.mivador.companion;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Each test starts from a signed-in user, a solid-colour 360 by 640 screen and a running
 * companion, so voice reaches the ear of an active service.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends Rig {
    /**
     * The line spoken after the first recognizer failure in a row.
     */
    static final String HINT = "I didn't catch that. Say Mivador and ask me again.";
    Bitmap screen = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
    CaptureService s;

    @Before public void on() {
        signIn("asha@example.com", "Asha Rao");
        screen.eraseColor(0xff3366cc);
        // Set before the companion starts, so capture displays mirror this picture from their
        // first frame.
        Host.screen(screen);
        s = startCompanion();
    }

    /** Waits for the next spoken line and returns it. */
    String spoken() throws Exception {
        // Waits for at least one recorded /api/speak request and returns the input text of the
        // first one.
        until(() -> count("/api/speak") > 0);
        return sent("/api/speak").get(0).getString("input");
    }

    /** A miss: the strike count reaches strikes, and nothing is asked or said. */
    void miss(int strikes) {
        // Waits for the strikes field to reach the given count, then idles half a second so a late
        // chat, see or speak request would still be counted.
        until(() -> (int) f("strikes") == strikes);
        idle(500);
        assertEquals(0, count("/api/chat") + count("/api/see") + count("/api/speak"));
    }

    @Test public void voice() throws Exception {
        say("Mivador hello");
        // A greeting is answered with its own word, without any screen or chat request.
        assertEquals("hello", spoken());
        assertEquals(0, count("/api/see") + count("/api/chat"));
        say("Mivador what is photosynthesis");
        until(() -> count("/api/chat") == 1);
        // A plain question goes to /api/chat with the name stripped from its content.
        assertEquals("what is photosynthesis", sent("/api/chat").get(0).getJSONArray("messages").getJSONObject(0).getString("content"));
        spoken();
        say("Mivador solve question 2");
        until(() -> count("/api/see") == 1);
        JSONObject see = sent("/api/see").get(0);
        assertEquals("solve question 2", see.getString("question"));
        // A request naming a question goes to /api/see as version 3 with detail off and no
        // context.
        assertEquals(3, see.getInt("responseVersion"));
        assertFalse(see.getBoolean("detail"));
        assertFalse(see.has("context"));
        spoken();
        say("why is that correct");
        until(() -> count("/api/see") == 1);
        see = sent("/api/see").get(0);
        assertEquals("why is that correct", see.getString("question"));
        // Said without the name, this follow-up is still taken, and it carries the previous
        // question as context.
        assertEquals("solve question 2", see.getJSONObject("context").getString("question"));
        spoken();
        say("Mivador which option is correct");
        assertTrue(spoken().endsWith("Want me to explain this on a board?"));
        assertNull(f("board"));
        say("Yes!");
        // Yes opens the board from the answer already held, with no new request.
        until(() -> f("board") != null);
        assertEquals(0, count("/api/see") + count("/api/chat"));
    }

    @Test public void wakeWordAndMisses() throws Exception {
        say("Mivador");
        // The name alone arms the ear, so the next utterance needs no name.
        until(() -> (boolean) f("armed") && (boolean) f("earOpen"));
        Host.hear("what is 7 + 5");
        assertEquals("7 + 5 = 12.", spoken());
        // "Zexta" and "jexta" are taken as the name, while "zesta" below counts as a miss.
        say("Zexta what is 2 + 2");
        assertEquals("2 + 2 = 4.", spoken());
        say("jexta what is 3 + 3");
        assertEquals("3 + 3 = 6.", spoken());
        // Words heard, then the recognizer fails: the hint on the first failure in a row only.
        say("Mivador");
        until(() -> (boolean) f("armed") && (boolean) f("earOpen"));
        fail();
        assertEquals(HINT, spoken());
        say("zesta what is 4 + 4");
        miss(2);
        int session = f("sessionId");
        say("");
        // An empty utterance moves on to a new recognizer session, so the next failure is no
        // longer the first in a row and gives a strike instead of the hint.
        until(() -> (int) f("sessionId") > session);
        fail();
        miss(3);
        say("what is 5 + 5");
        miss(4);
    }

    /** The recognizer's current session hears words after the name, then ends in an error. */
    void fail() {
        ShadowSpeechRecognizer ear = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle partial = new Bundle();
        // Words after the name come first, so the error follows something heard, not silence.
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Mivador explain")));
        ear.triggerOnPartialResults(partial);
        ear.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    }

    @Test public void followUpWording() throws Exception {
        say("Mivador why is that correct");
        assertEquals("I don't have that screen anymore. Capture the question again and I'll explain it.", spoken());
        assertEquals(0, count("/api/see"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        screen.compress(Bitmap.CompressFormat.JPEG, 64, jpeg);
        // Saves a question, its answer and the screen as NO_WRAP base64 JPEG at quality 64, giving
        // the next follow-up a context to send.
        CompanionContextStore.save(app, MobileSignIn.storedUser(app), "what is 6 x 7", "6 x 7 = 42.", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        say("Mivador make it simpler");
        until(() -> count("/api/see") == 1);
        assertEquals("what is 6 x 7", sent("/api/see").get(0).getJSONObject("context").getString("question"));
        spoken();
        // A why-question with the name and no follow-up wording goes to chat, not to the screen.
        say("Mivador why is the sky blue");
        until(() -> count("/api/chat") == 1);
        assertEquals(0, count("/api/see"));
        spoken();
        say("why is the sky blue");
        miss(1);
    }

    @Test public void yesNoWording() throws Exception {
        say("Mivador which option is correct");
        assertTrue(spoken().endsWith("Want me to explain this on a board?"));
        // "yes sure" is not taken as a yes to the offer.
        say("yes sure");
        miss(1);
        say("No thanks.");
        // "No thanks." withdraws the offer, so the later "yes" is a miss and no board opens.
        until(() -> !(boolean) f("offerDetail"));
        say("yes");
        miss(1);
        assertNull(f("board"));
    }
}
