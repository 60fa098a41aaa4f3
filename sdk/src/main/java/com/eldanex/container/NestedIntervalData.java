package com.eldanex.container;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * The nested-interval matrix [[a11, a12], [a21, a22]] of a tree node and its depth (see NestedTreeUtils).
 */
public class NestedIntervalData implements Serializable {

	private static final long serialVersionUID = 1L;

	private BigInteger a11;
	private BigInteger a12;
	private BigInteger a21;
	private BigInteger a22;
	private long level;

	/** Returns the a11. */
	public BigInteger getA11() {
		return a11;
	}

	/** Sets the a11. */
	public void setA11(BigInteger a11) {
		this.a11 = a11;
	}

	/** Returns the a12. */
	public BigInteger getA12() {
		return a12;
	}

	/** Sets the a12. */
	public void setA12(BigInteger a12) {
		this.a12 = a12;
	}

	/** Returns the a21. */
	public BigInteger getA21() {
		return a21;
	}

	/** Sets the a21. */
	public void setA21(BigInteger a21) {
		this.a21 = a21;
	}

	/** Returns the a22. */
	public BigInteger getA22() {
		return a22;
	}

	/** Sets the a22. */
	public void setA22(BigInteger a22) {
		this.a22 = a22;
	}

	/** Returns the level. */
	public long getLevel() {
		return level;
	}

	/** Sets the level. */
	public void setLevel(long level) {
		this.level = level;
	}

@Override
public boolean equals(Object o) {
	if (!(o instanceof NestedIntervalData))
		return false;
	NestedIntervalData d = (NestedIntervalData) o;
	return eq(a11, d.a11) && eq(a12, d.a12) && eq(a21, d.a21) && eq(a22, d.a22);
}

private static boolean eq(Object a, Object b) {
	return a == null ? b == null : a.equals(b);
}

@Override
public int hashCode() {
	return (a11 == null ? 0 : a11.hashCode()) * 31 + (a21 == null ? 0 : a21.hashCode());
}
}
