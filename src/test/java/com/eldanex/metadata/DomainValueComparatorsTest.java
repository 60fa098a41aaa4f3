/*
 * Sorts small lists of DomainValue and CascadingDomainValue and compares the resulting order of
 * display values or keys. DomainValueComparator is chosen by data type, either directly or through
 * forDatatype. CascadingDomainValuesComparator takes one LookupDomain per level and compares level
 * by level, while DomainFieldValueComparator compares the stored field value text.
 */
package com.eldanex.metadata;

import static org.junit.Assert.assertEquals;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.eldanex.metadata.admin.LookupDomain;

/**
 * Orders of domain and cascading domain values, by data type and level, that the cascading domain
 * retrieval sorts with.
 */
public class DomainValueComparatorsTest {

	/**
	 * Collects display values in list order so that a sort result can be compared as one list.
	 */
	private static List<String> displays(List<DomainValue> values) {
		List<String> out = new ArrayList<String>();
		for (DomainValue v : values) {
			out.add(v.getDisplayValue());
		}
		return out;
	}

	@Test
	public void numbersSortByValueAndUnparsableOrNullLast() {
		List<DomainValue> values = new ArrayList<DomainValue>(Arrays.asList(new DomainValue("1", "10"),
				new DomainValue("2", null), new DomainValue("3", "n/a"), new DomainValue("4", "9")));
		Collections.sort(values, new DomainValueComparator(DomainValueComparator.DataTypes.FLOAT));
		// Numeric order puts 9 before 10; the unparsable value follows, and the null value comes
		// last.
		assertEquals(Arrays.asList("9", "10", "n/a", null), displays(values));
	}

	@Test
	public void textSortsIgnoringCase() {
		List<DomainValue> values = new ArrayList<DomainValue>(Arrays.asList(new DomainValue("1", "beta"),
				new DomainValue("2", "Alpha"), new DomainValue("3", "10")));
		Collections.sort(values, new DomainValueComparator(DomainValueComparator.DataTypes.OTHER));
		// Case is ignored, so Alpha comes before beta, and the digit string 10 sorts ahead of both
		// letters.
		assertEquals(Arrays.asList("10", "Alpha", "beta"), displays(values));
	}

	@Test
	public void datesSortByTime() {
		List<DomainValue> values = new ArrayList<DomainValue>(Arrays.asList(new DomainValue("1", "2021-03-01"),
				new DomainValue("2", "2020-12-31")));
		Collections.sort(values, new DomainValueComparator(DomainValueComparator.forDatatype("DATE")));
		// forDatatype maps the name DATE to a date comparison, so the values sort by time.
		assertEquals(Arrays.asList("2020-12-31", "2021-03-01"), displays(values));
	}

	/**
	 * Builds an entry keyed by code whose value has a level 1 and a level 2 DomainValue, each
	 * using the same text as id and display.
	 */
	private static Map.Entry<Object, CascadingDomainValue> cascading(String code, String level1, String level2) {
		CascadingDomainValue v = new CascadingDomainValue();
		v.setFieldValue(code);
		v.getElementValues().put(1, new DomainValue(level1, level1));
		v.getElementValues().put(2, new DomainValue(level2, level2));
		return new AbstractMap.SimpleEntry<Object, CascadingDomainValue>(code, v);
	}

	@Test
	public void cascadingValuesSortLevelByLevelInEachLevelsType() {
		LookupDomain region = new LookupDomain();
		region.setDatatype("CHAR");
		LookupDomain number = new LookupDomain();
		number.setDatatype("NUMBER");
		List<Map.Entry<Object, CascadingDomainValue>> entries = new ArrayList<Map.Entry<Object, CascadingDomainValue>>();
		entries.add(cascading("b10", "B", "10"));
		entries.add(cascading("a9", "A", "9"));
		entries.add(cascading("b9", "B", "9"));
		// Level 1 is CHAR and level 2 is NUMBER, so A comes before B. Within B, the numeric 9
		// precedes 10, putting b9 before b10 where plain text order would not.
		Collections.sort(entries, new CascadingDomainValuesComparator(Arrays.asList(region, number)));
		assertEquals(Arrays.asList("a9", "b9", "b10"),
				Arrays.asList(entries.get(0).getKey(), entries.get(1).getKey(), entries.get(2).getKey()));
	}

	@Test
	public void cascadingValuesSortByStoredValueText() {
		List<CascadingDomainValue> values = new ArrayList<CascadingDomainValue>();
		for (String code : new String[] { "B^1", "A^2", "A^10" }) {
			CascadingDomainValue v = new CascadingDomainValue();
			v.setFieldValue(code);
			values.add(v);
		}
		// Plain text order: A^10 comes before A^2 because the character 1 precedes 2, and B^1
		// comes last.
		Collections.sort(values, new DomainFieldValueComparator());
		assertEquals("A^10", values.get(0).getFieldValue());
		assertEquals("B^1", values.get(2).getFieldValue());
	}
}
