package com.welmenix.confluence.plugin.metaModel;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.cache.ADOCacheManager;
import com.welmenix.confluence.plugin.cache.MetamodelCache;
import com.welmenix.confluence.plugin.rest.ERequestMethod;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;
import com.welmenix.confluence.plugin.rest.client.RESTRequestException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the ADO metamodel over REST and reduces it to per-class mappings of the attributes and
 * relations shown in notebooks. The result is cached per product and language.
 */
public class AdoMetaModelManager {

    private static final Logger                     LOG                         = LoggerFactory.getLogger(AdoMetaModelManager.class);

    /**
     * Interface for REST calls.
     */
    private final IRESTClient                       m_restClient;

    private final IAdoPluginConfigManager           m_aConfigManager;

    private static final String                     METAMODEL_CHILDREN_KEY                = "children";
    private static final String                     METAMODEL_METANAME_KEY                = "metaName";
    private static final String                     METAMODEL_SNAME_KEY                   = "sName";
    private static final String                     METAMODEL_ATTRIBUTES_KEY              = "aAttributes";
    private static final String                     METAMODEL_TYPE_KEY                    = "type";
    private static final String                     METAMODEL_A_DISPLAY_NAME_KEY          = "aDisplayName";
    private static final String                     METAMODEL_DISPLAYNAMES_KEY            = "displayNames";
    /**
     * Appended to the names of relations the notebook defines as incoming, so they do not collide
     * with the outgoing name.
     */
    private static final String                     METAMODEL_RELATIONS_INCOMING_SUFFIX   = "_RELATIONS_INCOMING";

    /**
     * Only these attribute type names can be marked as rich text.
     */
    private static final List<String>               RICHTEXT_ATTRTYPE_ALLOWED             = Collections.unmodifiableList( Arrays.asList( "LONGSTRING", "ADOSTRING" ) );
    private static final String                     RICHTEXT_CTRLTYPE_ALLOWED             = "STRING_MULTILINE";

    private static final List<String>               IS_DATEONLY_ATTRTYPE                  = Collections.unmodifiableList( Arrays.asList( "UTC" ) );
    private static final String                     IS_DATEONLY                           = "WITHOUT_TIME";

    public AdoMetaModelManager(final IRESTClient aRestClient, final IAdoPluginConfigManager aConfigManager) {
        m_restClient = aRestClient;
        m_aConfigManager = aConfigManager;
    }

    /**
     * Checks if metamodel API is available in the given product.
     * 
     * @param product
     * @param sLang
     * 
     * @return true if metamodel API is available, false otherwise
     */
    public boolean checkAPI(final EAdoProduct product, final String sLang) {

        final ADOCacheManager cacheManager = ADOCacheManager.getInstance(m_restClient, m_aConfigManager);

        try {
            boolean isCached = false;
            // The key is the lower-cased product name, a dot and the language exactly as passed,
            // so "de" and "DE" are separate entries. cacheMetamodel and getAttrMapping build the
            // same key, and all three must stay in step.
            isCached = cacheManager.getMetamodelCache().containsKey(product.toString().toLowerCase() + "." + sLang);
            if (isCached) {
                return true;
            }
        } catch (final Exception e) {
            LOG.warn("[COIS] Metamodel cache is not available.");
        }

        try {
            // Availability is tested by actually fetching, which also fills the cache. Any failure
            // (non-200 status, I/O, parse error) is reported as false.
            cacheMetamodel(product, sLang, false);
            return true;
        } catch (final Exception e) {
            return false;
        }

    }

