/*
 * Checks two things about task forms. A TaskForm holding fields of different subclasses and one
 * action survives a JAXB marshal and unmarshal, with each field's concrete class and values
 * intact. TaskForm.clone is shallow, keeping the same field list, while a field's own clone gives
 * a separate object.
 */
package com.weldero.job.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

/**
 * Task forms as the job framework stores them (XML through JAXB, in ACTIVITY_FORMS and the form files) and copies them
 * for each task (TaskUtils.cloneTaskFrom).
 */
public class TaskFormXmlTest {

	@Test
	public void formKeepsItsKindsOfFieldsAndActionsThroughXml() throws Exception {
		TaskForm form = new TaskForm();
		form.setId("10");
		form.setName("Approve");
		TextFormField comment = new TextFormField();
		comment.setId("comment");
		// Indexes are set opposite to list order (comment 2, choice 1). The assertions show list
		// order is kept as given and the index values survive, not that fields are sorted by
		// index.
		comment.setIndex(Integer.valueOf(2));
		comment.setValue("{assetName}");
		ComboFormField choice = new ComboFormField();
		choice.setId("choice");
		choice.setIndex(Integer.valueOf(1));
		choice.setDataSource(DataSource.SQL);
		choice.setDataSourceValue("select ID, NAME from T");
		form.setFormFields(new ArrayList<FormField>(Arrays.<FormField> asList(comment, choice)));
		FormAction accept = new FormAction();
		accept.setId("accept");
		accept.setValue("yes");
		form.setformActions(new ArrayList<FormAction>(Arrays.asList(accept)));

		// Only TaskForm is registered with JAXB, so the field subclasses must be reachable from
		// its mapping for the unmarshaller to rebuild TextFormField and ComboFormField rather than
		// plain FormField.
		JAXBContext context = JAXBContext.newInstance(TaskForm.class);
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(form, xml);
		TaskForm read = (TaskForm) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));

		List<FormField> fields = read.getFormFields();
		assertEquals(2, fields.size());
		assertTrue(fields.get(0) instanceof TextFormField);
		assertEquals("{assetName}", ((TextFormField) fields.get(0)).getValue());
		assertTrue(fields.get(1) instanceof ComboFormField);
		assertEquals(DataSource.SQL, ((ComboFormField) fields.get(1)).getDataSource());
		assertEquals(Integer.valueOf(1), fields.get(1).getIndex());
		assertEquals("yes", read.getformActions().get(0).getValue());
		assertEquals("Approve", read.getName());
	}

	@Test
	public void cloneOfFormSharesItsListsUntilReplaced() {
		// TaskUtils.cloneTaskFrom clones the form, then replaces the lists with clones of each field.
		TaskForm form = new TaskForm();
		TextFormField field = new TextFormField();
		field.setValue("v");
		form.setFormFields(new ArrayList<FormField>(Arrays.<FormField> asList(field)));
		TaskForm copy = (TaskForm) form.clone();
		// The cloned form holds the very same field list, so changing the copy's list would change
		// the original's. A field cloned on its own is a new object carrying the same value.
		assertSame(form.getFormFields(), copy.getFormFields());
		TextFormField fieldCopy = (TextFormField) field.clone();
		assertNotSame(field, fieldCopy);
		assertEquals("v", fieldCopy.getValue());
	}
}
