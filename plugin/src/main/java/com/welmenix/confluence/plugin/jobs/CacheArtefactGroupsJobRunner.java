/*
 * Scheduled job that rebuilds the cached model and object trees for the single product that
 * ProductLoader reports. runJob checks a sequence of guards first: read-only mode, a cancellation
 * request and an invalid license abort the run, while a product that is not set up fails it. Only
 * after these does runForProduct read the product's config and, when caching is on, ask
 * ADOCacheManager to recache the trees. The product is fixed when the runner is constructed, so
 * every run of one instance targets the same product.
 */
package com.welmenix.confluence.plugin.jobs;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.cache.ADOCacheManager;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;
import com.welmenix.confluence.plugin.license.ILicenseManager;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheArtefactGroupsJobRunner
    implements JobRunner
{
    private final IRESTClient m_aRestClient;
    private final IAdoPluginConfigManager m_aConfigManager;
    private final ILicenseManager licenseManager;
    private final AccessModeService accessModeService;

    private static final Logger LOG = LoggerFactory.getLogger(CacheArtefactGroupsJobRunner.class);

    /**
     * Resolved once per instance at construction; runJob never reads ProductLoader again, so the
     * runner keeps working on the product it was created with.
     */
    EAdoProduct eProduct = ProductLoader.getAdoProduct();
    String product = ProductLoader.getProduct();

    public CacheArtefactGroupsJobRunner(final IRESTClient aRestClient,
            final IAdoPluginConfigManager aConfigManager,
            ILicenseManager licenseManager,
            AccessModeService accessModeService)
    {
        m_aRestClient = aRestClient;
        m_aConfigManager = aConfigManager;
        this.licenseManager = licenseManager;
        this.accessModeService = accessModeService;
    }

    private boolean isProductSetup(EAdoProduct product){
        final AdoPluginConfig config = m_aConfigManager.getProductConfig(product);
        return config.isSetup();
    }

    private boolean isProductCacheEnabled(EAdoProduct product){
        final AdoPluginConfig config = m_aConfigManager.getProductConfig(product);
        return config.isCacheEnabled();
    }

    /**
     * Returns true both when the recache completes and when caching is disabled, so a disabled
     * cache still lets runJob report success; false comes only from a recache call that threw. Any
     * exception is logged with its stack trace and is not rethrown.
     */
    private boolean runForProduct(EAdoProduct product)
    {
        boolean recacheSuccess = true;
        boolean cacheEnabled = isProductCacheEnabled(product);

        if (!cacheEnabled){
            LOG.info("[COIS] Cache is not enabled for {}.", product.name());
        }else{
            ADOCacheManager cacheManager = ADOCacheManager.getInstance(m_aRestClient, m_aConfigManager);
            //single step re-caching
            try {
                // Models are recached before objects. If this call throws, the objects cache is
                // not attempted and the run fails.
                cacheManager.recacheTrees(product, "models");
                cacheManager.recacheTrees(product, "objects");
            }catch(Exception e){
                LOG.warn("[COIS] Could not re-cache {} cache.", product.name(), e);
                recacheSuccess = false;
            }
        }
        return recacheSuccess;
    }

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

        // Setup is checked before the cache flag; a product that is not set up fails the run
        // rather than aborting it, unlike the three guards above.
        if (!isProductSetup(this.eProduct)){
            return JobRunnerResponse.failed("[COIS] Product " + this.product + " is not setup. Skipping re-caching.");
        }
        if (!runForProduct(this.eProduct)) {
            return JobRunnerResponse.failed("[COIS] Could not re-cache " + this.product + " cache.");
        }

        return JobRunnerResponse.success();
    }
}