    /**
     * Caches the metamodel for the given product. Metamodel is retrieved from ADO and
     * transformed to a simplified JSONObject for each supported object class in the
     * given language.
     * 
     * @param product
     * @param sLang
     * @param bForce
     * @throws JSONException
     * @throws RESTRequestException
     * @throws Exception
     */
    public void cacheMetamodel(final EAdoProduct product, final String sLang, final boolean bForce) throws JSONException, RESTRequestException, Exception {

        final ADOCacheManager cacheManager = ADOCacheManager.getInstance(m_restClient, m_aConfigManager);

        boolean isMetamodelForLangCached = false;
        try {
            isMetamodelForLangCached = cacheManager.getMetamodelCache().containsKey(product.toString().toLowerCase() + "." + sLang);
        } catch (final Exception e) {
            LOG.warn("[COIS] Metamodel cache is not available.");
            isMetamodelForLangCached = false;
        }

        // bForce refetches even when an entry exists, and the put below replaces it.
        if (bForce || !isMetamodelForLangCached) {
            LOG.info("[COIS] Metamodel ({}) cache will be re-fetched from {}", sLang, product.name());
            final Map<String, String[]> aParams = new HashMap<String, String[]>();
            aParams.put("all", new String[] { "true" });
            final Map<String, String> aHeaders = new HashMap<String, String>();
            final String sBody = "";
            aHeaders.put("Accept", "application/json");
            // The language is sent as Accept-Language, and the response is cached only under the
            // key for that language.
            aHeaders.put("Accept-Language", sLang);
            // try-with-resources closes the response on every path, including the throw for a
            // non-200 status.
            try (CloseableHttpResponse aHttpResponse = m_restClient.sendAndReceiveAuthenticatedRESTRequest(product, ERequestMethod.GET, "rest/2.0/metamodel", aParams, aHeaders, sBody)) {
                if (aHttpResponse.getStatusLine().getStatusCode() == 200) {
                    final HttpEntity aResponseEntity = aHttpResponse.getEntity();
                    final String responseText = EntityUtils.toString(aResponseEntity, StandardCharsets.UTF_8);
                    final JSONObject aMetamodel = new JSONObject(responseText).optJSONObject("metamodel");
                    // add attribute mappings including modelling instances to cache
                    // these are required for building a model tree
                    final String sClassAttrMappingInclModellingInstances = buildClassAttrMapping(aMetamodel, true).toString();
                    final String sModelAttrMapping = buildModelAttrMapping(aMetamodel).toString();
                    final MetamodelCache mmCache = new MetamodelCache(sClassAttrMappingInclModellingInstances, sModelAttrMapping);
                    cacheManager.getMetamodelCache().put(product.toString().toLowerCase() + "." + sLang, mmCache);

                } else {
                    // Any status other than 200 counts as the metamodel API being unavailable.
                    // Nothing is cached, and the exception makes checkAPI return false.
                    LOG.warn("[COIS] Caching metamodel ({}) for product {} failed. Metamodel API are not enabled.", sLang, product.name());
                    throw new RESTRequestException("[COIS] Caching metamodel (" + sLang + ") for product " + product.name() + " failed. Metamodel API are not enabled.");
                }
            }
        }

    }

