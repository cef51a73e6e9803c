/*
 * Scheduled job that rebuilds the list of spaces where publishing is enabled for the current
 * product and stores it as a comma-separated string of space ids in the global plugin setting
 * product + ".publishing.spaces", the key the publishing job checks before it runs. After the
 * read-only and cancellation guards, a cluster lock keyed by class name and product keeps runs
 * from overlapping across nodes; a run that cannot get the lock aborts instead of waiting. Inside
 * one transaction the publishing config of every space is read, and the joined id list is
 * shortened when it exceeds 99000 characters.
 */
package com.welmenix.confluence.plugin.jobs;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginPublishingConfigManager;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.config.publishingConfig.AdoPluginPublishingConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishingSpaceSyncJobRunner implements JobRunner
{
    private final TransactionTemplate m_aTransactionTemplate;
    private final SpaceManager m_aSpaceManager;
    private final IAdoPluginPublishingConfigManager m_aPublishingConfigManager;
    private final PluginSettingsFactory m_aSettingsFactory;
    private final ClusterLockService m_aClusterLockService;
    private final AccessModeService accessModeService;

    private static final Logger LOG = LoggerFactory.getLogger(PublishingSpaceSyncJobRunner.class);

    public PublishingSpaceSyncJobRunner(TransactionTemplate aTransactionTemplate, SpaceManager aSpaceManager, IAdoPluginPublishingConfigManager aPublishingConfigManager, final PluginSettingsFactory aSettingsFactory, final ClusterLockService clusterLockService, final AccessModeService accessModeService)
    {
        m_aTransactionTemplate = aTransactionTemplate;
        m_aSpaceManager = aSpaceManager;
        m_aPublishingConfigManager = aPublishingConfigManager;
        this.m_aSettingsFactory = aSettingsFactory;
        this.m_aClusterLockService = clusterLockService;
        this.accessModeService = accessModeService;
    }

    @Override
    public JobRunnerResponse runJob(final JobRunnerRequest request) {
        if (accessModeService.isReadOnlyAccessModeEnabled()) {
            return JobRunnerResponse.aborted("Confluence Read-Only access mode is enabled");
        }
        if (request.isCancellationRequested()) {
            return JobRunnerResponse.aborted("Job cancelled.");
        }

        LOG.info("[COIS] Starting Sync job");

        final EAdoProduct eProduct = ProductLoader.getAdoProduct();
        final String product = ProductLoader.getProduct();
        final String sSuffix = ".publishing.spaces";

        // Make sure only one instance of this job is running at a time
        String syncClusterLockKey = this.getClass().getName() + ProductLoader.getProduct() + ".spacesync";
        ClusterLock lock = m_aClusterLockService.getLockForName(syncClusterLockKey);
        // tryLock does not block, so an overlapping run aborts at once; the finally block releases
        // the lock only on the path that acquired it.
        if (lock.tryLock()) {
            try {
                m_aTransactionTemplate.execute(new TransactionCallback<String>() {
                    @Override
                    public String doInTransaction() {
                        PluginSettings aSettings = m_aSettingsFactory.createGlobalSettings();
                        List<Space> aSpaces = m_aSpaceManager.getAllSpaces();
                        List<String> configuredSpaceIds = new ArrayList<>();
                        aSpaces.stream().forEach(aSpace -> {
                            AdoPluginPublishingConfig aSpaceconfig = m_aPublishingConfigManager.getProductConfig(eProduct, aSpace.getKey());
                            // Spaces with no config or no publishing flag are skipped just like
                            // those whose flag is false; only an explicit true adds the space's
                            // numeric id.
                            if (aSpaceconfig != null && aSpaceconfig.getbPublishingEnabled() != null) {
                                if (aSpaceconfig.getbPublishingEnabled())
                                    configuredSpaceIds.add(Long.toString(aSpace.getId()));
                            }
                        });
                        String sConfiguredSpaceIds = String.join(",", configuredSpaceIds);

                        if (sConfiguredSpaceIds.length() > 99000)
                        {
                            // Keep only the ids that fit completely into the first 98999 characters
                            final String sAllowedConfiguredSpaceIdsDirty = sConfiguredSpaceIds.substring(0, 98999);
                            final List<String> aAllowedConfiguredSpaceIds = new ArrayList<String>();
                            aAllowedConfiguredSpaceIds.addAll(Arrays.asList(sAllowedConfiguredSpaceIdsDirty.split(",")));

                            // The last piece from the split is always dropped, because the cut may
                            // have landed inside an id. For example, if the first 98999 characters
                            // end with ",10482" taken from the id 104827, the split yields the
                            // partial "10482" last and it is removed here.
                            aAllowedConfiguredSpaceIds.remove(aAllowedConfiguredSpaceIds.size() - 1);

                            // The kept ids are a prefix of configuredSpaceIds in the same order,
                            // so everything from the kept count onward is exactly what was
                            // excluded; those ids are only logged, never stored.
                            final List<String> aCutSpaces = configuredSpaceIds.subList(aAllowedConfiguredSpaceIds.size(), configuredSpaceIds.size());
                            sConfiguredSpaceIds = String.join(",", aAllowedConfiguredSpaceIds);

                            LOG.error("[COIS] The maximum amount of spaces have been reached for the publishing. The following spaces have been excluded: {}", String.join(",", aCutSpaces));
                        }

                        // Overwrites the previous list on each successful run, including when no
                        // space qualifies; the put happens inside the same transaction as the
                        // space scan.
                        aSettings.put(product + sSuffix, sConfiguredSpaceIds);
                        return "success";
                    }
                });

                return JobRunnerResponse.success();

            } finally {
                lock.unlock();
            }
        } else {
            LOG.warn("[COIS] Could not acquire cluster lock for sync job");
            // Reported as aborted rather than failed, so a run skipped because another holds the
            // lock is not counted as a failure.
            return JobRunnerResponse.aborted("[COIS] Could not acquire cluster lock for sync job");
        }
    }
}
