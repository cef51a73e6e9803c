/*
 * Renders a Confluence macro that shows an ADO model. It checks the user's authorization, the
 * license and the parameter formats in that order. For pdf, word and html_export output it writes
 * the model as a PNG into an export download resource; otherwise it fills a Velocity context and
 * renders a viewer template chosen by the server's REST version. Every anticipated failure is
 * returned as an HTML message block instead of being thrown, and any other exception is logged and
 * replaced by a generic error block. Rendering outside export also labels the containing page with
 * the product name.
 */
package com.welmenix.confluence.plugin.macros.modelViewer;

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

/**
 * ADO Model Viewer macro implementation
 *
 */
public class AdoModelViewerMacro implements Macro {

	private static final Logger LOG = LoggerFactory.getLogger(AdoModelViewerMacro.class);

	private PageManager pageManager;
	private LabelManager labelManager;
	final private LocaleManager localeManager;
	final private ExportDownloadResourceManager exportDownloadResourceManager;
	final private I18nResolver i18n;
	final private ILicenseManager licenseManager;

	private final SpacePermissionManager spacePermissionManager;
	private static final String HTML_IMAGEMAP_BASENAME = "ado_mv_imagemap";

	// parameter names
	private static final String PARAM_MODEL_ID = "modelId";
	private static final String PARAM_REPO_ID = "repoId";
	private static final String PARAM_HEIGHT = "height";
	private static final String PARAM_WIDTH = "width";
	private static final String PARAM_SHOW_TITLE = "showTitle";
	private static final String PARAM_USE_LATEST_VERSION = "useLatestVersion";

	private static final String DEFAULT_WIDTH = "800";
	private static final String DEFAULT_HEIGHT = "500";
	private static final String DEFAULT_SHOW_TITLE = "true";
	private static final String DEFAULT_USE_LATEST_VERSION = "false";

	private static final String PARAM_CUSTOM_LAYOUT_SVG = "useCustomLayoutSVG";
	private static final String DEFAULT_CUSTOM_LAYOUT_SVG = "true";

	private final IRESTClient m_aRestClient;
	private final IAdoPluginConfigManager m_aConfigManager;

	public AdoModelViewerMacro(IRESTClient aRestClient, IAdoPluginConfigManager aConfigManager, PageManager pageManager, LabelManager labelManager, LocaleManager localeManager, I18nResolver i18n, ILicenseManager licenseManager, SpacePermissionManager spacePermissionManager) {
		m_aRestClient = aRestClient;
		m_aConfigManager = aConfigManager;
		this.pageManager = pageManager;
		this.labelManager = labelManager;
		this.localeManager = localeManager;
		// Unlike the other collaborators, this one is looked up by bean name rather than passed
		// in, so the export branch depends on a component registered as
		// "exportDownloadResourceManager".
		exportDownloadResourceManager = (ExportDownloadResourceManager) ContainerManager.getComponent("exportDownloadResourceManager");
		this.i18n = i18n;
		this.licenseManager = licenseManager;
		this.spacePermissionManager = spacePermissionManager;
	}

