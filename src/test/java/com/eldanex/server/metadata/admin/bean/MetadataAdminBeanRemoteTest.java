/*
 * The tests create metadata tables through MetadataAdminService and check the results three ways:
 * the editable-table list, found through editable; the DTD file, reread by dtd on every call; and,
 * for the update, the METADATA_TABLE_INCLUSIONS row. Table names carry a base-36 nanoTime suffix
 * so runs do not collide. Each created table is deleted in the same test.
 */
package com.eldanex.server.metadata.admin.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.interfaces.MetadataAdminService;
import com.eldanex.server.metadata.admin.task.SaveOrUpdateLookupDomainsTask;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * MetadataAdminBean on the deployed server: a metadata table of two columns is created in the database,
 * offered as an editable metadata table and declared in the asset DTD (TEAMS_HOME/data/Tasset.dtd,
 * written afresh); creating it twice is refused; deleting it takes it out of both. A save of lookup domains
 * given no domain list is refused as a missing parameter.
 */
public class MetadataAdminBeanRemoteTest
{
	/**
	 * Every column is VARCHAR in the database and CHAR as metadata. The primary key is not
	 * nullable, and every other column is.
	 */
	private static DatabaseColumn column(String name, int size, boolean primaryKey)
	{
		DatabaseColumn column = new DatabaseColumn();
		column.setColumnName(name);
		column.setDatabaseDatatype("VARCHAR");
		column.setMetadataDatatype("CHAR");
		column.setSize(size);
		column.setPrimaryKey(primaryKey);
		column.setNullable(!primaryKey);
		return column;
	}

	/**
	 * Table names are matched case-insensitively. null means the table is not offered as editable.
	 */
	private static DatabaseTable editable(MetadataAdminService admin, String name) throws BaseTeamsException
	{
		for (DatabaseTable table : admin.retrieveEditableMetadataTables(DeployedServer.session()))
		{
			if (table.getTableName().equalsIgnoreCase(name))
			{
				return table;
			}
		}
		return null;
	}

	/**
	 * Reads the whole file on each call, so every check sees the latest rewrite.
	 */
	private static String dtd() throws Exception
	{
		return new String(Files.readAllBytes(new File(System.getenv("TEAMS_HOME"), "data" + File.separator + "Tasset.dtd").toPath()),
				StandardCharsets.UTF_8);
	}

	@Test
	public void metadataTablesAreCreatedDeclaredAndDeleted() throws Exception
	{
		MetadataAdminService admin = DeployedServer.bean("MetadataAdminBean", MetadataAdminService.class);
		String name = "PHOTO_INFO_" + Long.toString(System.nanoTime(), 36).toUpperCase();
		DatabaseTable table = new DatabaseTable();
		table.setTableName(name);
		table.setColumns(new DatabaseColumn[] {column("UOI_ID", 40, true), column("CAPTION", 255, false)});
		admin.createMetadataDatabaseTable(table, DeployedServer.session());

		assertEquals(2, editable(admin, name).getColumns().length);
		// The exact text is expected: an EMPTY element, then the attributes in column order, each
		// CDATA #IMPLIED, separated by a newline and a tab.
		assertTrue(dtd().contains("<!ELEMENT " + name + " EMPTY>\n<!ATTLIST " + name + "\n\tUOI_ID CDATA #IMPLIED\n\tCAPTION CDATA #IMPLIED>"));
		try
		{
			admin.createMetadataDatabaseTable(table, DeployedServer.session());
			fail("the same table was created twice");
		}
		catch (BaseTeamsException e)
		{
			// The second create fails inside the database, and its message includes the CREATE
			// TABLE statement for this name.
			assertTrue(e.getMessage(), e.getMessage().contains("CREATE TABLE " + name));
		}

		admin.deleteMetadataDatabaseTable(name, DeployedServer.session());
		assertEquals(null, editable(admin, name));
		// Deletion removes every mention of the name from the DTD, not just its element.
		assertFalse(dtd().contains(name));
	}

	@Test
	public void aTableMadeMultilingualAndTabularIsUpdated() throws Exception
	{
		MetadataAdminService admin = DeployedServer.bean("MetadataAdminBean", MetadataAdminService.class);
		String name = "PHOTO_NOTES_" + Long.toString(System.nanoTime(), 36).toUpperCase();
		DatabaseTable table = new DatabaseTable();
		table.setTableName(name);
		table.setColumns(new DatabaseColumn[] {column("UOI_ID", 40, true), column("NOTE", 255, false)});
		admin.createMetadataDatabaseTable(table, DeployedServer.session());
		try (Connection db = Database.connect(); Statement ddl = db.createStatement())
		{
			// The multilingual table is created directly over JDBC, because the update below only
			// points at it by name.
			ddl.executeUpdate("CREATE TABLE " + name + "_ML (UOI_ID VARCHAR(40), LOCALE VARCHAR(10), NOTE VARCHAR(255))");
		}
		try
		{
			table.setTabular(true);
			table.setMultilingualEnabled(true);
			table.setMultilingualTableName(name + "_ML");
			// The update stores the multilingual table name in METADATA_TABLE_INCLUSIONS under the
			// table's name, which is checked next.
			admin.updateDatabaseTable(table, DeployedServer.session());
			try (Connection db = Database.connect();
					ResultSet inclusion = Database.prepare(db, "SELECT MULTILINGUAL_TABLE_NAME FROM METADATA_TABLE_INCLUSIONS WHERE TABLE_NAME = ?", name).executeQuery())
			{
				assertTrue(inclusion.next());
				assertEquals(name + "_ML", inclusion.getString(1));
			}
		}
		finally
		{
			// In finally, so the metadata table is deleted even when an assertion fails.
			admin.deleteMetadataDatabaseTable(name, DeployedServer.session());
		}
	}

	@Test
	public void lookupDomainSaveWithoutADomainListIsRefused() throws Exception
	{
		try
		{
			// The task runs in the server without a domain list and must throw before doing any
			// work.
			InServer.task(SaveOrUpdateLookupDomainsTask.class, DeployedServer.session(), false, false);
			fail("a save without a domain list ran");
		}
		catch (BaseTeamsException e)
		{
			// The null guard makes a missing data map fail the assertion, not throw a
			// NullPointerException.
			assertEquals("lookupDomains", e.getData() == null ? null : e.getData().get("ParameterName"));
		}
	}
}
