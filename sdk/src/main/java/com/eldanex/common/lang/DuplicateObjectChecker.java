package com.eldanex.common.lang;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds objects that stand more than once in an array (by equals).
 */
public final class DuplicateObjectChecker
{
	private DuplicateObjectChecker()
	{
	}

	/**
	 * @return the first object that equals an earlier one in the array, null when there is none (or no array)
	 */
	public static Object findFirstDuplicate(Object[] objects)
	{
		if (objects == null)
		{
			return null;
		}
		Set<Object> seen = new HashSet<Object>();
		for (Object o : objects)
		{
			if (!seen.add(o))
			{
				return o;
			}
		}
		return null;
	}
}
