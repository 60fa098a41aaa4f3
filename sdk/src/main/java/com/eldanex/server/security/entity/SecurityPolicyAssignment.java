package com.eldanex.server.security.entity;

import com.eldanex.server.common.entity.HibernateAssignment;
import com.eldanex.server.common.entity.HibernateAssignmentId;
import com.eldanex.server.common.entity.HibernateAssignmentWithNumberId;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Assignment of an asset (entity id: its UOI id) to a security policy (the assigned entity,
 * by its numeric id); table SECURITY_POLICY_UOIS. The key is the pair of ids.
 */
public class SecurityPolicyAssignment implements HibernateAssignment
{
	private HibernateAssignmentWithNumberId assignmentWithNumberId;
	private SecurityPolicyEntity securityPolicyEntity;

	public SecurityPolicyAssignment()
	{
	}

	/** The key: UOI id and numeric security policy id. */
	public HibernateAssignmentWithNumberId getAssignmentWithNumberId()
	{
		return assignmentWithNumberId;
	}

	public void setAssignmentWithNumberId(HibernateAssignmentWithNumberId assignmentWithNumberId)
	{
		this.assignmentWithNumberId = assignmentWithNumberId;
	}

	public HibernateAssignmentId getAssignmentId()
	{
		return assignmentWithNumberId;
	}

	/**
	 * Sets the key; a key with a string id of the assigned entity is turned into the numeric form.
	 */
	public void setAssignmentId(HibernateAssignmentId assignmentId)
	{
		if (assignmentId == null || assignmentId instanceof HibernateAssignmentWithNumberId)
		{
			this.assignmentWithNumberId = (HibernateAssignmentWithNumberId) assignmentId;
		}
		else
		{
			this.assignmentWithNumberId = new HibernateAssignmentWithNumberId(assignmentId);
		}
	}

	public SecurityPolicyEntity getSecurityPolicyEntity()
	{
		return securityPolicyEntity;
	}

	public void setSecurityPolicyEntity(SecurityPolicyEntity securityPolicyEntity)
	{
		this.securityPolicyEntity = securityPolicyEntity;
	}

	/** The security policy assigned (null until it is set or loaded). */
	public TeamsEntity getAssignedEntity()
	{
		return securityPolicyEntity;
	}
}
