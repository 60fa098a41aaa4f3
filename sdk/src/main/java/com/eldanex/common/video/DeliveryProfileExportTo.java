package com.eldanex.common.video;

import java.io.Serializable;

/**
 * Where a delivery profile sends the content and the metadata (a destination type such as
 * "file" or "ftp").
 */
public class DeliveryProfileExportTo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String contentLocation;
	private final String metadataLocation;

	public DeliveryProfileExportTo(String contentLocation, String metadataLocation)
	{
		this.contentLocation = contentLocation;
		this.metadataLocation = metadataLocation;
	}

	public String getContentLocation()
	{
		return contentLocation;
	}

	public String getMetadataLocation()
	{
		return metadataLocation;
	}
}
