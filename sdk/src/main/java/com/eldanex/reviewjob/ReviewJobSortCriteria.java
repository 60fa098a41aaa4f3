package com.eldanex.reviewjob;

import java.io.Serializable;

/**
 * How review jobs are sorted.
 */
public class ReviewJobSortCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ReviewJobSortField sortField;
	private boolean sortOrder;

	/** The fields review jobs sort on, each naming its column. */
	public enum ReviewJobSortField
	{
		NAME("jobs.NAME"), DUE_DATE("jobs.DUE_DATE"), CREATE_DATE("jobs.CREATE_DATE"), STATUS("jobs.STATUS_ID"),
		FOLDER_NAME("folderName"), INITIATOR_USER_NAME("initiatorUserName");

		private final String fieldName;

		ReviewJobSortField(String fieldName)
		{
			this.fieldName = fieldName;
		}

		public String getFieldName()
		{
			return fieldName;
		}
	}

	public ReviewJobSortField getSortField()
	{
		return sortField;
	}

	public void setSortField(ReviewJobSortField sortField)
	{
		this.sortField = sortField;
	}

	public boolean getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(boolean sortOrder)
	{
		this.sortOrder = sortOrder;
	}
}
