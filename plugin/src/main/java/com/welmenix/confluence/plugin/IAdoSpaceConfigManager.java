/*
 * Defines string settings scoped by product, space key and settings key, plus built-in defaults
 * that need no space. The two space-scoped operations can fail with AdoAdminResourceException.
 */
package com.welmenix.confluence.plugin;

import com.welmenix.confluence.plugin.rest.admin.AdoAdminResourceException;

public interface IAdoSpaceConfigManager {
    String getDefaultConfig(EAdoProduct eProduct, final String sSettingsKey);

    String getSpaceConfig(EAdoProduct eProduct, final String sSpaceKey, final String sSettingsKey)
            throws AdoAdminResourceException;

    void setSpaceConfig(final EAdoProduct eProduct, final String sSpaceKey, final String sSpaceConfig,
            final String sSettingsKey) throws AdoAdminResourceException;
}
