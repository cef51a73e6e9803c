/*
 * Keeps Confluence-side caches of ADONIS and ADOIT data: artefact group trees per product,
 * repository, tree kind and language, plus metamodel data, icons and the detected REST version.
 * initialize checks that the product answers, probes the newest supported REST version and stores
 * it, then, when the tree cache is enabled, fetches the model and object root group trees of every
 * repository for each configured language. The static path and parameter checks tell whether a
 * request path with useCache=true targets a cached root tree, and readyToCache limits re-fetching
 * a tree key to once per 30 seconds. One shared instance comes from getInstance, and
 * m_sDefaultLanguage is shared state that recacheTrees overwrites and getTreeCache reads.
 */
package com.welmenix.confluence.plugin.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.spring.container.ContainerManager;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.cache.exceptions.InvalidProductException;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;
import com.welmenix.confluence.plugin.macros.Utils;
import com.welmenix.confluence.plugin.rest.ERequestMethod;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;
import com.welmenix.confluence.plugin.rest.client.RESTAdoWebNotAliveException;
import com.welmenix.confluence.plugin.rest.client.RESTRequestException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

public class ADOCacheManager {
    // Private Properties
    private static ADOCacheManager instance;
    private static final Logger LOG = LoggerFactory.getLogger(ADOCacheManager.class);
    /**
     * Minimum age in milliseconds a tree entry must reach before readyToCache allows re-fetching
     * it; an entry written 10000 ms ago gives 10000 > 30000, false, so no recache.
     */
    public static final long spamPrevention = 30000; // 30 seconds
    
    // Protected Properties
    protected static final String[] defaultCacheLanguages = { "en", "de" };
    
    // Private Properties
    private final IRESTClient m_aRestClient;
    private final IAdoPluginConfigManager m_aConfigManager;
    /**
     * getTreeCacheKey builds keys as product.repository.kind.language, so the product name prefix
     * lets clearTreeCache and clearAllCaches drop one product's trees.
     */
    private final Cache<String, TreeCache> treeCache;
    /**
     * Exposed through getMetamodelCache for writers; clearAllCaches removes only keys starting
     * with the product name.
     */
    private final Cache<String, MetamodelCache> metamodelCache;
    /**
     * Keyed by metamodel name alone, without product, so clearAllCaches empties it completely for
     * either product.
     */
    private final Cache<String, byte[]> iconCache;
    /**
     * Holds one entry under REST_VERSION_KEY, written by cacheRESTVersion and read by
     * getCachedRESTVersion.
     */
    private final Cache<String, String> restVersionCache;

    // Private Static Properties
    private static final String MODELS_KEY = "models";
    private static final String OBJECTS_KEY = "objects";
    private static final String REPOS_1_0_PATH = "rest/1.0/repos";
    private static final String REPOS_2_0_PATH = "rest/2.0/repos";
    private static final String REPOS_2_1_PATH = "rest/2.1/repos";
    private static final String REPOS_3_0_PATH = "rest/3.0/repos";
    private static final String REPOS_4_0_PATH = "rest/4.0/repos";
	/**
	 * getRESTVersion probes these by requesting rest/<version>/version and takes the first that
	 * answers 200.
	 */
	private static final String[] REST_VERSIONS = { "4.0", "3.0", "2.1" }; // in order of latest to oldest
    /**
     * Returned by getRESTVersion when every probe in REST_VERSIONS got 404.
     */
    private static final String FALLBACK_REST_VERSION = "2.0";
    private static final String REST_VERSION_KEY = "version";

	// The ADONIS and ADOIT default language which will be used when the user selects a language
	// that is not a valid content language. (For example, French)
	private String m_sDefaultLanguage;
	
