/*
 * Publishes Confluence pages for artefacts that a remote REST service returns from saved queries,
 * and keeps pages made by earlier runs in step with those results. Scheduled runs enter through
 * performPublishing and processSpaces, which walk every space listed in global plugin settings;
 * publishJobs does the same for one space and, optionally, one job. Both paths hold a per-space
 * cluster lock, build an index of generated pages from their content properties, run each valid
 * publishing job through processRestResult to create, rename or republish pages and mark index
 * entries, then let processPageStatuses archive, move or re-own pages by status. The page index
 * and artefact ID list are mutable state shared across one run, so createPageIndex must run before
 * processPublishingJobs, and processPublishingJobs before processPageStatuses.
 */
package com.welmenix.confluence.plugin.publishing;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.content.render.xhtml.StorageFormatCleaner;
import com.atlassian.confluence.core.DefaultDeleteContext;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginPublishingConfigManager;
import com.welmenix.confluence.plugin.config.publishingConfig.AdoPluginPublishingConfig;
import com.welmenix.confluence.plugin.rest.ERequestMethod;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;
import com.welmenix.confluence.plugin.rest.client.RESTAdoWebNotAliveException;
import com.welmenix.confluence.plugin.rest.client.RESTRequestException;
import com.welmenix.confluence.plugin.rest.client.RESTWhitelistViolationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page manager responsible for processing the spaces, Management of the page indexer, community Rest API and publishing
 * the pages to confluence.
 */
public class PublishingPageManager
{

    /**
     * Used both for the liveness check before a run and for the authenticated saved-query request
     * in getObjectData.
     */
    private final IRESTClient                   m_aRestClient;
    /**
     * Supplies the per-product, per-space publishing configuration; several methods fetch it again
     * instead of keeping one copy, so each sees the config as currently stored.
     */
    private final IAdoPluginPublishingConfigManager                         m_aPublishingConfigManager;
    private final PublishingConfigValidator                       m_aPublishingConfigValidator;
    private final SpaceManager                           m_aSpaceManager;
    private final PageManager                            m_aPageManager;
    private final PageTemplateManager                    m_aPageTemplateManager;
    private final ConfluenceIndexer                      m_aConfluenceIndexer;
    /**
     * Hands out the named locks from getSpaceLockName that keep two nodes, or a scheduled and a
     * manual run, from working on one space at once.
     */
    private final ClusterLockService                     m_aClusterLockService;
    /**
     * Every page mutation (create, move, rename, republish, trash) runs in its own transaction
     * through this template, so one failing page does not roll back the others.
     */
    private final TransactionTemplate                    m_aTransactionTemplate;
    private final StorageFormatCleaner                   m_aStorageFormatCleaner;
    /**
     * Read only in processSpaces, to find the comma-separated list of space IDs to publish for a
     * product.
     */
    private final PluginSettingsFactory                  m_aSettingsFactory;

    private static final Logger              LOG                                         = LoggerFactory.getLogger (PublishingPageManager.class);

    /**
     * Result strings handed back by the public methods; callers tell outcomes apart by comparing
     * against these constants.
     */
    public static final String               MESSAGE_SUCCESS                             = "success";
    public static final String               MESSAGE_MISSING                             = "missing";
    public static final String               MESSAGE_INVALID_CONFIG_OR_NOT_ALIVE         = "invalid config or adoweb not live";
    public static final String               MESSAGE_NOT_ALIVE                           = "RESTAdoWebNotAliveException error";
    public static final String               MESSAGE_LOCKED                              = "locked";
    /**
     * Names of the content properties written on each generated page. A page counts as generated
     * exactly when it carries the Artefact ID property; the product, repo and artefact ID
     * properties together form its page index key.
     */
    private static final String              STRING_PROPERTY_ARTEFACT_ID                 = "Artefact ID";
    private static final String              STRING_PROPERTY_PUBLISHING_JOB_ID           = "Publishing Job ID";
    private static final String              STRING_PROPERTY_PRODUCT                     = "Product";
    private static final String              STRING_PROPERTY_REPO_ID                     = "Repo ID";
    private static final String              STRING_PROPERTY_ARTEFACT_NAME               = "Artefact name";

    /**
     * Constructor for publishing page Manager
     *
     * @param aRestClient
     * @param aPublishingConfigManager
     * @param aPublishingConfigValidator
     * @param aSpaceManager
     * @param aPageManager
     * @param aPageTemplateManager
     * @param aConfluenceIndexer
     * @param clusterLockService
     * @param aTransactionTemplate
     * @param aStorageFormatCleaner
     * @param aSettingsFactory
     */
    public PublishingPageManager (final IRESTClient aRestClient,
                                  final IAdoPluginPublishingConfigManager aPublishingConfigManager,
                                  final PublishingConfigValidator aPublishingConfigValidator,
                                  final SpaceManager aSpaceManager,
                                  final PageManager aPageManager,
                                  final PageTemplateManager aPageTemplateManager,
                                  final ConfluenceIndexer aConfluenceIndexer,
                                  final ClusterLockService clusterLockService,
                                  final TransactionTemplate aTransactionTemplate,
                                  final StorageFormatCleaner aStorageFormatCleaner,
                                  final PluginSettingsFactory aSettingsFactory)
    {
        // Plain assignment of the injected collaborators; no argument is checked here, so a
        // missing collaborator only shows up when a method first uses it.
        m_aRestClient = aRestClient;
        m_aPublishingConfigManager = aPublishingConfigManager;
        m_aConfluenceIndexer = aConfluenceIndexer;
        m_aPublishingConfigValidator = aPublishingConfigValidator;
        m_aTransactionTemplate = aTransactionTemplate;
        m_aClusterLockService = clusterLockService;
        m_aSpaceManager = aSpaceManager;
        m_aPageManager = aPageManager;
        m_aPageTemplateManager = aPageTemplateManager;
        m_aStorageFormatCleaner = aStorageFormatCleaner;
        m_aSettingsFactory = aSettingsFactory;

    }

    /**
     * Starts page creation for the given product in all spaces configured for publishing.
     *
     * @return "success"
     */
    public String performPublishing (final EAdoProduct aProduct)

    {
        // The result is MESSAGE_SUCCESS whenever processSpaces returns normally; spaces and
        // products skipped for lock, config or connectivity reasons are only logged, not reported
        // to the caller.
        LOG.info ("[COIS] Starting publisher");

        processSpaces (aProduct);
        LOG.info ("[COIS] Publisher finished successfully");
        return MESSAGE_SUCCESS;
    }

    /**
     * Builds the cluster lock name from the class name and the space key, e.g. key "DOC" gives
     * "<class name>.publishing.DOC". Scheduled and manual runs derive the name the same way, so
     * they exclude each other on the same space.
     */
    private String getSpaceLockName (final String sSpaceKey)
    {
        return new StringBuilder ().append (this.getClass ().getName ()).append (".publishing.").append (sSpaceKey).toString ();
    }

    /**
     * Overload for callers holding a Space; it uses the key, so both overloads produce the same
     * lock for the same space.
     */
    private String getSpaceLockName (final Space aSpace)
    {
        return getSpaceLockName (aSpace.getKey ());
    }

    /**
     * Joins the three parts with dots, e.g. product "P", repo "R1", artefact "A7" give "P.R1.A7".
     * createPageIndex builds keys from stored page properties and processRestResult from the REST
     * result; a page is only matched when both give the identical string.
     */
    private String getPageIndexKey (final String sProduct, final String sRepositoryID, final String sArtefactID)
    {
        return new StringBuilder ().append (sProduct)
                                   .append (".")
                                   .append (sRepositoryID)
                                   .append (".")
                                   .append (sArtefactID)
                                   .toString ();
    }

    /**
     * Clean the content before saving it to database
     *
     * @param sContent
     * @return
     */
    private String cleanContent (final String sContent)
    {
        // Applied to the macro-processed template body both when a page is created and when it is
        // republished, so saved bodies always pass through the storage format cleaner.
        return m_aStorageFormatCleaner.cleanQuietly (sContent);
    }

