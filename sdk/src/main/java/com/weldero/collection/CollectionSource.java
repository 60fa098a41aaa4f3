package com.weldero.collection;

/**
 * Constants of CollectionSource in the collection area.
 */
public enum CollectionSource {

	ASSET, NONE, SEARCH;
}
