package com.eldanex.container;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The id, name and children of a container, without its other data.
 */
public class LightContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private TeamsIdentifier originalUoiId;
	private ArrayList<LightContainer> children;
	private String containerState;
	private long sequenceNumber;

	/** Returns the id. */
	public TeamsIdentifier getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(TeamsIdentifier id) {
		this.id = id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the originalUoiId. */
	public TeamsIdentifier getOriginalUoiId() {
		return originalUoiId;
	}

	/** Sets the originalUoiId. */
	public void setOriginalUoiId(TeamsIdentifier originalUoiId) {
		this.originalUoiId = originalUoiId;
	}

	/** Returns the children. */
	public ArrayList<LightContainer> getChildren() {
		return children;
	}

	/** Sets the children. */
	public void setChildren(ArrayList<LightContainer> children) {
		this.children = children;
	}

	/** Returns the containerState. */
	public String getContainerState() {
		return containerState;
	}

	/** Sets the containerState. */
	public void setContainerState(String containerState) {
		this.containerState = containerState;
	}

	/** Returns the sequenceNumber. */
	public long getSequenceNumber() {
		return sequenceNumber;
	}

	/** Sets the sequenceNumber. */
	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

}
