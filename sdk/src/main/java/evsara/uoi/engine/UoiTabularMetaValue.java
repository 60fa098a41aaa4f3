package evsara.uoi.engine;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A tabular metadata value in a {@link UoiMetaValueHash}: one string per row, in row order.
 */
public class UoiTabularMetaValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String[] values;

	public UoiTabularMetaValue()
	{
	}

	public UoiTabularMetaValue(String[] values)
	{
		this.values = values;
	}

	public String[] getValues()
	{
		return values;
	}

	public void setValues(String[] values)
	{
		this.values = values;
	}

	@Override
	public String toString()
	{
		return "UoiTabularMetaValue[" + "values=" + Arrays.toString(values) + "]";
	}
}
