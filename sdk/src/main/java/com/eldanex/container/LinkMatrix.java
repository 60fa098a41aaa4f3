package com.eldanex.container;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * One node of a containment tree: a child (asset or container) under its parent, with its nested-interval data.
 */
public class LinkMatrix implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier childId;
	private TeamsIdentifier parentId;
	private TeamsIdentifier containmentLinkTypeId;
	private TreeDescriptor treeDescriptor;
	private NestedIntervalData data;
	private boolean asset;
	private long sequenceNumber;

	/** Returns the childId. */
	public TeamsIdentifier getChildId() {
		return childId;
	}

	/** Sets the childId. */
	public void setChildId(TeamsIdentifier childId) {
		this.childId = childId;
	}

	/** Returns the parentId. */
	public TeamsIdentifier getParentId() {
		return parentId;
	}

	/** Sets the parentId. */
	public void setParentId(TeamsIdentifier parentId) {
		this.parentId = parentId;
	}

	/** Returns the containmentLinkTypeId. */
	public TeamsIdentifier getContainmentLinkTypeId() {
		return containmentLinkTypeId;
	}

	/** Sets the containmentLinkTypeId. */
	public void setContainmentLinkTypeId(TeamsIdentifier containmentLinkTypeId) {
		this.containmentLinkTypeId = containmentLinkTypeId;
	}

	/** Returns the treeDescriptor. */
	public TreeDescriptor getTreeDescriptor() {
		return treeDescriptor;
	}

	/** Sets the treeDescriptor. */
	public void setTreeDescriptor(TreeDescriptor treeDescriptor) {
		this.treeDescriptor = treeDescriptor;
	}

	/** Returns the data. */
	public NestedIntervalData getData() {
		return data;
	}

	/** Sets the data. */
	public void setData(NestedIntervalData data) {
		this.data = data;
	}

	/** Returns the asset. */
	public boolean isAsset() {
		return asset;
	}

	/** Sets the asset. */
	public void setAsset(boolean asset) {
		this.asset = asset;
	}

	/** Returns the sequenceNumber. */
	public long getSequenceNumber() {
		return sequenceNumber;
	}

	/** Sets the sequenceNumber. */
	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

/** Two nodes are equal when they hold the same child at the same place of the same tree. */
@Override
public boolean equals(Object o) {
	if (!(o instanceof LinkMatrix))
		return false;
	LinkMatrix m = (LinkMatrix) o;
	return eq(childId, m.childId) && eq(treeDescriptor, m.treeDescriptor) && eq(data, m.data);
}

private static boolean eq(Object a, Object b) {
	return a == null ? b == null : a.equals(b);
}

@Override
public int hashCode() {
	return (childId == null ? 0 : childId.hashCode()) * 31 + (data == null ? 0 : data.hashCode());
}
}
