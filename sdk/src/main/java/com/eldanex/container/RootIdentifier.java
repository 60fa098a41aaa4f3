package com.eldanex.container;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

/**
 * Identifies the root of a containment tree: the tree id followed by "N" for the tree itself or
 * "Y" for its detached (orphans) part, e.g. "ELDANEX.PUBLIC.TREEN".
 */
public class RootIdentifier extends AssetIdentifier {

	private static final long serialVersionUID = 1L;

	private static final char DETACHED = 'Y';
	private static final char ATTACHED = 'N';

	private String treeId;
	private boolean detached;

	/** The root of the given tree, attached or detached. */
	public RootIdentifier(String treeId, boolean detached) {
		super(treeId + (detached ? DETACHED : ATTACHED));
		this.treeId = treeId;
		this.detached = detached;
	}

	/**
	 * A root from its id string (tree id plus "N" or "Y", case-insensitive); an id with neither suffix
	 * names the attached root of that tree.
	 */
	public RootIdentifier(TeamsIdentifier id) {
		this(treeIdOf(id.asString()), detachedOf(id.asString()));
	}

	/** A copy of the given root. */
	public RootIdentifier(RootIdentifier root) {
		this(root.getTreeId(), root.isDetached());
	}

	private static boolean hasSuffix(String id) {
		if (id == null || id.length() < 2)
			return false;
		char c = Character.toUpperCase(id.charAt(id.length() - 1));
		return c == DETACHED || c == ATTACHED;
	}

	private static String treeIdOf(String id) {
		if (id == null)
			throw new IllegalArgumentException("A root identifier needs an id");
		return hasSuffix(id) ? id.substring(0, id.length() - 1) : id;
	}

	private static boolean detachedOf(String id) {
		return hasSuffix(id) && Character.toUpperCase(id.charAt(id.length() - 1)) == DETACHED;
	}

	/** Returns the id of the tree. */
	public String getTreeId() {
		return treeId;
	}

	/** Returns true for the detached (orphans) root of the tree. */
	public boolean isDetached() {
		return detached;
	}

	/** Switches between the tree root and its detached root; the id string follows. */
	public void setDetached(boolean detached) {
		this.detached = detached;
		setTeamsId(treeId + (detached ? DETACHED : ATTACHED));
	}
}
