/*
 * The static EmbeddedMetadataUtil transformers are called directly on in-memory MetadataField
 * objects, with no server and no database. Each test builds a field through the field helper, runs
 * a transformer on it and reads back the value that the transformer replaced in place. The domain
 * table and the date pattern lists are passed in as arguments, so each case is fully set up inside
 * its own test.
 */
package com.eldanex.server.embedded.metadata.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;

/**
 * How the metadata transformers turn an embedded value into a field value: configured patterns rewrite
 * it, a domained field takes the stored value of the matching display value (an unknown one is
 * cleared), a numeric field keeps only what parses as its type, and dates parse with a "+hh:mm" offset
 * while an all-zero date counts as none.
 */
public class EmbeddedMetadataUtilTest
{
	/**
	 * Builds a field with the fixed id F1, the given data type and the raw embedded value wrapped
	 * in a MetadataValue; the transformers read and replace this value.
	 */
	private static MetadataField field(String dataType, Object value)
	{
		MetadataField field = new MetadataField(new TeamsIdentifier("F1"));
		field.setDataType(dataType);
		field.setValue(new MetadataValue(value));
		return field;
	}

	@Test
	public void configuredPatternRewritesTheEmbeddedValue()
	{
		MetadataField field = field("VARCHAR", "Photo: Ann Lee");

		// The lowercase pattern still rewrites "Photo: Ann Lee" into "By Ann Lee", which shows
		// that the pattern match ignores case.
		EmbeddedMetadataUtil.updateMetadataValueWithRegExValue(field, Collections.singletonMap("^photo: ", "By "));
		assertEquals("By Ann Lee", field.getValue().getValue());

		// Run again, the anchored pattern no longer matches "By Ann Lee", so the value stays as it
		// is.
		EmbeddedMetadataUtil.updateMetadataValueWithRegExValue(field, Collections.singletonMap("^Photo: ", "By "));
		assertEquals("By Ann Lee", field.getValue().getValue());
	}

	@Test
	public void domainedFieldTakesTheStoredValueOfItsDisplayValueAndUnknownValuesAreCleared()
	{
		TeamsIdentifier domainId = new TeamsIdentifier("D1");
		Map<TeamsIdentifier, DomainValue[]> domains = new HashMap<TeamsIdentifier, DomainValue[]>();
		// Each DomainValue pairs a stored value with a display value, for example NY with New
		// York.
		domains.put(domainId, new DomainValue[] { new DomainValue("NY", "New York"), new DomainValue("LA", "Los Angeles") });
		// "new york" finds "New York" despite the case difference and becomes NY; "Paris" matches
		// no display value and ends up null.
		MetadataField known = field("VARCHAR", "new york");
		MetadataField unknown = field("VARCHAR", "Paris");
		for (MetadataField f : Arrays.asList(known, unknown))
		{
			f.setDomained(true);
			f.setDomainId(domainId);
			EmbeddedMetadataUtil.processDomainedMetadataValue(f, domains);
		}

		assertEquals("NY", known.getValue().getValue());
		assertNull(unknown.getValue().getValue());
	}

	@Test
	public void numericFieldKeepsOnlyWhatParsesAsItsType()
	{
		// "12.5" is not an integer, so the INTEGER field is cleared, while the FLOAT field becomes
		// the Float 12.5.
		MetadataField integer = field("INTEGER", "12.5");
		MetadataField real = field("FLOAT", "12.5");

		EmbeddedMetadataUtil.processNumericMetadataValue(integer);
		EmbeddedMetadataUtil.processNumericMetadataValue(real);

		assertNull(integer.getValue().getValue());
		assertEquals(Float.valueOf(12.5f), real.getValue().getValue());
	}

	@Test
	public void dateWithColonOffsetParsesAndAllZeroDateIsNone() throws Exception
	{
		MetadataField date = field("DATE", "2024:03:01 10:00:00+05:30");

		// The first pattern, yyyy-MM-dd, does not fit the colon-separated text, so the value is
		// parsed by the second pattern.
		EmbeddedMetadataUtil.processDateMetadataValue(date, Arrays.asList("yyyy-MM-dd", "yyyy:MM:dd HH:mm:ssZ"));

		// 10:00 at an offset of +05:30 is 04:30 UTC on the same day, which is the instant the
		// field must hold.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse("2024-03-01 04:30:00 +0000"), date.getValue().getValue());
		// An all-zero date returns null instead of failing or producing a date.
		assertNull(EmbeddedMetadataUtil.getDateValue("0000:00:00 00:00:00", Arrays.asList("yyyy:MM:dd HH:mm:ss")));
	}
}
