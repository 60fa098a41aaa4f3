package com.eldanex.asset.links;

import java.io.Serializable;

/**
 * The delete by link ids of com.eldanex.asset.links (the members its callers use).
 */
public class DeleteByLinkIds implements Serializable
{
	private static final long serialVersionUID = 1L;


}
