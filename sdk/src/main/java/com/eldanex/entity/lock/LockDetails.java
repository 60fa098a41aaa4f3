/*
 * A mutable bean with the lock state of one object, which LockFailedData pairs with a refusal
 * reason; no field is checked, so any may be null.
 */
package com.eldanex.entity.lock;

import java.io.Serializable;
import java.util.Date;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The lock state of one object: its id, who holds the lock and since when, and the kind of lock
 * (e.g. UNIT_LOCK, CONTENT_LOCK).
 */
public class LockDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier entityId;
	private TeamsIdentifier lockOwner;
	private Date lockDate;
	private String lockType;

	public LockDetails()
	{
	}

	/**
	 * Keeps the four references as given; the Date is not copied, so later changes to the caller's
	 * Date show here.
	 */
	public LockDetails(TeamsIdentifier entityId, TeamsIdentifier lockOwner, Date lockDate, String lockType)
	{
		this.entityId = entityId;
		this.lockOwner = lockOwner;
		this.lockDate = lockDate;
		this.lockType = lockType;
	}

	public TeamsIdentifier getEntityId()
	{
		return entityId;
	}

	public void setEntityId(TeamsIdentifier entityId)
	{
		this.entityId = entityId;
	}

	public TeamsIdentifier getLockOwner()
	{
		return lockOwner;
	}

	public void setLockOwner(TeamsIdentifier lockOwner)
	{
		this.lockOwner = lockOwner;
	}

	public Date getLockDate()
	{
		return lockDate;
	}

	public void setLockDate(Date lockDate)
	{
		this.lockDate = lockDate;
	}

	public String getLockType()
	{
		return lockType;
	}

	public void setLockType(String lockType)
	{
		this.lockType = lockType;
	}

	@Override
	public String toString()
	{
		// Null owner or date parts are dropped: a content lock on 12 held by 7 with no date reads
		// "CONTENT_LOCK on 12 held by 7".
		return lockType + " on " + entityId + (lockOwner == null ? "" : " held by " + lockOwner) + (lockDate == null ? "" : " since " + lockDate);
	}
}
