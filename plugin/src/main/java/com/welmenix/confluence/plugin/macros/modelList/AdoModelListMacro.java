/*
 * Renders a Confluence block macro that lists models from one repository, but only after three
 * gates pass: user authorization, plugin license and parameter validity. A failed gate returns a
 * message block rather than throwing. Any exception raised later is logged and turned into a
 * generic web-error block. For PDF, Word and HTML export, ModelListSearchMacroExporter builds the
 * table HTML on the server and ExportTemplate.vm renders it. For any other output type the raw
 * parameters go into the product's AdoModelListMacro.vm instead. The product string from
 * ProductLoader picks both the template folder and the i18n keys.
 */
package com.welmenix.confluence.plugin.macros.modelList;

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
 * Holds only final injected services. Each execute call builds its own context map and exporter,
 * so renders share no mutable state inside this class.
 */
public class AdoModelListMacro implements Macro
{
    private final static Logger LOG = LoggerFactory.getLogger(AdoModelListMacro.class);
    
    /**
     * These names are used both as keys of the macro parameter map and as keys of the Velocity
     * context, so renaming one changes the parameter read and the template variable together.
     */
    private static final String PARAM_GROUP_IDS = "groupIDs"; //$NON-NLS-1$
	private static final String PARAM_TITLE = "title"; //$NON-NLS-1$
	private static final String PARAM_REPO_ID = "repoId"; //$NON-NLS-1$
	/**
	 * Context key under which the exporter's finished HTML table is handed to ExportTemplate.vm.
	 */
	private static final String HTML_TABLE = "tableHtml"; //$NON-NLS-1$
    
    /**
     * Used only on the export path, where it is passed on to the exporter.
     */
    private final IRESTClient m_aRestClient;
    private final IAdoPluginConfigManager m_aConfigManager;
    /**
     * Checked after authorization; its error message becomes the body of the invalid-license
     * block.
     */
    private final ILicenseManager licenseManager;
    private final LocaleManager m_aLocaleManager;
    private final I18nResolver i18n;
    
    private final SpacePermissionManager spacePermissionManager;
    
    public AdoModelListMacro(IRESTClient aRestClient, 
    						 IAdoPluginConfigManager aConfigManager, 
    						 ILicenseManager licenseManager, 
    						 LocaleManager aLocaleManager, 
    						 I18nResolver i18n,
    						 SpacePermissionManager spacePermissionManager) {
    	this.m_aRestClient = aRestClient;
        this.m_aConfigManager = aConfigManager;
        this.licenseManager = licenseManager;
        this.m_aLocaleManager = aLocaleManager;
        this.i18n = i18n;
        this.spacePermissionManager = spacePermissionManager;
    }
    
    /**
     * Returns either rendered HTML or a message block. No Exception escapes, because every failure
     * after entry is caught at the end of the method.
     */
    @SuppressWarnings({ "unchecked" })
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
            // Authorization comes before the license check, so an unauthorized user sees the
            // unauthorized message even when the license is also invalid.
            final boolean bValidUser = PermissionUtils.isAuthorized(spacePermissionManager, aConfig, aUser);
            if(!bValidUser)
                return AdoMessageBlock.getUnauthorizedMessage(eProduct, i18n);
           
            if(!licenseManager.hasValidLicense()) 
            	return AdoMessageBlock.createBlockMessage("error", "Invalid license", licenseManager.getErrorMessage());
            
			// repoId must validate as a UUID and groupIDs as a string. Title is not in this map,
			// so it is not validated here. The error block takes its title from the conversion
			// context's macro name.
			Map<String, EParamType> aParamsToCheck = new HashMap<String, EParamType>();
            aParamsToCheck.put(PARAM_REPO_ID, EParamType.UUID);
            aParamsToCheck.put(PARAM_GROUP_IDS, EParamType.STRING);
            
            if(!MacroParamsValidator.validateMacroParams(aParams, aParamsToCheck))
            	return AdoMessageBlock.createBlockMessage("error", aContext.getProperty("macroName").toString(), 
            			 i18n.getText("com.welmenix.confluence.plugin.common.error.macroParamsInvalidMessageBody"));
            
