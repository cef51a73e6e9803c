/*
 * Renders a Confluence block macro for model search within one repository. It applies the same
 * gate sequence as the list macro: authorization, then license, then parameter validation, each
 * failing into a message block. Export output (PDF, Word, HTML export) gets a server-built HTML
 * table through ModelListSearchMacroExporter and ExportTemplate.vm. All other output types pass
 * the cleaned parameters to the product's AdoModelSearchMacro.vm. Exceptions after entry are
 * logged and replaced by a generic web-error block, and the product string chooses the template
 * folder and i18n keys.
 */
package com.welmenix.confluence.plugin.macros.modelSearch;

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
import com.welmenix.confluence.plugin.macros.ExportException;
import com.welmenix.confluence.plugin.macros.MacroParamsValidator;
import com.welmenix.confluence.plugin.macros.ModelListSearchMacroExporter;
import com.welmenix.confluence.plugin.macros.NotFoundException;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All fields are final services set once by the constructor. Per-render data lives only in locals
 * of execute.
 */
public class AdoModelSearchMacro implements Macro
{
    private final static Logger LOG = LoggerFactory.getLogger(AdoModelSearchMacro.class);
    
    /**
     * Each name serves as a macro parameter key and as a Velocity context key, so a change here
     * affects both.
     */
    private static final String PARAM_GROUP_IDS = "groupIDs"; //$NON-NLS-1$
	private static final String PARAM_TITLE = "title"; //$NON-NLS-1$
	private static final String PARAM_REPO_ID = "repoId"; //$NON-NLS-1$
	/**
	 * Key carrying the exporter's HTML into ExportTemplate.vm.
	 */
	private static final String HTML_TABLE = "tableHtml"; //$NON-NLS-1$
    
    /**
     * Needed only when exporting, as an exporter argument.
     */
    private final IRESTClient m_aRestClient;
    private final IAdoPluginConfigManager m_aConfigManager;
    /**
     * Gates rendering after authorization; its error message becomes the block body when the
     * license is invalid.
     */
    private final ILicenseManager licenseManager;
    private final LocaleManager m_aLocaleManager;
    private final I18nResolver i18n;
    private final SpacePermissionManager spacePermissionManager;
    
    public AdoModelSearchMacro(IRESTClient aRestClient, 
			    			   IAdoPluginConfigManager aConfigManager, 
			    			   ILicenseManager licenseManager, 
			    			   LocaleManager aLocaleManager, 
			    			   I18nResolver i18n,
			    			   SpacePermissionManager spacePermissionManager) 
    {
    	this.m_aRestClient = aRestClient;
        this.m_aConfigManager = aConfigManager;
        this.licenseManager = licenseManager;
        this.m_aLocaleManager = aLocaleManager;
        this.i18n = i18n;
        this.spacePermissionManager = spacePermissionManager;
    }
    
