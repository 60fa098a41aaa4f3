package com.eldanex.embedded.metadata;

import java.io.Serializable;

/**
 * The embedded metadata service of com.eldanex.embedded.metadata (the members its callers use).
 */
public class EmbeddedMetadataService implements Serializable
{
	private static final long serialVersionUID = 1L;


	/** ServerPluginResources values. */
	public static enum ServerPluginResources { NONE }

	// TODO callers also use: method extractMetadata(File)
}
