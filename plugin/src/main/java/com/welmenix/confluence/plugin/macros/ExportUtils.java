package com.welmenix.confluence.plugin.macros;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.rest.ERequestMethod;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;
import com.welmenix.confluence.plugin.rest.client.RESTRequestException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches model titles and model or view images for the PDF, Word and HTML exports of the image
 * macros. A 404 raises NotFoundException, a 410 (model deleted) ParseException("deleted") and any
 * other non-200 status ExportException.
 */
public class ExportUtils {

  private ExportUtils() {
    throw new IllegalStateException("Utility class");
  }

  /** Logger. */
  private static final Logger LOG = LoggerFactory.getLogger(ExportUtils.class);

  private static final String MIME_JSON = "application/json";
  private static final String MIME_PNG = "image/png";
  private static final int STATUS_GONE = 410;

  /**
   * Returns the model name as an escaped &lt;h2&gt; heading. With useLatestVersion "true" and a
   * server with REST 3.0 the latest version of the model is read; null counts as "false".
   */
  public static String getModelTitle(IRESTClient aRestClient, LocaleManager aLocaleManager,
    IAdoPluginConfigManager aConfigManager, EAdoProduct eProduct, String sRepoId, String sModelId,
    String sUseLatestVersion) throws NotFoundException, ExportException, RESTRequestException, IOException {

    String sPath = getModelPath(aRestClient, aConfigManager, eProduct, sRepoId, sModelId, sUseLatestVersion);
    JSONObject aModel = getJSON(aRestClient, eProduct, sPath, getLanguage(aLocaleManager), sModelId);
    return "<h2>" + StringEscapeUtils.escapeHtml4(aModel.getJSONObject("item").getString("name")) + "</h2>";
  }

  /**
   * Returns "model_name" (an &lt;h2&gt; heading, always) and "view_name" (an &lt;h3&gt; heading),
   * the latter only if sTypeId is one of the model's views. IDs are compared without braces.
   */
  public static Map<String, String> getViewTitle(IRESTClient aRestClient, LocaleManager aLocaleManager,
    EAdoProduct eProduct, String sRepoId, String sModelId, String sTypeId)
    throws NotFoundException, ExportException, RESTRequestException, IOException {

    String sLang = getLanguage(aLocaleManager);
    Map<String, String> aTitles = new HashMap<>();
    // No config manager is given, so the stored model version is read.
    JSONObject aModel = getJSON(aRestClient, eProduct, "rest/2.0/repos/" + sRepoId + "/models/" + sModelId, sLang, sModelId);
    aTitles.put("model_name", "<h2>" + StringEscapeUtils.escapeHtml4(aModel.getJSONObject("item").getString("name")) + "</h2>");

    if (sTypeId == null) {
      return aTitles;
    }
    JSONObject aViews = getJSON(aRestClient, eProduct, "rest/2.1/repos/" + sRepoId + "/models/" + sModelId + "/views", sLang, sModelId);
    JSONArray aItems = aViews.optJSONArray("items");
    if (aItems != null) {
      for (JSONObject aView : aItems.objects()) {
        if (stripBraces(aView.getString("id")).equalsIgnoreCase(stripBraces(sTypeId))) {
          aTitles.put("view_name", "<h3>" + StringEscapeUtils.escapeHtml4(aView.getString("name")) + "</h3>");
          break;
        }
      }
    }
    return aTitles;
  }

  /**
   * Writes the PNG image of the model (sTypeId null) or of one of its views (sTypeId given) to
   * aOut. The caller closes the stream. A null useLatestVersion selects the stored model version.
   */
  public static void writeImage(IRESTClient aRestClient, LocaleManager aLocaleManager,
    IAdoPluginConfigManager aConfigManager, EAdoProduct eProduct, String sRepoId, String sModelId,
    String sTypeId, String sUseLatestVersion, OutputStream aOut)
    throws NotFoundException, ExportException, RESTRequestException, IOException {

    String sPath;
    if (sTypeId == null) {
      sPath = getModelPath(aRestClient, aConfigManager, eProduct, sRepoId, sModelId, sUseLatestVersion) + "/image";
    }
    else {
      sPath = "rest/2.1/repos/" + sRepoId + "/models/" + sModelId + "/views/" + sTypeId + "/image";
    }
    try (CloseableHttpResponse aHttpResponse = send(aRestClient, eProduct, sPath, MIME_PNG, getLanguage(aLocaleManager))) {
      checkStatus(aHttpResponse, sModelId);
      aHttpResponse.getEntity().writeTo(aOut);
    }
  }

  private static String getModelPath(IRESTClient aRestClient, IAdoPluginConfigManager aConfigManager,
    EAdoProduct eProduct, String sRepoId, String sModelId, String sUseLatestVersion) {
    // Only the exact string "true" selects the latest version, and only with REST 3.0.
    if ("true".equals(sUseLatestVersion) && Utils.checkRESTVersion(aRestClient, eProduct, aConfigManager, "3.0")) {
      return "rest/3.0/repos/" + sRepoId + "/models/" + sModelId + "/latest";
    }
    return "rest/2.0/repos/" + sRepoId + "/models/" + sModelId;
  }

  private static JSONObject getJSON(IRESTClient aRestClient, EAdoProduct eProduct, String sPath, String sLang,
    String sModelId) throws NotFoundException, ExportException, RESTRequestException, IOException {
    try (CloseableHttpResponse aHttpResponse = send(aRestClient, eProduct, sPath, MIME_JSON, sLang)) {
      checkStatus(aHttpResponse, sModelId);
      return new JSONObject(EntityUtils.toString(aHttpResponse.getEntity(), StandardCharsets.UTF_8));
    }
  }

  private static CloseableHttpResponse send(IRESTClient aRestClient, EAdoProduct eProduct, String sPath,
    String sAccept, String sLang) throws RESTRequestException {
    Map<String, String> aHeaders = new HashMap<String, String>();
    aHeaders.put("Accept", sAccept);
    aHeaders.put("Accept-Language", sLang);
    return aRestClient.sendAndReceiveAuthenticatedRESTRequest(eProduct, ERequestMethod.GET, sPath,
      new HashMap<String, String[]>(), aHeaders, "");
  }

  private static void checkStatus(CloseableHttpResponse aHttpResponse, String sModelId)
    throws NotFoundException, ExportException {
    int nStatusCode = aHttpResponse.getStatusLine().getStatusCode();
    if (nStatusCode == 404) {
      LOG.error("[COIS] Cannot find model with id {} during export", sModelId);
      throw new NotFoundException("[COIS] Cannot find model with id " + sModelId + " during export");
    }
    if (nStatusCode == STATUS_GONE) {
      // The callers turn exactly this message into the "model has been deleted" notice.
      throw new ParseException("deleted");
    }
    if (nStatusCode != 200) {
      LOG.error("[COIS] Cannot retrieve model with id {} during export (status {})", sModelId, nStatusCode);
      throw new ExportException("[COIS] Cannot retrieve model with id " + sModelId + " during export");
    }
  }

  private static String stripBraces(String sId) {
    return sId.replace("{", "").replace("}", "");
  }

  private static String getLanguage(LocaleManager aLocaleManager) {
    return aLocaleManager.getLocale(AuthenticatedUserThreadLocal.get()).getLanguage();
  }
}
