package com.eldanex.hightail;

/**
 * SKELETON-REVIEW HightailConstants
 */
public class HightailConstants implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
