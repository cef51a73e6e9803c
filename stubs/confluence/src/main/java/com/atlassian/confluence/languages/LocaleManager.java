/** Stand-in for the host program (Confluence): the locale of a user (null user: the site default). */
package com.atlassian.confluence.languages;

import java.util.Locale;

import com.atlassian.confluence.user.ConfluenceUser;

public interface LocaleManager {
    Locale getLocale(ConfluenceUser user);
}
