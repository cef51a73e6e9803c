/*
 * Scheduled job that publishes pages for the current product, but only once the publishing space
 * index exists. runJob aborts under read-only mode, on cancellation or with an invalid license,
 * then fails if the metamodel endpoint check for the product does not pass. A first transaction
 * looks for the product's ".publishing.spaces" global setting; when it is absent the run aborts
 * and, unless the sync job is already running, that sync job is started at once so a later run
 * finds the index. A second transaction then hands the product to
 * PublishingPageManager.performPublishing.
 */
package com.welmenix.confluence.plugin.jobs;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.schedule.ExecutionStatus;
import com.atlassian.confluence.schedule.ScheduledJobStatus;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.RunOutcome;
import com.atlassian.spring.container.ContainerManager;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.license.ILicenseManager;
import com.welmenix.confluence.plugin.publishing.PublishingPageManager;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;
import com.welmenix.confluence.plugin.spaceConfig.AdoSpaceConfigMMApiCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishingJobRunner implements JobRunner
{
	private final PublishingPageManager m_aPublishingPageManager;
    private final TransactionTemplate m_aTransactionTemplate;
    private final IRESTClient m_aRestClient;
    private final IAdoPluginConfigManager m_aAdoConfigMgr;
    private final LocaleManager m_aLocaleManager;
    private final ILicenseManager licenseManager;
    private final PluginSettingsFactory m_aSettingsFactory;
    private final ScheduledJobManager scheduledJobManager;
    private final AccessModeService accessModeService;

    private static final Logger LOG = LoggerFactory.getLogger(PublishingJobRunner.class);

    public PublishingJobRunner(PublishingPageManager aPublishingPageManager, TransactionTemplate aTransactionTemplate, final IRESTClient aRestClient, final LocaleManager aLocaleManager, IAdoPluginConfigManager aAdoConfigMgr, ILicenseManager licenseManager, final PluginSettingsFactory aSettingsFactory, final AccessModeService accessModeService)
    {
		m_aPublishingPageManager = aPublishingPageManager;
		m_aTransactionTemplate = aTransactionTemplate;
        m_aRestClient = aRestClient;
        m_aAdoConfigMgr = aAdoConfigMgr;
        m_aLocaleManager = aLocaleManager;
        this.licenseManager = licenseManager;
        this.m_aSettingsFactory = aSettingsFactory;
        this.accessModeService = accessModeService;
        // Looked up from the Spring container by bean name rather than passed in; both
        // isSyncJobRunning and the immediate runNow call depend on it.
        this.scheduledJobManager = (ScheduledJobManager) ContainerManager.getComponent("scheduledJobManager");
    }

    /**
     * Reports whether the job with id product + "-coisSyncPublishingSpaces" currently has RUNNING
     * status. A job the manager does not know yields a null status and counts as not running,
     * which makes the caller start it.
     */
    private boolean isSyncJobRunning()
    {
        ScheduledJobStatus status = scheduledJobManager.getScheduledJob(JobId.of(ProductLoader.getProduct() + "-coisSyncPublishingSpaces"));
        if (status != null) {
            ExecutionStatus executionStatus = status.getStatus();
            return ExecutionStatus.RUNNING.equals(executionStatus);
        }
        return false;
    }

    @Override
    public JobRunnerResponse runJob(final JobRunnerRequest request) {
        if (accessModeService.isReadOnlyAccessModeEnabled()) {
            return JobRunnerResponse.aborted("Confluence Read-Only access mode is enabled");
        }
        if (request.isCancellationRequested()) {
            return JobRunnerResponse.aborted("Job cancelled.");
        }

        if (!licenseManager.hasValidLicense()) {
            return JobRunnerResponse.aborted("[COIS] " + licenseManager.getErrorMessage());
        }

        LOG.info("[COIS] Starting Scheduler");

        final EAdoProduct eProduct = ProductLoader.getAdoProduct();
        String product = ProductLoader.getProduct();

        // A new condition is created on each run from the config manager, REST client and locale
        // manager; a false result fails the job before any settings are read or publishing starts.
        AdoSpaceConfigMMApiCondition aMMApiCheck = new AdoSpaceConfigMMApiCondition(m_aAdoConfigMgr, m_aRestClient, m_aLocaleManager);
        if (!aMMApiCheck.shouldDisplayForProduct(eProduct)) {
            LOG.warn("[COIS] Scheduled job failed due to wrong metamodel endpoint configuration for {}", product);
            return JobRunnerResponse.failed("Scheduled job failed due to wrong metamodel endpoint configuration for " + product);
        }

        JobRunnerResponse aIndexResponse = m_aTransactionTemplate.execute(new TransactionCallback<JobRunnerResponse>() {
            public JobRunnerResponse doInTransaction() {
                PluginSettings aSettings = m_aSettingsFactory.createGlobalSettings();
                final String sSuffix = ".publishing.spaces";
                // Only a null value blocks publishing; the stored value itself is not inspected
                // here.
                if (aSettings.get(ProductLoader.getProduct() + sSuffix) == null) {
                    LOG.warn("[COIS] The publishing space index is not initialized yet.");
                    // Both branches return the same aborted response; they differ only in whether
                    // the sync job is triggered, so a second start is not requested while one is
                    // already in progress.
                    if (isSyncJobRunning()) {
                        LOG.warn("[COIS] The Sync publishing spaces scheduled job is already running. The automatic publishing will run at the next scheduled occurrence");
                        return JobRunnerResponse.aborted("Space index not initialized");
                    } else {
                        LOG.warn("[COIS] The Sync publishing spaces scheduled job will run now. The automatic publishing will run at the next scheduled occurrence");
                        scheduledJobManager.runNow(JobId.of(ProductLoader.getProduct() + "-coisSyncPublishingSpaces"));
                        return JobRunnerResponse.aborted("Space index not initialized");
                    }
                }
                return JobRunnerResponse.success();
            }
        });
        // Publishing waits for the next run while the space index is not initialized
        if (aIndexResponse != null && aIndexResponse.getRunOutcome() != RunOutcome.SUCCESS) {
            return aIndexResponse;
        }

        // Runs in its own transaction, separate from the index check. The callback's "success"
        // string is discarded, and an exception from performPublishing propagates out of runJob
        // before the success response below is reached.
        m_aTransactionTemplate.execute(new TransactionCallback<String>()
        {
            public String doInTransaction()
            {
                m_aPublishingPageManager.performPublishing(eProduct);
                LOG.info("[COIS] Scheduled publishing finished successfully");
                return "success";
            }
        });

        return JobRunnerResponse.success();
    }
}
