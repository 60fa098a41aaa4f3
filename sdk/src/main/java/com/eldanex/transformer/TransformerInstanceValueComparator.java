package com.eldanex.transformer;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders transformer instance values by argument number; values without a number come last.
 */
public class TransformerInstanceValueComparator implements Comparator<TransformerInstanceValue>, Serializable
{
	private static final long serialVersionUID = 1L;


	public TransformerInstanceValueComparator()
	{
	}

	/**
	 * Compares by argument number; a null number sorts after any number.
	 */
	public int compare(TransformerInstanceValue o1, TransformerInstanceValue o2)
	{
		Integer n1 = o1.getArgumentNumber();
		Integer n2 = o2.getArgumentNumber();
		if (n1 == null)
		{
			return (n2 == null) ? 0 : 1;
		}
		if (n2 == null)
		{
			return -1;
		}
		return n1.compareTo(n2);
	}
}
