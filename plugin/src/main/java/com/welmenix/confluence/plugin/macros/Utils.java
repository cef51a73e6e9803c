package com.welmenix.confluence.plugin.macros;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.cache.ADOCacheManager;
import com.welmenix.confluence.plugin.metaModel.AdoMetaModelManager;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;
import com.welmenix.confluence.plugin.rest.client.RESTRequestException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

  /**
   * Throws so the class cannot be instantiated, even through reflection.
   */
  private Utils() {
    throw new IllegalStateException("Utility class");
  }
  /** Logger. */
  private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

  /**
   * Creates a new AdoMetaModelManager on every call and checks the API in the current user's
   * locale language.
   */
  public static boolean checkMetamodelAPI(IRESTClient restClient, IAdoPluginConfigManager configManager,
    LocaleManager localeManager, EAdoProduct product) {
    ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    Locale aLang = localeManager.getLocale(user);
    String sLang = aLang.getLanguage();
    AdoMetaModelManager adoMetaModelManager = new AdoMetaModelManager(restClient, configManager);
    return adoMetaModelManager.checkAPI(product, sLang);
  }

  public static String getUserName() {
    ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    // With no authenticated user, the name is "".
    return (user == null) ? "" : user.getName();

  }

  /**
   * Creates an attribute map based on the given "attributes" array. Will create "new" attributes for
   * all targets with direction = INCOMING.
   * @param aAttributes
   * @return The mapping from attribute's meta name to the attribute's JSON representation itself.
   * Targets with direction = INCOMING will be mapped to the "_RELATIONS_INCOMING" attribute
   * instead.
   */
  public static Map<String, JSONObject> getAttributeMap(JSONArray aAttributes) {
    HashMap<String, JSONObject> aAttributeMap = new HashMap<>();

    for (JSONObject aAttribute : aAttributes.objects()) {
      String sMetaName = aAttribute.getString("metaName");

      JSONArray aTargets = aAttribute.optJSONArray("targets");

      // An attribute with targets is split into two entries. The original metaName keeps every
      // target that is not INCOMING, and metaName plus "_RELATIONS_INCOMING" gets the INCOMING
      // ones. For example, "REL" with 3 targets, 1 of them INCOMING, gives "REL" with 2 and
      // "REL_RELATIONS_INCOMING" with 1.
      if (aTargets != null) {
        // separate targets into incoming and outgoing ones;
        // the outgoing attribute keeps the original metaName
        JSONObject aIncomingAttr = new JSONObject(aAttribute.toString());
        aIncomingAttr.put("metaName", sMetaName + "_RELATIONS_INCOMING");
        JSONArray aIncomingTargets = new JSONArray();

        JSONObject aOutgoingAttr = new JSONObject(aAttribute.toString());
        JSONArray aOutgoingTargets = new JSONArray();

        for (JSONObject aTarget : aTargets.objects()) {

          // A target without a direction counts as outgoing.
          String sDirection = aTarget.optString("direction");

          if (sDirection.equals("INCOMING")) {
            aIncomingTargets.put(aTarget);
          }
          else {
            aOutgoingTargets.put(aTarget);
          }
        }

        aOutgoingAttr.put("targets", aOutgoingTargets);
        aAttributeMap.put(sMetaName, aOutgoingAttr);

        aIncomingAttr.put("targets", aIncomingTargets);
        aAttributeMap.put(sMetaName + "_RELATIONS_INCOMING", aIncomingAttr);

      }
      else {
        // With duplicate metaNames, the later attribute replaces the earlier one.
        aAttributeMap.put(sMetaName, aAttribute);
      }

    }
    return aAttributeMap;
  }

  /**
   * Returns the display names map, i.e. mapping from attribute meta name to the display names of the
   * given artefact meta model
   * @param aArtefactMetamodel Metamodel of a single artefact (as sent by ADO)
   * @return The JSON object, which maps from attribute meta names to their display names.
   */
  private static JSONObject getArtefactDisplayNameMap(JSONObject aArtefactMetamodel) {
    JSONObject aDisplayNameMap = new JSONObject();
    for (String sAttrId : aArtefactMetamodel) {
      JSONObject aAttr = aArtefactMetamodel.getJSONObject(sAttrId);
      // Every attribute must have "displayNames"; getJSONObject throws otherwise.
      JSONObject aDisplayNames = aAttr.getJSONObject("displayNames");
      String sName = aAttr.optString("metaName");

      if (sName.isEmpty()) {
        continue; // skip attributes without a metaName
      }

      aDisplayNameMap.put(sName, aDisplayNames);
    }

    return aDisplayNameMap;
  }

  /**
   * Returns the display names map from the metamodel of a given artefact type and a certain class.
   * @param aMetamodel The whole metamodel JSON object
   * @param sArtefactType The artefact type (i.e. either "models" or "objects")
   * @param sClassName The name of the desired artefact's class
   * @return The JSON object with the display names of the given class' attributes, i.e. mapping
   * from attribute "metaName" to the "displayNames" object.
   */
  public static JSONObject getDisplayNameMapForArtefact(
    JSONObject aMetamodel,
    String sArtefactType,
    String sClassName) {

    JSONObject aClassesMetamodel = aMetamodel.optJSONObject(sArtefactType);
    JSONObject aClassMetamodel = aClassesMetamodel.optJSONObject(sClassName);
    return getArtefactDisplayNameMap(aClassMetamodel);
  }

  public static JSONObject getDisplayNameMap(JSONObject aMetamodel) {
    JSONObject aModelsMetamodel = aMetamodel.optJSONObject("models");
    JSONObject aObjectsMetamodel = aMetamodel.optJSONObject("objects");
    JSONObject aDisplayNameMap = new JSONObject();

    // Model and object classes share one map. An object class with the same meta name as a model
    // class replaces that entry.
    for (Iterator<String> aModelsKeys =
      aModelsMetamodel.keys(); aModelsKeys.hasNext();) { // keys are the model class meta names
      String sKey = aModelsKeys.next();
      JSONObject aArtefactMetamodel = aModelsMetamodel.optJSONObject(sKey);
      aDisplayNameMap.put(sKey, getArtefactDisplayNameMap(aArtefactMetamodel));
    }

    for (Iterator<String> aObjectsKeys =
      aObjectsMetamodel.keys(); aObjectsKeys.hasNext();) { // keys are the object class meta names
      String sKey = aObjectsKeys.next();
      JSONObject aArtefactMetamodel = aObjectsMetamodel.optJSONObject(sKey);
      aDisplayNameMap.put(sKey, getArtefactDisplayNameMap(aArtefactMetamodel));
    }

    return aDisplayNameMap;
  }

  public static boolean checkRESTVersion(
    IRESTClient restClient,
    EAdoProduct product,
    IAdoPluginConfigManager configManager,
    String version) {

    ADOCacheManager cacheManager = ADOCacheManager.getInstance(restClient, configManager);
    Optional<String> cachedRESTVersion = cacheManager.getCachedRESTVersion();
    // On a cache miss the version is fetched and cached. Any failure yields false rather than an
    // exception.
    if (!cachedRESTVersion.isPresent()) {
      try {
        String restVersion = cacheManager.getRESTVersion(product);
        cacheManager.cacheRESTVersion(restVersion);
        cachedRESTVersion = cacheManager.getCachedRESTVersion();
      }
      catch (Exception e) {
        return false;
      }
    }

    if (cachedRESTVersion.isPresent()) {
      return checkIfVersionIncludedInRESTVersion(version, cachedRESTVersion.get());
    }
    else {
      return false;
    }
  }

  /**
   * Both strings are compared as decimal numbers, e.g. "2.0" against "2.1" gives true. If either
   * string cannot be parsed, the result is false.
   */
  private static boolean checkIfVersionIncludedInRESTVersion(String version, String restVersion) {
    try {
      return Double.parseDouble(version) <= Double.parseDouble(restVersion);
    }
    catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Unlike checkRESTVersion, a failed lookup here is logged and rethrown to the caller.
   */
  public static String getRESTVersion(IRESTClient restClient, EAdoProduct product, IAdoPluginConfigManager configManager)
    throws RESTRequestException, IOException {
    ADOCacheManager cacheManager = ADOCacheManager.getInstance(restClient, configManager);
    Optional<String> cachedRESTVersion = cacheManager.getCachedRESTVersion();
    if (cachedRESTVersion.isPresent()) {
      return cachedRESTVersion.get();
    }
    else {
      try {
        String restVersion = cacheManager.getRESTVersion(product);
        cacheManager.cacheRESTVersion(restVersion);
        return restVersion;
      }
      catch (RESTRequestException | IOException e) {
        LOG.error("[COIS] Could not get REST version.");
        throw e;
      }
    }
  }
}
