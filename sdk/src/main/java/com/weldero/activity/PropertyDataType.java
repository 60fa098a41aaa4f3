package com.weldero.activity;

/**
 * Constants of PropertyDataType in the activity area.
 */
public enum PropertyDataType {

	STR, STRING;
}
