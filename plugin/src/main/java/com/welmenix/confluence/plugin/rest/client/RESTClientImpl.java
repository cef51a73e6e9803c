/*
 * Sends REST requests from a Confluence plugin to the remote server configured for an EAdoProduct,
 * and checks whether that server is reachable. The main request method strips curly brackets from
 * the path, checks the method and path against fixed regex allowlists, and rewrites connection
 * paths for CE configs. It then builds the full URI, checks it against the outbound whitelist,
 * adds credentials to the caller's header map and dispatches through HttpUtil. On-prem configs get
 * token headers chosen from a uniqueID parameter, anonymous or publish rules, or the user's
 * ordered Confluence groups, while CE configs get basic auth. isAdoWebAlive sends its connection
 * probe through this same path.
 */
package com.welmenix.confluence.plugin.rest.client;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;
import com.welmenix.confluence.plugin.rest.ERequestMethod;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-request state, but mutates the caller's aHeaders map in place, so the credentials
 * added during a call remain in that map afterwards.
 */
public class RESTClientImpl implements IRESTClient
{
    private static final String REST_CONNECTION_PATH = "rest/connection";
    /**
     * When the config is CE, a request for this path is sent to REST_CONNECTION_PATH instead.
     */
    private static final String REST_CONNECTION_AUTH_PATH = "rest/connection/auth";
    private static final String REST_SEPARATOR = "/rest/";
    private static final Logger LOG = LoggerFactory.getLogger ( RESTClientImpl.class );
    private final IAdoPluginConfigManager m_aConfigManager;
    private final TimeZoneManager m_aTimeZoneManager;
    /**
     * Only POST paths matching one of these regexes are sent; String.matches needs the whole path
     * to match, so "rest/2.0/repos/x/search/jobs/7" passes while "rest/2.0/repos/x" is refused.
     * Paths are checked without a leading slash.
     */
    private static final List< String > POST_ENDPOINT_WHITELIST_PATTERNS =
            List.of ( "^rest\\/1.0\\/repos\\/.*\\/search\\/jobs\\/.*", "^rest\\/2.0\\/repos\\/.*\\/search\\/jobs\\/.*");
    /**
     * DELETE currently accepts exactly the same paths as POST.
     */
    private static final List< String > DELETE_ENDPOINT_WHITELIST_PATTERNS =
            List.of ( "^rest\\/1.0\\/repos\\/.*\\/search\\/jobs\\/.*", "^rest\\/2.0\\/repos\\/.*\\/search\\/jobs\\/.*");
    private final I18nResolver m_aLangResolver;

    private final OutboundWhitelist outboundWhitelist;

    /**
     * Read only by getUserGroups to find the Confluence groups of the current user.
     */
    private GroupManager m_aGroupManager;
    public RESTClientImpl ( final IAdoPluginConfigManager aConfigManager, final I18nResolver aLangResolver, GroupManager groupManager, OutboundWhitelist outboundWhitelist, TimeZoneManager timeZoneManager )
    {
        this.m_aConfigManager = aConfigManager;
        this.m_aLangResolver = aLangResolver;
        this.m_aGroupManager = groupManager;

        this.outboundWhitelist = outboundWhitelist;
        this.m_aTimeZoneManager = timeZoneManager;
    }

    /**
     * Every GET path is accepted; DELETE and POST need a full match against their own list; PUT
     * and any other method are refused. The caller passes the path with brackets already removed,
     * so "rest/2.0/repos/{id}/search/jobs/{j}" is checked as "rest/2.0/repos/id/search/jobs/j".
     */
    private boolean isEndpointAllowed ( final ERequestMethod eMethod, final String sPath )
    {
        switch ( eMethod )
        {
            case GET:
                return true;

            case DELETE:
                for ( final String pattern : DELETE_ENDPOINT_WHITELIST_PATTERNS )
                {
                    if ( sPath.matches ( pattern ) )
                    {
                        return true;
                    }
                }
                return false;

            case POST:
                for ( final String pattern : POST_ENDPOINT_WHITELIST_PATTERNS )
                {
                    if ( sPath.matches ( pattern ) )
                    {
                        return true;
                    }
                }
                return false;

            case PUT:
                return false;

            default:
                return false;
        }
    }