    /**
     * Start processing spaces, check if there are any spaces configured, if yes, create a list from it.
     */
    private void processSpaces (final EAdoProduct aProduct)
    {
        // The settings key is the lower-cased product name plus ".publishing.spaces"; a product
        // whose string form is "X" reads "x.publishing.spaces".
        final PluginSettings aSettings = m_aSettingsFactory.createGlobalSettings ();
        final String sSuffix = ".publishing.spaces";
        List <String> aSpaceIDList;

        LOG.info ("[COIS] Starting processing spaces");

        // test if there ar any spaces configured for publishing
        if (aSettings.get (aProduct.toString ().toLowerCase () + sSuffix) == null)
        {
            // A null value means the key has never been written for this product, so there is
            // nothing to publish.
            LOG.warn ("[COIS] The publishing space index is not initialized yet.");
            return;
        }
        // An empty string means the key exists but every space was removed from the list.
        if (aSettings.get (aProduct.toString ().toLowerCase () + sSuffix).toString ().length () == 0)
        {
            LOG.warn ("[COIS] There are no spaces configured for publishing.");
            return;
        }

        // Create a list of spaces that need processing
        aSpaceIDList = Arrays.asList (aSettings.get (aProduct.toString ().toLowerCase () + sSuffix)
                                               .toString ()
                                               .split (","));

        // Each space is handled on its own with its own lock and its own artefact ID list, so
        // state from one space never leaks into the next.
        aSpaceIDList.stream ().forEach (aSpaceID ->
                                       {
                                           // skip the space if it is deleted
                                           final Space aSpace = m_aSpaceManager.getSpace (Long.parseLong (aSpaceID));

                                           // A space ID that no longer resolves is logged and
                                           // skipped; the stale ID stays in the settings.
                                           if (aSpace == null)
                                           {
                                               LOG.info ("[COIS] Space with id {} does not exist anymore.", aSpaceID);
                                               return;
                                           }
                                           // ensure that not more than one node process one space
                                           final ClusterLock lock = m_aClusterLockService.getLockForName (getSpaceLockName (aSpace));
                                           // tryLock does not wait: if another node holds the
                                           // lock, this run skips the space entirely instead of
                                           // queuing behind it.
                                           if (lock.tryLock ())
                                           {
                                               try
                                               {
                                                   LOG.info ("[COIS] Acquired lock for space: {}", aSpace.getKey ());

                                                   // Filled by createPageIndex with the artefact ID of
                                                   // every generated page in the space, then consulted
                                                   // by createPage to avoid making a second page for an
                                                   // artefact that already has one.
                                                   final List <String> aPageArtefactIds = new ArrayList <> ();

                                                   // Any of the three REST exceptions is caught inside
                                                   // processProduct; other runtime exceptions would
                                                   // leave this lambda and stop the remaining spaces,
                                                   // but the finally block still releases this lock.
                                                   processProduct (aSpace, aProduct, aPageArtefactIds);

                                                   LOG.info ("[COIS] Publishing finished successfully for space: {}", aSpace.getName ());
                                               }
                                               finally
                                               {
                                                   // Releasing in finally keeps the space usable by
                                                   // later runs even if processing throws.
                                                   lock.unlock ();
                                               }
                                           }
                                           else
                                           {
                                               LOG.warn ("[COIS] Could not acquire lock for space: {}. Process is probably running in another instance",
                                                         aSpace.getKey ());
                                           }
                                       });
    }

    /**
     * Creates a current index for a given sJobId, so we know the status of every page in confluence
     *
     * @param aSpace
     * @param sJobId
     * @param aPageArtefactIds
     * @return
     */
    private HashMap <String, PageStatus> createPageIndex (final Space aSpace,
                                                          final String sJobId,
                                                          final List <String> aPageArtefactIds)
    {
        // Builds the run's index mapping page index keys to PageStatus objects, every entry
        // starting as UNPROCESSED; later steps flip matched entries and processPageStatuses
        // archives those still UNPROCESSED.
        LOG.info ("[COIS] Creating page index for space: {}", aSpace.getName ());
        final HashMap <String, PageStatus> aPageIndex = new HashMap <> ();

        // The second argument restricts the list to current pages, so historical versions are not
        // indexed.
        final List <Page> aPageList = m_aPageManager.getPages (aSpace, true);

        LOG.info ("[COIS] Looking for pages created by publisher in space: {}", aSpace.getName ());

        aPageList.stream ().forEach (aPage ->
                                     {
                                         // Pages without the Artefact ID property were not made by
                                         // the publisher and are never indexed, archived or moved.
                                         if (aPage.getEntity ().getProperties ().getStringProperty (STRING_PROPERTY_ARTEFACT_ID) != null)
                                         {
                                             // all generated page ids need to be added to this list
                                             aPageArtefactIds.add (aPage.getEntity ()
                                                                        .getProperties ()
                                                                        .getStringProperty (STRING_PROPERTY_ARTEFACT_ID));

                                             // With "all" every generated page is indexed; with a
                                             // specific job ID only pages whose stored Publishing
                                             // Job ID equals it are, which keeps a single-job run
                                             // from archiving other jobs' pages.
                                             if (sJobId.equals ("all") ||
                                                 aPage.getEntity ()
                                                      .getProperties ()
                                                      .getStringProperty (STRING_PROPERTY_PUBLISHING_JOB_ID)
                                                      .equals (sJobId))
                                             {

                                                 // UNPROCESSED marks the page as not yet matched by
                                                 // any job in this run; only a REST result match
                                                 // changes it.
                                                 final PageStatus aStatus = new PageStatus ();

                                                 aStatus.setPageStatusEnum (EStatus.UNPROCESSED);
                                                 aStatus.setIndexedPageId (aPage.getId ());

                                                 // The key is rebuilt from the page's stored product,
                                                 // repo and artefact properties, so it matches the
                                                 // key processRestResult computes for the same
                                                 // artefact from the same repo.
                                                 final String sPageIndexKey = getPageIndexKey (aPage.getEntity ()
                                                                                                    .getProperties ()
                                                                                                    .getStringProperty (STRING_PROPERTY_PRODUCT),
                                                                                               aPage.getEntity ()
                                                                                                    .getProperties ()
                                                                                                    .getStringProperty (STRING_PROPERTY_REPO_ID),
                                                                                               aPage.getEntity ()
                                                                                                    .getProperties ()
                                                                                                    .getStringProperty (STRING_PROPERTY_ARTEFACT_ID));

                                                 LOG.info ("[COIS] Adding page with title: {}", aPage.getTitle ());
                                                 // If two generated pages produce the same key, the
                                                 // later one in the page list replaces the earlier in
                                                 // the map, so only one of them is tracked for this
                                                 // run.
                                                 aPageIndex.put (sPageIndexKey, aStatus);
                                             }
                                         }
                                     });

        return aPageIndex;
    }

