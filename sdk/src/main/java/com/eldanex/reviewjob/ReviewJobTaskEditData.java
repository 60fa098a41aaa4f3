/*
 * Carries the task fields that updateReviewJobTask accepts; fields never set stay null.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * The editable fields of a review job task.
 */
public class ReviewJobTaskEditData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private Date dueDate;
	/**
	 * A priority id rather than the ReviewJobPriority object that ReviewJobTask holds, so callers
	 * pass only the id.
	 */
	private Integer priorityId;
	/**
	 * Matches ReviewJobTask.thumbnailOriginalId; setReviewTaskThumbnail is the service call that
	 * sets a task thumbnail from an asset instead.
	 */
	private TeamsIdentifier thumbnailOriginalId;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Date getDueDate()
	{
		return dueDate;
	}

	public void setDueDate(Date dueDate)
	{
		this.dueDate = dueDate;
	}

	public Integer getPriorityId()
	{
		return priorityId;
	}

	public void setPriorityId(Integer priorityId)
	{
		this.priorityId = priorityId;
	}

	public TeamsIdentifier getThumbnailOriginalId()
	{
		return thumbnailOriginalId;
	}

	public void setThumbnailOriginalId(TeamsIdentifier thumbnailOriginalId)
	{
		this.thumbnailOriginalId = thumbnailOriginalId;
	}
}
