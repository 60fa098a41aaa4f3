/*
 * Declares, with the same signatures as YouTubeConfigurationService, the local calls to save
 * YouTube authorisations, list them, delete one by transformer id, and list transformer names as
 * String arrays, each under a SecuritySession.
 */
package com.eldanex.export.youtube.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.youtube.YouTubeAuthCredentials;
import com.eldanex.security.SecuritySession;

import java.util.List;

/**
 * The local business interface of YouTubeConfigurationBean (com.eldanex.server.export.youtube.bean).
 */
public interface YouTubeConfigurationServiceLocal
{
	public void saveYouTubeAuthCredentials( YouTubeAuthCredentials youTubeAuthCredentials, SecuritySession session) throws BaseTeamsException;

	public List<YouTubeAuthCredentials> retrieveYouTubeMappingInfo( SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns a Boolean object for the transformer id, of the same type as YouTubeAuthCredentials'
	 * transformerInstanceId.
	 */
	public Boolean deleteYouTubeMappingInfo( TeamsIdentifier youTubeTransformerId, SecuritySession session) throws BaseTeamsException;

	public List<String[]> retrieveUnmappedYouTubeTransformerName(SecuritySession session) throws BaseTeamsException;
}