    /**
     * Checks if the product config of the space is valid and publishing is enabled, then initiates processing of the
     * publishing jobs.
     *
     * @param aSpace
     * @param aProduct
     * @param aPageArtefactIds
     */
    private void processProduct (final Space aSpace, final EAdoProduct aProduct, final List <String> aPageArtefactIds)
    {

        // Checks config validity and the enabled flag, builds the index, checks the REST service
        // is alive and then runs all jobs followed by status handling for one space and product.
        LOG.info ("[COIS] Staring processing products for space: {} with key: {}", aSpace.getId (), aSpace.getKey ());
        boolean bPublishingEnabled = false;

        AdoPluginPublishingConfig aSpaceconfig;
        try
        {
            // The config is loaded once here and passed down; processPublishingJobs still reloads
            // it for validation.
            aSpaceconfig = m_aPublishingConfigManager.getProductConfig (aProduct, aSpace.getKey ());

            // A null job ID is passed, as this path covers all jobs rather than a single one, so
            // validity rests on the product-level field check.
            final boolean bSpaceConfigValid = isSpaceConfigValid (aSpaceconfig, aSpace, aProduct, null);
            // The enabled flag is a nullable Boolean; null leaves bPublishingEnabled false, so
            // publishing counts as disabled until it is explicitly set.
            if (aSpaceconfig.getbPublishingEnabled () != null)
            {
                bPublishingEnabled = aSpaceconfig.getbPublishingEnabled ();
            }
            if (!bSpaceConfigValid)
            {
                LOG.warn ("[COIS] Skipping product: {} for Space: {} with key: {}, because of invalid Space config",
                          aProduct,
                          aSpace.getId (),
                          aSpace.getKey ());
            }
            // Logged only when the config is valid, so an invalid config does not also log the
            // disabled message.
            if (bSpaceConfigValid && !bPublishingEnabled)
            {
                LOG.warn ("[COIS] Skipping product: {} for Space: {} with key: {}, because publishing is disabled for Space",
                          aProduct,
                          aSpace.getId (),
                          aSpace.getKey ());
            }
            // One exit for both reasons above; nothing is indexed or changed for this product in
            // this space.
            if (!bSpaceConfigValid || !bPublishingEnabled)
            {
                return;
            }
            // The index is built before the liveness check, so the artefact ID list is already
            // filled even if the service turns out to be unreachable.
            final HashMap <String, PageStatus> aPageIndex = createPageIndex (aSpace, "all", aPageArtefactIds);

            // Check if ADO is alive before performing the REST request to set remaining pages to archive
            if (m_aRestClient.isAdoWebAlive(aProduct,true))
            {
                LOG.info ("[COIS] Processing product: {} for space: {} with key: {}", aProduct, aSpace.getId (), aSpace.getKey ());
                final Map <String, String> aClassTemplateMap = prepareClassTemplateMap(aSpaceconfig);

                // Scheduled runs pass false for republishing, so they create, rename and move
                // pages but never rewrite an existing page's body.
                processPublishingJobs (aSpace, aSpaceconfig, aProduct, aClassTemplateMap, "all", false, aPageIndex, aPageArtefactIds);

                // Runs only after all jobs have marked the index, so an UNPROCESSED entry here
                // really matched no job and can be archived.
                processPageStatuses (aProduct, aSpaceconfig, aPageIndex);
            }
            else
            {
                LOG.warn ("[COIS] Skipping product {} because AdoWeb REST is not reachable ", aProduct);
            }
        }
        catch (RESTAdoWebNotAliveException | RESTWhitelistViolationException | RESTRequestException e)
        {
            LOG.warn ("[COIS] Skipping  product {} because of RESTAdoWebNotAliveException: {}", aProduct, e.getMessage ());
        }
    }

    /**
     * Process the status of every page in index, according to the status the page needs handled.
     *
     * @param aProduct
     * @param aSpaceconfig
     * @param aPageIndex
     */
    private void processPageStatuses (final EAdoProduct aProduct,
                                      final AdoPluginPublishingConfig aSpaceconfig,
                                      final HashMap <String, PageStatus> aPageIndex)
    {
        // Applies the outcome of all jobs to each index entry: unmatched pages go under the
        // archive target, pages of their own job follow a changed target, and pages matched only
        // by other jobs change owner and move.
        LOG.info ("[COIS] Processing page index for product: {}", aProduct);

        // check the status of every entry in index
        for (final Map.Entry <String, PageStatus> aPageIndexEntry : aPageIndex.entrySet ())
        {
            // Skip entries for other products
            if (!aPageIndexEntry.getKey ().contains (aProduct.toString ()))
            {
                continue;
            }
            final PageStatus aPageStatus = aPageIndexEntry.getValue ();

            switch (aPageStatus.getPageStatusEnum ())
            {

                case UNPROCESSED:
                    // An UNPROCESSED entry means no job's REST result contained this artefact in
                    // this run.
                    m_aTransactionTemplate.execute (new TransactionCallback <Void> ()
                    {
                        @Override
                        public Void doInTransaction ()
                        {
                            // Get archive target page id

                            final long lArchPageID = getLongValueofString (aSpaceconfig.getsArchivetarget ());
                            final Page aArchiveTargetPage = m_aPageManager.getPage (lArchPageID);
                            final Page aIndexedPage = m_aPageManager.getPage (aPageStatus.getIndexedPageId ());
                            final Page aIndexedPageParent = aIndexedPage.getParent ();
                            if (aArchiveTargetPage == null)
                            {
                                // The archive page cannot be found, so skip the operation
                                LOG.warn ("[COIS] Archive page with ID {} cannot be found!", lArchPageID);
                            }

                            else if (aIndexedPageParent != null && aArchiveTargetPage.getId () == aIndexedPageParent.getId ())
                            {
                                // The page is alrready in the archive, so nothing to do
                                LOG.debug ("[COIS] Page with ID {} is already in the archive.",
                                           aPageStatus.getIndexedPageId ());
                            }

                            else
                            {
                                LOG.info ("[COIS] Moving page: {} to archive, as it does not match any publishing job.",
                                          aIndexedPage.getTitle ());
                                m_aPageManager.movePageAsChild (aIndexedPage, aArchiveTargetPage);
                            }
                            return null;
                        }
                    });
                    break;

                case VALID:
                    // VALID means the page's own job matched it; the only change needed is a move
                    // when that job's target page has changed.
                    m_aTransactionTemplate.execute (new TransactionCallback <Void> ()
                    {
                        @Override
                        public Void doInTransaction ()
                        {
                            final Page aIndexedPage = m_aPageManager.getPage (aPageStatus.getIndexedPageId ());

                            final Page aIndexedPageParent = aIndexedPage.getParent ();

                            // The job target recorded in processRestResult is the publishing
                            // target of the owning job as configured now.
                            final long lJobTargetPageID = getLongValueofString (aPageStatus.getJobTarget ());
                            final Page aJobTargetPage = m_aPageManager.getPage (lJobTargetPageID);

                            // Change target page
                            if (aJobTargetPage != null && aIndexedPageParent != null && aIndexedPageParent.getId () != aJobTargetPage.getId ())
                            {
                                LOG.info ("[COIS] Changing target of page: {}, since target of publishing job changed.",
                                          aIndexedPage.getTitle ());
                                m_aPageManager.movePageAsChild (aIndexedPage, aJobTargetPage);
                            }

                            return null;
                        }
                    });

                    break;

                // This status indicates that the page was matched by another job than its owner,
                // so the owner changes to that job and the page moves to its target
                case PROCESSED:
                    // PROCESSED means only jobs other than the stored owner matched the page; the
                    // last such job recorded itself as new owner candidate and target.
                    m_aTransactionTemplate.execute (new TransactionCallback <Void> ()
                    {
                        @Override
                        public Void doInTransaction ()
                        {
                        	final long lJobTargetPageID = getLongValueofString (aPageStatus.getJobTarget ());
                            final Page aJobTargetPage = m_aPageManager.getPage (lJobTargetPageID);
                            final Page aIndexedPage = m_aPageManager.getPage (aPageStatus.getIndexedPageId ());
                        	// If the job target exists, move page as a child of this target
                        	if (aJobTargetPage != null)
                        	{
                        		LOG.info ("[COIS] Changing target and owner (publishing job) of page: {}, since target of last valid publishing job changed.",
                                           aIndexedPage.getTitle ());
                                // The owner is rewritten before the move, so the next
                                // createPageIndex filtered by job ID treats the page as belonging
                                // to the new job.
                                aIndexedPage.getEntity ()
                                .getProperties ()
                                .setStringProperty (STRING_PROPERTY_PUBLISHING_JOB_ID, aPageStatus.getNewOwnerCandidate ());
                                 m_aPageManager.movePageAsChild (aIndexedPage, aJobTargetPage);
                        	}

                            return null;
                        }
                    });

                default:
            }

        }
    }