    /**
     * Every Exception raised inside is caught below and turned into an error block, so callers
     * receive HTML instead of a MacroExecutionException.
     */
    @Override
    public String execute(final Map<String, String> aParams, 
    					  final String aBody, 
    					  final ConversionContext aContext)
            throws MacroExecutionException 
    {
        try 
        {
        	
            final EAdoProduct eProduct = ProductLoader.getAdoProduct();
            final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
            final AdoPluginConfig aConfig = this.m_aConfigManager.getProductConfig(eProduct);
            // The user comes from the current thread's authenticated user, and the config is the
            // one for the loaded product. The unauthorized message takes precedence over license
            // errors.
            final boolean bValidUser = PermissionUtils.isAuthorized(spacePermissionManager, aConfig, aUser);
            
            if(!bValidUser)
                return AdoMessageBlock.getUnauthorizedMessage(eProduct, i18n);
           
            if(!licenseManager.hasValidLicense())
            	return AdoMessageBlock.createBlockMessage("error", "Invalid license", licenseManager.getErrorMessage());
            
			// Only repoId (as a UUID) and groupIDs (as a string) are validated; title is not
			// checked.
			Map<String, EParamType> aParamsToCheck = new HashMap<String, EParamType>();
            aParamsToCheck.put(PARAM_REPO_ID, EParamType.UUID);
            aParamsToCheck.put(PARAM_GROUP_IDS, EParamType.STRING);
            
            if(!MacroParamsValidator.validateMacroParams(aParams, aParamsToCheck))
            	return AdoMessageBlock.createBlockMessage("error", aContext.getProperty("macroName").toString(), 
            			 i18n.getText("com.welmenix.confluence.plugin.common.error.macroParamsInvalidMessageBody"));
            
            final String product = ProductLoader.getProduct();
            final String sRepoId = aParams.get(PARAM_REPO_ID);
            
            // A null repoId after validation still yields a warning block with fixed English text.
            if(sRepoId == null)
                return AdoMessageBlock.createBlockMessage("warning", "Missing repository ID for the macro", "Please edit the macro or contact your administrator!");
            
            String sGroupIDs = "";
            String sTitle = "";
		    
            // Blank or null group IDs and titles become "", while non-blank ones are kept as
            // given, surrounding spaces included.
            if (aParams.get(PARAM_GROUP_IDS) != null && !"".equals(aParams.get(PARAM_GROUP_IDS).trim()))
				sGroupIDs = aParams.get(PARAM_GROUP_IDS);
			
			if (aParams.get(PARAM_TITLE) != null && !"".equals(aParams.get(PARAM_TITLE).trim()))
				sTitle = aParams.get(PARAM_TITLE);
			
			final Map<String, Object> aContextMap = MacroUtils.defaultVelocityContext();
			
			// Pdf, word and html_export take the server-side table path; any other output type
			// uses the search template.
			if (aContext.getOutputType().equals("pdf")
					|| aContext.getOutputType()
							.equals("word")
					|| aContext.getOutputType().equals(
							"html_export")) 
			{
				// In case of PDF, HTML or Word generation
				// build the HTML table from ADO web service data
				// and put the HTML code insides the macro
				
            	ModelListSearchMacroExporter aModelListSearchMacroExporterInstance = 
            			new ModelListSearchMacroExporter(this.m_aRestClient,
            										this.m_aLocaleManager,
            										this.m_aConfigManager,
            										this.i18n);
            	
            	// A NotFoundException gives a warning and an ExportException an error, both titled
            	// with a product-specific key. For product "x" that key is
            	// com.welmenix.confluence.plugin.macro.model.search.x.name.
            	try 
            	{

					aContextMap.put(HTML_TABLE, aModelListSearchMacroExporterInstance.buildHtmlTable(sTitle,
																									  sGroupIDs, 
																									  sRepoId));
				} 
            	catch (NotFoundException e) 
            	{
					return AdoMessageBlock.createBlockMessage("warning", i18n.getText("com.welmenix.confluence.plugin.macro.model.search." + product + ".name"), i18n.getText("com.welmenix.confluence.plugin.macro.repositoryNotFound.message"));
				} 
            	catch (ExportException e) 
            	{
					return AdoMessageBlock.createBlockMessage("error", i18n.getText("com.welmenix.confluence.plugin.macro.model.search." + product + ".name"), i18n.getText("com.welmenix.confluence.plugin.error.default"));
				}
            	
				// For product "x" this is
				// com/welmenix/confluence/plugin/x/templates/ExportTemplate.vm.
				final String TEMPLATE = "com/welmenix/confluence/plugin/" + product + 
						"/templates/ExportTemplate.vm";
				
				return VelocityUtils.getRenderedTemplate(TEMPLATE, aContextMap);
			}
            
            // These four keys are the variables available to AdoModelSearchMacro.vm.
            aContextMap.put(PARAM_GROUP_IDS, sGroupIDs);
            aContextMap.put("productLabel", EAdoProduct.getProductUIName(eProduct));
            aContextMap.put(PARAM_TITLE, sTitle);
            aContextMap.put(PARAM_REPO_ID, sRepoId);
            
            final String TEMPLATE = "com/welmenix/confluence/plugin/" + product + 
    								"/templates/AdoModelSearchMacro.vm";
            
            return VelocityUtils.getRenderedTemplate(TEMPLATE, aContextMap);
        } 
        catch (ParseException aEx) 
        {
            LOG.error(aEx.getMessage(), aEx);
            
            return AdoMessageBlock.getAdoWebErrorBlockContent();
        } 
        catch (Exception aEx) 
        {
            LOG.error(aEx.getMessage(), aEx);
            
            return AdoMessageBlock.getAdoWebErrorBlockContent();
        }
    }
    
    @Override
    public BodyType getBodyType() 
    {
        // The macro takes no body, so aBody is unused.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() 
    {
        // The output is rendered as a standalone block.
        return OutputType.BLOCK;
    }
}
