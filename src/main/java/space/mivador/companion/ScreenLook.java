/*
 * Turns a model reply into the pieces the screen shows: a short answer, a reason, display lines or
 * blocks, an optional diagram figure, and flags for a diagram or visual that could not be used.
 * parse first tries a JSON envelope whose board has version 3 or newer or version 2, and otherwise
 * re-parses the envelope's "answer" string. Anything else is read as plain text with ANSWER:,
 * WHY:, LINES: and DIAGRAM: sections. digits is separate from parse: it rewrites spelled-out
 * numbers and math phrases as digits and symbols. The fields visual, visualSpec and fullText are
 * filled in after construction.
 */
package space.mivador.companion;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScreenLook {
    /**
     * Every pattern wraps this list in word boundaries, so "six" does not match inside "sixteen".
     * Compound numbers such as "forty-two" are only recognized after "hundred".
     */
    private static final String WORD = "zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety";
    private static final Pattern FACTORIAL = Pattern.compile("(?i)\\b(" + WORD + ")\\s+factorial\\b");
    /**
     * Group 1 is the hundreds word and group 2 is an optional tens-plus-unit or single word. For
     * "three hundred and forty-two", group 1 is "three" and group 2 is "forty-two", which hundred
     * turns into 342.
     */
    private static final Pattern HUNDRED = Pattern.compile("(?i)\\b(one|two|three|four|five|six|seven|eight|nine)\\s+hundred(?:\\s+and)?(?:\\s+((?:twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety)(?:[\\s-](?:one|two|three|four|five|six|seven|eight|nine))?|" + WORD + "))?\\b");
    private static final Pattern TIMES = Pattern.compile("(?i)\\b(" + WORD + "|\\d+)\\s+times\\s+(" + WORD + "|\\d+)\\b");
    private static final Pattern DIVIDED = Pattern.compile("(?i)\\b(" + WORD + "|\\d+)\\s+divided by\\s+(" + WORD + "|\\d+)\\b");
    /**
     * Unlike TIMES and DIVIDED, OVER, SQUARED, CUBED and ROOT only accept digit operands, so they
     * rely on the word conversions that run before them.
     */
    private static final Pattern OVER = Pattern.compile("(?i)\\b(\\d+)\\s+over\\s+(\\d+)\\b");
    private static final Pattern SQUARED = Pattern.compile("(?i)\\b(\\d+)\\s+squared\\b");
    private static final Pattern CUBED = Pattern.compile("(?i)\\b(\\d+)\\s+cubed\\b");
    private static final Pattern ROOT = Pattern.compile("(?i)\\bsquare root of\\s+(\\d+)\\b");
    private static final Pattern EQUAL = Pattern.compile("(?i)\\bis equal to\\b|\\bequals\\b");
    private static final Pattern PLURAL_DIGIT = Pattern.compile("(?i)\\b(zeros|ones|twos|threes|fours|fives|sixes|sevens|eights|nines)\\b");
    /**
     * A number word is converted only when a counting noun follows, so "ten digits" becomes "10
     * digits" but "one of them" stays as written.
     */
    private static final Pattern QUANTITY = Pattern.compile("(?i)\\b(" + WORD + ")\\s+(digits|digit|arrangements|arrangement|ways|way|permutations|permutation|numbers|number)\\b");
    final String answer, why;
    final String[] lines;
    /**
     * These three default to empty strings rather than null, and only parse ever sets them.
     */
    String visual = "";
    String visualSpec = "";
    String fullText = "";
    final NeonDiagram.Figure figure;
    /**
     * True when a diagram or visual spec was asked for or reported as failed, but no usable figure
     * or spec came out of it.
     */
    final boolean diagramUnavailable;
    private ScreenLook(String answer, String why, String[] lines, NeonDiagram.Figure figure, boolean diagramUnavailable) {
        this.answer = answer; this.why = why; this.lines = lines; this.figure = figure; this.diagramUnavailable = diagramUnavailable;
    }
    /**
     * Any exception in the JSON branches, including the size-limit throws, lands in the catch. The
     * catch retries with the envelope's "answer" string. If that also fails, the raw JSON text is
     * parsed as plain text below.
     */
    static ScreenLook parse(String raw) {
        if (raw != null && raw.trim().startsWith("{")) {
            try {
                JSONObject envelope = new JSONObject(raw), board = envelope.optJSONObject("board");
                if (board != null && board.optInt("version") >= 3) {
                    // The board's own answer wins, and the envelope's top-level answer is only a
                    // fallback.
                    String answer = board.optString("answer", envelope.optString("answer", "")).trim();
                    if (answer.length() > 24000) throw new IllegalArgumentException("answer too large");
                    ArrayList<String> blocks = new ArrayList<>();
                    JSONArray source = board.optJSONArray("contentBlocks");
                    if (source != null) {
                        if (source.length() > 40) throw new IllegalArgumentException("too many content blocks");
                        for (int i = 0; i < source.length(); i++) {
                            JSONObject block = source.getJSONObject(i);
                            String type = block.optString("type"), text = block.optString("text");
                            // One block that is not markdown, or is longer than 12000 chars,
                            // rejects the whole board through the catch.
                            if (!type.equals("markdown") || text.length() > 12000) throw new IllegalArgumentException("invalid content block");
                            if (!text.trim().isEmpty()) blocks.add(text.trim());
                        }
                    }
                    // Answer and blocks fill each other: with no answer the blocks are joined with
                    // blank lines, and with no blocks the answer is split on blank lines.
                    if (answer.isEmpty() && !blocks.isEmpty()) answer = TextUtils.join("\n\n", blocks);
                    if (answer.isEmpty()) throw new IllegalArgumentException("missing answer");
                    if (blocks.isEmpty()) for (String block : answer.split("\\n\\s*\\n")) if (!block.trim().isEmpty()) blocks.add(block.trim());
                    // Keeps only the text before the first whitespace that follows ., !, ? or ।;
                    // for example, "Yes. Because it halves." gives "Yes.".
                    String spoken = answer.split("(?<=[.!?।])\\s+", 2)[0].trim();
                    // In this branch the later checks can only set this flag to true, never clear
                    // it.
                    boolean unavailable = "failed".equals(board.optString("diagramStatus"));
                    JSONObject visualSpecJson = board.optJSONObject("visualSpec");
                    String structuredVisual = "";
                    if (visualSpecJson != null) {
                        // A spec is kept only if its serialized form is at most 12000 chars, its
                        // version is 1 and its type is in the list; otherwise visualSpec stays
                        // empty and the flag is raised.
                        if (visualSpecJson.toString().length() > 12000 || visualSpecJson.optInt("version") != 1 || !Arrays.asList("geometry", "plot", "vector", "circuit", "timeline", "network").contains(visualSpecJson.optString("type"))) {
                            unavailable = true;
                        } else structuredVisual = visualSpecJson.toString();
                    }
                    NeonDiagram.Figure figure = null;
                    JSONObject diagram = board.optJSONObject("diagram");
                    if (diagram != null) {
                        JSONArray stageValues = diagram.optJSONArray("stages");
                        ArrayList<Map<String, String>> stages = new ArrayList<>();
                        // More than 12 stages are skipped silently here, unlike version 2, so
                        // NeonDiagram.read receives an empty list.
                        if (stageValues != null && stageValues.length() <= 12) for (int i = 0; i < stageValues.length(); i++) {
                            JSONObject stageValue = stageValues.getJSONObject(i);
                            Map<String, String> stage = new LinkedHashMap<>();
                            Iterator<String> keys = stageValue.keys();
                            while (keys.hasNext()) {
                                String key = keys.next(), value = stageValue.getString(key);
                                // Keys must be lowercase identifiers of up to 32 chars, and values
                                // at most 500 chars.
                                if (!key.matches("[a-z][a-z0-9_]{0,31}") || value.length() > 500) throw new IllegalArgumentException("invalid diagram");
                                stage.put(key, value);
                            }
                            stages.add(stage);
                        }
                        if (stageValues != null) figure = NeonDiagram.read(stages, diagram.optString("type"));
                        // A diagram of type "none" never raises the flag, even though it yields no
                        // figure.
                        if (figure == null && !"none".equals(diagram.optString("type"))) unavailable = true;
                    }
                    // Version 3 carries no reason, so why is always empty on this path.
                    ScreenLook look = new ScreenLook(spoken, "", blocks.toArray(new String[0]), figure, unavailable);
                    look.fullText = answer;
                    look.visualSpec = structuredVisual;
                    return look;
                }
                if (board != null && board.optInt("version") == 2) {
                    // Version 2 uses strict getters, so a missing "blocks", "type" or "text"
                    // throws and goes to the catch.
                    JSONArray source = board.getJSONArray("blocks");
                    if (source.length() > 200) throw new IllegalArgumentException("too many blocks");
                    ArrayList<String> blocks = new ArrayList<>();
                    for (int i = 0; i < source.length(); i++) {
                        JSONObject block = source.getJSONObject(i);
                        String type = block.getString("type"), text = block.getString("text");
                        if ((!type.equals("text") && !type.equals("answer") && !type.equals("notice")) || text.length() > 12000) {
                            throw new IllegalArgumentException("invalid block");
                        }
                        if (!text.trim().isEmpty()) blocks.add(text.trim());
                    }
                    boolean unavailable = "failed".equals(board.optString("diagramStatus"));
                    NeonDiagram.Figure figure = null;
                    JSONObject diagram = board.optJSONObject("diagram");
                    if (diagram != null) {
                        String type = diagram.getString("type");
                        JSONArray values = diagram.getJSONArray("stages");
                        ArrayList<Map<String, String>> stages = new ArrayList<>();
                        if (values.length() > 12) throw new IllegalArgumentException("too many stages");
                        for (int i = 0; i < values.length(); i++) {
                            JSONObject value = values.getJSONObject(i);
                            Map<String, String> stage = new LinkedHashMap<>();
                            Iterator<String> keys = value.keys();
                            while (keys.hasNext()) {
                                String key = keys.next(), text = value.getString(key);
                                if (!key.matches("[a-z][a-z0-9_]{0,31}") || text.length() > 500) {
                                    throw new IllegalArgumentException("invalid diagram");
                                }
                                stage.put(key, text);
                            }
                            stages.add(stage);
                        }
                        figure = NeonDiagram.read(stages, type);
                        // Here the flag is reassigned, so a figure that reads successfully clears
                        // an earlier "failed" diagramStatus.
                        unavailable = figure == null && !"none".equals(type);
                    }
                    ScreenLook look = new ScreenLook(board.optString("spoken", ""), board.optString("reason", ""),
                            blocks.toArray(new String[0]), figure, unavailable);
                    JSONObject attachment = board.optJSONObject("attachment");
                    if (attachment != null) {
                        String url = attachment.optString("url");
                        // Only a base64 data URL for png, jpeg or webp of up to 6,000,000 chars is
                        // kept; anything else leaves visual empty.
                        if (url.length() <= 6_000_000 && url.matches("data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/]+={0,2}")) {
                            look.visual = url;
                        }
                    }
                    return look;
                }
                // An envelope with no recognized board version is unwrapped through its "answer"
                // text. If that text is empty, control falls through to plain-text parsing of the
                // JSON itself.
                String legacy = envelope.optString("answer", "");
                if (!legacy.isEmpty()) return parse(legacy);
            } catch (Exception ignored) {
                try {
                    String legacy = new JSONObject(raw).optString("answer", "");
                    if (!legacy.isEmpty()) return parse(legacy);
                } catch (Exception ignore) {}
            }
        }
        // The plain-text reader tracks the current section and sends each following line to it.
        String answer = "", why = "", diagramName = "";
        ArrayList<String> lines = new ArrayList<>();
        ArrayList<Map<String, String>> stages = new ArrayList<>();
        String section = "";
        for (String row : (raw == null ? "" : raw).split("\n")) {
            String line = row.trim();
            // Inside a LINES section an "ANSWER:" line is kept as a display line instead of
            // restarting the answer.
            if (line.regionMatches(true, 0, "ANSWER:", 0, 7) && "lines".equals(section)) lines.add(line);
            else if (line.regionMatches(true, 0, "ANSWER:", 0, 7)) {
                answer = line.substring(7).trim(); section = "answer";
            } else if (line.regionMatches(true, 0, "WHY:", 0, 4)) {
                why = oneSentence(line.substring(4).trim()); section = "why";
            } else if (line.regionMatches(true, 0, "LINES:", 0, 6)) section = "lines";
            else if (line.regionMatches(true, 0, "DIAGRAM:", 0, 8)) {
                // A name such as "Flow Chart" becomes "flow_chart" before the lookup.
                diagramName = line.substring(8).trim().toLowerCase(Locale.US).replace(' ', '_');
                // Stages start only for a name that Figure knows, so key lines under an unknown
                // diagram are ignored.
                stages.clear(); if (NeonDiagram.Figure.known(diagramName)) stages.add(new LinkedHashMap<>());
                section = "diagram";
            } else if ("---".equals(line) && "diagram".equals(section) && !stages.isEmpty()) stages.add(new LinkedHashMap<>());
            else if ("diagram".equals(section) && line.contains(":") && !stages.isEmpty()) {
                int colon = line.indexOf(':');
                String key = line.substring(0, colon).trim().toLowerCase(Locale.US), value = line.substring(colon + 1).trim();
                // Splits at the first colon, so "Label: a:b" stores key "label" with value "a:b";
                // pairs with an empty key or value are dropped.
                if (!key.isEmpty() && !value.isEmpty()) stages.get(stages.size() - 1).put(key, value);
            } else if (section.equals("lines") && line.length() > 2) lines.add(line.replaceFirst("^[-*]\\s*", ""));
            else if (section.equals("answer") && !line.isEmpty()) answer = (answer + " " + line).trim();
            else if (section.equals("why") && why.isEmpty()) why = oneSentence(line);
        }
        if (answer.isEmpty()) {
            // With no ANSWER: section, the first period-ended sentence becomes the answer and the
            // second becomes the reason.
            String[] sentences = (raw != null ? raw : "").trim().split("(?<=\\.)\\s+");
            if (sentences.length > 0) answer = oneSentence(sentences[0]);
            if (sentences.length > 1) why = oneSentence(sentences[1]);
        }
        // Every non-empty raw line becomes a display line, but only when no LINES section was
        // opened and no ANSWER: label appears anywhere.
        if (lines.isEmpty() && !section.equals("lines") && raw != null && !raw.trim().isEmpty() && !raw.toUpperCase(Locale.US).contains("ANSWER:")) {
            for (String fallback : raw.split("\n")) if (!fallback.trim().isEmpty()) lines.add(fallback.trim());
        }
        NeonDiagram.Figure figure = NeonDiagram.read(stages, diagramName);
        return new ScreenLook(answer, why, lines.toArray(new String[0]), figure,
                !diagramName.isEmpty() && !diagramName.equals("none") && figure == null);
    }

    /**
     * Converts each element separately; null elements pass through unchanged.
     */
    static String[] digits(String[] values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) result[i] = digits(values[i]);
        return result;
    }
    /**
     * The order matters: words become digits first so that later digit-only patterns can match.
     * For example, "three hundred times two" becomes "300 times two", then "300 × 2".
     */
    private static String digits(String value) {
        if (value == null || value.isEmpty()) return value;
        value = replace(FACTORIAL, value, match -> number(match.group(1)) + "!");
        value = replace(HUNDRED, value, ScreenLook::hundred);
        value = replace(TIMES, value, match -> amount(match.group(1)) + " × " + amount(match.group(2)));
        value = replace(DIVIDED, value, match -> amount(match.group(1)) + " / " + amount(match.group(2)));
        // Handles operands that TIMES cannot match, such as a factorial on the left: "5! times 3"
        // becomes "5! × 3".
        value = value.replaceAll("(?i)(?<=\\d|!)\\s+times\\s+(?=\\d)", " × ");
        value = value.replaceAll("(?i)(?<=\\d|!)\\s+divided by\\s+(?=\\d)", " / ");
        value = replace(OVER, value, match -> match.group(1) + "/" + match.group(2));
        value = replace(SQUARED, value, match -> match.group(1) + "²");
        value = replace(CUBED, value, match -> match.group(1) + "³");
        value = replace(ROOT, value, match -> "√" + match.group(1));
        value = replace(EQUAL, value, match -> "=");
        value = replace(PLURAL_DIGIT, value, match -> digitPlural(match.group(1)));
        // Runs last, and the counting noun is lowercased, so "Ten Digits" gives "10 digits".
        return replace(QUANTITY, value, match -> number(match.group(1)) + " " + match.group(2).toLowerCase(Locale.US));
    }
    /**
     * Adds the summed tail to the hundreds; if any tail part is not a known word, the matched text
     * is returned unchanged.
     */
    private static String hundred(Matcher match) {
        int value = Integer.parseInt(number(match.group(1))) * 100;
        if (match.group(2) == null) return Integer.toString(value);
        int rest = words(match.group(2));
        return rest < 0 ? match.group() : Integer.toString(value + rest);
    }
    /**
     * Digits pass through, words are summed by words, and anything unrecognized is returned as
     * written.
     */
    private static String amount(String value) {
        if (value == null || value.matches("\\d+")) return value;
        int word = words(value);
        return word >= 0 ? Integer.toString(word) : value;
    }
    /**
     * Splits on spaces and hyphens and adds up the parts, so "twenty-one" gives 20 + 1 = 21.
     * Returns -1 as soon as one part is not a number.
     */
    private static int words(String value) {
        if (value == null || value.isEmpty()) return -1;
        int total = 0;
        for (String part : value.toLowerCase(Locale.US).split("[\\s-]+")) {
            String number = number(part);
            if (!number.matches("\\d+")) return -1;
            total += Integer.parseInt(number);
        }
        return total;
    }
    private static String replace(Pattern pattern, String value, Function<Matcher, String> replacement) {
        Matcher matcher = pattern.matcher(value); StringBuffer result = new StringBuffer();
        // quoteReplacement makes "$" and "\" in the replacement text literal instead of group
        // references.
        while (matcher.find()) matcher.appendReplacement(
                result, Matcher.quoteReplacement(replacement.apply(matcher)));
        matcher.appendTail(result); return result.toString();
    }
    /**
     * Matches by prefix, so "sixes" gives "6s".
     */
    private static String digitPlural(String value) {
        String lower = value.toLowerCase(Locale.US);
        if (lower.startsWith("zero")) return "0s"; if (lower.startsWith("one")) return "1s";
        if (lower.startsWith("two")) return "2s"; if (lower.startsWith("three")) return "3s";
        if (lower.startsWith("four")) return "4s"; if (lower.startsWith("five")) return "5s";
        if (lower.startsWith("six")) return "6s"; if (lower.startsWith("seven")) return "7s";
        if (lower.startsWith("eight")) return "8s"; if (lower.startsWith("nine")) return "9s";
        return value;
    }
    /**
     * Knows only 0 to 19 and the round tens. Any other input is returned unchanged, and callers
     * detect that because the result is not all digits.
     */
    private static String number(String value) {
        if (value != null && value.matches("\\d+")) return value;
        String v = value.toLowerCase(Locale.US);
        String[] small = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
                "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};
        for (int i = 0; i < small.length; i++) if (small[i].equals(v)) return Integer.toString(i);
        String[] tens = {"twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};
        for (int i = 0; i < tens.length; i++) if (tens[i].equals(v)) return Integer.toString(20 + i * 10);
        return value;
    }
    /**
     * Cuts after the first ". " and keeps the period, so "Hi. There" gives "Hi.". Otherwise the
     * text is capped at 180 chars.
     */
    private static String oneSentence(String value) {
        String trimmed = value == null ? "" : value.trim();
        int end = trimmed.indexOf(". ");
        if (end > 0) return trimmed.substring(0, end + 1);
        return trimmed.length() > 180 ? trimmed.substring(0, 180).trim() : trimmed;
    }
}