    /**
     * For every publishing job, iterate over it, check for errors and if everything checks out, create a request object to fetch Data from Community REST API
     *
     * @param aSpace
     * @param aSpaceconfig
     * @param aProduct
     * @param aClassTemplateMap
     * @param sJobId
     * @param bDoRepublishing
     * @param aPageIndex
     * @param aPageArtefactIds
     */
    private void processPublishingJobs (final Space aSpace,
                                        final AdoPluginPublishingConfig aSpaceconfig,
                                        final EAdoProduct aProduct,
                                        final Map <String, String> aClassTemplateMap,
                                        final String sJobId,
                                        final boolean bDoRepublishing,
                                        final HashMap <String, PageStatus> aPageIndex,
                                        final List <String> aPageArtefactIds)
    {

        // Runs the selected jobs, or all with "all", in config order; each valid job fetches its
        // saved query results and hands them to processRestResult, which writes into the shared
        // index and artefact ID list.
        LOG.info ("[COIS] Processing publishing jobs for {} for space: {}", aProduct, aSpace.getId ());

        // Check the config for every product, if it is valid
        final JSONObject aInvalidFields = m_aPublishingConfigValidator.validateProductConfig (aProduct,
                m_aPublishingConfigManager.getProductConfig(aProduct, aSpace.getKey ()),
                                                                                              aSpace.getKey ());

        // Jobs listed as invalid are skipped below without a log line of their own; the
        // validator's result explains why.
        final List <String> aInvalidJobsIds = m_aPublishingConfigValidator.getInvalidJobs (aInvalidFields);

        // get the current job list
        final List <PublishingJob> aPublishingJobs = aSpaceconfig.getaPublishingJobList ();

        // Job order matters: a match by the owning job sets VALID, which later jobs cannot undo,
        // while among non-owning jobs each later match overwrites the owner candidate and target
        // of a PROCESSED entry.
        aPublishingJobs.stream ().forEach (aPublishingJob ->
                                          {
                                              // Skip all jobs that is invalid
                                              if (aInvalidJobsIds.contains (aPublishingJob.getsPublishingJobId ()))
                                              {
                                                  return;
                                              }

                                              // either process selected job or all jobs
                                              if (sJobId.equals ("all") || aPublishingJob.getsPublishingJobId ().equals (sJobId))
                                              {
                                                  LOG.info ("[COIS] Processing  job: {}", aPublishingJob.getsPublishingJobId ());
                                                  // check for any invalid publishing targets
                                                  if (!isPublishingTargetValid (aPublishingJob, aSpace, aProduct))
                                                  {
                                                      return;
                                                  }
                                                  // Starts empty so that if getObjectData throws, the
                                                  // length check below still sees an empty object.
                                                  JSONObject aRESTresult = new JSONObject ();
                                                  try
                                                  {
                                                      LOG.info ("[COIS] Performing rest request for job: {}", aPublishingJob.getsPublishingJobId ());
                                                      aRESTresult = getObjectData (aSpaceconfig.getsPublishingLanguage (), aProduct, aPublishingJob);
                                                  }
                                                  catch (final ParseException e)
                                                  {
                                                      LOG.warn ("[COIS] Skipping job with id : {} for product {} because of ParseException: {}",
                                                                aPublishingJob.getsPublishingJobId (),
                                                                aProduct,
                                                                e.getMessage ());
                                                      return;
                                                  }

                                                  // getObjectData returns an empty object on any
                                                  // request, status or JSON failure, so a length of 0
                                                  // skips the job without touching the index.
                                                  if (aRESTresult.length () != 0)
                                                  {

                                                      processRestResult (aRESTresult,
                                                                         aSpace,
                                                                         aSpaceconfig,
                                                                         aClassTemplateMap,
                                                                         aPublishingJob,
                                                                         aProduct,
                                                                         bDoRepublishing,
                                                                         aPageIndex,
                                                                         aPageArtefactIds);
                                                  }
                                              }
                                          });

    }