    /**
     * Retrieves all notebook names (group sName property or attribute sName property) for a
     * given JSONObject of chapter children.
     * 
     * @param aNotebookStructure
     *            the notebook structure
     * @return JSONObject with all notebook names
     */
    private JSONObject getNotebookNames(final JSONObject aNotebookStructure) {

        // Maps each attribute or relation sName shown in the notebook to its aDisplayName object.
        // Incoming relations get the suffix, so a relation X can appear both as X and as
        // X_RELATIONS_INCOMING. Only two levels are read: chapter to attribute, or chapter to
        // group to attribute. If two entries share a name, the later one overwrites the earlier.
        final JSONObject aNotebookNames = new JSONObject();

        // get chapters of notebook
        final JSONObject aChapters = aNotebookStructure.optJSONObject(METAMODEL_CHILDREN_KEY);
        for (final String sChapterId : aChapters) {

            final JSONObject aChapter = aChapters.optJSONObject(sChapterId);

            //chapter may have no children
            final JSONObject aChildren = aChapter.optJSONObject(METAMODEL_CHILDREN_KEY);
            if (aChildren == null) {
                continue;
            }

            for (final String sId : aChildren) {

                final JSONObject aGroupOrAttr = aChildren.optJSONObject(sId);

                final JSONObject aGroupChildren = aGroupOrAttr.optJSONObject(METAMODEL_CHILDREN_KEY);

                // An entry without children is treated as an attribute, and one with children as a
                // group of attributes.
                if (aGroupChildren == null) {

                    // attribute of chapter
                    String sName = aGroupOrAttr.getString(METAMODEL_SNAME_KEY);
                    final JSONObject aDisplayName = aGroupOrAttr.getJSONObject(METAMODEL_A_DISPLAY_NAME_KEY);

                    // add suffix if relation defined in ADO is defined incoming
                    final Boolean bIncoming = aGroupOrAttr.optBoolean("incoming");
                    if (bIncoming != null && bIncoming) {
                        sName += METAMODEL_RELATIONS_INCOMING_SUFFIX;
                    }

                    aNotebookNames.put(sName, aDisplayName);

                } else {

                    // attributes of group
                    for (final String sAttrId : aGroupChildren) {
                        final JSONObject aAttr = aGroupChildren.optJSONObject(sAttrId);
                        String sName = aAttr.getString(METAMODEL_SNAME_KEY);
                        final JSONObject aDisplayName = aAttr.getJSONObject(METAMODEL_A_DISPLAY_NAME_KEY);

                        // add suffix if relation defined in ADO is defined incoming
                        final Boolean bIncoming = aAttr.optBoolean("incoming");
                        if (bIncoming != null && bIncoming) {
                            sName += METAMODEL_RELATIONS_INCOMING_SUFFIX;
                        }

                        aNotebookNames.put(sName, aDisplayName);
                    }

                }

            }

        }

        return aNotebookNames;

    }

