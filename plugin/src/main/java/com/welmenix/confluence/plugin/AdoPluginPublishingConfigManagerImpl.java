/*
 * Keeps one publishing configuration per product and space as a JSON string in the global plugin
 * settings, plus a comma-separated list of the space ids that have publishing enabled. Both
 * methods turn the space key into its numeric id through the container's space manager, then do
 * their settings work inside one transaction callback while holding the same lock. Saving writes
 * the JSON and then updates the enabled-space list in that same callback; loading reads only the
 * JSON and never looks at the list.
 */
package com.welmenix.confluence.plugin;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.welmenix.confluence.plugin.config.publishingConfig.AdoPluginPublishingConfig;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AdoPluginPublishingConfigManagerImpl implements IAdoPluginPublishingConfigManager
{
  private final TransactionTemplate m_aTransactionTemplate;
  private final PluginSettingsFactory m_aSettingsFactory;
  /**
   * One lock is shared by both methods of this instance; it orders only calls made through this
   * manager, not other writers of the same settings keys.
   */
  private final ReentrantReadWriteLock m_aLock = new ReentrantReadWriteLock();

  public AdoPluginPublishingConfigManagerImpl(
                     TransactionTemplate aTransactionTemplate, 
                     PluginSettingsFactory aSettingsFactory) 
  {
    m_aTransactionTemplate = aTransactionTemplate;
    m_aSettingsFactory = aSettingsFactory;
  }
  
  private static final Logger LOG = LoggerFactory.getLogger(AdoPluginPublishingConfigManagerImpl.class);
  
  @Override
  public AdoPluginPublishingConfig getProductConfig(EAdoProduct eProduct, String sSpaceKey) 
  {
    // The read also takes the write lock, so reads and writes through this manager run strictly
    // one at a time.
    m_aLock.writeLock().lock();
    try
    {
      SpaceManager aSpaceManager = (SpaceManager) ContainerManager.getComponent( "spaceManager" );
      Space aSpaceToGetIdFrom = aSpaceManager.getSpace( sSpaceKey );
      // The id is looked up before the transaction starts and held in a local, so the callback can
      // build its key from it.
      long lSpaceId = aSpaceToGetIdFrom.getId();
      AdoPluginPublishingConfig aPluginConfig = m_aTransactionTemplate.execute(
        new TransactionCallback<AdoPluginPublishingConfig>() 
        {
          public AdoPluginPublishingConfig doInTransaction() 
          {
            final PluginSettings aSettings = m_aSettingsFactory.createGlobalSettings();
            AdoPluginPublishingConfig aConfig = new AdoPluginPublishingConfig();
            // Key is "pub.<product>.<spaceId>", e.g. "pub.<product>.42" for space id 42; the
            // numeric id is used, not the space key.
            final String sSuffix = "." + eProduct.toString() + "." + lSpaceId;
            // A fresh mapper is built on each call; any stored JSON property without a match on
            // AdoPluginPublishingConfig is handled by that class's own Jackson settings.
            ObjectMapper aMapper = new ObjectMapper();
            try
            {
              // If nothing is stored or the JSON cannot be mapped, a default
              // AdoPluginPublishingConfig is returned and the failure is only logged.
              final Object aRawConfig = aSettings.get( AdoPluginPublishingConfig.ADO_PUBLISHCONFIG + sSuffix);
              if (aRawConfig != null)
              {
                aConfig = aMapper.readValue( (String) aRawConfig, AdoPluginPublishingConfig.class);
              }
            }
            catch (IOException ex)
            {
              LOG.warn("There was an exception while mapping JSON object: {}", ex.getMessage());
            }
            return( aConfig);
          }
        }
      );
      // The result is returned while the lock is still held; the finally block below then releases
      // it.
      return (aPluginConfig);
    }
    finally
    {
      // Unlocking in finally frees the lock even when the space lookup or the transaction throws,
      // so later calls cannot block forever.
      m_aLock.writeLock().unlock();
    }
  }

  @Override
  public void setProductConfig(EAdoProduct eProduct, AdoPluginPublishingConfig aPluginConfig, String sSpaceKey) 
  {
    m_aLock.writeLock().lock();
    try
    {
      SpaceManager aSpaceManager = (SpaceManager) ContainerManager.getComponent( "spaceManager" );
      Space aSpaceToGetIdFrom = aSpaceManager.getSpace( sSpaceKey );
      long lSpaceId = aSpaceToGetIdFrom.getId();
      m_aTransactionTemplate.execute(
        new TransactionCallback<AdoPluginPublishingConfig>() 
        {
          public AdoPluginPublishingConfig doInTransaction() 
          {
            final PluginSettings aSettings = m_aSettingsFactory.createGlobalSettings();
            // This must match the suffix the read builds, or a saved config would never be found
            // again.
            final String sSuffix = "." + eProduct.toString() + "." + lSpaceId;
            // If serialization throws, this placeholder text is what gets stored; a later read
            // then fails to parse it as JSON, logs a warning and returns a default config.
            String sJsonString = new String("init");
            ObjectMapper aMapper = new ObjectMapper();
            try
            {
              sJsonString = aMapper.writeValueAsString(aPluginConfig);
            } 
            catch (IOException ex)
            {
              LOG.warn("There was an exception while mapping JSON object: {}", ex.getMessage());
            }
            // The JSON is written before the list is touched; both writes run inside the same
            // transaction callback.
            aSettings.put(AdoPluginPublishingConfig.ADO_PUBLISHCONFIG + sSuffix, sJsonString);
            // also update spaces config
            String sSpacesSuffix = ".publishing.spaces";
            // The list key comes from ProductLoader, not from eProduct, so it is
            // "<product>.publishing.spaces" whatever product is passed in.
            final String product = ProductLoader.getProduct();
            // A second settings object from the same factory is used for the list, but it is the
            // same global scope the JSON went to.
            PluginSettings aConfiguredSpacesSettings = m_aSettingsFactory.createGlobalSettings();
            String sConfiguredSpacesSettings = (String) aConfiguredSpacesSettings.get(product + sSpacesSuffix );
            List<String> aConfiguredSpaceIds = new ArrayList<>();
            // Skipping null and "" matters: "".split(",") yields [""], which would put an empty id
            // into the list.
            if(sConfiguredSpacesSettings != null && sConfiguredSpacesSettings.length() > 0 ) 
            {
              aConfiguredSpaceIds = new ArrayList<String>(Arrays.asList(sConfiguredSpacesSettings.split(",")));
            }
            // Example: stored "7,42" with publishing disabled for space 42 gives "7"; enabled for
            // space 9 gives "7,42,9". The contains check keeps ids unique, so one remove clears an
            // id.
            if (!aPluginConfig.getbPublishingEnabled())
            {
              // Passing a String selects List.remove(Object), which matches the id by value; an
              // int argument would remove by index instead.
              aConfiguredSpaceIds.remove(String.valueOf(lSpaceId));
            }
            else
            {
              if (!aConfiguredSpaceIds.contains(String.valueOf(lSpaceId)))
              {
                aConfiguredSpaceIds.add(String.valueOf(lSpaceId));
              }
            }
            // An empty list joins to "", which the guard above reads back as no ids, so the last
            // removal leaves a clean empty value.
            final String sConfiguredSpaceIds = String.join(",", aConfiguredSpaceIds);
            aConfiguredSpacesSettings.put(product + sSpacesSuffix, sConfiguredSpaceIds);
            return (null);
          }
        }
      );
    }
    finally
    {
      m_aLock.writeLock().unlock();
    }
  }
}
