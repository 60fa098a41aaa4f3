package com.eldanex.embedded.metadata;

import com.eldanex.common.exception.BaseTeamsException;

import java.io.File;
import java.util.List;

/**
 * Reads the metadata embedded in a file (the plug-in that EmbeddedMetadataFactory names, e.g. the exiftool one).
 */
public interface EmbeddedMetadataService
{
	/** The metadata elements (group, tag, value) embedded in the file. */
	public List<EmbeddedMetadataElement> extractMetadata(File inputFile) throws BaseTeamsException;
}
