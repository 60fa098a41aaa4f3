package com.eldanex.asset;

import java.io.Serializable;

/**
 * The uoitype of com.eldanex.asset (the members its callers use).
 */
public class UOIType implements Serializable
{
	private static final long serialVersionUID = 1L;


	public static final String CONTAINER = "CONTAINER";

	public static final String ASSET = "ASSET";

}
