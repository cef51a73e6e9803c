/**
 * Stand-in for the host program (Confluence): texts from the plug-in's i18n .properties bundles on the class path,
 * in the current user's locale (LocaleManager); a missing key gives the key itself.
 */
package stub.confluence;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;

public class PropertiesI18nResolver implements I18nResolver {
    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private final LocaleManager localeManager;
    private final ClassLoader classLoader;
    private final List<String> baseNames;

    /** @param baseNames bundle base names, for example "com/welmenix/confluence/plugin/i18n" */
    public PropertiesI18nResolver(LocaleManager localeManager, ClassLoader classLoader, String... baseNames) {
        this.localeManager = localeManager;
        this.classLoader = classLoader;
        this.baseNames = List.of(baseNames);
    }

    @Override
    public String getText(String key) {
        Locale locale = localeManager.getLocale(AuthenticatedUserThreadLocal.get());
        for (String baseName : baseNames) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale, classLoader, CONTROL);
                if (bundle.containsKey(key)) {
                    return bundle.getString(key);
                }
            } catch (MissingResourceException e) {
                // no such bundle: try the next one
            }
        }
        return key;
    }
}
