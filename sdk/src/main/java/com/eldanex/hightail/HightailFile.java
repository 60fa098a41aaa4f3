package com.eldanex.hightail;

/**
 * SKELETON-REVIEW HightailFile
 */
public class HightailFile implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
