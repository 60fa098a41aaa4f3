package com.weldero.collection;

import java.io.Serializable;
import java.util.List;

/**
 * CollectionList value type of the collection area, carried between the server and its clients.
 */
public class CollectionList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Collection> collections;

	public List<Collection> getCollections() {
		return collections;
	}

	public void setCollections(List<Collection> collections) {
		this.collections = collections;
	}


}
