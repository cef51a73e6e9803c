/*
 * Rewrites the stored XHTML of every page in the given Confluence spaces so that this plugin's
 * server macros and their parameters carry cloud names. Each page body is wrapped in a namespaced
 * root element, streamed event by event through StAX, and matching structured-macro and parameter
 * start elements are re-emitted with new name attributes. Each renamed macro also gets an extra
 * base-url parameter. Pages that changed are unwrapped, cleaned and saved as a new version, and
 * the keys of spaces that were missing or had a failing page are returned.
 */
package com.welmenix.confluence.plugin.migration;

import com.atlassian.confluence.content.render.xhtml.StorageFormatCleaner;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerToCloudMigration {
    private static final Logger LOG = LoggerFactory.getLogger(ServerToCloudMigration.class);
    /**
     * Space and page lookups plus the save of new page versions go through these injected
     * managers, and the config manager decides which base URL is written into migrated macros.
     */
    private final SpaceManager m_aSpaceManager;
    private final PageManager m_aPageManager;
    private final IAdoPluginConfigManager m_aPluginManager;
    private final StorageFormatCleaner m_aStorageFormatCleaner;

    /**
     * Only stores its collaborators; all the migration work happens in updateMacrosForCloud.
     */
    public ServerToCloudMigration(
        SpaceManager aSpaceManager,
        PageManager aPageManager,
        StorageFormatCleaner aStorageFormatCleaner,
        IAdoPluginConfigManager aPluginManager
    ) {
        m_aSpaceManager = aSpaceManager;
        m_aPageManager = aPageManager;
        m_aStorageFormatCleaner = aStorageFormatCleaner;
        m_aPluginManager = aPluginManager;
    }

    /**
     * Starts from the CE URL the product loader reports and lets an environment variable override
     * it, picking the variable by product name: "adonis" reads BOC_ADO_CONNECT_ANP and "adoit"
     * reads BOC_ADO_CONNECT_AIT. Any other product, or an unset variable, keeps the loader's
     * value.
     */
    private static String getCEUrl() {
        String sCEUrl = ProductLoader.getCeUrl();

        if (ProductLoader.getProduct().equals("adonis") && System.getenv("BOC_ADO_CONNECT_ANP") != null) {
            sCEUrl = System.getenv("BOC_ADO_CONNECT_ANP");
        } else if (ProductLoader.getProduct().equals("adoit") && System.getenv("BOC_ADO_CONNECT_AIT") != null) {
            sCEUrl = System.getenv("BOC_ADO_CONNECT_AIT");
        }

        return sCEUrl;
    }

    /**
     * Runs the rewritten body through Confluence's storage format cleaner; the quiet variant is
     * used so the cleaning step itself does not throw into the save callback.
     */
    private String cleanContent(String sContent) {
        return m_aStorageFormatCleaner.cleanQuietly(sContent);
    }

    /**
     * Returns the classpath resource confluence.dtd for every external entity request, ignoring
     * the ids passed in, so the DOCTYPE added around each page body is read from the plugin's own
     * classpath.
     */
    final class LocalXmlResolver implements XMLResolver {
        @Override
        public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) throws XMLStreamException {
            return getClass().getClassLoader().getResourceAsStream("confluence.dtd");
        }
    }

    /**
     * Trims each key, then collapses duplicates through a HashSet, so the result has no guaranteed
     * order. For example " A,B, A" split on commas gives ["A","B","A"] after trimming and returns
     * the two keys A and B.
     */
    private static String[] removeDuplicatesAndTrim(String[] arr) {
        return new HashSet<>(Arrays.asList(
            Arrays.stream(arr).map(String::trim).toArray(unused -> arr)
        )).toArray(new String[0]);
    }

    /**
     * Returns the keys of spaces that were not fully migrated; an empty list means every listed
     * space was found and every page in it was processed without an exception.
     */
    public List<String> updateMacrosForCloud(String spaceKeys) {
        // Page bodies are fragments that may have several top-level elements and use the ac:, ri:
        // and at: prefixes without declaring them. Wrapping them in this prolog and root gives the
        // parser a single root with those namespaces declared.
        String sPrefix = "<?xml version=\"1.0\" standalone=\"no\"?><!DOCTYPE ac:confluence SYSTEM \"confluence.dtd\"><ac:confluence xmlns:ac=\"http://www.atlassian.com/schema/confluence/4/ac/\" xmlns:ri=\"http://www.atlassian.com/schema/confluence/4/ri/\" xmlns=\"http://www.atlassian.com/schema/confluence/4/\" xmlns:at=\"http://www.atlassian.com/schema/confluence/4/at/\">";
        String sSuffix = "</ac:confluence>";

        // Matched against local names only, so the ac: prefix of structured-macro, parameter and
        // name does not take part in the comparison.
        String macroMatcher = "structured-macro";
        String nameMatcher = "name";
        String paramMatcher = "parameter";

        EAdoProduct eProduct = ProductLoader.getAdoProduct();
        String sProductLowercase = eProduct.toString().toLowerCase();
        AdoPluginConfig aConfig = m_aPluginManager.getProductConfig(eProduct);
        // The base URL is the on-premise web base URL when the config is on-prem; otherwise it is
        // the CE URL when CE is enabled, and an empty string when neither holds.
        String sCeUrlOrEmpty = aConfig.isCe() ? getCEUrl() : "";
        String productBaseUrl = aConfig.isOnPrem() ? aConfig.getAdoWebBaseUrl() : sCeUrlOrEmpty;

        // Maps old macro names and parameter names to their cloud counterparts
        HashMap<String, String> paramNamesToReplace = new HashMap<>();
        // One map serves both lookups, so any key here is renamed whether it appears as a macro
        // name or as a parameter name. For product ADONIS the key "adonis model viewer" becomes
        // "com-boc-confluence-plugin-adonis-model-macro".
        paramNamesToReplace.put(sProductLowercase + " model viewer", "com-boc-confluence-plugin-" + sProductLowercase + "-model-macro");
        paramNamesToReplace.put(sProductLowercase + " model image", "com-boc-confluence-plugin-" + sProductLowercase + "-model-macro");
        paramNamesToReplace.put(sProductLowercase + " chart macro", "com-boc-confluence-plugin-" + sProductLowercase + "-model-macro");
        paramNamesToReplace.put(sProductLowercase + " properties macro", "com-boc-confluence-plugin-" + sProductLowercase + "-properties-macro");
        paramNamesToReplace.put(sProductLowercase + " table", "com-boc-confluence-plugin-" + sProductLowercase + "-query-macro");
        paramNamesToReplace.put(sProductLowercase + " search", "com-boc-confluence-plugin-" + sProductLowercase + "-search-macro");
        paramNamesToReplace.put(sProductLowercase + " model list", "com-boc-confluence-plugin-" + sProductLowercase + "-modellist-macro");
        paramNamesToReplace.put(sProductLowercase + " model search", "com-boc-confluence-plugin-" + sProductLowercase + "-modelsearch-macro");

        // Parameter names are product independent, for example repoId becomes macro-adoxx-repo-id
        // under every product.
        paramNamesToReplace.put("repoId", "macro-adoxx-repo-id");
        paramNamesToReplace.put("modelId", "macro-adoxx-model-id");
        paramNamesToReplace.put("showTitle", "macro-adoxx-model-name-as-title");
        paramNamesToReplace.put("width", "macro-adoxx-model-width");
        paramNamesToReplace.put("height", "macro-adoxx-model-height");
        paramNamesToReplace.put("typeId", "macro-adoxx-analysis-model-chart-id");
        paramNamesToReplace.put("product", "macro-adoxx-product");
        paramNamesToReplace.put("groupIDs", "macro-adoxx-group-ids");
        paramNamesToReplace.put("title", "macro-adoxx-title");
        paramNamesToReplace.put("useLatestVersion", "macro-adoxx-use-latest-version");
        paramNamesToReplace.put("tableLayout", "macro-adoxx-table-layout");
        paramNamesToReplace.put("objectClass", "macro-adoxx-object-class");
        paramNamesToReplace.put("useCustomAttributes", "macro-adoxx-use-custom_attrs");
        paramNamesToReplace.put("relativeLabelsWidth", "macro-adoxx-relative-labels-width");
        paramNamesToReplace.put("artefactType", "macro-adoxx-artefact-type");
        paramNamesToReplace.put("fixedLabelsWidth", "macro-adoxx-fixed-labels-width");
        paramNamesToReplace.put("artefactId", "macro-adoxx-artefact-id");
        paramNamesToReplace.put("fixedValuesWidth", "macro-adoxx-fixed-values-width");
        paramNamesToReplace.put("attributes", "macro-adoxx-attributes");
        paramNamesToReplace.put("relativeTotalWidth", "macro-adoxx-relative-total-width");
        paramNamesToReplace.put("useDefaultTableLayout", "macro-adoxx-use-default-tab-layout");
        paramNamesToReplace.put("enablePagination", "macro-adoxx-pagination-enable");
        paramNamesToReplace.put("groupingColumn", "macro-adoxx-column-group");
        paramNamesToReplace.put("macroId", "macro-adoxx-macro-id");
        paramNamesToReplace.put("showDescription", "macro-adoxx-show-desc");
        paramNamesToReplace.put("showName", "macro-adoxx-show-name");
        paramNamesToReplace.put("sortingColumn", "macro-adoxx-column-sort");
        paramNamesToReplace.put("columns", "macro-adoxx-columns");
        paramNamesToReplace.put("customColumns", "macro-adoxx-columns-custom");
        paramNamesToReplace.put("langId", "macro-adoxx-language");
        paramNamesToReplace.put("queryId", "macro-adoxx-query-id");

        // Keys are comma separated; spaces around each key are removed by the trim step that
        // follows.
        String[] spaceKeysArrayInput = spaceKeys.split(",");
        String[] spaceKeysArray = removeDuplicatesAndTrim(spaceKeysArrayInput);

        List<String> unmigratedSpaces = new ArrayList<>();

        LOG.info("[COIS] Server to Cloud migration started for spaces: {}.", String.join(", ", spaceKeysArray));

        // Spaces are handled one after another; a missing space is recorded and skipped without
        // touching any page.
        Stream.of(spaceKeysArray).forEach(sSpaceKey -> {
            LOG.info("[COIS] Server to Cloud migration started for space: {}.", sSpaceKey);
            Space aSpace = m_aSpaceManager.getSpace(sSpaceKey);
            if (aSpace == null) {
                // add to unmigrated spaces and return
                unmigratedSpaces.add(sSpaceKey);
                LOG.error("[COIS] Server to Cloud migration did not run for space: {}. The space was not found.", sSpaceKey);
                return;
            }

            List<Page> aPageList = m_aPageManager.getPages(aSpace, true);

            // Each page is migrated and saved on its own, so an exception on one page leaves pages
            // saved earlier in the same space as they are.
            aPageList.stream().forEach(aPage -> {
                LOG.info("[COIS] Server to Cloud migration started for page: {} in space: {}.", aPage.getTitle(), sSpaceKey);
                // In case of any error
                try {
                    // New factories, reader and writer are built for each page, so no parser state
                    // carries over between pages.
                    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                    XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
                    XMLEventFactory eventFactory = XMLEventFactory.newInstance();

                    String sInputWithPrefixAndSuffix = sPrefix + aPage.getBodyAsString() + sSuffix;

                    inputFactory.setXMLResolver(new LocalXmlResolver());

                    XMLEventReader eventReader = inputFactory.createXMLEventReader(new StringReader(sInputWithPrefixAndSuffix));

                    StringWriter stringWriter = new StringWriter();
                    XMLEventWriter eventWriter = outputFactory.createXMLEventWriter(stringWriter);

                    // wasMacroNameFound is reset at each structured-macro start and says whether
                    // the most recent one was renamed; parameters are only renamed while it is
                    // true. addExtraParams asks for the base-url parameter to be inserted once,
                    // right after the renamed macro's start element. wasPageChanged decides
                    // whether a new version is saved.
                    boolean wasMacroNameFound = false;
                    boolean addExtraParams = false;
                    boolean wasPageChanged = false;

                    while (eventReader.hasNext()) {
                        XMLEvent event = eventReader.nextEvent();

                        if (event.isStartElement()) {
                            StartElement element = event.asStartElement();
                            // For a matching macro the original start event is not written;
                            // instead a fresh start element with the new name attribute is
                            // written, followed by the element's other attributes, which the
                            // writer attaches to the open start element.
                            if (element.getName().getLocalPart().equals(macroMatcher)) {
                                wasMacroNameFound = false;
                                Iterator<?> aAttributeIterator = element.getAttributes();
                                // Check whether the macro name is among the searched ones
                                while (aAttributeIterator.hasNext()) {
                                    Attribute aAttributeIteratorElement = (Attribute) aAttributeIterator.next();
                                    // Example: for product ADOIT, ac:name="adoit table" matches
                                    // and is written as
                                    // ac:name="com-boc-confluence-plugin-adoit-query-macro"; the
                                    // attribute keeps the element's prefix and namespace.
                                    if (aAttributeIteratorElement.getName().getLocalPart().equals(nameMatcher) && paramNamesToReplace.containsKey(aAttributeIteratorElement.getValue())) {
                                        // If yes then rename it and set addExtraParams to true
                                        addExtraParams = true;
                                        wasMacroNameFound = true;
                                        wasPageChanged = true;
                                        Attribute newNameAttribute = eventFactory.createAttribute(element.getName().getPrefix(), element.getName().getNamespaceURI(), nameMatcher, paramNamesToReplace.get(aAttributeIteratorElement.getValue()));
                                        StartElement newStartElement = eventFactory.createStartElement(element.getName().getPrefix(), element.getName().getNamespaceURI(), element.getName().getLocalPart());
                                        eventWriter.add(newStartElement);
                                        eventWriter.add(newNameAttribute);
                                        // add the rest of the attributes if any
                                        while (aAttributeIterator.hasNext()) {
                                            Attribute aAttributeIteratorElementRemaining = (Attribute) aAttributeIterator.next();
                                            if (!aAttributeIteratorElementRemaining.getName().getLocalPart().equals(nameMatcher)) {
                                                eventWriter.add(aAttributeIteratorElementRemaining);
                                            }
                                        }
                                    }
                                }
                                // If no then just add the original event to the writer
                                if (!wasMacroNameFound) {
                                    eventWriter.add(event);
                                }
                            } else if (element.getName().getLocalPart().equals(paramMatcher) && wasMacroNameFound) {
                                Iterator<?> aAttributeIteratorParam = element.getAttributes();

                                boolean wasParamFound = false;
                                while (aAttributeIteratorParam.hasNext()) {
                                    Attribute aAttributeIteratorElement = (Attribute) aAttributeIteratorParam.next();
                                    // Example: inside a renamed macro, ac:name="modelId" is
                                    // written as ac:name="macro-adoxx-model-id"; a parameter name
                                    // missing from the map falls through to the unchanged copy
                                    // below.
                                    if (aAttributeIteratorElement.getName().getLocalPart().equals(nameMatcher) && paramNamesToReplace.containsKey(aAttributeIteratorElement.getValue())) {
                                        wasParamFound = true;
                                        wasPageChanged = true;
                                        Attribute newNameAttribute = eventFactory.createAttribute(element.getName().getPrefix(), element.getName().getNamespaceURI(), nameMatcher, paramNamesToReplace.get(aAttributeIteratorElement.getValue()));
                                        StartElement newStartElement = eventFactory.createStartElement(element.getName().getPrefix(), element.getName().getNamespaceURI(), element.getName().getLocalPart());
                                        eventWriter.add(newStartElement);
                                        eventWriter.add(newNameAttribute);
                                        while (aAttributeIteratorParam.hasNext()) {
                                            Attribute aAttributeIteratorElementRemaining = (Attribute) aAttributeIteratorParam.next();
                                            if (aAttributeIteratorElementRemaining.getName().getLocalPart().equals(nameMatcher) && paramNamesToReplace.containsKey(aAttributeIteratorElement.getValue())) {
                                                continue;
                                            }
                                            eventWriter.add(aAttributeIteratorElementRemaining);
                                        }
                                    }
                                }
                                // If no then just add the original event to the writer, it didn't match either
                                if (!wasParamFound) {
                                    eventWriter.add(event);
                                }
                            } else {
                                eventWriter.add(event);
                            }

                            // This check follows every start element, but the flag is only set by
                            // a renamed macro start, so the new parameter becomes the first child
                            // of that macro. Resetting the flag afterwards keeps it to one
                            // base-url parameter per macro.
                            if (addExtraParams) {
                                wasPageChanged = true;
                                StartElement newExtraStartElement = eventFactory.createStartElement(element.getName().getPrefix(), element.getName().getNamespaceURI(), paramMatcher);
                                Attribute newExtraNameAttribute = eventFactory.createAttribute(element.getName().getPrefix(), element.getName().getNamespaceURI(), nameMatcher, "macro-adoxx-base-url");
                                EndElement newExtraEndElement = eventFactory.createEndElement(element.getName().getPrefix(), element.getName().getNamespaceURI(), paramMatcher);
                                eventWriter.add(newExtraStartElement);
                                eventWriter.add(newExtraNameAttribute);
                                // The parameter's text is the base URL chosen above and may be an
                                // empty string when neither on-prem nor CE applies.
                                eventWriter.add(eventFactory.createCharacters(productBaseUrl));
                                eventWriter.add(newExtraEndElement);
                                addExtraParams = false;
                            }
                        } else {
                            eventWriter.add(event);
                        }
                    }

                    // Closing the writer flushes pending events into the StringWriter before its
                    // text is read below.
                    eventReader.close();
                    eventWriter.close();
                    stringWriter.close();

                    if (wasPageChanged) {
                        LOG.info("[COIS] Server to Cloud migration executed for page: {} in space: {}.", aPage.getTitle(), sSpaceKey);
                        // Notifications are suppressed so bulk rewriting does not alert page
                        // watchers. The output, without the prolog and root added for parsing, is
                        // passed through the storage format cleaner before it is stored.
                        String sOutput = stringWriter.toString();
                        // The body starts after the first '>' following "<ac:confluence", which
                        // ends the root start tag with its namespace declarations, and stops at
                        // the last "</ac:confluence>". For output "<?xml…?><!DOCTYPE ac:confluence
                        // …><ac:confluence xmlns:ac=…>BODY</ac:confluence>" only BODY is kept; the
                        // DOCTYPE does not match because its name is not preceded by '<'.
                        String sBody = sOutput.substring(sOutput.indexOf('>', sOutput.indexOf("<ac:confluence")) + 1, sOutput.lastIndexOf(sSuffix));
                        // The lambda receives the entity being saved and sets its body, so the
                        // change is applied through the page manager's versioned save rather than
                        // on aPage directly.
                        m_aPageManager.saveNewVersion(aPage, aEntity -> ((Page) aEntity).setBodyAsString(cleanContent(sBody)), DefaultSaveContext.SUPPRESS_NOTIFICATIONS);
                    } else {
                        LOG.info("[COIS] Server to Cloud nothing to migrate for page: {} in space: {}.", aPage.getTitle(), sSpaceKey);
                    }


                } catch (Exception e) {
                    LOG.error("[COIS] Server to Cloud migration failed for page: {} in space {} with message {}.", aPage.getTitle(), sSpaceKey, e.getMessage());
                    if (!unmigratedSpaces.contains(sSpaceKey)) {
                        unmigratedSpaces.add(sSpaceKey);
                    }
                }
            });

            // The space counts as finished only if no page added its key during this pass.
            if (unmigratedSpaces.contains(sSpaceKey)) {
                LOG.error("[COIS] Server to Cloud migration did not finish fully for space: {}.", sSpaceKey);
            } else {
                LOG.info("[COIS] Server to Cloud migration finished successfully for space: {}.", sSpaceKey);
            }
        });

        if (!unmigratedSpaces.isEmpty()) {
            LOG.error("[COIS] Server to Cloud migration: Spaces with following keys were not fully migrated: {}.", String.join(", ", unmigratedSpaces));
        }


        // The returned list holds missing spaces and spaces with at least one failed page, in the
        // order they were first recorded.
        return unmigratedSpaces;
    }
}
