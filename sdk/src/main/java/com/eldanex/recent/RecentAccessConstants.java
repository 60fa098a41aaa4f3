package com.eldanex.recent;

import java.io.Serializable;

/**
 * Constants of recently accessed objects: their types, and the fields and orders they sort by.
 */
public class RecentAccessConstants implements Serializable
{
	private static final long serialVersionUID = 1L;


	/** RecentAccessObjectType values. */
	public static enum RecentAccessObjectType { ASSET, CONTAINER }

	/** The fields recently accessed objects sort by. */
	public static enum RecentAccessSortField { NAME, CREATION_DATE, CONTENT_TYPE, MOST_RECENTLY_ACCESSED }

	/** The sort orders. */
	public static enum RecentAccessSortOrder { ASCENDING, DESCENDING }

}
