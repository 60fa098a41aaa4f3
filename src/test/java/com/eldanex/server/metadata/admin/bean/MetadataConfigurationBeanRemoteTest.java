/*
 * Every WIP call edits the work in progress, and isWorkInProgress reports whether any exists. Only
 * applyMetadataConfigurationsWIP writes it to the database; the admin bean's revertWorkInProgress
 * discards it. Tests that leave work in progress revert it, most in finally, so the next test does
 * not validate or apply another test's changes. Each test makes its ids unique with a base-36
 * nanoTime suffix, and validation returns messages that are scanned for a code without being
 * thrown.
 */
package com.eldanex.server.metadata.admin.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.interfaces.MetadataAdminService;
import com.eldanex.metadata.admin.interfaces.MetadataConfigurationService;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * MetadataConfigurationBean on the deployed server: the work in progress (a file the metadata editor keeps
 * until it is applied) validated, with a field on a column that the database does not have reported as an
 * error and then reverted, and two new models applied to the database and read back. A query-based lookup domain
 * without its query is reported (403), not a failure of the validation. A new table's field with no external datasource
 * stays editable once applied.
 */
public class MetadataConfigurationBeanRemoteTest
{
	@Test
	public void workInProgressIsValidatedAndAppliedModelsAreReadBack() throws Exception
	{
		MetadataConfigurationService configuration = DeployedServer.bean("MetadataConfigurationBean", MetadataConfigurationService.class);
		String unique = Long.toString(System.nanoTime(), 36).toUpperCase();

		// The field points at UOIS but at a column that does not exist there, so validation must
		// complain.
		MetadataField field = new MetadataField(new TeamsIdentifier("FIELD." + unique), "Field " + unique);
		field.setTableName("UOIS");
		field.setColumnName("NO_SUCH_COLUMN_" + unique);
		field.setDataType("CHAR");
		field.setEnabled(true);
		configuration.saveScalarFieldWIP(DeployedServer.session(), field, true);
		assertTrue(configuration.isWorkInProgress(DeployedServer.session()));
		boolean columnReported = false;
		// The messages are ORed together, so any single code 301 at ERROR severity is enough.
		for (MetadataValidationMessage message : configuration.validateMetadataConfigurationsWIP(DeployedServer.session()))
		{
			columnReported |= message.getMessageCode() == 301 && MetadataValidationMessage.Severity.ERROR.equals(message.getSeverity());
		}
		assertTrue("the missing column was not reported", columnReported);
		// Revert goes through the admin bean, and afterwards no work in progress may remain.
		DeployedServer.bean("MetadataAdminBean", MetadataAdminService.class).revertWorkInProgress(DeployedServer.session());
		assertFalse(configuration.isWorkInProgress(DeployedServer.session()));

		// Two ASSET models are saved to the work in progress and then applied together.
		for (String name : new String[] {"Photos", "Documents"})
		{
			MetadataModel model = new MetadataModel(new TeamsIdentifier("MODEL." + name.toUpperCase() + "." + unique), name + " " + unique);
			model.setObjectType("ASSET");
			configuration.saveMetadataModelWIP(DeployedServer.session(), model, true);
		}
		// After the apply, no work in progress is left.
		configuration.applyMetadataConfigurationsWIP(null, DeployedServer.session());
		assertFalse(configuration.isWorkInProgress(DeployedServer.session()));
		// The models are mapped by id, so the names are checked whatever order the listing
		// returns.
		Map<TeamsIdentifier, String> names = new HashMap<TeamsIdentifier, String>();
		for (MetadataModel model : configuration.retrieveAllMetadataModels(DeployedServer.session(), true, false))
		{
			names.put(model.getId(), model.getName());
		}
		assertEquals("Photos " + unique, names.get(new TeamsIdentifier("MODEL.PHOTOS." + unique)));
		assertEquals("Documents " + unique, names.get(new TeamsIdentifier("MODEL.DOCUMENTS." + unique)));
	}