    /**
     * For each artefact form result of community API rest request, check indexed page status and change it according to fetched artefact.
     *
     * @param aRESTresult
     * @param aSpace
     * @param aSpaceconfig
     * @param aClassTemplateMap
     * @param aPublishingJob
     * @param aProduct
     * @param bDoRepublishing
     * @param aPageIndex
     * @param aPageArtefactIds
     */
    private void processRestResult (final JSONObject aRESTresult,
                                    final Space aSpace,
                                    final AdoPluginPublishingConfig aSpaceconfig,
                                    final Map <String, String> aClassTemplateMap,
                                    final PublishingJob aPublishingJob,
                                    final EAdoProduct aProduct,
                                    final boolean bDoRepublishing,
                                    final HashMap <String, PageStatus> aPageIndex,
                                    final List <String> aPageArtefactIds)
    {

        // Works through the "items" array of one job's REST result; each artefact either gets a
        // new page or updates the status, name and optionally the body of its existing page.
        LOG.info ("[COIS] Processing rest request result for job: {}", aPublishingJob.getsPublishingJobId ());

        // Cut off the result Data to get only model elements
        final JSONArray aRESTresultArtifacts = aRESTresult.getJSONArray ("items");

        // Iterate over all artefacts in REST result
        FOR: for (int i = 0; i < aRESTresultArtifacts.length (); i++)
        {

            final int index = i;

            // Get the artefact meta name
            final String sArtefactMetaName = aRESTresultArtifacts.getJSONObject (index)
                                                                 .getString ("metaName");

            // Skip all objects with meta tag "MT_ANALYSIS_DATA"
            if (sArtefactMetaName.equals ("MT_ANALYSIS_DATA"))
            {
                continue FOR;
            }

            final String sArtefactID = aRESTresultArtifacts.getJSONObject (index).getString ("id");
            final String sArtefactName = aRESTresultArtifacts.getJSONObject (index).getString ("name");
            // Artefacts of type MODINST are skipped by the check below, so they neither get pages
            // nor mark existing pages as matched.
            final boolean isModellingInstance = aRESTresultArtifacts.getJSONObject (index)
                                                                    .getString ("artefactType")
                                                                    .equals ("MODINST");

            if (!isModellingInstance)
            {

                // Check if artefact page exists in wiki.
                final String sHashMapLookupKey = getPageIndexKey (aProduct.toString (),
                                                                  aPublishingJob.getsRepoId (),
                                                                  sArtefactID);

                // If no page was found with given artifact ID, create a page for the artefact
                if (!aPageIndex.containsKey (sHashMapLookupKey))
                {

                    LOG.info ("[COIS] Creating new page with title: {}", sArtefactName);

                    // Get the correct template for the class/model element
                    final long lTemplateID = getTemplateID (aRESTresultArtifacts, aClassTemplateMap, aSpaceconfig, index);

                    final PageTemplate aTemplate = m_aPageTemplateManager.getPageTemplate (lTemplateID);

                    // A template ID that does not resolve leaves the artefact without a page and
                    // without a log line.
                    if (aTemplate != null)
                    {
                        createPage (aTemplate,
                                    aSpace,
                                    aRESTresultArtifacts,
                                    aPublishingJob,
                                    aProduct,
                                    index,
                                    aPageIndex,
                                    aPageArtefactIds);
                    }

                }
                // if a page was found for the artifact
                else
                {
                    // a value will always exists for every match in the index
                    final PageStatus aStatus = aPageIndex.get (sHashMapLookupKey);
                    final Page aIndexedPage = m_aPageManager.getPage (aStatus.getIndexedPageId ());
                    final String sStoredArtefactName = aIndexedPage.getEntity ()
                                                                   .getProperties ()
                                                                   .getStringProperty (STRING_PROPERTY_ARTEFACT_NAME);
                    final String sStoredPublishingJobID = aIndexedPage.getEntity ()
                                                                      .getProperties ()
                                                                      .getStringProperty (STRING_PROPERTY_PUBLISHING_JOB_ID);
                    final String sCurrentPublishingJobID = aPublishingJob.getsPublishingJobId ();

                    // Check if the name of the artefact changed
                    if (!sStoredArtefactName.equals (sArtefactName))
                    {

                        // If name changed, rename page
                        final String sNewPageName = getNoConflictName (aSpace, aRESTresultArtifacts, index);
                        LOG.info ("[COIS] Found changed name of artifact, renaming page: {} to: {}", aIndexedPage, sNewPageName);

                        // Rename page
                        m_aTransactionTemplate.execute (new TransactionCallback <Void> ()
                        {
                            @Override
                            public Void doInTransaction ()
                            {
                                // store the new artefact name
                                aIndexedPage.getEntity ()
                                            .getProperties ()
                                            .setStringProperty (STRING_PROPERTY_ARTEFACT_NAME, sArtefactName);
                                m_aPageManager.renamePageWithoutNotifications (aIndexedPage, sNewPageName);
                                return null;
                            }
                        });
                    }

                    // Check if page still belongs to the same publishing job, if yes, set it to valid.
                    if (sStoredPublishingJobID.equals (sCurrentPublishingJobID))
                    {
                        aStatus.setPageStatusEnum (EStatus.VALID);
                        aStatus.setJobTarget (aPublishingJob.getsPublishingTarget ());

                        // If a page belongs to a different publishing job than the one it belongs to and no valid job was already processed, set it to processed and make a note for owned candidate
                        // This ensures that the first valid job is an owner candidate, but not later jobs
                    }
                    else if (!sStoredPublishingJobID.equals (sCurrentPublishingJobID) && aStatus.getPageStatusEnum () != EStatus.VALID)
                    {
                        LOG.info ("[COIS] Found change of ownership (publishig job) for page: {}", aIndexedPage.getTitle ());
                        aStatus.setPageStatusEnum (EStatus.PROCESSED);
                        aStatus.setNewOwnerCandidate (sCurrentPublishingJobID);
                        aStatus.setJobTarget (aPublishingJob.getsPublishingTarget ());
                    }

                    // Only publishJobs can pass true; republishing rewrites the body from the
                    // current template and artefact data.
                    if (bDoRepublishing)
                    {
                        m_aTransactionTemplate.execute (new TransactionCallback <Void> ()
                        {
                            @Override
                            public Void doInTransaction ()
                            {
                                // Here the title itself is compared with the artefact name. A page
                                // whose title was disambiguated, because another page holds the
                                // name, keeps its title.
                                if (!aIndexedPage.getTitle ().equals (sArtefactName)
                                        && m_aPageManager.getPage (aSpace.getKey (), sArtefactName) == null)
                                {
                                    // If name changed, rename page
                                    final String sNewPageName = getNoConflictName (aSpace, aRESTresultArtifacts, index);
                                    LOG.info ("[COIS] Found changed name of artifact, renaming page: {} to: {}",
                                              aIndexedPage,
                                              sNewPageName);

                                    // Rename page
                                    m_aPageManager.renamePageWithoutNotifications (aIndexedPage, sNewPageName);
                                }

                                // Get the correct template for the class/model element
                                final long lTemplateID = getTemplateID (aRESTresultArtifacts,
                                                                        aClassTemplateMap,
                                                                        aSpaceconfig,
                                                                        index);

                                final PageTemplate aTemplate = m_aPageTemplateManager.getPageTemplate (lTemplateID);

                                if (aTemplate != null)
                                {

                                    // Process macros for page
                                    final String sPageContent = PublishingMacroUpdater.performPublishingMacroUpdate (aTemplate.getContent (),
                                                                                                                    aProduct,
                                                                                                                    aPublishingJob,
                                                                                                                    aRESTresultArtifacts.getJSONObject (index));
                                    // A null result from the macro updater leaves the existing
                                    // page body unchanged.
                                    if (sPageContent == null)
                                    {
                                        return null;
                                    }

                                    // A clone turned into a historical version of the page is
                                    // passed to saveContentEntity as the previous version, so the
                                    // update is stored as a new page version.
                                    final Page oldVersionPage = (Page) aIndexedPage.clone ();
                                    oldVersionPage.convertToHistoricalVersion ();
                                    oldVersionPage.setOriginalVersion (aIndexedPage);

                                    aIndexedPage.setBodyAsString (cleanContent (sPageContent));
                                    aIndexedPage.setLastModificationDate (new Date ());

                                    // Unlike page creation, republishing leaves autowatch, events
                                    // and notifications enabled, so watchers are informed of the
                                    // new version.
                                    m_aPageManager.saveContentEntity (aIndexedPage,
                                                                      oldVersionPage,
                                                                      DefaultSaveContext.builder ()
                                                                                        .suppressAutowatch (false)
                                                                                        .suppressEvents (false)
                                                                                        .suppressNotifications (false)
                                                                                        .build ());


                                }
                                return null;

                            }
                        });
                    }

                }
            }
        }
    }

    /**
     * For each class/model element create a page in confluence, fill the page with the chosen template data, set correct target, parents, publishing job id and add to index
     *
     * @param aTemplate
     * @param aSpace
     * @param aRESTResultArtefacts
     * @param aPublishingJob
     * @param aProduct
     * @param i
     * @param aPageIndex
     * @param aPageArtefactIds
     */
    private void createPage (final PageTemplate aTemplate,
                             final Space aSpace,
                             final JSONArray aRESTResultArtefacts,
                             final PublishingJob aPublishingJob,
                             final EAdoProduct aProduct,
                             final int i,
                             final HashMap <String, PageStatus> aPageIndex,
                             final List <String> aPageArtefactIds)
    {
        // Creates one page for one artefact under the job's target page, stamps it with the
        // identifying properties and adds it to the index as VALID so the status step does not
        // archive it.
        final String sArtefactID = aRESTResultArtefacts.getJSONObject (i).getString ("id");
        final String sArtefactName = aRESTResultArtefacts.getJSONObject (i).getString ("name");

        // check if the sArtefactID is already in the cache
        if (aPageArtefactIds.contains (sArtefactID))
        {
            LOG.warn ("Skipping creating page for artefact with id: {} and name: {} because this page already exists",
                      sArtefactID,
                      sArtefactName);
            return;
        }
        aPageIndex.keySet ().stream ().anyMatch (key -> key.endsWith (sArtefactID));

        m_aTransactionTemplate.execute (new TransactionCallback <Void> ()
        {
            @Override
            public Void doInTransaction ()
            {
                // Get parent page to attach this page to.
                final Page aParentPage = m_aPageManager.getPage (Long.parseLong (aPublishingJob.getsPublishingTarget (), 10));

                // If the parent page cannot be found then skip the page creation
                if (aParentPage == null)
                {
                    return null;
                }
                // Process macros for page
                final String sPageContent = PublishingMacroUpdater.performPublishingMacroUpdate (aTemplate.getContent (),
                                                                                                 aProduct,
                                                                                                 aPublishingJob,
                                                                                                 aRESTResultArtefacts.getJSONObject (i));

                if (sPageContent == null)
                {
                    return null;
                }
                // Get the current user
                final ConfluenceUser aConfluenceUser = AuthenticatedUserThreadLocal.get ();

                // create a new page
                final Page aNewPage = new Page ();

                aNewPage.setSpace (aParentPage.getSpace ());
                // The title is the artefact name, made unique within the space by
                // getNoConflictName.
                aNewPage.setTitle (getNoConflictName (aSpace, aRESTResultArtefacts, i));
                aNewPage.setCreator (aConfluenceUser);
                aNewPage.setVersion (1);
                // set page content
                aNewPage.setBodyAsString (cleanContent (sPageContent));

                // Ancestors and parent are set before saving so the stored page already knows its
                // place in the tree.
                final List <Page> aAncestors = new ArrayList <> ();
                aAncestors.add (aParentPage);
                aNewPage.setAncestors (aAncestors);
                aNewPage.setParentPage (aParentPage);

                // These properties mark the page as generated. The Artefact ID property is what
                // createPageIndex, getNonGeneratedPagesInSpace and the artefact ID list all
                // test for.
                aNewPage.getEntity ().getProperties ().setStringProperty (STRING_PROPERTY_PUBLISHING_JOB_ID,
                                                                          aPublishingJob.getsPublishingJobId ());
                aNewPage.getEntity ()
                        .getProperties ()
                        .setStringProperty (STRING_PROPERTY_REPO_ID, aPublishingJob.getsRepoId ());
                aNewPage.getEntity ().getProperties ().setStringProperty (STRING_PROPERTY_ARTEFACT_ID, sArtefactID);
                aNewPage.getEntity ().getProperties ().setStringProperty (STRING_PROPERTY_PRODUCT, aProduct.toString ());
                aNewPage.getEntity ().getProperties ().setStringProperty (STRING_PROPERTY_ARTEFACT_NAME, sArtefactName);
                aNewPage.setCreationDate (new Date ());

                // All three suppress flags are true, so a bulk publish creates pages without
                // autowatch, events or notifications.
                m_aPageManager.saveContentEntity (aNewPage,
                                                  DefaultSaveContext.builder ()
                                                                    .suppressAutowatch (true).suppressEvents (true)
                                                                    .suppressNotifications (true).build ());

                // Add page to target
                aParentPage.addChild (aNewPage);


                // Add page to index
                final PageStatus aStatus = new PageStatus ();
                // VALID with the current job target means processPageStatuses leaves the new page
                // where it is.
                aStatus.setPageStatusEnum (EStatus.VALID);
                aStatus.setIndexedPageId (aNewPage.getId ());
                aStatus.setJobTarget (aPublishingJob.getsPublishingTarget ());
                // The same product.repo.artefact format as getPageIndexKey, so a later artefact in
                // this run with the same key finds this page instead of making another.
                final String sPageIndexKey = aProduct.toString () +
                                             "." +
                                             aPublishingJob.getsRepoId () +
                                             "." +
                                             aRESTResultArtefacts.getJSONObject (i).getString ("id");
                aPageIndex.put (sPageIndexKey, aStatus);

                // Reindexing makes the new page visible to search right away.
                m_aConfluenceIndexer.reIndex (aNewPage);

                return null;

            }
        });
    }

