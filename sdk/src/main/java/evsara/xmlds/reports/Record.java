package evsara.xmlds.reports;

import java.io.Serializable;

/**
 * One row of a canned report: its column values (copied, so callers may reuse their array).
 */
public class Record implements Serializable
{
	private static final long serialVersionUID = 1L;


	private final String[] values;

	public Record(String[] values)
	{
		this.values = values == null ? new String[0] : values.clone();
	}

	public String[] getValues()
	{
		return values.clone();
	}
}
