package evsara.common.common;

/**
 * Sorts an array in place with a quicksort, up or down, in the order a Comparer gives.
 */
public class QSort
{
	/** Sorts the array in place, ascending when sortUp is true, descending otherwise. */
	public void sort(Object[] _list, boolean _sortUp, Comparer _comparer)
	{
		if (_list == null || _list.length < 2)
			return;
		quickSort(_list, 0, _list.length - 1, _sortUp, _comparer);
	}

	private void quickSort(Object[] _list, int _low, int _high, boolean _sortUp, Comparer _comparer)
	{
		while (_low < _high)
		{
			Object pivot = _list[(_low + _high) >>> 1];
			int i = _low;
			int j = _high;
			while (i <= j)
			{
				while (order(_list[i], pivot, _sortUp, _comparer) < 0)
					i++;
				while (order(_list[j], pivot, _sortUp, _comparer) > 0)
					j--;
				if (i <= j)
				{
					Object swap = _list[i];
					_list[i] = _list[j];
					_list[j] = swap;
					i++;
					j--;
				}
			}
			// recurse into the smaller part, loop on the larger one
			if (j - _low < _high - i)
			{
				quickSort(_list, _low, j, _sortUp, _comparer);
				_low = i;
			}
			else
			{
				quickSort(_list, i, _high, _sortUp, _comparer);
				_high = j;
			}
		}
	}

	private int order(Object _a, Object _b, boolean _sortUp, Comparer _comparer)
	{
		int result = _comparer.compare(_a, _b);
		return _sortUp ? result : -result;
	}
}
