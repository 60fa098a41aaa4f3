package com.eldanex.asset;

/**
 * The kinds of UOI (unit of information): assets and containers (folders).
 */
public enum UOIType
{
	ASSET, CONTAINER
}
