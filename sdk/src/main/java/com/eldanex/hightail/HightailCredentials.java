package com.eldanex.hightail;

/**
 * SKELETON-REVIEW HightailCredentials
 */
public class HightailCredentials implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
