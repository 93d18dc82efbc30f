/*
 * Classifies a spoken or typed request into a CompanionReply. The reply says whether to capture
 * the screen, whether a detailed board explanation was asked for, and which question number was
 * named, if any. hear is the entry point and runs study, board and questionIndex on lowercased
 * text; multipleChoice and greeting are standalone keyword tests.
 */
package space.mivador.companion;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CompanionReply {
    /**
     * SHORT[i] and STEPS[i] cover the same problem: a one-line answer and a three-step
     * walkthrough.
     */
    static final String[] SHORT = {
            "x equals 4. Subtract 6 from both sides, then divide by 2.",
            "Option three is the correct answer. Only one of the four outcomes is two heads.",
            "Sunlight is the energy plants use to make sugars."
    };
    static final String[][] STEPS = {
            {"We want x by itself. First subtract 6 from both sides, so the equation stays balanced.",
                    "That leaves 2x = 8. Divide both sides by 2. The result is x = 4.",
                    "Check it: 2 times 4 plus 6 equals 14. So x = 4 is correct."},
            {"The four equally likely outcomes are heads-heads, heads-tails, tails-heads, and tails-tails.",
                    "Only heads-heads gives two heads. That is one successful outcome out of four.",
                    "The probability is one quarter. Option three is the correct answer."},
            {"Plants use light energy in photosynthesis to make sugars from carbon dioxide and water.",
                    "Those sugars store energy and provide building material for growth.",
                    "Sunlight is the energy source, not the food itself. The plant makes its own sugars."}
    };

    /**
     * question is a zero-based index or -1; hear always leaves spoken empty, and mood is
     * "listening" when capture is true and "asking" otherwise.
     */
    final boolean capture, board; final String mood, spoken; final int question;
    private CompanionReply(boolean capture, int question, boolean board, String spoken, String mood) {
        this.capture = capture; this.question = question; this.board = board; this.spoken = spoken; this.mood = mood;
    }

    /**
     * True for any wording that asks to capture, solve or explain; "solve question 3" matches on
     * "solve" alone. The last clause needs both a number and the word question or query, so "the
     * third one" on its own is false.
     */
    static boolean study(String s) {
        String t = s == null ? "" : s.toLowerCase(Locale.US);
        return board(t) || t.contains("screenshot") || t.contains("screen shot") || t.contains("take a screen") || t.contains("capture the screen")
                || t.contains("explain") || t.contains("analyze") || t.contains("analyse")
                || t.contains("solution") || t.contains("solve") || t.contains("detail") || t.contains("whiteboard") || t.contains("white board")
                || multipleChoice(t) || t.contains("answer") || t.matches("(?s).*\\b(?:calculate|equation|proof|prove)\\b.*")
                || (questionIndex(t) >= 0 && (t.contains("question") || t.contains("query")));
    }

    // Zero-based question number; longer words are checked first so "seventeenth" wins over "seventh".
    static int questionIndex(String s) {
        String[] ordinals = {"twentieth", "nineteenth", "eighteenth", "seventeenth", "sixteenth", "fifteenth",
                "fourteenth", "thirteenth", "twelfth", "eleventh", "tenth", "ninth", "eighth", "seventh", "sixth",
                "fifth", "fourth", "third", "second", "first"};
        String[] digits = {"20th", "19th", "18th", "17th", "16th", "15th", "14th", "13th", "12th", "11th", "10th",
                "9th", "8th", "7th", "6th", "5th", "4th", "3rd", "2nd", "1st"};
        String[] words = {"twenty", "nineteen", "eighteen", "seventeen", "sixteen", "fifteen", "fourteen",
                "thirteen", "twelve", "eleven", "ten", "nine", "eight", "seven", "six", "five", "four", "three",
                "two", "one"};
        // Input must already be lowercase and non-null. The words list uses the same longest-first
        // order, so "question fourteen" returns 13 before "question four" is tried.
        for (int i = 0; i < ordinals.length; i++) {
            int number = 19 - i;
            if (s.contains(ordinals[i]) || s.contains(digits[i]) || s.contains("question " + words[i])
                    || s.contains("query " + words[i]) || s.contains("mcq " + words[i]) || s.contains("mc " + words[i]))
                return number;
        }
        // Numeric fallback: "mcq 7" matches nothing above and returns 6, while "question 25"
        // captures 25, fails the range check and gives -1.
        Matcher matcher = Pattern.compile("(?:question|query|mcq|mc)\\s*(\\d{1,2})").matcher(s);
        if (matcher.find()) {
            int number = Integer.parseInt(matcher.group(1));
            if (number >= 1 && number <= 20) return number - 1;
        }
        return -1;
    }

    static String greeting(String s) {
        // Trims, lowercases and strips trailing punctuation, so "Hello!!" becomes "hello";
        // anything but a listed greeting on its own, such as "hi there", returns "".
        String t = s == null ? "" : s.trim().toLowerCase(Locale.US).replaceFirst("[.!?,]+$", "");
        return t.matches("hi|hey|hello|namaste|नमस्ते") ? t : "";
    }

    static boolean multipleChoice(String s) {
        String t = s == null ? "" : s.toLowerCase(Locale.US);
        // Matches whole words only, so "which option is right" hits on "which option" and "m.c.q"
        // hits on the dotted form.
        return t.matches("(?s).*\\b(?:mcqs?|m\\.?\\s*c\\.?\\s*q\\.?|mc|multiple[- ]choice|(?:correct|right|which) (?:option|choice))\\b.*");
    }

    static boolean board(String s) {
        String t = s == null ? "" : s.toLowerCase(Locale.US);
        // "explain it step by step" hits the first pattern; "write it on your board" hits the
        // second, which needs one of the verbs before "on ... board".
        return t.matches("(?s).*\\b(?:whiteboard|white board|step[- ]by[- ]step|in detail|detailed|explain (?:it to )?me)\\b.*")
                || t.matches("(?s).*\\b(?:show|explain|solve|write)\\b.*\\bon (?:the |a |your )?board\\b.*");
    }

    static CompanionReply hear(String text) {
        String normalized = text == null ? "" : text.toLowerCase(Locale.US);
        boolean detail = board(normalized);
        int index = questionIndex(normalized);
        // Plain mentions of paper, screen, question or option also trigger a capture: "what is on
        // my screen" gives capture true, board false and question -1. The non-capture reply always
        // has board false.
        if (study(normalized) || normalized.contains("paper") || normalized.contains("screen")
                || normalized.contains("question") || normalized.contains("option")) {
            return new CompanionReply(true, index, detail, "", "listening");
        }
        return new CompanionReply(false, index, false, "", "asking");
    }
}
