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

	/** The criteria for the table; null when its rows stay in stored order. */
	public MetadataTableFieldSortCriteria[] getSortCriteriaForTable(TeamsIdentifier tableId)
	{
		return _criteriaByTable.get(tableId);
	}
}
