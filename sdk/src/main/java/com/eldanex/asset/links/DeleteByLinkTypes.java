package com.eldanex.asset.links;

import java.io.Serializable;

/**
 * The delete by link types of com.eldanex.asset.links (the members its callers use).
 */
public class DeleteByLinkTypes implements Serializable
{
	private static final long serialVersionUID = 1L;


}
