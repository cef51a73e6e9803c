package com.welmenix.confluence.plugin.publishing;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.spring.container.ContainerManager;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.IAdoPluginConfigManager;
import com.welmenix.confluence.plugin.config.publishingConfig.AdoPluginPublishingConfig;
import com.welmenix.confluence.plugin.metaModel.AdoMetaModelManager;
import com.welmenix.confluence.plugin.rest.ERequestMethod;
import com.welmenix.confluence.plugin.rest.client.IRESTClient;
import com.welmenix.confluence.plugin.rest.client.RESTAdoWebNotAliveException;
import com.welmenix.confluence.plugin.rest.client.RESTRequestException;
import com.welmenix.confluence.plugin.rest.client.RESTWhitelistViolationException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for checking whether the fields of a {@link AdoPluginPublishingConfig} are valid and generating an invalid fields object
 *
 */
public class PublishingConfigValidator{

	/**
	 * These components are fetched from the Spring container when each instance is created, so the
	 * validator must be built inside a running Confluence container.
	 */
	final PageManager aPageManager = (PageManager) ContainerManager.getComponent("pageManager");
	final PageTemplateManager aPageTemplateManager = (PageTemplateManager) ContainerManager.getComponent("pageTemplateManager");
	final SpaceManager aSpaceManager  = (SpaceManager) ContainerManager.getComponent("spaceManager");
	private final IAdoPluginConfigManager m_aConfigManager;
	private final IRESTClient m_aRestClient;
	
	/**
	 * 
	 * @param aConfigManager The configuration manager
	 * @param aRestClient The REST client
	 */
	public PublishingConfigValidator(IAdoPluginConfigManager aConfigManager, IRESTClient aRestClient) {
		m_aConfigManager = aConfigManager;
		m_aRestClient = aRestClient;
	}
	
	private static final Logger LOG = LoggerFactory.getLogger (PublishingConfigValidator.class);
	
	/**
	 * Checks if the ADO web of the given product is alive and validates the space and the publishing config
	 *
	 * @param eProduct The product of which the config is checked
	 * @param aPluginConfig The publishing config to check
	 * @param sSpaceKey The space key, needed as configured PageIDs in the plugin config could exist in a different space 
	 * @return JSON object containing all the invalid fields in the plugin config
	 */
	public JSONObject validateProductConfig(EAdoProduct eProduct, AdoPluginPublishingConfig aPluginConfig, String sSpaceKey) {
		
		// The result object doubles as the report. "valid" starts true and every check only ever
		// sets it to false, and most checks also add a key that names the offending field.
		JSONObject aInvalidFields = new JSONObject();
		
		aInvalidFields.put("valid", true);
		
		try {
			// When the ADO web is not alive, no field checks run and only "valid" is false.
			// Exceptions are logged, and the object is returned as far as it was filled, with
			// "valid" false.
			if (m_aRestClient.isAdoWebAlive(eProduct, true)) {
					validateSpace(sSpaceKey, aInvalidFields);
					
					validatePluginConfig(aPluginConfig, aInvalidFields, sSpaceKey, eProduct);					
			} else {
				aInvalidFields.put("valid", false);
			}
		} catch (RESTAdoWebNotAliveException  | RESTWhitelistViolationException| JSONException| RESTRequestException e) {
			LOG.warn("There was an exception while checking if ADO web is live: " + e.getMessage());
			aInvalidFields.put("valid", false);
		}
		return aInvalidFields;
	}
	
	/**
	 * This method checks if there are any invalid fields in the JSON object
	 * @param aInvalidFields 
	 * @return True if an invalid field was found, false otherwise
	 */
	public boolean hasInvalidFields(JSONObject aInvalidFields) {
		// Only keys that name a field are counted; "valid" and the per-job list are not. A result
		// whose only problems are in publishing jobs therefore reports false here.
		Iterator<String> aInvalidFieldsIterator = aInvalidFields.keys();
		int nNumInvalidFields = 0;
		while(aInvalidFieldsIterator.hasNext()) {
			String key = aInvalidFieldsIterator.next();
			if(!key.equals("valid") && !key.equals("aPublishingJobList")) {
				nNumInvalidFields ++;
			}
		}
		return !aInvalidFields.getBoolean("valid") && nNumInvalidFields > 0;
	}
	