    /**
     * Check if title is not unique in space, if yes, append given postfix and check again.
     *
     * @param aSpace
     * @param aRESTresultArtifacts
     * @param i
     * @return
     */
    private String getNoConflictName (final Space aSpace, final JSONArray aRESTresultArtifacts, final int i)
    {
        // Tries the artefact name, then the name with its type, then the typed name with a counter
        // from 2 to 998, returning the first title not found in the space. For name "Order" and
        // type "Class" the candidates are "Order", "Order (Class)", "Order (Class) (2)", "Order
        // (Class) (3)" and so on.
        final String sArtefactName = aRESTresultArtifacts.getJSONObject (i).getString ("name");
        final String sArtefactType = aRESTresultArtifacts.getJSONObject (i).getString ("type");
        String sNoConflictName;

        sNoConflictName = sArtefactName;

        // Check if the title is unique
        if (m_aPageManager.getPage (aSpace.getKey (), sNoConflictName) == null)
        {
            return sNoConflictName;
        }
        // check if title with type added passes a uniqueness test
        sNoConflictName = sArtefactName + " (" + sArtefactType + ")";
        LOG.info ("[COIS] Renaming page with title: {} to: {}, because on non-unique title in current space",
                 sArtefactName,
                 sNoConflictName);

        if (m_aPageManager.getPage (aSpace.getKey (), sNoConflictName) == null)
        {
            return sNoConflictName;
        }

        // Add index to uniquness test
        for (int j = 2; j < 999; j++)
        {

            String sNoConflictNameInner = sNoConflictName;
            sNoConflictNameInner = sNoConflictNameInner + " (" + j + ")";

            if (m_aPageManager.getPage (aSpace.getKey (), sNoConflictNameInner) == null)
            {

                LOG.info ("[COIS] Renaming page with title: {} to: {}, because on non-unique title in current space",
                         sNoConflictName,
                         sNoConflictNameInner);

                return sNoConflictNameInner;
            }
        }

        // When all 997 counted titles are taken too, the typed name is returned even though a page
        // already holds it.
        return sNoConflictName;
    }

    /**
     * Get the page template id for given class/model element, if no acceptable mapping was found, get a default one, either for models or other artifacts.
     *
     * @param aRESTresultArtifacts
     * @param aClassTemplateMap
     * @param aSpaceconfig
     * @param i
     * @return
     */
    private long getTemplateID (final JSONArray aRESTresultArtifacts,
                                final Map <String, String> aClassTemplateMap,
                                final AdoPluginPublishingConfig aSpaceconfig,
                                final int i)
    {
        // Picks the template by the artefact's meta name from the class template map; otherwise
        // DIAGRAM artefacts use the default model template and all others the default object
        // template.
        LOG.info ("[COIS] Getting template id");

        final String sMetaName = aRESTresultArtifacts.getJSONObject (i).getString ("metaName");
        String sTemplateID;

        if (aClassTemplateMap.containsKey (sMetaName))
        {
            sTemplateID = aClassTemplateMap.get (sMetaName);
        }
        else if (aRESTresultArtifacts.getJSONObject (i).getString ("artefactType").equals ("DIAGRAM"))
        {
            sTemplateID = aSpaceconfig.getsDefaultModelTemplateMapping ();
        }
        else
        {
            sTemplateID = aSpaceconfig.getsDefaultObjectTemplateMapping ();
        }

        // The string is parsed in base 10 without a fallback, so a null or non-numeric default
        // template setting throws NumberFormatException.
        return Long.parseLong (sTemplateID, 10);
    }

    /**
     * prepares map to separate available class/model types to templates, and to ignore empty ones
     *
     * @param aSpaceconfig
     * @return
     */
    private Map <String, String> prepareClassTemplateMap (final AdoPluginPublishingConfig aSpaceconfig)
    {
        // Builds a meta name to template ID map from the user's mappings, keeping only entries
        // whose template ID is non-empty and resolves to an existing template, so getTemplateID
        // falls back to defaults for everything else.
        LOG.info ("[COIS] Preparing model/class template map");
        final Map <String, String> aClassTemplateMap = new HashMap <> ();

        // Get the user chosen class-> template configurations
        final List <ClassTemplateMapping> aClassTemplateList = aSpaceconfig.getaClassTemplateMappingList ();

        aClassTemplateList.stream ().forEach (aMapping ->
                                             {
                                                 // check if there is a valid string entry for this class
                                                 if (aMapping.getsConfluenceTemplatePage () != null &&
                                                     !aMapping.getsConfluenceTemplatePage ().equals (""))
                                                 {

                                                     // An unparsable entry becomes 0 and is looked up
                                                     // like any other ID; it is kept only if a template
                                                     // is found.
                                                     final long lTemplateID = getLongValueofString (aMapping.getsConfluenceTemplatePage ());
                                                     final PageTemplate aTemplateCandidate = m_aPageTemplateManager.getPageTemplate (lTemplateID);

                                                     if (aTemplateCandidate == null)
                                                     {
                                                         LOG.warn ("[COIS] Skipping model/class template mapping for class/model type: {} because template could not be found (or the object with that id is not a template) ",
                                                                  aMapping.getsClassModelType ());
                                                         return;
                                                     }

                                                     // add to map
                                                     aClassTemplateMap.put (aMapping.getsClassModelType (),
                                                                            aMapping.getsConfluenceTemplatePage ());
                                                 }
                                                 else
                                                 {
                                                     LOG.warn ("[COIS] Skipping model/class template mapping for class/model type: {} because template entry is: {}",
                                                               aMapping.getsClassModelType (),
                                                               aMapping.getsConfluenceTemplatePage ());
                                                 }
                                             });
        return aClassTemplateMap;
    }