    /**
     * Adds the headers to the response handed back to the caller, not to the outgoing request: the
     * current user's timezone ID and the server timezone string configured for eProduct. Returns
     * the same response instance.
     */
    private CloseableHttpResponse addTimezoneHeaders (CloseableHttpResponse aResponse, final EAdoProduct eProduct)
    {
        final TimeZone aUserTimeZone = m_aTimeZoneManager.getUserTimeZone();

        aResponse.addHeader("userTimeZone", aUserTimeZone.getID());
        aResponse.addHeader("adoxxServerTimeZone", m_aConfigManager.getProductConfig(eProduct).getAdoTimeZone());

        return aResponse;
    }

    private void addSecurityHeaders(final AdoPluginConfig aConfig, final Map<String, String> aHeaders, final Map<String, String[]> aParams) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, UnsupportedEncodingException {
        // On-prem is checked first, so it wins if both flags are set; if neither is set, no
        // credentials are added and the request goes out without them.
        if(aConfig.isOnPrem())
            handleOnPremHeaders(aConfig, aHeaders, aParams);
        else if(aConfig.isCe())
            addBasicAuthHeaders(aConfig, aHeaders);
    }

    /**
     * A uniqueID parameter takes priority over every user- and group-based rule.
     */
    private void handleOnPremHeaders(final AdoPluginConfig aConfig, final Map<String, String> aHeaders, final Map<String, String[]> aParams) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchProviderException {
        String uniqueID = getUniqueID(aParams);

        if (uniqueID != null)
            addHeadersForUniqueID(aConfig, aHeaders, aParams, uniqueID);
        else
            assignGroupBasedHeaders(aConfig, aHeaders, aParams);
    }

    /**
     * Only the first value counts; a missing key or empty array gives null, which selects the
     * group-based path.
     */
    private String getUniqueID(final Map<String, String[]> aParams) {
        String[] uniqueIDValues = aParams.get("uniqueID");
        return (uniqueIDValues != null && uniqueIDValues.length > 0) ? uniqueIDValues[0] : null;
    }

    /**
     * The restricted-rights config is parsed as a JSON array of objects carrying uid,
     * restIdentifier and restSecret, and the first entry whose uid equals uniqueID supplies the
     * token. When no entry matches, nothing is added and there is no fallback to the global
     * credentials.
     */
    private void addHeadersForUniqueID(final AdoPluginConfig aConfig, final Map<String, String> aHeaders, final Map<String, String[]> aParams, String uniqueID) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchProviderException {
        JSONArray restrictedGroups = new JSONArray(aConfig.getRestrictedRightsGroup());

        for (int i = 0; i < restrictedGroups.length(); i++) {
            JSONObject group = restrictedGroups.getJSONObject(i);
            if (uniqueID.equals(group.getString("uid"))) {
                Map<String, String> securityHeaders = RESTClientUtils.getTokenBasedAuthHeaders(group.getString("restIdentifier"), group.getString("restSecret"), aParams);
                aHeaders.putAll(securityHeaders);
                return;
            }
        }
    }

    /**
     * The rules run in order: anonymous users with global rights and anonymous access enabled get
     * the global credentials. A type-of-request parameter then gives global credentials when
     * global rights are off, or when its value is "publish". With neither flag set, the global
     * credentials are used. Restricted rights pick the lowest-ordered configured group the user
     * belongs to. Otherwise, global rights fall back to the global credentials. Example:
     * restricted and global both true, groups A (order 1) and B (order 2), user only in B, so B's
     * token is used; with no match, the global credentials apply.
     */
    private void assignGroupBasedHeaders(final AdoPluginConfig aConfig, final Map<String, String> aHeaders, final Map<String, String[]> aParams) throws InvalidKeyException, UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchProviderException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Both flags are stored as strings; parseBoolean is true only for "true" in any letter
        // case, so null or any other text means false.
        boolean isGlobalRights = Boolean.parseBoolean(aConfig.getAdoIsGlobalRightsGroup());
        boolean isRestrictedRights = Boolean.parseBoolean(aConfig.getAdoIsRestrictedRightsGroup());
        String[] typeOfRequestArray = aParams.get("type-of-request");
        // A null user means no user is bound to the current request thread.
        boolean isAnonymousUser = (user == null) || "anonymous".equals(user.getKey());

