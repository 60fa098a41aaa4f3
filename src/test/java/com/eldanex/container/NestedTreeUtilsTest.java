/*
 * Exercises NestedTreeUtils on matrices grown from getRootData with getChildData: placing
 * top-level nodes, recovering child numbers, the determinant, ancestor paths, descendant and
 * direct-child tests, subtree moves and parent search objects. Every test builds its own nodes
 * from the root, so the child numbers chosen in one test have no effect on another.
 */
package com.eldanex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Tests the nested-interval encoding of the containment trees: placing children, finding ancestors,
 * descendant tests and moving subtrees.
 */
public class NestedTreeUtilsTest {

	/**
	 * Places the n-th child under parent; n counts from 1, as childNumbersStartAtOne requires.
	 */
	private static NestedIntervalData child(NestedIntervalData parent, long n) {
		return NestedTreeUtils.getChildData(parent, n);
	}

	/**
	 * Determinant a11*a22 - a12*a21 of the node's 2x2 matrix; a child below a top-level node is
	 * expected to give -1.
	 */
	private static BigInteger det(NestedIntervalData d) {
		return d.getA11().multiply(d.getA22()).subtract(d.getA12().multiply(d.getA21()));
	}

	@Test
	public void topLevelNodesHaveA22ZeroAndChildNumberIsFloorOfA11ByA12() {
		NestedIntervalData root = NestedTreeUtils.getRootData();
		NestedIntervalData top = child(root, 3);
		// A top-level node is recognised by a22 being zero, and it sits at level 1.
		assertEquals(BigInteger.ZERO, top.getA22());
		assertEquals(1, top.getLevel());
		NestedIntervalData c = child(top, 5);
		// For child 5 of a top-level node, the integer division a11/a12 gives back 5, the child's
		// number among its siblings.
		assertEquals(BigInteger.valueOf(5), c.getA11().divide(c.getA12()));
		assertEquals(BigInteger.ONE.negate(), det(c));
		assertTrue(NestedTreeUtils.isDirectChild(top, c));
	}

	@Test
	public void pathListsTheAncestorsUpToTheTopLevelNode() {
		NestedIntervalData top = child(NestedTreeUtils.getRootData(), 2);
		NestedIntervalData mid = child(top, 7);
		NestedIntervalData leaf = child(mid, 1);
		// The path runs upward from the nearest ancestor, mid then top, and stops before the root,
		// so a top-level node has an empty path.
		List<NestedIntervalData> path = NestedTreeUtils.getPath(leaf);
		assertEquals(Arrays.asList(mid, top), path);
		assertTrue(NestedTreeUtils.getPath(top).isEmpty());
	}

	@Test
	public void descendantsLieInsideTheIntervalAndSiblingsDoNot() {
		NestedIntervalData root = NestedTreeUtils.getRootData();
		NestedIntervalData a = child(root, 1);
		NestedIntervalData b = child(root, 2);
		NestedIntervalData a3 = child(a, 3);
		NestedIntervalData a3x = child(a3, 1);
		// The root contains every node, and a contains its grandchild a3x while its sibling b does
		// not. The relation is strict, so a is not its own descendant, and a grandchild is a
		// descendant but not a direct child.
		assertTrue(NestedTreeUtils.isDescendant(root, a3x));
		assertTrue(NestedTreeUtils.isDescendant(a, a3x));
		assertFalse(NestedTreeUtils.isDescendant(b, a3x));
		assertFalse(NestedTreeUtils.isDescendant(a3x, a));
		assertFalse(NestedTreeUtils.isDescendant(a, a));
		assertFalse(NestedTreeUtils.isDirectChild(a, a3x));
	}

	@Test
	public void movedNodeKeepsItsPlaceUnderTheNewParent() {
		NestedIntervalData root = NestedTreeUtils.getRootData();
		NestedIntervalData oldParent = child(child(root, 1), 4);
		NestedIntervalData newParent = child(root, 6);
		NestedIntervalData node = child(child(oldParent, 2), 9);
		// The steps below oldParent (child 2, then child 9) are replayed under newParent, so the
		// result equals the same path built from newParent. The level shifts by the difference:
		// node at 4, oldParent at 2 and newParent at 1 put moved at level 3.
		NestedIntervalData moved = NestedTreeUtils.getNewAdjastedChild(oldParent, newParent, node);
		assertEquals(child(child(newParent, 2), 9), moved);
		assertEquals(node.getLevel() - oldParent.getLevel() + newParent.getLevel(), moved.getLevel());
	}

	@Test
	public void parentSearchesSkipTopLevelNodes() {
		TreeDescriptor td = new TreeDescriptor();
		td.setTreeId(NestedTreeUtils.PUBLIC_TREE_ID);
		LinkMatrix rootNode = NestedTreeUtils.getRootMatrix(NestedTreeUtils.getPublicRoot());
		// The child records its parent's identifier, so below reports A as its parent.
		LinkMatrix top = NestedTreeUtils.createNewChildNode(rootNode, 1, new TeamsIdentifier("A"));
		LinkMatrix below = NestedTreeUtils.createNewChildNode(top, 2, new TeamsIdentifier("B"));
		assertEquals(new TeamsIdentifier("A"), below.getParentId());
		// top is a top-level node and adds no search. below adds one search, which points at its
		// parent top through top's a11 and a21 and the public tree descriptor.
		Set<LinkMatrixSearch> searches = NestedTreeUtils.getParentSearchesObjects(Arrays.asList(top, below));
		assertEquals(1, searches.size());
		LinkMatrixSearch s = searches.iterator().next();
		assertEquals(top.getData().getA11(), s.getA11());
		assertEquals(top.getData().getA21(), s.getA21());
		assertEquals(td, s.getTreeDescriptor());
	}

	@Test(expected = IllegalArgumentException.class)
	public void childNumbersStartAtOne() {
		// Child number 0 is refused with IllegalArgumentException.
		child(NestedTreeUtils.getRootData(), 0);
	}

	@Test
	public void theRootHasNoParent() {
		// Asking for the root's parent data gives null rather than an exception.
		assertNull(NestedTreeUtils.getParentData(NestedTreeUtils.getRootData()));
	}
}
