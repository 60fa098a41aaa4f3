package com.eldanex.server.content.entity;

import com.eldanex.server.common.entity.HibernateAssignment;
import com.eldanex.server.common.entity.HibernateAssignmentId;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Assigns one content object to an entity (an asset): the master content (sequence 0) or a
 * supporting content (sequence 1, 2, ...); the assigned side is the content info entity.
 */
public class ContentAssignment implements HibernateAssignment
{
	private HibernateAssignmentId assignmentId;
	private boolean master;
	private int sequence;
	private ContentInfoEntity contentInfoEntity;

	public ContentAssignment()
	{
	}

	public ContentAssignment(String entityId, String contentId)
	{
		setAssignmentId(new HibernateAssignmentId(entityId, contentId));
	}

	@Override
	public HibernateAssignmentId getAssignmentId()
	{
		return assignmentId;
	}

	@Override
	public void setAssignmentId(HibernateAssignmentId assignmentId)
	{
		this.assignmentId = assignmentId;
	}

	public boolean isMaster()
	{
		return master;
	}

	public void setMaster(boolean master)
	{
		this.master = master;
	}

	public int getSequence()
	{
		return sequence;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public ContentInfoEntity getContentInfoEntity()
	{
		return contentInfoEntity;
	}

	public void setContentInfoEntity(ContentInfoEntity contentInfoEntity)
	{
		this.contentInfoEntity = contentInfoEntity;
	}

	/**
	 * The assigned content info entity (null until loaded).
	 */
	@Override
	public TeamsEntity getAssignedEntity()
	{
		return contentInfoEntity;
	}

	@Override
	public String toString()
	{
		return "ContentAssignment[" + assignmentId + ", master=" + master + ", seq=" + sequence + "]";
	}
}
