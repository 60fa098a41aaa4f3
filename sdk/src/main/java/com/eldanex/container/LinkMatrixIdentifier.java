package com.eldanex.container;

import com.eldanex.entity.TeamsIdentifier;
import java.math.BigInteger;

/**
 * The key of a stored tree node: a11, a21, child id, tree id and detached flag.
 */
public class LinkMatrixIdentifier extends TeamsIdentifier {

	private static final long serialVersionUID = 1L;

	private BigInteger a11;
	private BigInteger a21;
	private TeamsIdentifier childId;
	private TeamsIdentifier treeId;
	private Boolean detached;

	/** Returns the a11. */
	public BigInteger getA11() {
		return a11;
	}

	/** Sets the a11. */
	public void setA11(BigInteger a11) {
		this.a11 = a11;
	}

	/** Returns the a21. */
	public BigInteger getA21() {
		return a21;
	}

	/** Sets the a21. */
	public void setA21(BigInteger a21) {
		this.a21 = a21;
	}

	/** Returns the childId. */
	public TeamsIdentifier getChildId() {
		return childId;
	}

	/** Sets the childId. */
	public void setChildId(TeamsIdentifier childId) {
		this.childId = childId;
	}

	/** Returns the treeId. */
	public TeamsIdentifier getTreeId() {
		return treeId;
	}

	/** Sets the treeId. */
	public void setTreeId(TeamsIdentifier treeId) {
		this.treeId = treeId;
	}

	/** Sets the detached. */
	public void setDetached(Boolean detached) {
		this.detached = detached;
	}

/** Returns the detached flag. */
public Boolean getDetached() {
	return detached;
}

/** Returns the id string of the child, for the mapping. */
public String getChildIdString() {
	return childId == null ? null : childId.asString();
}

/** Sets the child from its id string, for the mapping. */
public void setChildIdString(String id) {
	this.childId = id == null ? null : new TeamsIdentifier(id);
}

/** Returns the id string of the tree, for the mapping. */
public String getTreeIdString() {
	return treeId == null ? null : treeId.asString();
}

/** Sets the tree from its id string, for the mapping. */
public void setTreeIdString(String id) {
	this.treeId = id == null ? null : new TeamsIdentifier(id);
}

/** The key as one string: a11, a21, child, tree and detached flag. */
@Override
public String asString() {
	return a11 + ":" + a21 + ":" + getChildIdString() + ":" + getTreeIdString() + ":" + (Boolean.TRUE.equals(detached) ? "Y" : "N");
}
}
