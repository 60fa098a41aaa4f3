package com.eldanex.hightail;

/**
 * SKELETON-REVIEW HightailSpace
 */
public class HightailSpace implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