        // Handle Anonymous User Case
        if (isGlobalRights && aConfig.isAllowAnonymousEnabled() && isAnonymousUser) {
            Map<String, String> globalHeaders = RESTClientUtils.getTokenBasedAuthHeaders(aConfig.getAdoWebRestId(), aConfig.getAdoWebRestSecret(), aParams);
            aHeaders.putAll(globalHeaders);
            return;
        }

        // Handle Publish Case
        if (typeOfRequestArray != null && typeOfRequestArray.length > 0) {
            // With global rights off, any type-of-request value, not only "publish", leads to the
            // global credentials.
            if (!isGlobalRights) {
                Map<String, String> globalHeaders = RESTClientUtils.getTokenBasedAuthHeaders(aConfig.getAdoWebRestId(), aConfig.getAdoWebRestSecret(), aParams);
                aHeaders.putAll(globalHeaders);
                return;
            }
            String typeOfRequest = typeOfRequestArray[0];
            // The match is exact and case-sensitive, so "Publish" falls through to the rules
            // below.
            if (typeOfRequest.equals("publish")) {
                Map<String, String> globalHeaders = RESTClientUtils.getTokenBasedAuthHeaders(aConfig.getAdoWebRestId(), aConfig.getAdoWebRestSecret(), aParams);
                aHeaders.putAll(globalHeaders);
                return;
            }
        }

        // Default Global Rights
        if (!isGlobalRights && !isRestrictedRights) {
            // There is no return here, but with both flags false neither later block runs, so
            // these stay the only headers added.
            Map<String, String> globalHeaders = RESTClientUtils.getTokenBasedAuthHeaders(aConfig.getAdoWebRestId(), aConfig.getAdoWebRestSecret(), aParams);
            aHeaders.putAll(globalHeaders);
        }

        // Handle Group Rights
        if (isRestrictedRights) {
            List<String> userGroups = getUserGroups();
            // The list is null only without a user and empty when the user has no groups or the
            // lookup failed; both cases skip to the global-rights block.
            if (userGroups != null && !userGroups.isEmpty()) {
                JSONArray restrictedGroups = getSortedRestrictedGroups(aConfig);

                for (int i = 0; i < restrictedGroups.length(); i++) {
                    JSONObject group = restrictedGroups.getJSONObject(i);
                    // Groups are matched by exact name against the confluenceGroup field of each
                    // config entry.
                    if (userGroups.contains(group.getString("confluenceGroup"))) {
                        Map<String, String> securityHeaders = RESTClientUtils.getTokenBasedAuthHeaders(group.getString("restIdentifier"), group.getString("restSecret"), aParams);
                        aHeaders.putAll(securityHeaders);
                        return;
                    }
                }
                LOG.info("[COIS] No matching group found in the configuration for the current user. Global rights will be used.");
            }
        }

