package com.eldanex.content;

import java.io.Serializable;

/**
 * The content storage type of com.eldanex.content (the members its callers use).
 */
public class ContentStorageType implements Serializable
{
	private static final long serialVersionUID = 1L;


}