    /**
     * Builds simplified metamodel JSONObject based on raw ADO response.
     * 
     * @param aMetamodel
     *            metamodel to be transformed
     * @param sProperty
     *            identifier for part of metamodel to be traversed
     * @param bIncludeModellingInstances
     *            if set to true, also modelling instance metadata is included in the transformed
     *            metamodel
     * @return simplified metamodel JSONObject
     */
    private JSONObject buildAttrMapping(final JSONObject aMetamodel, final String sProperty, final boolean bIncludeModellingInstances) {

        // The result maps class sName to an object with a "metaData" entry plus one entry per
        // visible attribute id and per visible relation id. If two classes share an sName, the
        // later one replaces the earlier.
        final JSONObject aClasses = aMetamodel.optJSONObject(sProperty);
        final JSONObject aRelations = aMetamodel.optJSONObject("relations");
        final JSONObject aAttributes = aMetamodel.optJSONObject("attributes");
        final JSONObject aAttrTypes = aMetamodel.optJSONObject("attrtypes");

        final JSONObject aClassAttrMap = new JSONObject();

        // iterate over all metamodel classes
        final Iterator<String> classKeys = aClasses.keys();
        while (classKeys.hasNext()) {
            final String sClassId = classKeys.next();
            final JSONObject aClass = aClasses.getJSONObject(sClassId);

            final String sClassName = aClass.getString("sName");
            // a class without repository flag is a model
            final boolean bModel = !aClass.has("bRepositoryClass");
            // check ADO if class is a repository class
            final boolean bRepoClass = aClass.optBoolean("bRepositoryClass");

            // modelling instances only included if specified
            if (bModel || bRepoClass || bIncludeModellingInstances) {
                // build displayNames object of class
                final JSONObject classDisplayNames = aClass.getJSONObject("aDisplayName");

                // build metadata of class
                final JSONObject classMetaData = new JSONObject();
                classMetaData.put(METAMODEL_DISPLAYNAMES_KEY, classDisplayNames);

                // determine non-specific type: model, object or modelInstance
                String sType;
                if (bModel) {
                    sType = "model";
                } else if (bRepoClass) {
                    sType = "object";
                } else {
                    sType = "modelInstance";
                }
                classMetaData.put(METAMODEL_TYPE_KEY, sType);
                classMetaData.put("classId", sClassId);
                classMetaData.put("className", sClassName);

                // now populate with attributes/relations
                final JSONArray aNbAttrs = aClass.optJSONArray("notebookAttributes");

                // extract chapters from notebook structure for later analysis
                final JSONObject aNbStructure = aClass.optJSONObject("notebookStructure");

                // check if notebook attributes and notebook structure are available
                if (aNbAttrs != null && aNbStructure != null) {

                    // build mapping of all attributes showing on chapters 
                    final JSONObject aNotebookAttrMap = getNotebookNames(aNbStructure);
                    final JSONObject aClassAttrs = aClass.getJSONObject("aAttributes");

                    final String[] aNbAttrArray = new String[aNbAttrs.length()];
                    for (int i = 0; i < aNbAttrs.length(); i++) {
                        // Entries are compared as strings against attribute metaNames and relation
                        // sNames.
                        final String sNbAttr = aNbAttrs.get(i).toString();
                        aNbAttrArray[i] = sNbAttr;
                    }

                    String sMetaName;
                    String sAttrId;

                    // now build mapping for attributes that are being made visible in chapters
                    final Iterator<String> attrKeys = aClassAttrs.keys();
                    final JSONObject aDataMap = new JSONObject();

                    // add class metadata + type to mapping object
                    aDataMap.put("metaData", classMetaData);

                    while (attrKeys.hasNext()) {
                        // build mapping attribute metadata
                        final JSONObject aAttrInfo = new JSONObject();
                        // get ID of current attribute and metadata
                        sAttrId = attrKeys.next();
                        sMetaName = aClassAttrs.getString(sAttrId);
                        // The class's aAttributes maps attribute id to metaName. Details come from
                        // the metamodel-wide attributes object, and an id missing there is
                        // skipped.
                        final JSONObject aAttribute = aAttributes.optJSONObject(sAttrId);

                        // continue if current attribute is not made visible in notebooks
                        if (Arrays.asList(aNbAttrArray).indexOf(sMetaName) == -1 || aAttribute == null) {
                            continue;
                        }

                        // determine default attribute type name
                        final String sAttrType = aAttrTypes.optJSONObject(aAttribute.getString(METAMODEL_TYPE_KEY)).getString("sName");

                        final boolean isRichTextAllowed = isRichTextAllowed(aNbStructure, sAttrType, sMetaName);

                        final boolean isDateOnly = isDateOnly(aNbStructure, sAttrType, sMetaName);

                        // set metaName of attribute
                        aAttrInfo.put(METAMODEL_METANAME_KEY, sMetaName);

                        // set displayNames of attribute
                        final JSONObject aAttrDisplayName = aAttribute.optJSONObject(METAMODEL_A_DISPLAY_NAME_KEY);
                        aAttrInfo.put(METAMODEL_DISPLAYNAMES_KEY, aAttrDisplayName);

                        // set info if rich text is allowed for current attribute
                        aAttrInfo.put("richTextAllowed", isRichTextAllowed);

                        // set info if current attribute is date only
                        aAttrInfo.put("dateOnly", isDateOnly);

                        // add current attribute to mapping
                        aDataMap.put(sAttrId, aAttrInfo);

                    }

                    // build mapping for relations that are being made visible in notebooks
                    final Iterator<String> relKeys = aRelations.keys();
                    // Every relation of the whole metamodel is checked for every class. A relation
                    // is kept only if its sName appears in this class's notebookAttributes and the
                    // notebook shows it under the plain or the suffixed name.
                    while (relKeys.hasNext()) {
                        // build mapping relation metadata
                        final JSONObject aRelInfo = new JSONObject();
                        sAttrId = relKeys.next();
                        final JSONObject aRelation = aRelations.getJSONObject(sAttrId);
                        final String sRelClassName = aRelation.getString("sName");

                        // continue if current relation is not made visible in notebooks
                        if (Arrays.asList(aNbAttrArray).indexOf(sRelClassName) == -1) {
                            continue;
                        }

                        // set metaName of relation
                        aRelInfo.put(METAMODEL_METANAME_KEY, sRelClassName);

                        // set displayNames of relation, but only if it is shown in the notebook
                        final JSONObject aNbDisplayName = aNotebookAttrMap.optJSONObject(sRelClassName);
                        if (aNbDisplayName != null) {
                            // The outgoing relation is added only if the notebook shows it under
                            // its plain name.
                            aRelInfo.put(METAMODEL_DISPLAYNAMES_KEY, aNbDisplayName);
                            // add current relation to mapping
                            aDataMap.put(sAttrId, aRelInfo);
                        }

                        // set metaName of incoming relation, differs by having suffix METAMODEL_RELATIONS_INCOMING_SUFFIX
                        final JSONObject aIncomingNbDisplayName = aNotebookAttrMap.optJSONObject(sRelClassName + METAMODEL_RELATIONS_INCOMING_SUFFIX);
                        if (aIncomingNbDisplayName != null) {
                            // The copy goes through a string round-trip so that overwriting
                            // displayNames and metaName below leaves the outgoing entry already
                            // stored in aDataMap untouched. The incoming entry is added even when
                            // the relation has no outgoing entry. Example: relation id r1 is
                            // stored under r1_RELATIONS_INCOMING.
                            final JSONObject aIncomingRelInfo = new JSONObject(aRelInfo.toString());
                            aIncomingRelInfo.put(METAMODEL_DISPLAYNAMES_KEY, aIncomingNbDisplayName);
                            aIncomingRelInfo.put(METAMODEL_METANAME_KEY, sRelClassName + METAMODEL_RELATIONS_INCOMING_SUFFIX);
                            // add current incoming relation to mapping
                            aDataMap.put(sAttrId + METAMODEL_RELATIONS_INCOMING_SUFFIX, aIncomingRelInfo);
                        }
                    }

                    // mapping for current class is complete
                    aClassAttrMap.put(sClassName, aDataMap);
                }
            }
        }
        return aClassAttrMap;
    }

