package com.eldanex.hightail;

/**
 * SKELETON-REVIEW HightailFileData
 */
public class HightailFileData implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
