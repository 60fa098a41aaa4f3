package evsara.common.common;

/**
 * Compares two objects for the sorters of this package (QSort): negative, zero or positive.
 */
public interface Comparer
{
	int compare(Object _a, Object _b);
}
