/*
 * Finds the PNG icon for a metamodel class or model type. It checks the shared ADOCacheManager
 * first, then uses a bundled image for one fixed user class id, and otherwise makes a REST call
 * through IRESTClient. Found icons are cached under the raw classId, and failures return null.
 */
package com.welmenix.confluence.plugin.rest;

import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.cache.ADOCacheManager;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;
import com.welmenix.confluence.plugin.rest.client.RESTRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

public class IconManager {
  /**
   * Class id answered from the bundled USER.png instead of REST; it is compared with equals, so
   * only exactly this form matches.
   */
  private static final String USER_CLASS_ID = "0127098d-50f0-4d0e-a054-c19de9bc9b0a";
  private static final Logger LOG = LoggerFactory.getLogger(IconManager.class);
  private final IRESTClient m_aRestClient;
  final IAdoPluginConfigManager m_aConfigManager;

  public IconManager(IRESTClient aRestClient, IAdoPluginConfigManager aConfigManager) {
    m_aRestClient = aRestClient;
    this.m_aConfigManager = aConfigManager;
  }

  @Nullable
  private byte[] getUserIcon() {
    String product = ProductLoader.getProduct();
    try (InputStream userImageInput = this.getClass().getClassLoader().getResourceAsStream("com/welmenix/confluence/plugin/" + product + "/images/USER.png")) {
      return IOUtils.toByteArray(userImageInput);
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      return null;
    }
  }

  @Nullable
  public byte[] getIcon(String artefactType, String classId) {
    // Null arguments return null before the cache is touched.
    if (artefactType == null || classId == null) {
      return null;
    }

    ADOCacheManager cacheManager = ADOCacheManager.getInstance(m_aRestClient, m_aConfigManager);
    byte[] cachedIcon = cacheManager.getCachedIcon(classId);

    if (cachedIcon != null) {
      return cachedIcon;
    }

    if (classId.equals(USER_CLASS_ID)) {
      byte[] userIcon = getUserIcon();
      cacheManager.cacheIcon(classId, userIcon);
      return userIcon;
    }

    Map<String, String> headers = new HashMap<>();
    headers.put("Accept", "image/png");
    // DIAGRAM maps to the modeltypes endpoint, anything else to classes.
    String path = artefactType.equals("DIAGRAM") ? "modeltypes" : "classes";
    // Braces are stripped only for the URL, e.g. {1234} becomes 1234, while the cache key keeps
    // the braces.
    String id = classId.replace("{", "").replace("}", "");

    try (CloseableHttpResponse aHttpResponse = m_aRestClient.sendAndReceiveAuthenticatedRESTRequest(ProductLoader.getAdoProduct(), ERequestMethod.GET, "rest/2.0/metamodel/" + path + "/" + id + "/icon", new HashMap(), headers, "")) {
      // Only a 200 response is read and cached; any other status returns null uncached, so the
      // next call asks the server again, and try-with-resources closes the response either way.
      if (aHttpResponse.getStatusLine().getStatusCode() == 200) {
        HttpEntity aResponseEntity = aHttpResponse.getEntity();
        byte[] imageData = EntityUtils.toByteArray(aResponseEntity);
        cacheManager.cacheIcon(classId, imageData);
        return imageData;
      }

      return null;

    } catch (RESTRequestException | RuntimeException | IOException e) {
      LOG.error(e.getMessage(), e);
      return null;
    }
  }
}
