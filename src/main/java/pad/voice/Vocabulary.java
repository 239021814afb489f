/*
 * Turns free text into a term list: rows split on line breaks are trimmed, blank ones dropped, and
 * duplicates kept once in first-seen order. Flags text containing "<|" or control characters, and
 * accepts it only below a 200-byte UTF-8 prompt.
 */
package pad.voice;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

final class Vocabulary {
    static final int LIMIT = 200;
    final String lines;
    final String prompt;
    final int bytes;
    final boolean unsafe;

    Vocabulary(String source) {
        Set<String> terms = new LinkedHashSet<>();
        boolean risky = source.contains("<|");
        // Line breaks are removed by the split, so they never set the flag, but a tab inside a row
        // does.
        String[] rows = source.split("[\\r\\n\\u2028\\u2029]+");
        for (String row : rows) {
            for (int i = 0; i < row.length(); i++) {
                if (Character.isISOControl(row.charAt(i))) risky = true;
            }
            int start = 0, end = row.length();
            while (start < end && Character.isSpaceChar(row.charAt(start))) start++;
            while (end > start && Character.isSpaceChar(row.charAt(end - 1))) end--;
            if (start < end) terms.add(row.substring(start, end));
        }
        lines = String.join("\n", terms);
        prompt = String.join(", ", terms);
        // Counts separators too: terms "ab" and "cd" give "ab, cd", six bytes.
        bytes = prompt.getBytes(StandardCharsets.UTF_8).length;
        unsafe = risky;
    }

    boolean valid() { return !unsafe && bytes < LIMIT; }
}
