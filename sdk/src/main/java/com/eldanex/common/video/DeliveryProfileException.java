package com.eldanex.common.video;

/**
 * Thrown when a delivery profile is unknown or its definition cannot be read.
 */
public class DeliveryProfileException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DeliveryProfileException(String message)
	{
		super(message);
	}

	public DeliveryProfileException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