    /**
     * Private, so the only way to obtain an instance is getInstance, which builds at most one.
     */
    private ADOCacheManager(
    		final IRESTClient aRestClient,
    		final IAdoPluginConfigManager aConfigManager    		
    	) {
        m_aRestClient = aRestClient;
        m_aConfigManager = aConfigManager;

        // All four caches come from the container's cache manager and share settings that expire
        // each entry one day after it is written.
        CacheManager aCacheManager = (CacheManager) ContainerManager.getComponent("cacheManager");
        CacheSettings required = new CacheSettingsBuilder().remote().expireAfterWrite(1, TimeUnit.DAYS).build();
        // The loaders return null, so entries exist only after an explicit put; a get on a missing
        // key fetches nothing from the product.
        treeCache = aCacheManager.getCache("ado-tree", new TreeCacheLoader(), required);
        metamodelCache = aCacheManager.getCache("ado-metamodel", new MetamodelCacheLoader(), required);
        iconCache = aCacheManager.getCache("ado-icon", new IconCacheLoader(), required);
        restVersionCache = aCacheManager.getCache("ado-restversion", new RESTVersionCacheLoader(), required);
        
    	// Used by getTreeCache until recacheTrees replaces it with the locale reported by the
    	// product.
    	m_sDefaultLanguage = "en";
        
        LOG.info("[COIS] Cache Manager instantiated");
    }
    
    public final Cache<String, MetamodelCache> getMetamodelCache() {
    	return metamodelCache;
    }
    
    /**
     * Reads the per-product config on every call, so a change to the cache setting takes effect at
     * the next initialize.
     */
    private boolean isTreeCacheEnabled(EAdoProduct product) {
        final AdoPluginConfig config = m_aConfigManager.getProductConfig(product);          
        return config.isCacheEnabled();        
    }
    
    public void initialize(EAdoProduct product) throws RESTAdoWebNotAliveException, RESTRequestException, IOException, InvalidProductException {
        LOG.info("[COIS] Initializing cache for {} ...", product.name());

        // If the product is not reachable the method returns without error, leaving the REST
        // version and trees as they were.
        boolean isRunning = m_aRestClient.isAdoWebAlive(product, true);
        if(!isRunning) {
            LOG.warn("[COIS] Product {} is not running! Cache initialization aborted.", product.name());
            return;
        }

        String restVersion = getRESTVersion(product);
        // The probed version is stored before any tree is fetched, whether or not tree caching is
        // enabled.
        cacheRESTVersion(restVersion);

        if(!isTreeCacheEnabled(product)) {            
            LOG.info("[COIS] Tree Cache is not enabled for {}.", product.name());
        } else {
            // Models and objects are recached in sequence; an exception from the models pass stops
            // the method before objects are fetched.
            recacheTrees(product, MODELS_KEY);
            recacheTrees(product, OBJECTS_KEY);
        }
        
        LOG.info("[COIS] Cache for {} initialized", product.name());
    }

    public void cacheRESTVersion(String version) {
        restVersionCache.put(REST_VERSION_KEY, version);
    }
    
    public String getRESTVersion(EAdoProduct product) throws RESTRequestException, IOException {        
        // Example: 4.0 answers 404 and 3.0 answers 200, so 3.0 is returned and 2.1 is never
        // probed.
        for(String version: REST_VERSIONS) {
            boolean restVersionAvailable = checkRESTVersionWithRequest(product, version);
            if(restVersionAvailable) {
                return version;
            }
        }
        return FALLBACK_REST_VERSION;
    }
    
    private boolean checkRESTVersionWithRequest(EAdoProduct product, String version) throws RESTRequestException, IOException {
        String body = "";
        String path = "rest/" + version + "/version";
        Map<String, String[]> params = new HashMap<String, String[]>();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Prefer", "rest_links=false");

        // try-with-resources closes the response whether the status check returns or throws.
        try(final CloseableHttpResponse aHttpResponse = m_aRestClient.sendAndReceiveAuthenticatedRESTRequest(
            product,
            ERequestMethod.GET,
            path,
            params,
            headers,
            body
        )) {
            final int statusCode = aHttpResponse.getStatusLine().getStatusCode();
            
            // 404 means this version's endpoint is absent, letting getRESTVersion try the next
            // older one; any other non-200 status aborts the probe with the status code attached.
            if(statusCode == 404) {
                return false;
            } else if(statusCode != 200) {
                throw new RESTRequestException(RESTRequestException.getErrorLog(
                    ERequestMethod.GET,
                    path,
                    statusCode,
                    aHttpResponse.getStatusLine().getReasonPhrase(),
                    product
                ), statusCode);
            } else {
                return true;
            }
        }
    }

