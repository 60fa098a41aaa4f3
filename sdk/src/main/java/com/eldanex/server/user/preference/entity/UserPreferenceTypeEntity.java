/*
 * Wraps a UserPreferenceType as a storable entity whose type id doubles as its entity id. The id,
 * column name and validation query accessors all read or write the wrapped object rather than
 * fields of their own.
 */
package com.eldanex.server.user.preference.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.preference.UserPreferenceType;

/**
 * Persistent form of a preference type (table PREFERENCE_TYPES): its id, and the query and column
 * that a value of the type is validated against.
 */
public class UserPreferenceTypeEntity implements TeamsEntity
{
	private UserPreferenceType userPreferenceType;

	public UserPreferenceTypeEntity()
	{
		// Starting with an empty type lets the delegating setters work right after construction,
		// before any type is supplied.
		this.userPreferenceType = new UserPreferenceType();
	}

	public TeamsIdentifier getEntityId()
	{
		return getTypeId();
	}

	public TeamsIdentifier getTypeId()
	{
		return userPreferenceType.getTypeId();
	}

	public void setTypeId(TeamsIdentifier typeId)
	{
		userPreferenceType.setTypeId(typeId);
	}

	public UserPreferenceType getUserPreferenceType()
	{
		return userPreferenceType;
	}

	public void setUserPreferenceType(UserPreferenceType userPreferenceType)
	{
		// Null is replaced with an empty type, which keeps the wrapped object non-null for every
		// delegating accessor.
		this.userPreferenceType = userPreferenceType == null ? new UserPreferenceType() : userPreferenceType;
	}

	public String getColumnName()
	{
		return userPreferenceType.getColumnName();
	}

	public void setColumnName(String columnName)
	{
		userPreferenceType.setColumnName(columnName);
	}

	public String getValidationQuery()
	{
		return userPreferenceType.getValidationQuery();
	}

	public void setValidationQuery(String validationQuery)
	{
		userPreferenceType.setValidationQuery(validationQuery);
	}
}
