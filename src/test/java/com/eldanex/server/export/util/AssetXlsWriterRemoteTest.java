/*
 * Runs AssetXlsWriter inside the deployed server through InServer.handler and checks what it reads
 * from the user's preferences and what it writes into the workbook. The first two tests read the
 * session user's displayed-field preferences, overwrite them with one-field XML built by fields,
 * and write the saved map back in finally, so the preferences end as they began even when an
 * assertion fails. export builds the smallest ExportRequest that names the preference the writer
 * must read. The temp-file test compares the POI temp folder listing before and after a write that
 * fails.
 */
package com.eldanex.server.export.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;

import com.eldanex.asset.Asset;
import com.eldanex.asset.metadata.AssetMetadataRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.legacy.ExportConstants;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;
import com.eldanex.user.preference.UserPreferenceData;
import com.eldanex.user.preference.UserPreferenceValue;
import com.eldanex.user.preference.interfaces.UserPreferencesService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * AssetXlsWriter in the deployed server, with the internal session: the spreadsheet columns are the fields of the
 * export's displayed-field preference (the spreadsheet view's or the gallery view's of the user, set here to a field
 * each of the default model and set back afterwards). Each writer loads the fields of its own export's preference,
 * also after an earlier writer loaded another preference and did not get to write its sheet. A table's values
 * share one cell, separated by commas, a cascading value's levels among them. A writer that fails before its sheet is
 * written leaves no temp file of its workbook behind (the server runs on this host, with the same temp folder).
 */
public class AssetXlsWriterRemoteTest
{
	private static final TeamsIdentifier SPREADSHEET = new TeamsIdentifier("ELDANEX.PREFERENCE.SPREADSHEETVIEW.DISPLAYED_FIELDS");
	private static final TeamsIdentifier GALLERY = new TeamsIdentifier("ELDANEX.PREFERENCE.GALLERYVIEW.DISPLAYED_FIELDS");

	/**
	 * Builds preference XML with one model (the default) holding one element of type FIELD, each
	 * at sort index 1. The writer should therefore see exactly that one id. The table test
	 * rewrites the element type to TABLE.
	 */
	private static UserPreferenceValue fields(TeamsIdentifier preferenceId, String fieldId)
	{
		return new UserPreferenceValue("<PREFERENCE PREFERENCE_ID=\"" + preferenceId.asString() + "\"><PREFERENCE_ELEMENT TYPE=\"MODEL\">"
				+ "<PREFERENCE_VALUE VALUE=\"ELDANEX.MODEL.DEFAULT\" SORT_INDEX=\"1\"/><PREFERENCE_ELEMENT TYPE=\"FIELD\" SORT_INDEX=\"1\">"
				+ "<PREFERENCE_VALUE VALUE=\"" + fieldId + "\" SORT_INDEX=\"1\"/></PREFERENCE_ELEMENT></PREFERENCE_ELEMENT></PREFERENCE>");
	}

	/**
	 * The writer finds the preference id only through the metadata request of the export's
	 * AssetDataLoadRequest. With a null id, as in the temp-file test, the write fails.
	 */
	private static ExportRequest export(TeamsIdentifier preferenceId)
	{
		AssetMetadataRequest metadata = new AssetMetadataRequest();
		metadata.setPreferenceId(preferenceId);
		AssetDataLoadRequest load = new AssetDataLoadRequest();
		load.setMetadataRequest(metadata);
		ExportRequest request = new ExportRequest();
		request.setAssetDataLoadRequest(load);
		return request;
	}

