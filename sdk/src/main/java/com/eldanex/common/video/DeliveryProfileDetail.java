package com.eldanex.common.video;

import java.io.Serializable;

/**
 * A named delivery profile: where content and metadata go and the outputs it produces.
 */
public class DeliveryProfileDetail implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final DeliveryProfileExportTo exportTo;
	private final DeliveryProfileOutput[] outputs;

	public DeliveryProfileDetail(String name, DeliveryProfileExportTo exportTo, DeliveryProfileOutput[] outputs)
	{
		this.name = name;
		this.exportTo = exportTo;
		this.outputs = outputs == null ? new DeliveryProfileOutput[0] : outputs;
	}

	public String getName()
	{
		return name;
	}

	public DeliveryProfileExportTo getExportTo()
	{
		return exportTo;
	}

	public DeliveryProfileOutput[] getOutputs()
	{
		return outputs.clone();
	}

	/**
	 * @return true when some output is made with a transcode format factory
	 */
	public boolean includesTranscode()
	{
		for (DeliveryProfileOutput output : outputs)
		{
			String factory = output.getFormatFactoryName();
			if (factory != null && factory.trim().length() > 0)
			{
				return true;
			}
		}
		return false;
	}
}
