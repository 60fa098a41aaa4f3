package com.eldanex.container;

import java.io.Serializable;
import java.util.List;

/**
 * A path of a container or asset: its parents from the tree root down, in one tree.
 */
public class ContainerPath implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<LightContainer> parents;
	private TreeDescriptor treeDescriptor;
	private boolean complete;

	/** Returns the parents. */
	public List<LightContainer> getParents() {
		return parents;
	}

	/** Sets the parents. */
	public void setParents(List<LightContainer> parents) {
		this.parents = parents;
	}

	/** Returns the treeDescriptor. */
	public TreeDescriptor getTreeDescriptor() {
		return treeDescriptor;
	}

	/** Sets the treeDescriptor. */
	public void setTreeDescriptor(TreeDescriptor treeDescriptor) {
		this.treeDescriptor = treeDescriptor;
	}

	/** Returns the complete. */
	public boolean isComplete() {
		return complete;
	}

	/** Sets the complete. */
	public void setComplete(boolean complete) {
		this.complete = complete;
	}

public ContainerPath() {
	this.complete = true;
}
	private long sequenceNumber;

	/** Returns the sequence number of the path's node among its siblings. */
	public long getSequenceNumber() {
		return sequenceNumber;
	}

	/** Sets the sequence number of the path's node among its siblings. */
	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
