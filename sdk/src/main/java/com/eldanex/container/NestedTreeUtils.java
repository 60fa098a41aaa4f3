package com.eldanex.container;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;

/**
 * Nested-interval (matrix) encoding of the containment trees and the lists of object ids that the
 * container code passes around.
 * <p>
 * A node is the matrix [[a11, a12], [a21, a22]] with determinant -1; a12 and a22 are the a11 and
 * a21 of its parent. Child number n (n &gt;= 1) of P is [[(n+1)*P.a11 - P.a12, P.a11], [(n+1)*P.a21 - P.a22, P.a21]],
 * so floor(a11/a12) gives n back. A node's interval is ((a11-a12)/(a21-a22), a11/a21]; the intervals
 * of its descendants lie strictly inside it. The virtual root of every tree is [[1, 1], [0, -1]],
 * so the top level nodes are the ones with a22 = 0.
 */
public class NestedTreeUtils {

	/** The id of the public tree. */
	public static final TeamsIdentifier PUBLIC_TREE_ID = new TeamsIdentifier("ELDANEX.PUBLIC.TREE");

	private static final BigInteger ROOT_A11 = BigInteger.ONE;
	private static final BigInteger ROOT_A12 = BigInteger.ONE;
	private static final BigInteger ROOT_A21 = BigInteger.ZERO;
	private static final BigInteger ROOT_A22 = BigInteger.ONE.negate();

	/** Names of the four root containers. */
	private static final String PUBLIC_ROOT_NAME = "Public Folders";
	private static final String PUBLIC_ORPHANS_NAME = "Public Orphans";
	private static final String USER_ROOT_NAME = "My Folders";
	private static final String USER_ORPHANS_NAME = "My Orphans";

	/**
	 * A list of object (uoi) ids that may know the original id behind each uoi id.
	 */
	public static class UoiList extends ArrayList<TeamsIdentifier> {

		private static final long serialVersionUID = 1L;

		/** uoi id string to original id string */
		private Map<String, String> uoiToOriginal = new HashMap<String, String>();

		public UoiList() {
			super();
		}

		public UoiList(int initialCapacity) {
			super(initialCapacity);
		}

		public UoiList(Collection<? extends TeamsIdentifier> ids) {
			super(ids);
		}

		/**
		 * The given uoi ids with the map of uoi id to original id string.
		 */
		public UoiList(Collection<? extends TeamsIdentifier> ids, Map<TeamsIdentifier, String> uoiToOriginalMap) {
			super(ids);
			for (Map.Entry<TeamsIdentifier, String> e : uoiToOriginalMap.entrySet()) {
				if (e.getKey() != null)
					uoiToOriginal.put(e.getKey().asString(), e.getValue());
			}
		}

		/** Returns the uoi id in this list whose original id is the given one, null if none is known. */
		public TeamsIdentifier getUoiId(TeamsIdentifier originalId) {
			if (originalId == null)
				return null;
			for (TeamsIdentifier id : this) {
				if (originalId.asString().equals(uoiToOriginal.get(id.asString())))
					return id;
			}
			return null;
		}

		/** Returns the original id behind the given uoi id, null if unknown. */
		public TeamsIdentifier getOriginalId(String uoiId) {
			String o = uoiToOriginal.get(uoiId);
			return o == null ? null : new TeamsIdentifier(o);
		}

		/** Copies the uoi to original id mappings of the other list into this one. */
		public void copyMap(UoiList other) {
			uoiToOriginal.putAll(other.uoiToOriginal);
		}

		/** Returns the ids as asset identifiers. */
		public AssetIdentifier[] getAssetIds() {
			AssetIdentifier[] ids = new AssetIdentifier[size()];
			for (int i = 0; i < ids.length; i++) {
				TeamsIdentifier id = get(i);
				ids[i] = id instanceof AssetIdentifier ? (AssetIdentifier) id : new AssetIdentifier(id.asString());
			}
			return ids;
		}
	}

	/**
	 * A list of original ids that may know the uoi id each one was found from.
	 */
	public static class OriginalUoiList extends ArrayList<TeamsIdentifier> {

		private static final long serialVersionUID = 1L;

		/** uoi id string to original id */
		private Map<String, TeamsIdentifier> uoiToOriginal = new HashMap<String, TeamsIdentifier>();

		public OriginalUoiList() {
			super();
		}

		public OriginalUoiList(int initialCapacity) {
			super(initialCapacity);
		}

		public OriginalUoiList(Collection<? extends TeamsIdentifier> ids) {
			super(ids);
		}

		/** The given original ids with the map of uoi id string to original id. */
		public OriginalUoiList(Collection<? extends TeamsIdentifier> ids, Map<String, TeamsIdentifier> uoiToOriginalMap) {
			super(ids);
			uoiToOriginal.putAll(uoiToOriginalMap);
		}

