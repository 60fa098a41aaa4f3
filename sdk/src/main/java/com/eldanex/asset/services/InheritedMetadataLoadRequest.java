package com.eldanex.asset.services;

import java.io.Serializable;

/**
 * Asks for the metadata that assets inherit from their folders.
 */
public class InheritedMetadataLoadRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

}
