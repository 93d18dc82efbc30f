/*
 * The rules the jobs rest on that need no service: reading answers (ScreenLook), wording
 * (CompanionReply), speech chunks, saved board pages and the spoken failure lines.
 */
package space.mivador.companion;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test calls the static parsers and wording rules directly and checks their results;
 * Robolectric runs them so the Android classes they touch are available.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Builds a JSONObject from alternating key and value arguments, so kv must have an even length
     * and a String at every even index; with no arguments it gives an empty object.
     */
    private static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
    /**
     * Wraps the arguments as a JSONArray in their order; a() gives the empty array the tests use
     * for empty blocks and stages.
     */
    private static JSONArray a(Object... v) { return new JSONArray(Arrays.asList(v)); }

    @Test public void version3BoardAndItsRefusals() throws Exception {
        JSONObject stage = o("step", "Read the graph");
        // The board's own answer is used rather than the envelope's "outer".
        ScreenLook look = ScreenLook.parse(o("answer", "outer", "board", o("version", 3, "answer", "Yes. Because it halves.",
                "contentBlocks", a(o("type", "markdown", "text", " **Yes** ")), "diagram", o("type", "flow_chart", "stages", a(stage)))).toString());
        // The board answer "Yes. Because it halves." gives "Yes." as the answer, yet why stays
        // empty while fullText keeps the whole text.
        assertEquals("Yes.", look.answer);
        assertEquals("", look.why);
        // The markdown text " **Yes** " comes back trimmed, with its markdown left in.
        assertEquals(List.of("**Yes**"), Arrays.asList(look.lines));
        assertEquals("Yes. Because it halves.", look.fullText);
        // A flow_chart diagram becomes a figure whose stages are maps, here read by the key
        // "step".
        assertEquals("Read the graph", look.figure.stages.get(0).get("step"));
        assertFalse(look.diagramUnavailable);
        // No answer: the blocks are joined into it.
        look = ScreenLook.parse(o("board", o("version", 3, "contentBlocks", a(o("type", "markdown", "text", "One."), o("type", "markdown", "text", "Two.")))).toString());
        // Two markdown blocks are joined with one blank line between them.
        assertEquals("One.\n\nTwo.", look.fullText);
        // One block that is not markdown rejects the board; the envelope's answer is read instead.
        look = ScreenLook.parse(o("answer", "ANSWER: 7", "board", o("version", 3, "answer", "x", "contentBlocks", a(o("type", "html", "text", "x")))).toString());
        // "ANSWER: 7" is read as a plain-text section, so only "7" is kept and fullText stays
        // empty.
        assertEquals("7", look.answer);
        assertEquals("", look.fullText);
        // A spec of the wrong version, an unknown diagram and a failed status each raise the flag;
        // a diagram of type none does not.
        assertTrue(ScreenLook.parse(o("board", o("version", 3, "answer", "A", "visualSpec", o("version", 2, "type", "plot"))).toString()).diagramUnavailable);
        // A visualSpec of version 1 keeps the flag down and is kept as text that still holds its
        // type.
        look = ScreenLook.parse(o("board", o("version", 3, "answer", "A", "visualSpec", o("version", 1, "type", "plot"))).toString());
        assertFalse(look.diagramUnavailable);
        assertTrue(look.visualSpec.contains("plot"));
        assertTrue(ScreenLook.parse(o("board", o("version", 3, "answer", "A", "diagram", o("type", "venn", "stages", a(stage)))).toString()).diagramUnavailable);
        assertTrue(ScreenLook.parse(o("board", o("version", 3, "answer", "A", "diagramStatus", "failed")).toString()).diagramUnavailable);
        assertFalse(ScreenLook.parse(o("board", o("version", 3, "answer", "A", "diagram", o("type", "none", "stages", a()))).toString()).diagramUnavailable);
    }

    @Test public void version2BoardAndItsRefusals() throws Exception {
        // An inline PNG data URL used as the attachment.
        String png = "data:image/png;base64,iVBORw0KGgo=";
        ScreenLook look = ScreenLook.parse(o("answer", "B", "board", o("version", 2, "spoken", "Option B.", "reason", "It halves.", "diagramStatus", "failed",
                "blocks", a(o("type", "answer", "text", "B"), o("type", "text", "text", " ")), "attachment", o("url", png),
                "diagram", o("type", "flow_chart", "stages", a(o("step", "Halve"))))).toString());
        // The board's spoken text wins over the envelope answer "B", and reason becomes why.
        assertEquals("Option B.", look.answer);
        assertEquals("It halves.", look.why);
        // The text block holding only a space is dropped, leaving just the answer block's text.
        assertEquals(List.of("B"), Arrays.asList(look.lines));
        assertEquals(png, look.visual);
        // A figure that reads clears the failed status.
        assertFalse(look.diagramUnavailable);
        // An https attachment URL is not taken as the visual, so visual is empty.
        assertEquals("", ScreenLook.parse(o("board", o("version", 2, "blocks", a(), "attachment", o("url", "https://x/y.png"))).toString()).visual);
        // A block of another kind, or a bad diagram key, rejects the board.
        assertEquals("fallback", ScreenLook.parse(o("answer", "fallback", "board", o("version", 2, "blocks", a(o("type", "quiz", "text", "x")))).toString()).answer);
        // The stage key "Bad Key" is enough to make the answer come from the envelope.
        assertEquals("fallback", ScreenLook.parse(o("answer", "fallback", "board", o("version", 2, "blocks", a(),
                "diagram", o("type", "flow_chart", "stages", a(o("Bad Key", "x"))))).toString()).answer);
    }

    @Test public void plainTextSections() {
        // Covers continuation lines, a WHY cut to its first sentence, a LINES item that looks like
        // a header, and a diagram with two stages split by "---".
        ScreenLook look = ScreenLook.parse("ANSWER: 42\nso it is\nWHY: It doubles. Then more\nLINES:\n- one\nANSWER: kept\nDIAGRAM: Flow Chart\nstep: a\nnote: b:c\n---\nstep: d");
        // The line after ANSWER is joined on with a space: "42" and "so it is" give "42 so it is".
        assertEquals("42 so it is", look.answer);
        assertEquals("It doubles.", look.why);
        // Inside LINES the leading "- " is stripped, and a later "ANSWER: kept" stays a line
        // instead of starting a new answer.
        assertEquals(List.of("one", "ANSWER: kept"), Arrays.asList(look.lines));
        assertEquals(2, look.figure.stages.size());
        // A stage line is split at its first colon only, so "note: b:c" keeps "b:c" as the value.
        assertEquals("b:c", look.figure.stages.get(0).get("note"));
        assertTrue(ScreenLook.parse("ANSWER: x\nDIAGRAM: Venn\nk: v").diagramUnavailable);
        // With no headers, the first sentence is the answer, the second is why, and each text line
        // is kept whole as a line.
        look = ScreenLook.parse("First one. Second one. Third.\nNext line");
        assertEquals("First one.", look.answer);
        assertEquals("Second one.", look.why);
        assertEquals(List.of("First one. Second one. Third.", "Next line"), Arrays.asList(look.lines));
    }

    @Test public void digitsRewriteSpokenMath() {
        // Number words become digits ("three hundred and forty-two" gives 342), math words become
        // symbols (factorial !, times ×, squared ², cubed ³, square root of √), "over" gives a
        // bare slash, "sixes" gives "6s", a capitalised "Ten Digits" becomes "10 digits" while
        // "ten of them" stays, and null stays null.
        assertArrayEquals(new String[] {"342 ways", "5! × 3", "7 / 2 = 3/4", "2² and 3³ and √16", "ten of them has 10 digits", "6s", null},
                ScreenLook.digits(new String[] {"three hundred and forty-two ways", "five factorial times 3", "seven divided by two equals 3 over 4",
                        "2 squared and 3 cubed and square root of 16", "ten of them has Ten Digits", "sixes", null}));
    }

    @Test public void wordingOfRequests() {
        assertTrue(CompanionReply.study("solve question 3"));
        assertTrue(CompanionReply.study("question 4 please"));
        assertFalse(CompanionReply.study("the third one"));
        // Indexes are zero-based: "fourteen" gives 13, the ordinal "seventeenth" gives 16, "mcq 7"
        // gives 6, and 25 gives -1.
        assertEquals(13, CompanionReply.questionIndex("question fourteen"));
        assertEquals(16, CompanionReply.questionIndex("the seventeenth"));
        assertEquals(6, CompanionReply.questionIndex("mcq 7"));
        assertEquals(-1, CompanionReply.questionIndex("question 25"));
        // A bare greeting comes back lower-cased with spaces and "!!" trimmed, while "hi there"
        // gives "".
        assertEquals("hello", CompanionReply.greeting(" Hello!! "));
        assertEquals("", CompanionReply.greeting("hi there"));
        assertTrue(CompanionReply.multipleChoice("Which option is right"));
        assertTrue(CompanionReply.multipleChoice("this m.c.q"));
        // "emcee" sounds like mcq but does not count.
        assertFalse(CompanionReply.multipleChoice("emcee"));
        assertTrue(CompanionReply.board("explain it step by step"));
        assertTrue(CompanionReply.board("write it on your board"));
        assertFalse(CompanionReply.board("the board game"));
        // hear turns one utterance into a reply carrying capture, board, the question index and a
        // mood.
        CompanionReply reply = CompanionReply.hear("What is on my screen");
        assertTrue(reply.capture); assertFalse(reply.board); assertEquals(-1, reply.question); assertEquals("listening", reply.mood);
        reply = CompanionReply.hear("solve the second question in detail");
        assertTrue(reply.board); assertEquals(1, reply.question);
        reply = CompanionReply.hear("tell me a joke");
        assertFalse(reply.capture); assertEquals("asking", reply.mood);
    }

    @Test public void speechChunks() {
        // A limit of 1 is refused, and null text gives an empty list.
        assertThrows(IllegalArgumentException.class, () -> SpeechChunks.split("x", 1));
        assertEquals(List.of(), SpeechChunks.split(null, 10));
        // The cut falls after the sentence "One two." (8 characters), and the rest (19) fits
        // within 20.
        assertEquals(List.of("One two.", "Three four five six"), SpeechChunks.split("One two. Three four five six", 20));
        // Without a sentence end the cut falls at a space: "aaaa bbbb" is 9 characters and adding
        // " cccc" would pass 10.
        assertEquals(List.of("aaaa bbbb", "cccc"), SpeechChunks.split("aaaa bbbb cccc", 10));
        // A single word longer than the limit is cut hard at 10 characters.
        assertEquals(List.of("abcdefghij", "klm"), SpeechChunks.split("abcdefghijklm", 10));
    }

    @Test public void savedPagesCountWhatTheyHold() {
        assertEquals(1, new BoardSavePages("Why?", new String[] {"Because."}, null).count());
        String[] lines = new String[60];
        // Each line is the sentence three times over, which the test expects to push sixty lines
        // past one page.
        Arrays.fill(lines, "A long answer line that wraps across the width of the page more than once. ".repeat(3));
        assertTrue(new BoardSavePages("Why?", lines, null).count() > 1);
    }

    @Test public void failureLines() {
        String[][] cases = {{"401", "sign in again"}, {"api:sign_in_required", "sign in again"}, {"api:tokens_exhausted", "last page"},
                {"http:429", "desk is full"}, {"api:provider_busy", "desk is full"}, {"stream-incomplete", "wandered off"},
                {"connect", "get the reply across"}, {"stream-invalid", "couldn't read"}, {"timeout", "went quiet"}, {"http:500", "lost the thread"}};
        // Only a fragment of each line is pinned, and the code is the assertion message, so a
        // failing case names itself.
        for (String[] c : cases) assertTrue(c[0], CaptureService.failureLine(c[0]).contains(c[1]));
    }
}
