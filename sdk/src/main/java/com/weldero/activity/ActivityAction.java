/*
 * Holds one activity action (its kind, id, implementing class name, label and properties) as plain
 * getters and setters that store values as given, with no checks.
 */
package com.weldero.activity;

import com.eldanex.entity.TeamsIdentifier;
import java.util.Set;
import java.io.Serializable;

/**
 * ActivityAction value type of the activity area, carried between the server and its clients.
 */
public class ActivityAction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * EVALUATION or STEP; null until set.
	 */
	private ActionType actionType;
	private TeamsIdentifier actionId;
	private String implementationClass;
	/**
	 * ActionProperty instances are equal when their ids are equal, so in a hash-based set a
	 * property whose id is already present is not added.
	 */
	private Set<ActionProperty> actionProperties;
	private String label;

	public ActionType getActionType() {
		return actionType;
	}

	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}

	public TeamsIdentifier getActionId() {
		return actionId;
	}

	public void setActionId(TeamsIdentifier actionId) {
		this.actionId = actionId;
	}

	public String getImplementationClass() {
		return implementationClass;
	}

	public void setImplementationClass(String implementationClass) {
		this.implementationClass = implementationClass;
	}

	public Set<ActionProperty> getActionProperties() {
		return actionProperties;
	}

	/**
	 * The set itself is kept, not copied, so later changes made through the caller's reference
	 * show here.
	 */
	public void setActionProperties(Set<ActionProperty> actionProperties) {
		this.actionProperties = actionProperties;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}


}
