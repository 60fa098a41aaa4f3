/*
 * Builds one model holding a category with a domain-valued CHAR field and a one-column table, and
 * wraps it in a MetadataConfiguration. It marshals that with JAXB to a string and unmarshals it
 * back. The assertions then look up each piece in the read copy with findElementById, including
 * the link from the column back to its table.
 */
package com.eldanex.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.admin.MetadataConfiguration;

/**
 * The metadata configuration work in progress is kept as XML: a configuration written and read back
 * keeps its models, categories, fields, tables with their columns, and domain values.
 */
public class MetadataConfigurationXmlTest {

	@Test
	public void configurationSurvivesAnXmlRoundTrip() throws Exception {
		MetadataModel model = new MetadataModel(new TeamsIdentifier("MODEL"), "Model");
		// The object type is stored as the enum constant's name, so it reads back as ASSET.
		model.setObjectType(MetadataModel.MODEL_OBJECT_TYPES.ASSET.name());
		MetadataCategory category = new MetadataCategory(new TeamsIdentifier("CAT"), "Category");
		MetadataField field = new MetadataField(new TeamsIdentifier("FIELD"), "Field");
		field.setDataType("CHAR");
		field.setDataLength(80);
		// A domain value with code FR and display text France; after reading, only the domain flag
		// and the display text are checked.
		field.setValue(new MetadataValue(new DomainValue("FR", "France")));
		MetadataTable table = new MetadataTable(new TeamsIdentifier("TABLE"), "Table");
		MetadataTableField column = new MetadataTableField(new TeamsIdentifier("COL"), "Column");
		column.addValue("x");
		table.addMetadataElement(column);
		category.addMetadataElement(field);
		category.addMetadataElement(table);
		model.addMetadataElement(category);
		MetadataConfiguration config = new MetadataConfiguration();
		config.setVersion("1");
		config.setModels(new MetadataModel[] { model });

		// One JAXBContext for the root class creates both the marshaller and the unmarshaller.
		JAXBContext context = JAXBContext.newInstance(MetadataConfiguration.class);
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(config, xml);
		MetadataConfiguration read = (MetadataConfiguration) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));

		MetadataModel readModel = read.getModels()[0];
		assertEquals("ASSET", readModel.getObjectType());
		assertEquals("Category", readModel.getCategories()[0].getName());
		MetadataField readField = (MetadataField) readModel.findElementById(new TeamsIdentifier("FIELD"));
		assertEquals(80, readField.getDataLength());
		assertTrue(readField.getValue().isDomainValue());
		assertEquals("France", readField.getValue().getDomainValue().getDisplayValue());
		MetadataTable readTable = (MetadataTable) readModel.findElementById(new TeamsIdentifier("TABLE"));
		MetadataTableField readColumn = readTable.getTableFields()[0];
		// The column read back is attached to the very table instance that was read.
		assertSame(readTable, readColumn.getParentTable());
		assertEquals("x", readColumn.getValueAt(0).getStringValue());
	}
}
