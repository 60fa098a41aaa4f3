package com.eldanex.lightbox;

import java.io.Serializable;

/**
 * Constants of lightboxes: sort fields and orders, error kinds, the default lightbox's name and the
 * default asset limit.
 */
public class LightboxConstants implements Serializable
{
	private static final long serialVersionUID = 1L;


	/** LightboxSortField values. */
	public static enum LightboxSortField { NAME, CREATION_DATE, CONTENT_TYPE }

	/** LightboxSortOrder values. */
	public static enum LightboxSortOrder { ASCENDING, DESCENDING }

	/** Most assets a lightbox holds when the setting LIGHTBOX/SERVER/LIGHTBOX_ASSET_LIMIT is not set. */
	public static final int DEFAULT_LIGHTBOX_LIMIT = 1000;

	/** ERROR values. */
	public static enum ERROR { ASSET_NOT_FOUND, CONTAINER_TYPE_NOT_ALLOWED, DATABASE_ERROR, DELETED_ASSET, DOES_NOT_EXIST_IN_LIGHTBOX, EXCEEDED_LIMIT, EXISTING_ELEMENT }

	/** Name of the lightbox each user has by default. */
	public static final String DEFAULT_LIGHTBOX_NAME = "Default";

	/** Element count that fetches all elements of a lightbox (no limit). */
	public static final int FETCH_ALL_ASSETS = 0;

}
