package com.eldanex.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The outcome of adding or removing a list of children: the children that passed and, for each one
 * that failed, the reasons.
 */
public class ListOperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Overall outcome: every child passed, some did, or none did. */
	public enum SUCCESS {
		ALL, PARTIAL, ERROR
	}

	/** A child that passed, with its original and uoi ids. */
	public static class ValidChild implements Serializable {

		private static final long serialVersionUID = 1L;

		private boolean container;
		private TeamsIdentifier originalId;
		private TeamsIdentifier uoiId;
		private TeamsIdentifier containmentLinkId;

		public ValidChild(boolean container, TeamsIdentifier originalId, TeamsIdentifier uoiId, TeamsIdentifier containmentLinkId) {
			this.container = container;
			this.originalId = originalId;
			this.uoiId = uoiId;
			this.containmentLinkId = containmentLinkId;
		}

		/** Returns true for a container child. */
		public boolean isContainer() {
			return container;
		}

		/** Returns the original id of the child. */
		public TeamsIdentifier getOriginalId() {
			return originalId;
		}

		/** Returns the uoi id of the child. */
		public TeamsIdentifier getUoiId() {
			return uoiId;
		}

		/** Returns the containment link type of the new link. */
		public TeamsIdentifier getContainmentLinkId() {
			return containmentLinkId;
		}
	}

	private List<ValidChild> validChildren = new ArrayList<ValidChild>();
	private Map<TeamsIdentifier, ContainmentError> errors = new LinkedHashMap<TeamsIdentifier, ContainmentError>();

	/** Records a child that passed. */
	public void addValidChild(boolean container, TeamsIdentifier originalId, TeamsIdentifier uoiId, TeamsIdentifier containmentLinkId) {
		validChildren.add(new ValidChild(container, originalId, uoiId, containmentLinkId));
	}

	/** Adds a reason why the given child failed. */
	public void appendError(TeamsIdentifier id, ContainerConstants.ERROR reason) {
		ContainmentError error = errors.get(id);
		if (error == null) {
			error = new ContainmentError(id);
			errors.put(id, error);
		}
		if (!error.getReasons().contains(reason))
			error.getReasons().add(reason);
	}

	/** Returns the failure of the given child, null if it did not fail. */
	public ContainmentError getError(TeamsIdentifier id) {
		return errors.get(id);
	}

	/** Returns the children that passed. */
	public List<ValidChild> getValidChildren() {
		return validChildren;
	}

	/** Replaces the children that passed. */
	public void setValidChildren(List<ValidChild> validChildren) {
		this.validChildren = validChildren == null ? new ArrayList<ValidChild>() : validChildren;
	}

	/** Returns the failures, one per failed child. */
	public List<ContainmentError> getFailedChildren() {
		return new ArrayList<ContainmentError>(errors.values());
	}

	/** Returns the ids of the failed children. */
	public List<TeamsIdentifier> getFailedList() {
		return new ArrayList<TeamsIdentifier>(errors.keySet());
	}

	/** ALL when nothing failed, ERROR when something failed and nothing passed, PARTIAL otherwise. */
	public SUCCESS getResult() {
		if (errors.isEmpty())
			return SUCCESS.ALL;
		return validChildren.isEmpty() ? SUCCESS.ERROR : SUCCESS.PARTIAL;
	}
}