        // Reached when restricted rights are off, or when restricted rights found no matching
        // group.
        if (isGlobalRights) {
            Map<String, String> globalHeaders = RESTClientUtils.getTokenBasedAuthHeaders(aConfig.getAdoWebRestId(), aConfig.getAdoWebRestSecret(), aParams);
            aHeaders.putAll(globalHeaders);
        }
    }

    /**
     * Returns null when no user is bound; a failing group lookup is logged and yields the names
     * collected so far, possibly none, instead of throwing.
     */
    private List<String> getUserGroups() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) return null;

        List<String> groupNames = new ArrayList<>();
        try {
            Iterator<Group> groupIterator = m_aGroupManager.getGroups(user).iterator();
            while (groupIterator.hasNext()) {
                groupNames.add(groupIterator.next().getName());
            }
        } catch (EntityException e) {
            LOG.error("[COIS] Error fetching user groups", e);
        }
        return groupNames;
    }

    /**
     * Orders config entries by their integer "order" field ascending, so when a user is in several
     * configured groups the lowest order wins: orders 3, 1, 2 are tried as 1, 2, 3. List.sort is
     * stable, so entries with equal order keep their config order.
     */
    private JSONArray getSortedRestrictedGroups(final AdoPluginConfig aConfig) {
        JSONArray jsonArray = new JSONArray(aConfig.getRestrictedRightsGroup());
        List<JSONObject> jsonObjectList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObjectList.add(jsonArray.getJSONObject(i));
        }
        jsonObjectList.sort(Comparator.comparingInt(group -> group.getInt("order")));
        return new JSONArray(jsonObjectList);
    }

    /**
     * CE servers get the configured basic-auth user and password; request parameters play no part
     * here.
     */
    private void addBasicAuthHeaders(final AdoPluginConfig aConfig, final Map<String, String> aHeaders) {
        Map<String, String> securityHeaders = RESTClientUtils.getBasicAuthHeaders(aConfig.getAdoBasicUser(), aConfig.getAdoBasicPassword());
        aHeaders.putAll(securityHeaders);
    }

    /**
     * Same request with skipThreshold false, which is passed through unchanged to HttpUtil.
     */
    @Override
    public CloseableHttpResponse sendAndReceiveAuthenticatedRESTRequest ( final EAdoProduct eProduct,
                                                                          final ERequestMethod eMethod,
                                                                          final String sPath,
                                                                          final Map < String, String[] > aParams,
                                                                          final Map < String, String > aHeaders,
                                                                          final String sBody ) throws RESTWhitelistViolationException, RESTRequestException
    {
        return sendAndReceiveAuthenticatedRESTRequest(eProduct, eMethod, sPath, aParams, aHeaders, sBody, false);
    }

    /**
     * Validates and rewrites the path, builds and whitelists the URI, and only then attaches
     * credentials, so a refused URI is never sent and never gets auth headers.
     */
    @Override
    public CloseableHttpResponse sendAndReceiveAuthenticatedRESTRequest ( final EAdoProduct eProduct,
                                                                          final ERequestMethod eMethod,
                                                                          final String sPath,
                                                                          final Map < String, String[] > aParams,
                                                                          final Map < String, String > aHeaders,
                                                                          final String sBody,
                                                                          final boolean skipThreshold) throws RESTWhitelistViolationException, RESTRequestException
    {
        if ( eMethod == null )
            throw new IllegalArgumentException ( "'eMethod' must not be null!" );
        if ( sPath == null )
            throw new IllegalArgumentException ( "'sPath' must not be null!" );
        // Remove curly brackets, plain and URL-encoded
        String sPathNoBrackets = sPath.replace ( "{", "" ).replace ( "}", "" )
                .replace ( "%7B", "" ).replace ( "%7D", "" );
        // A path made only of brackets, such as "{}", is empty at this point.
        if ( sPathNoBrackets.isEmpty () )
            throw new IllegalArgumentException ( "'sPathNoBrackets' must not be empty!" );

        // Check for valid method and path
        if ( !isEndpointAllowed ( eMethod, sPathNoBrackets ) )
        {
            throw new RESTRequestException (
                    "Request method " + eMethod.toString() + " and path " + sPathNoBrackets + " not allowed!");
        }
        // Perform REST AUTH request
        String sRequestPath = sPathNoBrackets;
        final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
        // CE servers use the plain connection path and drop every "/latest" segment, so
        // "rest/latest/foo" is sent as "rest/foo". This rewrite happens after the allowlist check.
        if(aConfig.isCe()) {
            if(sRequestPath.equals(REST_CONNECTION_AUTH_PATH))
                sRequestPath = REST_CONNECTION_PATH;
            sRequestPath = sRequestPath.replace("/latest", "");
        }
        try{
            // The full URI, built from the product config, the path and aParams, is what the
            // outbound whitelist checks.
            URI aRequestURI = RESTClientUtils.getRequestURI(m_aConfigManager, eProduct, sRequestPath, aParams);

            if(!outboundWhitelist.isAllowed(aRequestURI))
            {
                LOG.error("[COIS] URL: {} not allowed in the outbound whitelist", aRequestURI);
                throw new RESTWhitelistViolationException(new StringBuffer("REST Request failed! Method: ").append(eMethod).append(", Path: ").append(aRequestURI).toString() + " is not allowed in the outbound whitelist");
            }

            addSecurityHeaders(aConfig, aHeaders, aParams);
            // The query part is dropped from the URL here, while aParams is passed to HttpUtil as
            // its own argument.
            String sBaseRequestURL = new URI(aRequestURI.getScheme(), aRequestURI.getAuthority(), aRequestURI.getPath(), null, aRequestURI.getFragment()).toString();

            switch ( eMethod )
            {
                case DELETE:
                    // DELETE and POST responses are returned as they come, without redirect
                    // handling or timezone headers.
                    return HttpUtil.delete(sBaseRequestURL, aParams, aHeaders, null, skipThreshold);

                case POST:
                    return HttpUtil.post(sBaseRequestURL, aParams, aHeaders, sBody, null, skipThreshold);
                case PUT:
                    throw new RESTRequestException ( "Request method PUT not allowed." );
                case GET:
                default:


                    final CloseableHttpResponse aResponse = HttpUtil.get(sBaseRequestURL, aParams, aHeaders, null, skipThreshold);

                    // Check if this was a redirect
                    if ( aResponse.getStatusLine ().getStatusCode () == 302 )
                    {
                        final Header aLocationHeader = aResponse.getFirstHeader ( "Location" );
                        final String sLocationHeader = aLocationHeader == null ? null : aLocationHeader.getValue ();
                        if ( sLocationHeader != null && sLocationHeader.contains ( REST_SEPARATOR ) )
                        {
                            // The first response is closed before the second request because only
                            // the redirect's response is returned.
                            HttpClientUtils.closeQuietly ( aResponse );
                            final String sArtifactURLPart = sLocationHeader.split (REST_SEPARATOR)[1];
                            final String sHostURLPart = sBaseRequestURL.split (REST_SEPARATOR)[0];
                            final String sRedirectURL = sHostURLPart + REST_SEPARATOR + sArtifactURLPart;
                            // Credentials are computed again and put into the same map,
                            // overwriting the earlier values under equal keys.
                            addSecurityHeaders(aConfig, aHeaders, aParams);
                            final CloseableHttpResponse aResponseRedirect = HttpUtil.get(sRedirectURL, aParams, aHeaders, null, skipThreshold);
                            return addTimezoneHeaders(aResponseRedirect, eProduct);
                        }
                    }

                    // Also reached for a 302 whose Location is missing or lacks "/rest/", which is
                    // returned unfollowed.
                    return addTimezoneHeaders(aResponse, eProduct);
            }
        } catch (URISyntaxException | InvalidKeyException | NoSuchProviderException | NoSuchAlgorithmException
                | UnsupportedEncodingException aEx)
        {
            // The logged URL is the configured base URL plus the rewritten path, not the built URI
            // with its parameters.
            String errorLog = RESTRequestException.getErrorLog(eMethod, m_aConfigManager.getProductConfig(eProduct).getAdoWebBaseUrl() + sRequestPath, aEx, eProduct);
            LOG.error(errorLog);
            throw new RESTRequestException ( errorLog );
        }
    }

    /**
     * Returns true for a 200 whose body contains "Authorized Access Granted", or for any status
     * whose body contains "Connection Service Evaluation". Request, parse and I/O failures are
     * logged and give false, while a whitelist violation reaches the caller. bAuth selects the
     * auth path only for non-CE configs.
     */
    @Override
    public boolean isAdoWebAlive (final EAdoProduct eProduct, final boolean bAuth) throws RESTRequestException, RESTWhitelistViolationException
    {
        // Choose the connection path depending on authentication and product type
        final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
        final String sRequestPath;
        if(bAuth && !aConfig.isCe())
            sRequestPath = REST_CONNECTION_AUTH_PATH;
        else
            sRequestPath = REST_CONNECTION_PATH;

        final Map < String, String[] > aParams = new HashMap<> ();
        final Map < String, String > aHeaders = new HashMap<> ();
        // Asks for a UTF-8 plain-text body, which the string checks below search.
        aHeaders.put ( "Accept", ContentType.TEXT_PLAIN.withCharset ( "UTF-8" ).toString () );
        
        // try-with-resources closes the response after its body has been read.
        try (final CloseableHttpResponse aResponse = sendAndReceiveAuthenticatedRESTRequest ( eProduct,
                                                                                              ERequestMethod.GET,
                                                                                              sRequestPath,
                                                                                              aParams,
                                                                                              aHeaders,
                                                                                              "" ))
        {

            final String sResponse = EntityUtils.toString ( aResponse.getEntity () );

            // Check the response!
            return
                    (aResponse.getStatusLine ().getStatusCode () == 200 && sResponse.indexOf ( "Authorized Access Granted" ) > -1)
                            || sResponse.indexOf ( "Connection Service Evaluation" ) > -1;
        }
        catch ( final RESTRequestException | ParseException | IOException  aEx )
        {
          LOG.warn("[COIS] " + EAdoProduct.getProductUIName(eProduct) + " is not running or could not be reached: {}", aEx.getMessage());
        }

        // Reached only after a caught exception; a completed response always returns from inside
        // the try.
        return false;
    }
}
