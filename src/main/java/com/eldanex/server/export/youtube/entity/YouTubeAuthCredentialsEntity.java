package com.eldanex.server.export.youtube.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.youtube.YouTubeAuthCredentials;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Persistent Class for YouTubeAuthCredentials
 *
 */
public class YouTubeAuthCredentialsEntity implements TeamsEntity {

	/**
	 * This property identifies the GUID of the Delivery Transformer
	 */
	private TeamsIdentifier transformerInstanceId;
	/**
	 * The transformer instance id is stored next to the credentials and also serves as the entity
	 * id, so only one credentials entry exists per transformer.
	 */
	private YouTubeAuthCredentials youTubeAuthCredentials;
	
	

	/**
	 * @return the transformerInstanceId
	 */
	public TeamsIdentifier getTransformerInstanceId() {
		return transformerInstanceId;
	}

	/**
	 * @param transformerInstanceId the transformerInstanceId to set
	 */
	public void setTransformerInstanceId(TeamsIdentifier transformerInstanceId) {
		this.transformerInstanceId = transformerInstanceId;
	}

	/**
	 * @return the youTubeAuthCredentials
	 */
	public YouTubeAuthCredentials getYouTubeAuthCredentials() {
		return youTubeAuthCredentials;
	}

	/**
	 * @param youTubeAuthCredentials the youTubeAuthCredentials to set
	 */
	public void setYouTubeAuthCredentials(
			YouTubeAuthCredentials youTubeAuthCredentials) {
		this.youTubeAuthCredentials = youTubeAuthCredentials;
	}


	/**
	 * The entity id is the transformer instance id, so lookups and deletes are keyed by
	 * transformer.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return getTransformerInstanceId();
	}
	
}
