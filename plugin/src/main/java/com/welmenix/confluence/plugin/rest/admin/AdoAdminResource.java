/*
 * Serves the plugin's admin REST API through JAX-RS: global product configuration, per-space
 * header, table and tooltip settings, publishing settings and jobs, icon and meta-model lookups,
 * cache rebuilding, macro migration for cloud and a connection test for restricted groups. Most
 * public endpoints check the license first, and the anonymous-access reads also call
 * PermissionUtils.isAuthorized. Each endpoint then hands off to a private helper. That helper
 * checks either site-admin rights through UserManager or space ADMINISTER permission through
 * PermissionManager, and then calls the matching manager. Every call works on the product held in
 * the eProduct field. Global secrets round-trip: the config read blanks passwords and REST
 * secrets, and the config write restores the stored ones when they come back blank. Failures
 * caught here become statuses: 401 for missing rights, 402 with a license-error header, 400 for
 * bad input and 500 for manager or product errors.
 */
package com.welmenix.confluence.plugin.rest.admin;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.welmenix.confluence.plugin.AdoRestrictedRights;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.IAdoPluginPublishingConfigManager;
import com.welmenix.confluence.plugin.IAdoSpaceConfigManager;
import com.welmenix.confluence.plugin.PermissionUtils;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.cache.ADOCacheManager;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;
import com.welmenix.confluence.plugin.config.publishingConfig.AdoPluginPublishingConfig;
import com.welmenix.confluence.plugin.config.spaceConfig.AdoSpaceConfig;
import com.welmenix.confluence.plugin.license.ILicenseManager;
import com.welmenix.confluence.plugin.macros.Utils;
import com.welmenix.confluence.plugin.metaModel.AdoMetaModelManager;
import com.welmenix.confluence.plugin.migration.ServerToCloudMigration;
import com.welmenix.confluence.plugin.publishing.PublishingConfigValidator;
import com.welmenix.confluence.plugin.publishing.PublishingPageManager;
import com.welmenix.confluence.plugin.rest.ERequestMethod;
import com.welmenix.confluence.plugin.rest.IconManager;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;
import com.welmenix.confluence.plugin.rest.client.RESTAdoWebNotAliveException;
import com.welmenix.confluence.plugin.rest.client.RESTRequestException;
import com.welmenix.confluence.plugin.rest.client.RESTWhitelistViolationException;
import com.welmenix.confluence.plugin.spaceConfig.AdoSpaceConfigMMApiCondition;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource rooted at the plugin's REST base. All paths below are relative to it, and several
 * methods share the root path and differ only by HTTP verb: OPTIONS, GET, DELETE and PUT.
 */
@Path("/")
public class AdoAdminResource {
    private static final Logger LOG = LoggerFactory.getLogger(AdoAdminResource.class);
    /**
     * Collaborators are injected through the constructor and kept for the resource's lifetime.
     * None of them is reassigned after construction.
     */
    private final UserManager m_aUserManager;
    private final IAdoPluginConfigManager m_aConfigManager;
    private final IAdoPluginPublishingConfigManager m_aPublishingConfigManager;
    private final IAdoSpaceConfigManager m_aSpaceConfigManager;
    private final ADOCacheManager m_aADOCacheManager;
    /**
     * Client to the product's web service. It is used for liveness checks before saves and for the
     * connection test, and it is handed to the per-request icon and meta-model managers.
     */
    private final IRESTClient m_aRestClient;
    private final SpaceManager m_aSpaceManager;
    private final PermissionManager m_aPermissionManager;
    private final LocaleManager m_aLocaleManager;
    private final PublishingPageManager m_aPublishingPageManager;
    private final PublishingConfigValidator m_aPublishingConfigValidator;
    private final AdoSpaceConfigMMApiCondition m_aAdoSpaceConfigMMApiCondition;
    private final I18nResolver i18n;
    /**
     * Consulted by most endpoints before any other work. Its error message is copied into the
     * license-error header of 402 answers.
     */
    private final ILicenseManager licenseManager;
    private final SpacePermissionManager spacePermissionManager;
    private final ServerToCloudMigration m_serverToCloudMigrator;

    // @formatter:off
    @Inject
    public AdoAdminResource(final UserManager aUserManager,
                            final ADOCacheManager aADOCacheManager,
                            final IAdoPluginConfigManager aConfigManager,
                            final IAdoPluginPublishingConfigManager aPublishingConfigManager,
                            final IAdoSpaceConfigManager aSpaceConfigManager,
                            final IRESTClient aRestClient,
                            final SpaceManager aSpaceManager,
                            final PermissionManager aPermissionManager,
                            final LocaleManager aLocaleManager,
                            final PublishingPageManager aPublishingPageManager,
                            final PublishingConfigValidator aPublishingConfigValidator,
                            final AdoSpaceConfigMMApiCondition aMMapiCondition,
                            final I18nResolver i18n,
                            final ILicenseManager licenseManager,
                            final SpacePermissionManager spacePermissionManager,
                            final ServerToCloudMigration serverToCloudMigrator
                            )
    // @formatter:on
    {
        // Plain field assignments only; no collaborator is called during construction.
        m_aConfigManager = aConfigManager;
        m_aPublishingConfigManager = aPublishingConfigManager;
        m_aUserManager = aUserManager;
        m_aADOCacheManager = aADOCacheManager;
        m_aSpaceConfigManager = aSpaceConfigManager;
        m_aRestClient = aRestClient;
        m_aSpaceManager = aSpaceManager;
        m_aPermissionManager = aPermissionManager;
        m_aLocaleManager = aLocaleManager;
        m_aPublishingPageManager = aPublishingPageManager;
        m_aPublishingConfigValidator = aPublishingConfigValidator;
        m_aAdoSpaceConfigMMApiCondition = aMMapiCondition;
        this.i18n                = i18n;
        this.licenseManager      = licenseManager;
        this.spacePermissionManager = spacePermissionManager;
        m_serverToCloudMigrator  = serverToCloudMigrator;
    }

