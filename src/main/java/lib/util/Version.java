package lib.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted version such as 17.0.9 or 1.8.0_392, ordered by its numbers from left to right; a
 * missing number counts as 0 and other characters only separate numbers.
 */
public class Version implements Comparable<Version> {

    private final String text;
    private final List<Integer> numbers = new ArrayList<>();

    public Version(String text) {
        this.text = text == null ? "0" : text;
        for (String part : this.text.split("\\D+")) {
            if (!part.isEmpty()) {
                numbers.add(Integer.valueOf(part));
            }
        }
    }

    @Override
    public int compareTo(Version o) {
        for (int i = 0, n = Math.max(numbers.size(), o.numbers.size()); i < n; i++) {
            int a = i < numbers.size() ? numbers.get(i) : 0;
            int b = i < o.numbers.size() ? o.numbers.get(i) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return text;
    }
}
