/*
 * Renders a Confluence block macro that takes no body and shows a fixed, localized notice whose
 * title starts with a product-specific branding prefix. execute finds the active product, the
 * current user and that product's configuration, then applies two checks in order: the
 * space-permission check, then the license check. Only when both pass is the notice built. Any
 * exception raised along the way is logged and turned into a generic error block, so the page
 * still renders.
 */
package com.welmenix.confluence.plugin.macros.migration;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.PermissionUtils;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;
import com.welmenix.confluence.plugin.license.ILicenseManager;
import com.welmenix.confluence.plugin.macros.AdoMessageBlock;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdoMigratedMacro implements Macro {

	private static final Logger LOG = LoggerFactory.getLogger(AdoMigratedMacro.class);
	private final IAdoPluginConfigManager m_aConfigManager;
	private final I18nResolver i18n;
	private final ILicenseManager licenseManager;
	private final SpacePermissionManager spacePermissionManager;

	  /**
	   * The plugin container supplies these dependencies, and they are stored as given; execute
	   * uses all four.
	   */
	  public AdoMigratedMacro(IAdoPluginConfigManager aConfigManager,
				final I18nResolver i18n,
				ILicenseManager licenseManager,
				final SpacePermissionManager spacePermissionManager) {
		m_aConfigManager = aConfigManager;
		this.i18n = i18n;
		this.licenseManager = licenseManager;
		this.spacePermissionManager = spacePermissionManager;
	}

	@Override
	public String execute (final Map<String, String> aParams, 
			               final String sBody,
	                       final ConversionContext aContext) throws MacroExecutionException {

		try {
			EAdoProduct eProduct = ProductLoader.getAdoProduct();
			// The user comes from the thread-local of the rendering request and is handed to
			// PermissionUtils together with the product configuration.
			ConfluenceUser aUser = AuthenticatedUserThreadLocal.get ();
			final AdoPluginConfig  aConfig = m_aConfigManager.getProductConfig (eProduct);	
					
			// The permission check runs before the license check, so an unauthorized viewer gets
			// the unauthorized message and never sees license error details.
			if (!PermissionUtils.isAuthorized (spacePermissionManager, aConfig, aUser)) {
				return AdoMessageBlock.getUnauthorizedMessage(eProduct, i18n);
			}
			
			  
			
			// The error text comes from the license manager itself, so what the viewer sees
			// depends on why the license failed.
			if (!licenseManager.hasValidLicense()) {
				return AdoMessageBlock.createBlockMessage ("error", 
						"Invalid license", 
						licenseManager.getErrorMessage());
			}
						
			String sProductName = EAdoProduct.getProductUIName(eProduct);
			
			// The first prefix is chosen only when the UI name equals the literal exactly, case
			// included; any other product name gets the second prefix.
			String sBrandingName = sProductName.equals("ADONIS")?"ADONIS Process Manager: ":"ADOIT Enterprise Architect: ";

			return AdoMessageBlock.createBlockMessage (sBrandingName + i18n.getText("com.welmenix.confluence.plugin.macro.migration.message.title"),
					i18n.getText("com.welmenix.confluence.plugin.macro.migration.message.body"));
		} catch (Exception aEx) {		
			LOG.error (aEx.getMessage (), aEx);
			return AdoMessageBlock.getAdoWebErrorBlockContent ();
		}
	}

	@Override
	public BodyType getBodyType() {
		return Macro.BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}
}
