package com.eldanex.container;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Why one child could not be added to or removed from a container.
 */
public class ContainmentError implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private List<ContainerConstants.ERROR> reasons;

	/** Returns the id. */
	public TeamsIdentifier getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(TeamsIdentifier id) {
		this.id = id;
	}

	/** Returns the reasons. */
	public List<ContainerConstants.ERROR> getReasons() {
		return reasons;
	}

	/** Sets the reasons. */
	public void setReasons(List<ContainerConstants.ERROR> reasons) {
		this.reasons = reasons;
	}

public ContainmentError() {
	this.reasons = new ArrayList<ContainerConstants.ERROR>();
}

public ContainmentError(TeamsIdentifier id) {
	this();
	this.id = id;
}
}
