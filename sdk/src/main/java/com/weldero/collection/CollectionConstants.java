package com.weldero.collection;

import java.io.Serializable;

/**
 * CollectionConstants value type of the collection area, carried between the server and its clients.
 */
public class CollectionConstants implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ERROR {
		ASSET_NOT_ALLOWEED_NO_DOWNLOAD_PERMISSION, ASSET_NOT_ALLOWEED_NO_VIEW_PERMISSION, ASSET_NOT_FOUND, COLLECTION_ALREADY_SUBSCRIBED, COLLECTION_NOT_FOUND, COLLECTION_NOT_SUBSCRIBED, CONTAINER_NOT_ALLOWED, DATABASE_ERROR, DELETED_ASSET, ERROR_WHILE_COLLECTION_ASSET_LINK_REMOVAL, ERROR_WHILE_COLLECTION_ASSET_SUBSCRIPTION, ERROR_WHILE_COLLECTION_ASSET_UNSUBSCRIPTION, ERROR_WHILE_COLLECTION_LINK_REMOVAL, ERROR_WHILE_COLLECTION_SUBSCRIPTION, ERROR_WHILE_COLLECTION_UNSUBSCRIPTION, OPERATION_NOT_ALLOWED, PROPERTY_TEMPLATE_NOT_ALLOWED, USER_NOT_ALLOWED
	}

	public enum CollectionSortOrder {
		ASCENDING
	}

	public enum CollectionAssetsSortField {
		CONTENT_TYPE, NAME
	}

	public enum CollectionSortField {
		NAME
	}

	public enum CollectionFiltersType {
		PRIVATE, SHARED_BY_CURRENT_USER, SHARED_WITH_CURRENT_USER
	}

	public enum CollectionSharedFiltersType {
		PROMOTED, PUBLIC_WEBSITE
	}
}