    /**
     * Product this resource serves, taken from ProductLoader when the instance is created. Field
     * initializers run before the constructor body, and every endpoint passes this value down, so
     * one instance works on a single product.
     */
    EAdoProduct eProduct = ProductLoader.getAdoProduct();

    @GET
    @AnonymousSiteAccess
    @Path("/check-rest-version")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response checkRESTVersion(@QueryParam("version") String version){
        // Checks run in this order: caller authorization, license, the version parameter, product
        // setup, then the version probe. An unauthorized caller with an invalid license therefore
        // gets 401, not 402. The thread-local user is null for anonymous callers, whom this
        // endpoint admits, and it reaches isAuthorized unchanged.
        final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
        final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
        if(!PermissionUtils.isAuthorized(spacePermissionManager, aConfig, aUser)) {
            return Response.status (Response.Status.UNAUTHORIZED).build ();
        }

        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        // JAX-RS binds a missing query parameter as null. A call to /check-rest-version without
        // ?version= therefore answers 400 before the product setup is even looked at.
        if(version == null){
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // An unconfigured product and an unavailable REST version both answer 404.
        if (aConfig.isNotSetup()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Utils.checkRESTVersion is given the REST client and the config manager along with the
        // requested version. A true result maps to an empty 200 and false maps to 404.
        final boolean restVersionAvailable = Utils.checkRESTVersion(m_aRestClient, eProduct, m_aConfigManager, version);
        if(!restVersionAvailable){
            return Response.status(Response.Status.NOT_FOUND).build();
        }else{
            return Response.ok().build();
        }
    }

    @OPTIONS
    @Path("/")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getEmptyBodyForOptions(@Context HttpServletRequest aRequest) {
        // Answers an empty 200 to OPTIONS on the root, with no user, permission or license check.
        return Response.ok().build();
    }

    @GET
    @Path("/license-status")
    @Produces ({ MediaType.APPLICATION_JSON })
    public Response getLicenseStatus (@Context HttpServletRequest aRequest) {
        // Lets a client probe the license alone: 402 with the license-error header when it is
        // invalid, otherwise an empty 200.
        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }
        return Response.ok().build();
    }

    @GET
    @Path("/")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAdoConfig(@Context HttpServletRequest aRequest) {
        // No license check here; the site-admin check happens in getAdoPluginConfig.
        return getAdoPluginConfig(aRequest, eProduct);
    }

    @DELETE
    @Path("/")
    @Produces({ MediaType.APPLICATION_JSON })
    @ReadOnlyAccessBlocked
    public Response resetAdoConfig(@Context HttpServletRequest aRequest) {
        // Refused while the site is in read-only access mode. Otherwise resetAdoPluginConfig
        // checks site-admin rights and stores an empty configuration.
        return resetAdoPluginConfig(aRequest, eProduct);
    }

    @GET
    @Path("/languages/{spaceKey}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAdoLanguageConfig(@PathParam("spaceKey") String spaceKey) {
        // Needs a valid license and then space ADMINISTER permission on spaceKey. The languages
        // returned are still the product-wide setting, not a per-space one.
        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }
        if(!licenseManager.hasValidLicense()){
            return Response.status(402).header("license-error", licenseManager.getErrorMessage()).build();
        }
        return getAdoPluginLanguageConfig(spaceKey, eProduct);
    }

    @GET
    @AnonymousSiteAccess
    @Path("/headerSettings/")
    @Produces({ MediaType.TEXT_PLAIN })
    public Response getAdoHeaderDefaultConfig(@Context HttpServletRequest aRequest) {

        // Same gate as the other anonymous-access reads: isAuthorized first, then the license.
        // This variant has no space key and serves only the stored default for the header key.
        final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
        final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
        if(!PermissionUtils.isAuthorized(spacePermissionManager, aConfig, aUser)) {
            return Response.status (Response.Status.UNAUTHORIZED).build ();
        }

        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        // Settings key that selects which stored block is read. The header, table and tips
        // endpoints differ only in this string.
        final String sSettingsKey = "header";

        return getAdoDefaultConfig(aRequest, eProduct, sSettingsKey);
    }

    @GET
    @AnonymousSiteAccess
    @Path("/headerSettings/{spaceKey}")
    @Produces({ MediaType.TEXT_PLAIN })
    public Response getAdoHeaderSpaceConfig(@PathParam("spaceKey") String spaceKey,
            @Context HttpServletRequest aRequest) {

        // Returns the space's header settings, or the header default when the space has nothing
        // stored (see getAdoSpaceConfig).
        final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
        final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
        if(!PermissionUtils.isAuthorized(spacePermissionManager, aConfig, aUser)) {
            return Response.status (Response.Status.UNAUTHORIZED).build ();
        }

        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        final String sSettingsKey = "header";

        return getAdoSpaceConfig(aRequest, eProduct, spaceKey, sSettingsKey);
    }

    @GET
    @AnonymousSiteAccess
    @Path("/headerTableSettings/{spaceKey}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAdoHeaderSpaceTableConfig(@PathParam("spaceKey") String spaceKey,
            @Context HttpServletRequest aRequest) {

        // Same as the header read but for the table layout block, and produced as JSON rather than
        // plain text.
        final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
        final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
        if(!PermissionUtils.isAuthorized(spacePermissionManager, aConfig, aUser)) {
            return Response.status (Response.Status.UNAUTHORIZED).build ();
        }

        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        final String sSettingsKey = "table";

        return getAdoSpaceConfig(aRequest, eProduct, spaceKey, sSettingsKey);
    }

    @PUT
    @Path("/headerSettings/{spaceKey}")
    @Consumes({ MediaType.TEXT_PLAIN })
    @ReadOnlyAccessBlocked
    public Response putAdoHeaderSpaceConfig(@PathParam("spaceKey") String spaceKey,
            String sConfig,
            @Context HttpServletRequest aRequest) {

        // Writes carry no anonymous-access annotation and make no isAuthorized call. After the
        // license check, putAdoSpaceConfig requires space ADMINISTER permission and a reachable
        // product before it validates and stores.
        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        final String sSettingsKey = "header";
        return putAdoSpaceConfig(sConfig, aRequest, eProduct, spaceKey, sSettingsKey);
    }

