/*
 * Serializable wrapper for one string metadata value, used as a value in UoiMetaValueHash.
 */
package evsara.uoi.engine;

import java.io.Serializable;

/**
 * A scalar metadata value in a {@link UoiMetaValueHash}.
 */
public class UoiScalarMetaValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String value;

	public UoiScalarMetaValue()
	{
	}

	public UoiScalarMetaValue(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		// String concatenation prints a null value as the text null, giving
		// UoiScalarMetaValue[value=null].
		return "UoiScalarMetaValue[" + "value=" + value + "]";
	}
}