    /**
     * Checks if the attribute is in a notebook chapter or group and is made visible as a multiline attribute.
     * 
     * @param aNbStructure
     *            the class notebook structure
     * @param sAttrType
     *            the determined attribute type
     * @param sAttrMetaName
     *            the attribute's meta name
     * @return true if attribute is in a notebook chapter or group and attribute is of determined attribute type and made visible as a multiline attribute
     */
    final boolean isRichTextAllowed(final JSONObject aNbStructure, final String sAttrType, final String sAttrMetaName) {

        // we can return false immediately if not a valid rich text attribute type
        if (!RICHTEXT_ATTRTYPE_ALLOWED.contains(sAttrType)) {
            return false;
        }

        // exclude NAME attribute and return false immediately
        if (sAttrMetaName.equals("NAME")) {
            return false;
        }

        // The first matching notebook entry with a multiline control returns true. Non-multiline
        // matches keep the search going. A matching entry without ctrlType, or any malformed
        // level, ends in the catch and yields false.
        try {
            final JSONObject aChapters = aNbStructure.getJSONObject(METAMODEL_CHILDREN_KEY);
            final Iterator<String> aChaptersIterator = aChapters.keys();

            while (aChaptersIterator.hasNext()) {
                final String aChapterKey = aChaptersIterator.next();
                final JSONObject aChapter = aChapters.getJSONObject(aChapterKey);

                if (!aChapter.has(METAMODEL_CHILDREN_KEY)) {
                    continue;
                }

                final JSONObject aAttributeOrGroupChildren = aChapter.getJSONObject(METAMODEL_CHILDREN_KEY);
                final Iterator<String> aAttributeOrGroupIterator = aAttributeOrGroupChildren.keys();

                while (aAttributeOrGroupIterator.hasNext()) {
                    final String aAttributeOrGroupKey = aAttributeOrGroupIterator.next();
                    final JSONObject aAttributeOrGroup = aAttributeOrGroupChildren.getJSONObject(aAttributeOrGroupKey);

                    if (aAttributeOrGroup.has(METAMODEL_CHILDREN_KEY)) {
                        final JSONObject aGroup = aAttributeOrGroup.getJSONObject(METAMODEL_CHILDREN_KEY);
                        final Iterator<String> aGroupIterator = aGroup.keys();

                        while (aGroupIterator.hasNext()) {
                            final String aAttributeKey = aGroupIterator.next();
                            final JSONObject aAttribute = aGroup.getJSONObject(aAttributeKey);

                            if (!aAttribute.getString("sName").equals(sAttrMetaName)) {
                                continue;
                            }

                            final String sCtrlType = aAttribute.getString("ctrlType");

                            if (sCtrlType.equals(RICHTEXT_CTRLTYPE_ALLOWED)) {
                                return true;
                            }
                        }
                    } else {
                        if (!aAttributeOrGroup.getString("sName").equals(sAttrMetaName)) {
                            continue;
                        }

                        final String sCtrlType = aAttributeOrGroup.getString("ctrlType");

                        if (sCtrlType.equals(RICHTEXT_CTRLTYPE_ALLOWED)) {
                            return true;
                        }
                    }
                }
            }
            return false;

        } catch (final Exception e) {
            LOG.error("[COIS] {}.", e.getMessage());
            return false;
        }

    }