    @PUT
    @Path("/headerTableSettings/{spaceKey}")
    @Consumes({ MediaType.APPLICATION_JSON })
    @ReadOnlyAccessBlocked
    public Response putAdoHeaderSpaceTableConfig(@PathParam("spaceKey") String spaceKey,
            String sConfig,
            @Context HttpServletRequest aRequest) {

        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        // The table key gets only the local layout validation in putAdoSpaceConfig. Header and
        // tips are validated with the product's REST client and configuration instead.
        final String sSettingsKey = "table";

        return putAdoSpaceConfig(sConfig, aRequest, eProduct, spaceKey, sSettingsKey);
    }

    @GET
    @AnonymousSiteAccess
    @Path("/tooltipSettings/{spaceKey}")
    @Produces({ MediaType.TEXT_PLAIN })
    public Response getAdoTooltipSpaceConfig(@PathParam("spaceKey") String spaceKey,
            @Context HttpServletRequest aRequest) {

        final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
        final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
        if(!PermissionUtils.isAuthorized(spacePermissionManager, aConfig, aUser)) {
            return Response.status (Response.Status.UNAUTHORIZED).build ();
        }

        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        // Tooltip settings use the same read path as the header, including the fallback to the
        // default when the space has none.
        final String sSettingsKey = "tips";

        return getAdoSpaceConfig(aRequest, eProduct, spaceKey, sSettingsKey);
    }

    @PUT
    @Path("/tooltipSettings/{spaceKey}")
    @Consumes({ MediaType.TEXT_PLAIN })
    @ReadOnlyAccessBlocked
    public Response putAdoTooltipSpaceConfig(@PathParam("spaceKey") String spaceKey,
            String sConfig,
            @Context HttpServletRequest aRequest) {

        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        // The tips key shares the header validation branch in putAdoSpaceConfig.
        final String sSettingsKey = "tips";

        return putAdoSpaceConfig(sConfig, aRequest, eProduct, spaceKey, sSettingsKey);
    }

    @GET
    @AnonymousSiteAccess
    @Path("/metaModel")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAdoMetaModel(@Context HttpServletRequest aRequest) {
        // Only the gate checks happen here. The product setup check and the language lookup happen
        // in the private getAdoMetaModel overload.
        final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
        final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
        if(!PermissionUtils.isAuthorized(spacePermissionManager, aConfig, aUser)) {
            return Response.status (Response.Status.UNAUTHORIZED).build ();
        }

        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        return getAdoMetaModel(aRequest, eProduct);
    }

    @PUT
    @Path("/")
    @Consumes({ MediaType.APPLICATION_JSON })
    @ReadOnlyAccessBlocked
    public Response putAdoConfig(String sConfig, @Context HttpServletRequest aRequest) {
        // No license check. putAdoPluginConfig checks site-admin rights and merges secrets and
        // restricted groups before saving.
        return putAdoPluginConfig(sConfig, aRequest, eProduct);
    }

    @GET
    @AnonymousSiteAccess
    @Path("/icon/{artifactType}/{metaName}")
    @Produces({ "image/png" })
    public Response getIconFromREST(@PathParam("artifactType") String artifactType,
            @PathParam("metaName") String metaName) throws IOException {

        // Icons go out as image/png bytes. Anonymous callers pass through isAuthorized like the
        // other anonymous-access reads.
        final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
        final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
        if(!PermissionUtils.isAuthorized(spacePermissionManager, aConfig, aUser)) {
            return Response.status (Response.Status.UNAUTHORIZED).build ();
        }

        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        return getIcon(artifactType, metaName);
    }

    @GET
    @Path("/pageTemplates/{spaceKey}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPageTemplates(@PathParam("spaceKey") String spaceKey) {
        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        // Needs a valid license, then space ADMINISTER permission inside getPageTemplatesInSpace.
        return getPageTemplatesInSpace(spaceKey);
    }

    @GET
    @Path("/pages/{spaceKey}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPages(@PathParam("spaceKey") String spaceKey) {
        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        return getNonGeneratedPagesInSpace(spaceKey);
    }

    @GET
    @Path("/cloudUpdate/{spaceKeys}")
    @Produces({MediaType.APPLICATION_JSON})
    @ReadOnlyAccessBlocked
    public Response cloudUpdate(@Context HttpServletRequest aRequest, @PathParam("spaceKeys") String spaceKeys) {
        // Mapped to GET but marked ReadOnlyAccessBlocked, so it is refused in read-only mode. The
        // whole spaceKeys path segment goes to updateForCloud as one string.
        if(!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }
        return updateForCloud(aRequest, spaceKeys);
    }

    @GET
    @Path("/publishingSettings/{spaceKey}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAdoPublishingConfig(@Context HttpServletRequest aRequest,
            @PathParam("spaceKey") String spaceKey) {

        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        // Returns the validation result together with the stored publishing settings;
        // getAdoPluginPublishingConfig describes the shape of the answer.
        return getAdoPluginPublishingConfig(aRequest, eProduct, spaceKey);
    }

    @PUT
    @Path("/publishingSettings/{spaceKey}")
    @Consumes({ MediaType.APPLICATION_JSON })
    @ReadOnlyAccessBlocked
    public Response putAdoPublishingConfig(@PathParam("spaceKey") String spaceKey, String aConfig,
            @Context HttpServletRequest aRequest) {

        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        // The body is the publishing configuration as JSON text. Parsing, the size limit and
        // validation all happen in putAdoPluginPublishingConfig.
        return putAdoPluginPublishingConfig(aConfig, aRequest, eProduct, spaceKey);
    }

