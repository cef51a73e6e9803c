/** Stand-in for the host program (Confluence): the string properties stored with a piece of content. */
package com.atlassian.confluence.content;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentProperties {
    private final Map<String, String> values = new LinkedHashMap<>();

    public String getStringProperty(String name) {
        return values.get(name);
    }

    public void setStringProperty(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    /** A copy, for historical versions. */
    public ContentProperties copy() {
        ContentProperties copy = new ContentProperties();
        copy.values.putAll(values);
        return copy;
    }
}
