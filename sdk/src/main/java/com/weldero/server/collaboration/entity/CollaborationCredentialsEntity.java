package com.weldero.server.collaboration.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.collaboration.CollaborationCredentials;

import java.io.Serializable;

/**
 * Persistent form of the credentials (client id and encrypted secret) of an external collaboration tool.
 */
public class CollaborationCredentialsEntity implements TeamsEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private CollaborationCredentials credentials;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public CollaborationCredentials getCredentials() {
		return credentials;
	}

	public void setCredentials(CollaborationCredentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * @return the id as an identifier; null until the credentials are stored
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return id == null ? null : new TeamsNumberIdentifier(id);
	}
}