    @GET
    @Path("/publish/{spaceKey}/{jobId}/{doRepublishing}")
    @Produces({ MediaType.APPLICATION_JSON })
    @ReadOnlyAccessBlocked
    public Response publish(@PathParam("spaceKey") String sSpaceKey, @PathParam("jobId") String sJobId,
            @PathParam("doRepublishing") String sDoRepublishing) {

        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        boolean bDoRepublishing;
        // Only the exact lowercase strings are accepted. "true" and "false" set the flag, while
        // "True", "1" or "yes" answer 400 before any permission check runs.
        if (sDoRepublishing.equals("true")) {
            bDoRepublishing = true;
        } else if (sDoRepublishing.equals("false")) {
            bDoRepublishing = false;
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        return publishJobs(sSpaceKey, eProduct, sJobId, bDoRepublishing);
    }

    @GET
    @Path("/delete/{spaceKey}/{jobId}")
    @Produces({ MediaType.APPLICATION_JSON })
    @ReadOnlyAccessBlocked
    public Response deletePages(@PathParam("spaceKey") String spaceKey, @PathParam("jobId") String jobId) {

        // Like publishing, job deletion is a GET that is refused in read-only mode. The manager's
        // status strings are mapped in deletePagesGeneratedByJob.
        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }

        return deletePagesGeneratedByJob(eProduct, spaceKey, jobId);
    }

