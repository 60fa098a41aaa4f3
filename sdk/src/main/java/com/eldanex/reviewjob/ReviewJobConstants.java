package com.eldanex.reviewjob;

/**
 * Constants of review jobs: status, role, mode and task type ids, and the enums that callers pass.
 */
public class ReviewJobConstants
{

	/** Review job status ids (OTMM_RVJOB_STATUSES). */
	public static final Integer STATUS_DRAFT = Integer.valueOf(1);
	public static final Integer STATUS_IN_PROGRESS = Integer.valueOf(2);
	public static final Integer STATUS_COMPLETE = Integer.valueOf(3);
	public static final Integer STATUS_DELETED = Integer.valueOf(4);

	/** The job manager role id (the same id in classic and simplified jobs). */
	public static final Integer JOB_MANAGER_ROLE_ID = Integer.valueOf(10);

	/** Review job styles: classic jobs use the original roles, simplified jobs the simple roles. */
	public static final Integer STYLE_CLASSIC = Integer.valueOf(0);
	public static final Integer STYLE_SIMPLIFIED = Integer.valueOf(1);

	/** The strict review mode id: participants review with their own session, no proxy user. */
	public static final Integer STRICT_REVIEW_MODE = Integer.valueOf(1);

	/** Which participants a review job is read with. */
	public enum PARTICIPANT_RETRIEVAL
	{
		NONE, CURRENT, ALL
	}

	/** Participant sort fields, each naming the participant property it sorts on. */
	public enum PARTICIPANT_SORT_FIELD
	{
		FULL_NAME("fullName"), FIRST_NAME("firstName"), LAST_NAME("lastName");

		private final String internalId;

		PARTICIPANT_SORT_FIELD(String internalId)
		{
			this.internalId = internalId;
		}

		public String getInternalId()
		{
			return internalId;
		}
	}

	/** Which jobs a search returns by the searching user's job manager role. */
	public enum MANAGER_FILTER
	{
		ALL, MANAGER_ONLY, NON_MANAGER_ONLY, TEMP_MANAGER_ONLY, MANAGER_AND_TEMP_MANAGER
	}

	/** Why one element of a review job operation failed. */
	public enum ERROR
	{
		ASSET_ALREADY_EXISTS, ASSET_NOT_ALLOWEED_NO_DOWNLOAD_PERMISSION, ASSET_NOT_ALLOWEED_NO_VIEW_PERMISSION,
		ASSET_NOT_FOUND, CONTAINER_NOT_ALLOWED, CONTAINER_TYPE_NOT_ALLOWED, CREATING, DATABASE_ERROR, DELETED_ASSET,
		EXISTING_ELEMENT, LAST_JOB_MANAGER, LAST_TASK_ASSIGNEE, NOT_REVIEW_MEMBER, NOT_SUPPORTED_FOR_TASKSTATUS,
		NOT_SUPPORTED_FOR_TASKTYPE, NOT_TASK_ASSIGNEE, NOT_TASK_MEMBER, OPERATION_NOT_ALLOWED, QUICKLIST_DUPLICATE,
		QUICKLIST_INVALID, QUICKLIST_NOT_FOUND, USER_DISABLED, USER_HAS_TASKS, USER_INVALID_ROLE, USER_NOT_ALLOWED,
		USER_NOT_FOUND
	}

	/** Task type ids (OTMM_RVJOB_TASK_TYPES). */
	public enum TASK_TYPE
	{
		REVIEW_ASSET_TASK(1), APPROVE_ASSET_TASK(2), CREATE_ASSET_TASK(3), JOB_ACCESS_TASK(4);

		private final int value;

		TASK_TYPE(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/** The roles of classic review jobs. */
	public enum ORIGINAL_ROLE
	{
		JOB_MANAGER(10), CONTENT_PROVIDER(20), REVIEWER(30), APPROVER(40);

		private final Integer roleId;

		ORIGINAL_ROLE(int roleId)
		{
			this.roleId = Integer.valueOf(roleId);
		}

		public Integer getRoleId()
		{
			return roleId;
		}

		/**
		 * @return the role with this id, or null when none has it
		 */
		public static ORIGINAL_ROLE valueOfRoleId(Integer roleId)
		{
			for (ORIGINAL_ROLE role : values())
			{
				if (role.roleId.equals(roleId))
				{
					return role;
				}
			}
			return null;
		}
	}

	/** The roles of simplified review jobs. */
	public enum SIMPLE_ROLE
	{
		JOB_MANAGER(10), COLLABORATOR(60), VIEWER(70);

		private final Integer roleId;

		SIMPLE_ROLE(int roleId)
		{
			this.roleId = Integer.valueOf(roleId);
		}

		public Integer getRoleId()
		{
			return roleId;
		}

		/**
		 * @return the role with this id, or null when none has it
		 */
		public static SIMPLE_ROLE valueOfRoleId(Integer roleId)
		{
			for (SIMPLE_ROLE role : values())
			{
				if (role.roleId.equals(roleId))
				{
					return role;
				}
			}
			return null;
		}
	}

	private ReviewJobConstants()
	{
	}
}
