package com.eldanex.user.preference;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A type of user preference: its id, the column it names and the query that validates its values.
 */
public class UserPreferenceType implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier typeId;
	private String columnName;
	private String validationQuery;

	public UserPreferenceType()
	{
	}

	public TeamsIdentifier getTypeId()
	{
		return typeId;
	}

	public void setTypeId(TeamsIdentifier typeId)
	{
		this.typeId = typeId;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public String getValidationQuery()
	{
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery)
	{
		this.validationQuery = validationQuery;
	}
}
