/*
 * Decides a job branch by checking whether the user of the current security session belongs to a
 * configured set of user groups. initializeProperties declares the group list, the ALL/ANY scope
 * and two output variables. executeDecider parses the configured group IDs and fetches the user's
 * groups through UserServices. It stores the requested groups the user has and the ones the user
 * lacks in the job context, then returns "true" or "false".
 */
package com.weldero.server.activity.decision;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.services.UserServices;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserGroupsEvaluationDecider extends AbstractJobDecider {

	private static final Log log = LogFactory
			.getLog(SecurityPoliciesEvaluationDecider.class);
	private static final String USER_GROUP_IDS = "userGroupIds";
	private static final String EVALUATION_CRITERIA = "evaluationCriteria";
	private static final String CRITERIA_MET_USERGROUPS = "criteriaMetUsergroups";
	private static final String CRITERIA_NOTMET_USERGROUPS = "criteriaNotmetUsergroups";

	/**
	 * Registers two inputs and two optional outputs; the output property values name the context
	 * variables that executeDecider fills.
	 */
	@Override
	protected void initializeProperties(Set<ActionProperty> actionProperties) {

		// Object which represents the user groups the user is evaluated
		// against.

		actionProperties
				.add(new ActionProperty(
						USER_GROUP_IDS,
						"Specify the user groups for which the user will be evaluated. Separate multiple user groups with a comma (,).",
						"User groups", true, DisplayType.USER_GROUP_MULTI,
						"UserGroup", PropertyType.INPUT));

		// Object which represents the context variable to store the list of
		// evaluation criteria

		ActionProperty evalutationProperty = new ActionProperty(
				EVALUATION_CRITERIA,
				"Choose whether all or any of the specified user groups should be assigned to the user.",
				"Evaluation scope", true, PropertyDataType.STRING,
				"{evaluationCriteria}", PropertyType.INPUT);
		// Scope choices are offered as ALL or ANY in a combo box.
		Map<Object, String> evaluationInputValues = new HashMap<Object, String>();
		evaluationInputValues.put("ALL", "ALL");
		evaluationInputValues.put("ANY", "ANY");
		evalutationProperty.setInputValues(evaluationInputValues);
		evalutationProperty.setDisplayType(DisplayType.COMBO);
		actionProperties.add(evalutationProperty);

		// User groups to meet criteria

		ActionProperty criteriaMeetProperty = new ActionProperty(
				CRITERIA_MET_USERGROUPS,
				"The activity context that stores the IDs of the user groups that are assigned to the user.",
				"Qualified user groups", false, PropertyDataType.STRING,
				"{criteriaMetUsergroups}", PropertyType.OUTPUT);
		actionProperties.add(criteriaMeetProperty);

		// User groups not meeting criteria

		ActionProperty criteriaNotMeetProperty = new ActionProperty(
				CRITERIA_NOTMET_USERGROUPS,
				"The activity context that stores the IDs of the user groups that are not assigned to the user.",
				"Disqualified user groups", false, PropertyDataType.STRING,
				"{criteriaNotmetUserGroups}", PropertyType.OUTPUT);
		actionProperties.add(criteriaNotMeetProperty);
	}

	@Override
	public DeciderStatus executeDecider(JobData in_JobDataID,
			JobContext in_JobContext, SecuritySession in_SecuritySession)
			throws BaseTeamsException {
		log.trace(">>excuteDecider()");
		UserIdentifier userId = in_SecuritySession.getUserId();

		DeciderStatus status = null;

		// The bean property value is passed through getDataFromContext, and the string form of the
		// result must be a comma-separated list of numeric IDs. Long.valueOf throws
		// NumberFormatException on any piece that is not a plain number, including one with
		// surrounding spaces.
		String userGroupStr = getBeanProperties().get(USER_GROUP_IDS);
		log.debug("User Group's for performing evaluation : " + userGroupStr);

		Object userGroupIdsObject = getDataFromContext(userGroupStr,
				in_JobContext);
		if (userGroupIdsObject == null) {
			throw new BaseTeamsException(
					ErrorCode.ACTIVITIES.INVALID_REQUEST,
					"UserGroup ids cannot be null.");
		}

		List<TeamsNumberIdentifier> userGroupIdList = new ArrayList<TeamsNumberIdentifier>();

		String[] ids = userGroupIdsObject.toString().split(",");
		for (String id : ids) {
			userGroupIdList.add(new TeamsNumberIdentifier(Long.valueOf(id)));
		}

		// Only the IDs of the session user's groups are kept, for comparison with the requested
		// IDs.
		List<UserGroup> ugList = Arrays.asList((UserServices.getInstance()
				.retrieveUsersUserGroups(userId, in_SecuritySession)));
		List<TeamsNumberIdentifier> ugIdList = new ArrayList<TeamsNumberIdentifier>();
		for (UserGroup ug : ugList) {
			ugIdList.add(ug.getId());
		}

		// Fetch the list of usergroups which does not meet criteria
		List<TeamsNumberIdentifier> criteriaNotMeetUsergroups = new ArrayList<TeamsNumberIdentifier>(
				userGroupIdList);
		if (ugIdList != null) {
			criteriaNotMeetUsergroups.removeAll(ugIdList);
		}

		// Store the list of usergroups to job context
		String criteriaNotmeetAssetsStr = getBeanProperties()
				.get(CRITERIA_NOTMET_USERGROUPS);
		// Without a configured output name, the list goes under the default
		// criteriaNotmetUsergroups; the met list below falls back the same way to
		// criteriaMetUsergroups.
		if (criteriaNotmeetAssetsStr == null) {
			criteriaNotmeetAssetsStr = CRITERIA_NOTMET_USERGROUPS;
		}
		ListContextWrapper<TeamsNumberIdentifier> criteriaNotmeetUsergroupsList = new ListContextWrapper<TeamsNumberIdentifier>();
		criteriaNotmeetUsergroupsList.setListData(criteriaNotMeetUsergroups);

		setDataToContext(criteriaNotmeetAssetsStr,
				criteriaNotmeetUsergroupsList, in_JobContext);

		// Fetch the list of usergroups which does meet criteria
		List<TeamsNumberIdentifier> criteriaMeetUsergroups = new ArrayList<TeamsNumberIdentifier>(
				userGroupIdList);
		// The met list is the requested IDs minus the missing ones, so the two lists split the
		// requested IDs between them in input order. For example, requested {5, 7} with the user
		// in {7, 9} gives missing {5} and met {7}.
		criteriaMeetUsergroups.removeAll(criteriaNotMeetUsergroups);

		// Store this to the job context
		String criteriaMeetUsergroupsStr = getBeanProperties()
				.get(CRITERIA_MET_USERGROUPS);
		if (criteriaMeetUsergroupsStr == null) {
			criteriaMeetUsergroupsStr = CRITERIA_MET_USERGROUPS;
		}
		ListContextWrapper<TeamsNumberIdentifier> criteriaMeetAssets = new ListContextWrapper<TeamsNumberIdentifier>();
		criteriaMeetAssets.setListData(criteriaMeetUsergroups);
		setDataToContext(criteriaMeetUsergroupsStr, criteriaMeetAssets,
				in_JobContext);

		// set the Decider Status

		String evaluationCriteria = getBeanProperties().get(
				EVALUATION_CRITERIA);
		String criteria = (String) getDataFromContext(evaluationCriteria,
				in_JobContext);

		log.debug("EVALUATION CRITERIA passed is " + criteria);
		// Holding every requested group returns "true" whatever the scope. Otherwise ALL returns
		// "false", and any other value, ANY included, returns "true" when the user holds at least
		// one requested group. In the example above the user lacks group 5, so ALL gives "false"
		// and ANY gives "true".
		if (ugIdList.containsAll(userGroupIdList)) {
			status = new DeciderStatus(String.valueOf(true));
		} else if (criteria.equalsIgnoreCase("ALL")) {
			status = new DeciderStatus(String.valueOf(false));
		} else {
			boolean flag = java.util.Collections.disjoint(ugIdList,
					userGroupIdList);

			status = new DeciderStatus(String.valueOf(BooleanUtils.negate(flag)));

		}

		log.trace("<<excuteDecider()");
		return status;
	}

}
