package com.weldero.collection;

import java.io.Serializable;

/**
 * CollectionURLGeneratorImpl value type of the collection area, carried between the server and its clients.
 */
public class CollectionURLGeneratorImpl implements Serializable {

	private static final long serialVersionUID = 1L;
}
