/*
 * Builds the list of people tied to one job, sorted into managers, watchers, participants and an
 * owner, but only for a caller who is a manager, watcher or initiator of that job. It reads the
 * job's instance id and type from storage, sorts the instance's assignees by role, and starts the
 * participants from the user ids already on the job's tasks. When the job type counts as an
 * activity definition, it adds the user ids and user group ids set on user or review actions that
 * are not yet steps of the instance. Group ids are expanded to user ids, and every distinct id is
 * looked up once for its name. Parsed activity definitions are kept in a shared cache map so that
 * later calls reuse them.
 */
package com.weldero.server.job.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserIdentifier;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.ActivityAction;
import com.weldero.job.JobAssignee;
import com.weldero.job.JobConstants;
import com.weldero.job.JobContext;
import com.weldero.job.JobDefinition;
import com.weldero.job.JobInstance;
import com.weldero.job.JobPluginService;
import com.weldero.job.JobUser;
import com.weldero.job.JobUserCollection;
import com.weldero.job.Step;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.activity.ActivityBatchDefinition;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.entity.TaskStorageManager;
import com.weldero.server.job.factory.JobFactory;
import com.weldero.server.job.step.task.ReviewStep;
import com.weldero.server.job.step.task.UserStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveJobUsersByJobIdTask extends TeamsTask<JobUserCollection>
{
	private static final Log log = LogFactory.getLog(RetrieveJobsTask.class);
	private Long jobId;

	public RetrieveJobUsersByJobIdTask(Long jobId)
	{
		this.jobId = jobId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession session)
			throws BaseTeamsException
	{
		super.assertParameterNotNull("jobId", jobId);
	}

	@Override
	protected TaskResult<JobUserCollection> executeTask(TaskRequest taskRequest, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		log.debug("Retrieving all the users who are participated in the job. Job id - " + jobId);

		JobUserCollection jobUserCollection = new JobUserCollection();

		// The row is read by position: index 0 must hold the job instance id as a Long and index 1
		// the job type as a String, as the casts below need.
		Object[] jobData = JobStorageManager.getInstance().getJobDataByJobId(jobId, taskRequest.getStorageContext());

		if ((jobData == null) || (jobData.length == 0))
		{
			// A job with no data gives a result with no result object, not an empty collection.
			return new TaskResult<JobUserCollection>();
		}

		Long jobInstanceId = (Long) jobData[0];
		String jobType = (String) jobData[1];

		JobPluginService jobPluginService = JobFactory.getInstance().getJobService();

		// Get all the assignee of the job
		List<JobAssignee> jobAssignees = JobFactory.getInstance().getJobService()
				.retrieveJobInstanceAssignees(jobInstanceId);

		// Each list holds the user ids of one assignee role. An assignee with any other role is
		// dropped, and a user with two roles is added to both lists.
		List<UserIdentifier> managers = new ArrayList<UserIdentifier>();
		List<UserIdentifier> watchers = new ArrayList<UserIdentifier>();
		List<UserIdentifier> initiator = new ArrayList<UserIdentifier>();

		// Prepare job assignee's userid lists by role
		if ((jobAssignees != null) && (jobAssignees.size() > 0))
		{
			for (JobAssignee jobAssignee : jobAssignees)
			{
				if (JobConstants.AssigneeRole.MANAGER == jobAssignee.getAssigneeRole())
				{
					managers.add(new UserIdentifier(jobAssignee.getAssigneeUserId()));
				}
				else if (JobConstants.AssigneeRole.WATCHER == jobAssignee.getAssigneeRole())
				{
					watchers.add(new UserIdentifier(jobAssignee.getAssigneeUserId()));
				}
				else if (JobConstants.AssigneeRole.INITIATOR == jobAssignee.getAssigneeRole())
				{
					initiator.add(new UserIdentifier(jobAssignee.getAssigneeUserId()));
				}
			}
		}

		// A caller who is not in any of the three role lists gets the same empty result as a
		// missing job. The task user ids and action users are then never read.
		if (!managers.contains(session.getUserId()) && !watchers.contains(session.getUserId())
				&& !initiator.contains(session.getUserId()))
		{
			return new TaskResult<JobUserCollection>();
		}

		// Retrieve task userids
		List<UserIdentifier> participants = TaskStorageManager.getInstance().getTaskUserIdsByJobId(jobId,
				taskRequest.getStorageContext());

		List<UserIdentifier> userIdList = new ArrayList<UserIdentifier>();
		List<Long> userGroupIds = new ArrayList<Long>();

		// The job type is treated as an activity definition unless the batch job cache exists and
		// has no entry for it. If that cache map is missing, the activity path is still tried. For
		// example, with cached keys {"A"} and job type "B", the flag becomes false.
		boolean isActivityDefinition = true;
		Map<String, List<JobDefinition>> batchJobNames = (Map<String, List<JobDefinition>>) CacheManager.getInstance()
				.getCachedObject("ACTIVITY_INFO", "NAMES_TO_BATCH_JOB_DEFINITIONS");
		if (batchJobNames != null)
		{
			List<JobDefinition> jobDefinitions = batchJobNames.get(jobType);
			if (jobDefinitions == null)
			{
				// the jobType is a job definition
				isActivityDefinition = false;
			}
		}

		if (isActivityDefinition)
		{
			JobInstance jobInstance = jobPluginService.retrieveJobInstance(jobInstanceId, true, true);

			if (jobInstance != null)
			{
				JobContext jobContext = jobInstance.getJobContext();
				String batchJobName = null;

				if (jobContext != null)
				{
					// A batchJobName in the job context picks the definition by that name. Without
					// one, the job type itself is the lookup key.
					batchJobName = (String) jobContext.getData().get("batchJobName");
				}

				// This map is shared through the cache. If it is missing, it starts empty and is
				// written back below, so a definition parsed on this call is found by later calls
				// under the same key.
				Map<String, ActivityBatchDefinition> activityBatchDefinitionMap = (Map<String, ActivityBatchDefinition>) CacheManager
						.getInstance().getCachedObject("ACTIVITY_INFO", "NAME_TO_JOB_BATCH_DEFINITION");
				if (activityBatchDefinitionMap == null)
				{
					activityBatchDefinitionMap = new HashMap<String, ActivityBatchDefinition>();
				}

				ActivityBatchDefinition activityBatchDefinition = null;
				if (batchJobName != null)
				{
					activityBatchDefinition = activityBatchDefinitionMap.get(batchJobName);

					if (activityBatchDefinition == null)
					{
						// On a cache miss, the stored definition is loaded and parsed. If nothing
						// is stored, the definition stays null and nothing is cached, so the same
						// storage lookup runs again on the next call.
						ActivityDefinitionEntity activityDefinitionEntity = ActivityStorageManager.getInstance()
								.retrieveActivityDefinitionByBatchJobName(batchJobName, taskRequest.getStorageContext());
						if (activityDefinitionEntity != null)
						{
							activityBatchDefinition = ActivityUtils.parseActivityDefinition(activityDefinitionEntity
									.getActivityDefinition().getDefinition());
							activityBatchDefinitionMap.put(batchJobName, activityBatchDefinition);
						}
					}
				}
				else
				{
					activityBatchDefinition = activityBatchDefinitionMap.get(jobType);

					if (activityBatchDefinition == null)
					{
						// Same miss handling as the batch name branch, but the definition is
						// loaded and cached under the job type.
						ActivityDefinitionEntity activityDefinitionEntity = ActivityStorageManager.getInstance()
								.retrieveActivityDefinition(jobType, taskRequest.getStorageContext());
						if (activityDefinitionEntity != null)
						{
							activityBatchDefinition = ActivityUtils.parseActivityDefinition(activityDefinitionEntity
									.getActivityDefinition().getDefinition());
							activityBatchDefinitionMap.put(jobType, activityBatchDefinition);
						}
					}
				}

				// The map is written back even when this call added nothing to it.
				CacheManager.getInstance().setCachedObject("ACTIVITY_INFO", "NAME_TO_JOB_BATCH_DEFINITION",
						activityBatchDefinitionMap);

				if (activityBatchDefinition != null)
				{
					// These step names let the loop below skip every action whose id already
					// exists as a step of the instance.
					List<Step> steps = jobInstance.getSteps();
					List<String> stepNames = new ArrayList<String>();
					if (steps != null)
					{
						for (Step step : steps)
						{
							stepNames.add(step.getStepName());
						}
					}

					if (activityBatchDefinition != null)
					{
						if (activityBatchDefinition.getActivityActionMap() != null)
						{
							// Iterate all the activity actions in the activity
							// definition.
							log.debug("Iterating all the activity actions in the activity definition.");
							for (ActivityAction activityAction : activityBatchDefinition.getActivityActionMap()
									.values())
							{
								// The action is not yet started. So it's not
								// available in the job steps.
								if (!stepNames.contains(activityAction.getActionId().asString()))
								{
									Object obj = null;
									try
									{
										// The implementation class is instantiated only to test
										// its type, so it needs an accessible no-argument
										// constructor. A class that cannot be loaded or built is
										// logged, and that action adds no users.
										obj = Class.forName(activityAction.getImplementationClass()).newInstance();
									}
									catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
									{
										log.error("An error occurred while checking action is UserStep or ReviewStep",
												e);
									}
									// Check if the activity action is user step
									// or review step.
									if (obj != null)
									{
										// Only user and review steps add users. Other action types
										// are passed over even if they carry a userIds property.
										if ((obj instanceof UserStep) || (obj instanceof ReviewStep))
										{
											if (activityAction.getActionProperties() != null)
											{
												for (ActionProperty actionProperty : activityAction
														.getActionProperties())
												{
													// A userIds value in braces names a job context key:
													// "{approvers}" reads the list stored under
													// approvers, and each element's string form becomes
													// a user id. A context value that is not such a list
													// is ignored. Any other property value is read as
													// comma-separated ids.
													if ("userIds".equalsIgnoreCase(actionProperty.getId()))
													{
														if ((actionProperty.getValue() != null)
																&& (StringUtils.isNotEmpty(actionProperty.getValue()
																		.toString())))
														{
															String userIdsStr = actionProperty.getValue().toString();

															if ((userIdsStr != null) && (userIdsStr.startsWith("{"))
																	&& (userIdsStr.endsWith("}")))
															{
																String key = userIdsStr.substring(1,
																		userIdsStr.length() - 1);

																Object userIdsValue = jobInstance.getJobContext()
																		.getData().get(key);
																if ((userIdsValue != null)
																		&& (userIdsValue instanceof ListContextWrapper))
																{
																	ListContextWrapper<Object> listContextWrapper = (ListContextWrapper<Object>) userIdsValue;
																	if (listContextWrapper.getListData() != null)
																	{
																		for (Object userId : listContextWrapper
																				.getListData())
																		{
																			userIdList.add(new UserIdentifier(userId
																					.toString()));
																		}
																	}
																}
															}

															else
															{
																// The parts are not trimmed, so "u1, u2" yields "u1"
																// and " u2".
																String[] userIdsArray = userIdsStr.split(",");
																for (String userId : userIdsArray)
																{
																	userIdList.add(new UserIdentifier(userId));
																}
															}
														}
													}

													else if ("userGroupId".equalsIgnoreCase(actionProperty.getId()))
													{
														// In braces, the context value may be a Long, a
														// non-empty String parsed as a Long, or a list. An
														// unbraced value is parsed directly, so "12" adds
														// group 12, and text that is not a number throws
														// NumberFormatException.
														if ((actionProperty.getValue() != null)
																&& (StringUtils.isNotEmpty(actionProperty.getValue()
																		.toString())))
														{
															String userGroupIdStr = actionProperty.getValue()
																	.toString();

															if ((userGroupIdStr != null)
																	&& (userGroupIdStr.startsWith("{"))
																	&& (userGroupIdStr.endsWith("}")))
															{
																String key = userGroupIdStr.substring(1,
																		userGroupIdStr.length() - 1);

																Object userGroupIdValue = jobInstance.getJobContext()
																		.getData().get(key);
																if (userGroupIdValue != null)
																{
																	if (userGroupIdValue instanceof Long)
																	{
																		userGroupIds.add((Long) userGroupIdValue);
																	}
																	else if ((userGroupIdValue instanceof String)
																			&& (StringUtils
																					.isNotEmpty(userGroupIdValue
																							.toString())))
																	{
																		// A String that is not a number throws
																		// NumberFormatException here, which stops the whole
																		// task.
																		userGroupIds.add(new Long(userGroupIdValue
																				.toString()));
																	}
																	else if (userGroupIdValue instanceof ListContextWrapper)
																	{
																		ListContextWrapper<Object> listContextWrapper = (ListContextWrapper<Object>) userGroupIdValue;
																		if (listContextWrapper != null)
																		{
																			if (listContextWrapper.getListData() != null)
																			{
																				// Only the first element of the list is read. Any
																				// later group ids in it are not added.
																				Object usergroupId = listContextWrapper
																						.getListData().get(0);
																				if (usergroupId != null)
																				{
																					userGroupIds.add(new Long(
																							usergroupId.toString()));
																				}
																			}
																		}
																	}
																}
															}
															else
															{
																userGroupIds.add(new Long(userGroupIdStr));
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		if (participants == null)
		{
			participants = new ArrayList<UserIdentifier>();
		}

		// Action users are appended after the task user ids. Duplicates are allowed here and merge
		// only in the set built below.
		participants.addAll(userIdList);

		// Retrieve all the users mapped to the user groups.
		if (userGroupIds.size() > 0)
		{
			log.debug("Getting all the users mapped to the given user groups");

			// All group ids go to storage in one call, and the user ids it returns join the
			// participants.
			List<String> users = SecurityStorageManager.getInstance().retrieveUserIdsbyGroupIds(userGroupIds,
					taskRequest.getStorageContext());

			if (users != null)
			{
				for (String userId : users)
				{
					participants.add(new UserIdentifier(userId));
				}
			}
		}

		// Create set of all the user ids.
		Set<UserIdentifier> userIds = new HashSet<UserIdentifier>();
		// Merging every role into one set means storage gets each distinct id once, even if it
		// appears in several lists.
		userIds.addAll(managers);
		userIds.addAll(watchers);
		userIds.addAll(initiator);
		userIds.addAll(participants);

		// Retrieve all the user details in one shot.
		if ((userIds != null) && (userIds.size() > 0))
		{
			log.debug("Retrieving user data for all the users.");

			// The return object array has the userid and username of the user
			List<Object[]> values = UserStorageManager.getInstance().retrieveUserDataByUserIds(
					new ArrayList<UserIdentifier>(userIds), taskRequest.getStorageContext());

			// One JobUser object is shared by every role list that holds its id. For example, a
			// manager who also has a task appears in both managers and participants.
			if (values != null)
			{
				List<JobUser> participantJobUsers = new ArrayList<JobUser>();
				List<JobUser> managerJobUsers = new ArrayList<JobUser>();
				List<JobUser> watcherJobUsers = new ArrayList<JobUser>();
				JobUser initiatorJobUser = null;

				for (Object[] value : values)
				{
					JobUser jobUser = new JobUser();

					// Set the user details.
					UserIdentifier userId = new UserIdentifier(value[0].toString());
					jobUser.setUserId(userId);
					jobUser.setName(value[1].toString());

					// Put the job user in the corresponding role based list
					if (managers.contains(userId))
					{
						managerJobUsers.add(jobUser);
					}
					if (watchers.contains(userId))
					{
						watcherJobUsers.add(jobUser);
					}
					if (participants.contains(userId))
					{
						participantJobUsers.add(jobUser);
					}
					if (initiator.contains(userId))
					{
						// If there is more than one initiator id, the last matching row becomes
						// the owner.
						initiatorJobUser = jobUser;
					}
				}

				// Empty role lists are left unset on the collection. The owner is always set, even
				// if that sets it to null.
				if (participantJobUsers.size() > 0)
				{
					jobUserCollection.setParticipants(participantJobUsers);
				}

				if (managerJobUsers.size() > 0)
				{
					jobUserCollection.setManagers(managerJobUsers);
				}
				if (watcherJobUsers.size() > 0)
				{
					jobUserCollection.setWatchers(watcherJobUsers);
				}
				jobUserCollection.setOwner(initiatorJobUser);
			}
		}

		log.debug("Successfully retrieved all the users of the job.");

		// Unlike the early returns above, this path sets the collection on the result even when
		// every role list is empty.
		TaskResult<JobUserCollection> taskResult = new TaskResult<JobUserCollection>();

		if (jobUserCollection != null)
		{
			taskResult.setResultObject(jobUserCollection);
		}

		log.trace("<<executeTask()");
		return taskResult;
	}
}
