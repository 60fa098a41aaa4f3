/*
 * Tests which assets from a context list match a metadata search. The criteria XML is deserialized
 * into a SearchConditionList, and asset-id conditions are appended so the search covers only those
 * assets. The Solr search plugin then returns the matching ids. Matching and non-matching ids are
 * written to job-context variables. The outcome is "true" or "false", depending on whether scope
 * ALL (every asset matched) or ANY (at least one matched) is chosen.
 */
package com.weldero.server.activity.decision;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConditionList;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;
import com.eldanex.server.search.util.SearchPluginUtil;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.decider.AbstractJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Evaluates the metadata of assets against search criteria and generates an outcome based on the result.
 */
public class MetadataEvaluationDecider extends AbstractJobDecider {

	private static final Log log = LogFactory.getLog(MetadataEvaluationDecider.class);
	private static final String METADATA_CRITERIA = "metadataCriteria";
	private static final String EVALUATION_CRITERIA = "evaluationCriteria";
	@Override
	protected void initializeProperties(final Set<ActionProperty> actionProperties) {
		
		// The criteria arrive as serialized SearchConditionList XML, which executeDecider
		// unescapes and deserializes.
		ActionProperty metadataActionProperty = new ActionProperty(METADATA_CRITERIA, "Metadata for evaluation" , "Metadata criteria",Boolean.TRUE, DisplayType.NAMED_VIEW, "MetadataCondition", PropertyType.INPUT);
		metadataActionProperty.setViewClass("com.weldero.mediamanager.restapi.params.SearchConditionListParam");
		actionProperties.add(metadataActionProperty);
		
		// The default {assetIds} names the job-context variable that holds the ids, not the ids
		// themselves.
		ActionProperty moveAssetsAction = new ActionProperty("assetIds", "The activity context variable that stores the IDs of the assets whose metadata will be evaluated.", "Assets", Boolean.TRUE,  PropertyDataType.STRING, "{assetIds}", PropertyType.INPUT);
		actionProperties.add(moveAssetsAction);
		
		// The chosen scope is resolved again through the job context in executeDecider, and the
		// resolved value must be a String equal to ALL or ANY.
		ActionProperty evalutationProperty = new ActionProperty(EVALUATION_CRITERIA, "Choose whether all or any of the evaluated assets should meet the metadata criteria.", "Evaluation scope", Boolean.TRUE,  PropertyDataType.STRING, "{evaluationCriteria}", PropertyType.INPUT);
		
		Map<Object, String> evaluationInputValues = new HashMap<>();
		evaluationInputValues.put("ALL", "ALL");
		evaluationInputValues.put("ANY", "ANY");
		evalutationProperty.setInputValues(evaluationInputValues);
		evalutationProperty.setDisplayType(DisplayType.COMBO);
		
		actionProperties.add(evalutationProperty);
		
		// The two output properties name context variables; when they are unset, executeDecider
		// falls back to the plain names "criteriaMetAssets" and "criteriaNotmetAssets".
		ActionProperty criteriaMeetProperty = new ActionProperty("criteriaMetAssets", "The activity context that stores the IDs of the assets whose metadata meet the criteria.", "Qualified assets", Boolean.FALSE,  PropertyDataType.STRING, "{criteriaMetAssets}", PropertyType.OUTPUT);
		
		actionProperties.add(criteriaMeetProperty);
		
		ActionProperty criteriaNotMeetProperty = new ActionProperty("criteriaNotmetAssets", "The activity context that stores the IDs of the assets whose metadata do not meet the criteria.", "Disqualified assets", Boolean.FALSE,  PropertyDataType.STRING, "{criteriaNotmetAssets}", PropertyType.OUTPUT);

		actionProperties.add(criteriaNotMeetProperty);
		
		
	}
	
