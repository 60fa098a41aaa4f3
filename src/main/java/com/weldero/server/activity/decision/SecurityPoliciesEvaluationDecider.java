/*
 * Decides a job branch by checking whether assets carry a configured set of security policies.
 * initializeProperties declares the inputs (policy list, asset-ID context variable, ALL/ANY scope)
 * and two output list variables. executeDecider resolves the asset IDs from the job context,
 * deserializes the policy list, and fetches each asset's current policies through
 * RetrieveSecurityPoliciesForAssetsTask. It then splits the assets into qualified and disqualified
 * lists, writes both back to the context, and returns "true" or "false" from those lists and the
 * scope.
 */
package com.weldero.server.activity.decision;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecurityPolicyArray;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.security.task.RetrieveSecurityPoliciesForAssetsTask;
import com.eldanex.server.common.task.TaskResult;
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

public class SecurityPoliciesEvaluationDecider extends AbstractJobDecider {

	private static final Log log = LogFactory.getLog(SecurityPoliciesEvaluationDecider.class);
	/**
	 * Bean-property keys that initializeProperties declares and executeDecider reads back as
	 * configured values.
	 */
	private static final String SECURITY_POLICY_IDS = "securityPolicyIds";
	private static final String EVALUATION_CRITERIA = "evaluationCriteria";

	/**
	 * Registers five properties: three inputs, and two optional outputs whose values name the
	 * context variables that executeDecider fills.
	 */
	@Override
	protected void initializeProperties(Set<ActionProperty> actionProperties) {

		ActionProperty securityPolicyProperty = new ActionProperty(
				SECURITY_POLICY_IDS,
				"Specify the security policies for which the assets will be evaluated.",
				"Security policies", true, DisplayType.NAMED_VIEW,
				"SecurityPolicy", PropertyType.INPUT);
		securityPolicyProperty
				.setViewClass("com.weldero.mediamanager.restapi.securitypolicies.representations.SecurityPoliciesCollectionRepresentation");
		actionProperties.add(securityPolicyProperty);

		actionProperties
				.add(new ActionProperty(
						"assetIds",
						"The activity context variable that stores the IDs of the assets whose security policies will be evaluated.",
						"Assets", true, PropertyDataType.STRING, "{assetIds}",
						PropertyType.INPUT));

		ActionProperty evalutationProperty = new ActionProperty(
				EVALUATION_CRITERIA,
				"Choose whether all or any of the evaluated assets should have the specified security policies.",
				"Evaluation scope", true, PropertyDataType.STRING,
				"{evaluationCriteria}", PropertyType.INPUT);
		// The scope is offered as ALL or ANY in a combo box; executeDecider raises an exception
		// for any other value.
		Map<Object, String> evaluationInputValues = new HashMap<Object, String>();
		evaluationInputValues.put("ALL", "ALL");
		evaluationInputValues.put("ANY", "ANY");
		evalutationProperty.setInputValues(evaluationInputValues);
		evalutationProperty.setDisplayType(DisplayType.COMBO);
		actionProperties.add(evalutationProperty);

		ActionProperty criteriaMeetProperty = new ActionProperty(
				"criteriaMetAssets",
				"The activity context that stores the IDs of the assets that have the specified security policies.",
				"Qualified assets", false, PropertyDataType.STRING,
				"{criteriaMetAssets}", PropertyType.OUTPUT);
		actionProperties.add(criteriaMeetProperty);

		ActionProperty criteriaNotMeetProperty = new ActionProperty(
				"criteriaNotmetAssets",
				"The activity context that stores the IDs of the assets that do not have the specified security policies.",
				"Disqualified assets", false, PropertyDataType.STRING,
				"{criteriaNotmetAssets}", PropertyType.OUTPUT);
		actionProperties.add(criteriaNotMeetProperty);

	}

	@SuppressWarnings("unchecked")
	@Override
	public DeciderStatus executeDecider(JobData jobData,
			JobContext instanceContext, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">> executeDecider . SecurityPoliciesEvaluationDecider");
		DeciderStatus status = null;

