package com.welmenix.confluence.plugin.servlet;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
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
 * Handles ADO REST requests.
 *
 */
@AnonymousSiteAccess
public class AdoConfigServlet extends AdoBaseServlet {
  private static final long serialVersionUID = 299937144847110541L;
  private static final Logger LOG = LoggerFactory.getLogger(AdoConfigServlet.class);

  private final IAdoPluginConfigManager m_aAdoConfigMgr;
  private final IRESTClient m_aRestClient;

  /**
  * Constructor of this servlet.
  *
  * @param aUserManager The user manager which is needed to determine if the the user is authorized.
  * @param aLoginUrlProvider The login URL provider which is needed for redirect to the login page.
  * @param aAdoConfigMgr The ADO configuration interface.
  * @param aRestClient The REST client.
  * @param spacePermissionManager The space permission manager.
  */
  public AdoConfigServlet(final UserManager     aUserManager,
                          final LoginUriProvider aLoginUrlProvider,
                          final IAdoPluginConfigManager     aAdoConfigMgr,
                          final IRESTClient      aRestClient,
                          final SpacePermissionManager spacePermissionManager) {
      super(aUserManager, aLoginUrlProvider, spacePermissionManager);
      m_aAdoConfigMgr = aAdoConfigMgr;
      m_aRestClient = aRestClient;
  }

  @Override
  protected void processRequest(final ERequestMethod eMethod,
                                final HttpServletRequest aRequest,
                                final HttpServletResponse aResponse) throws IOException {
      try {
          // getPathInfo is null when the request maps to the servlet path exactly. It then becomes
          // "" and ends in the 501 branch below.
          String sPath = aRequest.getPathInfo();
          if(sPath == null || sPath.isEmpty()) {
            sPath = "";
          }

          // Only one leading slash is removed, so "/adoit/x" and "adoit/x" both select ADOIT.
          if(sPath.startsWith("/")) {
              sPath = sPath.substring(1);
          }

          final EAdoProduct eProduct;
          // The product prefix needs its trailing slash. "adoit" alone or "adoitx/" gets 501
          // before any configuration or user lookup.
          if(sPath.startsWith("adonis/")) {
              eProduct = EAdoProduct.ADONIS;
          }
          else if(sPath.startsWith("adoit/")) {
              eProduct = EAdoProduct.ADOIT;
          }
          else {
              LOG.error("Path must start with either 'adonis/' or 'adoit/'. Path was: '{}'", sPath);
              aResponse.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
              return;
          }

          final AdoPluginConfig aConfig = m_aAdoConfigMgr.getProductConfig(eProduct);

          final UserProfile aUser = m_aUserManager.getRemoteUser(aRequest);
          // The permission check needs the product's configuration, so it comes after the product
          // is chosen. Unauthorised users are redirected to login rather than given an error
          // status.
          if (!PermissionUtils.isAuthorized(m_aSpacePermissionManager, aConfig, aUser)) {
            this.redirectToLogin(aRequest, aResponse);
            return;
          }

          JSONObject aJSONConfig = new JSONObject();
          aJSONConfig.put("web_base_url", aConfig.getAdoWebBaseUrl());
          aJSONConfig.put("languages", aConfig.getAdoLanguages());
          aJSONConfig.put("pool_size", aConfig.getAdoPoolSize());
          aJSONConfig.put("threshold", aConfig.getAdoThreshold());

          // Check availability of Metamodel API for the current users default language
          ConfluenceUser aConfluenceUser = AuthenticatedUserThreadLocal.get();
          LocaleManager aLocaleManager = (LocaleManager) ContainerManager.getComponent("localeManager");
          Locale aLang = aLocaleManager.getLocale(aConfluenceUser);

          String sLang = aLang.getLanguage();
          AdoMetaModelManager adoMetaModelManager = new AdoMetaModelManager(m_aRestClient, m_aAdoConfigMgr);
          // Only the language part of the user's locale is passed, e.g. "de" from de_AT.
          boolean isMMAPIAvailable = adoMetaModelManager.checkAPI(eProduct, sLang);

          aJSONConfig.put("metamodel_api", isMMAPIAvailable);

          aResponse.getWriter().write(aJSONConfig.toString());
      }
      catch(Exception aEx) {
          // Any failure, including in the permission or metamodel steps, is logged and answered
          // with 500. The JSON is written as the last step, so nothing has been written by then.
          LOG.error("An error occured while processing the REST request!", aEx);
          aResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
  }
}