	/**
	 * This method iterates through the invalid fields list and collects all the invalid jobs therefrom.
	 * @param aInvalidFields 
	 * @return list of invalid jobs
	 */
	public List<String> getInvalidJobs(JSONObject aInvalidFields) {
		ArrayList<String> aInvalidJobsIds = new ArrayList<String>();
		// Reads back the list stored under "aPublishingJobList", which is absent when every job
		// passed. Each entry carries sPublishingJobId because validatePublishingJobs fills it in.
		JSONArray aInvalidJobs = aInvalidFields.optJSONArray("aPublishingJobList");
		
		if (aInvalidJobs != null) {
			for (JSONObject aInvalidJob : aInvalidJobs.objects()) {
				aInvalidJobsIds.add(aInvalidJob.getString("sPublishingJobId"));
			}
		}
		return aInvalidJobsIds;
	}
	
	/**
	 * This method will check, if the given space key maps to an existing Confluence space
	 * @param sSpaceKey key of the space to be checked
	 * @param aInvalidFields list of invalid objects
	 */
	public void validateSpace(String sSpaceKey, JSONObject aInvalidFields) {
		
		Space aSpace = aSpaceManager.getSpace(sSpaceKey);
		
		if (aSpace == null) {
			aInvalidFields.put("valid", false);
			aInvalidFields.put("space", sSpaceKey);
		}
	}
	
	/**
	 * This method will check, if the given plugin config contains all required fields and if those links are valid
	 * @param aPluginConfig the configuration to be checked
	 * @param aInvalidFields list of invalid objects
	 * @param sSpaceKey key of the space of current page
	 */
	public void validatePluginConfig(AdoPluginPublishingConfig aPluginConfig, JSONObject aInvalidFields, String sSpaceKey, EAdoProduct eProduct) {
		
		// No check stops on an earlier failure, so the report can list several problems at once.
		validateEnabled(aPluginConfig, aInvalidFields);
		
		// Top-level fields pass null as the optional target, so their failures land directly in
		// aInvalidFields.
		validatePage(aPluginConfig.getsArchivetarget(), aInvalidFields, sSpaceKey, "sArchivetarget", null);
			
		validateTemplate(aPluginConfig.getsDefaultModelTemplateMapping(), aInvalidFields, sSpaceKey, "sDefaultModelTemplateMapping", null);
		
		validateTemplate(aPluginConfig.getsDefaultObjectTemplateMapping(), aInvalidFields, sSpaceKey, "sDefaultObjectTemplateMapping", null);
		
		validateAdoLanguages(aPluginConfig, aInvalidFields, eProduct);
			
		validateTemplateMappings(aPluginConfig, aInvalidFields, eProduct, sSpaceKey);
		
		validatePublishingJobs(aPluginConfig, aInvalidFields, eProduct, sSpaceKey);
	}

	/**
	 * This method will check, if the enabled field is set
	 * @param aPluginConfig the configuration to be checked
	 * @param aInvalidFields object containing all invalid entries
	 */
	public void validateEnabled(AdoPluginPublishingConfig aPluginConfig, JSONObject aInvalidFields) {
		if (aPluginConfig.getbPublishingEnabled() == null) {
			aInvalidFields.put("valid", false);
			aInvalidFields.put("bPublishingEnabled", "null or empty");
		}
	}
	
	/**
	 * This method will check, if the given page ID maps to an existing Confluence page
	 * @param sPageID Can be either the page of a repository, a product or its selected language
	 * @param aInvalidFields object containing all invalid entries
	 * @param sSpaceKey space key of current page
	 * @param sConfigKey key that shows which variable has been validated
	 * @param aOptionalJobField 
	 */
	public void validatePage(String sPageID, JSONObject aInvalidFields, String sSpaceKey, String sConfigKey, JSONObject aOptionalJobField) {
		
		// Every failure clears the top-level "valid". The field entry goes into aOptionalJobField
		// when one is given, otherwise into aInvalidFields. Its value is "null" for a missing ID
		// and the ID itself otherwise.
		if (sPageID == null) {
			aInvalidFields.put("valid", false);
			if(aOptionalJobField == null) {
				aInvalidFields.put(sConfigKey, "null");
			}else {
				aOptionalJobField.put(sConfigKey, "null");
			}
		} else {
			Space aSpace = aSpaceManager.getSpace(sSpaceKey);
	
			//parsing page ID
			long lPageID = getLongValueofString(sPageID);
			Page aPage = aPageManager.getPage(lPageID);
			
			if (aPage == null) {
				aInvalidFields.put("valid", false);
				if(aOptionalJobField == null) {
					aInvalidFields.put(sConfigKey, sPageID);
				}else {
					aOptionalJobField.put(sConfigKey, sPageID);
				}
			} else {
				// The space check goes by title, and the page found must be the page behind the ID.
				// A space that does not exist holds no page.
				Page aPageInCurrentSpace = aSpace == null ? null : aPageManager.getPage(aSpace.getKey(), aPage.getTitle());
				//check if page is in same space as currently configured page, if not return invalid fields
				if (aPageInCurrentSpace == null || aPageInCurrentSpace.getId() != lPageID) {
					aInvalidFields.put("valid", false);
					if(aOptionalJobField == null) {
						aInvalidFields.put(sConfigKey, sPageID);
					}else {
						aOptionalJobField.put(sConfigKey, sPageID);
					}
				}
			}

		}
	}
	
