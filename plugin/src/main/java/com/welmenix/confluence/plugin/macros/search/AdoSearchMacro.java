/*
 * Renders a Confluence macro that shows a search UI for inserting ADO models into a page. It
 * checks authorization first, emits nothing for pdf, word and html_export output, then checks the
 * license and that repoId has UUID format. A repository ID is required; with one present it
 * renders a product-specific Velocity template given the repository ID and product label. Failures
 * come back as HTML message blocks, and any exception is logged and replaced by a generic error
 * block.
 */
package com.welmenix.confluence.plugin.macros.search;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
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
import com.welmenix.confluence.plugin.rest.client.IRESTClient;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ADO Search macro implementation
 *
 */
public class AdoSearchMacro implements Macro {
	private static final Logger LOG = LoggerFactory.getLogger(AdoSearchMacro.class);

	private final SpacePermissionManager spacePermissionManager;
	// parameter names for search UI
	private static final String PARAM_REPO_ID = "repoId";
	private static final String PARAM_PRODUCT = "product";

	private final IRESTClient m_aRestClient;
	private final IAdoPluginConfigManager m_aConfigManager;
	final private ILicenseManager licenseManager;
	final private I18nResolver i18n;

	/**
	 * All collaborators are supplied through the constructor and stored in final fields, so they
	 * are fixed for the macro's lifetime.
	 */
	public AdoSearchMacro(IRESTClient aRestClient, IAdoPluginConfigManager aConfigManager, ILicenseManager licenseManager, I18nResolver i18n, SpacePermissionManager spacePermissionManager) {
		m_aRestClient = aRestClient;
		m_aConfigManager = aConfigManager;
		this.licenseManager = licenseManager;
		this.i18n = i18n;
		this.spacePermissionManager = spacePermissionManager;
	}

	/**
	 * Macro execution.<br>
	 * <br>
	 * Renders the search UI which allows to insert ADO Server models into Confluence page.
	 */
	public String execute(Map<String, String> aParams, String aBody, ConversionContext aContext) throws MacroExecutionException {
		try {
			final EAdoProduct eProduct = ProductLoader.getAdoProduct();
			final ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
			final AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
			if (!PermissionUtils.isAuthorized(spacePermissionManager, aConfig, aUser)) {
				return AdoMessageBlock.getUnauthorizedMessage(eProduct, i18n);
			}
			// The search UI is interactive, so exports render it as an empty string; because this
			// check follows authorization, unauthorized users still get the unauthorized message
			// in exports.
			if (aContext.getOutputType().equals("pdf")
					|| aContext.getOutputType().equals("word")
					|| aContext.getOutputType().equals("html_export")) {
				return "";
			}
			if (!licenseManager.hasValidLicense()) {
				return AdoMessageBlock.createBlockMessage("error", "Invalid license", licenseManager.getErrorMessage());
			}
			// Only repoId is format-checked; PARAM_PRODUCT is declared but not part of this map.
			final Map<String, EParamType> aParamsToCheck = new HashMap<>();
			aParamsToCheck.put(PARAM_REPO_ID, EParamType.UUID);
			if (!MacroParamsValidator.validateMacroParams(aParams, aParamsToCheck)) {
				return AdoMessageBlock.createBlockMessage("error", aContext.getProperty("macroName").toString(), i18n.getText("com.welmenix.confluence.plugin.common.error.macroParamsInvalidMessageBody"));
			}

			final String product = ProductLoader.getProduct();
			final String sRepoId = aParams.get(PARAM_REPO_ID);

			// The validator runs before this check, so a present but malformed repoId gets the
			// invalid-parameters error, while a missing one gets this warning.
			if (sRepoId == null) {
				return AdoMessageBlock.createBlockMessage("warning","Missing repository ID for the macro", "Please edit the macro or contact your administrator!");
			}

			final Map<String, Object> aContextMap = MacroUtils.defaultVelocityContext();
			aContextMap.put(PARAM_REPO_ID, sRepoId);
			aContextMap.put("productLabel", EAdoProduct.getProductUIName(eProduct));

			// The template folder is chosen by the product string, so each product ships its own
			// search template.
			final String TEMPLATE = "com/welmenix/confluence/plugin/" + product + "/templates/AdoSearchMacro.vm";

			return VelocityUtils.getRenderedTemplate(TEMPLATE, aContextMap);
		} catch (Exception aEx) {
			// Any failure, including a missing template or a failing configuration lookup, is
			// logged with its stack trace and replaced by the generic error block.
			LOG.error(aEx.getMessage(), aEx);

			return AdoMessageBlock.getAdoWebErrorBlockContent();
		}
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
