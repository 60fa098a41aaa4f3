package evsara.common.common;

/**
 * Base of the quicksorts that sort an array in place by their own compareObjects
 * (subclasses override it for their element type); null values sort first.
 */
public class QuickSort
{
	/** Sorts the array in place, ascending when sortUp is true, descending otherwise. */
	public void sort(Object[] _list, boolean _sortUp)
	{
		new QSort().sort(_list, _sortUp, new Comparer()
		{
			public int compare(Object _a, Object _b)
			{
				return compareObjects(_a, _b);
			}
		});
	}

	/** Compares two elements: nulls by compareNullValue, Comparables by compareTo, others by their text. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected int compareObjects(Object objA, Object objB)
	{
		if (objA == null || objB == null)
			return compareNullValue(objA, objB);
		if (objA instanceof Comparable && objA.getClass().isInstance(objB))
			return ((Comparable) objA).compareTo(objB);
		return objA.toString().compareTo(objB.toString());
	}

	/** Orders values of which at least one is null: null before non-null, two nulls equal. */
	protected int compareNullValue(Object objA, Object objB)
	{
		if (objA == null)
			return objB == null ? 0 : -1;
		return objB == null ? 1 : 0;
	}
}
