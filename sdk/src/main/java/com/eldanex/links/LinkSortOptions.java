package com.eldanex.links;

import java.io.Serializable;

/**
 * The link sort options of com.eldanex.links (the members its callers use).
 */
public class LinkSortOptions implements Serializable
{
	private static final long serialVersionUID = 1L;


}
