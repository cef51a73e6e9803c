/*
 * Builds an HTML table of the models in chosen model groups of a repository, for an export.
 * buildHtmlTable reads the current user's language, and getModelsData fetches the repository's
 * whole model group tree. findNode then finds each requested group in that tree, and
 * singleModelsGroupData sends one search for the model IDs of all those groups. buildTableRow
 * turns each search hit into a row. The constructor injects the REST client, locale manager,
 * config manager and text resolver, which are only read afterwards; in each request a 404 becomes
 * NotFoundException and any other non-200 status becomes ExportException.
 */
package com.welmenix.confluence.plugin.macros;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.rest.ERequestMethod;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;
import com.welmenix.confluence.plugin.rest.client.RESTRequestException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelListSearchMacroExporter {

  /** Logger. */
  private static final Logger LOG = LoggerFactory.getLogger(ModelListSearchMacroExporter.class);

  private final IRESTClient m_aRestClient;

  private final LocaleManager m_aLocaleManager;

  private final IAdoPluginConfigManager m_aConfigManager;

  private final I18nResolver i18n;

  public ModelListSearchMacroExporter(
    IRESTClient aRestClient,
    LocaleManager aLocaleManager,
    IAdoPluginConfigManager aConfigManager,
    I18nResolver i18n) {

    m_aRestClient = aRestClient;
    m_aLocaleManager = aLocaleManager;
    m_aConfigManager = aConfigManager;
    this.i18n = i18n;
  }

  /**
   * Returns an empty string, not an empty table, when getModelsData yields null, that is when no
   * requested group was found or the found groups hold no models. Otherwise the result is a
   * heading plus a table with a localized header row and one row per search hit. The heading falls
   * back to the localized title followed by the upper-cased product name when no title is passed.
   */
  public String buildHtmlTable(String sPassedTitle, String sGroupIDs, String sRepoId)
    throws NotFoundException, ExportException, RESTRequestException, ParseException,
    IOException {

    ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
    Locale aLang = m_aLocaleManager.getLocale(aUser);
    String sLang = aLang.getLanguage();

    JSONObject aModelsResult = getModelsData(sRepoId, sGroupIDs, sLang);

    if (aModelsResult == null) {
      return "";
    }

    String sTitle = sPassedTitle;
    if ((sPassedTitle == null) || sPassedTitle.isEmpty()) {
      sTitle = i18n.getText("com.welmenix.confluence.plugin.macro.modellist.title")
        + " "
        + ProductLoader.getProduct().toUpperCase();
    }

    // The title is HTML-escaped because it may come from the caller; the ${adoproduct} text in the
    // class attribute is written as it stands, unreplaced here.
    String sTable = "<h1>"
      + StringEscapeUtils.escapeHtml4(sTitle)
      + "</h1>"
      + "<table class=\"${adoproduct}-AdoHeaderTable confluenceTable wrapped header-table\"><tbody>";

    sTable += "<tr><th class=\"confluenceTh\">"
      + i18n.getText("com.welmenix.confluence.plugin.macro.modellist.type")
      + "</th><th class=\"confluenceTh\">"
      + i18n.getText("com.welmenix.confluence.plugin.macro.modellist.name")
      + "</th><th class=\"confluenceTh\">"
      + i18n.getText("com.welmenix.confluence.plugin.macro.modellist.status")
      + "</th></tr>";
    // optJSONArray tolerates a result without "items", which gives a table holding only the header
    // row.
    JSONArray aModels = aModelsResult.optJSONArray("items");
    if (aModels != null) {
      for (int i = 0; i < aModels.length(); i++) {
        JSONObject aModel = aModels.getJSONObject(i);
        // Hits whose metaName is MT_ANALYSIS_DATA get no row; getString fails if a hit has no
        // metaName at all.
        if (!aModel.getString("metaName").equals("MT_ANALYSIS_DATA")) {
          sTable += buildTableRow(aModel);
        }
      }
    }

    sTable += "</tbody></table>";
    return sTable;
  }

  /**
   * Every value is HTML-escaped before it is put into the markup, including the link target. The
   * name, type, link.href and attributes keys are required, and a missing one makes the getters
   * fail.
   */
  private String buildTableRow(JSONObject aModel) {
    String name = aModel.getString("name");
    String type = aModel.getString("type");

    JSONObject link = aModel.getJSONObject("link");
    String linkHref = link.getString("href");

    JSONArray aAttributes = aModel.getJSONArray("attributes");

    // The search requests only the MFB_RWF_STATE attribute, so the first entry of attributes is
    // read as the state; an empty array leaves the status cell empty.
    JSONObject aStateAttribute = aAttributes.optJSONObject(0);
    String state = "";
    if (aStateAttribute != null) {
      state = aStateAttribute.getString("value");
    }

    return "<tr><td class=\"confluenceTd\">"
      + StringEscapeUtils.escapeHtml4(type)
      + "</td><td class=\"confluenceTd\"><a href=\""
      + StringEscapeUtils.escapeHtml4(linkHref)
      + "\">"
      + StringEscapeUtils.escapeHtml4(name)
      + "</a></td><td class=\"confluenceTd\">"
      + StringEscapeUtils.escapeHtml4(state)
      + "</td></tr>";
  }

  /**
   * Loads the model group tree of the repository, collects the groups with the given IDs and
   * searches for the models contained in these groups.
   * @param sRepoId The repository ID
   * @param sGroupIDs Semicolon separated group IDs (without braces)
   * @param sLang Language sent in the Accept-Language header
   * @return The search result, or null if none of the groups was found or they contain no models.
   */
  private JSONObject getModelsData(String sRepoId, String sGroupIDs, String sLang)
    throws ParseException, IOException, NotFoundException, ExportException,
    RESTRequestException {

    EAdoProduct eProduct = ProductLoader.getAdoProduct();

    Map<String, String[]> aParams = new HashMap<String, String[]>();

    // The same range-end value is sent again with the search request.
    String[] aRangeEndParam = new String[] { "-1" };
    aParams.put("range-end", aRangeEndParam);

    String[] aRecursiveParam = new String[] { "true" };
    aParams.put("recursive", aRecursiveParam);

    String[] aUseCacheParam = new String[] { "false" };
    aParams.put("useCache", aUseCacheParam);

    Map<String, String> aHeaders = new HashMap<String, String>();
    aHeaders.put("Accept", "application/json");
    aHeaders.put("Accept-Language", sLang);

    // Utils.getRESTVersion returns the cached version when present and otherwise queries the
    // server and caches it, so only the first call costs a request.
    String sRESTVersion = Utils.getRESTVersion(m_aRestClient, eProduct, m_aConfigManager);

    String sPath = "rest/" + sRESTVersion + "/repos/" + sRepoId + "/modelgroups/root";

    // Try-with-resources closes the response on every path, including the throws below, but only
    // after the body has been read.
    try (CloseableHttpResponse aHttpResponse = m_aRestClient.sendAndReceiveAuthenticatedRESTRequest(
      eProduct,
      ERequestMethod.GET,
      sPath,
      aParams,
      aHeaders,
      "")) {

      int nStatusCode = aHttpResponse.getStatusLine().getStatusCode();

      if (nStatusCode == 404) {
        LOG.error("[COIS] Cannot find repository {} during export", sRepoId);
        throw new NotFoundException("[COIS] Cannot find repository " + sRepoId + " during export");
      }
      else if (nStatusCode != 200) {
        LOG.error("[COIS] Cannot retrieve data for repository {} during export", sRepoId);
        throw new ExportException("[COIS] Cannot retrieve data for repository with id "
          + sRepoId
          + " during export");
      }

      else {
        HttpEntity aResponseEntity = aHttpResponse.getEntity();
        String responseText = EntityUtils.toString(aResponseEntity, StandardCharsets.UTF_8);

        JSONObject groupsJsonObject = new JSONObject(responseText);
        // Each ID is wrapped in braces to match the tree's id format; for example "a1;b2" is
        // looked up as "{a1}" and "{b2}". split drops trailing empty pieces, but an empty middle
        // piece, as in "a1;;b2", is looked up as "{}".
        String[] groupIDsArray = sGroupIDs.split(";");

        JSONArray aModelsGroups = new JSONArray();

        for (int i = 0; i < groupIDsArray.length; i++) {
          String sGroupID = "{" + groupIDsArray[i] + "}";

          JSONObject aNode = findNode(sGroupID, groupsJsonObject.getJSONObject("group"));

          // IDs that are not found are skipped without an error. An ID listed twice adds its group
          // twice, so its model IDs reach the query twice.
          if (aNode != null) {
            aModelsGroups.put(aNode);
          }
        }

        if (aModelsGroups.length() > 0) {
          return singleModelsGroupData(sRepoId, aModelsGroups, sLang);
        }
        else {
          return null;
        }
      }
    }
  }

  /**
   * Turns the found groups into a single search request and returns the parsed response body. It
   * returns null before any request is sent when none of the groups has a "models" array with
   * entries.
   */
  private JSONObject singleModelsGroupData(String sRepoId, JSONArray aModelsGroups, String sLang)
    throws ParseException, IOException, NotFoundException, ExportException,
    RESTRequestException {
    /*
     * The search filter is sent as URL-encoded JSON in the "query" parameter, e.g.
     * { "filters": [ { "attrName": "ID", "values": [ "{...}" ], "op": "OP_EQ" } ] }
     */

    EAdoProduct eProduct = ProductLoader.getAdoProduct();
    Map<String, String[]> aParams = new HashMap<String, String[]>();

    JSONObject aQueryJSON = new JSONObject();
    JSONArray aFiltersArray = new JSONArray();

    JSONObject aQueryItem = new JSONObject();
    aQueryItem.put("attrName", "ID");

    JSONArray aQueryValuesArray = new JSONArray();
    // Model IDs of all groups go into one values array; for example groups holding [m1, m2] and
    // [m3] give values [m1, m2, m3] under a single ID filter with OP_EQ.
    for (int i = 0; i < aModelsGroups.length(); i++) {
      JSONArray aModelsGroup = aModelsGroups.getJSONObject(i).optJSONArray("models");

      if (aModelsGroup != null) {
        for (int j = 0; j < aModelsGroup.length(); j++) {
          String sModelID = aModelsGroup.getJSONObject(j).getString("id");
          aQueryValuesArray.put(sModelID);
        }
      }
    }

    if (aQueryValuesArray.length() < 1) {
      return null;
    }

    aQueryItem.put("values", aQueryValuesArray);
    aQueryItem.put("op", "OP_EQ");

    aFiltersArray.put(aQueryItem);

    aQueryJSON.put("filters", aFiltersArray);

    // The filter JSON is URL-encoded as UTF-8 before it is put in the query parameter.
    String sQuery = URLEncoder.encode(aQueryJSON.toString(), "UTF-8");

    String[] aRangeEndParam = new String[] { "-1" };
    aParams.put("range-end", aRangeEndParam);

    String[] aQuery = new String[] { sQuery };
    aParams.put("query", aQuery);

    String[] aStateAttrParam = new String[] { "MFB_RWF_STATE" };
    aParams.put("attribute", aStateAttrParam);

    Map<String, String> aHeaders = new HashMap<String, String>();
    aHeaders.put("Accept", "application/json");
    aHeaders.put("Accept-Language", sLang);

    // The search path uses a fixed REST version segment, unlike the model group path, which uses
    // the version resolved through Utils.
    String sPath = "rest/2.0/repos/" + sRepoId + "/search";

    try (CloseableHttpResponse aHttpResponse = m_aRestClient.sendAndReceiveAuthenticatedRESTRequest(
      eProduct,
      ERequestMethod.GET,
      sPath,
      aParams,
      aHeaders,
      "")) {

      int nStatusCode = aHttpResponse.getStatusLine().getStatusCode();

      if (nStatusCode == 404) {
        LOG.error("[COIS] Cannot find repository {} during export", sRepoId);
        throw new NotFoundException("[COIS] Cannot find repository " + sRepoId + " during export");
      }
      else if (nStatusCode != 200) {
        LOG.error("[COIS] Cannot execute search in repository {} during export", sRepoId);
        throw new ExportException("[COIS] Cannot execute search in repository with id "
          + sRepoId
          + " during export");
      }
      else {
        HttpEntity aResponseEntity = aHttpResponse.getEntity();
        String responseText = EntityUtils.toString(aResponseEntity, StandardCharsets.UTF_8);

        return new JSONObject(responseText);
      }
    }
  }

  /**
   * Searches depth-first in pre-order: the node itself is tested first, then each subgroup in
   * array order. The first match wins, so a duplicate ID deeper or later in the tree is never
   * returned. The comparison is exact, braces included, and recursion depth grows with tree depth.
   * A node without an "id" key makes getString fail.
   */
  private JSONObject findNode(String sId, JSONObject aCurrentNode) {
    if (sId.equals(aCurrentNode.getString("id"))) {
      return aCurrentNode;
    }
    else if (aCurrentNode.optJSONArray("subgroups") != null) {
      JSONArray aSubGroupArray = aCurrentNode.getJSONArray("subgroups");

      for (int i = 0; i < aSubGroupArray.length(); i++) {
        JSONObject aCurrentChild = aSubGroupArray.getJSONObject(i);

        JSONObject aResult = findNode(sId, aCurrentChild);

        if (aResult != null) {
          return aResult;
        }
      }

    }
    // Reached both for a leaf that does not match and for a branch whose subgroups all returned
    // null.
    return null;
  }

}
