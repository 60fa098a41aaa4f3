package com.eldanex.xml.dtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * How the Tasset DTD is written (DTD, DTDElement, DTDAttribute, DTDNotation as GenerateTassetDtdTask
 * uses them): a declaration is taken when the element is added, children carry their own
 * cardinality, and notations come after the elements.
 */
public class DTDTest {

	@Test
	public void declarationKeepsTheOperatorsInForceWhenAdded() {
		DTD dtd = new DTD();
		DTDElement root = new DTDElement("TEAMS_ASSET_FILE");
		DTDElement assets = new DTDElement("ASSETS");
		DTDElement links = new DTDElement("LINKS");
		links.setCardinalityOperator("?");
		root.addContent(assets);
		root.addContent(links);
		dtd.addDTDElement(root);
		// cleared before LINKS is declared: the root's reference keeps the "?"
		links.setCardinalityOperator("");
		links.addContent(new DTDElement("LINK"));
		dtd.addDTDElement(links);
		DTDElement master = new DTDElement("MASTER");
		master.addContent(new DTDElement("OBJECT"));
		master.addContent(new DTDElement("RENDITION"));
		master.setOrderOperator(" | ");
		master.setCardinalityOperator("*");
		master.addAttribute(new DTDAttribute("FILE", DTDAttribute.ENTITY, "#REQUIRED"));
		dtd.addDTDElement(master);

		assertEquals("<!ELEMENT TEAMS_ASSET_FILE (ASSETS, LINKS?)>\n"
			+ "<!ELEMENT LINKS (LINK)>\n"
			+ "<!ELEMENT MASTER (OBJECT | RENDITION)*>\n"
			+ "<!ATTLIST MASTER\n\tFILE ENTITY #REQUIRED>\n", dtd.toString());
	}

	@Test
	public void leafElementsEnumerationsAndNotations() {
		DTD dtd = new DTD();
		dtd.addDTDNotation(new DTDNotation("teams_query"));
		DTDElement name = new DTDElement("Name");
		name.setDataType(" (#PCDATA)");
		dtd.addDTDElement(name);
		DTDElement object = new DTDElement("OBJECT");
		object.addAttribute(new DTDAttribute("PREVIEW", DTDAttribute.ENUMERATION, "", "N", Arrays.asList("Y", "N")));
		dtd.addDTDElement(object);

		String text = dtd.toString();
		assertTrue(text, text.startsWith("<!ELEMENT Name (#PCDATA)>\n<!ELEMENT OBJECT EMPTY>\n"));
		assertTrue(text, text.contains("\tPREVIEW (Y|N) \"N\">"));
		assertTrue(text, text.endsWith("<!NOTATION teams_query SYSTEM \"teams_query\">\n"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownAttributeTypeIsRefused() {
		new DTDAttribute("X", 11, "#IMPLIED");
	}
}
