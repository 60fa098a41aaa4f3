/*
 * Serializable page of collections plus a CollectionSummary; getUserCollections,
 * getCollectionsPromotedforCurrentUser and retrieveAssetCollections all return it.
 */
package com.weldero.collection;

import com.eldanex.common.CollectionSummary;
import java.io.Serializable;
import java.util.List;

/**
 * One page of collections, with the summary (total count) of the whole list.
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

	/**
	 * collectionSummary is declared after the list accessors and starts null.
	 */
	private CollectionSummary collectionSummary;

	public CollectionSummary getCollectionSummary() {
		return collectionSummary;
	}

	public void setCollectionSummary(CollectionSummary collectionSummary) {
		this.collectionSummary = collectionSummary;
	}
}
