package com.eldanex.asset;

import java.io.Serializable;

/**
 * The asset delete criteria of com.eldanex.asset (the members its callers use).
 */
public class AssetDeleteCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;


}
