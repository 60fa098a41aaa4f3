/*
 * Serializable bean giving one sort key for listing collections: a CollectionSortOrder, shared
 * with CollectionAssetsSortCriteria, and a CollectionSortField from CollectionConstants.
 * CollectionService takes lists of these in getUserCollections,
 * getCollectionsPromotedforCurrentUser and retrieveAssetCollections.
 */
package com.weldero.collection;

import com.weldero.collection.CollectionConstants.CollectionSortField;
import com.weldero.collection.CollectionConstants.CollectionSortOrder;
import java.io.Serializable;

/**
 * CollectionSortCriteria value type of the collection area, carried between the server and its clients.
 */
public class CollectionSortCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private CollectionSortOrder sortOrder;
	private CollectionSortField sortParameter;

	public CollectionSortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(CollectionSortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public CollectionSortField getSortParameter() {
		return sortParameter;
	}

	public void setSortParameter(CollectionSortField sortParameter) {
		this.sortParameter = sortParameter;
	}


}
