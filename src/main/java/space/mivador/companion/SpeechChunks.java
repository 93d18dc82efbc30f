/*
 * Breaks text into trimmed chunks no longer than limit. Each chunk ends at a sentence end if
 * possible, then at a space, and otherwise is cut hard at limit.
 */
package space.mivador.companion;

import java.util.ArrayList;
import java.util.List;

final class SpeechChunks {
    private SpeechChunks() {}

    static List<String> split(String value, int limit) {
        if (limit < 2) throw new IllegalArgumentException("limit");
        List<String> parts = new ArrayList<>();
        String remaining = value == null ? "" : value.trim();
        while (remaining.length() > limit) {
            int cut = -1;
            // Scans backwards from limit - 1 down to limit / 3, so with limit 100 it checks
            // indices 99 to 33; this keeps chunks from being very short.
            for (int i = Math.min(limit - 1, remaining.length() - 2); i >= limit / 3; i--) {
                char c = remaining.charAt(i);
                if ((c == '.' || c == '!' || c == '?' || c == '\n')
                        && Character.isWhitespace(remaining.charAt(i + 1))) {
                    cut = i + 1;
                    break;
                }
            }
            if (cut < 0) {
                cut = remaining.lastIndexOf(' ', limit);
                // With no usable space, the chunk is cut at exactly limit chars.
                if (cut < 1) cut = limit;
            }
            parts.add(remaining.substring(0, cut).trim());
            remaining = remaining.substring(cut).trim();
        }
        if (!remaining.isEmpty()) parts.add(remaining);
        return parts;
    }
}
