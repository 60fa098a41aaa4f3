package com.eldanex.common.prefs;

/**
 * The data type of a system setting's value as the settings tables keep it.
 */
public enum PrefDataType
{
	STRING, INTEGER
}
