/*
 * Carries the outcome of running a transformer on a managed directory back to its caller: the
 * directory's id, a success flag, an error message key and a map of delivery details. It is a
 * plain mutable holder with a no-argument constructor and one getter and setter per field, and
 * does no checking of its own.
 */
package com.eldanex.server.transformer;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.Map;

/**
 * The outcome of a managed directory delivery: success, the error message key, and the delivery details (e.g. the download URL).
 */
public class ManagedDirectoryTransformerResult
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier managedDirectoryId;
	/**
	 * Defaults to false, so a result whose setter is never called reads as failed.
	 */
	private boolean transformationSuccessful;
	private String transformationErrorMessageKey;
	/**
	 * Null until set; the getter hands back the same map that was set, not a copy.
	 */
	private Map<String, String> deliveryInfo;

	public ManagedDirectoryTransformerResult()
	{
	}

	public TeamsIdentifier getManagedDirectoryId()
	{
		return managedDirectoryId;
	}

	public void setManagedDirectoryId(TeamsIdentifier managedDirectoryId)
	{
		this.managedDirectoryId = managedDirectoryId;
	}

	public boolean isTransformationSuccessful()
	{
		return transformationSuccessful;
	}

	public void setTransformationSuccessful(boolean transformationSuccessful)
	{
		this.transformationSuccessful = transformationSuccessful;
	}

	public String getTransformationErrorMessageKey()
	{
		return transformationErrorMessageKey;
	}

	public void setTransformationErrorMessageKey(String transformationErrorMessageKey)
	{
		this.transformationErrorMessageKey = transformationErrorMessageKey;
	}

	public Map<String, String> getDeliveryInfo()
	{
		return deliveryInfo;
	}

	public void setDeliveryInfo(Map<String, String> deliveryInfo)
	{
		this.deliveryInfo = deliveryInfo;
	}
}
