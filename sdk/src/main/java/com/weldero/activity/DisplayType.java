package com.weldero.activity;

/**
 * Constants of DisplayType in the activity area.
 */
public enum DisplayType {

	COLLAB_SERVICE_TYPE, COLLAB_USER, COMBO, MULTI_SELECT, MULTI_TEXT, NAMED_VIEW, TEXT, USER_GROUP_MULTI;
}
