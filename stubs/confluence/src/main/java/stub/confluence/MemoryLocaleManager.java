/** Stand-in for the host program (Confluence): every user (and none) has the site's locale, English. */
package stub.confluence;

import java.util.Locale;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUser;

public class MemoryLocaleManager implements LocaleManager {
    @Override
    public Locale getLocale(ConfluenceUser user) {
        return Locale.ENGLISH;
    }
}
