/** Stand-in for the host program (Confluence): opens the stored plug-in settings. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