	/**
	 * This method will check, if the given template ID maps to an existing template page
	 * @param sTemplateID Can be thetemplate to be used for objects of unmapped models or unmapped models themselves
	 * @param aInvalidFields 
	 * @param sSpaceKey 
	 * @param sConfigKey contains name of the key, to be used in generated JSON obj
	 * @param aOptionalMappingField contains the mapping or null
	 */
	public void validateTemplate(String sTemplateID, JSONObject aInvalidFields, String sSpaceKey, String sConfigKey, JSONObject aOptionalMappingField) {
		
		if (sTemplateID == null) {
			aInvalidFields.put("valid", false);
			if(aOptionalMappingField == null) {
				aInvalidFields.put(sConfigKey, "null");
			}else {
				aOptionalMappingField.put(sConfigKey, "null");
			}
		} else {
			Space aSpace = aSpaceManager.getSpace(sSpaceKey);
			//parsing template ID
			long lTemplateID = getLongValueofString(sTemplateID);
			PageTemplate aTemplate = aPageTemplateManager.getPageTemplate(lTemplateID);
			if (aTemplate == null) {
				aInvalidFields.put("valid", false);
				if(aOptionalMappingField == null) {
					aInvalidFields.put(sConfigKey, sTemplateID);
				}else {
					aOptionalMappingField.put(sConfigKey, sTemplateID);
				}
			} else {
				// The check goes by title, in the current space and globally, and the template found
				// must be the template behind the ID.
				PageTemplate aTemplateInCurrentSpace = aPageTemplateManager.getPageTemplate(aTemplate.getTitle(), aSpace);
				PageTemplate aGlobalTemplate = aPageTemplateManager.getGlobalPageTemplate(aTemplate.getTitle());
				//check if template is in the current space or global, if not return invalid fields
				if ((aTemplateInCurrentSpace == null || aTemplateInCurrentSpace.getId() != lTemplateID)
						&& (aGlobalTemplate == null || aGlobalTemplate.getId() != lTemplateID)) {
					aInvalidFields.put("valid", false);
					if(aOptionalMappingField == null) {
						aInvalidFields.put(sConfigKey, sTemplateID);
					}else {
						aOptionalMappingField.put(sConfigKey, sTemplateID);
					}
				}
			}
		}
	}
	
	/**
	 * This method will check, if the given language matches the ADO web's languages
	 * @param aPluginConfig 
	 * @param aInvalidFields 
	 * @param eProduct 
	 */
	public void validateAdoLanguages(AdoPluginPublishingConfig aPluginConfig, JSONObject aInvalidFields, EAdoProduct eProduct) {
		//get ADO web's configured languages
		String[] aLanguages = m_aConfigManager.getProductConfig(eProduct).getAdoLanguages().split(",");
		//sPublishingLanguage is null
		if (aPluginConfig.getsPublishingLanguage() == null ) {
			aInvalidFields.put("valid", false);
			aInvalidFields.put("sPublishingLanguage", "null");
		} else {
			//configured sPublishingLanguage is not one of ADO web's languages
			if (!Arrays.stream(aLanguages).anyMatch(aPluginConfig.getsPublishingLanguage()::equals)) {
				aInvalidFields.put("valid", false);
				aInvalidFields.put("sPublishingLanguage", aPluginConfig.getsPublishingLanguage());
			}
		}
	}
	
