/** Stand-in for the host program (Confluence): hands out element ids unique within one page rendering. */
package com.atlassian.confluence.content.render.xhtml;

import java.util.HashMap;
import java.util.Map;

public class ElementIdCreator {
    private final Map<String, Integer> used = new HashMap<>();

    /** "base" the first time, then "base.1", "base.2", ... */
    public synchronized String generateId(String base) {
        int count = used.merge(base, 1, Integer::sum) - 1;
        return count == 0 ? base : base + "." + count;
    }
}
