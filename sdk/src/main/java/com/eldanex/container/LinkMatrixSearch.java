package com.eldanex.container;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Looks up tree nodes by their a11 and a21 within one tree.
 */
public class LinkMatrixSearch implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private BigInteger a11;
	private BigInteger a21;
	private TreeDescriptor treeDescriptor;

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

	/** Returns the treeDescriptor. */
	public TreeDescriptor getTreeDescriptor() {
		return treeDescriptor;
	}

	/** Sets the treeDescriptor. */
	public void setTreeDescriptor(TreeDescriptor treeDescriptor) {
		this.treeDescriptor = treeDescriptor;
	}

@Override
public boolean equals(Object o) {
	if (!(o instanceof LinkMatrixSearch))
		return false;
	LinkMatrixSearch s = (LinkMatrixSearch) o;
	return eq(a11, s.a11) && eq(a21, s.a21) && eq(treeDescriptor, s.treeDescriptor);
}

private static boolean eq(Object a, Object b) {
	return a == null ? b == null : a.equals(b);
}

@Override
public int hashCode() {
	return ((a11 == null ? 0 : a11.hashCode()) * 31 + (a21 == null ? 0 : a21.hashCode())) * 31
			+ (treeDescriptor == null ? 0 : treeDescriptor.hashCode());
}

	/** A copy that shares no mutable state with this search (the tree descriptor is copied too). */
	@Override
	public LinkMatrixSearch clone() {
		LinkMatrixSearch copy = new LinkMatrixSearch();
		copy.a11 = a11;
		copy.a21 = a21;
		if (treeDescriptor != null) {
			TreeDescriptor td = new TreeDescriptor();
			td.setTreeId(treeDescriptor.getTreeId());
			td.setDetached(treeDescriptor.isDetached());
			copy.treeDescriptor = td;
		}
		return copy;
	}
}
