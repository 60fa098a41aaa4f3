package com.eldanex.container;

import java.io.Serializable;

/**
 * What a container type retrieval loads.
 */
public class ContainerTypeRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean loadInactive;
	private boolean loadContainerTypesForGivenUserOnly;

	/** Returns the loadInactive. */
	public boolean isLoadInactive() {
		return loadInactive;
	}

	/** Sets the loadInactive. */
	public void setLoadInactive(boolean loadInactive) {
		this.loadInactive = loadInactive;
	}

	/** Returns the loadContainerTypesForGivenUserOnly. */
	public boolean isLoadContainerTypesForGivenUserOnly() {
		return loadContainerTypesForGivenUserOnly;
	}

	/** Sets the loadContainerTypesForGivenUserOnly. */
	public void setLoadContainerTypesForGivenUserOnly(boolean loadContainerTypesForGivenUserOnly) {
		this.loadContainerTypesForGivenUserOnly = loadContainerTypesForGivenUserOnly;
	}

}
