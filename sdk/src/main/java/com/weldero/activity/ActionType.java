package com.weldero.activity;

/**
 * Constants of ActionType in the activity area.
 */
public enum ActionType {

	EVALUATION, STEP;
}
