/** Stand-in for the host program (Confluence): per-user locales; users without one (and null) get the default, English. */
package stub.confluence;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUser;

public class MemoryLocaleManager implements LocaleManager {
    private final Map<String, Locale> locales = new ConcurrentHashMap<>();
    private volatile Locale defaultLocale = Locale.ENGLISH;

    /** Seed: the user's locale. */
    public void setLocale(String userName, Locale locale) {
        locales.put(userName, locale);
    }

    public void setDefaultLocale(Locale locale) {
        defaultLocale = locale;
    }

    @Override
    public Locale getLocale(ConfluenceUser user) {
        return user == null ? defaultLocale : locales.getOrDefault(user.getName(), defaultLocale);
    }
}