    /**
     * Creates a community REST Entity Data request object and performst the REST request with authentication header.
     *
     * @param sLang
     * @param eProduct
     * @param aPublishingJob
     * @return
     */
    private JSONObject getObjectData (final String sLang, final EAdoProduct eProduct, final PublishingJob aPublishingJob)
    {
        // get all objects in query
        final Map <String, String[]> aParams = new HashMap <> ();
        // A range end of -1 is what this request uses to ask for the full result range.
        final String[] aRangeEndParam = { "-1" };
        aParams.put ("range-end", aRangeEndParam);

        // prepare header
        final Map <String, String> aHeaders = new HashMap <> ();
        aHeaders.put ("Accept", "application/json");
        aHeaders.put ("Accept-Language", sLang);

        // Create an empty body
        final String sBody = "";
        JSONObject aRepoJsonObject = new JSONObject ();

        // Send the rest request to community

        final String sPath = new StringBuilder ().append ("rest/2.0/repos/")
                                                 .append (aPublishingJob.getsRepoId ())
                                                 .append ("/search/saved-queries/")
                                                 .append (aPublishingJob.getsSavedQuery ())
                                                 .toString ();

        // Set type of request to plugin publish request
        aParams.put ("type-of-request", new String [] { "publish" });

        // The response is opened in try-with-resources, so it is closed on every path, including
        // the status error thrown below.
        try (final CloseableHttpResponse aHttpResponse = m_aRestClient.sendAndReceiveAuthenticatedRESTRequest (eProduct,
                                                                                                               ERequestMethod.GET,
                                                                                                               sPath,
                                                                                                               aParams,
                                                                                                               aHeaders,
                                                                                                               sBody,
                                                                                                               true))
        {
            final int nStatusCode = aHttpResponse.getStatusLine ().getStatusCode ();
            // Any status other than 200 is turned into a RESTRequestException, which the catch
            // below logs so the method returns the empty object.
            if (nStatusCode != 200)
            {
                throw new RESTRequestException (
                                                RESTRequestException.getErrorLog (ERequestMethod.GET,
                                                                                  sPath,
                                                                                  nStatusCode,
                                                                                  aHttpResponse.getStatusLine ()
                                                                                               .getReasonPhrase (),
                                                                                  eProduct),
                                                nStatusCode);
            }

            final HttpEntity aResponseEntity = aHttpResponse.getEntity ();
            final String sResponseText = EntityUtils.toString (aResponseEntity, StandardCharsets.UTF_8);
            // The body must be a JSON object; a JSON array or invalid text raises JSONException,
            // which also ends in the empty object.
            aRepoJsonObject = new JSONObject (sResponseText);

        }
        catch (IOException | RESTRequestException | JSONException e)
        {
            LOG.warn ("[COIS] Skipping job with id : {} for product {} because of Exception: {}",
                      aPublishingJob.getsPublishingJobId (),
                      eProduct,
                      e.getMessage ());
        }
        // Callers treat an empty object as a failed request and skip the job; ParseException is
        // not caught here and reaches processPublishingJobs.
        return aRepoJsonObject;
    }

    /**
     * Check if a space config is invalid or the given job is among the invalid jobs.
     *
     * @param aSpaceconfig
     * @param aSpace
     * @param aProduct
     * @param sJobId
     * @return
     */
    private boolean isSpaceConfigValid (final AdoPluginPublishingConfig aSpaceconfig,
                                        final Space aSpace,
                                        final EAdoProduct aProduct,
                                        final String sJobId)
    {
        // Returns false when the validator reports invalid fields, when the given job ID is among
        // the invalid jobs, or when validation itself throws; processProduct passes null,
        // publishJobs passes "all" or a specific job ID.
        try
        {
            // Check the config for every product, if it is valid
            final JSONObject aInvalidFields = m_aPublishingConfigValidator.validateProductConfig (aProduct,
                                                                                                  aSpaceconfig,
                                                                                                  aSpace.getKey ());

            final List <String> aInvalidJobsIds = m_aPublishingConfigValidator.getInvalidJobs (aInvalidFields);
            if (m_aPublishingConfigValidator.hasInvalidFields (aInvalidFields) || aInvalidJobsIds.contains (sJobId))
            {
                LOG.warn ("[COIS] Invalid configuration for product: {} in space {}, invalid fields are: {}",
                          aProduct,
                          aSpace.getKey (),
                          aInvalidFields);
                return false;
            }
        }
        catch (final Exception e)
        {
            LOG.warn ("[COIS] Skipping product: {} in space {} because of Exception: {}", aProduct, aSpace.getKey (), e.getMessage ());
            return false;
        }

        return true;
    }

    /**
     * check if a page exists with the same Id, and in the current space with the same title
     *
     * @param aPublishingJob
     * @param aSpace
     * @param aProduct
     * @return
     */
    private boolean isPublishingTargetValid (final PublishingJob aPublishingJob,
                                             final Space aSpace,
                                             final EAdoProduct aProduct)
    {
        // A missing or unparsable target becomes 0 and is looked up like any other ID.
        final long lPageID = getLongValueofString (aPublishingJob.getsPublishingTarget ());
        final Page aPublishingTarget = m_aPageManager.getPage (lPageID);
        if (aPublishingTarget == null)
        {
            LOG.warn ("[COIS] Skipping job with id : {} for product {} because PublishingTarget page could not be found (or the object with that id is not a page) ",
                     aPublishingJob.getsPublishingJobId (),
                     aProduct);
            return false;
        }

        // The target must also be found by its title in the current space, as the same page. A job
        // whose target page belongs to another space is therefore skipped.
        final Page aPublishingTargetInCurrentSpace = m_aPageManager.getPage (aSpace.getKey (), aPublishingTarget.getTitle ());
        // Both lookups must agree: for target "42" titled "Home", the page titled "Home" in this
        // space must itself have ID 42.
        if (aPublishingTargetInCurrentSpace == null || aPublishingTargetInCurrentSpace.getId () != lPageID)
        {
            LOG.warn ("[COIS] Skipping job with id : {} for product {} because PublishingTarget page could not be found (or the object with that id is not a page) ",
                     aPublishingJob.getsPublishingJobId (),
                     aProduct);
            return false;
        }
        return true;
    }

    /**
     * util function for parsing long values from strings
     *
     * @param sLongCandidate
     * @return
     */
    private long getLongValueofString (final String sLongCandidate)
    {
        // Returns 0 for any input that is not a base-10 long, including null, and logs the value;
        // callers look up ID 0 like any other.
        long lRetVal = 0;
        try
        {
            lRetVal = Long.parseLong (sLongCandidate, 10);
            return lRetVal;
        }
        catch (final Exception e)
        {
            LOG.warn ("[COIS] Could not parse string value as long: {}. {}", sLongCandidate, e.getMessage ());
            return lRetVal;
        }
    }

    /**
     * Get all templates in a specific space
     *
     * @return
     */
    public String getPageTemplatesInSpace (final String sSpaceKey)
    {
        // Returns the space's templates as a JSON array text of objects with string "id" and
        // "title"; with no templates the result is "[]".
        final Space aSpace = m_aSpaceManager.getSpace (sSpaceKey);
        final List <PageTemplate> aTemplates = m_aPageTemplateManager.getPageTemplates (aSpace);

        final List <JSONObject> aTemplatesJSON = new ArrayList <> ();

        aTemplates.stream ().forEach (aTemplate ->
                                     {
                                         final JSONObject aTemplateJSON = new JSONObject ();
                                         // The ID is written as a string, the same form the config
                                         // stores template IDs in.
                                         aTemplateJSON.put ("id", String.valueOf (aTemplate.getId ()));
                                         aTemplateJSON.put ("title", aTemplate.getTitle ());

                                         aTemplatesJSON.add (aTemplateJSON);
                                     });

        return aTemplatesJSON.toString ();
    }

