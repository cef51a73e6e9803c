/*
 * Renders a Confluence block macro that shows a table chosen by a repository ID and a query ID.
 * execute runs a fixed chain of gates: user authorization against the product config, license
 * validity, type validation of selected parameters, Metamodel API availability, the export output
 * type and the presence of both IDs. The first gate that fails returns its message block and ends
 * the call. When all gates pass, the parameters and the normalized sorting and grouping columns
 * are copied into a Velocity context and rendered from a product-specific template. Any exception
 * is logged and turned into a generic error block, so execute returns markup instead of throwing.
 */
package com.welmenix.confluence.plugin.macros.table;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.PermissionUtils;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;
import com.welmenix.confluence.plugin.license.ILicenseManager;
import com.welmenix.confluence.plugin.macros.AdoMessageBlock;
import com.welmenix.confluence.plugin.macros.EParamType;
import com.welmenix.confluence.plugin.macros.MacroParamsValidator;
import com.welmenix.confluence.plugin.macros.Utils;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class holds only injected services and constant keys, all final, so one instance keeps no
 * per-render state between execute calls.
 */
public class AdoTableMacro implements Macro
{
    private static final Logger            LOG                     = LoggerFactory.getLogger (AdoTableMacro.class);

    // Macro parameters
    private static final String            PARAM_REPO_ID           = "repoId";
    /**
     * Each key is both the macro parameter name read from aParams and the Velocity variable name.
     * Renaming a constant therefore changes the stored macro attribute and the template variable
     * together.
     */
    private static final String            PARAM_QUERY_ID          = "queryId";
    private static final String            PARAM_LANG_ID           = "langId";
    private static final String            PARAM_SHOW_NAME         = "showName";
    private static final String            PARAM_SHOW_DESCRIPTION  = "showDescription";
    private static final String            PARAM_ENABLE_PAGINATION = "enablePagination";
    private static final String            PARAM_CUSTOM_COLUMNS    = "customColumns";
    private static final String            PARAM_COLUMNS           = "columns";
    private static final String            PARAM_SORTING_COLUMN    = "sortingColumn";
    private static final String            PARAM_GROUPING_COLUMN   = "groupingColumn";
    private static final String            PARAM_MACRO_ID          = "macroId";
    private static final String            PARAM_PRODUCT           = "product";

    // Services
    private final IRESTClient              m_aRestClient;
    private final IAdoPluginConfigManager  m_aConfigManager;
    private final LocaleManager localeManager;
    private final I18nResolver             i18n;
    private final ILicenseManager licenseManager;
    private final SpacePermissionManager spacePermissionManager;

    /**
     * Ado Table macro constructor.
     *
     * @param aConfigManager
     *            configuration manager object
     */
    public AdoTableMacro(final IRESTClient aRestClient, final IAdoPluginConfigManager aConfigManager,
            final LocaleManager localeManager, final I18nResolver i18n, final ILicenseManager licenseManager,
            final SpacePermissionManager spacePermissionManager)
    {
        // Collaborators are stored as given, with no null checks. A missing service shows up only
        // inside execute, where the resulting NullPointerException is caught and rendered as the
        // generic error block.
        this.m_aRestClient = aRestClient;
        this.m_aConfigManager = aConfigManager;
        this.localeManager = localeManager;
        this.i18n = i18n;
        this.licenseManager = licenseManager;
        this.spacePermissionManager = spacePermissionManager;
    }

