package com.eldanex.hightail;

/**
 * SKELETON-REVIEW UserContact
 */
public class UserContact implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