		/** Returns the original id found for the given uoi id string, null if unknown. */
		public TeamsIdentifier getOriginalId(String uoiId) {
			return uoiToOriginal.get(uoiId);
		}

		/** Returns the uoi id string the given original id was found from, null if unknown. */
		public String getUoiId(TeamsIdentifier originalId) {
			for (Map.Entry<String, TeamsIdentifier> e : uoiToOriginal.entrySet()) {
				if (e.getValue() != null && e.getValue().equals(originalId))
					return e.getKey();
			}
			return null;
		}
	}

	private NestedTreeUtils() {
	}

	/** The root of the public tree. */
	public static RootIdentifier getPublicRoot() {
		return new RootIdentifier(PUBLIC_TREE_ID.asString(), false);
	}

	/** The detached (orphans) root of the public tree. */
	public static RootIdentifier getPublicOrphans() {
		return new RootIdentifier(PUBLIC_TREE_ID.asString(), true);
	}

	/** The root of the session user's own tree. */
	public static RootIdentifier getUserRoot(SecuritySession session) {
		return new RootIdentifier(session.getUserId().asString(), false);
	}

	/** The detached (orphans) root of the session user's own tree. */
	public static RootIdentifier getUserOrphans(SecuritySession session) {
		return new RootIdentifier(session.getUserId().asString(), true);
	}

	/** The root identifier of the tree a node lies in. */
	public static RootIdentifier getRootIdentifier(TreeDescriptor treeDescriptor) {
		return new RootIdentifier(treeDescriptor.getTreeId().asString(), treeDescriptor.isDetached());
	}

	/**
	 * The container that stands for a tree root: the public root and orphans, or the session user's
	 * root and orphans. A root of another user's tree is refused.
	 */
	public static Container getRootContainer(RootIdentifier root, SecuritySession session) {
		String name;
		if (PUBLIC_TREE_ID.asString().equals(root.getTreeId())) {
			name = root.isDetached() ? PUBLIC_ORPHANS_NAME : PUBLIC_ROOT_NAME;
		} else if (session != null && session.getUserId() != null && session.getUserId().asString().equals(root.getTreeId())) {
			name = root.isDetached() ? USER_ORPHANS_NAME : USER_ROOT_NAME;
		} else {
			throw new IllegalArgumentException("Not a root of the public tree or of the session user's tree: " + root.asString());
		}
		Container container = new Container();
		container.setAssetId(new RootIdentifier(root));
		container.setName(name);
		return container;
	}

	/** The containers of the public root and of the session user's root. */
	public static List<Container> getRootContainers(SecuritySession session) {
		List<Container> roots = new ArrayList<Container>(2);
		roots.add(getRootContainer(getPublicRoot(), session));
		roots.add(getRootContainer(getUserRoot(session), session));
		return roots;
	}

	/** The interval data of the virtual root of every tree (level 0). */
	public static NestedIntervalData getRootData() {
		NestedIntervalData data = new NestedIntervalData();
		data.setA11(ROOT_A11);
		data.setA12(ROOT_A12);
		data.setA21(ROOT_A21);
		data.setA22(ROOT_A22);
		data.setLevel(0);
		return data;
	}

	/** The node of the virtual root of the given tree. */
	public static LinkMatrix getRootMatrix(RootIdentifier root) {
		return getRootMatrix(new TeamsIdentifier(root.getTreeId()), root.isDetached());
	}

	/** The node of the virtual root of the given tree. */
	public static LinkMatrix getRootMatrix(TeamsIdentifier treeId, boolean detached) {
		TreeDescriptor td = new TreeDescriptor();
		td.setTreeId(treeId);
		td.setDetached(detached);
		LinkMatrix root = new LinkMatrix();
		root.setTreeDescriptor(td);
		root.setData(getRootData());
		root.setAsset(false);
		return root;
	}

	/** The data of child number n (n &gt;= 1) of the given parent. */
	public static NestedIntervalData getChildData(NestedIntervalData parent, long n) {
		if (n < 1)
			throw new IllegalArgumentException("Child numbers start at 1: " + n);
		BigInteger k = BigInteger.valueOf(n + 1);
		NestedIntervalData child = new NestedIntervalData();
		child.setA11(k.multiply(parent.getA11()).subtract(parent.getA12()));
		child.setA12(parent.getA11());
		child.setA21(k.multiply(parent.getA21()).subtract(parent.getA22()));
		child.setA22(parent.getA21());
		child.setLevel(parent.getLevel() + 1);
		return child;
	}

	/** A new node for the given child, as child number n of the parent node, in the parent's tree. */
	public static LinkMatrix createNewChildNode(LinkMatrix parent, long n, TeamsIdentifier childId) {
		LinkMatrix child = new LinkMatrix();
		child.setChildId(childId);
		child.setParentId(parent.getChildId());
		child.setTreeDescriptor(parent.getTreeDescriptor());
		child.setData(getChildData(parent.getData(), n));
		return child;
	}