    @Override
    public String execute (final Map<String, String> aParams, final String aBody, final ConversionContext aContext)
            throws MacroExecutionException
    {
        try
        {
            // Product, user and config are resolved on every call. The user is null for anonymous
            // viewers, and PermissionUtils alone decides how that case is handled.
            final EAdoProduct eProduct = ProductLoader.getAdoProduct ();
            final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get ();
            final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig (eProduct);
            if (!PermissionUtils.isAuthorized (spacePermissionManager, aConfig, aUser))
            {
                // user is not authorized
                return AdoMessageBlock.getUnauthorizedMessage (eProduct, i18n);
            }

            // The license check comes after authorization, so an unauthorized user sees the
            // unauthorized message even when the license is also invalid.
            if (!licenseManager.hasValidLicense ())
            {
                final String errorMessage = AdoMessageBlock.createBlockMessage ("error", "Invalid license",
                        licenseManager.getErrorMessage ());
                return errorMessage;
            }

            // check if macro params are consistent
            final Map<String, EParamType> aParamsToCheck = new HashMap<>();

            // Only these six parameters are type-checked. showName, showDescription,
            // enablePagination, the sorting and grouping columns and macroId reach the template
            // without validation here.
            aParamsToCheck.put (PARAM_REPO_ID, EParamType.UUID);
            aParamsToCheck.put (PARAM_QUERY_ID, EParamType.UUID);
            aParamsToCheck.put (PARAM_LANG_ID, EParamType.STRING);
            aParamsToCheck.put (PARAM_PRODUCT, EParamType.STRING);
            aParamsToCheck.put (PARAM_CUSTOM_COLUMNS, EParamType.BOOLEAN);
            aParamsToCheck.put (PARAM_COLUMNS, EParamType.ARRAY);

            // The error title is taken from the macroName context property. If that property is
            // absent, toString throws and the catch-all returns the generic error block instead.
            if (!MacroParamsValidator.validateMacroParams (aParams, aParamsToCheck))
            {
                return AdoMessageBlock.createBlockMessage ("error",
                        aContext.getProperty ("macroName").toString (),
                        i18n.getText ("com.welmenix.confluence.plugin.common.error.macroParamsInvalidMessageBody"));
            }

            // check availability of the Meta model API
            String product = ProductLoader.getProduct ();
            // The Metamodel API is probed before the output-type check, so exports also make this
            // call and receive the warning when it fails.
            final boolean isMMAPIAvailable = Utils.checkMetamodelAPI (m_aRestClient,
                    m_aConfigManager, localeManager, eProduct);
            if (!isMMAPIAvailable)
            {
                // The i18n texts carry _MACRO_ and _PRODUCT_ placeholders, filled by plain string
                // replacement. The body and body2 texts are joined with one space.
                return AdoMessageBlock.createBlockMessage ("warning",
                        i18n.getText ("com.welmenix.confluence.plugin.common.error.noMetamodelApi.title")
                                .replace ("_MACRO_", aContext.getProperty ("macroName").toString ()),
                        i18n.getText ("com.welmenix.confluence.plugin.common.error.noMetamodelApi.body")
                                .replace ("_MACRO_", aContext.getProperty ("macroName").toString ())
                                .replace ("_PRODUCT_", EAdoProduct.getProductUIName (eProduct)) + " " +
                                i18n.getText (
                                        "com.welmenix.confluence.plugin.common.error.noMetamodelApi.body2"));
            }
            // Don't display anything for printing and export types
            if (aContext.getOutputType ().equals ("pdf") || aContext.getOutputType ().equals ("word")
                    || aContext.getOutputType ().equals ("html_export"))
            {
                // PDF, Word and HTML exports render as an empty string, so the table appears only
                // in the live page view.
                return "";
            }

            // Get macro parameters
            final String sRepoId = aParams.get (AdoTableMacro.PARAM_REPO_ID);
            // Missing IDs give warnings with fixed English text rather than i18n lookups.
            if (sRepoId == null)
            {
                return AdoMessageBlock.createBlockMessage ("warning",
                        "Missing repository ID for the macro",
                        "Please edit the macro or contact your administrator!");
            }

            final String sQueryId = aParams.get (AdoTableMacro.PARAM_QUERY_ID);
            if (sQueryId == null)
            {
                return AdoMessageBlock.createBlockMessage ("warning",
                        "Missing query ID for the macro",
                        "Please edit the macro or contact your administrator!");
            }

            String sortingColumn = null;
            // A blank sorting column is normalized to null so the template sees a single "no sort"
            // value. For example, "  " becomes null, while " name " is kept untrimmed. The
            // grouping column below follows the same rule.
            if (aParams.containsKey (AdoTableMacro.PARAM_SORTING_COLUMN)
                    && aParams.get (AdoTableMacro.PARAM_SORTING_COLUMN) != null
                    && !"".equals (aParams.get (AdoTableMacro.PARAM_SORTING_COLUMN).trim ()))
            {
                sortingColumn = aParams.get (AdoTableMacro.PARAM_SORTING_COLUMN);
            }

            String groupingColumn = null;
            if (aParams.containsKey (AdoTableMacro.PARAM_GROUPING_COLUMN)
                    && aParams.get (AdoTableMacro.PARAM_GROUPING_COLUMN) != null
                    && !"".equals (aParams.get (AdoTableMacro.PARAM_GROUPING_COLUMN).trim ()))
            {
                groupingColumn = aParams.get (AdoTableMacro.PARAM_GROUPING_COLUMN);
            }

            // Starts from Confluence's default Velocity context. Parameters missing from aParams
            // are put in under their key with a null value.
            final Map <String, Object> aContextMap = MacroUtils.defaultVelocityContext ();
            aContextMap.put (PARAM_REPO_ID, sRepoId);
            aContextMap.put (PARAM_QUERY_ID, sQueryId);
            aContextMap.put (PARAM_LANG_ID, aParams.get (PARAM_LANG_ID));
            aContextMap.put (PARAM_SHOW_NAME, aParams.get (PARAM_SHOW_NAME));
            aContextMap.put (PARAM_ENABLE_PAGINATION, aParams.get (PARAM_ENABLE_PAGINATION));
            aContextMap.put (PARAM_SHOW_DESCRIPTION, aParams.get (PARAM_SHOW_DESCRIPTION));
            aContextMap.put (PARAM_CUSTOM_COLUMNS, aParams.get (PARAM_CUSTOM_COLUMNS));
            aContextMap.put (PARAM_COLUMNS, aParams.get (PARAM_COLUMNS));
            aContextMap.put (PARAM_SORTING_COLUMN, sortingColumn);
            aContextMap.put (PARAM_GROUPING_COLUMN, groupingColumn);
            aContextMap.put (PARAM_MACRO_ID, aParams.get (PARAM_MACRO_ID));
            aContextMap.put ("productLabel", EAdoProduct.getProductUIName (eProduct));

            // The template path embeds the product string, so product "x" loads
            // com/welmenix/confluence/plugin/x/templates/AdoTableMacro.vm and each product needs
            // its own template.
            final String TEMPLATE = "com/welmenix/confluence/plugin/" + product + "/templates/AdoTableMacro.vm";
            return VelocityUtils.getRenderedTemplate (TEMPLATE, aContextMap);
        }
        catch (final Exception aEx)
        {
            // Logs the message with its stack trace and returns the generic error block rather
            // than throwing MacroExecutionException.
            AdoTableMacro.LOG.error (aEx.getMessage (), aEx);
            return AdoMessageBlock.getAdoWebErrorBlockContent ();
        }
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
        // Block output, so the rendered table stands as its own block element rather than inline
        // text.
        return OutputType.BLOCK;
    }
}
