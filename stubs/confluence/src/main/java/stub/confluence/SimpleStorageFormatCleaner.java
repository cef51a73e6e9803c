/**
 * Stand-in for the host program (Confluence): the storage format cleaner. It takes off the XML declaration, the
 * DOCTYPE (or comments in its place) and the <ac:confluence ...> root element that the plug-in's StAX rewriters wrap
 * around a page body, and returns the body inside; other text comes back as it is.
 */
package stub.confluence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.confluence.content.render.xhtml.StorageFormatCleaner;

public class SimpleStorageFormatCleaner implements StorageFormatCleaner {
    /** XML declaration, then DOCTYPE and comments (the StAX writer puts a comment there when the DTD was not found). */
    private static final Pattern PROLOG = Pattern.compile(
            "\\s*(<\\?xml[^>]*\\?>)?(\\s*(<!DOCTYPE\\s[^>\\[]*(\\[.*?\\])?\\s*>|<!--.*?-->))*\\s*", Pattern.DOTALL);
    private static final Pattern ROOT_START = Pattern.compile("<ac:confluence(\\s[^>]*?)?(/?)>");
    private static final String ROOT_END = "</ac:confluence>";

    @Override
    public String cleanQuietly(String storageFormat) {
        if (storageFormat == null) {
            return null;
        }
        Matcher prolog = PROLOG.matcher(storageFormat);
        Matcher root = ROOT_START.matcher(storageFormat);
        if (!prolog.lookingAt() || !root.region(prolog.end(), storageFormat.length()).lookingAt()) {
            return storageFormat;
        }
        if (!root.group(2).isEmpty()) {
            return "";
        }
        String inner = storageFormat.substring(root.end()).stripTrailing();
        return inner.endsWith(ROOT_END) ? inner.substring(0, inner.length() - ROOT_END.length()) : inner;
    }
}
