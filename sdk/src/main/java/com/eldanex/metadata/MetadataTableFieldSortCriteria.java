package com.eldanex.metadata;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * Sorts the rows of a metadata table by one of its columns.
 */
public class MetadataTableFieldSortCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier _metadataTableFieldId;
	private boolean _ascendingSort;

	public MetadataTableFieldSortCriteria() {
	}

	/** Column the rows are sorted by. */
	public TeamsIdentifier getMetadataTableFieldId() {
		return _metadataTableFieldId;
	}

	public void setMetadataTableFieldId(TeamsIdentifier metadataTableFieldId) {
		_metadataTableFieldId = metadataTableFieldId;
	}

	/** True for ascending order. */
	public boolean isAscendingSort() {
		return _ascendingSort;
	}

	public void setAscendingSort(boolean ascendingSort) {
		_ascendingSort = ascendingSort;
	}

}
