/*
 * Renders a Confluence block macro that shows an image of a repository model, with two output
 * paths chosen by the conversion context's output type. First come the permission and license
 * checks and a type check of the repository ID, model ID, title flag and width. For PDF, Word or
 * HTML export, the image is written as a PNG into a per-user export download resource, and the
 * macro returns inline HTML with the model title and an img tag pointing at that resource. Any
 * other output type fills a Velocity context with string parameters, labels the containing page
 * with the product name, and renders a product-specific template.
 */
package com.welmenix.confluence.plugin.macros.modelImage;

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

import org.apache.http.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdoModelImageMacro implements Macro {

	private static final Logger				LOG								= LoggerFactory.getLogger (AdoModelImageMacro.class);
	private static final String				PARAM_MODEL_ID					= "modelId";
	private static final String				PARAM_REPO_ID					= "repoId";
	private static final String				PARAM_HEIGHT					= "height";
	private static final String				PARAM_WIDTH						= "width";
	private static final String				PARAM_SHOW_TITLE				= "showTitle";
	/**
	 * Kept as strings because the values go into the Velocity context unparsed.
	 */
	private static final String				DEFAULT_SHOW_TITLE				= "true";

	private static final String				PARAM_USE_LATEST_VERSION		= "useLatestVersion";
	private static final String				DEFAULT_USE_LATEST_VERSION		= "false";
	/**
	 * Used for width whenever no width is given, and always used for height, which is never read
	 * from the macro parameters.
	 */
	private static final String				HTML_VAL_AUTO					= "auto";

	private final IRESTClient				m_aRestClient;
	private final IAdoPluginConfigManager	m_aConfigManager;
	private final PageManager				pageManager;
	private final LabelManager				labelManager;
	private final LocaleManager				localeManager;
	private final ExportDownloadResourceManager exportDownloadResourceManager;
	private final ILicenseManager			licenseManager;
	private final I18nResolver				i18n;
	private final SpacePermissionManager spacePermissionManager;

	public AdoModelImageMacro (final IRESTClient aRestClient, 
			                   final IAdoPluginConfigManager aConfigManager, 
			                   final PageManager pageManager, 
			                   final LabelManager labelManager,
			                   final LocaleManager localeManager,
			                   final I18nResolver i18n,
			                   final ILicenseManager licenseManager,
			                   final SpacePermissionManager spacePermissionManager) {
		m_aRestClient = aRestClient;
		m_aConfigManager = aConfigManager;
		this.pageManager = pageManager;
		this.labelManager = labelManager;
		this.localeManager = localeManager;
		// Unlike the other dependencies, this one is fetched by bean name from the global
		// container when the macro is built, and then cast.
		exportDownloadResourceManager = (ExportDownloadResourceManager) ContainerManager.getComponent("exportDownloadResourceManager");
		this.i18n = i18n;
		this.licenseManager = licenseManager;
		this.spacePermissionManager = spacePermissionManager;
		
	}

	@Override
	public String execute (final Map<String, String> aParams, final String sBody, final ConversionContext aContext)
			throws MacroExecutionException {
		try {
			EAdoProduct eProduct = ProductLoader.getAdoProduct();
			ConfluenceUser aUser = AuthenticatedUserThreadLocal.get ();
			final AdoPluginConfig  aConfig = m_aConfigManager.getProductConfig (eProduct);	
					
			if (!PermissionUtils.isAuthorized (spacePermissionManager, aConfig, aUser)) {
				return AdoMessageBlock.getUnauthorizedMessage(eProduct, i18n);
			}
			
			if (!licenseManager.hasValidLicense()) {
				return AdoMessageBlock.createBlockMessage ("error", 
						"Invalid license", 
						licenseManager.getErrorMessage());
			}

			// Only these four parameters are type-checked; useLatestVersion and height are not in
			// the map, so their values reach the export calls and the template without a type
			// check.
			Map<String, EParamType> aParamsToCheck = new HashMap<>();
			aParamsToCheck.put(PARAM_REPO_ID, EParamType.UUID);
			aParamsToCheck.put(PARAM_MODEL_ID, EParamType.UUID);
			aParamsToCheck.put(PARAM_SHOW_TITLE, EParamType.BOOLEAN);
			aParamsToCheck.put(PARAM_WIDTH, EParamType.NUMBER);
			
			if(!MacroParamsValidator.validateMacroParams(aParams, aParamsToCheck)){
				// The block title is the context's "macroName" property, turned into a string.
				return AdoMessageBlock.createBlockMessage("error", aContext.getProperty("macroName").toString(), i18n.getText("com.welmenix.confluence.plugin.common.error.macroParamsInvalidMessageBody"));

			}
			// This product string goes into i18n keys and the template path below, so each product
			// needs its own keys and template directory.
			String product = ProductLoader.getProduct();
			String sModelId = aParams.get (PARAM_MODEL_ID); // could be null
			String sRepoId = aParams.get (PARAM_REPO_ID); // could be null
			// A missing or whitespace-only value keeps "false"; any other value is passed on
			// untrimmed, so " true " goes through with its spaces.
			String sUseLatestVersion = DEFAULT_USE_LATEST_VERSION;
			if (aParams.get (PARAM_USE_LATEST_VERSION) != null && !"".equals (aParams.get (PARAM_USE_LATEST_VERSION).trim ()))
				sUseLatestVersion = aParams.get (PARAM_USE_LATEST_VERSION);
			
			// The model ID is checked before the branch because both paths need it, while the
			// repository ID is only checked on the template path, so export calls may get a null
			// sRepoId.
			if (sModelId == null)
				return AdoMessageBlock.createBlockMessage ("warning",
				                                           "Missing model ID for the macro",
				                                           "Please edit the macro or contact your administrator!");

			//check if it is export case
			if (aContext.getOutputType().equals("pdf") || aContext.getOutputType().equals("word") || aContext.getOutputType().equals("html_export")){
				// The resource writer is keyed by the current user name, with the model ID plus
				// "_" as prefix and ".png" as suffix; its resource path later becomes the img src.
				String userName = Utils.getUserName();
				DownloadResourceWriter writer 	=
						exportDownloadResourceManager.getResourceWriter(userName, sModelId.concat("_"), ".png");
				// The stream is opened before the try so that the finally block closes it however
				// the export ends.
				OutputStream outputStream = writer.getStreamForWriting();
				try {
					// The title is fetched before the image is written, so a NotFoundException
					// from the title lookup means no image bytes are written.
					final String title = ExportUtils.getModelTitle (	m_aRestClient,
							  localeManager,
							  m_aConfigManager,
							  eProduct,
							  sRepoId,
							  sModelId,
							  sUseLatestVersion);
					
					ExportUtils.writeImage(m_aRestClient,
							  localeManager,
							  m_aConfigManager,
							  eProduct,
							  sRepoId,
							  sModelId,
							  null, // no view ID: image of the whole model
							  sUseLatestVersion,
							  outputStream);

					// The title is put in front of the image markup exactly as ExportUtils returns
					// it.
					return title + "<p><img class='confluence-embedded-image' src='" + writer.getResourcePath() +"'></p>";

				} catch (NotFoundException e) {
					// A missing model gives a warning block, while any other export failure gives
					// an error block with the default error text.
					return AdoMessageBlock.createBlockMessage("warning", i18n.getText("com.welmenix.confluence.plugin.macro.model.image."+product+".name"), i18n.getText("com.welmenix.confluence.plugin.macro.modelNotFound."+product+".message"));  
				} catch (ExportException e) {
					return AdoMessageBlock.createBlockMessage("error", i18n.getText("com.welmenix.confluence.plugin.macro.model.image."+product+".name"), i18n.getText("com.welmenix.confluence.plugin.error.default"));
				} finally{
					// If close throws, that IOException replaces the return value already computed
					// and is handled by the outer catch, which returns the generic error block.
					if (outputStream != null){
						outputStream.close();
					}
				}

			}


			String sWidth = HTML_VAL_AUTO;
			String sHeight = HTML_VAL_AUTO;
			String sShowTitle = DEFAULT_SHOW_TITLE;

			// Only the non-export path reaches this check. A missing ID shows a warning with an
			// edit hint instead of the template.
			if (sRepoId == null)
				return AdoMessageBlock.createBlockMessage ("warning",
				                                           "Missing repository ID for the macro",
				                                           "Please edit the macro or contact your administrator!");
			// A blank width falls back to "auto"; otherwise the raw value, already checked as a
			// number, is used untrimmed.
			if (aParams.get (PARAM_WIDTH) != null
					&& !"".equals (aParams.get (PARAM_WIDTH).trim ()))
				sWidth = aParams.get (PARAM_WIDTH);
			// Same rule as width: blank means the default "true", otherwise the raw checked value.
			if (aParams.get (PARAM_SHOW_TITLE) != null
					&& !"".equals (aParams.get (PARAM_SHOW_TITLE).trim ()))
				sShowTitle = aParams.get (PARAM_SHOW_TITLE);

			// now get the view representation of the model

			 final Map <String, Object> aContextMap = MacroUtils.defaultVelocityContext ();
			 // Every value put here is a string, including the flags, so the template compares
			 // text rather than booleans.
			 aContextMap.put (PARAM_MODEL_ID, sModelId);
			 aContextMap.put (PARAM_REPO_ID, sRepoId);
			 aContextMap.put (PARAM_SHOW_TITLE, sShowTitle);
			 aContextMap.put (PARAM_USE_LATEST_VERSION, sUseLatestVersion);
			 aContextMap.put (PARAM_WIDTH, sWidth);
			 aContextMap.put (PARAM_HEIGHT, HTML_VAL_AUTO);
			 // The template gets the product's UI name and servlet path extension, so one context
			 // shape serves every product.
			 aContextMap.put ("productLabel", EAdoProduct.getProductUIName (eProduct));
			 aContextMap.put ("productPath", EAdoProduct.getServletPathExt (eProduct));
				
			 // The entity ID is looked up as a page; for other content getPage gives null and no
			 // label is added.
			 long lPageId = aContext.getEntity().getId();
			 if (pageManager.getPage(lPageId)!=null) // adding label to pages only  
				 {LabelUtil.addLabel(eProduct.toString(), labelManager, pageManager.getPage(lPageId));
				 }
			  
			 // The template path includes the product string, for example a product string "x"
			 // resolves to the x/templates directory.
			 final String TEMPLATE = "com/welmenix/confluence/plugin/" + product + "/templates/AdoModelImageMacro.vm";
			  
			 return VelocityUtils.getRenderedTemplate (TEMPLATE, aContextMap);
			

		} catch (ParseException aEx) {		
			// HTTP parse failures are handled exactly like any other exception: they are logged
			// and the viewer sees the generic error block.
			LOG.error (aEx.getMessage (), aEx);
			return AdoMessageBlock.getAdoWebErrorBlockContent ();
		} catch (Exception aEx) {
			LOG.error (aEx.getMessage (), aEx);
			return AdoMessageBlock.getAdoWebErrorBlockContent ();
		}
	}

	@Override
	public BodyType getBodyType () {
		return Macro.BodyType.NONE;
	}

	@Override
	public OutputType getOutputType () {
		return Macro.OutputType.BLOCK;
	}

}
