package lib.util;

import java.util.TreeSet;

/**
 * The pages on which the sections of a report start, so that pages can be numbered within their
 * section.
 */
public class PageRanges {

    private final TreeSet<Integer> starts = new TreeSet<>();

    public void startAt(int page) {
        starts.add(page);
    }

    public boolean isEmpty() {
        return starts.isEmpty();
    }

    /**
     * The first page of the section holding page, or null before the first section.
     */
    public Integer getStart(int page) {
        return starts.floor(page);
    }

    /**
     * The first page of the section after the one holding page, or null for the last section.
     */
    public Integer getNextStart(int page) {
        return starts.higher(page);
    }
}
