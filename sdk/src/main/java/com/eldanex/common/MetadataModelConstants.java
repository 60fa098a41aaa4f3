package com.eldanex.common;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataConstants;

/**
 * Ids of the built-in metadata models.
 */
public class MetadataModelConstants
{
	/** The model of participant (user) assets. */
	public static final TeamsIdentifier METADATA_MODEL_ID__PARTICIPANT = MetadataConstants.PARTICIPANT_MODEL_ID;
}
