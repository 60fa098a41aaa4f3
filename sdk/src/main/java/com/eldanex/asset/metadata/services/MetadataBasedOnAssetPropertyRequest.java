package com.eldanex.asset.metadata.services;

import java.io.Serializable;

/**
 * Asks for the metadata of assets chosen by an asset property (e.g. the content type) rather than by model.
 */
public class MetadataBasedOnAssetPropertyRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

}
