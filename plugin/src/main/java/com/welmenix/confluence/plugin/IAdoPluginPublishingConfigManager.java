/*
 * Defines how to get and set a publishing configuration per product and space key, where the plain
 * plugin configuration is per product only.
 */
package com.welmenix.confluence.plugin;

import com.welmenix.confluence.plugin.config.publishingConfig.AdoPluginPublishingConfig;

public interface IAdoPluginPublishingConfigManager {
    AdoPluginPublishingConfig getProductConfig(EAdoProduct eProduct, final String sSpaceKey);

    void setProductConfig(EAdoProduct eProduct, AdoPluginPublishingConfig aConfig, final String sSpaceKey);
}
