package com.weldero.tag;

/**
 * Constants of TagType in the tag area.
 */
public enum TagType {

	AI;
}