	/**
	 * This method validates a list of template mappings
	 * @param aPluginConfig 
	 * @param aInvalidFields 
	 * @param sSpaceKey 
	 * @param eProduct 
	 */
	public void validateTemplateMappings(AdoPluginPublishingConfig aPluginConfig, JSONObject aInvalidFields, EAdoProduct eProduct, String sSpaceKey) {
		//check if template mapping list is null or not, if it is, don't do anything
		if (aPluginConfig.getaClassTemplateMappingList()	!= null && aPluginConfig.getaClassTemplateMappingList().size() > 0) {
			List<JSONObject> aInvalidTemplateFields = new ArrayList<JSONObject>();
			AdoMetaModelManager aMetaModelManager = new AdoMetaModelManager(m_aRestClient, m_aConfigManager);
			JSONObject aMetaModel = new JSONObject();
			//getting all available models and attributes and extracting objects and models section
			try {
				// Falls back to "en" so the meta model can still be fetched when no publishing
				// language is set.
				String sLang = "en";
				if (aPluginConfig.getsPublishingLanguage()!=null) {
					sLang = aPluginConfig.getsPublishingLanguage();
				}
				aMetaModel = aMetaModelManager.getAttrMapping(eProduct, sLang, true);
				JSONObject aMetaModelObjects = aMetaModel.getJSONObject("objects");
				JSONObject aMetaModelModels = aMetaModel.getJSONObject("models");
				//merging the keys into one list
				List<String> aObjectsKeys = IteratorUtils.toList(aMetaModelObjects.keys());
				List<String> aModelsKeys = IteratorUtils.toList(aMetaModelModels.keys());
				List<String> allKeys = ListUtils.union(aObjectsKeys, aModelsKeys);
				//each config in list is checked for model type and template mapping
				aPluginConfig.getaClassTemplateMappingList().stream().forEach(aTemplateMapping -> {
					JSONObject aInvalidTemplateField = new JSONObject();
					validateModelObject(aTemplateMapping, aInvalidFields, aInvalidTemplateField, allKeys);
					validateTemplate(aTemplateMapping.getsConfluenceTemplatePage(), aInvalidFields, sSpaceKey, "sConfluenceTemplatePage", aInvalidTemplateField);

					if(aInvalidTemplateField.length() != 0) {
						// Each reported mapping gets its class model type, so the entry shows
						// which mapping failed even when only the template was bad.
						if(aInvalidTemplateField.opt("sClassModelType") == null || aInvalidTemplateField.opt("sClassModelType") == ""){
							aInvalidTemplateField.put("sClassModelType", aTemplateMapping.getsClassModelType());
						}
						aInvalidTemplateFields.add(aInvalidTemplateField);
					}
				});
				
				if(aInvalidTemplateFields.size() != 0) {
					aInvalidFields.put("aClassTemplateMappingList", aInvalidTemplateFields);
				}
				
			} catch (JSONException e) {
				// Any failure while fetching or reading the meta model clears "valid" but adds no
				// per-mapping entries.
				aInvalidFields.put("valid", false);
			} catch (Exception e) {
				aInvalidFields.put("valid", false);
			}
		}
	}
	
	/**
	 * Helper method for filling out the template mappings list
	 * @param aTemplateMapping 
	 * @param aInvalidFields 
	 * @param aInvalidTemplateField 
	 * @param allKeys 
	 */
	public void validateModelObject(ClassTemplateMapping aTemplateMapping, JSONObject aInvalidFields, JSONObject aInvalidTemplateField, List<String> allKeys) {
		if (aTemplateMapping.getsClassModelType() == null) {
			aInvalidFields.put("valid", false);
			aInvalidTemplateField.put("sClassModelType", "null");
		} else {
			if (!allKeys.stream().anyMatch(aTemplateMapping.getsClassModelType()::equals)) {
				aInvalidFields.put("valid", false);
				aInvalidTemplateField.put("sClassModelType", aTemplateMapping.getsClassModelType());
			}
		}
	}
	
