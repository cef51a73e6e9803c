/*
 * Renders a Confluence block macro that embeds a model's workbench view, identified by repository,
 * model and type IDs. execute first checks authorization, license, parameter types, Metamodel API
 * availability and a REST version of at least 2.1, returning a message block at the first failure.
 * It then splits on output type. For PDF, Word and HTML export it writes a PNG of the view into an
 * export download resource and returns HTML that references it. For the page view it applies
 * defaults for size, title and SVG layout, labels the containing page with the product and renders
 * a product-specific Velocity template. A ParseException whose message is "deleted" becomes a
 * model-deleted notice; any other failure is logged and replaced by the generic error block.
 */
package com.welmenix.confluence.plugin.macros.workbench;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.ExportDownloadResourceManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.LabelUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.PermissionUtils;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;
import com.welmenix.confluence.plugin.license.ILicenseManager;
import com.welmenix.confluence.plugin.macros.AdoMessageBlock;
import com.welmenix.confluence.plugin.macros.EParamType;
import com.welmenix.confluence.plugin.macros.ExportException;
import com.welmenix.confluence.plugin.macros.ExportUtils;
import com.welmenix.confluence.plugin.macros.MacroParamsValidator;
import com.welmenix.confluence.plugin.macros.NotFoundException;
import com.welmenix.confluence.plugin.macros.Utils;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ado Workbench macro
 */
public class AdoWorkbenchMacro implements Macro
{
    private static final Logger            LOG                       = LoggerFactory.getLogger (AdoWorkbenchMacro.class);

    // Macro parameters
    private static final String            PARAM_TYPE_ID             = "typeId";
    /**
     * Each key serves both as the macro parameter name read from aParams and as the Velocity
     * variable name the template sees.
     */
    private static final String            PARAM_MODEL_ID            = "modelId";
    private static final String            PARAM_REPO_ID             = "repoId";
    private static final String            PARAM_HEIGHT              = "height";
    private static final String            PARAM_WIDTH               = "width";
    private static final String            PARAM_SHOW_TITLE          = "showTitle";
    /**
     * liveSwitchId is never read from aParams. execute generates a fresh value on every render and
     * uses this name only as the context key.
     */
    private static final String            PARAM_LIVE_SWITCH_ID      = "liveSwitchId";

    // Default values
    private static final String            DEFAULT_WIDTH             = "800";
    /**
     * The defaults are strings because they go straight into the Velocity context. Width, height
     * and showTitle fall back to them when the parameter is null or blank.
     */
    private static final String            DEFAULT_HEIGHT            = "500";
    private static final String            DEFAULT_SHOW_TITLE        = "true";

    // CUSTOM SVG
    private static final String            PARAM_CUSTOM_LAYOUT_SVG   = "useCustomLayoutSVG";
    /**
     * This default applies only when the parameter is absent. An empty or blank useCustomLayoutSVG
     * value is passed through as given, unlike the three defaults above.
     */
    private static final String            DEFAULT_CUSTOM_LAYOUT_SVG = "true";

    // Services
    private final IRESTClient              m_aRestClient;
    private final IAdoPluginConfigManager  m_aConfigManager;
    /**
     * pageManager and labelManager are not final because the public setters below can replace them
     * after construction.
     */
    private PageManager pageManager;
    private LabelManager labelManager;
    private final LocaleManager localeManager;
    private final ExportDownloadResourceManager exportDownloadResourceManager;
    private final I18nResolver i18n;
    private final ILicenseManager licenseManager;
    private final SpacePermissionManager spacePermissionManager;

    /**
     * Ado Workbench macro constructor.
     *
     * @param aConfigManager
     *            configuration manager object
     */
    public AdoWorkbenchMacro(final IRESTClient aRestClient, final IAdoPluginConfigManager aConfigManager,
            final PageManager pageManager, final LabelManager labelManager, final LocaleManager localeManager,
            final I18nResolver i18n, final ILicenseManager licenseManager,
            final SpacePermissionManager spacePermissionManager)
    {
        this.m_aRestClient = aRestClient;
        this.m_aConfigManager = aConfigManager;
        this.pageManager = pageManager;
        this.labelManager = labelManager;
        this.localeManager = localeManager;
        // The export resource manager is looked up from ContainerManager rather than injected. The
        // lookup runs once, when the macro is built, and its result serves every later export.
        this.exportDownloadResourceManager = (ExportDownloadResourceManager) ContainerManager
                .getComponent ("exportDownloadResourceManager");
        this.i18n = i18n;
        this.licenseManager = licenseManager;
        this.spacePermissionManager = spacePermissionManager;
    }

