/** Stand-in for the host program (Confluence): translated texts of the plug-in by key. */
package com.atlassian.sal.api.message;

public interface I18nResolver {
    /** The text in the current user's locale; the key itself when there is none. */
    String getText(String key);
}
