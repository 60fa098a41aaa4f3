package com.eldanex.asset;

import com.eldanex.metadata.MetadataValue;
import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;
import java.util.List;
import java.util.Map;

/**
 * The bulk edit request of com.eldanex.asset (the members its callers use).
 */
public class BulkEditRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Map<BulkEditDataSet.METADATA_SECTION_ID, Map<TeamsIdentifier, List<MetadataValue>>> metadataValues;

	public Map<BulkEditDataSet.METADATA_SECTION_ID, Map<TeamsIdentifier, List<MetadataValue>>> getMetadataValues()
	{
		return metadataValues;
	}

	public void setMetadataValues(Map<BulkEditDataSet.METADATA_SECTION_ID, Map<TeamsIdentifier, List<MetadataValue>>> metadataValues)
	{
		this.metadataValues = metadataValues;
	}

}
