package com.eldanex.reviewjob;

import java.io.Serializable;

/**
 * How review job tasks are sorted: by a task property, or by the review (job) they belong to.
 */
public class ReviewJobTaskSortCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ReviewJobTaskSortField sortField;
	private boolean sortOrder;

	/** The fields tasks sort on, each naming the task property. */
	public enum ReviewJobTaskSortField
	{
		NAME("name"), DUE_DATE("dueDate"), STATUS("taskStatus.id"), PRIORITY("priority.id"), TYPE("taskType.id"), REVIEW("reviewJobId");

		private final String fieldName;

		ReviewJobTaskSortField(String fieldName)
		{
			this.fieldName = fieldName;
		}

		public String getFieldName()
		{
			return fieldName;
		}
	}

	/**
	 * @return the task property of the sort field, or null when there is none
	 */
	public String getSortFieldName()
	{
		return sortField == null ? null : sortField.getFieldName();
	}

	public ReviewJobTaskSortField getSortField()
	{
		return sortField;
	}

	public void setSortField(ReviewJobTaskSortField sortField)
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
