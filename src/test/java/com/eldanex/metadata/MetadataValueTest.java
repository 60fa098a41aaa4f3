package com.eldanex.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Reading a metadata value as text and numbers, with domain values read by their stored value, and
 * the per-locale values of multilingual fields.
 */
public class MetadataValueTest {

	@Test
	public void domainValueReadsAsItsStoredValue() {
		MetadataValue value = new MetadataValue(new DomainValue("42", "Forty-two"));
		assertTrue(value.isDomainValue());
		assertEquals("42", value.getStringValue());
		assertEquals(42, value.getIntValue());
		assertEquals("Forty-two", value.getDomainValue().getDisplayValue());
	}

	@Test
	public void cascadingValueReadsAsItsStoredValue() {
		CascadingDomainValue cascading = new CascadingDomainValue();
		cascading.setFieldValue("EU^FR");
		MetadataValue value = new MetadataValue(cascading);
		assertTrue(value.isCascadingDomainValue());
		assertFalse(value.isDomainValue());
		assertEquals("EU^FR", value.getStringValue());
	}

	@Test
	public void numbersAndNumericTextConvert() {
		assertEquals(7L, new MetadataValue(new BigDecimal("7.9")).getLongValue());
		assertEquals(12, new MetadataValue(" 12 ").getIntValue());
		assertEquals(2.5f, new MetadataValue("2.5").getFloatValue(), 0.0001f);
	}

	@Test
	public void emptyValueReadsAsNullAndZero() {
		MetadataValue value = new MetadataValue();
		assertTrue(value.isNullValue());
		assertNull(value.getStringValue());
		assertEquals(0, value.getIntValue());
	}

	@Test(expected = NumberFormatException.class)
	public void nonNumericTextIsNotANumber() {
		new MetadataValue("abc").getIntValue();
	}

	@Test
	public void aLocaleKeepsOneValue() {
		MetadataValue value = new MetadataValue("Title");
		value.addMultilingualValue(new MultilingualMetadataValue("fr_FR", "Titre"));
		value.addMultilingualValue(new MultilingualMetadataValue("de_DE", "Titel"));
		value.addMultilingualValue(new MultilingualMetadataValue("fr_FR", "Titre 2"));
		assertEquals(2, value.getMultilingualValues().size());
		assertEquals("Titre 2", value.getMultilingualValues().get(0).getValue());
	}
}
