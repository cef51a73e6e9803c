/*
 * Contract for authenticated REST calls against an EAdoProduct and for a liveness check.
 */
package com.welmenix.confluence.plugin.rest.client;

import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.rest.ERequestMethod;

import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;

public abstract interface IRESTClient {
  /**
   * Sends eRequestMethod to sRESTPath with query parameters asParams, headers aHeaders and body
   * sBody; callers close the returned response after reading, as IconManager does.
   */
  public abstract CloseableHttpResponse sendAndReceiveAuthenticatedRESTRequest(EAdoProduct eProduct, ERequestMethod eRequestMethod, String sRESTPath, Map<String, String[]> asParams, Map<String, String> aHeaders, String sBody) throws RESTRequestException, RESTWhitelistViolationException;

  /**
   * Same request with an extra skipThreshold flag.
   */
  public abstract CloseableHttpResponse sendAndReceiveAuthenticatedRESTRequest(EAdoProduct eProduct, ERequestMethod eRequestMethod, String sRESTPath, Map<String, String[]> asParams, Map<String, String> aHeaders, String sBody, boolean skipThreshold) throws RESTRequestException, RESTWhitelistViolationException;

  /**
   * Returns a liveness result for eProduct, controlled by bAuth, and may throw
   * RESTAdoWebNotAliveException instead.
   */
  public abstract boolean isAdoWebAlive(EAdoProduct eProduct, boolean bAuth) throws RESTRequestException, RESTAdoWebNotAliveException, RESTWhitelistViolationException;
}
