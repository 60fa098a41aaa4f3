package com.eldanex.common.video;

import java.io.Serializable;

/**
 * One output of a delivery profile: the transcode format factory it is made with (none when the
 * content is delivered as it is) and the destinations it is delivered to.
 */
public class DeliveryProfileOutput implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Destination type of a file system destination. */
	public static final String TYPE_FILE = "file";
	/** Destination type of an FTP destination. */
	public static final String TYPE_FTP = "ftp";
	/** Destination type of a Grass Valley destination. */
	public static final String TYPE_GRASS_VALLEY = "grassValley";

	private final String formatFactoryName;
	private final DeliveryProfileDestination[] destinations;

	public DeliveryProfileOutput(String formatFactoryName, DeliveryProfileDestination[] destinations)
	{
		this.formatFactoryName = formatFactoryName;
		this.destinations = destinations == null ? new DeliveryProfileDestination[0] : destinations;
	}

	public String getFormatFactoryName()
	{
		return formatFactoryName;
	}

	public DeliveryProfileDestination[] getDestinations()
	{
		return destinations.clone();
	}

	/**
	 * @return the first file system destination, null if there is none
	 */
	public DeliveryProfileDestination getDeliveryProfileOutputFile()
	{
		return destinationOfType(TYPE_FILE);
	}

	/**
	 * @return the first FTP destination, null if there is none
	 */
	public DeliveryProfileDestination getDeliveryProfileOutputftp()
	{
		return destinationOfType(TYPE_FTP);
	}

	/**
	 * @return the first Grass Valley destination, null if there is none
	 */
	public DeliveryProfileDestination getDeliveryProfileOutputGV()
	{
		return destinationOfType(TYPE_GRASS_VALLEY);
	}

	private DeliveryProfileDestination destinationOfType(String type)
	{
		for (DeliveryProfileDestination destination : destinations)
		{
			if (type.equalsIgnoreCase(destination.getType()))
			{
				return destination;
			}
		}
		return null;
	}
}
