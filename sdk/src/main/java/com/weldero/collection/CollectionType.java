package com.weldero.collection;

/**
 * Constants of CollectionType in the collection area.
 */
public enum CollectionType {

	PRIVATE, SHARED;
}
