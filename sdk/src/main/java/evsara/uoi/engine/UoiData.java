/*
 * Serializable pair of a MetaTable and a MetaScalar; both start null and setters accept any
 * reference, so either or both may be null.
 */
package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The uoi data of evsara.uoi.engine (the members its callers use).
 */
public class UoiData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private MetaTable tableData;
	private MetaScalar scalarData;

	public MetaTable getTableData()
	{
		return tableData;
	}

	public void setTableData(MetaTable tableData)
	{
		this.tableData = tableData;
	}

	public MetaScalar getScalarData()
	{
		return scalarData;
	}

	public void setScalarData(MetaScalar scalarData)
	{
		this.scalarData = scalarData;
	}

}
