package com.eldanex.asset.links;

import java.io.Serializable;

/**
 * How the links of a delete are chosen: by link ids ({@link DeleteByLinkIds}) or by link types
 * ({@link DeleteByLinkTypes}).
 */
public abstract class DeleteLinksMode implements Serializable
{
	private static final long serialVersionUID = 1L;
}