		// The bean property holds the name of a context variable, not the IDs themselves;
		// getDataFromContext resolves it to the stored value.
		String assetIdStr = getBeanProperties().get("assetIds");

		String securityPolicyStr = getBeanProperties().get(
				SECURITY_POLICY_IDS);
		log.debug("SecurityPolicies for performing evaluation : "
				+ securityPolicyStr);
		Object assetIdsObject = getDataFromContext(assetIdStr, instanceContext);
		if (assetIdsObject == null) {
			throw new BaseTeamsException(
					ErrorCode.ACTIVITIES.INVALID_REQUEST,
					"Asset ids cannot be null");
		}

		List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
		// Two input shapes are accepted. A ListContextWrapper has each element converted through
		// toString. Any other object has its string form split on commas, with each piece used
		// without trimming. A wrapper whose list is null yields no assets.
		if (assetIdsObject instanceof ListContextWrapper) {

			ListContextWrapper<Object> assetIdListContextWrapper = (ListContextWrapper<Object>) assetIdsObject;
			List<Object> assetIdObjects = assetIdListContextWrapper
					.getListData();
			if (assetIdObjects != null) {
				for (Object assetIdObject : assetIdObjects) {
					if (assetIdObject instanceof TeamsIdentifier) {
						assetIdList.add(new AssetIdentifier(assetIdObject
								.toString()));
					} else {
						assetIdList.add(new AssetIdentifier(assetIdObject
								.toString()));
					}
				}
			}
		} else {
			String[] assetIdsArray = assetIdsObject.toString().split(",");
			for (String assetId : assetIdsArray) {
				assetIdList.add(new AssetIdentifier(assetId));
			}
		}

		// The configured policy value is HTML-unescaped before JAXB deserialization into a
		// SecurityPolicyArray, and only the IDs of those policies are kept for comparison.
		@SuppressWarnings("deprecation")
		String unescapeSecurityPolicyStr = StringEscapeUtils
				.unescapeHtml(securityPolicyStr);

		JAXBSerializer serializer = new JAXBSerializer();
		SecurityPolicyArray securityPolicyArray = serializer
				.deserializeBean(unescapeSecurityPolicyStr,
						SecurityPolicyArray.class);

		List<SecurityPolicy> securityPolicyList = Arrays
				.asList(securityPolicyArray.getSecurityPolicies());
		List<TeamsNumberIdentifier> securityPolicyIdList = new ArrayList<TeamsNumberIdentifier>();
		for (SecurityPolicy securityPolicy : securityPolicyList) {
			securityPolicyIdList.add(securityPolicy.getId());
		}

		if (log.isDebugEnabled()) {
			log.debug("Evaluating the security policies of asset's with id's:  ");
			for (AssetIdentifier assetId : assetIdList) {
				log.debug(assetId);
			}
		}

		AssetIdentifier[] assetIds = new AssetIdentifier[assetIdList.size()];
		assetIds = assetIdList.toArray(assetIds);

		RetrieveSecurityPoliciesForAssetsTask task = new RetrieveSecurityPoliciesForAssetsTask(
				assetIds);

		// One task call fetches the policies of every asset at once; the result maps each asset ID
		// to that asset's policy array.
		TaskResult<AssetIdMap<SecurityPolicy[]>> result = task.execute(
				getTaskRequest(), session);
		AssetIdMap<SecurityPolicy[]> assetIdMap = result.getResultObject();

		String evaluationCriteria = getBeanProperties().get(
				EVALUATION_CRITERIA);
		String criteria = (String) getDataFromContext(evaluationCriteria,
				instanceContext);

		log.debug("EVALUATION CRITERIA passed is " + criteria);
		// This provisional status is replaced at the end on every path that returns.
		if (criteria.equalsIgnoreCase("ALL")) {
			status = new DeciderStatus(String.valueOf(true));
		} else {
			status = new DeciderStatus(String.valueOf(false));
		}