	/**
	 * Macro execution.<br>
	 * <br>
	 * Renders the model viewer for an ADO model, or embeds the model image when exporting the page.
	 */
	public String execute(Map<String, String> aParams, String aBody, ConversionContext aContext) throws MacroExecutionException {
		// Authorization is checked before the license, so an unauthorized user only ever sees the
		// unauthorized message and never license error details.
		try {
			final EAdoProduct eProduct = ProductLoader.getAdoProduct();
			final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
			final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
			if (!PermissionUtils.isAuthorized(spacePermissionManager, aConfig, aUser)) {
				return AdoMessageBlock.getUnauthorizedMessage(eProduct, i18n);
			}
			if (!licenseManager.hasValidLicense()) {
				return AdoMessageBlock.createBlockMessage("error", "Invalid license", licenseManager.getErrorMessage());
			}
			// Only these five parameters are format-checked; useLatestVersion and
			// useCustomLayoutSVG are not validated and reach the export calls and the template as
			// the raw strings the user entered.
			final Map<String, EParamType> aParamsToCheck = new HashMap<>();
			aParamsToCheck.put(PARAM_REPO_ID, EParamType.UUID);
			aParamsToCheck.put(PARAM_MODEL_ID, EParamType.UUID);
			aParamsToCheck.put(PARAM_SHOW_TITLE, EParamType.BOOLEAN);
			aParamsToCheck.put(PARAM_HEIGHT, EParamType.NUMBER);
			aParamsToCheck.put(PARAM_WIDTH, EParamType.NUMBER);
			if (!MacroParamsValidator.validateMacroParams(aParams, aParamsToCheck)) {
				// The block title is the macro name taken from the conversion context's
				// "macroName" property.
				return AdoMessageBlock.createBlockMessage("error", aContext.getProperty("macroName").toString(), i18n.getText("com.welmenix.confluence.plugin.common.error.macroParamsInvalidMessageBody"));
			}

			final String product = ProductLoader.getProduct();
			final String sModelId = aParams.get(PARAM_MODEL_ID);
			final String sRepoId = aParams.get(PARAM_REPO_ID);
			// This check runs before the model ID null check, so a macro with no model ID still
			// triggers this server check first.
			final boolean isMMAPIAvailable = Utils.checkMetamodelAPI(m_aRestClient, m_aConfigManager, localeManager, eProduct);
			if (isMMAPIAvailable == false) {
				// The _MACRO_ placeholders in both title and body are replaced by the macro name
				// and _PRODUCT_ by the product's UI name, then the second body text is appended
				// after a single space.
				return AdoMessageBlock.createBlockMessage("warning", i18n.getText("com.welmenix.confluence.plugin.common.error.noMetamodelApi.title").replace("_MACRO_", aContext.getProperty("macroName").toString()), i18n.getText("com.welmenix.confluence.plugin.common.error.noMetamodelApi.body").replace("_MACRO_", aContext.getProperty("macroName").toString()).replace("_PRODUCT_", EAdoProduct.getProductUIName(eProduct)) + " " + i18n.getText("com.welmenix.confluence.plugin.common.error.noMetamodelApi.body2"));
			}

			// A null, empty or whitespace-only value falls back to "false"; a non-blank value is
			// kept untrimmed, so " true " is passed on with its spaces.
			String sUseLatestVersion = DEFAULT_USE_LATEST_VERSION;
			if ((aParams.get(PARAM_USE_LATEST_VERSION) != null) && (!"".equals(aParams.get(PARAM_USE_LATEST_VERSION).trim()))) {
				sUseLatestVersion = aParams.get(PARAM_USE_LATEST_VERSION);
			}

			// check if required params are present
			if (sModelId == null) {
				// The model ID is required on both paths, while the repository ID is only checked
				// after the export branch, so export can run with a null sRepoId.
				return AdoMessageBlock.createBlockMessage("warning","Missing model ID for the macro","Please edit the macro or contact your administrator!");
			}

			// Export formats cannot host the interactive viewer, so a static image plus the model
			// title is produced instead and the method returns from inside this block.
			if (aContext.getOutputType().equals("pdf")
					|| aContext.getOutputType().equals("word")
					|| aContext.getOutputType().equals("html_export")) {
				final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
				// With no logged-in user, an empty user name is used as the owner of the download
				// resource.
				final String userName = user == null ? "" : user.getName();
				// The resource name starts with the model ID and an underscore and ends with .png;
				// the writer supplies the path the img tag references below.
				final DownloadResourceWriter writer = this.exportDownloadResourceManager.getResourceWriter(userName, sModelId.concat("_"), ".png");
				final OutputStream outputStream = writer.getStreamForWriting();
	            try {
	            	// The title is fetched before the image is written, so if the model is missing
	            	// the NotFoundException surfaces before any image bytes are produced.
	            	final String title = ExportUtils.getModelTitle(m_aRestClient, localeManager, m_aConfigManager, eProduct, sRepoId, sModelId, sUseLatestVersion);
					ExportUtils.writeImage(m_aRestClient, localeManager, m_aConfigManager, eProduct, sRepoId, sModelId, null, sUseLatestVersion, outputStream);
		            return title + "<p><img class='confluence-embedded-image' src='" + writer.getResourcePath() + "'></p>";
	            } catch (NotFoundException nfe) {
					return AdoMessageBlock.createBlockMessage("warning", i18n.getText("com.welmenix.confluence.plugin.macro.model.viewer." + product + ".name"),i18n.getText("com.welmenix.confluence.plugin.macro.modelNotFound." + product + ".message"));
	            } catch (ExportException e) {
	            	return AdoMessageBlock.createBlockMessage("error", i18n.getText("com.welmenix.confluence.plugin.macro.model.viewer." + product + ".name"),i18n.getText("com.welmenix.confluence.plugin.error.default"));
				} finally {
					// The finally block closes the stream on every exit from the try, including
					// the early returns from the catch blocks.
					if (outputStream != null) {
						outputStream.close();
					}
				}
			}

			// Defaults used when a parameter is blank: width 800, height 500, title shown,
			// custom-layout SVG on.
			String sWidth = DEFAULT_WIDTH;
			String sHeight = DEFAULT_HEIGHT;
			String sShowTitle = DEFAULT_SHOW_TITLE;
			String sCustomLayoutSVG = DEFAULT_CUSTOM_LAYOUT_SVG;

			// check if required params are present
			if (sRepoId == null) {
				return AdoMessageBlock.createBlockMessage("warning","Missing repository ID for the macro","Please edit the macro or contact your administrator!");
			}

			// A blank value keeps the default, so width="" or width="  " gives "800"; any other
			// value is passed to the template as the string the user entered.
			if ((aParams.get(PARAM_WIDTH) != null) && (!"".equals(aParams.get(PARAM_WIDTH).trim()))) {
				sWidth = aParams.get(PARAM_WIDTH);
			}
			if ((aParams.get(PARAM_HEIGHT) != null) && (!"".equals(aParams.get(PARAM_HEIGHT).trim()))) {
				sHeight = aParams.get(PARAM_HEIGHT);
			}

			if ((aParams.get(PARAM_SHOW_TITLE) != null) && (!"".equals(aParams.get(PARAM_SHOW_TITLE).trim()))) {
				sShowTitle = aParams.get(PARAM_SHOW_TITLE);
			}

			final String TEMPLATE;
			// Unlike width, height and showTitle, only a missing value falls back here; an empty
			// string is passed through as is.
			if (aParams.get(PARAM_CUSTOM_LAYOUT_SVG) == null) {
				sCustomLayoutSVG = DEFAULT_CUSTOM_LAYOUT_SVG;
			} else {
				sCustomLayoutSVG = aParams.get(PARAM_CUSTOM_LAYOUT_SVG);
			}

			// The element id creator derives an id from the basename, and dots are turned into
			// underscores so the image map name contains no dots.
			final String sImageMapName = aContext.getPageContext().getElementIdCreator().generateId(HTML_IMAGEMAP_BASENAME).replace('.', '_');

			// Parameter values are stored under their parameter names, so the template reads them
			// by the same keys; useMap, productLabel and productPath are extra keys.
			final Map<String, Object> aContextMap = MacroUtils.defaultVelocityContext();
			aContextMap.put(PARAM_MODEL_ID, sModelId);
			aContextMap.put(PARAM_REPO_ID, sRepoId);
			aContextMap.put(PARAM_SHOW_TITLE, sShowTitle);
			aContextMap.put(PARAM_USE_LATEST_VERSION, sUseLatestVersion);
			aContextMap.put(PARAM_CUSTOM_LAYOUT_SVG, sCustomLayoutSVG);
			aContextMap.put(PARAM_WIDTH, sWidth );
			aContextMap.put(PARAM_HEIGHT, sHeight);
			aContextMap.put("useMap", sImageMapName);
			aContextMap.put("productLabel", EAdoProduct.getProductUIName(eProduct));
			aContextMap.put("productPath", EAdoProduct.getServletPathExt(eProduct));

			// The content being rendered is labelled only when the page manager resolves its id to
			// a page; the lookup is done twice, once for the check and once for the label.
			long lPageId = aContext.getEntity().getId();

			if (pageManager.getPage(lPageId) != null) {
				LabelUtil.addLabel(eProduct.toString(), labelManager, pageManager.getPage(lPageId));
			}

			// the legacy template is used when the server's REST API is older than 2.1
			boolean bRESTVersionAvailable = Utils.checkRESTVersion(m_aRestClient, eProduct, m_aConfigManager, "2.1");

			// Both template paths sit under a folder named by the product string, so each product
			// ships its own pair of templates.
			if (bRESTVersionAvailable) {
				TEMPLATE = "com/welmenix/confluence/plugin/" + product + "/templates/AdoModelViewerMacro.vm";
			}
			else {
				TEMPLATE = "com/welmenix/confluence/plugin/" + product + "/templates/AdoModelViewerMacroLegacy.vm";
			}

			return VelocityUtils.getRenderedTemplate(TEMPLATE, aContextMap);
		} catch (ParseException aEx) {
			// A ParseException whose message is exactly "deleted" is shown as a deleted-model
			// notice without logging; any other parse error is logged and shown as the generic
			// error.
			if ("deleted".equals(aEx.getMessage())) {
				return AdoMessageBlock.createBlockMessage("The model has been deleted","The model is no longer available, please edit the macro or contact your administrator!");
			} else {
				LOG.error(aEx.getMessage(), aEx);

				return AdoMessageBlock.getAdoWebErrorBlockContent();
			}
		} catch (Exception aEx) {
			// Every other exception, including I/O errors from closing the export stream, ends
			// here and is logged with its stack trace.
			LOG.error(aEx.getMessage(), aEx);

			return AdoMessageBlock.getAdoWebErrorBlockContent();
		}
	}

	public void setPageManager(PageManager pageManager) {
		// Replaces the page manager used to resolve and label the containing page.
		this.pageManager = pageManager;
	}

	public void setPageManager(LabelManager labelManager) {
		// Despite the method name, this overload replaces the label manager used when labelling
		// the page.
		this.labelManager = labelManager;
	}

	/**
	 * Returns the {@link com.atlassian.confluence.macro.Macro.BodyType} of this macro, which is used
	 * to inform the system whether and how this macro's content affects its rendering.
	 *
	 * @return {@link com.atlassian.confluence.macro.Macro.BodyType#NONE} as this macro takes no body.
	 */
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	/**
	 * Returns the {@link com.atlassian.confluence.macro.Macro.OutputType} of this macro, which is used
	 * to inform the system how the rendered content of this macro should be treated.
	 *
	 * @return {@link com.atlassian.confluence.macro.Macro.OutputType#BLOCK} as this macro
	 * always generates block-level content
	 */
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}
}
