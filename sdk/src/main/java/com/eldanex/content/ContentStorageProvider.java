package com.eldanex.content;

import java.io.Serializable;

/**
 * The content storage provider of com.eldanex.content (the members its callers use).
 */
public class ContentStorageProvider implements Serializable
{
	private static final long serialVersionUID = 1L;


}