    @SuppressWarnings("null")
    @Override
    public String execute (final Map<String, String> aParams, final String aBody, final ConversionContext aContext)
            throws MacroExecutionException
    {
        try
        {
            final EAdoProduct eProduct = ProductLoader.getAdoProduct ();
            final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get ();
            final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig (eProduct);
            if (!PermissionUtils.isAuthorized (spacePermissionManager, aConfig, aUser))
            {
                // user is not authorized
                return AdoMessageBlock.getUnauthorizedMessage (eProduct, i18n);
            }

            if (!licenseManager.hasValidLicense ())
            {
                final String errorMessage = AdoMessageBlock.createBlockMessage ("error", "Invalid license",
                        licenseManager.getErrorMessage ());
                return errorMessage;
            }

            // check if macro params are consistent
            final Map<String, EParamType> aParamsToCheck = new HashMap<>();

            // IDs must pass as UUIDs, showTitle as a boolean, and width and height as numbers.
            // useCustomLayoutSVG is not checked.
            aParamsToCheck.put (PARAM_REPO_ID, EParamType.UUID);
            aParamsToCheck.put (PARAM_MODEL_ID, EParamType.UUID);
            aParamsToCheck.put (PARAM_TYPE_ID, EParamType.UUID);

            aParamsToCheck.put (PARAM_SHOW_TITLE, EParamType.BOOLEAN);

            aParamsToCheck.put (PARAM_HEIGHT, EParamType.NUMBER);
            aParamsToCheck.put (PARAM_WIDTH, EParamType.NUMBER);

            if (!MacroParamsValidator.validateMacroParams (aParams, aParamsToCheck))
            {
                return AdoMessageBlock.createBlockMessage ("error",
                        aContext.getProperty ("macroName").toString (),
                        i18n.getText ("com.welmenix.confluence.plugin.common.error.macroParamsInvalidMessageBody"));
            }

            // The product string builds both the template path and the i18n keys of the export
            // messages. For product "x" the title key is
            // com.welmenix.confluence.plugin.macro.x.workbench.name.
            String product = ProductLoader.getProduct ();
            // The IDs are read before the service checks. Only modelId is null-checked for both
            // branches. repoId is checked only on the page-view path and typeId is never checked,
            // so either may reach the export calls as null.
            final String sModelId = aParams.get (AdoWorkbenchMacro.PARAM_MODEL_ID);
            final String sRepoId = aParams.get (AdoWorkbenchMacro.PARAM_REPO_ID);
            final String sTypeId = aParams.get (AdoWorkbenchMacro.PARAM_TYPE_ID);
            // check availability of the Meta model API
            final boolean isMMAPIAvailable = Utils.checkMetamodelAPI (m_aRestClient,
                    m_aConfigManager, localeManager, eProduct);
            if (!isMMAPIAvailable)
            {
                return AdoMessageBlock.createBlockMessage ("warning",
                        i18n.getText ("com.welmenix.confluence.plugin.common.error.noMetamodelApi.title")
                                .replace ("_MACRO_", aContext.getProperty ("macroName").toString ()),
                        i18n.getText ("com.welmenix.confluence.plugin.common.error.noMetamodelApi.body")
                                .replace ("_MACRO_", aContext.getProperty ("macroName").toString ())
                                .replace ("_PRODUCT_", EAdoProduct.getProductUIName (eProduct)) + " " +
                                i18n.getText (
                                        "com.welmenix.confluence.plugin.common.error.noMetamodelApi.body2"));
            }
            // check REST requires 2.1 or above
            boolean bRESTAvailable = Utils.checkRESTVersion (m_aRestClient, eProduct,
                    m_aConfigManager, "2.1");
            // checkRESTVersion gets the minimum version string "2.1". On failure the norestversion
            // warning is returned with only its _PRODUCT_ placeholder filled.
            if (!bRESTAvailable)
            {
                return AdoMessageBlock.createBlockMessage ("warning",
                        i18n.getText ("com.welmenix.confluence.plugin.macro.norestversion.title"),
                        i18n.getText ("com.welmenix.confluence.plugin.macro.norestversion.message")
                                .replace ("_PRODUCT_", EAdoProduct.getProductUIName (eProduct)));
            }

            // The model ID is checked before the export branch because the export file prefix is
            // built from it with concat, which would throw on null.
            if (sModelId == null)
            {
                return AdoMessageBlock.createBlockMessage ("warning",
                        "Missing model ID for the macro",
                        "Please edit the macro or contact your administrator!");
            }

            // For PDF, Word and HTML export, the interactive view is replaced by a static PNG plus
            // the model and view titles.
            if (aContext.getOutputType ().equals ("pdf") || aContext.getOutputType ().equals ("word")
                    || aContext.getOutputType ().equals ("html_export"))
            {
                final ConfluenceUser user = AuthenticatedUserThreadLocal.get ();
                final String userName = user == null ? "" : user.getName ();
                // The resource name starts with the model ID plus an underscore and ends in .png;
                // for example, model ID m1 gives prefix m1_. getResourcePath later supplies the
                // src of the img tag.
                final DownloadResourceWriter writer = exportDownloadResourceManager.getResourceWriter (userName,
                        sModelId.concat ("_"), ".png");
                // The stream is opened before any REST call. The finally block closes it on every
                // exit from the inner try, including the early return for a missing view.
                final OutputStream outputStream = writer.getStreamForWriting ();
                try
                {
                    // Retrieve model and view titles
                    final Map<String, String> header = ExportUtils.getViewTitle (m_aRestClient, localeManager, eProduct,
                            sRepoId,
                            sModelId, sTypeId);
                    // When the view title is missing, the model title is still emitted, followed
                    // by a warning, and no image is written. Header values are concatenated
                    // directly into the result.
                    if (!header.containsKey ("view_name"))
                    {
                        return header.get ("model_name") + AdoMessageBlock.createBlockMessage ("warning",
                                i18n.getText ("com.welmenix.confluence.plugin.macro.model.workbench.no.view.title"),
                                i18n.getText ("com.welmenix.confluence.plugin.macro.model.workbench.no.view.body"));
                    }
                    ExportUtils.writeImage (m_aRestClient, localeManager, null, eProduct, sRepoId, sModelId, sTypeId,
                            null, outputStream);
                    // The result is the model title, then the view title, then a paragraph with an
                    // embedded image whose src is the export resource path.
                    return header.get ("model_name") + header.get ("view_name") +
                            "<p><img class='confluence-embedded-image' src='" +
                            writer.getResourcePath () + "'></p>";
                }
                catch (final NotFoundException e)
                {
                    // The message keys embed the product string; for example, product x looks up
                    // com.welmenix.confluence.plugin.macro.modelNotFound.x.message for the warning
                    // body.
                    return AdoMessageBlock.createBlockMessage ("warning",
                            i18n.getText ("com.welmenix.confluence.plugin.macro." + product + ".workbench.name"),
                            i18n.getText (
                                    "com.welmenix.confluence.plugin.macro.modelNotFound." + product + ".message"));
                }
                catch (final ExportException e)
                {
                    // Export failures get an error block with the product workbench title and the
                    // default error text. The exception detail is not logged.
                    return AdoMessageBlock.createBlockMessage ("error",
                            i18n.getText ("com.welmenix.confluence.plugin.macro." + product + ".workbench.name"),
                            i18n.getText ("com.welmenix.confluence.plugin.error.default"));
                }
                finally
                {
                    // A failure in close propagates out of the finally block, replaces any pending
                    // return, and ends in the outer catch-all.
                    if (outputStream != null)
                    {
                        outputStream.close ();
                    }
                }
            }

            // Get macro parameters
            String sWidth = AdoWorkbenchMacro.DEFAULT_WIDTH;
            String sHeight = AdoWorkbenchMacro.DEFAULT_HEIGHT;
            String sShowTitle = AdoWorkbenchMacro.DEFAULT_SHOW_TITLE;
            String sCustomLayoutSVG = AdoWorkbenchMacro.DEFAULT_CUSTOM_LAYOUT_SVG;
            // The repository null check comes after the export branch, so it applies only to the
            // normal page view.
            if (sRepoId == null)
            {
                return AdoMessageBlock.createBlockMessage ("warning",
                        "Missing repository ID for the macro",
                        "Please edit the macro or contact your administrator!");
            }
            // Width, height and showTitle take the parameter only when it is non-blank. A
            // non-blank value is passed on as given, without trimming.
            if (aParams.get (AdoWorkbenchMacro.PARAM_WIDTH) != null &&
                    !"".equals (aParams.get (AdoWorkbenchMacro.PARAM_WIDTH).trim ()))
            {
                sWidth = aParams.get (AdoWorkbenchMacro.PARAM_WIDTH);
            }
            if (aParams.get (AdoWorkbenchMacro.PARAM_HEIGHT) != null &&
                    !"".equals (aParams.get (AdoWorkbenchMacro.PARAM_HEIGHT).trim ()))
            {
                sHeight = aParams.get (AdoWorkbenchMacro.PARAM_HEIGHT);
            }
            if (aParams.get (AdoWorkbenchMacro.PARAM_SHOW_TITLE) != null &&
                    !"".equals (aParams.get (AdoWorkbenchMacro.PARAM_SHOW_TITLE).trim ()))
            {
                sShowTitle = aParams.get (AdoWorkbenchMacro.PARAM_SHOW_TITLE);
            }
            if (aParams.get (AdoWorkbenchMacro.PARAM_CUSTOM_LAYOUT_SVG) == null)
            {
                sCustomLayoutSVG = DEFAULT_CUSTOM_LAYOUT_SVG;
            }
            else
            {
                sCustomLayoutSVG = aParams.get (AdoWorkbenchMacro.PARAM_CUSTOM_LAYOUT_SVG);
            }

            // A random "live-switch-" plus UUID ID is made on every render, so two workbench
            // macros on one page get distinct IDs, and the value changes on each view.
            final String sLiveSwitchID = "live-switch-" + UUID.randomUUID ().toString ();
            final Map <String, Object> aContextMap = MacroUtils.defaultVelocityContext ();
            aContextMap.put (PARAM_MODEL_ID, sModelId);
            aContextMap.put (PARAM_REPO_ID, sRepoId);
            aContextMap.put (PARAM_SHOW_TITLE, sShowTitle);
            aContextMap.put (PARAM_CUSTOM_LAYOUT_SVG, sCustomLayoutSVG);
            aContextMap.put (PARAM_WIDTH, sWidth);
            aContextMap.put (PARAM_HEIGHT, sHeight);
            aContextMap.put ("productLabel", EAdoProduct.getProductUIName (eProduct));
            aContextMap.put ("productPath", EAdoProduct.getServletPathExt (eProduct));
            aContextMap.put (PARAM_TYPE_ID, sTypeId);
            aContextMap.put (PARAM_LIVE_SWITCH_ID, sLiveSwitchID);

            // Add the product label to the page
            final long lPageId = aContext.getEntity ().getId ();
            // On every render, the page is labelled with the product enum's string form, but only
            // when the entity ID resolves to a page. A null entity makes getId throw, which the
            // catch-all turns into the generic error block.
            if (pageManager.getPage (lPageId) != null)
            {
                LabelUtil.addLabel (eProduct.toString (), labelManager, pageManager.getPage (lPageId));
            }
            // The template path embeds the product string, so each product needs its own
            // AdoWorkbenchMacro.vm under its templates folder.
            final String TEMPLATE = "com/welmenix/confluence/plugin/" + product + "/templates/AdoWorkbenchMacro.vm";
            return VelocityUtils.getRenderedTemplate (TEMPLATE, aContextMap);
        }
        catch (final ParseException aEx)
        {
            // This is the Apache HTTP ParseException. A message of exactly "deleted" is treated as
            // a removed model and answered without logging.
            if ("deleted".equals (aEx.getMessage ())) {
                return AdoMessageBlock.createBlockMessage ("The model has been deleted",
                        "The model is no longer available, please edit the macro or contact your administrator!");
            }else{
                AdoWorkbenchMacro.LOG.error (aEx.getMessage (), aEx);
                return AdoMessageBlock.getAdoWebErrorBlockContent ();
            }
        }
        catch (final Exception aEx)
        {
            // Logs with the stack trace and returns the generic error block rather than throwing
            // MacroExecutionException.
            AdoWorkbenchMacro.LOG.error (aEx.getMessage (), aEx);
            return AdoMessageBlock.getAdoWebErrorBlockContent ();
        }
    }

    public void setPageManager (final PageManager pageManager)
    {
        this.pageManager = pageManager;
    }

    /**
     * This overload of setPageManager takes a LabelManager and replaces labelManager; Java chooses
     * it over the other overload by argument type.
     */
    public void setPageManager (final LabelManager labelManager)
    {
        this.labelManager = labelManager;
    }

    @Override
    public BodyType getBodyType ()
    {
        // No body: the macro is configured only through parameters, and execute ignores aBody.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType ()
    {
        // Block output, so the workbench or its export image stands as its own block element.
        return OutputType.BLOCK;
    }
}
