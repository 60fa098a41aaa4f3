package com.weldero.collection.security;

/**
 * Constants of CollectionAccessLevel in the collection.security area.
 */
public enum CollectionAccessLevel {

	USER, USERGROUP;
}
