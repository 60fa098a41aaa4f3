package com.weldero.server.collaboration.entity;

import com.weldero.collaboration.CollaborationCredentials;
import java.io.Serializable;

/**
 * Persistent CollaborationCredentialsEntity record of the collaboration.entity area, with the members the storage code uses.
 */
public class CollaborationCredentialsEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private CollaborationCredentials credentials;
	private Object id;
	private Object entityId;

	public CollaborationCredentials getCredentials() {
		return credentials;
	}

	public void setCredentials(CollaborationCredentials credentials) {
		this.credentials = credentials;
	}

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public Object getEntityId() {
		return entityId;
	}

	public void setEntityId(Object entityId) {
		this.entityId = entityId;
	}


}
