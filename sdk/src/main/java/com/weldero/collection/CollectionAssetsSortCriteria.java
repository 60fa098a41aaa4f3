/*
 * Serializable bean giving one sort key for a collection's assets: a CollectionSortOrder and a
 * CollectionAssetsSortField, both from CollectionConstants. CollectionService.getCollectionAssets
 * takes a list of these, so several keys can be passed; both fields start null.
 */
package com.weldero.collection;

import com.weldero.collection.CollectionConstants.CollectionAssetsSortField;
import com.weldero.collection.CollectionConstants.CollectionSortOrder;
import java.io.Serializable;

/**
 * CollectionAssetsSortCriteria value type of the collection area, carried between the server and its clients.
 */
public class CollectionAssetsSortCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private CollectionSortOrder sortOrder;
	private CollectionAssetsSortField sortParameter;

	public CollectionSortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(CollectionSortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public CollectionAssetsSortField getSortParameter() {
		return sortParameter;
	}

	public void setSortParameter(CollectionAssetsSortField sortParameter) {
		this.sortParameter = sortParameter;
	}


}
