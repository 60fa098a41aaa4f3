package com.eldanex.server.security.entity;

import java.util.Date;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Persistent form of a {@link SecurityPolicy} (table SECURITY_POLICIES): the policy itself
 * (id, name, description, ownership type, status), the session that holds its edit lock and
 * who created and last changed it.
 */
public class SecurityPolicyEntity implements TeamsEntity
{
	private SecurityPolicy securityPolicy;
	private Long lockingSession;
	private Date createDate;
	private String createdBy;
	private Date lastUpdateDate;
	private String lastUpdatedBy;

	public SecurityPolicyEntity()
	{
		this.securityPolicy = new SecurityPolicy();
	}

	public TeamsIdentifier getEntityId()
	{
		return securityPolicy.getId();
	}

	/** The policy id as a number (the primary key). */
	public Long getId()
	{
		TeamsNumberIdentifier id = securityPolicy.getId();
		return id == null ? null : id.getTeamsNumberId();
	}

	public void setId(Long id)
	{
		securityPolicy.setId(id == null ? null : new TeamsNumberIdentifier(id));
	}

	public SecurityPolicy getSecurityPolicy()
	{
		return securityPolicy;
	}

	/**
	 * Replaces the policy's values; the policy keeps this entity's id when the new one has none.
	 */
	public void setSecurityPolicy(SecurityPolicy securityPolicy)
	{
		Long id = getId();
		this.securityPolicy = securityPolicy;
		if (securityPolicy.getId() == null && id != null)
		{
			setId(id);
		}
	}

	/** "PUBLIC" or "PRIVATE". */
	public String getOwnershipType()
	{
		return securityPolicy.getOwnershipType();
	}

	public void setOwnershipType(String ownershipType)
	{
		securityPolicy.setOwnershipType(ownershipType);
	}

	/** The policy's state; "DELETED" while it is being deleted. */
	public String getStatus()
	{
		return securityPolicy.getStatus();
	}

	public void setStatus(String status)
	{
		securityPolicy.setStatus(status);
	}

	/** The id of the client session holding the policy's edit lock; null when unlocked. */
	public Long getLockingSession()
	{
		return lockingSession;
	}

	public void setLockingSession(Long lockingSession)
	{
		this.lockingSession = lockingSession;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	public String getCreatedBy()
	{
		return createdBy;
	}

	public void setCreatedBy(String createdBy)
	{
		this.createdBy = createdBy;
	}

	public Date getLastUpdateDate()
	{
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate)
	{
		this.lastUpdateDate = lastUpdateDate;
	}

	public String getLastUpdatedBy()
	{
		return lastUpdatedBy;
	}

	public void setLastUpdatedBy(String lastUpdatedBy)
	{
		this.lastUpdatedBy = lastUpdatedBy;
	}
}
