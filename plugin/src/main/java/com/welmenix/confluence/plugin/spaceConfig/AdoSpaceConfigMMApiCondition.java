package com.welmenix.confluence.plugin.spaceConfig;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;
import com.welmenix.confluence.plugin.metaModel.AdoMetaModelManager;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;

import java.util.Locale;

/**
 * Shows the space settings only while the product is configured and its metamodel API answers.
 * The same check gates the publishing job and the plugin REST endpoint /mmapi.
 */
public class AdoSpaceConfigMMApiCondition extends BaseConfluenceCondition {

    /* Language used when the locale manager gives no locale */
    private static final String DEFAULT_LANGUAGE = "en";

    private final IAdoPluginConfigManager m_aConfigManager;
    private final IRESTClient m_aRestClient;
    private final LocaleManager m_aLocaleManager;

    public AdoSpaceConfigMMApiCondition(IAdoPluginConfigManager aConfigManager, IRESTClient aRestClient,
            LocaleManager aLocaleManager) {
        m_aConfigManager = aConfigManager;
        m_aRestClient = aRestClient;
        m_aLocaleManager = aLocaleManager;
    }

    /**
     * False if the product is not set up or the metamodel API is not available in the current
     * user's language. The API check itself never throws; it reports failures as false.
     */
    public boolean shouldDisplayForProduct(EAdoProduct eProduct) {
        AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
        if (aConfig == null || !aConfig.isSetup()) {
            return false;
        }
        // On job threads there is no user; the locale manager then gives the default locale.
        Locale aLocale = m_aLocaleManager.getLocale(AuthenticatedUserThreadLocal.get());
        String sLang = aLocale == null ? DEFAULT_LANGUAGE : aLocale.getLanguage();
        return new AdoMetaModelManager(m_aRestClient, m_aConfigManager).checkAPI(eProduct, sLang);
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return shouldDisplayForProduct(ProductLoader.getAdoProduct());
    }
}