	/**
	 * The handler's result is cast to a set of UserPreferenceData, and the values of every entry
	 * are flattened into one list. A preference naming one field therefore yields a one-element
	 * list.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> fieldIds(ExportRequest request, SecuritySession session) throws Exception
	{
		List<String> ids = new ArrayList<String>();
		for (UserPreferenceData data : (Set<UserPreferenceData>) InServer.handler(AssetXlsWriter.class,
				"loadPreferredMetadataFieldIdList", session, request))
		{
			ids.addAll(data.getValues());
		}
		return ids;
	}

	@Test
	public void eachWriterLoadsTheFieldsOfItsOwnExportsPreference() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		UserPreferencesService bean = DeployedServer.bean("UserPreferencesBean", UserPreferencesService.class);
		// Both preferences are read before they are overwritten, so that finally can put them
		// back.
		Map<TeamsIdentifier, UserPreferenceValue> before = bean.retrieveUserPreferencesById(session.getUserId(),
				Arrays.asList(SPREADSHEET, GALLERY), session);
		Map<TeamsIdentifier, UserPreferenceValue> values = new HashMap<TeamsIdentifier, UserPreferenceValue>();
		values.put(SPREADSHEET, fields(SPREADSHEET, "ELDANEX.FIELD.ASSET DESCRIPTION"));
		values.put(GALLERY, fields(GALLERY, "ELDANEX.FIELD.ASSET ID"));
		bean.setUserPreferences(session.getUserId(), values, session);
		try
		{
			// the first writer loads its preference and stops before its sheet is written
			assertEquals(Arrays.asList("ELDANEX.FIELD.ASSET DESCRIPTION"), fieldIds(export(SPREADSHEET), session));
			// Runs after the spreadsheet preference was already loaded. Getting the gallery field
			// here, and not the description field, shows that the second writer does not reuse the
			// first writer's field list.
			assertEquals(Arrays.asList("ELDANEX.FIELD.ASSET ID"), fieldIds(export(GALLERY), session));
		}
		finally
		{
			bean.setUserPreferences(session.getUserId(), before, session);
		}
	}

	@Test
	public void aTableCellSeparatesACascadingValueFromTheNextValue() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		UserPreferencesService bean = DeployedServer.bean("UserPreferencesBean", UserPreferencesService.class);
		Map<TeamsIdentifier, UserPreferenceValue> before = bean.retrieveUserPreferencesById(session.getUserId(),
				Arrays.asList(SPREADSHEET), session);
		Map<TeamsIdentifier, UserPreferenceValue> values = new HashMap<TeamsIdentifier, UserPreferenceValue>();
		// The same XML that fields builds, with the element type switched from FIELD to TABLE, so
		// the only column is the SECURITY POLICIES table.
		values.put(SPREADSHEET, new UserPreferenceValue(fields(SPREADSHEET, "ELDANEX.TABLE.SECURITY POLICIES").getValue()
				.replace("TYPE=\"FIELD\"", "TYPE=\"TABLE\"")));
		bean.setUserPreferences(session.getUserId(), values, session);
		// A local temp file that the server writes into, which works because the server runs on
		// this host. It is deleted in finally.
		File xls = File.createTempFile("policies", ".xlsx");
		try
		{
			// The levels are keyed 1 and 2 in a TreeMap, so they are ordered Internal, then Staff.
			TreeMap<Integer, DomainValue> levels = new TreeMap<Integer, DomainValue>();
			levels.put(1, new DomainValue("INTERNAL", "Internal"));
			levels.put(2, new DomainValue("STAFF", "Staff"));
			CascadingDomainValue cascading = new CascadingDomainValue();
			cascading.setElementValues(levels);
			MetadataTableField policies = new MetadataTableField(new TeamsIdentifier("ELDANEX.FIELD.SECURITY POLICIES"),
					"Security Policies");
			// Two table values: the cascading one and a plain string. The expected cell joins
			// their display texts in order with commas: Internal,Staff,Public.
			policies.setValues(new MetadataValue[] { new MetadataValue(cascading), new MetadataValue("Public") });
			MetadataCollection metadata = new MetadataCollection();
			metadata.addMetadataElement(policies);
			Asset asset = new Asset();
			asset.setName("policies.jpg");
			asset.setMetadata(metadata);
			// The constructor arguments are null; only the asset, with its name and metadata,
			// feeds the sheet.
			ExportAsset exportAsset = new ExportAsset(null, null);
			exportAsset.setAsset(asset);

			InServer.handler(AssetXlsWriter.class, "writeSpreadSheet", session, export(SPREADSHEET),
					new ArrayList<ExportAsset>(Arrays.asList(exportAsset)), xls, ExportConstants.EXPORT_OUTPUT_MODE.METADATA);
			try (XSSFWorkbook workbook = new XSSFWorkbook(xls))
			{
				// The table's column is at index 3: row 0 holds the field's display name and row 1
				// the single asset's joined values.
				assertEquals("Security Policies", workbook.getSheetAt(0).getRow(0).getCell(3).getStringCellValue());
				assertEquals("Internal,Staff,Public", workbook.getSheetAt(0).getRow(1).getCell(3).getStringCellValue());
			}
		}
		finally
		{
			xls.delete();
			bean.setUserPreferences(session.getUserId(), before, session);
		}
	}

	@Test
	public void aWriterThatFailsBeforeItsSheetLeavesNoTempFile() throws Exception
	{
		// POI puts workbook temp files in poifiles under java.io.tmpdir. Listing it before the
		// call lets the check ignore files that were already there.
		File temp = new File(System.getProperty("java.io.tmpdir"), "poifiles");
		// If the folder does not exist yet, nothing counts as there before.
		List<String> before = temp.isDirectory() ? Arrays.asList(temp.list()) : new ArrayList<String>();
		File xls = File.createTempFile("unwritten", ".xlsx");
		try
		{
			// an export without a preference id fails before its sheet is written
			InServer.handler(AssetXlsWriter.class, "writeSpreadSheet", DeployedServer.session(), export(null),
					new ArrayList<ExportAsset>(), xls, ExportConstants.EXPORT_OUTPUT_MODE.METADATA);
			fail("written without a preference id");
		}
		catch (BaseTeamsException e)
		{
			// Names present now, minus those present before, must be an empty list, meaning the
			// failed write left nothing.
			List<String> left = new ArrayList<String>(Arrays.asList(temp.list()));
			left.removeAll(before);
			assertEquals(new ArrayList<String>(), left);
		}
		finally
		{
			xls.delete();
		}
	}
}