	/** Returns true when the node is the virtual root or a top level node of a tree. */
	public static boolean isTopLevel(NestedIntervalData data) {
		return data.getA21().signum() == 0 || data.getA22().signum() == 0;
	}

	/** The data of the parent of the given node, null for the virtual root and the top level nodes. */
	public static NestedIntervalData getParentData(NestedIntervalData node) {
		if (isTopLevel(node))
			return null;
		// n + 1 = floor(a11 / a12) + 1 (see the class comment)
		BigInteger k = node.getA11().divide(node.getA12()).add(BigInteger.ONE);
		NestedIntervalData parent = new NestedIntervalData();
		parent.setA11(node.getA12());
		parent.setA21(node.getA22());
		parent.setA12(k.multiply(node.getA12()).subtract(node.getA11()));
		parent.setA22(k.multiply(node.getA22()).subtract(node.getA21()));
		parent.setLevel(node.getLevel() > 0 ? node.getLevel() - 1 : 0);
		return parent;
	}

	/**
	 * The ancestors of a node, parent first, up to and with the top level node of its tree; the node
	 * itself and the virtual root are not in it.
	 */
	public static List<NestedIntervalData> getPath(NestedIntervalData node) {
		List<NestedIntervalData> path = new ArrayList<NestedIntervalData>();
		NestedIntervalData parent = getParentData(node);
		while (parent != null) {
			path.add(parent);
			parent = getParentData(parent);
		}
		return path;
	}

	/** Searches (a11, a21 and tree) for the direct parents of the given nodes; top level nodes have none. */
	public static Set<LinkMatrixSearch> getParentSearchesObjects(List<LinkMatrix> nodes) {
		Set<LinkMatrixSearch> searches = new LinkedHashSet<LinkMatrixSearch>();
		for (LinkMatrix node : nodes) {
			if (isTopLevel(node.getData()))
				continue;
			LinkMatrixSearch search = new LinkMatrixSearch();
			search.setA11(node.getData().getA12());
			search.setA21(node.getData().getA22());
			search.setTreeDescriptor(node.getTreeDescriptor());
			searches.add(search);
		}
		return searches;
	}

	/** Returns true when the child's interval lies strictly inside the parent's interval. */
	public static boolean isDescendant(NestedIntervalData parent, NestedIntervalData child) {
		// child.a11/child.a21 < parent.a11/parent.a21 (denominators are positive, the root's is 0)
		boolean belowUpper = child.getA11().multiply(parent.getA21()).compareTo(child.getA21().multiply(parent.getA11())) < 0;
		// child.a11/child.a21 > (parent.a11-parent.a12)/(parent.a21-parent.a22)
		boolean aboveLower = child.getA11().multiply(parent.getA21().subtract(parent.getA22()))
				.compareTo(child.getA21().multiply(parent.getA11().subtract(parent.getA12()))) > 0;
		return belowUpper && aboveLower;
	}

	/** Returns true when the child is a direct child of the parent. */
	public static boolean isDirectChild(NestedIntervalData parent, NestedIntervalData child) {
		return parent.getA11().equals(child.getA12()) && parent.getA21().equals(child.getA22());
	}

	/**
	 * Moves a node of the subtree under oldParent to the same place under newParent:
	 * newParent * oldParent^-1 * node (the determinant of every node is -1).
	 */
	public static NestedIntervalData getNewAdjastedChild(NestedIntervalData oldParent, NestedIntervalData newParent, NestedIntervalData node) {
		BigInteger o11 = oldParent.getA11(), o12 = oldParent.getA12(), o21 = oldParent.getA21(), o22 = oldParent.getA22();
		BigInteger n11 = newParent.getA11(), n12 = newParent.getA12(), n21 = newParent.getA21(), n22 = newParent.getA22();
		BigInteger m11 = o21.multiply(n12).subtract(o22.multiply(n11));
		BigInteger m12 = o12.multiply(n11).subtract(o11.multiply(n12));
		BigInteger m21 = o21.multiply(n22).subtract(o22.multiply(n21));
		BigInteger m22 = o12.multiply(n21).subtract(o11.multiply(n22));
		NestedIntervalData result = new NestedIntervalData();
		result.setA11(m11.multiply(node.getA11()).add(m12.multiply(node.getA21())));
		result.setA21(m21.multiply(node.getA11()).add(m22.multiply(node.getA21())));
		result.setA12(m11.multiply(node.getA12()).add(m12.multiply(node.getA22())));
		result.setA22(m21.multiply(node.getA12()).add(m22.multiply(node.getA22())));
		result.setLevel(newParent.getLevel() + (node.getLevel() - oldParent.getLevel()));
		return result;
	}
}
