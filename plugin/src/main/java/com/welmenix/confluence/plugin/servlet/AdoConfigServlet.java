/*
 * Answers a request for the client-side settings of ADONIS or ADOIT, chosen by the first path
 * segment, as one JSON object. The product's AdoPluginConfig is loaded from the config manager and
 * checked with PermissionUtils against the calling user before anything is written, and a failed
 * check redirects to login. The JSON holds the web base URL, languages, REST pool size and
 * threshold from that config. It also holds a metamodel_api flag that AdoMetaModelManager computes
 * from the REST client and the current user's locale language. An unknown prefix gets 501 and any
 * exception gets 500, both with no body.
 */
package com.welmenix.confluence.plugin.servlet;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.spring.container.ContainerManager;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.PermissionUtils;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;
import com.welmenix.confluence.plugin.metaModel.AdoMetaModelManager;
import com.welmenix.confluence.plugin.rest.ERequestMethod;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This annotation lets anonymous calls through, so access is decided inside processRequest by the
 * PermissionUtils check.
 */
@AnonymousSiteAccess
public class AdoConfigServlet extends AdoBaseServlet {
    private static final long serialVersionUID = 299937144847110541L;
    private static final Logger LOG = LoggerFactory.getLogger(AdoConfigServlet.class);
    private final IAdoPluginConfigManager m_aAdoConfigMgr;
    private final IRESTClient m_aRestClient;

    /**
     * @param aUserManager    A user manager implementation
     */
    public AdoConfigServlet(UserManager aUserManager, LoginUriProvider aLoginUrlProvider, IAdoPluginConfigManager aAdoConfigMgr, IRESTClient aRestClient, SpacePermissionManager spacePermissionManager) {
        super(aUserManager, aLoginUrlProvider, spacePermissionManager);
        m_aAdoConfigMgr = aAdoConfigMgr;
        m_aRestClient = aRestClient;
    }

    @Override
    protected void processRequest(ERequestMethod eMethod, HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException {
        try {
            // A missing path info becomes an empty string so the startsWith checks below cannot
            // fail on null; an empty path then ends in the 501 branch.
            String sPath = aRequest.getPathInfo();
            if (sPath == null || sPath.isEmpty()) {
                sPath = "";
            }

            // Remove leading slash
            if (sPath.startsWith("/"))
                sPath = sPath.substring(1);
            // Check path correctness
            EAdoProduct eProduct;
            // Only the prefix selects the product and the rest of the path is ignored, e.g.
            // "/adoit/x" becomes "adoit/x" and yields ADOIT.
            if (sPath.startsWith("adonis/")) {
                // Read adoProduct from path
                eProduct = EAdoProduct.ADONIS;
            } else if (sPath.startsWith("adoit/")) {
                // Read adoProduct from path
                eProduct = EAdoProduct.ADOIT;
            } else {
                LOG.error("Path must start with either 'adonis/' or 'adoit/'. Path was: '{}'", sPath);
                aResponse.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
                return;
            }
            // get configuration
            AdoPluginConfig aConfig = m_aAdoConfigMgr.getProductConfig(eProduct);
            UserProfile aUser = m_aUserManager.getRemoteUser(aRequest);
            // only relevant spaces where this user is authorized
            if (!PermissionUtils.isAuthorized(m_aSpacePermissionManager, aConfig, aUser)) {
                redirectToLogin(aRequest, aResponse);
                return;
            }
            
            JSONObject aJSONConfig = new JSONObject();

            // Add ado web base url
            aJSONConfig.put("web_base_url", aConfig.getAdoWebBaseUrl());

            // write ado languages
            aJSONConfig.put("languages", aConfig.getAdoLanguages());

            // write rest pool size
            aJSONConfig.put("pool_size", aConfig.getAdoPoolSize());

            // write threshold
            aJSONConfig.put("threshold", aConfig.getAdoThreshold());

            //check whether metamodel API is available 
            ConfluenceUser aConfluenceUser = AuthenticatedUserThreadLocal.get();

            // The locale manager is fetched from the Spring container on every request instead of
            // being passed to the constructor.
            LocaleManager aLocaleManager = (LocaleManager) ContainerManager.getComponent("localeManager");
            Locale aLang = aLocaleManager.getLocale(aConfluenceUser);
            // Only the language code is passed on, e.g. "de" for a de_DE locale.
            String sLang = aLang.getLanguage();
            //Check Configured Language
            AdoMetaModelManager adoMetaModelManager = new AdoMetaModelManager(m_aRestClient, m_aAdoConfigMgr);
            // A new metamodel manager is built per request from the shared REST client and config
            // manager, and its answer becomes the metamodel_api value.
            boolean isMMAPIAvailable = adoMetaModelManager.checkAPI(eProduct, sLang);

            aJSONConfig.put("metamodel_api", isMMAPIAvailable);

            // The body is written only after every value has been computed, so an exception in any
            // step above leaves the response without partial JSON.
            aResponse.getWriter().write(aJSONConfig.toString());
        } catch (Exception aEx) {
            LOG.error("An error occured while processing the REST request!", aEx);
            aResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