    /**
     * Checks if the attribute is of a valid date type
     * @param aNbStructure
     *            notebook structure
     * @param sAttrType
     *            the determined attribute type
     * @param sAttrMetaName
     *            the attribute's meta name
     * @return true if attribute is in of determined attribute type and metamodel property contains WITHOUT_TIME true
     */
    final boolean isDateOnly(final JSONObject aNbStructure, final String sAttrType, final String sAttrMetaName) {
        // we can return false immediately if not a valid date type
        if (!IS_DATEONLY_ATTRTYPE.contains(sAttrType)) {
            return false;
        }

        try {
            final JSONObject aChapters = aNbStructure.getJSONObject(METAMODEL_CHILDREN_KEY);
            final Iterator<String> aChaptersIterator = aChapters.keys();

            while (aChaptersIterator.hasNext()) {
                final String aChapterKey = aChaptersIterator.next();
                final JSONObject aChapter = aChapters.getJSONObject(aChapterKey);

                if (!aChapter.has(METAMODEL_CHILDREN_KEY)) {
                    continue;
                }

                final JSONObject aAttributeOrGroupChildren = aChapter.getJSONObject(METAMODEL_CHILDREN_KEY);
                final Iterator<String> aAttributeOrGroupIterator = aAttributeOrGroupChildren.keys();

                while (aAttributeOrGroupIterator.hasNext()) {
                    final String aAttributeOrGroupKey = aAttributeOrGroupIterator.next();
                    final JSONObject aAttributeOrGroup = aAttributeOrGroupChildren.getJSONObject(aAttributeOrGroupKey);

                    if (aAttributeOrGroup.has(METAMODEL_CHILDREN_KEY)) {
                        final JSONObject aGroup = aAttributeOrGroup.getJSONObject(METAMODEL_CHILDREN_KEY);
                        final Iterator<String> aGroupIterator = aGroup.keys();

                        while (aGroupIterator.hasNext()) {
                            final String aAttributeKey = aGroupIterator.next();
                            final JSONObject aAttribute = aGroup.getJSONObject(aAttributeKey);

                            if (!aAttribute.getString("sName").equals(sAttrMetaName)) {
                                continue;
                            }

                            // A matching attribute without properties throws here, which ends the
                            // whole search with false in the catch below.
                            final JSONObject aProperties = aAttribute.getJSONObject("properties");
                            if (aProperties != null) {
                                // Only "true" or "1" count. Any other value, or a missing key
                                // (optString gives an empty string), keeps the search going.
                                final String sDateOnly = aProperties.optString(IS_DATEONLY);
                                if (sDateOnly.equals("true") || sDateOnly.equals("1")) {
                                    return true;
                                }
                            }
                        }
                    } else {
                        if (!aAttributeOrGroup.getString("sName").equals(sAttrMetaName)) {
                            continue;
                        }

                        final JSONObject aProperties = aAttributeOrGroup.getJSONObject("properties");
                        if (aProperties != null) {
                            final String sDateOnly = aProperties.optString(IS_DATEONLY);
                            if (sDateOnly.equals("true") || sDateOnly.equals("1")) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;

        } catch (final Exception e) {
            LOG.error("[COIS] {}.", e.getMessage());
            return false;
        }
    }

    /**
     * Builds simplified metamodel JSONObject for classes. Modelling instances only included if
     * <i>bIncludeModellingInstances</i> is set to <b>true</b>.
     * 
     * @param aMetamodel
     *            the raw Metamodel object retrieved from ADO
     * @param bIncludeModellingInstances
     *            determines if class metamodel includes modelling instances
     * @return simplified metamodel JSONObject
     */
    private JSONObject buildClassAttrMapping(final JSONObject aMetamodel, final Boolean bIncludeModellingInstances) {
        // Class entries are read from the metamodel's "classes" member.
        return buildAttrMapping(aMetamodel, "classes", bIncludeModellingInstances);
    }

    /**
     * Builds simplified metamodel JSONObject for models. Modelling instances always included.
     * 
     * @param aMetamodel
     *            the raw Metamodel object retrieved from ADO
     * @return simplified metamodel JSONObject
     */
    private JSONObject buildModelAttrMapping(final JSONObject aMetamodel) {
        // Model entries are read from "modeltypes", with modelling instances always included.
        return buildAttrMapping(aMetamodel, "modeltypes", true);
    }

    /**
     * Get mapping from cached metamodel of attributes that are being displayed in notebook.
     * 
     * @param eProduct
     *            the ADO instance
     * @param sLang
     *            the language
     * @param bIncludeModels
     *            set to true to include the model mapping
     * @return JSONObject with attribute mapping
     * @throws Exception
     *             metamodel cache not found
     */
    public JSONObject getAttrMapping(final EAdoProduct eProduct, final String sLang, final boolean bIncludeModels) throws Exception {

        // A missing entry triggers up to two fetches. A failing fetch propagates to the caller. If
        // the cache itself throws, one fetch and one lookup are retried outside any catch.
        final ADOCacheManager cacheManager = ADOCacheManager.getInstance(m_restClient, m_aConfigManager);

        boolean isMetamodelForLangCached = false;
        try {
            isMetamodelForLangCached = cacheManager.getMetamodelCache().containsKey(eProduct.toString().toLowerCase() + "." + sLang);
        } catch (final Exception e) {
            isMetamodelForLangCached = false;
        }

        if (!isMetamodelForLangCached) {
            this.cacheMetamodel(eProduct, sLang, false);
        }
        MetamodelCache mmCache;
        try {
            mmCache = cacheManager.getMetamodelCache().get(eProduct.toString().toLowerCase() + "." + sLang);

            // cache entry may still be missing, fetch again
            if (mmCache == null) {
                this.cacheMetamodel(eProduct, sLang, false);
                mmCache = cacheManager.getMetamodelCache().get(eProduct.toString().toLowerCase() + "." + sLang);
            }

        } catch (final Exception e) {
            LOG.warn("[COIS] Tree cache is not available.");
            this.cacheMetamodel(eProduct, sLang, false);
            mmCache = cacheManager.getMetamodelCache().get(eProduct.toString().toLowerCase() + "." + sLang);
        }

        // "objects" always holds the class mapping including modelling instances. "models" is
        // added only on request.
        final JSONObject result = new JSONObject();
        result.put("objects", mmCache.getClassAttrMappingInclModellingInstances());
        if (bIncludeModels) {
            result.put("models", mmCache.getModelAttrMapping());
        }
        return result;

    }
}
