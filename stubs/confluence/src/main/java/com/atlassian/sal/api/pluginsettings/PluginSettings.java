/** Stand-in for the host program (Confluence): stored plug-in settings. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    /** Stores the value (null removes it) and returns the previous one. */
    Object put(String key, Object value);
}
