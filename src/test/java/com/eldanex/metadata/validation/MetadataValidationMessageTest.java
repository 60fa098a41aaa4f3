package com.eldanex.metadata.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The text of a validation message with its parameters.
 */
public class MetadataValidationMessageTest {

	@Test
	public void parametersFillTheTextsPlaces() {
		MetadataValidationMessage m = new MetadataValidationMessage(307, "Field {0} is longer than column {1}'s size",
				MetadataValidationMessage.Severity.ERROR);
		m.setMessageParams(new Object[] { "TITLE", "NAME" });
		assertEquals("Field TITLE is longer than column NAME's size", m.getFormattedDescription());
		assertTrue(m.toString().startsWith("ERROR 307"));
	}

	@Test
	public void parametersWithoutPlacesAreListed() {
		MetadataValidationMessage m = new MetadataValidationMessage(1, MetadataValidationMessage.getString("no.such.code"),
				MetadataValidationMessage.Severity.INFO);
		m.setMessageParams(new Object[] { "Model", "M1" });
		assertEquals("Metadata validation message no.such.code: Model M1", m.getFormattedDescription());
	}

	@Test
	public void codesAreLookedUpInTheMessageBundle() {
		MetadataValidationMessage m = new MetadataValidationMessage(301, MetadataValidationMessage.getString("301"),
				MetadataValidationMessage.Severity.ERROR);
		m.setMessageParams(new Object[] { "F1", "TITLE", "MD_TABLE" });
		assertEquals("Field F1 maps to column TITLE of table MD_TABLE, which does not exist.", m.getFormattedDescription());
	}
}
