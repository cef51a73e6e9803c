/*
 * Relays browser calls to the REST API of ADONIS or ADOIT, picked by the first path segment, and
 * sends the upstream status, headers and body back. Each request must pass the PermissionUtils
 * check against the product config and then the license check. Only after both does it forward the
 * query parameters, the Accept and Accept-Language headers and the body through IRESTClient. Tree
 * requests for model or object groups may be answered from, or stored into, the shared
 * ADOCacheManager, keyed by product, repository id, "models" or "objects", and language, and calls
 * that touch subgroups trigger a recache afterwards. Whitelist violations map to 417, upstream
 * errors to their own status, and other failures to 500.
 */
package com.welmenix.confluence.plugin.servlet;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.PermissionUtils;
import com.welmenix.confluence.plugin.cache.ADOCacheManager;
import com.welmenix.confluence.plugin.cache.TreeCache;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;
import com.welmenix.confluence.plugin.license.ILicenseManager;
import com.welmenix.confluence.plugin.rest.ERequestMethod;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;
import com.welmenix.confluence.plugin.rest.client.RESTRequestException;
import com.welmenix.confluence.plugin.rest.client.RESTWhitelistViolationException;
import com.welmenix.confluence.plugin.servlet.exceptions.NoRepoIdInPathException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This annotation lets anonymous calls through, so the user check and the license check in
 * processRequest decide access.
 */
@AnonymousSiteAccess
public class AdoConnectorServlet extends AdoBaseServlet {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(AdoConnectorServlet.class);
    /**
     * version id
     */
    private static final long serialVersionUID = 289937344847110540L;

    /**
     * Sends the authenticated upstream calls and is also handed to ADOCacheManager.getInstance.
     */
    private final IRESTClient m_aRestClient;
    /**
     * Supplies the per-product config, which is queried anew at each cache decision rather than
     * held in a local.
     */
    private final IAdoPluginConfigManager m_aConfigManager;
    private final ILicenseManager licenseManager;

    /**
     * @param aUserManager    A user manager implementation
     */
    public AdoConnectorServlet(
            UserManager aUserManager,
            LoginUriProvider aLoginUrlProvider,
            IRESTClient aRestClient,
            IAdoPluginConfigManager aConfigManager,
            ILicenseManager licenseManager,
            SpacePermissionManager spacePermissionManager) {
        super(aUserManager, aLoginUrlProvider, spacePermissionManager);
        m_aRestClient = aRestClient;
        m_aConfigManager = aConfigManager;
        this.licenseManager = licenseManager;
    }

    /**
     *
     * @param subpath
     * @return repoID
     * @throws com.welmenix.confluence.plugin.servlet.exceptions.NoRepoIdInPathException
     */
    private String getRepoIDFromPath(String subpath) throws NoRepoIdInPathException {
        // The version must be one of the listed alternatives. The lazy group stops the repository
        // id at the first "/modelgroups" or "/objectgroups", and lookingAt anchors only the start,
        // so trailing segments are allowed. Example: "rest/4.0/repos/{r1}/objectgroups/abc" gives
        // "{r1}".
        Pattern pattern = Pattern.compile("rest/(?:1.0|2.0|2.1|3.0|4.0)/repos/(.*?)/(modelgroups|objectgroups)/*", Pattern.DOTALL); // optional trailing slashes

        Matcher matcher = pattern.matcher(subpath);
        if (matcher.lookingAt()) {
            return matcher.group(1);
        }
        // Reached when the subpath does not start with a repository groups path; the cache read
        // below catches this and falls back to forwarding.
        throw new NoRepoIdInPathException("No repoId found in path \"" + subpath + "\"");
    }

