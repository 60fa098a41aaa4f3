/*
 * Serializable bean holding legacy metadata as an array of prompt ids and a two-dimensional array
 * of string values.
 */
package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The meta table of evsara.uoi.engine (the members its callers use).
 */
public class MetaTable implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int[] promptIds;
	private String[][] values;

	public int[] getPromptIds()
	{
		return promptIds;
	}

	public void setPromptIds(int[] promptIds)
	{
		this.promptIds = promptIds;
	}

	/**
	 * Returns the stored array itself.
	 */
	public String[][] getValues()
	{
		return values;
	}

	public void setValues(String[][] values)
	{
		this.values = values;
	}

}
