package com.eldanex.hightail;

/**
 * SKELETON-REVIEW TokenValidation
 */
public class TokenValidation implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
