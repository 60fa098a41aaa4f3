package com.eldanex.recent;

import java.io.Serializable;

/**
 * The recent access constants of com.eldanex.recent (the members its callers use).
 */
public class RecentAccessConstants implements Serializable
{
	private static final long serialVersionUID = 1L;


	/** RecentAccessObjectType values. */
	public static enum RecentAccessObjectType { ASSET, CONTAINER }

}
