package com.weldero.collection.security;

import java.io.Serializable;

/**
 * CollectionAccessControlDescriptor value type of the collection.security area, carried between the server and its clients.
 */
public class CollectionAccessControlDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;


}
