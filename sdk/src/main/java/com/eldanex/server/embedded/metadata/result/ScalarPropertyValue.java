package com.eldanex.server.embedded.metadata.result;

import java.io.Serializable;

/**
 * An embedded metadata property with a single value.
 */
public class ScalarPropertyValue extends PropertyValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Object value;

	@Override
	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}
}