    @GET
    @Path("/mmapi/{spaceKey}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getAdoMmApiCondition(@Context HttpServletRequest aRequest,
            @PathParam("product") String sProduct, @PathParam("spaceKey") String sSpaceKey) {
        // Reports whether the meta-model API condition holds for the product. The space key is
        // used only for the ADMINISTER permission check.
        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }
        return getAdoMmApiCondition(eProduct, sSpaceKey);
    }

    // internal methods

    private Response getAdoPluginConfig(HttpServletRequest aRequest,
            EAdoProduct eProduct) {

        // Site-admin gate, shared by the global-config, reset, cloud update, cache and
        // connection-test endpoints. A remote user must exist, have a username and be an admin by
        // user key; anyone else gets 401 and a warning log.
        final UserProfile aRemoteUser = m_aUserManager.getRemoteUser(aRequest);
        if (aRemoteUser != null && aRemoteUser.getUsername() != null
                && m_aUserManager.isAdmin(aRemoteUser.getUserKey())) {

            // secrets are only flagged as set and blanked before the config is returned
            final AdoPluginConfig adoPluginConfig = m_aConfigManager.getProductConfig(eProduct);
            try {
                // The set flags are computed from the stored values before those values are
                // blanked, so the client learns that a secret exists without receiving it. A null
                // or empty value leaves its flag as loaded.
                final String adoBasicPassword = adoPluginConfig.getAdoBasicPassword();
                final String adoWebRestSecret = adoPluginConfig.getAdoWebRestSecret();
                final String adoRestrictedRightsGroup = adoPluginConfig.getRestrictedRightsGroup();

                if (adoBasicPassword != null && !adoBasicPassword.isEmpty()) {
                    adoPluginConfig.setIsPasswordSet(true);
                }

                if (adoWebRestSecret != null && !adoWebRestSecret.isEmpty()) {
                    adoPluginConfig.setIsSecretSet(true);
                }

                if(adoRestrictedRightsGroup != null && !adoRestrictedRightsGroup.isEmpty()) {
                    adoPluginConfig.setIsRestrictedSecretSet(true);
                    // The restricted-groups value is a JSON array string. Each entry keeps its
                    // other fields and has restSecret replaced by an empty string, so
                    // [{"uid":"g1","restSecret":"s"}] becomes [{"uid":"g1","restSecret":""}]. Text
                    // that is not an array of objects throws and ends in the 500 below.
                    final JSONArray jsonArray = new JSONArray(adoRestrictedRightsGroup);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject restrictedGroup = jsonArray.getJSONObject(i);
                        restrictedGroup.put("restSecret", "");
                    }
                    adoPluginConfig.setAdoRestrictedRightsGroup(jsonArray.toString());
                }

                // Blanking happens after the flags are computed. putAdoPluginConfig expects these
                // blanks to come back and refills the stored secrets when both arrive empty.
                adoPluginConfig.setAdoWebRestSecret("");
                adoPluginConfig.setAdoBasicPassword("");
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
            return Response.ok(adoPluginConfig).build();
        } else {
            logNoPermission("Admin");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }

    /**
     * Requires space ADMINISTER on the given key but returns the product-wide language string from
     * the global configuration. initAdoCache reads the same string as a comma-separated list.
     */
    private Response getAdoPluginLanguageConfig(String sSpaceKey, EAdoProduct eProduct) {
        if (!hasAdministerPermission(sSpaceKey)) {
            logNoPermission("Space settings");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            final AdoPluginConfig adoPluginConfig = m_aConfigManager.getProductConfig(eProduct);
            final String sLanguages = adoPluginConfig.getAdoLanguages();
            return Response.ok(sLanguages).build();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Checks Confluence's ADMINISTER permission for the current thread-local user on the space
     * with this key. The publishing, page, language and mmapi helpers start with it, and
     * putAdoSpaceConfig repeats the same check inline.
     */
    private boolean hasAdministerPermission(String sSpaceKey) {
        final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
        final Space aSpace = m_aSpaceManager.getSpace(sSpaceKey);
        return m_aPermissionManager.hasPermission(aUser, Permission.ADMINISTER, aSpace);
    }

    /**
     * Logs a warning that names the denied area and the current user's name.
     */
    private void logNoPermission(String permission) {
        final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
        LOG.warn("[COIS] Access to {} page for user {} has been denied due to insufficient permissions", permission, aUser.getName());
    }

    /**
     * Warning written after a configuration save or reset succeeds; the product name is
     * upper-cased.
     */
    private void logConfigChanged() {
        final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
        LOG.warn("[COIS] {} Connect for Confluence configuration has been changed by user {}",
                ProductLoader.getProduct().toUpperCase(), aUser.getName());
    }

    private Response getAdoPluginPublishingConfig(HttpServletRequest aRequest, EAdoProduct eProduct,
            String sSpaceKey) {

        if (!hasAdministerPermission(sSpaceKey)) {
            logNoPermission("Space settings");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            // The answer is a two-element JSON list. The first element is the validator's result
            // serialized to a string and the second is the stored configuration object. The stored
            // config is fetched twice, once for validation and once for the answer.
            final JSONObject aInvalidFields = m_aPublishingConfigValidator.validateProductConfig(eProduct,
                    m_aPublishingConfigManager.getProductConfig(eProduct, sSpaceKey), sSpaceKey);
            final List<Object> aReturnValue = new ArrayList<>();
            aReturnValue.add(aInvalidFields.toString());
            aReturnValue.add(m_aPublishingConfigManager.getProductConfig(eProduct, sSpaceKey));

            return Response.ok(aReturnValue).build();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private Response putAdoPluginPublishingConfig(String aConfig, HttpServletRequest aRequest,
            EAdoProduct eProduct, String sSpaceKey) {

        if (!hasAdministerPermission(sSpaceKey)) {
            logNoPermission("Space settings");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            // The product must be reachable before any publishing settings are parsed. An
            // unreachable product, a whitelist violation or a request failure answers 500, even
            // when the body is malformed.
            final boolean bStatus = m_aRestClient.isAdoWebAlive(eProduct, true);
            if (!bStatus) {
                LOG.error("[COIS] Could not connect to product: {}", eProduct);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        } catch (RESTAdoWebNotAliveException | RESTWhitelistViolationException | RESTRequestException e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // Jackson maps the body to AdoPluginPublishingConfig, and JSON it cannot map answers 400.
        final ObjectMapper aMapper = new ObjectMapper();
        AdoPluginPublishingConfig aConfigObject = new AdoPluginPublishingConfig();

        try {
            aConfigObject = aMapper.readValue(aConfig, AdoPluginPublishingConfig.class);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // Bodies longer than 98999 characters are refused with a plain-text reason. A
        // 99000-character body gets 400 with "Content length (99000) exceeds maximum length (98999
        // chars)". This check runs after parsing, so it applies only to bodies that parsed.
        if (aConfig.length() > 98999) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Content length (" + aConfig.length() + ") exceeds maximum length ("
                            + 98999 + " chars)")
                    .build();
        }

        try {
            final JSONObject aInvalidFields = m_aPublishingConfigValidator.validateProductConfig(eProduct, aConfigObject,
                    sSpaceKey);
            // The validator's JSON carries a boolean "valid". When it is false, the whole object
            // is returned as the 400 body and nothing is stored.
            if (!aInvalidFields.getBoolean("valid")) {
                return Response.status(Response.Status.BAD_REQUEST).entity(aInvalidFields.toString()).build();
            }
            // Stored only after validation passes. logConfigChanged runs after the save, so a save
            // that throws answers 500 and writes no change log.
            m_aPublishingConfigManager.setProductConfig(eProduct, aConfigObject, sSpaceKey);
            logConfigChanged();
            return Response.noContent().build();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private Response putAdoPluginConfig(String sConfig, HttpServletRequest aRequest,
            EAdoProduct eProduct) {

        // Same site-admin gate as getAdoPluginConfig.
        final UserProfile aRemoteUser = m_aUserManager.getRemoteUser(aRequest);
        if (aRemoteUser != null && aRemoteUser.getUsername() != null
                && m_aUserManager.isAdmin(aRemoteUser.getUserKey())) {

            try {
                // The body is mapped with the plugin's mapToClass helper. An IOException there
                // falls to the catch at the end and answers 400.
                final AdoPluginConfig aConfig = com.welmenix.confluence.plugin.Utils.mapToClass(sConfig, AdoPluginConfig.class);
                // Turning restricted rights on forces the cache setting to "false" and first
                // clears the tree cache; if clearing fails, 500 is returned and nothing is saved.
                // Boolean.parseBoolean is true only for "true" in any letter case, so null or
                // "yes" leave caching alone.
                if(Boolean.parseBoolean(aConfig.getAdoIsRestrictedRightsGroup())){
                    aConfig.setAdoCache("false");
                    try {
                        m_aADOCacheManager.clearTreeCache(eProduct);
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                        return Response.serverError().build();
                    }
                }

                // validateConfig runs after the cache override, so it sees the forced cache value.
                final boolean isValid = aConfig.validateConfig();
                if (!isValid) {
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }

                // The two secrets are exclusive: a body carrying both a basic password and a web
                // REST secret answers 400. With only a secret, clearCEConfig is called; with only
                // a password, clearOnPremConfig is called.
                if (!aConfig.getAdoBasicPassword().isEmpty() && !aConfig.getAdoWebRestSecret().isEmpty()) {
                    LOG.error("[COIS] Cannot set both Enterprise Edition and Community Edition configurations!");
                    return Response.status(Response.Status.BAD_REQUEST).build();
                } else if (!aConfig.getAdoWebRestSecret().isEmpty()) {
                    aConfig.clearCEConfig();
                } else if (!aConfig.getAdoBasicPassword().isEmpty()) {
                    aConfig.clearOnPremConfig();
                }

                // Both secrets blank means the client sent back the blanked values from
                // getAdoPluginConfig, so the stored configuration supplies the existing secrets.
                // Restricted groups are merged only in this branch; a body that carries a new
                // secret stores its groups exactly as sent.
                if (aConfig.getAdoWebRestSecret().isEmpty() && aConfig.getAdoBasicPassword().isEmpty()) {
                    final AdoPluginConfig aCurrentConfig = m_aConfigManager.getProductConfig(eProduct);

                    final String restrictedRightsData = aCurrentConfig.getRestrictedRightsGroup();
                    final String newRestrictedRightsData = aConfig.getRestrictedRightsGroup();
                    final ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        // Both values are parsed as JSON arrays of AdoRestrictedRights, and the
                        // stored entries are indexed by uid. Collectors.toMap throws
                        // IllegalStateException on a duplicate uid. That failure, like a parse
                        // error, is only logged and leaves the submitted groups as they are.
                        List<AdoRestrictedRights> newRestrictedRightsList = objectMapper.readValue(newRestrictedRightsData,
                                objectMapper.getTypeFactory().constructCollectionType(List.class, AdoRestrictedRights.class));

                        List<AdoRestrictedRights> restrictedRightsList = objectMapper.readValue(restrictedRightsData,
                                objectMapper.getTypeFactory().constructCollectionType(List.class, AdoRestrictedRights.class));

                        Map<String, AdoRestrictedRights> restrictedRightsMap = restrictedRightsList.stream()
                                .collect(Collectors.toMap(AdoRestrictedRights::getUid, rr -> rr));

                        // Merge by uid. A known uid takes the order, REST identifier and
                        // Confluence group from the submission and keeps its stored secret unless
                        // a non-empty one was sent. An unknown uid is appended and flagged as
                        // having a secret only if it brought one.
                        for (AdoRestrictedRights newRights : newRestrictedRightsList) {
                            AdoRestrictedRights existingRights = restrictedRightsMap.get(newRights.getUid());
                            if (existingRights != null) {
                                existingRights.setOrder(newRights.getOrder());
                                existingRights.setRestIdentifier(newRights.getRestIdentifier());
                                existingRights.setConfluenceGroup(newRights.getConfluenceGroup());
                                if (!newRights.getRestSecret().isEmpty()) {
                                    existingRights.setRestSecret(newRights.getRestSecret());
                                    existingRights.setIsSecretSet("true");
                                }
                            } else {
                                if (!newRights.getRestSecret().isEmpty()) {
                                    newRights.setIsSecretSet("true");
                                }
                                restrictedRightsList.add(newRights);
                            }
                        }
                        Set<String> newUids = newRestrictedRightsList.stream()
                                .map(AdoRestrictedRights::getUid)
                                .collect(Collectors.toSet());
                        // Entries whose uid is absent from the submission are dropped, so the
                        // submitted list decides membership. For example, stored A and B with
                        // submitted A and C becomes [A, B, C] after appending and [A, C] after
                        // removal, with A updated in place.
                        restrictedRightsList.removeIf(existingRights -> !newUids.contains(existingRights.getUid()));
                        String json = objectMapper.writer().writeValueAsString(restrictedRightsList);
                        aConfig.setAdoRestrictedRightsGroup(json);
                    } catch (Exception e){
                        LOG.error(e.getMessage(), e);
                    }

                    // The stored configuration decides which secret is restored. A stored web REST
                    // secret wins over a stored basic password, and the matching clear method runs
                    // before the secret is put back. With neither stored, the blanks cannot be
                    // filled and the request answers 400.
                    if (!aCurrentConfig.getAdoWebRestSecret().isEmpty()) {
                        aConfig.clearCEConfig();
                        aConfig.setAdoWebRestSecret(aCurrentConfig.getAdoWebRestSecret());
                    } else if (!aCurrentConfig.getAdoBasicPassword().isEmpty()) {
                        aConfig.clearOnPremConfig();
                        aConfig.setAdoBasicPassword(aCurrentConfig.getAdoBasicPassword());
                    } else {
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }
                }

                // Reached only after validation and secret handling succeed.
                m_aConfigManager.setProductConfig(eProduct, aConfig);

                logConfigChanged();

                return Response.noContent().build();
            } catch (IOException | AdoAdminResourceException e) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        } else {
            logNoPermission("Admin");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }

    private Response resetAdoPluginConfig(HttpServletRequest aRequest, EAdoProduct eProduct) {

        final UserProfile aRemoteUser = m_aUserManager.getRemoteUser(aRequest);
        if (aRemoteUser != null && aRemoteUser.getUsername() != null
                && m_aUserManager.isAdmin(aRemoteUser.getUserKey())) {

            // A new AdoPluginConfig replaces the stored one. This method does not touch caches
            // built from the old configuration.
            final AdoPluginConfig aEmptyConfig = new AdoPluginConfig();
            // reset the config by passing a new config container
            m_aConfigManager.setProductConfig(eProduct, aEmptyConfig);

            logConfigChanged();

            return Response.noContent().build();
        } else {
            logNoPermission("Admin");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }

    private Response getAdoDefaultConfig(HttpServletRequest aRequest, EAdoProduct eProduct,
            String sSettingsKey) {

        try {
            // Returns the stored default block for the key, unaffected by any space's settings.
            final String aConfig = m_aSpaceConfigManager.getDefaultConfig(eProduct, sSettingsKey);
            return Response.ok(aConfig).build();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private Response getIcon(String artefactType, String metaName) {

        // Null arguments answer 400. A new IconManager is built per request; null bytes mean no
        // icon and answer 404, and any exception answers 500.
        if (artefactType == null || metaName == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        try {
            final IconManager aIconManager = new IconManager(m_aRestClient, m_aConfigManager);
            final byte[] imageData = aIconManager.getIcon(artefactType, metaName);
            if (imageData == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            return Response.ok(imageData).build();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private Response getAdoSpaceConfig(HttpServletRequest aRequest, EAdoProduct eProduct,
            String sSpaceKey, String sSettingsKey) {

        try {
            String aConfig = m_aSpaceConfigManager.getSpaceConfig(eProduct, sSpaceKey, sSettingsKey);

            // A space counts as unconfigured when its stored value is null, empty or exactly "{}",
            // and the default for the same key is then served. A value such as "{ }" with a space
            // is returned as stored.
            if (aConfig == null || aConfig.isEmpty() || aConfig.equals("{}")) {
                aConfig = m_aSpaceConfigManager.getDefaultConfig(eProduct, sSettingsKey);
            }
            return Response.ok(aConfig).build();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private Response getPageTemplatesInSpace(String sSpaceKey) {

        if (!hasAdministerPermission(sSpaceKey)) {
            logNoPermission("Space settings");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // The manager's result becomes the JSON body, and any exception answers 500.
            return Response.ok(m_aPublishingPageManager.getPageTemplatesInSpace(sSpaceKey)).build();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private Response updateForCloud(HttpServletRequest aRequest, String spaceKeys) {
        final UserProfile aRemoteUser = m_aUserManager.getRemoteUser(aRequest);
        if (aRemoteUser != null && aRemoteUser.getUsername() != null
                && m_aUserManager.isAdmin(aRemoteUser.getUserKey())) {
            try {
                // updateMacrosForCloud returns the keys it could not fully migrate. A partial
                // migration still answers 200 with a text entity, so ["A", "B"] yields "Spaces
                // with following keys were not fully migrated: A, B".
                List<String> unmigratedSpaces = m_serverToCloudMigrator.updateMacrosForCloud(spaceKeys);
                if (unmigratedSpaces.isEmpty()) {
                    return Response.ok().build();
                } else {
                    return Response.ok().entity("Spaces with following keys were not fully migrated: " + String.join(", ", unmigratedSpaces)).build();
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        } else {
            logNoPermission("Admin");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }

    private Response getNonGeneratedPagesInSpace(String sSpaceKey) {

        if (!hasAdministerPermission(sSpaceKey)) {
            logNoPermission("Space settings");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // Same shape as the template listing, using the manager's list of pages not marked as
            // generated.
            return Response.ok(m_aPublishingPageManager.getNonGeneratedPagesInSpace(sSpaceKey)).build();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private Response getAdoMmApiCondition(EAdoProduct aProduct, String sSpaceKey) {
        if (!hasAdministerPermission(sSpaceKey)) {
            logNoPermission("Space settings");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // The boolean from shouldDisplayForProduct is the whole body; the space key served
            // only the permission check above.
            return Response.ok(m_aAdoSpaceConfigMMApiCondition.shouldDisplayForProduct(aProduct)).build();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private Response publishJobs(String sSpaceKey, EAdoProduct eProduct, String sJobId, boolean bDoRepublishing) {

        if (!hasAdministerPermission(sSpaceKey)) {
            logNoPermission("Space settings");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // The stored publishing settings are re-validated on every publish. Any invalid field,
            // or the requested job id among the invalid jobs, answers 400 before anything is
            // published.
            final JSONObject aInvalidFields = m_aPublishingConfigValidator.validateProductConfig(eProduct,
                    m_aPublishingConfigManager.getProductConfig(eProduct, sSpaceKey), sSpaceKey);
            final List<String> aInvalidJobsIds = m_aPublishingConfigValidator.getInvalidJobs(aInvalidFields);
            if (m_aPublishingConfigValidator.hasInvalidFields(aInvalidFields)
                    || aInvalidJobsIds.contains(sJobId)) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // The manager answers with a status string. "locked" maps to 202 Accepted, "missing"
            // maps to 404, and any other value is returned as the 200 body.
            final String status = m_aPublishingPageManager.publishJobs(sSpaceKey, eProduct, sJobId, bDoRepublishing);

            if (status.equals("locked")) {
                return Response.status(Response.Status.ACCEPTED).build();
            } else if (status.equals("missing")) {
                return Response.status(Response.Status.NOT_FOUND).build();
            } else {
                return Response.ok(status).build();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private Response deletePagesGeneratedByJob(EAdoProduct aProduct, String sSpaceKey, String jobId) {
        if (!hasAdministerPermission(sSpaceKey)) {
            logNoPermission("Space settings");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // Uses the same "locked" and "missing" strings as publishing. Only "success" answers
            // 200, and any other string answers 400.
            final String sResponse = m_aPublishingPageManager.deletePagesGeneratedByJob(aProduct, sSpaceKey, jobId);
            if (sResponse.equals("locked")) {
                return Response.status(Response.Status.ACCEPTED).build();
            }
            if (sResponse.equals("missing")) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            if (sResponse.equals("success")) {
                return Response.ok(sResponse).build();
            }
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private Response getAdoMetaModel(HttpServletRequest aRequest, EAdoProduct eProduct) {

        // Access was decided by the public endpoint's isAuthorized call. This method only checks
        // product setup, answering 404 before the request is read.
        if (m_aConfigManager.getProductConfig(eProduct).isNotSetup()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        try {
            // includeModels is optional. Boolean.parseBoolean turns a missing parameter into
            // false, and only "true" in any letter case into true.
            final String sUseModels = aRequest.getParameter("includeModels");
            final Boolean bIncludeModels = Boolean.parseBoolean(sUseModels);

            // get the language from the user's locale
            final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
            // The language code of the current user's locale is passed to getAttrMapping; a German
            // locale, for example, gives "de".
            final Locale aLang = m_aLocaleManager.getLocale(aUser);
            final String sLang = aLang.getLanguage();

            // A new AdoMetaModelManager is built per request, and its JSON result is sent as a
            // string.
            final AdoMetaModelManager aMetaModelManager = new AdoMetaModelManager(m_aRestClient, m_aConfigManager);
            final JSONObject aMetaModel = aMetaModelManager.getAttrMapping(eProduct, sLang, bIncludeModels);

            return Response.ok(aMetaModel.toString()).build();

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.serverError().build();
        }
    }

    private Response putAdoSpaceConfig(String aConfig, HttpServletRequest aRequest,
            EAdoProduct eProduct, String sSpaceKey, String sSettingsKey) {

        // Same ADMINISTER check as hasAdministerPermission, written inline.
        final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
        final Space aSpace = m_aSpaceManager.getSpace(sSpaceKey);

        Boolean bHasAdministerPermission = m_aPermissionManager.hasPermission(aUser, Permission.ADMINISTER, aSpace);
        if (!bHasAdministerPermission) {
            logNoPermission("Space settings");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        try {
            // The product must be reachable before settings are validated, because header and tips
            // validation is handed the REST client. Any failure here answers 500 before the body
            // is examined.
            final boolean bStatus = m_aRestClient.isAdoWebAlive(eProduct, true);
            if (!bStatus) {
                LOG.error("[COIS] Could not connect to product: {}", eProduct);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
        } catch (RESTAdoWebNotAliveException | RESTWhitelistViolationException | RESTRequestException e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // validate json input

        if (sSettingsKey.equals("header")
                || sSettingsKey.equals("tips")) {

            boolean isValid = AdoSpaceConfig.validateHeaderAndTooltipsSettings(eProduct, aConfig, m_aRestClient,
                    m_aConfigManager);
            if (!isValid) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        } else if (sSettingsKey.equals("table")) {

            boolean isValid = AdoSpaceConfig.validateHeaderTableLayoutSettings(aConfig);
            if (!isValid) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        }

        try {
            // A failed save answers 500 and skips the change log.
            m_aSpaceConfigManager.setSpaceConfig(eProduct, sSpaceKey, aConfig, sSettingsKey);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        logConfigChanged();

        return Response.noContent().build();
    }

    @GET
    @Path("/initcache")
    @Produces({ MediaType.APPLICATION_JSON })
    @ReadOnlyAccessBlocked
    public Response initAdoCache(@Context HttpServletRequest aRequest) {
        // Mapped to GET but blocked in read-only mode, since it clears and rebuilds the product
        // caches.
        if (!licenseManager.hasValidLicense()) {
            return getLicenseErrorResponse();
        }
        return initAdoCache(aRequest, eProduct);
    }

    private Response initAdoCache(HttpServletRequest aRequest, EAdoProduct eProduct) {
        // Setup is checked before admin rights, so a non-admin calling against an unconfigured
        // product gets 404 instead of 401.
        if (m_aConfigManager.getProductConfig(eProduct).isNotSetup()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        final UserProfile aRemoteUser = m_aUserManager.getRemoteUser(aRequest);
        if (aRemoteUser != null && aRemoteUser.getUsername() != null
                && m_aUserManager.isAdmin(aRemoteUser.getUserKey())) {

            try {
                // All caches are cleared, then initialize runs, then the meta-model is cached with
                // models for each configured language. The languages come from a comma split with
                // no trimming, so "en,de" caches "en" and "de". A failure partway answers 500 and
                // leaves the remaining languages uncached.
                m_aADOCacheManager.clearAllCaches(eProduct);
                m_aADOCacheManager.initialize(eProduct);

                final AdoMetaModelManager aMetaModelManager = new AdoMetaModelManager(m_aRestClient, m_aConfigManager);
                final String[] aLanguages = m_aConfigManager.getProductConfig(eProduct).getAdoLanguages().split(",");
                for (String langID : aLanguages) {
                    aMetaModelManager.cacheMetamodel(eProduct, langID, true);
                }

            }  catch (Exception e) {
                LOG.error(e.getMessage(), e);
                return Response.serverError().build();
            }

            return Response.ok().build();
        } else {
            logNoPermission("Space settings");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }

    private Response getLicenseErrorResponse() {
        // 402 Payment Required with the license manager's message in the license-error header and
        // no body. It is the response of this class's license gates.
        return Response.status(402).header("license-error", licenseManager.getErrorMessage()).build();
    }

    /**
     * Site administrators only. The body must be a non-blank JSON object with a "uid". That uid is
     * sent as the uniqueID parameter to the product's connection auth endpoint. Otherwise the answer
     * is 200: {"testConnection": true|false}, or {"message": "error"} when the product cannot
     * be reached.
     */
    @POST
    @Path("/restrictedGroups/connection/test")
    @Produces({ MediaType.APPLICATION_JSON })
    @ReadOnlyAccessBlocked
    public Response restrictedGroupsTestConnection(@Context HttpServletRequest aRequest,
                                                   String sConfig) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, UnsupportedEncodingException {
        // Same site-admin rule as the other global endpoints, written as a negated early return.
        final UserProfile aRemoteUser = m_aUserManager.getRemoteUser(aRequest);

        if (aRemoteUser == null || aRemoteUser.getUsername() == null
                || !m_aUserManager.isAdmin(aRemoteUser.getUserKey())) {
            logNoPermission("Admin");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // A blank or whitespace-only body, or one that is not a JSON object, answers 400 with a
        // small JSON error body.
        if(sConfig == null || sConfig.trim().isEmpty()){
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\": \"[COIS] sConfig is empty or null\"}").build();
        }

        final JSONObject aConfig;
        try {
            aConfig = new JSONObject(sConfig);
        } catch (JSONException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\": \"[COIS] Invalid JSON format\"}").build();
        }

        if (!aConfig.has("uid")) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"error\": \"[COIS] Missing required fields in the JSON object\"}").build();
        }

        // The uid travels as the single uniqueID query parameter of an authenticated GET to the
        // relative path rest/connection/auth. The request has an empty body and asks for UTF-8
        // plain text.
        final String uniqueID = aConfig.getString("uid");
        final String sRequestPath = "rest/connection/auth";
        String jsonResponse = "";
        final Map<String, String[]> aParams = new HashMap<String, String[]>();
        final Map<String, String> aHeaders = new HashMap<String, String>();
        aHeaders.put("Accept", ContentType.TEXT_PLAIN.withCharset("UTF-8").toString());
        aParams.put("uniqueID", new String[] { uniqueID });

        // try-with-resources closes the HTTP response once its body has been read.
        try (final CloseableHttpResponse aResponse = m_aRestClient.sendAndReceiveAuthenticatedRESTRequest(eProduct, ERequestMethod.GET,
                sRequestPath, aParams, aHeaders, "")) {

            final String sResponse = EntityUtils.toString(aResponse.getEntity());

            // The verdict comes from the status code and two marker phrases in the response text.
            // It is only reported back; nothing is stored.
            final boolean bStatus = aResponse.getStatusLine().getStatusCode() == 200
                    && sResponse.indexOf("Authorized Access Granted") > -1
                    || sResponse.indexOf("Connection Service Evaluation") > -1;

            if(bStatus){
                jsonResponse = "{\"testConnection\": true}";
            }else{
                jsonResponse = "{\"testConnection\": false}";
            }

        } catch (RESTRequestException | ParseException | IOException e) {
            // Request, parse and I/O failures still answer 200, with {"message": "error"}. They
            // are logged as warnings with the product's UI name.
            jsonResponse = "{\"message\": \"error\"}";
            LOG.warn("[COIS] " + EAdoProduct.getProductUIName(eProduct) + " is not running or could not be reached: {}", e.getMessage());
        }

        return Response.ok(jsonResponse).build();
    }

}
