/*
 * Holds a space's settings as one XML-bound string and offers two static checks for candidate
 * settings JSON. validateHeaderAndTooltipsSettings loads the product's meta-model attribute
 * mapping in the current user's language and gathers its class keys and distinct attribute
 * metaNames. It then requires each settings key to be a class or a __DEFAULT__ entry whose value
 * is an array of known metaNames. validateHeaderTableLayoutSettings needs no outside state and
 * checks five fixed keys for type and range. Both return false instead of throwing when JSON is
 * malformed or a lookup fails, and log the cause.
 */
package com.welmenix.confluence.plugin.config.spaceConfig;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.spring.container.ContainerManager;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.metaModel.AdoMetaModelManager;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @goal RootElement for adoplugin space configuration
 **/
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AdoSpaceConfig {
	/**
	 * logger
	 **/
	private static final Logger LOG = LoggerFactory.getLogger(AdoSpaceConfig.class);

	/**
	 * @goal adoSpace settings
	 **/
	@XmlElement
	private String adoSpaceSettings;

	/**
	 * @goal Get spaceSettings
	 * 
	 * @return
	 **/
	public String getSpaceSettings() {
		return adoSpaceSettings;
	}

	/**
	 * @goal Set spaceSettings
	 **/
	public void setSpaceSettings(String sSpaceSettings) {
		adoSpaceSettings = sSpaceSettings;
	}
	
	/**
	 * @goal validate space header and tooltip JSON
	 */
	public static boolean validateHeaderAndTooltipsSettings(EAdoProduct eProduct, String sSpaceSettings, IRESTClient aRestClient, IAdoPluginConfigManager aConfigManager) {
		boolean valid = true;

		// The language code of the signed-in user's locale, such as en from en_US, selects which
		// localized mapping is loaded, so the metaNames checked below are the ones for that
		// language.
		ConfluenceUser aUser = AuthenticatedUserThreadLocal.get();
		LocaleManager aLocaleManager = (LocaleManager) ContainerManager.getComponent("localeManager");
		Locale aLang = aLocaleManager.getLocale(aUser);
		String sLang = aLang.getLanguage();
		
		AdoMetaModelManager aMetaModelManager = new AdoMetaModelManager(aRestClient, aConfigManager);
		JSONObject aMetaModel;
		try {
			// Any failure while fetching the mapping is logged and counts as invalid, so settings
			// are never accepted without a mapping to check them against.
			aMetaModel = aMetaModelManager.getAttrMapping(eProduct, sLang, true);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return false;
		}
		try {
			JSONObject aSpaceSettings = new JSONObject(sSpaceSettings);
			
			// A mapping that lacks "objects" or "models", or holds a non-object there, throws
			// JSONException and so returns false.
			JSONObject aMetaModelObjects = aMetaModel.getJSONObject("objects");
			JSONObject aMetaModelModels = aMetaModel.getJSONObject("models");
			
			List<String> aObjectsKeys = IteratorUtils.toList(aMetaModelObjects.keys());
			List<String> aModelsKeys = IteratorUtils.toList(aMetaModelModels.keys());
			// Class keys from both sections; duplicates can remain because only membership is
			// tested.
			List<String> allKeys = ListUtils.union(aObjectsKeys, aModelsKeys);
			
			List<String> allValues = new ArrayList<String>();
			
			// Each class entry maps attribute keys to objects, and each metaName is collected
			// once; an item without a metaName gets an empty string from optString and is skipped,
			// while a non-object item throws and returns false.
			for(String sKey : aObjectsKeys) {
				JSONObject aEntry = aMetaModelObjects.getJSONObject(sKey);
			    for(Iterator<String> entryKeyIterator = aEntry.keys(); entryKeyIterator.hasNext();) {
			    	String sEntryKey = entryKeyIterator.next();
			    	JSONObject aEntryItem = aEntry.getJSONObject(sEntryKey);
			    	String metaName = aEntryItem.optString("metaName");
			    	if (!metaName.isEmpty()) {
			    		if (!allValues.contains(metaName)) {
			    			allValues.add(metaName);
			    		}
			    	}
			    }
			}
			
			for(String sKey : aModelsKeys) {
				JSONObject aEntry = aMetaModelModels.getJSONObject(sKey);
				for(Iterator<String> entryKeyIterator = aEntry.keys(); entryKeyIterator.hasNext();) {
			    	String sEntryKey = entryKeyIterator.next();
			    	JSONObject aEntryItem = aEntry.getJSONObject(sEntryKey);
			    	String metaName = aEntryItem.optString("metaName");
			    	if (!metaName.isEmpty()) {
			    		if (!allValues.contains(metaName)) {
			    			allValues.add(metaName);
			    		}	
			    	}		    	
			    }
			}
			
			// iterate over all sSpaceSettings attributes
			Iterator<String> keyIterator = aSpaceSettings.keys();
			// Both default arrays are required even if empty, so settings without them, or with a
			// non-array there, are rejected before any key is checked.
			JSONArray aModelDefaultSettings = aSpaceSettings.optJSONArray("__DEFAULT__model");
			JSONArray aObjectDefaultSettings = aSpaceSettings.optJSONArray("__DEFAULT__object");
			if ((aModelDefaultSettings == null) || (aObjectDefaultSettings == null)) {
				return false;
			}
			// Example: {"__DEFAULT__model":[],"__DEFAULT__object":[],"C":["N"]} is valid only when
			// C is a class key of the mapping and N is one of the collected metaNames.
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				// Any key starting with __DEFAULT__ passes this check, not just the two defaults;
				// every other key must name a class from the mapping.
				if (!key.startsWith("__DEFAULT__") && !allKeys.contains(key)) {
					valid = false;
					break;
				}
				
				// optJSONArray gives null for a value that is not an array, such as a single
				// string, and that makes the settings invalid.
				JSONArray value = aSpaceSettings.optJSONArray(key);
				if (value == null) {
					valid = false;
					break;
				}
				
				// check that each value is actually an attribute
				Iterator<Object> valueIterator = value.iterator();
				// An empty array passes, but each element must be a string equal to a collected
				// metaName. A break here leaves only this inner loop, so the check below is needed
				// to stop the outer loop as well.
				while (valueIterator.hasNext()) {
					Object val = valueIterator.next();
					if (!(val instanceof String)) {
						valid = false;
						break;
					}
					String sVal = (String) val;
					if (!allValues.contains(sVal)) {
						valid = false;
						break;
					}
				}
				if (valid == false) {
					break;
				}				
			}		
		} catch (JSONException e) {
			LOG.error(e.getMessage(), e);
			return false;
		}
				
		return valid;
	}
		
	/**
	 * @goal validate space header table layout JSON
	 */
	public static boolean validateHeaderTableLayoutSettings(String sTableLayoutConfig) {
		boolean valid = true;
		
		try {
			JSONObject aTableLayoutSettings = new JSONObject(sTableLayoutConfig);
			// Exactly five keys are allowed, so an extra or missing key fails at once; a
			// misspelled key passes this count but makes get below throw, which also returns
			// false.
			valid &= (aTableLayoutSettings.length() == 5);
			if (!valid) {
				return false;
			}
			
			// Each number must parse as an Integer, so a value written as 300.0 or "300" is
			// rejected.
			valid &= aTableLayoutSettings.get("fixedLabelsWidth") instanceof Integer;
			valid &= aTableLayoutSettings.get("fixedValuesWidth") instanceof Integer;
			valid &= aTableLayoutSettings.get("relativeLabelsWidth") instanceof Integer;
			valid &= aTableLayoutSettings.get("relativeTotalWidth") instanceof Integer;
			valid &= aTableLayoutSettings.get("tableLayout") instanceof String;
			if (!valid) {
				return false;
			}
			
			int fixedLabelsWidth = aTableLayoutSettings.getInt("fixedLabelsWidth");
			int fixedValuesWidth = aTableLayoutSettings.getInt("fixedValuesWidth");
			int relativeLabelsWidth = aTableLayoutSettings.getInt("relativeLabelsWidth");
			int relativeTotalWidth = aTableLayoutSettings.getInt("relativeTotalWidth");
			
			// The bounds are inclusive. Fixed widths of 200 and 2000 pass and 199 fails; the
			// relative label width must be 20 to 80 and the relative total width 20 to 100.
			valid &= (200 <= fixedLabelsWidth) && (fixedLabelsWidth <= 2000);
			valid &= (200 <= fixedValuesWidth) && (fixedValuesWidth <= 2000);
			valid &= (20 <= relativeLabelsWidth) && (relativeLabelsWidth <= 80);
			valid &= (20 <= relativeTotalWidth) && (relativeTotalWidth <= 100);
			
			String tableLayout = aTableLayoutSettings.getString("tableLayout");
			List<String> tableLayoutStrings = Arrays.asList("fixed", "relative", "responsive");
			// The match is case-sensitive, so Fixed fails where fixed passes.
			valid &= tableLayoutStrings.contains(tableLayout);
		} catch (JSONException e) {
			LOG.error(e.getMessage(), e);
			return false;
		}
		
		return valid;
	}
}
