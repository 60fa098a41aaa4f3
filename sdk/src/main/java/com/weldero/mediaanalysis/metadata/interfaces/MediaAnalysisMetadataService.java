/*
 * Declares the remote view of a metadata bean: reading mappings and groups, writing metadata from
 * a JSON string, exporting it as JSON, and syncing by type. Each method ends with a
 * SecuritySession and declares BaseTeamsException.
 */
package com.weldero.mediaanalysis.metadata.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataGroup;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataMapping;
import java.util.List;

/**
 * Remote business methods of MediaAnalysisMetadataBean, as the bean declares them.
 */
public interface MediaAnalysisMetadataService {

	List<MediaAnalysisMetadataMapping> retrieveMediaAnalysisMetadataMappings(SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Takes the metadata as a JSON string with a type; convertMediaAnalysisMetadataToJSON returns
	 * a String for a given type, the reverse direction.
	 */
	void updateMediaAnalysisMetadata(String json, String type, SecuritySession securitySession) throws BaseTeamsException;

	List<MediaAnalysisMetadataGroup> retrieveMediaAnalysisMetadataGroups(SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Filters by the same type string that MediaAnalysisMetadataGroup carries in its type field.
	 */
	List<MediaAnalysisMetadataGroup> retrieveMediaAnalysisMetadataGroupsByType(String type, SecuritySession securitySession) throws BaseTeamsException;

	String convertMediaAnalysisMetadataToJSON(String type, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Returns nothing, so a caller learns of failure only through BaseTeamsException.
	 */
	void syncMediaAnalysisMetadata(String type, SecuritySession securitySession) throws BaseTeamsException;
}
