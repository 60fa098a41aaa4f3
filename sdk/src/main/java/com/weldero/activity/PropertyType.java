package com.weldero.activity;

/**
 * Constants of PropertyType in the activity area.
 */
public enum PropertyType {

	INPUT, OUTPUT;
}
