/*
 * Wraps one group id as a serializable value whose equals and hashCode depend only on that id, so
 * contains and hash sets treat two wrappers of one group as the same.
 */
package com.eldanex.export.templates;

import com.eldanex.entity.TeamsNumberIdentifier;

import java.io.Serializable;

/**
 * A user group a delivery template is withheld from; two are equal when they name the same group.
 */
public class DeliveryTemplateException implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier groupId;

	public DeliveryTemplateException()
	{
	}

	public DeliveryTemplateException(TeamsNumberIdentifier groupId)
	{
		this.groupId = groupId;
	}

	public TeamsNumberIdentifier getGroupId()
	{
		return groupId;
	}

	public void setGroupId(TeamsNumberIdentifier groupId)
	{
		this.groupId = groupId;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DeliveryTemplateException))
		{
			return false;
		}
		TeamsNumberIdentifier other = ((DeliveryTemplateException) obj).groupId;
		// Two null ids are equal; a null id never equals a non-null one.
		return (groupId == null) ? other == null : groupId.equals(other);
	}

	@Override
	public int hashCode()
	{
		return (groupId == null) ? 0 : groupId.hashCode();
	}
}
