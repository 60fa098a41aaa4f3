package com.eldanex.asset.imprt.util;

import java.io.Serializable;

/**
 * The content bean of com.eldanex.asset.imprt.util (the members its callers use).
 */
public class ContentBean implements Serializable
{
	private static final long serialVersionUID = 1L;


	/** AssetContentType values. */
	public static enum AssetContentType { NONE }

}