    public Optional<String> getCachedRESTVersion() {
        try {
            // Optional.of throws on a null value, so an absent entry ends in the catch and yields
            // empty, as does any failure of the cache itself.
            String cachedRESTVersion = restVersionCache.get(REST_VERSION_KEY);
            return Optional.of(cachedRESTVersion);
        } catch(Exception e) {
            LOG.warn("[COIS] REST version cache is not available.");
            return Optional.empty();
        }
    }

    /**
     * Example: ADOIT, repository abc, models, language de gives "ADOIT.abc.models.de"; any sKey
     * other than MODELS_KEY or OBJECTS_KEY throws.
     */
    private String getTreeCacheKey(EAdoProduct product, String sRepoID, String sKey, String sLangID) throws InvalidProductException {
        switch(sKey) {
            case MODELS_KEY:
                return product.name() + "." + sRepoID + "." + sKey + "." + sLangID;
                
            case OBJECTS_KEY:
                return product.name() + "." + sRepoID + "." + sKey + "." + sLangID;
            
            default:
                throw new InvalidProductException("Unsupported cache key");
        }
    }

    /**
     * An unsupported sKey is logged and reported as not cached instead of propagating.
     */
    public boolean isTreeCached(EAdoProduct product, String repositoryID, String sKey, String sLangID) {
        try {
            return treeCache.containsKey(getTreeCacheKey(product, repositoryID, sKey, sLangID));
        } catch (InvalidProductException e) {
            LOG.error(e.getMessage());
            return false;
        }
    }
    
    public TreeCache getTreeCache(EAdoProduct product, String repositoryID, String sKey, String sLangID) {
        try {
            LOG.info("[COIS] Retrieving data from the cache (language={}, repository={}, key={}) ...", sLangID, repositoryID, sKey);

            String languageToGetCache = sLangID;
            final String adoLanguages = m_aConfigManager.getProductConfig(product).getAdoLanguages();

            String[] cacheLanguages;

            // The configured list is split on commas without trimming, so entries must match
            // sLangID exactly, spaces included.
            if (adoLanguages.isEmpty()) {
            	cacheLanguages = defaultCacheLanguages;
            }
            else {
            	cacheLanguages = adoLanguages.split(",");
            }

    		// Example: config "en,de" and sLangID fr; fr is not listed, so the lookup uses
    		// m_sDefaultLanguage, which after recacheTrees is the last repository's reported
    		// locale.
    		if (!Arrays.asList(cacheLanguages).contains(sLangID)) {
				languageToGetCache = m_sDefaultLanguage;
				LOG.info("[COIS] The used language ID ({}) is not a valid content language. Getting the cache with language ID ({}) instead. ", sLangID, languageToGetCache);
			}

            // The repository ID is used as given, while recacheTrees stores keys with braces
            // removed, so only the unbraced form matches an entry.
            return treeCache.get(getTreeCacheKey(product, repositoryID, sKey, languageToGetCache));
        } catch(Exception e) {
            LOG.warn("[COIS] Tree cache is not available.");
            return null;
        }
    }

    @Nullable
    public byte[] getCachedIcon(String sMetaName) {
        try {
            // Names not stored through cacheIcon have no loader to fetch them, and any cache
            // failure is turned into null.
            return iconCache.get(sMetaName);
        } catch(Exception e) {
            LOG.warn("[COIS] Icon cache is not available.");
            return null;
        }
    }