            final String product = ProductLoader.getProduct();
            final String sRepoId = aParams.get(PARAM_REPO_ID);
            
            // A null repository ID is still rejected here, with fixed English text rather than
            // i18n text.
            if(sRepoId == null)
                return AdoMessageBlock.createBlockMessage("warning", "Missing repository ID for the macro", "Please edit the macro or contact your administrator!");
            
            String sGroupIDs = "";
            String sTitle = "";
		    
            // Null or whitespace-only values collapse to an empty string, while other values are
            // kept untrimmed. For example, "   " becomes "" but " g1 " passes through as " g1 ".
            if (aParams.get(PARAM_GROUP_IDS) != null && 
            		!"".equals(aParams.get(PARAM_GROUP_IDS).trim())) {
				sGroupIDs = aParams.get(PARAM_GROUP_IDS);
			}
			
			if (aParams.get(PARAM_TITLE) != null && 
					!"".equals(aParams.get(PARAM_TITLE).trim())) {
				sTitle = aParams.get(PARAM_TITLE);
			}
			
			// Starts from Confluence's default Velocity context; each branch below adds its own
			// keys.
			final Map<String, Object> aContextMap = MacroUtils.defaultVelocityContext();
			
            // Only these three export types get server-built HTML. Every other output type falls
            // through to the parameter template below.
            if (aContext.getOutputType().equals("pdf")
            		|| aContext.getOutputType().equals("word")
            		|| aContext.getOutputType().equals("html_export")) {
				// In case of PDF, HTML or Word generation
				// build the HTML table from ADO web service data
				// and put the HTML code insides the macro
				
            	ModelListSearchMacroExporter aModelListSearchMacroExporterInstance = 
            			new ModelListSearchMacroExporter(this.m_aRestClient,
            										this.m_aLocaleManager,
            										this.m_aConfigManager,
            										this.i18n);
            	
            	try {

					aContextMap.put(HTML_TABLE, aModelListSearchMacroExporterInstance.buildHtmlTable(sTitle,
																									  sGroupIDs, 
																									  sRepoId));
				} catch (NotFoundException e) {
					// A missing repository gives a warning. The title key depends on the product:
					// for product "x" it is com.welmenix.confluence.plugin.macro.modellist.x.name.
					return AdoMessageBlock
							.createBlockMessage("warning",
												i18n.getText("com.welmenix.confluence.plugin.macro.modellist." + product + ".name"),
												i18n.getText("com.welmenix.confluence.plugin.macro.repositoryNotFound.message"));
				} catch (ExportException e) {
					// Any other export failure becomes an error block with the default error text;
					// the exception is not logged here.
					return AdoMessageBlock
							.createBlockMessage("error",
												i18n.getText("com.welmenix.confluence.plugin.macro.modellist." + product + ".name"),
												i18n.getText("com.welmenix.confluence.plugin.error.default"));
				}
            	
				// For product "x" this resolves to
				// com/welmenix/confluence/plugin/x/templates/ExportTemplate.vm.
				final String TEMPLATE = "com/welmenix/confluence/plugin/" + product + 
						"/templates/ExportTemplate.vm";
				
				
				return VelocityUtils.getRenderedTemplate(TEMPLATE, aContextMap);
			}
            
            // AdoModelListMacro.vm receives productLabel, groupIDs, title and repoId; groupIDs and
            // title are "" when unset.
            aContextMap.put("productLabel", EAdoProduct.getProductUIName(eProduct));
            
            aContextMap.put(PARAM_GROUP_IDS, sGroupIDs);
            aContextMap.put(PARAM_TITLE, sTitle);
            aContextMap.put(PARAM_REPO_ID, sRepoId);
            
            final String TEMPLATE = "com/welmenix/confluence/plugin/" + product + 
    								"/templates/AdoModelListMacro.vm";
            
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
        // With no body, execute ignores aBody.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() 
    {
        // The rendered HTML is placed as its own block rather than inline.
        return OutputType.BLOCK;
    }
}
