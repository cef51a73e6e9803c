/*
 * Loads and saves one settings bundle per product in the global plugin settings, inside a
 * transaction from the injected template. Each stored key is a constant from AdoPluginConfig plus
 * "." plus the product's toString(), so several products can keep separate values side by side.
 * getProductConfig treats the web URL entry as the sign that anything is stored and fills in the
 * other fields only when it is present. Both methods pass the pool size and threshold on to
 * HttpUtil, so settings storage and the shared HTTP client pool stay linked.
 */
package com.welmenix.confluence.plugin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;
import com.welmenix.confluence.plugin.rest.admin.AdoAdminResourceException;
import com.welmenix.confluence.plugin.rest.client.HttpUtil;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdoPluginConfigManagerImpl implements IAdoPluginConfigManager
{
	
  /**
   * Wraps every settings read and write, so each call to a public method runs as a single
   * transaction callback.
   */
  private final TransactionTemplate m_aTransactionTemplate;
  private final PluginSettingsFactory m_aSettingsFactory;

  public AdoPluginConfigManagerImpl(
                     TransactionTemplate aTransactionTemplate, 
                     PluginSettingsFactory aSettingsFactory) 
  {
    m_aTransactionTemplate = aTransactionTemplate;
    m_aSettingsFactory = aSettingsFactory;
  }
  
  /**
   * Missing keys come back as null from the settings store, so this turns them into empty strings
   * before they reach the config setters.
   */
  private String stringOrEmpty(String string) 
  {
    if (string == null) 
    {
      return "";
    }
    return string;
  }
  
  private static final Logger LOG = LoggerFactory.getLogger(AdoPluginConfigManagerImpl.class);

  @Override
  public AdoPluginConfig getProductConfig(EAdoProduct eProduct) 
  {
    AdoPluginConfig aPluginConfig = m_aTransactionTemplate.execute(
      new TransactionCallback<AdoPluginConfig>() 
      {
        public AdoPluginConfig doInTransaction() 
        {
          final PluginSettings aSettings = m_aSettingsFactory.createGlobalSettings();
          AdoPluginConfig aConfig = new AdoPluginConfig();
          // For a product whose toString() is "P", the web URL is read from ADO_WEB_URL + ".P",
          // and the other keys follow the same pattern.
          final String sSuffix = "." + eProduct.toString();
          
          try
          {
            final Object webUrl = aSettings.get( AdoPluginConfig.ADO_WEB_URL + sSuffix);
            // With no stored URL, a new default config is returned and the pool is left untouched,
            // even if other keys for this product exist.
            if( webUrl == null )
            {
              return (aConfig);
            }
            // Every stored value is cast to String, so an entry of any other type throws
            // ClassCastException, which the catch below does not handle.
            aConfig.setAdoWebBaseUrl( stringOrEmpty((String) webUrl));
            aConfig.setAdoWebRestId(stringOrEmpty((String) aSettings.get(AdoPluginConfig.ADO_REST_ID + sSuffix )));
            aConfig.setAdoWebRestSecret(stringOrEmpty((String) aSettings.get(AdoPluginConfig.ADO_REST_SECRET + sSuffix)));
            aConfig.setAdoCache(stringOrEmpty((String) aSettings.get(AdoPluginConfig.ADO_CACHE + sSuffix)));
            aConfig.setAdoLanguages(stringOrEmpty((String) aSettings.get(AdoPluginConfig.ADO_LANGUAGES + sSuffix)));
            aConfig.setAdoTimeZone(stringOrEmpty((String) aSettings.get(AdoPluginConfig.ADO_TIMEZONE + sSuffix)));
            aConfig.setAdoBasicUser(stringOrEmpty((String) aSettings.get(AdoPluginConfig.ADO_REST_BASIC_AUTH_USER + sSuffix)));
            aConfig.setAdoBasicPassword(stringOrEmpty((String) aSettings.get(AdoPluginConfig.ADO_REST_BASIC_AUTH_PASSWORD + sSuffix)));
            aConfig.setAdoPoolSize(stringOrEmpty((String) aSettings.get(AdoPluginConfig.ADO_POOL_SIZE + sSuffix)));
            aConfig.setAdoThreshold(stringOrEmpty((String) aSettings.get(AdoPluginConfig.ADO_THRESHOLD + sSuffix)));
            aConfig.setAllowAnon(stringOrEmpty((String) aSettings.get(AdoPluginConfig.ADO_ALLOW_ANON + sSuffix)));  
            aConfig.setAdoRestrictedRightsGroup(stringOrEmpty((String) aSettings.get(AdoPluginConfig.ADO_RESTRICTED_RIGHTS + sSuffix)));
            aConfig.setAdoIsRestrictedRightsGroup(stringOrEmpty((String)aSettings.get(AdoPluginConfig.ADO_IS_RESTRICTED_RIGHTS + sSuffix)));
            aConfig.setAdoIsGlobalRightsGroup(stringOrEmpty((String)aSettings.get(AdoPluginConfig.ADO_IS_GLOBAL_RIGHTS + sSuffix)));
            
            // The pool is sized from stored settings only while no client exists yet; later reads
            // leave it alone. The setters above have already turned an empty pool size or
            // threshold into its default.
            if( !HttpUtil.isClientAvailable())
            {
              // A non-numeric pool size or threshold makes Integer.valueOf throw
              // NumberFormatException, which leaves the callback uncaught.
              HttpUtil.setPoolConfig( Integer.valueOf(aConfig.getAdoPoolSize()), Integer.valueOf(aConfig.getAdoThreshold()));
            }
          }
          catch (MalformedURLException | URISyntaxException | AdoAdminResourceException ex)
          {          
            // A checked failure from the setters or HttpUtil is logged and then replaced by a
            // fresh default config, so the caller gets an empty config, not an exception.
            LOG.error(ex.getMessage(), ex);
            return(new AdoPluginConfig());
          }
          return( aConfig);
        }
      }
    );
    return( aPluginConfig);
  }

  @Override
  public void setProductConfig(EAdoProduct eProduct, AdoPluginConfig aPluginConfig) 
  {
    m_aTransactionTemplate.execute(
      new TransactionCallback<AdoPluginConfig>() 
      {
        public AdoPluginConfig doInTransaction() 
        {
          final PluginSettings aSettings = m_aSettingsFactory.createGlobalSettings();
          final String sSuffix = "." + eProduct.toString();
          
          // These keys match the ones read in getProductConfig one for one, so a config that is
          // saved and then loaded comes back with the same fields.
          aSettings.put(AdoPluginConfig.ADO_LANGUAGES + sSuffix, aPluginConfig.getAdoLanguages());
          aSettings.put(AdoPluginConfig.ADO_TIMEZONE + sSuffix, aPluginConfig.getAdoTimeZone());          
          aSettings.put(AdoPluginConfig.ADO_REST_ID + sSuffix, aPluginConfig.getAdoWebRestId());
          aSettings.put(AdoPluginConfig.ADO_REST_SECRET + sSuffix, aPluginConfig.getAdoWebRestSecret());
          aSettings.put(AdoPluginConfig.ADO_WEB_URL + sSuffix, aPluginConfig.getAdoWebBaseUrl());
          aSettings.put(AdoPluginConfig.ADO_CACHE + sSuffix, aPluginConfig.getAdoCache());
          aSettings.put(AdoPluginConfig.ADO_REST_BASIC_AUTH_USER + sSuffix, aPluginConfig.getAdoBasicUser());
          aSettings.put(AdoPluginConfig.ADO_REST_BASIC_AUTH_PASSWORD + sSuffix, aPluginConfig.getAdoBasicPassword());
          aSettings.put(AdoPluginConfig.ADO_POOL_SIZE + sSuffix, aPluginConfig.getAdoPoolSize());
          aSettings.put(AdoPluginConfig.ADO_THRESHOLD + sSuffix, aPluginConfig.getAdoThreshold());
          aSettings.put(AdoPluginConfig.ADO_ALLOW_ANON + sSuffix, aPluginConfig.getAllowAnon());
          aSettings.put(AdoPluginConfig.ADO_RESTRICTED_RIGHTS + sSuffix, aPluginConfig.getRestrictedRightsGroup());
          aSettings.put(AdoPluginConfig.ADO_IS_RESTRICTED_RIGHTS + sSuffix, aPluginConfig.getAdoIsRestrictedRightsGroup());
          aSettings.put(AdoPluginConfig.ADO_IS_GLOBAL_RIGHTS + sSuffix, aPluginConfig.getAdoIsGlobalRightsGroup());
          // Unlike the load path, this call does not check HttpUtil.isClientAvailable(), so the
          // pool settings are passed on every time a config is saved.
          HttpUtil.setPoolConfig(Integer.valueOf(aPluginConfig.getAdoPoolSize()), Integer.valueOf(aPluginConfig.getAdoThreshold()));
          // The callback's return value is ignored by setProductConfig, so null is enough here.
          return (null);
        }
      }
    );
  }
}
