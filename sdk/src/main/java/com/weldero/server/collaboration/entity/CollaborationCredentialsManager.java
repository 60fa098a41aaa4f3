package com.weldero.server.collaboration.entity;

import java.io.Serializable;

/**
 * Persistent CollaborationCredentialsManager record of the collaboration.entity area, with the members the storage code uses.
 */
public class CollaborationCredentialsManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object instance;

	public Object getInstance() {
		return instance;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
	}


}
