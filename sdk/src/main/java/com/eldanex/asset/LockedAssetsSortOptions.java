package com.eldanex.asset;

import java.io.Serializable;

/**
 * The locked assets sort options of com.eldanex.asset (the members its callers use).
 */
public class LockedAssetsSortOptions implements Serializable
{
	private static final long serialVersionUID = 1L;


}