    /**
     * The path must start with one of the five repo prefixes and end with the given suffix.
     */
    public static boolean isCacheable(String path, String sCachePath) {
        // Only the root groups for objects and models are cached, not their subgroups
        return (path.startsWith(REPOS_1_0_PATH) ||
                path.startsWith(REPOS_2_0_PATH) ||
                path.startsWith(REPOS_2_1_PATH) ||
                path.startsWith(REPOS_3_0_PATH) ||
                path.startsWith(REPOS_4_0_PATH)) &&
            path.endsWith(sCachePath);
    }

    /**
     * Example: "rest/3.0/repos/abc/modelgroups/root" matches, while
     * "rest/3.0/repos/abc/modelgroups/xyz" does not, since only the root tree is stored.
     */
    public static boolean isCacheableModel(String path) {
        return isCacheable(path, "modelgroups/root");
    }

    public static boolean isCacheableObject(String path) {
        return isCacheable(path, "objectgroups/root");
    }

    /**
     * True only when some value of the parameter named useCache is exactly "true"; values of other
     * keys never count. recacheTrees sends useCache=false on its own requests.
     */
    public static boolean hasUseCacheParam(Map<String,String[]> params) {
        if(params.isEmpty()) {
            return false;
        } else {
            for(Map.Entry<String, String[]> entry: params.entrySet()) {
                for (String value : entry.getValue()) {
                    if(entry.getKey().contentEquals("useCache") && value.contentEquals("true")) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Maps a non-root group path to the tree kind holding it, e.g.
     * "rest/2.1/repos/abc/objectgroups/xyz" gives OBJECTS_KEY; only the 1.0 to 3.0 prefixes are
     * checked, so a 4.0 path or an unrelated one gives null.
     */
    public static String getCacheableKeyForSubgroups(String path) {
        if((path.startsWith(REPOS_1_0_PATH) || path.startsWith(REPOS_2_0_PATH) ||  path.startsWith(REPOS_2_1_PATH) || path.startsWith(REPOS_3_0_PATH)) && path.contains("modelgroups") && !path.endsWith("root")) {
            return MODELS_KEY;
        } else if((path.startsWith(REPOS_1_0_PATH) || path.startsWith(REPOS_2_0_PATH) || path.startsWith(REPOS_2_1_PATH) || path.startsWith(REPOS_3_0_PATH)) && path.contains("objectgroups") && !path.endsWith("root")) {
            return OBJECTS_KEY;
        } else {
            return null;
        }
    }

    /**
     * Reduces a language tag to its language part, e.g. "de-AT" gives "de", the form used in the
     * language segment of tree keys.
     */
    public static String getLanguageID(String languageHeader) {
        return Locale.forLanguageTag(languageHeader).getLanguage();
    }

    public static boolean isModelCacheRequest(String path, Map<String,String[]> params) {
        return isCacheableModel(path) && hasUseCacheParam(params);
    }

    public static boolean isObjectCacheRequest(String path, Map<String,String[]> params) {
        return isCacheableObject(path) && hasUseCacheParam(params);
    }

    /**
     * Removes only tree entries whose key starts with the product name; metamodel, icon and REST
     * version entries stay. Any other product value throws.
     */
    public void clearTreeCache(EAdoProduct product) throws InvalidProductException {
        switch(product) {
            case ADONIS:
            case ADOIT:
                String prefix = product.name();

                treeCache.getKeys()
                    .stream()
                    .filter(key -> key.startsWith(prefix))
                    .forEach(treeCache::remove);
                break;

            default:
                throw new InvalidProductException("Invalid product");
        }
    }

    /**
     * Tree and metamodel entries are removed by product prefix, but the icon and REST version
     * caches are emptied entirely, which affects the other product too.
     */
    public void clearAllCaches(EAdoProduct product) throws InvalidProductException {
        switch(product) {
            case ADONIS:
            case ADOIT:
                String prefix = product.name();

                treeCache.getKeys()
                    .stream()
                    .filter(key -> key.startsWith(prefix))
                    .forEach(treeCache::remove);
                    
                metamodelCache.getKeys()
                    .stream()
                    .filter(key -> key.startsWith(prefix))
                    .forEach(metamodelCache::remove);

                iconCache.getKeys()
                    .stream()
                    .forEach(iconCache::remove);
            
                restVersionCache.getKeys()
                    .stream()
                    .forEach(restVersionCache::remove);
                break;

            default:
                throw new InvalidProductException("Invalid product");
        }
    }

    /**
     * Example: "{abc}" becomes "abc"; this unbraced form is what the tree keys and REST paths use.
     */
    private String removeBracketsFromID(String id) {
        return id.replace("{", "").replace("}", "");
    }

    /**
     * Only an unsupported sKey throws; a missing entry or a cache failure ends in the catch and
     * allows caching.
     */
    public boolean readyToCache(EAdoProduct product, String repositoryID, String sKey, String sLangID) throws InvalidProductException {
        String cacheKey = getTreeCacheKey(product, repositoryID, sKey, sLangID);

        try {
            TreeCache cacheValue = treeCache.get(cacheKey);
            long lastUpdated = cacheValue.getLastUpdated().getTime();
            long currentTime = new Date().getTime();
            // Example: now 100000 and lastUpdated 60000 gives 40000 > 30000, so true; a zero
            // timestamp always allows caching.
            boolean canCache = (currentTime - lastUpdated) > spamPrevention || lastUpdated == 0;

            if(!canCache) {
                LOG.debug("[COIS] Re-caching spam prevention.");
            }

            return canCache;
        } catch(Exception e) {
            LOG.warn("[COIS] Tree cache is not available.");
        }

        return true;
    }

    /**
     * Sends an authenticated GET and parses the UTF-8 body as a JSON object; any status but 200
     * throws RESTRequestException carrying the status code.
     */
    private JSONObject performRequest(
        EAdoProduct product,
        String path,
        Map<String, String[]> aParams,
        Map<String, String> aHeaders,
        String sBody
    ) throws RESTRequestException, IOException {
        try(final CloseableHttpResponse aHttpResponse = m_aRestClient.sendAndReceiveAuthenticatedRESTRequest(
            product,
            ERequestMethod.GET,
            path,
            aParams,
            aHeaders,
            sBody)) {
            int nStatusCode = aHttpResponse.getStatusLine().getStatusCode();

            if(nStatusCode != 200) {
                throw new RESTRequestException(RESTRequestException.getErrorLog(
                    ERequestMethod.GET,
                    path,
                    nStatusCode,
                    aHttpResponse.getStatusLine().getReasonPhrase(),
                    product
                ), nStatusCode);
            } else {
                final HttpEntity aResponseEntity = aHttpResponse.getEntity();
                final String responseText = EntityUtils.toString(aResponseEntity, StandardCharsets.UTF_8);
                return new JSONObject(responseText);
            }
        }
    }

    /**
     * For example, "rest/3.0/repos/abc/modelgroups/root". For the 1.0 to 4.0 prefixes this is the
     * same shape isCacheableModel and isCacheableObject accept.
     */
    private String getTreeGroupRESTPath(String repositoryID, String sKey, String sRESTVersion) throws InvalidProductException {
        String path;

        // An unknown sKey throws before any path is built.
        switch (sKey) {
            case MODELS_KEY:
                path = "rest/" + sRESTVersion + "/repos/" + repositoryID + "/modelgroups/root";
                break;

            case OBJECTS_KEY:
                path = "rest/"+ sRESTVersion + "/repos/" + repositoryID + "/objectgroups/root";
                break;

            default:
                throw new InvalidProductException("Invalid cache key");
        }

        return path;
    }

    /**
     * Wraps the JSON text with the current time; the put replaces any earlier entry and so
     * restarts the 30-second window in readyToCache.
     */
    public void cacheArtefactGroups(EAdoProduct product, String repositoryID, String sKey, String sLangID, JSONObject groups) throws InvalidProductException {
        TreeCache cacheValue = new TreeCache(groups.toString());
        treeCache.put(getTreeCacheKey(product, repositoryID, sKey, sLangID), cacheValue);
    }

    public void cacheIcon(String metaName, byte[] icon) {
        iconCache.put(metaName, icon);
    }

    public void recacheTrees(EAdoProduct product, String sKey) throws RESTRequestException, IOException, InvalidProductException {
        LOG.info("[COIS] Recaching artefact groups for {}...", product.name());

        // Retrieve repositories
        Map<String, String[]> aParams = new HashMap<String, String[]>();
        Map<String, String> aHeaders = new HashMap<String, String>();
        aHeaders.put("Accept", "application/json");

        // Repositories are listed once and reused for every language pass below.
        String sRESTVersion = Utils.getRESTVersion(m_aRestClient, product, m_aConfigManager);
        String sPath = "rest/" + sRESTVersion + "/repos";
        JSONObject reposJsonObject = performRequest(product, sPath, aParams, aHeaders, "");
        JSONArray repos = reposJsonObject.getJSONArray("repos");
        
        // These parameters apply to every group request in both passes; ADONIS model trees also
        // request three attributes.
        aParams.put("icon", new String[]{"true"});
        aParams.put("recursive", new String[]{"true"});
        aParams.put("useCache", new String[]{"false"});

        if(product == EAdoProduct.ADONIS && sKey.equals(MODELS_KEY)) {
            aParams.put("attribute", new String[]{"MFB_RWF_STATE", "MFB_RWF_VERSION", "NAME"});
        }

        String defaultLanguage = null;

        // The first pass sends no Accept-Language header, so each tree is stored under the locale
        // the product reports in its response; that locale also replaces m_sDefaultLanguage, with
        // the last repository's value winning.
        for(JSONObject repo: repos.objects()) {
            String repositoryID = removeBracketsFromID(repo.getString("id"));
            String path = getTreeGroupRESTPath(repositoryID, sKey, sRESTVersion);
            JSONObject groups = performRequest(product, path, aParams, aHeaders, "");
            defaultLanguage = groups.getString("locale");
            m_sDefaultLanguage = defaultLanguage;
            cacheArtefactGroups(product, repositoryID, sKey, defaultLanguage, groups);
        }

        final String adoLanguages = m_aConfigManager.getProductConfig(product).getAdoLanguages();
        
        // With no configured languages only the first pass runs.
        if(adoLanguages.isEmpty()) {
            return;
        }

        // remove drops the first entry equal to the reported locale, so that language is not
        // fetched a second time.
        ArrayList<String> cacheLanguages = new ArrayList<String>(Arrays.asList(adoLanguages.split(",")));

        if(defaultLanguage != null) {
            cacheLanguages.remove(defaultLanguage);
        }
                
        for(String languageId: cacheLanguages) {
            // The header stays in aHeaders, so each language overwrites the previous one before
            // its repositories are fetched.
            aHeaders.put("Accept-Language", languageId);

            for(JSONObject repo: repos.objects()) {
                String repositoryID = removeBracketsFromID(repo.getString("id"));
                String path = getTreeGroupRESTPath(repositoryID, sKey, sRESTVersion);
                JSONObject groups = performRequest(product, path, aParams, aHeaders, "");
                cacheArtefactGroups(product, repositoryID, sKey, languageId, groups);
            }
        }
        
        LOG.info("[COIS] Recaching artefact groups for {} done.", product.name());
    }

    /**
     * Creates the instance lazily on the first call; later arguments are ignored, and
     * synchronization keeps concurrent first calls from creating two.
     */
    public static synchronized ADOCacheManager getInstance(
    		final IRESTClient restClient,
    		final IAdoPluginConfigManager configManager    		
    	) {
        if(instance == null) {
            instance = new ADOCacheManager(restClient, configManager);
        }
        return instance;
    }
}
