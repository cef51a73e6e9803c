/*
 * Supplies search-index text for Confluence pages and blog posts. Each product macro in the stored
 * body that names a product, repository, artefact and latest-version flag becomes one Base64
 * token, and the tokens are joined by spaces. Regular expressions run over the raw storage-format
 * markup, first to find each macro and then to pull parameters out of its captured body. Other
 * content types get empty text, and no extra fields are added.
 */
package com.welmenix.confluence.plugin.extractor;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.welmenix.confluence.plugin.ProductLoader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MacroArtefactExtractor implements Extractor2 {

    private static final Logger LOG = LoggerFactory.getLogger(MacroArtefactExtractor.class);

    /**
     * Read once when the class loads; the macro pattern is built from both its lower-case and
     * upper-case forms.
     */
    private static final String sProduct = ProductLoader.getProduct().toUpperCase();
    
    /**
     * Matches a macro whose ac:name, after any other attributes, is the product name in all lower
     * or all upper case followed by one of three macro names; the lazy group stops at the first closing tag, and without DOTALL a macro body
     * spanning lines is not matched.
     */
    private static final String macrosRegex = 
            "<ac:structured-macro [^>]*?ac:name=\"(" + sProduct.toLowerCase() + "|" + sProduct + ") "
                    + "(?:properties macro|model viewer|model image|Properties Macro|Model Viewer|Model Image)\""
                    + "(.*?)<\\/ac:structured-macro>";
                    
    /**
     * Either parameter name supplies the artefact id, and \S+ means a value containing whitespace
     * does not match, so that macro is skipped.
     */
    private static final String artefactIdRegex = "<ac:parameter ac:name=(?:\"artefactId\"|\"modelId\")>(\\S+)<\\/ac:parameter>";

    private static final String repoIdRegex = "<ac:parameter ac:name=\"repoId\">(\\S+)<\\/ac:parameter>";

    private static final String productRegex = "<ac:parameter ac:name=\"product\">(\\S+)<\\/ac:parameter>";

    private static final String useLatestVersionRegex = "<ac:parameter ac:name=\"useLatestVersion\">(\\S+)</ac:parameter>";

    private static final Pattern macrosPattern = Pattern.compile(macrosRegex);

    private static final Pattern artefactIdPattern = Pattern.compile(artefactIdRegex);

    private static final Pattern repoIdPattern = Pattern.compile(repoIdRegex);

    private static final Pattern productPattern = Pattern.compile(productRegex);

    private static final Pattern latestVersionPattern = Pattern.compile(useLatestVersionRegex);

    /**
     * Group 1 is the product name as written in ac:name; group 2 is the markup after the name
     * attribute up to the closing tag, and it is searched for parameters.
     */
    private static final int groupProductMacroNamePos = 1;
    private static final int groupParamPos = 2;

    @Autowired
    public MacroArtefactExtractor() {
    }

    @Override
    public StringBuilder extractText(Object searchable) {
        StringBuilder builder = new StringBuilder();
        String body;

        if (searchable instanceof Page) {
            body = ((Page) searchable).getBodyAsString();
        } else if (searchable instanceof BlogPost) {
            body = ((BlogPost) searchable).getBodyAsString();
        } else {
            return builder;
        }

        List<String> indexingStrings = new ArrayList<>();

        Matcher matcher = macrosPattern.matcher(body);
        while (matcher.find()) {
            String product, repoId, artefactId, latestVersion;
            String macroProductName = matcher.group(groupProductMacroNamePos);
            String macroBody = matcher.group(groupParamPos);

            Matcher macroMatcher = productPattern.matcher(macroBody);
            // An explicit product parameter wins. Without one, the macro name is used only if it
            // is adonis or adoit in any case; otherwise the macro is not indexed.
            if (!macroMatcher.find()) {
                if (macroProductName.equalsIgnoreCase("adonis") || macroProductName.equalsIgnoreCase("adoit")) {
                    product = macroProductName;
                } else {
                    continue;
                }
            } else {
                product = macroMatcher.group(1);
            }

            // The repoId, artefact id and useLatestVersion parameters are each required, and a
            // macro missing any of them adds no token.
            macroMatcher = repoIdPattern.matcher(macroBody);
            if (!macroMatcher.find()) {
                continue;
            }
            repoId = macroMatcher.group(1);
            macroMatcher = artefactIdPattern.matcher(macroBody);
            if (!macroMatcher.find()) {
                continue;
            }
            artefactId = macroMatcher.group(1);

            macroMatcher = latestVersionPattern.matcher(macroBody);
            if (!macroMatcher.find()) {
                continue;
            }
            latestVersion = macroMatcher.group(1);

            String latestVersionTag = "";
            // Only the exact text true adds the tag, while false, TRUE or any other value leaves
            // it empty.
            if (latestVersion.equals("true")) {
                latestVersionTag = "show_latest_version";
            }

            StringBuilder keyBuilder = new StringBuilder();
            // The parts are joined without separators. For example, product adoit, repo r1,
            // artefact a2 and flag true give ADOITr1a2show_latest_version before encoding.
            keyBuilder.append(product.toUpperCase()).append(repoId).append(artefactId).append(latestVersionTag);

            // Base64 over the UTF-8 bytes makes the key one token with no spaces, so the space
            // join below keeps the tokens apart.
            String encodedKey = Base64.getEncoder().encodeToString(keyBuilder.toString().getBytes(StandardCharsets.UTF_8));
            indexingStrings.add(encodedKey);

            LOG.debug("[COIS] Indexing macro with key {}", encodedKey);
        }

        // A body with no indexable macros yields an empty builder.
        builder.append(indexingStrings.stream().collect(Collectors.joining(" ")));
        return builder;
    }

    @Override
    public Collection<FieldDescriptor> extractFields(Object searchable) {
        // No separate fields are indexed; all the data goes through extractText.
        return Collections.emptyList();
    }
}