    @Override
    protected void processRequest(ERequestMethod eMethod, HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException {

        try {
            // Read path
            String sPath = aRequest.getPathInfo();

            // Path info such as "/adonis/rest/4.0/repos" loses its leading slash here, and the
            // product prefix is cut off next, leaving the subpath "rest/4.0/repos" that is sent
            // upstream.
            if (sPath.startsWith("/")) {
                sPath = sPath.substring(1);
            }

            // Check path correctness
            EAdoProduct eProduct;
            String sSubPath;
            if (sPath.startsWith("adonis/")) {
                // Read adoProduct from path
                eProduct = EAdoProduct.ADONIS;
                // Extract subpath
                sSubPath = sPath.substring("adonis/".length());
            } else if (sPath.startsWith("adoit/")) {
                // Read adoProduct from path
                eProduct = EAdoProduct.ADOIT;
                // Extract subpath
                sSubPath = sPath.substring("adoit/".length());
            } else {
                LOG.error("Path must start with either 'adonis/' or 'adoit/'. Path was: '{}'", sPath);
                aResponse.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
                return;
            }

            UserProfile aUser = m_aUserManager.getRemoteUser(aRequest);

            // only relevant spaces where this user is authorized
            AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
            // Authorization runs before the license check, so an unauthorized caller is redirected
            // to login without learning the license state.
            if (!PermissionUtils.isAuthorized(m_aSpacePermissionManager, aConfig, aUser)) {
                redirectToLogin(aRequest, aResponse);
                return;
            }

            // An invalid license ends the request with 402 and no body; the reason travels in the
            // license-error header.
            if (!licenseManager.hasValidLicense()) {
                aResponse.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
                aResponse.setContentType(ContentType.APPLICATION_JSON.getMimeType());
                aResponse.setHeader("license-error", licenseManager.getErrorMessage());
                return;
            }


            // Extract all ADOcontrol request parameters
            Map<String, String[]> aParams = new HashMap<>();
            // The parameter map is copied because the servlet API returns it unmodifiable and the
            // next line removes an entry; dropping "_" keeps it out of both the forwarded query
            // and the cache checks.
            aParams.putAll(aRequest.getParameterMap());
            // Remove parameters supposed to be used in servlet only
            aParams.remove("_"); // that's the jQuery

            // is the cache switched on?
            String languageID = ADOCacheManager.getLanguageID(aRequest.getHeader("Accept-Language"));
            boolean bModelCacheRequest = ADOCacheManager.isModelCacheRequest(sSubPath, aParams);
            boolean bObjectCacheRequest = ADOCacheManager.isObjectCacheRequest(sSubPath, aParams);
            // The empty key stays when neither kind applies; if both checks were true, "objects"
            // would win because it is set last.
            String sCacheKey = "";
            if (bModelCacheRequest) {
                sCacheKey = "models";
            }
            if (bObjectCacheRequest) {
                sCacheKey = "objects";
            }

            // if the cache is in use an the user requests the tree via modelgroups or objectgroups it took from cache
            if (m_aConfigManager.getProductConfig(eProduct).isCacheEnabled() && (bModelCacheRequest || bObjectCacheRequest)) {
                try {
                    String repositoryID = getRepoIDFromPath(sSubPath);
                    ADOCacheManager cacheManager = ADOCacheManager.getInstance(m_aRestClient, m_aConfigManager);
                    try {
                        TreeCache cacheValue = cacheManager.getTreeCache(eProduct, repositoryID, sCacheKey, languageID);
                        if (cacheValue != null) {
                            // Create JSONObject using cached value
                            JSONObject groups = cacheValue.getTree();
                            // A hit is answered with 200 and the cached JSON, and the upstream API
                            // is not contacted.
                            aResponse.setStatus(HttpServletResponse.SC_OK);
                            aResponse.setContentType(ContentType.APPLICATION_JSON.getMimeType());
                            aResponse.getWriter().write(groups.toString());
                            aResponse.getWriter().flush();
                            aResponse.getWriter().close();
                            return;
                        }

                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }
                } catch (NoRepoIdInPathException aEx) {
                    LOG.error(aEx.getMessage());
                }

            }

            // cache is not used for this request
            // Prepare request headers
            Map<String, String> aHeaders = new HashMap<>();
            // Get request from browser
            aHeaders.put("Accept", aRequest.getHeader("Accept"));
            aHeaders.put("Accept-Language", aRequest.getHeader("Accept-Language"));

            // Extract request body
            String sBody = IOUtils.toString(aRequest.getReader());
            // Send request
            try (

                    CloseableHttpResponse aHttpResponse
                            = m_aRestClient.sendAndReceiveAuthenticatedRESTRequest(
                                    eProduct,
                                    eMethod,
                                    sSubPath,
                                    aParams,
                                    aHeaders,
                                    sBody
                            )) {

                // delete methods may just return code 204
                int nStatusCode = aHttpResponse.getStatusLine().getStatusCode();
                // A DELETE answered with 204 is passed on at once, before the entity check below,
                // which would otherwise treat the missing body as an error.
                if (eMethod == ERequestMethod.DELETE && nStatusCode == HttpServletResponse.SC_NO_CONTENT) {
                    //The response MUST NOT include a message-body, and thus is always terminated by the first empty line after the header fields.
                    aResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    aResponse.setContentType(ContentType.APPLICATION_JSON.getMimeType());
                    aResponse.getWriter().flush();
                    aResponse.getWriter().close();
                    return;
                }

                // Any non-2xx status is turned into an exception carrying that status, so the
                // handler at the end gives the browser the same code, e.g. 404, without the
                // upstream body.
                if (nStatusCode < 200 || nStatusCode >= 300) {
                    throw new RESTRequestException(
                            RESTRequestException.getErrorLog(
                                    eMethod, sSubPath, nStatusCode,
                                    aHttpResponse.getStatusLine().getReasonPhrase(), eProduct), nStatusCode);
                }

                // Fill response entity
                HttpEntity aResponseEntity = aHttpResponse.getEntity();
                if (aResponseEntity == null) {
                    LOG.error("An error occured while processing the REST request: HttpResponse without Entity!");
                    aResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }

                // Get Content-Type
                String sContentType = null;
                // Content-Type is copied from the entity first; the header loop below may set it
                // again from the response headers.
                Header aContentType = aResponseEntity.getContentType();
                if (aContentType != null) {
                    sContentType = aContentType.getValue();
                    aResponse.setContentType(sContentType);
                }

                // Get response headers and pass them to browser
                HeaderIterator headerIterator = aHttpResponse.headerIterator();

                // setHeader replaces earlier values, so for a header repeated upstream only the
                // last value reaches the browser. Dropping chunked values leaves the transfer
                // encoding to the servlet container, which sends the fully read body it is given
                // here.
                while (headerIterator.hasNext()) {
                    Header header = headerIterator.nextHeader();
                    // Check that the value is not chunked and the name does not contain _set-cookie_ or _set-cookie2_ for security reasons 
                    if (!header.getValue().toLowerCase().contains("chunked") && !header.getName().toLowerCase().contains("set-cookie")) {
                        aResponse.setHeader(header.getName(), header.getValue());
                    }
                }

                // Set response status
                aResponse.setStatus(aHttpResponse.getStatusLine().getStatusCode());

                // Only the exact type "image/png" takes the binary path, and a value with
                // parameters goes the text way. It is written to the output stream because a
                // response may use either its writer or its stream, not both.
                if (sContentType != null && sContentType.equals("image/png")) {
                    // all REST requests which produce images (png)
                    OutputStream os = aResponse.getOutputStream();
                    byte[] targetArray = EntityUtils.toByteArray(aResponseEntity);
                    os.write(targetArray);
                    os.flush();
                    os.close();
                    return;
                }

                // remote client uses utf-8
                String responseText = EntityUtils.toString(aResponseEntity, StandardCharsets.UTF_8);

                // is the tree cacheable? if not do nothing
                if (m_aConfigManager.getProductConfig(eProduct).isCacheEnabled() && ((bModelCacheRequest && ADOCacheManager.isCacheableModel(sSubPath)) || (bObjectCacheRequest && ADOCacheManager.isCacheableObject(sSubPath)))) {
                    String repositoryID = getRepoIDFromPath(sSubPath);
                    ADOCacheManager cacheManager = ADOCacheManager.getInstance(m_aRestClient, m_aConfigManager);
                    try {
                        // A tree is stored when hasUseCacheParam is false or the tree is not
                        // cached yet, and only if readyToCache agrees. A body that is not a JSON
                        // object makes the constructor throw, which is logged while the text is
                        // still sent.
                        if (repositoryID != null
                                && ((!ADOCacheManager.hasUseCacheParam(aParams))
                                || !cacheManager.isTreeCached(eProduct, repositoryID, sCacheKey, languageID)
                                )) {
                            if (cacheManager.readyToCache(eProduct, repositoryID, sCacheKey, languageID)) {
                                // store complete response to cache
                                // Create result JSONObject
                                JSONObject aJSONData = new JSONObject(responseText);
                                cacheManager.cacheArtefactGroups(eProduct, repositoryID, sCacheKey, languageID, aJSONData);
                            }
                        }
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }
                }

                // The text is sent after the caching attempt, so storing the tree delays the
                // browser's response.
                aResponse.getWriter().write(responseText);
                aResponse.getWriter().flush();
                aResponse.getWriter().close();

                // recache trees affected by subgroup changes
                sCacheKey = ADOCacheManager.getCacheableKeyForSubgroups(sSubPath);
                if (m_aConfigManager.getProductConfig(eProduct).isCacheEnabled() && sCacheKey != null) {
                    ADOCacheManager cacheManager = ADOCacheManager.getInstance(m_aRestClient, m_aConfigManager);
                    // This runs after the writer is closed, so the client already has the full
                    // body and an exception here is only logged, as the status can no longer
                    // change.
                    String repositoryID = getRepoIDFromPath(sSubPath);
                    if (cacheManager.readyToCache(eProduct, repositoryID, sCacheKey, languageID)) {
                        // recacheTrees gets only the product and key, not the repository id taken
                        // from the path.
                        cacheManager.recacheTrees(eProduct, sCacheKey);
                    }
                }

            }
        } catch (RESTWhitelistViolationException aEx) {
            LOG.error("An error occured while processing the REST request!", aEx);
            // A whitelist violation reported by the REST client is answered with 417 and no body.
            aResponse.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
        } catch (RESTRequestException aEx) {
            // A status of -1 means the exception carries none and becomes 500; otherwise the
            // upstream code is passed through, e.g. 403 stays 403.
            int nStatusCode = (aEx.getStatusCode() != -1 ? aEx.getStatusCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            LOG.error("An error occured while processing the REST request!", aEx);
            aResponse.setStatus(nStatusCode);
        } catch (Exception aEx) {
            LOG.error("An error occured while processing the REST request!", aEx);
            aResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