	/**
	 * This method validates a list of publishing jobs
	 * @param aPluginConfig 
	 * @param aInvalidFields 
	 * @param eProduct 
	 * @param sSpaceKey 
	 */
	public void validatePublishingJobs(AdoPluginPublishingConfig aPluginConfig, JSONObject aInvalidFields, EAdoProduct eProduct, String sSpaceKey) {
		if (aPluginConfig.getaPublishingJobList() != null && aPluginConfig.getaPublishingJobList().size() > 0){
			List<JSONObject> aInvalidJobFields = new ArrayList<JSONObject>();
			//There's IDs for each field that get collected.
			List<String> aRepos = new ArrayList<String>();
			Map<String, List<String>> aQueries = new HashMap<String, List<String>>();
			//list for found job ids
			List<String> aJobIds = new ArrayList<String>();

				
			aPluginConfig.getaPublishingJobList().stream().forEach(aPublishingJob -> {
				JSONObject aInvalidJobField = new JSONObject();
				//validate that it's an existing page
				validatePage(aPublishingJob.getsPublishingTarget(), aInvalidFields, sSpaceKey, "sPublishingTarget", aInvalidJobField);
				validateJobId(aPublishingJob, aInvalidFields, aInvalidJobField, aJobIds);
				// The repository list is fetched once and serves every job.
				validateRestResult(aPublishingJob.getsRepoId(), aInvalidFields, aInvalidJobField, aPluginConfig, eProduct, aRepos, null, "sRepoId");
				// Saved queries are fetched from this job's own sRepoId, once per repo.
				validateRestResult(aPublishingJob.getsSavedQuery(), aInvalidFields, aInvalidJobField, aPluginConfig, eProduct,
						aQueries.computeIfAbsent(aPublishingJob.getsRepoId(), sRepoId -> new ArrayList<String>()),
						Arrays.asList(aPublishingJob.getsRepoId()), "sSavedQuery");

				if(aInvalidJobField.length() != 0) {
					// Filling in sSavedQuery and sPublishingJobId lets getInvalidJobs identify each
					// failing job by its ID.
					if(aInvalidJobField.opt("sSavedQuery") == null || aInvalidJobField.opt("sSavedQuery") == ""){
						aInvalidJobField.put("sSavedQuery", aPublishingJob.getsSavedQuery());
					}
					if(aInvalidJobField.opt("sPublishingJobId") == null){
						aInvalidJobField.put("sPublishingJobId", aPublishingJob.getsPublishingJobId());
					}
					aInvalidJobFields.add(aInvalidJobField);
				}
			});
			
			if(aInvalidJobFields.size() != 0) {
				aInvalidFields.put("aPublishingJobList", aInvalidJobFields);
			}
		}
	}
	
	
	/**
	 * This method checks if the job ID is a valid UUID and if it is unique
	 * @param aPublishingJob
	 * @param aInvalidFields
	 * @param aInvalidJobField 
	 * @param aJobIds 
	 */
	public void validateJobId(PublishingJob aPublishingJob, JSONObject aInvalidFields, JSONObject aInvalidJobField, List<String> aJobIds) {
		// A null ID is flagged but does not return here, so it also goes through the duplicate and
		// UUID checks below.
		if (aPublishingJob.getsPublishingJobId() == null) {
			aInvalidFields.put("valid", false);
			aInvalidJobField.put("sPublishingJobId", "null");
		}
		
		// A duplicate only clears "valid". It adds no job entry and is not added to aJobIds again,
		// and the first occurrence stays unflagged.
		if (aJobIds.contains(aPublishingJob.getsPublishingJobId())) {
			aInvalidFields.put("valid", false);
			return;
		}
		
		try {
		    // Only whether parsing succeeds matters; any exception marks the ID invalid.
		    UUID.fromString(aPublishingJob.getsPublishingJobId());
		  } catch (Exception e) {
			  aInvalidFields.put("valid", false);
			  aInvalidJobField.put("sPublishingJobId", aPublishingJob.getsPublishingJobId());
		  }
		
		// An ID that failed the UUID parse is still recorded, so a later job with the same string
		// counts as a duplicate.
		aJobIds.add(aPublishingJob.getsPublishingJobId());
	}
	
