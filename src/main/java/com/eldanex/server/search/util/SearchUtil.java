package com.eldanex.server.search.util;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PreferenceException;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchFilter;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.SearchSortField;
import com.eldanex.search.SearchTabularCondition;
import com.eldanex.search.SearchTabularFieldCondition;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.search.facet.FacetFieldRequest;
import com.eldanex.search.facet.FacetFieldRestriction;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.task.RetrieveAllFieldsTask;
import com.eldanex.server.metadata.task.RetrieveAllRestrictedMetadataFieldsForUserTask;
import com.eldanex.server.metadata.task.RetrieveAllUnRestrictedMetadataFieldsForUserTask;
import com.eldanex.server.metadata.task.RetrieveAllowedRestrictedKeywordFieldsForUserTask;
import com.eldanex.server.metadata.task.RetrieveModelsTask;
import com.eldanex.server.search.entity.SearchResultEntityStorageManager;
import com.eldanex.server.search.plugin.CheckedOutAssetsPlugin;
import com.eldanex.server.search.plugin.SubscribedAssetsPlugin;
import com.eldanex.server.search.task.RetrieveSearchFiltersForUserTask;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchUtil {
	private static final Log log = LogFactory.getLog(SearchUtil.class);

	final private static String SQL_EXPRESSION_COLUMN = "#COLUMN#";
	final private static String SQL_EXPRESSION_VALUE = "#VALUE#";
	final private static String SQL_EXPRESSION_DATEFMT = "#DATEFMT#";
	final private static String SQL_EXPRESSION_BETWEEN_FROM_VALUE = "#BETWEEN_FROM_VALUE#";
	final private static String SQL_EXPRESSION_BETWEEN_TO_VALUE = "#BETWEEN_TO_VALUE#";

	public static void addSortFieldsToSearchSql(Search search,
			SearchResultEntityStorageManager sMgr,
			SearchSqlBuilderUtil searchSql,
			StorageContext storageContext,
			SecuritySession securitySession)
	throws BaseTeamsException {
		if (search.hasSortFields()) {
			log.debug("caller did provide sort fields, so adding to search");
			sMgr.addSortCriteriaToSelectSql(search.getSortFields(), searchSql,
					storageContext, securitySession);
		} else {
			log.debug("caller did not provide sort fields");
		}
	}

	public static void addSecurityFilterToSearchSql(
			SecuritySession securitySession,
			TaskRequest taskRequest,
			SearchResultEntityStorageManager sMgr,
			SearchSqlBuilderUtil searchSql,
			boolean applySecurityFilterToAdmin) {
		if (securitySession.isSystemAdministrator() &&
			(securitySession.isSystemAdministrator() && applySecurityFilterToAdmin) == false) {

			log.debug("caller is a system administrator, so not adding security filter to search");
		} else {
			log.debug("caller is not a system administrator, so adding security filter to search");
			sMgr.addSecurityCriteriaToSelectSql(searchSql,
					securitySession.getUserId()
					);
		}
	}

	/**
	 * Get the database display date format property out of tresource.
	 *
	 * @return the configured database display date format
	 */
	public static String retrieveDatabaseDisplayDateFormat() throws BaseTeamsException {
		String tresourceValue = null;

		// lookup the DB_DISPLAY_DATE_FMT tresource item
		try {
			TPrefJApi pref = new TPrefJApi();
			tresourceValue = pref.TPrefGetString("COMMON",
				  				  "SERVER",
								  "DB_DISPLAY_DATE_FMT");
		} catch (PreferenceException e) {
			throw new BaseTeamsException("message.error.search.tresource",
										 "error retrieving [COMMON/SERVER] DB_DISPLAY_DATE_FMT from Tresource",
										 e);
		}

		return tresourceValue;
	}
	
	public static List<TeamsIdentifier> getAllUnRestrictedMetadataFieldsForUserList(StorageContext taskStorage,
																					SecuritySession securitySession) {
		List<TeamsIdentifier>returnList = new ArrayList<TeamsIdentifier>();

		try {
			// get all the 'Searchable' non-restricted metadata fields for the user
			// from the database
			RetrieveAllUnRestrictedMetadataFieldsForUserTask task =
			    new RetrieveAllUnRestrictedMetadataFieldsForUserTask();
			TaskRequest taskr = new TaskRequest(taskStorage);
			TaskResult taskResult =
							task.execute(taskr, securitySession);
			returnList = (List) taskResult.getResultDetails().getResultObject();
		} catch (BaseTeamsException e) {
			// do nothing, return empty list
		}
		return returnList;
	}
	
	public static List<TeamsIdentifier> getAllRestrictedMetadataFieldsForUserList(StorageContext taskStorage,
																				  SecuritySession securitySession) {
		// get all the restricted metadata fields for the user
		// from the database
		List<TeamsIdentifier>returnList = new ArrayList<TeamsIdentifier>();

		// if the caller is a system administrator, then no metadata fields are
		// restricted.
		if (securitySession.isSystemAdministrator()) {
			return returnList;  // return empty list, all metadata fields ok
		}

		try {
			RetrieveAllRestrictedMetadataFieldsForUserTask task =
			    new RetrieveAllRestrictedMetadataFieldsForUserTask(securitySession.getUserId());
			TaskRequest taskr = new TaskRequest(taskStorage);
			TaskResult taskResult =
							task.execute(taskr, securitySession);
			returnList = (List) taskResult.getResultDetails().getResultObject();
		} catch (BaseTeamsException e) {
			// the restricted field list is required, so do not continue without it
			throw new RuntimeException("Unable to retrieve restricted metadata field list", e);
		}
		return returnList;
	}
	
	public static List<TeamsIdentifier> getAllowedRestrictedKeywordFieldsForUserList(StorageContext taskStorage,
																					 SecuritySession securitySession) {
		// Get a list of searchable restricted Keyword fields that the user can 
		// use as search conditions
		List<TeamsIdentifier>returnList = new ArrayList<TeamsIdentifier>();
		try {
			RetrieveAllowedRestrictedKeywordFieldsForUserTask task =
			    new RetrieveAllowedRestrictedKeywordFieldsForUserTask();
			TaskRequest taskr = new TaskRequest(taskStorage);
			TaskResult taskResult =
							task.execute(taskr, securitySession);
			returnList = (List) taskResult.getResultDetails().getResultObject();
		} catch (BaseTeamsException e) {
			// log the error, return empty list
			log.error("Unable to retrieve allowed restricted keyword searchable field list", e);
		}
		return returnList;
	}
	
	public static void checkForRestrictedFields(Search search,
												TaskRequest taskRequest,
												SecuritySession securitySession)
	throws BaseTeamsException {
		
		List<TeamsIdentifier> restrictFieldsList = SearchUtil.getAllRestrictedMetadataFieldsForUserList(taskRequest.getStorageContext(),
																										securitySession);
		
		if (restrictFieldsList == null || restrictFieldsList.isEmpty())
			return;		
		
		// Check for restrictions in all search conditions
		List<SearchCondition> conditionList = search.getConditionList();
		if (conditionList != null && !conditionList.isEmpty()) {
			for (SearchCondition condition : conditionList) {
				if (condition instanceof SearchMetadataCondition) {
					SearchMetadataCondition mCondition = (SearchMetadataCondition) condition;
					if (mCondition != null && mCondition.getMetadataFieldId() != null) {
						TeamsIdentifier metadataFieldID = new TeamsIdentifier(mCondition.getMetadataFieldId().asString());
						if (restrictFieldsList.contains(metadataFieldID)) {
							throw new BaseTeamsException("message.error.search.restricted.field",
								    "User is restricted from searching metadata field: " + mCondition.getMetadataFieldId());
						}
					}
				} else if (condition instanceof SearchTabularCondition) {
					List<SearchTabularFieldCondition> tabularFieldList = ((SearchTabularCondition)condition).getTabularFieldList(); 
					for (SearchTabularFieldCondition tfCondition : tabularFieldList) {
						if (tfCondition != null && tfCondition.getMetadataFieldId() != null) {
							TeamsIdentifier metadataFieldID = tfCondition.getMetadataFieldId();
							if (restrictFieldsList.contains(metadataFieldID)) {
								throw new BaseTeamsException("message.error.search.restricted.field",
									    "User is restricted from searching metadata field: " + tfCondition.getMetadataFieldId());
							}
						}
					}
				}
				// other condition types are not checked
			}
		}
		
		// Check for restrictions in all fixed search conditions
		List<SearchCondition> fixedConditionList = search.getFixedConditionList();
		if (fixedConditionList != null && !fixedConditionList.isEmpty()) {
			for (SearchCondition condition : fixedConditionList) {
				if (condition instanceof SearchMetadataCondition) {
					SearchMetadataCondition mCondition = (SearchMetadataCondition) condition;
					if (mCondition != null && mCondition.getMetadataFieldId() != null) {
						TeamsIdentifier metadataFieldID = mCondition.getMetadataFieldId();
						if (restrictFieldsList.contains(metadataFieldID)) {
							throw new BaseTeamsException("message.error.search.restricted.field",
								    "User is restricted from searching metadata field: " + mCondition.getMetadataFieldId());
						}
					}
				} else if (condition instanceof SearchTabularCondition) {
					List<SearchTabularFieldCondition> tabularFieldList = ((SearchTabularCondition)condition).getTabularFieldList(); 
					for (SearchTabularFieldCondition tfCondition : tabularFieldList) {
						if (tfCondition != null && tfCondition.getMetadataFieldId() != null) {
							TeamsIdentifier metadataFieldID = tfCondition.getMetadataFieldId();
							if (restrictFieldsList.contains(metadataFieldID)) {
								throw new BaseTeamsException("message.error.search.restricted.field",
									    "User is restricted from searching metadata field: " + tfCondition.getMetadataFieldId());
							}
						}
					}
				}	
			}
		}
		
		// Check for restricted searchable fields for which user has requested facet 
		// restriction
		List<FacetFieldRestriction> facetFieldRestrictionList = search.getFacetFieldRestrictionList();
		if (facetFieldRestrictionList != null && !facetFieldRestrictionList.isEmpty()) {
			for (FacetFieldRestriction facetFieldRestriction : facetFieldRestrictionList) {
				if (restrictFieldsList.contains(facetFieldRestriction.getFieldId())) {
					throw new BaseTeamsException("message.error.search.restricted.field",
						"User is restricted from performing facet restriction on metadata field: " + 
						facetFieldRestriction.getFieldId());
				}
			}
		}
		
		// Check for restricted searchable fields for which user has requested to
		// return facets
		FacetConfiguration facetConfiguration = search.getFacetConfiguration();
		if (facetConfiguration != null) {
			List<FacetFieldRequest> facetFieldRequestList = facetConfiguration.getFacetFieldRequestList();
			if (facetFieldRequestList != null && !facetFieldRequestList.isEmpty()) {
				boolean haveRestrictedFacetRequest = false;
				for (FacetFieldRequest facetFieldRequest : facetFieldRequestList) {
					if (restrictFieldsList.contains(facetFieldRequest.getFieldId())) {
						haveRestrictedFacetRequest = true;
						break;
					}
				}
				
				// If there are any restricted facet requests, then build a new list with
				// the only non-restricted facet requests, and reset the facet configuration
				// with the new list
				if (haveRestrictedFacetRequest) {
					List<FacetFieldRequest> newFacetFieldRequestList = new ArrayList<FacetFieldRequest>();
					for (FacetFieldRequest facetFieldRequest : facetFieldRequestList) {
						if (!restrictFieldsList.contains(facetFieldRequest.getFieldId())) {
							newFacetFieldRequestList.add(facetFieldRequest);
						}
					}
					facetConfiguration.setFacetFieldRequestList(newFacetFieldRequestList);
				}
			}
		}
		
		// Check for restrictions in all sort fields
		List<SearchSortField> sortFieldList = search.getSortFieldList();
		if (sortFieldList != null && !sortFieldList.isEmpty()) {
			for (SearchSortField sortField : sortFieldList) {
				if (restrictFieldsList.contains(sortField.getMetadataFieldId())) {
					throw new BaseTeamsException("message.error.search.restricted.field",
						    "User is restricted from sorting on metadata field: " + sortField.getMetadataFieldId());
				}
			}
		}
	}
	
	/**
	 * Check for non-searchable fields
	 * 1) If invalid fields in sort list, then :
	 * 	a) If justReturnError is true then set flag to true
	 *  b) Else remove invalid sort fields
	 * 2) If invalid fields in fixed condition list, then :
	 *  a) If justReturnError is true then set flag to true
	 *  b) Else just throw exception
	 * 3) If invalid fields in search condition list, then :
	 * 	a) If justReturnError is true then set flag to true
	 * 	b) Else remove the condition and rebuild conditions list
	 * 
	 * @param search
	 * @param taskRequest
	 * @param securitySession
	 * @param justReturnError - Indicator as to whether error is just set, or the Search object is modified
	 * @return indicator - true, if invalid conditions exists, else false
	 * @throws BaseTeamsException 
	 */
	public static boolean checkForNonSearchableFields(Search search,
														TaskRequest taskRequest,
														SecuritySession securitySession,
														Boolean justReturnError)
	throws BaseTeamsException {
		boolean haveGoodCondition = false;
		boolean haveInvalidCondition = false;
		
		//get all searchable metadata fields for user
		List<TeamsIdentifier> metadataFields = getAllMetadataFields(taskRequest, securitySession);
		
		//get all metadata models
		MetadataModelEntity[] modelEntity = getAllModels(taskRequest, securitySession);

		// Check if sortable fields in sort list
		List<SearchSortField> sortFieldList = search.getSortFieldList();
		if (sortFieldList != null && !sortFieldList.isEmpty()) {
			List<SearchSortField> tmpSortFieldList = new ArrayList<SearchSortField>(sortFieldList.size());
			List<TeamsIdentifier> sortMetadataFields = getAllSortMetadataFields(taskRequest, securitySession);
			for (SearchSortField sortField : sortFieldList) {
				TeamsIdentifier metadataFieldID = new TeamsIdentifier(sortField.getMetadataFieldId().asString());
				if (sortMetadataFields.contains(metadataFieldID)) {
					tmpSortFieldList.add(sortField);
				}
			}
			
			// If there are any invalid sort fields, then set or remove them from search
			if (sortFieldList.size() != tmpSortFieldList.size()) {
				if (justReturnError) {
					haveInvalidCondition = true;
				} else {
					search.clearSortFields();
					for (SearchSortField sortField : tmpSortFieldList) {
						search.addSortField(sortField);
					}
				}
			}
		}

		//Goes through all the fulltext conditions to see if they exist
		List<SearchFulltextCondition> ftConditionList = search.getFulltextConditionList();
		if (ftConditionList != null && !ftConditionList.isEmpty()) {
			haveGoodCondition = true;
		}

		//checks the fixed condition to see if any of them throws a error or not
		List<SearchCondition> fixedConditionList = search.getFixedConditionList();
		if (fixedConditionList != null && !fixedConditionList.isEmpty()) {
			for (SearchCondition condition : fixedConditionList) {
				if (condition instanceof SearchMetadataCondition) {
					SearchMetadataCondition mCondition = (SearchMetadataCondition) condition;
					if (mCondition != null && mCondition.getMetadataFieldId() != null) {
						
						boolean currentConditionValid = false;
						
						// If current search condition has a field ID that is a model or model ID , 
						// apply different search logic
						if (MetadataFieldConstants.METADATA_FIELD_ID__MODEL.equals(mCondition.getMetadataFieldId())) {
							int value = 0;
							try {
								value = Integer.parseInt(mCondition.getValue().replace('"', ' ').trim());								
							} catch (NumberFormatException e) {
								// value stays 0 if the model value is not a number
							}

							for (int i=0; i < modelEntity.length; i++) {
								if (value == modelEntity[i].getModel().getLegacyId()) {
									currentConditionValid = true;
									haveGoodCondition = true;
									break;
								}
							}
							
						// Else current search condition has a regular metadata field ID
						} else {
							TeamsIdentifier metadataFieldID = new TeamsIdentifier(mCondition.getMetadataFieldId().asString());
							if (metadataFields.contains(metadataFieldID)) {
								haveGoodCondition = true;
								currentConditionValid = true;
							}
						}
						
						// If current search condition had bad field ID, then
						// handle error logic
						if (!currentConditionValid) {
							if (justReturnError) {
								haveInvalidCondition = true;
							} else {
								throw new BaseTeamsException("message.error.search.no.valid.condition",
								    "Found invalid fixed search conditions");
							}
						}
						
					}	
				} else if (condition instanceof SearchTabularCondition) {
					SearchTabularCondition tCondition = (SearchTabularCondition) condition;
					List<SearchTabularFieldCondition> tabularConditionList = tCondition.getTabularFieldList(); 
					for (SearchTabularFieldCondition tabularFieldCondition: tabularConditionList) {
						SearchTabularFieldCondition tfCondition = tabularFieldCondition;
						if (tfCondition != null && tfCondition.getMetadataFieldId() != null) {
							
							boolean currentConditionValid = false;
							
							// Check that field ID is valid
							TeamsIdentifier metadataFieldID = new TeamsIdentifier(tfCondition.getMetadataFieldId().asString());
							if (metadataFields.contains(metadataFieldID)) {
								currentConditionValid = true;
								haveGoodCondition = true;
							}
	
							// If current search condition had bad field ID, then
							// handle error logic
							if (!currentConditionValid) {
								if (justReturnError) {
									haveInvalidCondition = true;
								} else {
									throw new BaseTeamsException("message.error.search.no.valid.condition",
									    "Found invalid fixed search conditions");
								}
							}
						}
					}
				}
			}
		}
	
		//checks the metadata conditions to see if any of them throws a error or not
		List<SearchCondition> conditionList = search.getConditionList();
		if (conditionList != null && !conditionList.isEmpty()) {
			boolean haveInvalidSMCondition = false;
			for (SearchCondition condition : conditionList) {
				if (condition instanceof SearchMetadataCondition) {
					SearchMetadataCondition mCondition = (SearchMetadataCondition) condition;
					if (mCondition != null && mCondition.getMetadataFieldId() != null) {
						
						boolean currentConditionValid = false;
						
						// If current search condition has a field ID that is a model or model ID , 
						// apply different search logic
						if (MetadataFieldConstants.METADATA_FIELD_ID__MODEL.equals(mCondition.getMetadataFieldId())) {
							int value = 0;
							try {
								value = Integer.parseInt(mCondition.getValue().replace('"', ' ').trim());
							} catch (NumberFormatException e) {
								// value stays 0 if the model value is not a number
							}
							for (int i=0; i < modelEntity.length; i++) {
								if (value == modelEntity[i].getModel().getLegacyId()) {
									currentConditionValid = true;
									break;
								}
							}
							
						// Else current search condition has a regular metadata field ID
						} else {
							TeamsIdentifier metadataFieldID = new TeamsIdentifier(mCondition.getMetadataFieldId().asString());
							if (metadataFields.contains(metadataFieldID)) {
								currentConditionValid = true;
							}
						}
						
						// If current search condition had bad field ID, then
						// handle error logic
						if (!currentConditionValid) {
							haveInvalidSMCondition = true;
							if (justReturnError) {
								// No action required if caller is just checking for invalid conditions
							} else {
								mCondition.setMetadataFieldId(null);
							}
						} else if (!mCondition.isFilterCondition()) {
							// If you get here, then the current condition is valid, and not a search 
							// filter condition, so set indicator to true
							haveGoodCondition = true;
						}
						
					}	
				} else if (condition instanceof SearchTabularCondition) {
					boolean haveInvalidTabCondition = false;

					SearchTabularCondition tCondition = (SearchTabularCondition) condition;
					List<SearchTabularFieldCondition> tabularConditionList = tCondition.getTabularFieldList(); 
					for (SearchTabularFieldCondition tabularFieldCondition: tabularConditionList) {
						SearchTabularFieldCondition tfCondition = tabularFieldCondition;
						if (tfCondition != null && tfCondition.getMetadataFieldId() != null) {
							
							// Check that field ID is valid
							boolean currentConditionValid = false;
							TeamsIdentifier metadataFieldID = new TeamsIdentifier(tfCondition.getMetadataFieldId().asString());
							if (metadataFields.contains(metadataFieldID)) {
								currentConditionValid = true;
							}

							// If current search condition had bad field ID, then
							// handle error logic
							if (!currentConditionValid) {
								haveInvalidCondition= true;
								if (!justReturnError) {
									haveInvalidTabCondition = true;
									tfCondition.setMetadataFieldId(null);
								}
							} else if (!tCondition.isFilterCondition()) {
								// If you get here, then the current condition is valid, and not a search 
								// filter condition, so set indicator to true
								haveGoodCondition = true;
							}
						}
					}
					
					//Rebuild tabular conditions that contain conditionals with invalid fields
					if (haveInvalidTabCondition && !justReturnError) {
						//build a condition list from tabular condition list
						List<SearchCondition> scl2 = new ArrayList<SearchCondition>();
						for (SearchTabularFieldCondition tabularFieldCondition: tabularConditionList) {
							scl2.add(tabularFieldCondition);
						}
						
						//convert condition list to node tree and remove bad conditions leaving good conditions
						SearchTreeNode stn = buildSearchTree(scl2);
						stn = removeBadConditions(stn);
						
						//convert node tree back to condition list with right paren
						//and left paren for tabular field condition in tcl
						List<SearchCondition> scl = new ArrayList<SearchCondition>();
						scl = rebuildConditionList(stn, null, scl);
						List<SearchTabularFieldCondition> tcl = new ArrayList<SearchTabularFieldCondition>();
						int i = 0;
						for (SearchTabularFieldCondition tabularFieldCondition: tabularConditionList) {						
							if (tabularFieldCondition.getMetadataFieldId() != null) {
								tabularFieldCondition.setLeftParen(scl.get(i).getLeftParen());
								tabularFieldCondition.setRightParen(scl.get(i).getRightParen());
								tabularFieldCondition.setRelationalOperator(scl.get(i).getRelationalOperator());
								i++;
								tcl.add(tabularFieldCondition);
							}
						}
						//reset the tabular field list
						tCondition.setTabularFieldList(tcl);
					}
				} else {
					haveGoodCondition = true;
				}
			}
			
			//Determine if we had a valid search or not (all bad conditions)
			if (!haveGoodCondition && !justReturnError) {
				throw new BaseTeamsException("message.error.search.no.valid.condition",
					    "No valid search conditions");
			}
			
			//remove bad conditions
			if (haveInvalidSMCondition) {
				haveInvalidCondition = true;
				if (!justReturnError) {
					//convert condition list to node tree and remove bad conditions leaving good conditions
					SearchTreeNode stn = buildSearchTree(conditionList);
					stn = removeBadConditions(stn);
					
					//convert node tree back to condition list with right paren
					//and left paren
					List<SearchCondition> scl = new ArrayList<SearchCondition>();
					if (stn != null) {
						scl = rebuildConditionList(stn, null, scl);	
					}
					
					//reset the condition list
					search.setConditionList(scl);
				}
			}
		}
		return haveInvalidCondition;
	}
	
	public static boolean checkForSearchConditions(Search search) {
		if (search.getPluginId().equals(CheckedOutAssetsPlugin.PLUGIN_ID) ||
			search.getPluginId().equals(SubscribedAssetsPlugin.PLUGIN_ID))
			return true;
		
		return (search.getConditionList() != null && search.getConditionList().size() > 0) ||
			(search.getFulltextConditionList() != null && search.getFulltextConditionList().size() > 0) ||
			(search.getFixedConditionList() != null && search.getFixedConditionList().size() > 0);
	}
	//-------------------------------------------------------------------------------------------
	//-- private helper methods----------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------
	private static MetadataModelEntity[] getAllModels(TaskRequest request,
													  SecuritySession session) throws BaseTeamsException{
		RetrieveModelsTask retrieveModelsTask = new RetrieveModelsTask(true);
		TaskResult result  = retrieveModelsTask.executeTask(request, session);
		return (MetadataModelEntity[]) result.getResultObject();	   	    
	}
	
	private static List<TeamsIdentifier> getAllMetadataFields(TaskRequest request, 
													          SecuritySession session) throws BaseTeamsException{
		RetrieveAllFieldsTask task = new RetrieveAllFieldsTask();

		TaskResult<MetadataField[]> result = task.execute(request, session);
		MetadataField[] Fields = result.getResultObject();

		List<TeamsIdentifier> mdfList = new ArrayList<TeamsIdentifier>(Fields.length);

		for (int i = 0; i < Fields.length; i++) {
			if (Fields[i].isSearchable()) {
				if (!mdfList.contains(Fields[i].getId())) {
					mdfList.add(Fields[i].getId());
				}
			}
		}
		
		return mdfList;
	}
	
	private static List<TeamsIdentifier> getAllSortMetadataFields(TaskRequest request, 
																  SecuritySession session) throws BaseTeamsException{
		RetrieveAllFieldsTask task = new RetrieveAllFieldsTask();

		TaskResult<MetadataField[]> result = task.execute(request, session);
		MetadataField[] Fields = result.getResultObject();

		List<TeamsIdentifier> mdfList = new ArrayList<TeamsIdentifier>(Fields.length);

		for (int i = 0; i < Fields.length; i++) {
			if (Fields[i].isSortable()) {
				if (!mdfList.contains(Fields[i].getId())) {
					mdfList.add(Fields[i].getId());
				}
			}
		}
		
		return mdfList;
	}
	
	/**
	 * Build a binary tree of SearchTreeNodes from a list of nodes.
	 * This is used for sorting conditions by precedence.
	 * @param conditionList
	 * @return
	 * @throws BaseTeamsException
	 */
	public static SearchTreeNode buildSearchTree(List<SearchCondition> conditionList)
	throws BaseTeamsException {
		Stack<SearchTreeNode> nodeStack = new Stack<SearchTreeNode>();
		Stack<String> operStack = new Stack<String>();
		SearchTreeNode returnStn = null;

		if(conditionList == null || conditionList.isEmpty()) {
			return returnStn;
		}

		for (SearchCondition condition: conditionList) {

			String oper = condition.getRelationalOperator();
			String lparen = condition.getLeftParen();
			String rparen = condition.getRightParen();

			// check if we need to combine previous branch nodes
			if(oper != null && oper.length() != 0) {
				while(!operStack.empty()) {
					String o2 = operStack.peek();
					if (o2.contentEquals(oper) ||
						(o2.contentEquals("and") && oper.contentEquals("or"))) {

						o2 = operStack.pop();
						SearchTreeNode stn2 = new SearchTreeNode(o2, null);
						stn2.setRnode(nodeStack.pop());
						stn2.setLnode(nodeStack.pop());
						nodeStack.push(stn2);
					} else {
						break;
					}
				}
			}

			if(oper != null && oper.length() != 0) {
				operStack.push(oper);
			}
			if(lparen != null && lparen.length() != 0) {
				for(int i=0; i < lparen.length(); i++) {
					if(lparen.charAt(i) == '(') {
						operStack.push("(");
					}
				}
			}
			condition.setLeftParen("");
			condition.setRightParen("");
			SearchTreeNode stn = new SearchTreeNode(null, condition);
			nodeStack.push(stn);

			if(rparen != null && rparen.length() != 0) {
				for(int i=0; i < rparen.length(); i++) {
					if(rparen.charAt(i) == ')') {
						boolean foundMatch = false;
						while (!operStack.empty()) {
							String o2 = operStack.pop();
							if(o2.contentEquals("(")) {
								foundMatch = true;
								break;
							}
							SearchTreeNode stn2 = new SearchTreeNode(o2, null);
							stn2.setRnode(nodeStack.pop());
							stn2.setLnode(nodeStack.pop());
							nodeStack.push(stn2);
						}
						if (foundMatch == false) {
						throw new BaseTeamsException("message.error.search.no.valid.condition",
						    "Unbalanced Parens");
						}
					}					
				}
			}

		}
		//odd ball case if there were operators at the end of the conditionList
		while(!operStack.empty()) {
			String o2 = operStack.pop();
			if(o2.contentEquals("(")) {
				throw new BaseTeamsException("message.error.search.no.valid.condition",
				    "Unbalanced Parens");
			}
			SearchTreeNode stn2 = new SearchTreeNode(o2, null);
			stn2.setRnode(nodeStack.pop());
			stn2.setLnode(nodeStack.pop());
			nodeStack.push(stn2);
		}

		//nodeStack should only contain the top node of this tree
		returnStn = nodeStack.pop();

		return returnStn;
	}

	/**
	 * Traverse the node tree and prune any invalid branches leaving only
	 * valid nodes from a search standpoint.
	 * @param searchTreeNode
	 * @return
	 */
	public static SearchTreeNode removeBadConditions(SearchTreeNode searchTreeNode) {
		SearchTreeNode returnStn = null;
		if(searchTreeNode.isOperatorNode()) {
			SearchTreeNode lStn = removeBadConditions(searchTreeNode.getLnode());
			SearchTreeNode rStn = removeBadConditions(searchTreeNode.getRnode());
			searchTreeNode.setLnode(lStn);
			searchTreeNode.setRnode(rStn);
			if (lStn != null && rStn != null) {
				returnStn = searchTreeNode;
			} else if (lStn == null && rStn != null) {
				returnStn = rStn;
			} else if (rStn == null && lStn != null) {
				returnStn = lStn;
			}

		} else {
			returnStn = searchTreeNode;
			SearchCondition condition = searchTreeNode.getCondition();
			if (condition instanceof SearchMetadataCondition) {
				SearchMetadataCondition mCondition = (SearchMetadataCondition) condition;
				if (mCondition.getMetadataFieldId() == null) {
					returnStn = null;
				}
			}
		}
		return returnStn;
	}

	/**
	 * Convert SearchTreeNode into a condition list with proper parens.
	 * @param searchTreeNode
	 * @param operator
	 * @param conditionList
	 * @return
	 */
	public static List<SearchCondition> rebuildConditionList(SearchTreeNode searchTreeNode,
				String operator, List<SearchCondition> conditionList) {
		boolean parenSw = false;
		int conditionIndex = 0;

		if(searchTreeNode.isOperatorNode()) {
			// Parenthesize the left branch when both branches are operator nodes, or when
			// the left branch is an operator node with a different operator.
			if ((searchTreeNode.getLnode().isOperatorNode() &&
				 searchTreeNode.getRnode().isOperatorNode()) ||
				(searchTreeNode.getLnode().isOperatorNode() &&
				 !searchTreeNode.getLnode().getOperator().equals(searchTreeNode.getOperator()))){
				conditionIndex = conditionList.size();
				parenSw = true;
			}
			conditionList = rebuildConditionList(searchTreeNode.getLnode(), operator, conditionList);
			if (parenSw) {
				String lParen = conditionList.get(conditionIndex).getLeftParen().concat("(");
				conditionList.get(conditionIndex).setLeftParen(lParen);
				String rParen = conditionList.get(conditionList.size()-1).getRightParen().concat(")");
				conditionList.get(conditionList.size()-1).setRightParen(rParen);
			}

			parenSw = false;
			if (searchTreeNode.getRnode().isOperatorNode()) {
				conditionIndex = conditionList.size();
				parenSw = true;
			}
			conditionList = rebuildConditionList(searchTreeNode.getRnode(), searchTreeNode.getOperator(), conditionList);
			if (parenSw) {
				String lParen = conditionList.get(conditionIndex).getLeftParen().concat("(");
				conditionList.get(conditionIndex).setLeftParen(lParen);
				String rParen = conditionList.get(conditionList.size()-1).getRightParen().concat(")");
				conditionList.get(conditionList.size()-1).setRightParen(rParen);
			}
		} else {
			searchTreeNode.getCondition().setRelationalOperator(operator);
			conditionList.add(searchTreeNode.getCondition());
		}
		return conditionList;
	}
	
	
	
	
	
	
	
	
	/**
	 * Populate the tokens of the passed in sql expression with the call
	 * parameters; values are replaced by bind markers and added to argList.
	 *
	 * @param operatorId
	 * @param tokenizedSqlExpression
	 * @param tableAliasAndColumn
	 * @param value
	 * @param dateFormat
	 * @param argList
	 * @return
	 * @throws BaseTeamsException
	 */
	public static String populateSqlExpression(TeamsIdentifier operatorId,
											   String tokenizedSqlExpression,
											   String tableAliasAndColumn,
											   String value,
											   String dateFormat,
											   List argList)
	throws BaseTeamsException {
		
		if (log.isDebugEnabled()) {
			log.debug("tokenized sqlExpression = " + tokenizedSqlExpression);
		}		
		String populatedSqlExpression = tokenizedSqlExpression;
		
		// replace column
		if (tableAliasAndColumn != null) {
			populatedSqlExpression = populatedSqlExpression.replaceAll(SQL_EXPRESSION_COLUMN, tableAliasAndColumn);			
		}
		
		// replace format
		if (dateFormat != null) {
			populatedSqlExpression = populatedSqlExpression.replaceAll(SQL_EXPRESSION_DATEFMT, dateFormat);
		}
				
		// process criteria if its a NUMBER or DATE BETWEEN operator
		if (operatorId.equals(SearchConstants.OPERATOR_ID__DATE_IS_BETWEEN) ||
			operatorId.equals(SearchConstants.OPERATOR_ID__NUMBER_IS_BETWEEN)) {
			
			populatedSqlExpression = populateBetweenExpression(value,
															   populatedSqlExpression,
															   argList);				
		}
		
		// replace criteria value
		if (value != null) {
			populatedSqlExpression = populateAndModifyValue(populatedSqlExpression,
															SQL_EXPRESSION_VALUE,
															value,
															argList);
		}

		if (log.isDebugEnabled()) {
			log.debug("populated sqlExpression = " + populatedSqlExpression);
		}
		return populatedSqlExpression;
	}
	
	/**
	 * used for finding the position of the token to replace the value
	 * inside of an expression such as %#VALUE#% for LIKE operators
	 *
	 * @param sourceString
	 * @param tokenToReplace
	 * @param value
	 * @param argList
	 * @return
	 */
	private static String populateAndModifyValue(String sourceString,
												 String tokenToReplace,
												 String value,
												 List argList) {
		
		StringTokenizer tokenizer = new StringTokenizer(sourceString, " ", false);
		while(tokenizer.hasMoreTokens()) {
			String currentToken = tokenizer.nextToken();
			if (StringUtils.contains(currentToken, tokenToReplace)) {
				sourceString = sourceString.replaceAll(currentToken, "?");
				String modifiedValue = currentToken.replace(tokenToReplace, value);
				argList.add(modifiedValue);
			}
		}

		return sourceString;
	}
	

	/**
	 * Split a "from and to" value and populate the between tokens
	 * of the sql expression.
	 *
	 * @param value
	 * @param populatedSqlExpression
	 * @param argList
	 * @return
	 * @throws BaseTeamsException
	 */
	private static String populateBetweenExpression(String value,
													String populatedSqlExpression,
													List argList)
	throws BaseTeamsException {

		if (value == null) {
			throw new BaseTeamsException("message.error.search.metadata.operator.between",
								 		 "search value cannot be null when using NUMBER BETWEEN operator");
		}

		int i = findIndexInStringIgnoringCase(value, 
				"and",
				0);

		if (i < 1 || value.length() <= (i + 3)) {
			throw new BaseTeamsException("message.error.search.metadata.operator.between",
								 		 "invalid value for NUMBER BETWEEN operator: [" + value + "]");
		}
		String fromValue = value.substring(0, i).trim();
		String toValue = value.substring(i + 3).trim();
		populatedSqlExpression = populateAndModifyValue(populatedSqlExpression,
														SQL_EXPRESSION_BETWEEN_FROM_VALUE,
														fromValue,
														argList);
		populatedSqlExpression = populateAndModifyValue(populatedSqlExpression,
														SQL_EXPRESSION_BETWEEN_TO_VALUE,
														toValue,
														argList);
		return populatedSqlExpression;
	}

	/**
	 * Find the index of searchSubstring in inputString, ignoring case,
	 * starting at positionString.
	 * 
	 * @param inputString
	 * @param searchSubstring
	 * @param positionString
	 * @return the index found, or -1
	 */
	private static int findIndexInStringIgnoringCase(String inputString, 
			 										 String searchSubstring, 
			 										 int positionString ) {

		String lowercaseRendition = searchSubstring.toLowerCase();

		int lowercaseLength = lowercaseRendition.length();
		int total = inputString.length() - lowercaseLength + 1;

		for (int i = positionString; i < total; i++) {
			int j;
			for (j = 0; j < lowercaseLength; j++) {
				char currentCharacter = Character.toLowerCase(inputString.charAt(i + j));
				if (lowercaseRendition.charAt(j) != currentCharacter) {
					break;
				}
			}
			if (j == lowercaseLength) {	
				return i;
			}
		}

		return -1;
	}

	/**
	 * Retrieves search filters for user, and adds them to the Search object
	 * 
	 * @param search The search object that will be run against
	 * @param taskRequest The task request
	 * @param securitySession The current user security session
	 * 
	 * @return the passed search object with the added search filter conditions
	 */
	public static Search addSearchFilters(Search search, 
					  					  TaskRequest taskRequest, 
					  					  SecuritySession securitySession) {
		boolean createScalarConditions = true;
		
		// Search filters are not added for the checked out and subscribed assets plugins
		TeamsIdentifier pluginId = search.getPluginId();
		if (pluginId.equals(CheckedOutAssetsPlugin.PLUGIN_ID) || pluginId.equals(SubscribedAssetsPlugin.PLUGIN_ID)) {
			return search;
		}
		
		// Database and legacy search plugins get metadata conditions, all others get
		// scalar conditions
		if (pluginId.equals(SearchConstants.DATABASE_SEARCH_PLUGIN_ID) || pluginId.equals(SearchConstants.LEGACY_SEARCH_PLUGIN_ID)) {
			createScalarConditions = false;
		}
		
		// retrieve the search filters for the user from the database to
		// attach onto the search if they exist.
		List<SearchFilter> userSearchFilterList = null;
		try {
			RetrieveSearchFiltersForUserTask task = new RetrieveSearchFiltersForUserTask();
			TaskResult<List<SearchFilter>> taskResult =	task.execute(taskRequest, securitySession);
			userSearchFilterList = taskResult.getResultObject();
		} catch (BaseTeamsException bte) {
			log.warn("Errror occurred retrieving search filters for user. Search will be run without");
		}

		// if user has search filters, then append each search filter to 
		// existing list of search conditions.
		if (userSearchFilterList!=null && !userSearchFilterList.isEmpty()) {
			boolean addConnectingOperator = false;
			
			// get search conditions
			List<SearchCondition> conditionList = search.getConditionList();
			
			if (conditionList == null) {
				search.setConditionList(new ArrayList<SearchCondition>());
					
			} else if (!conditionList.isEmpty()) {
				addConnectingOperator = true;
				SearchCondition headCondition = conditionList.get(0);

				// append new left paren to condition head (if null, just set new paren,
				// if not null, then append new paren to existing one
				String leftParen = headCondition.getLeftParen();
				if (leftParen==null) {
					headCondition.setLeftParen("(");
				} else {
					headCondition.setLeftParen(leftParen.concat("("));
				}


				// append new right paren to condition tail  (if null, just set new paren,
				// if not null, then append new paren to existing one
				SearchCondition tailCondition = conditionList.get(conditionList.size()-1);
				String rightParen = tailCondition.getRightParen();
				if (rightParen==null) {
					tailCondition.setRightParen(")");
				} else {
					tailCondition.setRightParen(rightParen.concat(")"));
				}
			}

			// iterate the search filters, and add new search condition for each
			for (SearchFilter searchFilter : userSearchFilterList) {
				search.addCondition(convertSearchFilterToSearchCondition(searchFilter, 
										addConnectingOperator, createScalarConditions));
				addConnectingOperator = true;
			}
		}
		
		return search;
	}

	private static SearchCondition convertSearchFilterToSearchCondition(SearchFilter searchFilter, 
												boolean addConnectingOperator, 
												boolean createScalarConditions) {

		SearchCondition filterSearchCondition = null;
		if (createScalarConditions) {
			filterSearchCondition = 
				new SearchScalarCondition(new TeamsIdentifier(searchFilter.getFieldId()), 
					  				  	  new TeamsIdentifier(searchFilter.getOperatorId()), 
					  					  searchFilter.getValue());
		} else {
			filterSearchCondition = 
				new SearchMetadataCondition(new TeamsIdentifier(searchFilter.getFieldId()), 
									  		new TeamsIdentifier(searchFilter.getOperatorId()), 
									  		searchFilter.getValue());			
		}
		filterSearchCondition.setFilterCondition(true);
		
		// add "and" operator if caller requested to add it
		if (addConnectingOperator) {
			filterSearchCondition.setRelationalOperator("and");
		}
		
		// return search condition object
		return filterSearchCondition;
	}
}
