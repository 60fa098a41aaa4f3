package com.eldanex.bpm.context;

/**
 * SKELETON-REVIEW AssetListProcessContext
 */
public class AssetListProcessContext implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
