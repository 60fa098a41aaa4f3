/*
 * Serializable set of values for duplicating a review job. It holds replacement values for the
 * job's fields, two flags that stand beside the description and folder, and three flags about what
 * the duplicate takes over. The class only stores what callers set, with no checks and no link
 * between fields, so any rule tying a flag to its value lies with the code that reads it.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * What a duplicate of a review job takes over, and the values it gets instead.
 */
public class ReviewJobCopyData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	/**
	 * Stored apart from description: setting this true neither clears description nor checks it,
	 * and setting description never resets this flag.
	 */
	private boolean setDescriptionNull;
	private TeamsIdentifier folderId;
	/**
	 * Independent of folderId in the same way: both can be set at once, and nothing here decides
	 * which one wins.
	 */
	private boolean setFolderIdNull;
	private Date dueDate;
	/**
	 * The three Integer ids are null until set, and no range or known-id check is made on them.
	 */
	private Integer typeId;
	private Integer priorityId;
	private Integer modeId;
	/**
	 * A Boolean rather than a primitive, so unlike the flags below it stays null when it is never
	 * set.
	 */
	private Boolean enhancedReviews;
	/**
	 * Plain String held as given; no format or length check.
	 */
	private String hightailAccessCode;
	/**
	 * The three primitive duplicate flags default to false, so a new instance has all of them off
	 * until a setter turns them on.
	 */
	private boolean duplicateParticipants;
	private boolean duplicateTasks;
	private boolean duplicateSettings;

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

	/**
	 * Boolean accessors here use the get prefix, so bean tools or serializers that match on names
	 * see getSetDescriptionNull, not isSetDescriptionNull.
	 */
	public boolean getSetDescriptionNull()
	{
		return setDescriptionNull;
	}

	public void setSetDescriptionNull(boolean setDescriptionNull)
	{
		this.setDescriptionNull = setDescriptionNull;
	}

	public TeamsIdentifier getFolderId()
	{
		return folderId;
	}

	public void setFolderId(TeamsIdentifier folderId)
	{
		this.folderId = folderId;
	}

	public boolean getSetFolderIdNull()
	{
		return setFolderIdNull;
	}

	public void setSetFolderIdNull(boolean setFolderIdNull)
	{
		this.setFolderIdNull = setFolderIdNull;
	}

	public Date getDueDate()
	{
		return dueDate;
	}

	/**
	 * Keeps the caller's Date object, not a copy, so later changes to it show up here.
	 */
	public void setDueDate(Date dueDate)
	{
		this.dueDate = dueDate;
	}

	public Integer getTypeId()
	{
		return typeId;
	}

	public void setTypeId(Integer typeId)
	{
		this.typeId = typeId;
	}

	public Integer getPriorityId()
	{
		return priorityId;
	}

	public void setPriorityId(Integer priorityId)
	{
		this.priorityId = priorityId;
	}

	public Integer getModeId()
	{
		return modeId;
	}

	public void setModeId(Integer modeId)
	{
		this.modeId = modeId;
	}

	public Boolean getEnhancedReviews()
	{
		return enhancedReviews;
	}

	public void setEnhancedReviews(Boolean enhancedReviews)
	{
		this.enhancedReviews = enhancedReviews;
	}

	public String getHightailAccessCode()
	{
		return hightailAccessCode;
	}

	public void setHightailAccessCode(String hightailAccessCode)
	{
		this.hightailAccessCode = hightailAccessCode;
	}

	public boolean getDuplicateParticipants()
	{
		return duplicateParticipants;
	}

	public void setDuplicateParticipants(boolean duplicateParticipants)
	{
		this.duplicateParticipants = duplicateParticipants;
	}

	public boolean getDuplicateTasks()
	{
		return duplicateTasks;
	}

	public void setDuplicateTasks(boolean duplicateTasks)
	{
		this.duplicateTasks = duplicateTasks;
	}

	public boolean getDuplicateSettings()
	{
		return duplicateSettings;
	}

	public void setDuplicateSettings(boolean duplicateSettings)
	{
		this.duplicateSettings = duplicateSettings;
	}
}
