package com.eldanex.metadata;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.eldanex.entity.TeamsIdentifier;

/**
 * How the rows of metadata tables are sorted when they are loaded: the sort criteria per table, in
 * order of precedence.
 */
public class MetadataTableSortRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Map<TeamsIdentifier, MetadataTableFieldSortCriteria[]> _criteriaByTable = new LinkedHashMap<TeamsIdentifier, MetadataTableFieldSortCriteria[]>();

	/** Sorts the rows of the table by the criteria, first one first (replacing earlier ones for the table). */
	public void addSortCriteria(TeamsIdentifier tableId, MetadataTableFieldSortCriteria[] criteria)
	{
		_criteriaByTable.put(tableId, criteria);
	}

	/** The criteria for the table; null when its rows stay in stored order. */
	public MetadataTableFieldSortCriteria[] getSortCriteriaForTable(TeamsIdentifier tableId)
	{
		return _criteriaByTable.get(tableId);
	}
}
