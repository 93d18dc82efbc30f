/*
 * Holds at most one question and screenshot pair, copying the bytes in and out so callers never
 * share the stored array.
 */
package space.mivador.companion;

import java.util.Arrays;

final class ConversationState {
    private String question;
    private byte[] image;

    void remember(String question, byte[] image) {
        if (question == null || question.trim().isEmpty() || image == null || image.length == 0)
            throw new IllegalArgumentException("Question and screenshot required");
        // Zero-fills any previous screenshot before the new pair is stored.
        clear();
        this.question = question.trim();
        this.image = image.clone();
    }

    boolean hasContext() { return image != null; }
    String question() { return question; }
    byte[] image() { return image == null ? null : image.clone(); }
    // Overwrites the screenshot bytes before dropping them.
    void clear() {
        if (image != null) Arrays.fill(image, (byte) 0);
        image = null;
        question = null;
    }
}
