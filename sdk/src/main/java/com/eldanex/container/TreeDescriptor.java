package com.eldanex.container;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * Names one containment tree: its tree id and whether it is the detached part.
 */
public class TreeDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier treeId;
	private boolean detached;

	/** Returns the treeId. */
	public TeamsIdentifier getTreeId() {
		return treeId;
	}

	/** Sets the treeId. */
	public void setTreeId(TeamsIdentifier treeId) {
		this.treeId = treeId;
	}

	/** Returns the detached. */
	public boolean isDetached() {
		return detached;
	}

/** Sets the detached flag; null means not detached. */
public void setDetached(Boolean detached) {
	this.detached = detached != null && detached.booleanValue();
}

@Override
public boolean equals(Object o) {
	if (!(o instanceof TreeDescriptor))
		return false;
	TreeDescriptor t = (TreeDescriptor) o;
	return detached == t.detached && (treeId == null ? t.treeId == null : treeId.equals(t.treeId));
}

@Override
public int hashCode() {
	return (treeId == null ? 0 : treeId.hashCode()) * 31 + (detached ? 1 : 0);
}
}
