package com.eldanex.embedded.metadata;

import java.io.Serializable;

/**
 * The embedded metadata constants of com.eldanex.embedded.metadata (the members its callers use).
 */
public class EmbeddedMetadataConstants implements Serializable
{
	private static final long serialVersionUID = 1L;


	public static final String ESCAPE_CHARACTERS = "ESCAPE_CHARACTERS";

}