		List<AssetIdentifier> criteriaMeetAssets = new ArrayList<AssetIdentifier>();

		// An asset qualifies when its policy IDs include every requested ID; extra policies do not
		// matter. For example, with requested policies {1, 2}, an asset holding {1, 2, 3}
		// qualifies and one holding only {1} does not. Only assets present in the result map can
		// qualify.
		for (AssetIdentifier id : assetIdMap.getAssetIds()) {

			List<SecurityPolicy> spList = Arrays.asList(((assetIdMap
					.getAssociatedObjectForAssetId(id))));

			List<TeamsNumberIdentifier> actualSecurityPolicyIdList = new ArrayList<TeamsNumberIdentifier>();
			for (SecurityPolicy securityPolicy : spList) {
				actualSecurityPolicyIdList.add(securityPolicy.getId());
			}

			if (actualSecurityPolicyIdList.containsAll(securityPolicyIdList)) {

				criteriaMeetAssets.add(id);

			}
		}

		String criteriaMeetAssetsStr = getBeanProperties().get(
				"criteriaMetAssets");

		// If no output variable is configured, the list is stored under the default name
		// criteriaMetAssets.
		if (criteriaMeetAssetsStr == null) {
			criteriaMeetAssetsStr = "criteriaMetAssets";
		}
		ListContextWrapper<AssetIdentifier> criteriaMeetAssetsList = new ListContextWrapper<AssetIdentifier>();
		criteriaMeetAssetsList.setListData(criteriaMeetAssets);

		setDataToContext(criteriaMeetAssetsStr, criteriaMeetAssetsList,
				instanceContext);

		// Create the collection : Does not meet the evaluation criteria
		List<AssetIdentifier> criteriaNotmetAssets = new ArrayList<AssetIdentifier>(
				assetIdList);

		// Remove from master list, the assets which meet the criteria
		if (criteriaMeetAssets != null) {
			// removeAll drops every matching occurrence, so an asset listed twice in the input
			// leaves both places once it qualifies.
			criteriaNotmetAssets.removeAll(criteriaMeetAssets);
		}
		// Save the list to the job context
		String criteriaNotmeetAssetsStr = getBeanProperties()
				.get("criteriaNotmetAssets");

		if (criteriaNotmeetAssetsStr == null) {
			criteriaNotmeetAssetsStr = "criteriaNotmetAssets";
		}
		ListContextWrapper<AssetIdentifier> criteriaNotmeetAssetsList = new ListContextWrapper<AssetIdentifier>();
		criteriaNotmeetAssetsList.setListData(criteriaNotmetAssets);
		setDataToContext(criteriaNotmeetAssetsStr, criteriaNotmeetAssetsList,
				instanceContext);

		// ALL yields true only when every input asset qualified. ANY yields true when at least one
		// did, through the negated disjoint check. With the two assets from the example above, ALL
		// gives "false" and ANY gives "true". The scope comparison ignores case, and any other
		// value raises INVALID_REQUEST after both output lists have already been written to the
		// context.
		boolean deciderStatus = criteriaMeetAssets.containsAll(assetIdList);

		log.debug("EVALUATION CRITERIA passed is " + criteria);
		if (criteria.equalsIgnoreCase("ALL")) {
			status = new DeciderStatus(String.valueOf(deciderStatus));
		} else if (criteria.equalsIgnoreCase("ANY")) {

			deciderStatus = java.util.Collections.disjoint(criteriaMeetAssets,
					assetIdList);

			status = new DeciderStatus(String.valueOf(BooleanUtils
					.negate(deciderStatus)));

		} else {
			throw new BaseTeamsException(
					ErrorCode.ACTIVITIES.INVALID_REQUEST,
					"Invalid evaluation criteria value was specified. Criteria - "
							+ criteria);
		}
		log.trace("<< executeDecider . SecurityPoliciesEvaluationDecider");
		return status;
	}
}