	@Test
	public void aQueryDomainWithoutItsQueryIsReportedByValidation() throws Exception
	{
		MetadataConfigurationService configuration = DeployedServer.bean("MetadataConfigurationBean", MetadataConfigurationService.class);
		String unique = Long.toString(System.nanoTime(), 36).toUpperCase();
		// The domain gets an id, name and datatype but no query, and the field is domained on it
		// so that validation looks at the domain.
		LookupDomain domain = new LookupDomain();
		domain.setDomainId(new TeamsIdentifier("DOMAIN." + unique));
		domain.setName("Domain " + unique);
		domain.setDatatype("CHAR");
		MetadataField field = new MetadataField(new TeamsIdentifier("FIELD." + unique), "Field " + unique);
		field.setDataType("CHAR");
		field.setDomained(true);
		field.setDomainId(domain.getDomainId());
		try
		{
			configuration.saveLookupDomainWIP(DeployedServer.session(), domain, true);
			configuration.saveScalarFieldWIP(DeployedServer.session(), field, true);
			boolean domainReported = false;
			for (MetadataValidationMessage message : configuration.validateMetadataConfigurationsWIP(DeployedServer.session()))
			{
				// Any message with code 403 counts, at any severity, and validation itself must
				// not throw.
				domainReported |= message.getMessageCode() == 403;
			}
			assertTrue("the incomplete domain was not reported", domainReported);
		}
		finally
		{
			// Reverted in finally so the incomplete domain and field are not left for later tests.
			DeployedServer.bean("MetadataAdminBean", MetadataAdminService.class).revertWorkInProgress(DeployedServer.session());
		}
	}

	@Test
	public void aNewTableKeepsItsEditableFieldsEditable() throws Exception
	{
		MetadataConfigurationService configuration = DeployedServer.bean("MetadataConfigurationBean", MetadataConfigurationService.class);
		String unique = Long.toString(System.nanoTime(), 36).toUpperCase();
		try (Connection connection = Database.connect())
		{
			// The table is made over JDBC so that the field's table and column exist when the work
			// in progress is applied.
			connection.createStatement().execute("create table MT_" + unique + " (UOI_ID varchar(40), NOTE varchar(100))");
		}
		MetadataTable table = new MetadataTable(new TeamsIdentifier("TABLE." + unique), "Table " + unique);
		MetadataTableField field = new MetadataTableField(new TeamsIdentifier("FIELD." + unique), "Note " + unique);
		field.setTableName("MT_" + unique);
		field.setColumnName("NOTE");
		field.setDataType("CHAR");
		field.setEnabled(true);
		field.setEditable(true);
		table.addMetadataElement(field);
		configuration.saveMetadataTableWIP(DeployedServer.session(), table, true);
		// The apply messages are the assertion's text, so a failure shows what the apply reported.
		List<MetadataValidationMessage> messages = configuration.applyMetadataConfigurationsWIP(null, DeployedServer.session());
		// Reads the applied table back and checks that its first field is still editable.
		assertTrue(messages.toString(), configuration.retrieveMetadataTableById(DeployedServer.session(), table.getId(), true).getTableFields()[0].isEditable());
	}

	@Test
	public void idsMissingFromTheConfigurationAreDeletedAndReadWithoutFailing() throws Exception
	{
		MetadataConfigurationService configuration = DeployedServer.bean("MetadataConfigurationBean", MetadataConfigurationService.class);
		TeamsIdentifier missing = new TeamsIdentifier("MISSING." + Long.toString(System.nanoTime(), 36).toUpperCase());
		try
		{
			// Each delete names an id that was never saved and must complete without throwing.
			configuration.deleteMetadataModelByIdWIP(DeployedServer.session(), missing);
			configuration.deleteCategoryByIdWIP(DeployedServer.session(), missing);
			configuration.deleteScalarFieldByIdWIP(DeployedServer.session(), missing);
			configuration.deleteMetadataTableByIdWIP(DeployedServer.session(), missing);
			configuration.deleteCascadingGroupByIdWIP(DeployedServer.session(), missing);
			configuration.deleteLookupDomainByIdWIP(DeployedServer.session(), missing);
		}
		finally
		{
			// Reverted in finally, so the reads below look at applied configuration only.
			DeployedServer.bean("MetadataAdminBean", MetadataAdminService.class).revertWorkInProgress(DeployedServer.session());
		}
		// An unknown id reads back as null, not as a failure.
		assertNull(configuration.retrieveMetadataModelById(DeployedServer.session(), missing, true));
		assertNull(configuration.retrieveMetadataTableById(DeployedServer.session(), missing, true));
	}
}