	/**
	 * Evaluate property in the context and provide a corresponding outcome.
	 * 
	 */
	@Override
	public DeciderStatus executeDecider(final JobData jobData, final JobContext jobContext, final SecuritySession session) throws BaseTeamsException {
		log.trace(">> executeDecider . MetadataEvaluationDecider");
		DeciderStatus status = null;
		String assetIdStr = getBeanProperties().get("assetIds");
		String metdataConditionListStr = getBeanProperties().get(METADATA_CRITERIA);
		log.debug("Metadata condition list for performing the evalution : " + metdataConditionListStr);
		Object assetIdsObject = getDataFromContext(assetIdStr, jobContext);
		if(assetIdsObject == null){
			throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Asset ids cannot be null");
		}
		
		List<AssetIdentifier> assetIdList = new ArrayList<>();
		
		// Two input shapes are accepted. A ListContextWrapper has each element turned into an id
		// through toString, and null list data leaves the list empty. Any other object is split on
		// commas, so "a1,b2" gives two ids.
		if(assetIdsObject instanceof ListContextWrapper ){
			ListContextWrapper<Object> assetIdListContextWrapper = (ListContextWrapper<Object>) assetIdsObject;
			List<Object> assetIdObjects = assetIdListContextWrapper.getListData();
			if(assetIdObjects != null){
				for (Object assetIdObject : assetIdObjects) {
					if(assetIdObject instanceof TeamsIdentifier){
						assetIdList.add(new AssetIdentifier(assetIdObject.toString()));
					}else{
						assetIdList.add(new AssetIdentifier(assetIdObject.toString()));
					}
				}
			}
			
			
		}else{
			// An empty string still produces one empty id, because splitting "" on commas returns
			// a single empty element.
			String[] assetIdsArray = assetIdsObject.toString().split(",");
			for (String assetId : assetIdsArray) {
				assetIdList.add(new AssetIdentifier(assetId));
			}
		}
		
		// The stored criteria may be HTML-escaped, and JAXB needs the raw XML.
		metdataConditionListStr = StringEscapeUtils.unescapeHtml(metdataConditionListStr);
		JAXBSerializer jaxbSerializer = new JAXBSerializer();
		SearchConditionList searchConditions = jaxbSerializer.deserializeBean(metdataConditionListStr, SearchConditionList.class);
		// The asset conditions below are appended to this same list, after the user's criteria.
		List<SearchCondition> searchConditionList = searchConditions.getSearchConditions();
		// i counts appended conditions and decides which one opens and which one closes the
		// parenthesis group.
		int i = 0;
		if(log.isDebugEnabled()){
			log.debug("Evaluating the metadata of asset's with id's:  ");
			for (AssetIdentifier assetId : assetIdList) {
				log.debug(assetId);
			}
		}
		// Restrict the search to the given assets: "and (id1 or id2 ...)"
		for (AssetIdentifier assetId : assetIdList) {
			
			// Ids a1, a2 and a3 give "... and (id is a1 or id is a2 or id is a3)"; with a single
			// id, that one condition gets both "(" and ")".
			SearchScalarCondition metadataCondition = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID, SearchConstants.OPERATOR_ID__CHAR_IS, assetId.toString());
			searchConditionList.add(metadataCondition);
			if(i++ == 0){
				metadataCondition.setRelationalOperator("and");
				metadataCondition.setLeftParen("(");
			}else{
				metadataCondition.setRelationalOperator("or");
			}
			// This check runs after the post-increment above, so it is true only for the last
			// asset.
			if(i == assetIdList.size()){
				metadataCondition.setRightParen(")");
			}
		}
		

		Search search = new Search();
		search.setPluginId(SearchConstants.SOLR_SEARCH_PLUGIN_ID);
		search.setConditionList(searchConditionList);
		
		SearchPluginUtil pluginHelper = new SearchPluginUtil();
		
		SearchPluginInterface plugin = pluginHelper.retrievePlugin(search.getPluginId(), getTaskRequest().getStorageContext());
		
		// An empty id list skips the search, because no asset restriction was appended and the
		// criteria alone would be searched; the result then stays null.
		SearchPluginResult result = assetIdList.isEmpty() ? null : plugin.runPagedAssetSearch(search, new ServerPluginResources(getTaskRequest().getStorageContext(), session), 0L, 0L, false);
		
		// A null result becomes an empty list, so the steps below never see null.
		List<AssetIdentifier> retrievedAssedIdList = result == null ? new ArrayList<AssetIdentifier>() : Arrays.asList(result.getAssetIds());
		
		String criteriaMeetAssetsStr = getBeanProperties().get("criteriaMetAssets");
		if(criteriaMeetAssetsStr == null){
			criteriaMeetAssetsStr = "criteriaMetAssets";
		}
		ListContextWrapper<AssetIdentifier> criteriaMeetAssets = new ListContextWrapper<AssetIdentifier>();
		criteriaMeetAssets.setListData(retrievedAssedIdList);
		setDataToContext(criteriaMeetAssetsStr, criteriaMeetAssets, jobContext);
		
		// Disqualified assets are the inputs minus the matches. removeAll compares ids through
		// AssetIdentifier equality.
		List<AssetIdentifier> criteriaNotmeetAssets = new ArrayList<AssetIdentifier>(assetIdList);
		if(retrievedAssedIdList != null){
			criteriaNotmeetAssets.removeAll(retrievedAssedIdList);
		}
		String criteriaNotmeetAssetsStr = getBeanProperties().get("criteriaNotmetAssets");
		if(criteriaNotmeetAssetsStr == null){
			criteriaNotmeetAssetsStr = "criteriaNotmetAssets";
		}
		ListContextWrapper<AssetIdentifier> criteriaNotmeetAssetsList = new ListContextWrapper<AssetIdentifier>();
		criteriaNotmeetAssetsList.setListData(criteriaNotmeetAssets);
		setDataToContext(criteriaNotmeetAssetsStr, criteriaNotmeetAssetsList, jobContext);
		
		
		// With an empty input list, containsAll returns true, so the ALL scope yields "true".
		boolean deciderStatus = retrievedAssedIdList.containsAll(assetIdList);
		
		String evaluationCriteria = getBeanProperties().get(EVALUATION_CRITERIA);
		// The cast requires the context value to be a String, and a null value fails on
		// equalsIgnoreCase below.
		String criteria = (String)getDataFromContext(evaluationCriteria, jobContext);
		
		
		log.debug("EVALUATION CRITERIA passed is " + criteria);
		
		// The scope comparison ignores case; a value other than ALL or ANY leaves status null, and
		// that null is returned.
		if (criteria.equalsIgnoreCase("ALL")) {
			status = new DeciderStatus(String.valueOf(deciderStatus));
		} else if (criteria.equalsIgnoreCase("ANY")) {
			
			// disjoint is true when no input id was matched, so negating it gives "true" if at
			// least one matched. For example, inputs a1,a2 with result a2 give "false" under ALL
			// and "true" under ANY.
			deciderStatus = Collections.disjoint(retrievedAssedIdList,
					assetIdList);
			status = new DeciderStatus(String.valueOf(BooleanUtils
					.negate(deciderStatus)));
		}
		
		log.trace("<< executeDecider . MetadataEvaluationDecider");
		return status;
	}
}