    /**
     * Get all pages that were not created by publisher in a specific space
     *
     * @return
     */
    public String getNonGeneratedPagesInSpace (final String sSpaceKey)
    {
        // Lists pages without the Artefact ID property, i.e. pages not made by the publisher, as a
        // JSON array text of objects with string "id" and "title".
        final Space aSpace = m_aSpaceManager.getSpace (sSpaceKey);
        final List <Page> aPageList = m_aPageManager.getPages (aSpace, true);

        LOG.info ("[COIS] Looking for pages not created by publisher in space: {}", aSpace.getName ());

        final List <JSONObject> aPagesJSON = new ArrayList <> ();

        // Only current pages are listed, since getPages is asked for current pages only.
        aPageList.stream ().forEach (aPage ->
                                    {
                                        if (aPage.getEntity ().getProperties ().getStringProperty (STRING_PROPERTY_ARTEFACT_ID) == null)
                                        {

                                            final JSONObject aPageJSON = new JSONObject ();
                                            aPageJSON.put ("id", String.valueOf (aPage.getId ()));
                                            aPageJSON.put ("title", aPage.getTitle ());

                                            aPagesJSON.add (aPageJSON);
                                        }
                                    });

        return aPagesJSON.toString ();
    }

    /**
     * Public method for forecfully starting publishing from an external trigger, either singular job or all jobs.
     *
     * @param sSpaceKey
     * @param aProduct
     * @param sJobId
     * @param bDoRepublishing
     * @return
     */
    public String publishJobs (final String sSpaceKey,
                               final EAdoProduct aProduct,
                               final String sJobId,
                               final boolean bDoRepublishing)
    {
        // ensure that not more than one node process one space
        final ClusterLock lock = m_aClusterLockService.getLockForName (getSpaceLockName (sSpaceKey));
        // Uses the same lock name as scheduled runs, so a manual run on a space being published
        // returns MESSAGE_LOCKED immediately.
        if (lock.tryLock ())
        {
            try
            {
                LOG.info ("[COIS] Aquired lock for space: {}", sSpaceKey);
                // if jobId is specified (not all), then check if it exists
                if (!sJobId.equals ("all"))
                {
                    if (!doesJobExist (aProduct, sSpaceKey, sJobId))
                    {
                        return MESSAGE_MISSING;
                    }
                }
                final Space aSpace = m_aSpaceManager.getSpace (sSpaceKey);

                final AdoPluginPublishingConfig aSpaceconfig = m_aPublishingConfigManager.getProductConfig (aProduct, aSpace.getKey ());
                // The template map is built before the validity check below, so it is prepared
                // even when the run is then refused.
                final Map <String, String> aClassTemplateMap = prepareClassTemplateMap (aSpaceconfig);

                try
                {
                    // Check if the space config is valid and if ADOWeb is actually live.
                    if (isSpaceConfigValid (aSpaceconfig, aSpace, aProduct, sJobId) &&
                        m_aRestClient.isAdoWebAlive(aProduct, true))
                    {
                        final List <String> aPageArtefactIds = new ArrayList <> ();

                        // With a specific job ID the index holds only that job's pages, so
                        // processPageStatuses can archive or move only them; the artefact ID list
                        // still covers the whole space.
                        final HashMap <String, PageStatus> aPageIndex = createPageIndex (aSpace, sJobId, aPageArtefactIds);

                        processPublishingJobs (aSpace,
                                               aSpaceconfig,
                                               aProduct,
                                               aClassTemplateMap,
                                               sJobId,
                                               bDoRepublishing,
                                               aPageIndex,
                                               aPageArtefactIds);

                        // Must follow processPublishingJobs, as it acts on the statuses the jobs
                        // set.
                        processPageStatuses (aProduct, aSpaceconfig, aPageIndex);

                        LOG.info ("[COIS] Publishing task finished successfully");
                        return MESSAGE_SUCCESS;
                    }
                    else
                    {
                        LOG.warn ("[COIS] Skipping  product {} because of invalid space config or adoweb being not live: ", aProduct);
                        return MESSAGE_INVALID_CONFIG_OR_NOT_ALIVE;
                    }
                }
                catch (RESTAdoWebNotAliveException | RESTWhitelistViolationException | RESTRequestException e)
                {
                    LOG.warn ("[COIS] Skipping  product {} because of RESTAdoWebNotAliveException: {}", aProduct, e.getMessage ());
                    return MESSAGE_NOT_ALIVE;
                }
            }
            finally
            {
                lock.unlock ();
            }
        }
        else
        {
            LOG.warn ("[COIS] Could not acquire lock for space: {}. Process is probably running in another instance", sSpaceKey);
            return MESSAGE_LOCKED;
        }
    }

    /**
     * Delete pages generated by a job
     *
     * @param aProduct
     * @param sSpaceKey
     * @param sJobId
     * @return
     */
    public String deletePagesGeneratedByJob (final EAdoProduct aProduct,
                                             final String sSpaceKey,
                                             final String sJobId)
    {
        // ensure that not more than one node process one space
        final ClusterLock lock = m_aClusterLockService.getLockForName (getSpaceLockName (sSpaceKey));
        // Shares the space lock with publishing, so deletion cannot run while the space is being
        // published.
        if (lock.tryLock ())
        {
            try
            {
                LOG.info ("[COIS] Aquired lock for space: {}", sSpaceKey);
                // The job must still exist in the current config; pages left by a job already
                // removed from the config cannot be trashed through this method.
                if (!doesJobExist (aProduct, sSpaceKey, sJobId))
                {
                    return MESSAGE_MISSING;
                }

                final Space aSpace = m_aSpaceManager.getSpace (sSpaceKey);

                final List <Page> aPageList = m_aPageManager.getPages (aSpace, true);

                LOG.info ("[COIS] Looking for pages created by publisher in space: {} by job with id: {}", aSpace.getName (), sJobId);


                aPageList.stream ().forEach (aPage ->
                                            {
                                                // The null check comes first so pages without a
                                                // Publishing Job ID property are skipped before
                                                // equals is called.
                                                if (aPage.getEntity ()
                                                         .getProperties ()
                                                         .getStringProperty (STRING_PROPERTY_PUBLISHING_JOB_ID) != null &&
                                                    aPage.getEntity ()
                                                         .getProperties ()
                                                         .getStringProperty (STRING_PROPERTY_PUBLISHING_JOB_ID)
                                                         .equals (sJobId))
                                                {

                                                    LOG.info ("[COIS] Deleting (placing in trash) page with title: {} and id: {}",
                                                              aPage.getTitle (),
                                                              aPage.getId ());

                                                    // mark page in trash
                                                    m_aTransactionTemplate.execute (new TransactionCallback <Void> ()
                                                    {
                                                        @Override
                                                        public Void doInTransaction ()
                                                        {
                                                            m_aPageManager.trashPage (aPage,
                                                                                      DefaultDeleteContext.builder ()
                                                                                                          .suppressEvents (true)
                                                                                                          .suppressNotifications (true)
                                                                                                          .build ());
                                                            return null;
                                                        }
                                                    });

                                                }
                                            });

                LOG.info ("[COIS] Page deletion task finished successfully");
                // Success is returned even when no page belonged to the job.
                return MESSAGE_SUCCESS;
            }
            finally
            {
                lock.unlock ();
            }
        }
        else
        {
            LOG.warn ("[COIS] Could not acquire lock for space: {} Process is probably running in another instance", sSpaceKey);
            return MESSAGE_LOCKED;
        }
    }

    /**
     * small util funtion to test if a job exists in config
     *
     * @param aProduct
     * @param sSpaceKey
     * @param sJobId
     * @return
     */
    private boolean doesJobExist (final EAdoProduct aProduct, final String sSpaceKey, final String sJobId)
    {
        // Collects the IDs of every job in the product's current config for the space and tests
        // membership; a space key that does not resolve makes aSpace null and the key lookup
        // throws.
        final List <String> aPublishingJobIds = new ArrayList <> ();
        final Space aSpace = m_aSpaceManager.getSpace (sSpaceKey);
        final AdoPluginPublishingConfig aSpaceconfig = m_aPublishingConfigManager.getProductConfig (aProduct, aSpace.getKey ());

        final List <PublishingJob> aPublishingJobs = aSpaceconfig.getaPublishingJobList ();

        aPublishingJobs.stream ().forEach (aPublishingJob -> aPublishingJobIds.add (aPublishingJob.getsPublishingJobId ()));

        return aPublishingJobIds.contains (sJobId);
    }

}
