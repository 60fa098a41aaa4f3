package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.content.MimeType;
import com.eldanex.content.MimeTypes;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.MetadataReferenceData;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.task.RetrieveAllMimeTypesTask;
import com.eldanex.xml.dtd.DTD;
import com.eldanex.xml.dtd.DTDAttribute;
import com.eldanex.xml.dtd.DTDElement;
import com.eldanex.xml.dtd.DTDNotation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This process is responsible for generating the Tasset.dtd file from the
 * metadata tables and mime types in the system.
 */
public class GenerateTassetDtdTask extends
		TeamsTask<MetadataReferenceData>
{

	private final static Log log = LogFactory
			.getLog(GenerateTassetDtdTask.class);

	// --------------------------------------------------------------------------------
	// Task Constants
	// --------------------------------------------------------------------------------
	private static final String DTD_FILE_NAME = "Tasset.dtd";

	/**
	 * Resolved once, when the class loads, from the teams home directory. For example,
	 * <home>/data/Tasset.dtd.
	 */
	private static final String DTD_BASE_PATH = SystemProperty.getTeamsHome()
			+ File.separator + "data";

	private static final String DTD_FILE_PATH = DTD_BASE_PATH + File.separator
			+ DTD_FILE_NAME;

	/**
	 * A new DTD instance is created for each task, so every run builds the document from scratch.
	 * A task instance should be executed only once, or elements would be added twice.
	 */
	private DTD _dtd = null;

	public GenerateTassetDtdTask()
	{
		_dtd = new DTD();
	}

	/**
	 * Order matters: the root, metadata and base elements are added before the notations, and the
	 * file is written last. The result returned is the mime type result, not the metadata
	 * reference data.
	 */
	protected TaskResult<MimeTypes> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{	

		log.trace(">>executeTask()");

		RetrieveMetadataReferenceDataTask referenceTask = new RetrieveMetadataReferenceDataTask();
		TaskResult<MetadataReferenceData> retrtieveMetadataResult = referenceTask
				.execute(request, session);
		MetadataReferenceData metadataReferenceData = retrtieveMetadataResult
				.getResultObject();

		addRootElementInfo(metadataReferenceData);
		addMetadataConfigurationInfo(metadataReferenceData);
		addBaseElements();

		RetrieveAllMimeTypesTask mimeTask = new RetrieveAllMimeTypesTask();
		TaskResult<MimeTypes> taskResult = mimeTask.execute(request, session);

		MimeTypes mimeTypes = taskResult.getResultObject();
		addMimeTypeInfo(mimeTypes);
		addEldanexNotations();

		outputDtd();

		log.trace("<<executeTask()");

		return taskResult;
	}

	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// no parameters to validate
	}

	/**
	 * Any earlier backup is discarded and the current file is renamed to .orig before writing. A
	 * missing current file only logs a warning.
	 */
	private void outputDtd() throws BaseTeamsException
	{

		// -------------------------------------------------------------------------
		// Backup the existing DTD file
		// 1. Erase current backup file if it exists.
		// 2. Rename existing dtd to back up
		// -------------------------------------------------------------------------
		FileUtils.deleteFile(DTD_FILE_PATH + ".orig");
		try
		{
			FileUtils.renameFile(DTD_BASE_PATH, DTD_FILE_NAME, DTD_FILE_NAME
					+ ".orig");
		}
		catch (FileNotFoundException e)
		{
			log.warn("No " + DTD_FILE_NAME + " file found.  No backup occurring.");
		}
		catch (IOException e)
		{
			throw new BaseTeamsException(
					"message.error.xml.dtd.could-not-create-backup",
					"Could back up " + DTD_FILE_NAME, e);
		}

		try
		{
			// The file is written as UTF-8. If write fails, the writer is not closed and the .orig
			// backup is left in place.
			OutputStreamWriter writer = new OutputStreamWriter(
					new FileOutputStream(DTD_FILE_PATH), "UTF-8");
			writer.write(_dtd.toString());
			writer.flush();
			writer.close();
		}
		catch (IOException e)
		{
			throw new BaseTeamsException(
					"message.error.xml.dtd.could-not-write-file",
					"Could not write out new " + DTD_FILE_NAME + " file", e);
		}

	}

	// -------------------------------------------------------------------------
	// Add general information about the root elements of XML files
	//
	// <!ELEMENT TEAMS_ASSET_FILE (ASSETS, LINKS?)>
	// <!ELEMENT ASSETS (ASSET+)>
	// <!ELEMENT ASSET (METADATA, CONTENT)>
	// <!ELEMENT METADATA (UOIS?)>
	// <!ELEMENT CONTENT (MASTER?)>
	// <!ELEMENT MASTER (OBJECT | RENDITION)*>
	// <!ELEMENT LINKS (LINK)*>
	// <!ELEMENT RENDITION EMPTY>
	//
	// <!ELEMENT UOIS (one entry for each metadata table)*>
	// The columns of the UOIS table become attributes of the UOIS element.
	// -------------------------------------------------------------------------
	private void addRootElementInfo(MetadataReferenceData referenceData)
			throws BaseTeamsException
	{

		// <!ELEMENT TEAMS_ASSET_FILE (ASSETS, LINKS?)>
		DTDElement rootElement = new DTDElement("TEAMS_ASSET_FILE");
		DTDElement assetsElement = new DTDElement("ASSETS");
		rootElement.addContent(assetsElement);
		// LINKS is given "?" while it is a child of the root element. A new LINKS object is made
		// below for its own declaration, so the root's content keeps "?".
		DTDElement linksElement = new DTDElement("LINKS");
		linksElement.setCardinalityOperator("?");
		rootElement.addContent(linksElement);
		rootElement.setOrderOperator(", ");
		_dtd.addDTDElement(rootElement);

		// <!ELEMENT ASSETS (ASSET+)>
		DTDElement assetElement = new DTDElement("ASSET");
		// ASSET is added with "+" inside ASSETS. A new ASSET object is made below for its own
		// declaration, so the content of ASSETS keeps "+".
		assetElement.setCardinalityOperator("+");
		assetsElement.addContent(assetElement);
		_dtd.addDTDElement(assetsElement);

		// <!ELEMENT LINKS (LINK)*>
		linksElement = new DTDElement("LINKS");
		DTDElement linkElement = new DTDElement("LINK");
		linkElement.setCardinalityOperator("*");
		linksElement.addContent(linkElement);
		linksElement.setCardinalityOperator("");
		_dtd.addDTDElement(linksElement);

		// <!ELEMENT ASSET (METADATA, CONTENT)>
		assetElement = new DTDElement("ASSET");
		DTDElement metadataElement = new DTDElement("METADATA");
		assetElement.addContent(metadataElement);
		DTDElement contentElement = new DTDElement("CONTENT");
		assetElement.addContent(contentElement);
		assetElement.setCardinalityOperator("");
		assetElement.setOrderOperator(", ");
		assetElement.addAttribute(new DTDAttribute("UOI_ID",
				1, "#IMPLIED"));
		assetElement.addAttribute(new DTDAttribute(
				"PROPERTY_TEMPLATE_ID", 1,
				"#IMPLIED"));
		_dtd.addDTDElement(assetElement);

		// <!ELEMENT METADATA (UOIS?)>
		DTDElement uoisElement = new DTDElement("UOIS");
		metadataElement.addContent(uoisElement);
		metadataElement.setCardinalityOperator("?");
		_dtd.addDTDElement(metadataElement);

		// <!ELEMENT CONTENT (MASTER?)>
		DTDElement masterElement = new DTDElement("MASTER");
		// A new CONTENT object is made so that setting "?" on it leaves the child reference inside
		// ASSET unchanged.
		contentElement = new DTDElement("CONTENT");
		contentElement.addContent(masterElement);
		contentElement.setCardinalityOperator("?");
		_dtd.addDTDElement(contentElement);

		// <!ELEMENT MASTER (OBJECT | RENDITION)*>
		// with a required FILE and an implied RESOURCEFORK attribute
		DTDElement objectElement = new DTDElement("OBJECT");
		masterElement.addContent(objectElement);
		DTDElement renditionElement = new DTDElement("RENDITION");
		masterElement.addContent(renditionElement);
		masterElement.setCardinalityOperator("*");
		masterElement.setOrderOperator(" | ");
		masterElement.addAttribute(new DTDAttribute("FILE",
				5, "#REQUIRED"));
		masterElement.addAttribute(new DTDAttribute("RESOURCEFORK",
				5, "#IMPLIED"));
		// RESOURCEFORK is added twice, so it may appear twice in the output unless DTDElement
		// drops duplicates.
		masterElement.addAttribute(new DTDAttribute("RESOURCEFORK",
				5, "#IMPLIED"));
		_dtd.addDTDElement(masterElement);

		// <!ELEMENT RENDITION EMPTY>
		// with required FILE and TYPE attributes
		renditionElement = new DTDElement("RENDITION");
		renditionElement.addAttribute(new DTDAttribute("FILE",
				5, "#REQUIRED"));
		renditionElement.addAttribute(new DTDAttribute(
				"TYPE", 1,
				"#REQUIRED"));
		_dtd.addDTDElement(renditionElement);

		// <!ELEMENT UOIS (one entry for each metadata table)*>
		DTDElement uoisMetadata = new DTDElement("UOIS");
		uoisMetadata.setOrderOperator(" | ");
		uoisMetadata.setCardinalityOperator("*");
		DatabaseTable[] tables = referenceData.getMetadataTables();
		if (tables != null)
		{
			for (int i = 0; i < tables.length; i++)
			{

				// add metadata table to the UOIS element
				DTDElement table = new DTDElement(tables[i].getTableName());
				uoisMetadata.addContent(table);

				// if the table is the UOIS, then add all of its columns as
				// attributes of the UOIS element
				if (tables[i].getTableName().equals("UOIS"))
				{
					DatabaseColumn[] columns = tables[i].getColumns();
					if (columns != null)
					{
						for (int j = 0; j < columns.length; j++)
						{
							DTDAttribute column = new DTDAttribute(columns[j]
									.getColumnName(), 1,
									"#IMPLIED");
							uoisMetadata.addAttribute(column);
						}
					}
				}
			}
		}

		// add the UOIS element to the DTD object
		_dtd.addDTDElement(uoisMetadata);

	} // end of method

	// -------------------------------------------------------------------------
	// Add individual metadata table information
	// One element created to describe each table other than UOIS, with one
	// implied attribute for each column of the table.
	// -------------------------------------------------------------------------
	private void addMetadataConfigurationInfo(
			MetadataReferenceData referenceData)
	{

		// -------------------------------------------------------------------------
		// METADATA FIELDS must be added as elements
		// -------------------------------------------------------------------------
		DatabaseTable[] tables = referenceData.getMetadataTables();
		if (tables != null)
		{
			for (int i = 0; i < tables.length; i++)
			{

				// skip the UOI table
				if ((tables[i].getTableName()).equals("UOIS"))
				{
					continue;
				}

				DTDElement table = new DTDElement(tables[i].getTableName());
				DatabaseColumn[] columns = tables[i].getColumns();

				if (columns != null)
				{
					for (int j = 0; j < columns.length; j++)
					{
						DTDAttribute column = new DTDAttribute(columns[j]
								.getColumnName(), 1,
								"#IMPLIED");
						table.addAttribute(column);
					}
				}

				_dtd.addDTDElement(table);
			}
		}

	} // end of method

	// -------------------------------------------------------------------------
	// Add all of the information related to base elements
	// OBJECT with a required FILE attribute and a PREVIEW (Y | N) "N" attribute
	//
	// LINK with the attributes
	// SOURCE, LINK_TYPE, DESTINATION (required)
	// FOLLOW_LATEST (Y | N) "N"
	// SEQ_NUM, STATUS, STATUS_DT (implied)
	// -------------------------------------------------------------------------
	private void addBaseElements()
	{
		List<String> enumList = new ArrayList<String>();
		enumList.add("Y");
		enumList.add("N");

		// Object
		DTDElement object = new DTDElement("OBJECT");
		DTDAttribute objectAttributeFile = new DTDAttribute("FILE",
				5, "#REQUIRED");
		// An enumerated attribute with values (Y | N) and a default of "N". Both Y/N attributes
		// share one list.
		DTDAttribute objectAttributePreview = new DTDAttribute(
				"PREVIEW", 10, "",
				"N", enumList);
		object.addAttribute(objectAttributeFile);
		object.addAttribute(objectAttributePreview);

		// Link
		DTDElement link = new DTDElement("LINK");
		DTDAttribute linkAttributeSource = new DTDAttribute(
				"SOURCE", 5,
				"#REQUIRED");
		DTDAttribute linkAttributeLinkType = new DTDAttribute(
				"LINK_TYPE", 1,
				"#REQUIRED");
		DTDAttribute linkAttributeDestination = new DTDAttribute(
				"DESTINATION", 5,
				"#REQUIRED");
		DTDAttribute linkAttributeFollowLatest = new DTDAttribute(
				"FOLLOW_LATEST", 10, "",
				"N", enumList);
		DTDAttribute linkAttributeSeqNum = new DTDAttribute(
				"SEQ_NUM", 1, "#IMPLIED");
		DTDAttribute linkAttributeStatus = new DTDAttribute(
				"STATUS", 1, "#IMPLIED");
		DTDAttribute linkAttributeStatusDt = new DTDAttribute(
				"STATUS_DT", 1, "#IMPLIED");
		link.addAttribute(linkAttributeSource);
		link.addAttribute(linkAttributeLinkType);
		link.addAttribute(linkAttributeDestination);
		link.addAttribute(linkAttributeFollowLatest);
		link.addAttribute(linkAttributeSeqNum);
		link.addAttribute(linkAttributeStatus);
		link.addAttribute(linkAttributeStatusDt);

		// add to dtd
		_dtd.addDTDElement(object);
		_dtd.addDTDElement(link);

	} // end of method

	// -------------------------------------------------------------------------
	// For each mimeType in the system, it adds it as a notation
	// -------------------------------------------------------------------------
	private void addMimeTypeInfo(MimeTypes mimeTypesData)
	{
		// A null array adds no notations. Each mime type name becomes one NOTATION entry.
		MimeType[] mimeTypes = mimeTypesData.getMimeTypes();
		if (mimeTypes != null)
		{
			for (int i = 0; i < mimeTypes.length; i++)
			{
				_dtd
						.addDTDNotation(new DTDNotation(mimeTypes[i]
								.getMimeTypeName()));
			}
		}
	} // end of method

	// -------------------------------------------------------------------------
	// Add the teams_query and unspecified notations
	// -------------------------------------------------------------------------
	private void addEldanexNotations()
	{
		// teams query entries
		_dtd.addDTDNotation(new DTDNotation("teams_query"));

		// unspecified entries
		_dtd.addDTDNotation(new DTDNotation("unspecified"));

	} // end of method

} // end of task class
