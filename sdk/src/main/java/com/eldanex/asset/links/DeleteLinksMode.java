package com.eldanex.asset.links;

import java.io.Serializable;

/**
 * The delete links mode of com.eldanex.asset.links (the members its callers use).
 */
public class DeleteLinksMode implements Serializable
{
	private static final long serialVersionUID = 1L;


}
