/*
 * Defines how to get and set one AdoPluginConfig per product, with no space scope.
 */
package com.welmenix.confluence.plugin;

import com.welmenix.confluence.plugin.config.AdoPluginConfig;

public interface IAdoPluginConfigManager {
    AdoPluginConfig getProductConfig(EAdoProduct eProduct);

    void setProductConfig(EAdoProduct eProduct, AdoPluginConfig aConfig);
}
