package com.eldanex.common.sql;

import java.io.Serializable;
import java.util.Map;

/**
 * A built SQL statement: its text, the bind values by parameter index (1-based) and, for a query,
 * what each result column holds (index i: the column after the fixed leading ones).
 */
public class SqlStatementData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String sql;
	/** parameter index (Integer) to the value bound there */
	private Map objectToBoundVariableIndexMap;
	private Object[] resultSetIndexArray;

	public String getSql()
	{
		return sql;
	}

	public void setSql(String sql)
	{
		this.sql = sql;
	}

	/**
	 * @return parameter index (Integer, 1-based) to bind value; null when the statement binds nothing
	 */
	public Map getObjectToBoundVariableIndexMap()
	{
		return objectToBoundVariableIndexMap;
	}

	public void setObjectToBoundVariableIndexMap(Map objectToBoundVariableIndexMap)
	{
		this.objectToBoundVariableIndexMap = objectToBoundVariableIndexMap;
	}

	/**
	 * @return what each result column holds, in column order (the array given to the setter)
	 */
	public Object[] getResultSetIndexArray()
	{
		return resultSetIndexArray;
	}

	public void setResultSetIndexArray(Object[] resultSetIndexArray)
	{
		this.resultSetIndexArray = resultSetIndexArray;
	}
}