	/**
	 * This method will send a rest call to the ADO server and check if the result is valid
	 * @param sRestResultID
	 * @param aInvalidFields
	 * @param aInvalidJobField 
	 * @param aPluginConfig 
	 * @param eProduct 
	 * @param aCollection 
	 * @param aOptionalRepos 
	 * @param sConfigKey 
	 */
	public void validateRestResult(String sRestResultID, JSONObject aInvalidFields, JSONObject aInvalidJobField, 
			AdoPluginPublishingConfig aPluginConfig, EAdoProduct eProduct, List<String> aCollection, 
			List<String> aOptionalRepos, String sConfigKey) {
		
		if(sRestResultID == null) {
			aInvalidFields.put("valid", false);
			aInvalidJobField.put(sConfigKey, "null");
		} else {
			
			// The REST list is fetched only while aCollection is empty, so one successful fetch
			// serves every later job that passes the same list. After a failed or empty fetch, the
			// next job tries again.
			if(aCollection.size() == 0) {
				String sLang = "en";
				if (aPluginConfig.getsPublishingLanguage()!=null) {
					sLang = aPluginConfig.getsPublishingLanguage();
				}
				try {
					//Converting the String to UUID to catch all the exceptions
					if (!sConfigKey.equals("sSavedQuery")) {
						UUID.fromString(sRestResultID);
					}
					
					Map<String, String[]> aParams = new HashMap<String, String[]>();
					String[] aRangeEndParam = {"-1"};
					String[] aPublishedParam = {"PUBLISHED"};
					aParams.put("range-end", aRangeEndParam);
					aParams.put("scope", aPublishedParam);
					
					Map<String, String> aHeaders = new HashMap<String, String>();
					String sBody = "";
					JSONObject aResultJsonObject = new JSONObject();
					
					aHeaders.put("Accept", "application/json");
					aHeaders.put("Accept-Language", sLang);
					String sPath = "";
					
					//setting the path according to config key
					if(sConfigKey.equals("sRepoId")) {
						sPath = new StringBuilder()
								.append("rest/2.0/repos")
								.toString();
					} else if (sConfigKey.equals("sSavedQuery") && aOptionalRepos.size() > 0) {
						sPath = new StringBuilder()
								.append("rest/2.0/repos/")
								.append(aOptionalRepos.get(0))
								.append("/search/saved-queries")
								.toString();
					} else {
						//return if no sPath is set
						return;
					}
					
					// try-with-resources closes the response on every path, including the non-200
					// throw.
					try (CloseableHttpResponse aHttpResponse = m_aRestClient.sendAndReceiveAuthenticatedRESTRequest(eProduct, ERequestMethod.GET, sPath, aParams, aHeaders, sBody, true)){
							int nStatusCode = aHttpResponse.getStatusLine().getStatusCode();
							
							// Any status other than 200 becomes a RESTRequestException, and the
							// catch below reports the value as invalid.
							if (nStatusCode != 200) { // throw exception if the response code wasn't what we expected
								throw new RESTRequestException(RESTRequestException.getErrorLog(ERequestMethod.GET, sPath, nStatusCode, aHttpResponse.getStatusLine().getReasonPhrase(), eProduct), nStatusCode);
							}
							HttpEntity aResponseEntity = aHttpResponse.getEntity();
							String sResponseText = EntityUtils.toString(aResponseEntity, Charset.forName("UTF-8"));
							//response contains either the repos list or the saved queries
							aResultJsonObject = new JSONObject(sResponseText);
							//this is executed if the result is just empty
							if(aResultJsonObject.length() == 0) {
								aInvalidFields.put("valid", false);
								aInvalidJobField.put(sConfigKey, sRestResultID);
							} else {
								String sResultKey = "";
								if (sConfigKey.equals("sRepoId")) {
									sResultKey = "repos";
								} else if (sConfigKey.equals("sSavedQuery")) {
									sResultKey = "items";
								}
								// "repos" holds repository lists and "items" holds saved queries.
								// A missing key throws JSONException, which marks the value
								// invalid.
								JSONArray aResultsArray = aResultJsonObject.getJSONArray(sResultKey);
								
								for (int i = 0; i < aResultsArray.length(); i++){
									//REST sends IDs with brackets, so cutting first and last char and adding the id to a list
									if (aResultsArray.getJSONObject(i).getString("id").length() == 38) {
										aCollection.add(aResultsArray.getJSONObject(i).getString("id").substring(1, aResultsArray.getJSONObject(i).getString("id").length() - 1));	
									}		
								}
							}
					}
				} catch(JSONException | RESTRequestException | IOException | IllegalArgumentException e) {
					//this is executed if an exception is thrown
					aInvalidFields.put("valid", false);
					aInvalidJobField.put(sConfigKey, sRestResultID);
				}
			}
			
	
			// This also runs after a failed fetch in this call; the value then fails here too and
			// the same key is written again with the same value.
			if (!aCollection.stream().anyMatch(sRestResultID::equals)) {
				aInvalidFields.put("valid", false);
				aInvalidJobField.put(sConfigKey, sRestResultID);
			}
		}
		
		
	}
	
	/**
	 * Tries to parse a string as a long. Logs a warning message on failure and returns the default value instead
	 * @param sLongCandidate The string which should be parsed
	 * @return the parsed long value or the default value
	 */
	private long getLongValueofString(String sLongCandidate) {
		 // Returns 0 for null or non-numeric input, so "12a" yields 0 and callers then look up ID
		 // 0.
		 long lRetVal = 0;
		 try {
			lRetVal = Long.parseLong(sLongCandidate, 10);
		} catch (Exception e) {
			LOG.warn("[COIS] Could not parse string value as long: " + sLongCandidate + " " + e.getMessage());
		}
		return lRetVal;
	}
}
