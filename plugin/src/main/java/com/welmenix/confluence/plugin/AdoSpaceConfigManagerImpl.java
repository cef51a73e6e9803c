/*
 * Stores and reads configuration strings for each product and space in Confluence's global plugin
 * settings, and supplies built-in JSON defaults for the "header" and "tips" keys. Both
 * space-scoped calls resolve the space key to its numeric ID through the container's spaceManager,
 * then build a lower-cased settings key from product, ID and settings key. One read-write lock
 * guards them: reads of this instance can overlap, while a write shuts out all other reads and
 * writes. Each settings access runs inside a SAL transaction callback.
 */
package com.welmenix.confluence.plugin;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.welmenix.confluence.plugin.rest.admin.AdoAdminResourceException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.concurrent.locks.ReentrantReadWriteLock;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdoSpaceConfigManagerImpl implements IAdoSpaceConfigManager {
    private final TransactionTemplate m_aTransactionTemplate;
    private final PluginSettingsFactory m_aSettingsFactory;
    /**
     * Shared by getSpaceConfig (read lock) and setSpaceConfig (write lock); it only orders calls
     * made through this one instance.
     */
    private final ReentrantReadWriteLock m_aLock = new ReentrantReadWriteLock();

    public AdoSpaceConfigManagerImpl(TransactionTemplate aTransactionTemplate, PluginSettingsFactory aSettingsFactory) {
        m_aTransactionTemplate = aTransactionTemplate;
        m_aSettingsFactory = aSettingsFactory;
    }

    /**
     * Builds "product.spaceId.settingsKey", all lower-cased. For example, ADOIT, space ID 12345
     * and "Header" give "adoit.12345.header", which is 18 characters. Any result longer than 100
     * characters is rejected with AdoAdminResourceException, so get and set both fail for such
     * keys.
     */
    private String getPluginSettingsKey(final EAdoProduct eProduct, final String sSpaceID, final String sSettingsKey)
            throws AdoAdminResourceException {
        final String sKey = eProduct.toString().toLowerCase() + '.' + sSpaceID.toLowerCase() + '.' + sSettingsKey.toLowerCase();
        if (sKey.length() > 100) {
            throw new AdoAdminResourceException("[COIS] Space settings key cannot be longer than 100 characters!");
        }
        return sKey;
    }

    /**
     * Falls back to an empty string, not null, when no default exists for the product or the
     * settings key.
     */
    public String getDefaultConfig(EAdoProduct eProduct, final String sSettingsKey) {
        switch (eProduct) {
            case ADONIS:
                return getDefaultAdonisConfiguration(sSettingsKey);
            case ADOIT:
                return getDefaultAdoITConfiguration(sSettingsKey);
            default:
                return "";
        }
    }

    /**
     * Returns null both when the space key matches no space and when nothing has been stored under
     * the derived key, so callers cannot tell these cases apart.
     */
    public String getSpaceConfig(final EAdoProduct eProduct, final String sSpaceKey, final String sSettingsKey)
            throws AdoAdminResourceException {
        m_aLock.readLock().lock();
        try {
            // The space manager is looked up from the container on every call rather than injected
            // through the constructor.
            final SpaceManager aSpaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
            final Space aSpace = aSpaceManager.getSpace(sSpaceKey);
            if (aSpace == null) {
                return null;
            }

            // The key uses the numeric space ID rather than the space key, so stored values follow
            // the space's ID.
            final String sSpaceID = Long.toString(aSpace.getId());
            final String sKey = getPluginSettingsKey(eProduct, sSpaceID, sSettingsKey);


            final String sSpaceConfig = m_aTransactionTemplate.execute(new TransactionCallback<String>() {
                public String doInTransaction() {
                    final PluginSettings aSettings = m_aSettingsFactory.createGlobalSettings();
                    // The cast is valid for values written by setSpaceConfig, which always stores
                    // a String.
                    return (String) aSettings.get(sKey);
                }
            });

            return sSpaceConfig;
        } finally {
            m_aLock.readLock().unlock();
        }
    }

    /**
     * Validation runs in a fixed order: value length, then space existence, then key length. A
     * null sSpaceConfig throws NullPointerException at the length check, before any lookup.
     */
    public void setSpaceConfig(final EAdoProduct eProduct, final String sSpaceKey, final String sSpaceConfig,
            final String sSettingsKey) throws AdoAdminResourceException {
        m_aLock.writeLock().lock();
        try {
            if (sSpaceConfig.length() > 99000) {
                throw new AdoAdminResourceException(
                        "[COIS] Space settings value cannot be longer than 99000 characters!");
            }

            final SpaceManager aSpaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
            final Space aSpace = aSpaceManager.getSpace(sSpaceKey);
            if (aSpace == null) {
                // Unlike the getter, which returns null, a missing space is reported as an error
                // here.
                throw new AdoAdminResourceException("[COIS] Space " + sSpaceKey + " does not exist!");
            }

            final String sSpaceID = Long.toString(aSpace.getId());
            final String sKey = getPluginSettingsKey(eProduct, sSpaceID, sSettingsKey);


            m_aTransactionTemplate.execute(new TransactionCallback<Void>() {
                public Void doInTransaction() {
                    final PluginSettings aSettings = m_aSettingsFactory.createGlobalSettings();
                    // Overwrites any earlier value stored under the same derived key.
                    aSettings.put(sKey, sSpaceConfig);
                    return null;
                }
            });
        } finally {
            m_aLock.writeLock().unlock();
        }
    }

    /**
     * Each default is JSON that maps a class name, or the "__DEFAULT__object" and
     * "__DEFAULT__model" fallbacks, to a list of attribute names. Matching is case-sensitive and
     * exact, so "Header" yields "", even though stored keys are lower-cased. A null key throws
     * NullPointerException in the switch.
     */
    private String getDefaultAdoITConfiguration(String sSettingsKey) {
        switch (sSettingsKey) {
            case "header": {
                return "{\"__DEFAULT__object\":[\"NAME\",\"A_DESCRIPTION\",\"RC_IS_APPLICATION_OWNER\"],\"__DEFAULT__model\":[\"NAME\",\"A_DESCRIPTION\"]}";
            }
            case "tips": {
                return "{" +
                        "\"__DEFAULT__object\":[\"NAME\",\"A_DESCRIPTION\",\"A_VALID_FROM_UTC\",\"A_VALID_UNTIL_UTC\",\"RC_ACCOUNTABLE_PERSON\",\"RC_ASSOCIATED_VIEWS\",\"RC_CONSULTED_PERSON\",\"RC_INFORMED_PERSON\",\"RC_IS_APPLICATION_OWNER\"]," +
                        "\"__DEFAULT__model\":[\"NAME\",\"A_DESCRIPTION\",\"RC_IS_APPLICATION_OWNER\",\"RC_PROCESS_OWNER\",\"RC_OWNER\"]," +
                        "\"C_PROJECT\":[\"A_DESCRIPTION\",\"A_PROJECT_START_TF\",\"A_PROJECT_END_TF\"]," +
                        "\"C_PROCESS_START\":[\"A_DESCRIPTION_CS\",\"RC_REFERENCED_ACTOR_ROLE\"]," +
                        "\"C_ACTIVITY\":[\"A_DESCRIPTION_CS\",\"RC_ACTIVITY_RACI_RESPONSIBLE\"]," +
                        "\"C_SUBPROCESS\":[\"A_DESCRIPTION_CS\"]," +
                        "\"C_NOTE\":[\"A_TITLE\",\"A_TEXT\"]," +
                        "\"C_ROLE\":[\"A_DESCRIPTION\",\"RC_ASSIGNED_PERSON\"]," +
                        "\"USER\":[\"FORENAME\",\"SURNAME\",\"EMAIL\"]" +
                        "}";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Has the same shape as the ADOIT defaults, but with ADONIS class and model-type names. Here
     * the header and the object/model fallbacks share the same five attributes.
     */
    private String getDefaultAdonisConfiguration(String sSettingsKey) {
        switch (sSettingsKey) {
            case "header": {
                return "{" +
                        "\"__DEFAULT__object\":[\"NAME\",\"A_DESCRIPTION\",\"RC_IS_APPLICATION_OWNER\",\"RC_PROCESS_OWNER\",\"RC_OWNER\"]," +
                        "\"__DEFAULT__model\":[\"NAME\",\"A_DESCRIPTION\",\"RC_IS_APPLICATION_OWNER\",\"RC_PROCESS_OWNER\",\"RC_OWNER\"]" +
                        "}";
            }
            case "tips": {
                return "{" +
                        "\"__DEFAULT__object\":[\"NAME\",\"A_DESCRIPTION\",\"RC_IS_APPLICATION_OWNER\",\"RC_PROCESS_OWNER\",\"RC_OWNER\"]," +
                        "\"__DEFAULT__model\":[\"NAME\",\"A_DESCRIPTION\",\"RC_IS_APPLICATION_OWNER\",\"RC_PROCESS_OWNER\",\"RC_OWNER\"]," +
                        "\"MT_BUSINESS_PROCESS_DIAGRAM_BPMN_20\":[\"A_DESCRIPTION\",\"RC_OWNER\",\"MFB_RWF_STATE\",\"A_MFB_RWF_VALID_FROM_DATE\"]," +
                        "\"MT_COMPANY_MAP\":[\"A_DESCRIPTION\",\"RC_OWNER\",\"MFB_RWF_STATE\",\"A_MFB_RWF_VALID_FROM_DATE\"]," +
                        "\"C_PROCESS\":[\"A_DESCRIPTION\",\"RC_PROCESS_OWNER\",\"RC_REFERENCED_PROCESSES\"]," +
                        "\"C_CROSS_REFERENCE\":[\"A_DESCRIPTION_CS\",\"RC_CROSS_REFERENCE\"]," +
                        "\"C_SUB_PROCESS\":[\"A_DESCRIPTION_CS\",\"RESPONSIBLE_ROLE\"]," +
                        "\"C_TASK\":[\"A_DESCRIPTION_CS\",\"RESPONSIBLE_FOR_EXECUTION\",\"ACCOUNTABLE_FOR_APPROVING_RESULTS\",\"COOPERATIONPARTICIPATION\",\"RC_REFERENCED_INPUT_DATA_OPTIONAL_M\",\"RC_REFERENCED_OUTPUT_DATA_OPTIONAL_M\",\"RC_REFERENCED_IT_SYSTEM_ELEMENTS_CS\",\"RC_REFERENCED_DOCUMENTS_M\",\"TO_INFORM\"]," +
                        "\"USER\":[\"FORENAME\",\"SURNAME\",\"EMAIL\"]," +
                        "\"C_NOTE\":[\"TITLE\",\"A_TEXT\"]" +
                        "}";
            }
            default: {
                return "";
            }
        }
    }
}
