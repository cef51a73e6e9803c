/**
 * Stand-in for the host program (Confluence): one instance of every host service, sharing state, also offered as a
 * map under Confluence-style bean names (see getBeans). Seed data through the typed getters' add/set methods.
 */
package stub.confluence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.confluence.content.render.xhtml.StorageFormatCleaner;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

public class HostServices {
    private final MemorySpaceManager spaceManager = new MemorySpaceManager();
    private final MemoryIndexer indexer = new MemoryIndexer();
    private final MemoryPageManager pageManager = new MemoryPageManager(indexer);
    private final MemoryPageTemplateManager pageTemplateManager = new MemoryPageTemplateManager();
    private final MemoryLabelManager labelManager = new MemoryLabelManager();
    private final MemoryLocaleManager localeManager = new MemoryLocaleManager();
    private final MemoryCacheManager cacheManager = new MemoryCacheManager();
    private final MemoryExportDownloadResourceManager exportDownloadResourceManager = new MemoryExportDownloadResourceManager();
    private final MemoryScheduler scheduler = new MemoryScheduler();
    private final MemoryTransactionTemplate transactionTemplate = new MemoryTransactionTemplate();
    private final MemoryPluginSettingsFactory pluginSettingsFactory = new MemoryPluginSettingsFactory();
    private final MemoryGroupManager groupManager = new MemoryGroupManager();
    private final MemoryPermissionManager permissionManager = new MemoryPermissionManager();
    private final MemoryUserManager userManager = new MemoryUserManager(groupManager, permissionManager);
    private final SimpleLoginUriProvider loginUriProvider = new SimpleLoginUriProvider();
    private final MemoryTimeZoneManager timeZoneManager = new MemoryTimeZoneManager();
    private final MemorySpacePermissionManager spacePermissionManager = new MemorySpacePermissionManager();
    private final MemoryClusterLockService clusterLockService = new MemoryClusterLockService();
    private final LoopbackOutboundWhitelist outboundWhitelist = new LoopbackOutboundWhitelist();
    private final MemoryAccessModeService accessModeService = new MemoryAccessModeService();
    /** The storage format cleaner: this plain stand-in returns the text as it is. */
    private final StorageFormatCleaner storageFormatCleaner = storageFormat -> storageFormat;
    private final PluginLicenseManager pluginLicenseManager;
    private final I18nResolver i18nResolver;
    private final Map<String, Object> beans = new LinkedHashMap<>();

    /**
     * @param licenseManager    null for the host's own, which never has a licence (tests may hand in another)
     * @param pluginClassLoader where the plug-in's i18n bundles are found; null for the thread's context class loader
     * @param i18nBaseNames     the plug-in's i18n bundle base names
     */
    public HostServices(PluginLicenseManager licenseManager, ClassLoader pluginClassLoader, String... i18nBaseNames) {
        pluginLicenseManager = licenseManager != null ? licenseManager : new UnlicensedPluginLicenseManager();
        ClassLoader loader = pluginClassLoader != null ? pluginClassLoader : Thread.currentThread().getContextClassLoader();
        i18nResolver = new PropertiesI18nResolver(localeManager, loader != null ? loader : HostServices.class.getClassLoader(), i18nBaseNames);
        beans.put("spaceManager", spaceManager);
        beans.put("pageManager", pageManager);
        beans.put("pageTemplateManager", pageTemplateManager);
        beans.put("labelManager", labelManager);
        beans.put("localeManager", localeManager);
        beans.put("cacheManager", cacheManager);
        beans.put("exportDownloadResourceManager", exportDownloadResourceManager);
        beans.put("scheduledJobManager", scheduler);
        beans.put("transactionTemplate", transactionTemplate);
        beans.put("pluginSettingsFactory", pluginSettingsFactory);
        beans.put("userManager", userManager);
        beans.put("loginUriProvider", loginUriProvider);
        beans.put("timeZoneManager", timeZoneManager);
        beans.put("spacePermissionManager", spacePermissionManager);
        beans.put("permissionManager", permissionManager);
        // Both names give the same MemoryGroupManager, which implements GroupManager only; in
        // Confluence the userAccessor bean is a UserAccessor.
        beans.put("userAccessor", groupManager);
        beans.put("groupManager", groupManager);
        beans.put("clusterLockService", clusterLockService);
        beans.put("outboundWhitelist", outboundWhitelist);
        beans.put("accessModeService", accessModeService);
        beans.put("confluenceIndexer", indexer);
        beans.put("indexer", indexer);
        beans.put("storageFormatCleaner", storageFormatCleaner);
        beans.put("pluginLicenseManager", pluginLicenseManager);
        beans.put("i18nResolver", i18nResolver);
    }

    /** Every service by bean name (unmodifiable). */
    public Map<String, Object> getBeans() {
        return Collections.unmodifiableMap(beans);
    }

    public MemorySpaceManager getSpaceManager() {
        return spaceManager;
    }

    public MemoryPageManager getPageManager() {
        return pageManager;
    }

    public MemoryPageTemplateManager getPageTemplateManager() {
        return pageTemplateManager;
    }

    public MemoryExportDownloadResourceManager getExportDownloadResourceManager() {
        return exportDownloadResourceManager;
    }

    public MemoryScheduler getScheduler() {
        return scheduler;
    }

    public MemoryPluginSettingsFactory getPluginSettingsFactory() {
        return pluginSettingsFactory;
    }

    public MemoryGroupManager getGroupManager() {
        return groupManager;
    }

    public MemoryPermissionManager getPermissionManager() {
        return permissionManager;
    }

    public SimpleLoginUriProvider getLoginUriProvider() {
        return loginUriProvider;
    }

    public MemorySpacePermissionManager getSpacePermissionManager() {
        return spacePermissionManager;
    }

    public MemoryClusterLockService getClusterLockService() {
        return clusterLockService;
    }

    public MemoryAccessModeService getAccessModeService() {
        return accessModeService;
    }

    public MemoryIndexer getIndexer() {
        return indexer;
    }

}
