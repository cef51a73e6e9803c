/*
 * Renders a Confluence block macro that shows a header table of selected attributes for one
 * repository artefact held on the product's REST server. execute runs its checks in a fixed order:
 * authorization, license, parameter validation, metamodel API availability, required IDs and the
 * class metamodel. It then picks the attribute list from the macro parameters or from the space's
 * header configuration. For pdf, word and html_export output it fetches the artefact through
 * getObjectData and builds the table on the server with buildHtmlTable, buildTableRow and
 * buildNameTargets. Other outputs pass the parameters to the same Velocity template with an empty
 * table. Exceptions thrown inside execute are logged and turned into a generic error block.
 */
package com.welmenix.confluence.plugin.macros.header;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.IAdoSpaceConfigManager;
import com.welmenix.confluence.plugin.PermissionUtils;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;
import com.welmenix.confluence.plugin.license.ILicenseManager;
import com.welmenix.confluence.plugin.macros.AdoMessageBlock;
import com.welmenix.confluence.plugin.macros.EParamType;
import com.welmenix.confluence.plugin.macros.ExportException;
import com.welmenix.confluence.plugin.macros.MacroParamsValidator;
import com.welmenix.confluence.plugin.macros.NotFoundException;
import com.welmenix.confluence.plugin.macros.Utils;
import com.welmenix.confluence.plugin.metaModel.AdoMetaModelManager;
import com.welmenix.confluence.plugin.rest.ERequestMethod;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;
import com.welmenix.confluence.plugin.rest.client.RESTRequestException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdoHeaderMacro implements Macro {

	/* Logger */
	private static final Logger LOG = LoggerFactory.getLogger(AdoHeaderMacro.class);
	
	/* Macro parameter names */
	private static final String PARAM_REPO_ID = "repoId";
	/**
	 * These names are read from the macro parameter map, and most are reused unchanged as Velocity
	 * context keys in execute.
	 */
	private static final String PARAM_ARTEFACT_ID = "artefactId";
	private static final String PARAM_ATTRIBUTES = "attributes";
	private static final String PARAM_ARTEFACT_MM = "artefactMetamodel";
	private static final String PARAM_USE_CUSTOM_ATTRIBUTES = "useCustomAttributes";
	private static final String PARAM_USE_DEFAULT_TABLE_LAYOUT = "useDefaultTableLayout";
	private static final String PARAM_TABLE_LAYOUT = "tableLayout";
	private static final String PARAM_FIXED_LABELS_WIDTH = "fixedLabelsWidth";
	private static final String PARAM_FIXED_VALUES_WIDTH = "fixedValuesWidth";
	private static final String PARAM_RELATIVE_TOTAL_WIDTH = "relativeTotalWidth";	
	private static final String PARAM_RELATIVE_LABELS_WIDTH = "relativeLabelsWidth";
	private static final String PARAM_ARTEFACT_TYPE = "artefactType";
	private static final String PARAM_OBJECT_CLASS = "objectClass";
	private static final String PARAM_PRODUCT = "product";
    private static final String PARAM_USE_LATEST_VERSION = "useLatestVersion";
    /**
     * Kept as a string because getObjectData compares the parameter text with "true" instead of
     * parsing a boolean.
     */
    private static final String DEFAULT_USE_LATEST_VERSION = "false";
	
	/* Template context keys */
	private static final String HTML_TABLE = "tableHtml";
	
	/* Reference to client for communication with ADO server */
	private final IRESTClient m_aRestClient;
	
	/* Configuration manager */
	private final IAdoPluginConfigManager m_aConfigManager;
	
	/* Language handler */
	private final LocaleManager m_aLocaleManager;
	
	/* Space configuration */
	private final IAdoSpaceConfigManager m_aSpaceConfigManager;

	/* Internationalization handler */
	private final I18nResolver i18n;
	
	/**
	 * Consulted on every render; an invalid license stops execute before any parameter is read.
	 */
	private final ILicenseManager licenseManager;
	
	/**
	 * Passed to PermissionUtils.isAuthorized together with the product config and the current
	 * user.
	 */
	private final SpacePermissionManager spacePermissionManager;

	/**
	 * All collaborators are stored as given; the macro keeps no per-request state in fields, so
	 * one instance can serve many renders.
	 */
	public AdoHeaderMacro(IRESTClient aRestClient, IAdoPluginConfigManager aConfigManager,
			LocaleManager aLocaleManager, IAdoSpaceConfigManager aSpaceConfigManager, I18nResolver i18n,
			ILicenseManager licenseManager, SpacePermissionManager spacePermissionManager) {
		m_aRestClient = aRestClient;
		m_aConfigManager = aConfigManager;
		m_aLocaleManager = aLocaleManager;
		m_aSpaceConfigManager = aSpaceConfigManager;
		this.i18n = i18n;
		this.licenseManager = licenseManager;
		this.spacePermissionManager = spacePermissionManager;
	}
	
	/**
	 * Fetches one artefact as a JSON object, asking for labels in sLang through Accept-Language. A
	 * 404 becomes NotFoundException and any other non-200 status becomes ExportException, which
	 * execute maps to separate message blocks.
	 */
	private JSONObject getObjectData(String sRepoId, String sArtefactId, String sArtefactType, String sUseLatestVersion,
			String sLang) throws RESTRequestException, ParseException, IOException, NotFoundException, ExportException {
		// Product
		EAdoProduct eProduct = ProductLoader.getAdoProduct();

		// Parameters
		Map<String, String[]> aParams = new HashMap<String, String[]>();

		// Headers
		Map<String, String> aHeaders = new HashMap<String, String>();
		aHeaders.put("Accept", "application/json");
		aHeaders.put("Accept-Language", sLang);

		// The 2.0 path is the default. Only the exact text "true" plus a server that passes the
		// 3.0 check switch to the latest-version path. For example, repo r, type objects and id a
		// give rest/2.0/repos/r/objects/a or rest/3.0/repos/r/objects/a/latest.
		String sPath = "rest/2.0/repos/" + sRepoId + "/" + sArtefactType + "/" + sArtefactId;
		if (sUseLatestVersion.equals("true") && Utils.checkRESTVersion(m_aRestClient, eProduct, m_aConfigManager, "3.0")) {
			sPath = "rest/3.0/repos/" + sRepoId + "/" + sArtefactType + "/" + sArtefactId + "/latest";
		}

		// try-with-resources closes the response after the body is read, on both the error and
		// success paths.
		try (CloseableHttpResponse aHttpResponse = m_aRestClient.sendAndReceiveAuthenticatedRESTRequest(eProduct,
				ERequestMethod.GET, sPath, aParams, aHeaders, "")) {

			// check for 404
			if (aHttpResponse.getStatusLine().getStatusCode() == 404) {
				LOG.error("[COIS] Cannot find artefact with id {} during export", sArtefactId);
				throw new NotFoundException(
						"[COIS] Cannot find artefact with id " + sArtefactId + " during export");
			}
			// check if other error occurred
			if (aHttpResponse.getStatusLine().getStatusCode() != 200) {
				LOG.error("[COIS] Cannot retrieve artefact with id {} during export", sArtefactId);
				throw new ExportException(
						"[COIS] Cannot retrieve artefact with id " + sArtefactId + " during export");
			}

			int nStatusCode = aHttpResponse.getStatusLine().getStatusCode();
			if (nStatusCode != 200) {
				throw new RESTRequestException(RESTRequestException.getErrorLog(ERequestMethod.GET, sPath, nStatusCode,
						aHttpResponse.getStatusLine().getReasonPhrase(), eProduct), nStatusCode);
			}

			// Extract response
			HttpEntity aResponseEntity = aHttpResponse.getEntity();
			// UTF-8 is used only when the response declares no charset.
			String responseText = EntityUtils.toString(aResponseEntity, StandardCharsets.UTF_8);

			// A body that is not a JSON object throws JSONException, which reaches the generic
			// error block in execute.
			return new JSONObject(responseText);
		}
	}
	
	/**
	 * Builds one table row. The label is the display name in the user's language, falling back to
	 * the first entry in the attribute's display-name map. getJSONObject throws if the metamodel
	 * has no entry for this metaName.
	 */
	private String buildTableRow(JSONObject aAttribute, JSONObject aDisplayNameMap, String sLang) {
		String sMetaName = aAttribute.getString("metaName");	
		JSONObject aDisplayNames = aDisplayNameMap.getJSONObject(sMetaName);
		String sLangName = aDisplayNames.optString(sLang);
		// optString yields "" for a missing language, so this fallback runs. If the map is empty,
		// the label stays "" and the header cell is blank.
		if (sLangName == null || sLangName.equals("")) {
			Iterator<String> keys = aDisplayNames.keys();
			if (keys.hasNext()) {
			    String firstKey = keys.next();
			    sLangName = aDisplayNames.getString(firstKey);
			}
		}
		String sValue = StringEscapeUtils.escapeHtml4(aAttribute.optString("value"));

		// Handle relations, name and non-string types with arrays as values
		JSONArray aTargets = aAttribute.optJSONArray("targets"); // multi hyperlinks
		// Relation-like attributes become a bullet list of escaped target names, for example
		// targets A and B give <ul><li>A</li><li>B</li></ul>. NAME is excluded (compared
		// case-sensitively), so it keeps its plain value even after buildHtmlTable adds targets to
		// it.
		if (aTargets != null && !sMetaName.equals("NAME")) {
			String sNewValue = "<ul>";
			for (JSONObject aTarget : aTargets.objects()) {
				String sTargetName = aTarget.optString("name");
				sNewValue += "<li>" + StringEscapeUtils.escapeHtml4(sTargetName) + "</li>";
			}
			sValue = sNewValue + "</ul>";
		} else {
			// special handling for non string
			try {
				// The escaped value is unescaped and tried as a JSON array. If that succeeds, only
				// the element count is shown: the value [1,2,3] becomes [3].
				JSONArray aValue = new JSONArray(StringEscapeUtils.unescapeHtml4(sValue));
				sValue = "[" + String.valueOf(aValue.length()) + "]";
			} catch (JSONException aEx) {
				// Plain text is not a JSON array, so this is the usual path for ordinary values;
				// the row keeps the escaped text.
				return "<tr ado-row-attribute=\"" + StringEscapeUtils.escapeHtml4(aAttribute.toString()) + "\">"
						+ "<th class=\"confluenceTh\">" + StringEscapeUtils.escapeHtml4(sLangName) + "</th>"
						+ "<td class=\"confluenceTd\">"	+ sValue + "</td>" + "</tr>";
			}
		}

		// The whole attribute JSON, escaped, is carried in ado-row-attribute next to the rendered
		// label and value.
		return "<tr ado-row-attribute=\"" + StringEscapeUtils.escapeHtml4(aAttribute.toString()) + "\">"
				+ "<th class=\"confluenceTh\">" + StringEscapeUtils.escapeHtml4(sLangName) + "</th>"
				+ "<td class=\"confluenceTd\">"	+ sValue + "</td>" + "</tr>";
	}

	/**
	 * Describes the artefact itself as a single OUTGOING target built from the item's icon, link,
	 * rest_links, metaName, id, name and type. Each field is read with a get call, so a missing
	 * one throws JSONException up to execute.
	 */
	private JSONArray buildNameTargets(JSONObject aItem) {
		JSONObject nameInfo = new JSONObject();
		String direction = "OUTGOING";

		JSONObject icon = aItem.getJSONObject("icon");
		JSONObject link = aItem.getJSONObject("link");
		JSONArray restLinks = aItem.getJSONArray("rest_links");
		String metaName = aItem.getString("metaName");
		String id = aItem.getString("id");
		String name = aItem.getString("name");
		String type = aItem.getString("type");

		nameInfo.put("direction", direction);
		nameInfo.put("icon", icon);
		nameInfo.put("id", id);
		nameInfo.put("link", link);
		nameInfo.put("metaName", metaName);
		nameInfo.put("name", name);
		nameInfo.put("rest_links", restLinks);
		nameInfo.put("type", type);

		JSONArray nameTargets = new JSONArray();
		nameTargets.put(nameInfo);

		return nameTargets;
	}

	/**
	 * sAttributes is a JSON array of metaNames. Rows appear in that order, and names with no
	 * matching attribute or relation are skipped silently.
	 */
	private String buildHtmlTable(JSONObject aData, String sAttributes, JSONObject aMetamodel, String sArtefactType, String sLang) {
		JSONArray aSelectedAttributes = new JSONArray(sAttributes);
		String sTable = "<table class=\"${adoproduct}-AdoHeaderTable confluenceTable wrapped header-table\"><tbody>";

		JSONObject aItem = aData.getJSONObject("item");
		JSONArray aAttributes = aItem.getJSONArray("attributes");
		JSONArray aRelations = aItem.getJSONArray("relations");

		// Merge relations to attributes for easier indexing
		if (aRelations != null) {
			// Relations are tagged RELATION and appended to the item's attributes array in place,
			// so one map from Utils.getAttributeMap can resolve both kinds by name.
			for (JSONObject aRelation : aRelations.objects()) {
				aRelation.put("attrType", "RELATION");
				aAttributes.put(aRelation);
			}
		}

		// Display names are looked up for the artefact type and the item's own metaName, not the
		// objectClass macro parameter.
		JSONObject aDisplayNameMap = Utils.getDisplayNameMapForArtefact(aMetamodel, sArtefactType, aItem.getString("metaName"));
		Map<String, JSONObject> aAttributeMap = Utils.getAttributeMap(aAttributes);

		// For example ["NAME","A_DESCRIPTION","X"] yields rows for NAME and A_DESCRIPTION only
		// when X is absent from the item.
		for (int i = 0; i < aSelectedAttributes.length(); i++) {
			String sAttr = aSelectedAttributes.getString(i);
			JSONObject aAttribute = aAttributeMap.get(sAttr);

			if (aAttribute != null) {
				String sMetaName = aAttribute.getString("metaName");

				// Decorate name attribute with additional information
				if (sMetaName.equalsIgnoreCase("NAME")) {
					// The NAME attribute is marked as a relation pointing at the item itself. This
					// data goes into the row's ado-row-attribute JSON, while the visible cell
					// still shows the name text.
					aAttribute.put("attrType", "RELATION");
					aAttribute.put("targets", buildNameTargets(aItem));
				}

				// Create html row for selected attribute
				sTable += buildTableRow(aAttribute, aDisplayNameMap, sLang);
			}
		}

		sTable += "</tbody></table>";

		return sTable;
	}	
		
	/**
	 * Every early return yields a message block instead of the header. Authorization is checked
	 * before the license, and both before the parameters.
	 */
	@Override
	public String execute(Map<String, String> aParams, String aBody, ConversionContext aContext)
			throws MacroExecutionException {
		try {
			// Resolve current ADO product
			EAdoProduct eProduct = ProductLoader.getAdoProduct();
	
			// Check permissions
			ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
	
			// Get config
			AdoPluginConfig aConfig = m_aConfigManager.getProductConfig(eProduct);
	
			// Check permissions
			if (!PermissionUtils.isAuthorized(spacePermissionManager, aConfig, aUser)) {
			    return AdoMessageBlock.getUnauthorizedMessage(eProduct, i18n);
			}
	
			// Validate that a valid license exists
			if (!licenseManager.hasValidLicense()) {
				return AdoMessageBlock.createBlockMessage("error", "Invalid license", licenseManager.getErrorMessage());
			}
	
			// Validate macro parameters
			Map<String, EParamType> aParamsToCheck = new HashMap<>();
			aParamsToCheck.put(PARAM_REPO_ID, EParamType.UUID);
			aParamsToCheck.put(PARAM_PRODUCT, EParamType.STRING);
			aParamsToCheck.put(PARAM_ARTEFACT_ID, EParamType.UUID);
			aParamsToCheck.put(PARAM_ARTEFACT_TYPE, EParamType.STRING);
			aParamsToCheck.put(PARAM_OBJECT_CLASS, EParamType.STRING);
			aParamsToCheck.put(PARAM_ATTRIBUTES, EParamType.ARRAY);
	
	
			// The map lists the expected type of each checked parameter. useCustomAttributes,
			// useLatestVersion and the layout parameters are not checked here.
			if (!MacroParamsValidator.validateMacroParams(aParams, aParamsToCheck)) {
				return AdoMessageBlock.createBlockMessage("error", aContext.getProperty("macroName").toString(),
						i18n.getText("com.welmenix.confluence.plugin.common.error.macroParamsInvalidMessageBody"));
			}

			// The product string selects the i18n keys for export messages and the template
			// folder.
			String product = ProductLoader.getProduct();
			
			// Check if new MM RestAPI is available
			boolean isMMAPIAvailable = Utils.checkMetamodelAPI(m_aRestClient, m_aConfigManager, m_aLocaleManager, eProduct);
			// Without the metamodel API nothing is rendered; the warning names the macro and the
			// product's UI name.
			if(!isMMAPIAvailable) {
				return AdoMessageBlock.createBlockMessage("warning",
						i18n.getText("com.welmenix.confluence.plugin.common.error.noMetamodelApi.title")
						.replace("_MACRO_", aContext.getProperty("macroName").toString()),
						i18n.getText("com.welmenix.confluence.plugin.common.error.noMetamodelApi.body").replace("_MACRO_",
								aContext.getProperty("macroName").toString()).replace("_PRODUCT_",
										EAdoProduct.getProductUIName(eProduct))
						+ " " + i18n.getText("com.welmenix.confluence.plugin.common.error.noMetamodelApi.body2"));
			}

		 	
			// Extract parameters
			String sRepoId = aParams.get(PARAM_REPO_ID);
			// Missing IDs are reported as warnings rather than errors.
			if (sRepoId == null) {
				return AdoMessageBlock.createBlockMessage("warning", "Missing repository ID for the macro", "Please edit the macro or contact your administrator!");
			}

			String sArtefactId = aParams.get(PARAM_ARTEFACT_ID);
			if (sArtefactId == null) {
				return AdoMessageBlock.createBlockMessage("warning", "Missing artefact ID for the macro", "Please edit the macro or contact your administrator!");
			}

			String sAttributes = aParams.get(PARAM_ATTRIBUTES);
			String sClass = aParams.get(PARAM_OBJECT_CLASS);
			String sArtefactType = aParams.get(PARAM_ARTEFACT_TYPE);
			String sUseCustomAttributes = aParams.get(PARAM_USE_CUSTOM_ATTRIBUTES);
			// Boolean.valueOf gives false for null or any text other than "true" in any case, so
			// space settings are the default source of attributes.
			Boolean bUseCustomAttributes = Boolean.valueOf(sUseCustomAttributes);

			// Get space configuration means to use the space specific header settings
			String sSpaceKey = aContext.getSpaceKey();
			// Lookup order is the class key, then __DEFAULT__model for models or __DEFAULT__object
			// for any other type, then a fixed list. For example class C with no entry and type
			// objects reads __DEFAULT__object.
			if (!bUseCustomAttributes) {
				String sSpaceConfig = m_aSpaceConfigManager.getSpaceConfig(eProduct, sSpaceKey, "header");
				if (sSpaceConfig == null) {
					// A space with no saved header config is treated as empty, so lookups fall
					// through to the defaults.
					sSpaceConfig = "{}";
				}

				// Determine attributes for selected class or default type
				JSONObject aSpaceConfig = new JSONObject(sSpaceConfig);
				JSONArray aClassSpecificConfig = aSpaceConfig.optJSONArray(sClass);
				if (aClassSpecificConfig == null) {
					String sDefaultKey = "__DEFAULT__";
					if (sArtefactType.equals("models")) {
						sDefaultKey += "model";
					} else {
						// everything except models is handled as "object"
						sDefaultKey += "object";
					}
					aClassSpecificConfig = aSpaceConfig.optJSONArray(sDefaultKey);
				}

				// Set found settings
				if (aClassSpecificConfig != null) {
					sAttributes = aClassSpecificConfig.toString();
				} else {
					sAttributes = "[\"NAME\",\"A_DESCRIPTION\",\"RC_IS_APPLICATION_OWNER\",\"RC_PROCESS_OWNER\",\"RC_OWNER\"]";
				}
			}
				
			// Get language
			Locale aLang = m_aLocaleManager.getLocale(aUser);
			// Only the language code is used, for example de from a German locale, for both the
			// metamodel and the REST request.
			String sLang = aLang.getLanguage();

			// Get metamodel
			AdoMetaModelManager aMetaModelManager = new AdoMetaModelManager(m_aRestClient, m_aConfigManager);
			// The mapping is keyed first by artefact type and then by class; either level missing
			// leads to the warning below.
			JSONObject aMetaModel = aMetaModelManager.getAttrMapping(eProduct, sLang, true);
			JSONObject aClassesMetamodel = aMetaModel.optJSONObject(sArtefactType);
			JSONObject aClassMetamodel = aClassesMetamodel == null ? null : aClassesMetamodel.optJSONObject(sClass);
			// This check applies to export and normal rendering alike, so an unknown class never
			// reaches the template.
			if (aClassMetamodel == null) {
				LOG.error("[COIS] No metamodel definition found for class '" + sClass + "'.");
				return AdoMessageBlock.createBlockMessage("warning", 
						i18n.getText("com.welmenix.confluence.plugin.common.error.noMetamodelForClassFound.title").replace("_MACRO_", aContext.getProperty("macroName").toString()), 
						i18n.getText("com.welmenix.confluence.plugin.common.error.noMetamodelForClassFound.body").replace("_MACRO_", aContext.getProperty("macroName").toString()).replace("_PRODUCT_", EAdoProduct.getProductUIName(eProduct)));
			}


			// An absent or blank parameter becomes "false"; any other text is passed on unchanged,
			// and only "true" changes the request path.
			String sUseLatestVersion = DEFAULT_USE_LATEST_VERSION;
			if (aParams.get(PARAM_USE_LATEST_VERSION) != null
					&& !"".equals(aParams.get(PARAM_USE_LATEST_VERSION).trim())) {
				sUseLatestVersion = aParams.get(PARAM_USE_LATEST_VERSION);
			}
			// check for export and display as text if necessary
			if (aContext.getOutputType().equals("pdf") || aContext.getOutputType().equals("word")
					|| aContext.getOutputType().equals("html_export")) {
				JSONObject aResult = null;
				try {					
					// Only the not-found and export failures get dedicated panels;
					// RESTRequestException, IOException and JSON errors go to the outer catch.
					aResult = this.getObjectData(sRepoId, sArtefactId, sArtefactType, sUseLatestVersion, sLang);
				} catch (NotFoundException e) {
					// show warning panel with hint that the artefact is not reachable
					return AdoMessageBlock.createBlockMessage("warning", i18n.getText("com.welmenix.confluence.plugin.macro."+product+".header.name"),
							i18n.getText("com.welmenix.confluence.plugin.macro.header."+product+".artefactNotFound"));

				} catch (ExportException e) {
					// navigate to error panel
					return AdoMessageBlock.createBlockMessage("error", i18n.getText("com.welmenix.confluence.plugin.macro."+product+".header.name"),
							i18n.getText("com.welmenix.confluence.plugin.macro.header.error"));
				}
				// The export context leaves out the class, attribute list, metamodel and layout
				// parameters, because the finished table already reflects them.
				Map<String, Object> aContextMap = MacroUtils.defaultVelocityContext();
				aContextMap.put(PARAM_REPO_ID, sRepoId);
				aContextMap.put(PARAM_ARTEFACT_ID, sArtefactId);
				aContextMap.put(PARAM_ARTEFACT_TYPE, sArtefactType);
				aContextMap.put(HTML_TABLE, buildHtmlTable(aResult, sAttributes, aMetaModel, sArtefactType, sLang));
				aContextMap.put("productLabel", EAdoProduct.getProductUIName(eProduct));
				String TEMPLATE = "com/welmenix/confluence/plugin/" + product + "/templates/AdoHeaderMacro.vm";
				return VelocityUtils.getRenderedTemplate(TEMPLATE, aContextMap);
			}

			// Build context
			Map<String, Object> aContextMap = MacroUtils.defaultVelocityContext();
			aContextMap.put(PARAM_REPO_ID, sRepoId);
			aContextMap.put(PARAM_ARTEFACT_ID, sArtefactId);
			aContextMap.put(PARAM_ARTEFACT_TYPE, sArtefactType);
			aContextMap.put(PARAM_OBJECT_CLASS, sClass);
			aContextMap.put(PARAM_ATTRIBUTES, sAttributes);
			// aClassMetamodel is non-null here because the null case returned earlier.
			aContextMap.put(PARAM_ARTEFACT_MM, aClassMetamodel.toString());
			aContextMap.put(PARAM_USE_CUSTOM_ATTRIBUTES, bUseCustomAttributes);
			aContextMap.put(PARAM_USE_DEFAULT_TABLE_LAYOUT, aParams.get(PARAM_USE_DEFAULT_TABLE_LAYOUT));
			aContextMap.put(PARAM_TABLE_LAYOUT, aParams.get(PARAM_TABLE_LAYOUT));
			aContextMap.put(PARAM_USE_LATEST_VERSION, sUseLatestVersion);
			aContextMap.put(PARAM_FIXED_LABELS_WIDTH, aParams.get(PARAM_FIXED_LABELS_WIDTH));
			aContextMap.put(PARAM_FIXED_VALUES_WIDTH, aParams.get(PARAM_FIXED_VALUES_WIDTH));
			aContextMap.put(PARAM_RELATIVE_TOTAL_WIDTH, aParams.get(PARAM_RELATIVE_TOTAL_WIDTH));
			aContextMap.put(PARAM_RELATIVE_LABELS_WIDTH, aParams.get(PARAM_RELATIVE_LABELS_WIDTH));			
			aContextMap.put(HTML_TABLE, "");
			aContextMap.put("productLabel", EAdoProduct.getProductUIName(eProduct));
			
			String TEMPLATE = "com/welmenix/confluence/plugin/" + product + "/templates/AdoHeaderMacro.vm";
			return VelocityUtils.getRenderedTemplate(TEMPLATE, aContextMap);
		} catch (Exception aEx) {
			// Logs with the stack trace, then hides the cause behind a generic block so the page
			// still renders.
			LOG.error(aEx.getMessage(), aEx);
			return AdoMessageBlock.getAdoWebErrorBlockContent();
		}
		
	}

	@Override
	public BodyType getBodyType() {
		// The macro reads only its parameters and takes no body.
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		// The output is a block element, matching the table and message panels it returns.
		return OutputType.BLOCK;
	}

}
