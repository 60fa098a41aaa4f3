package com.eldanex.lightbox;

import java.io.Serializable;

/**
 * The lightbox constants of com.eldanex.lightbox (the members its callers use).
 */
public class LightboxConstants implements Serializable
{
	private static final long serialVersionUID = 1L;


	/** LightboxSortField values. */
	public static enum LightboxSortField { NONE }

	/** LightboxSortOrder values. */
	public static enum LightboxSortOrder { ASCENDING }

	public static final String DEFAULT_LIGHTBOX_LIMIT = "DEFAULT_LIGHTBOX_LIMIT";

	/** ERROR values. */
	public static enum ERROR { ASSET_NOT_FOUND, CONTAINER_TYPE_NOT_ALLOWED, DATABASE_ERROR, DELETED_ASSET, DOES_NOT_EXIST_IN_LIGHTBOX, EXCEEDED_LIMIT, EXISTING_ELEMENT }

	public static final String DEFAULT_LIGHTBOX_NAME = "DEFAULT_LIGHTBOX_NAME";

	public static final String FETCH_ALL_ASSETS = "FETCH_ALL_ASSETS";

}
