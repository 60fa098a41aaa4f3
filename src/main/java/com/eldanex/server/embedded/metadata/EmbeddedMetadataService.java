package com.eldanex.server.embedded.metadata;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EmbeddedMetadata;
import com.eldanex.embedded.metadata.EmbeddedMetadataElement;
import com.eldanex.server.common.plugin.ServerPluginResources;

import java.io.File;
import java.util.List;

/**
 * Reads embedded metadata from files and writes it back into them; the reading half is the SDK's
 * com.eldanex.embedded.metadata.EmbeddedMetadataService, so either generation's callers can use it.
 */
public interface EmbeddedMetadataService extends com.eldanex.embedded.metadata.EmbeddedMetadataService {

	public List<EmbeddedMetadataElement> extractMetadata(File inputFile) throws BaseTeamsException;
	
	/**
	 * Writes the given metadata into every file in outputFiles, using plugin resources for storage
	 * access.
	 */
	public void writeMetadata(List<EmbeddedMetadata> embeddedMetadata, List<File> outputFiles, ServerPluginResources serverPluginResources) throws BaseTeamsException;
}
