package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataChangeElement;
import com.eldanex.metadata.admin.MetadataChangeList;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Task to read the xml metadata change list file and
 * return the change list as a MetadataChangeList. The change list is ordered
 * according to the order in the file.
 */
public class ReadMetadataChangeListTask extends TeamsTask<MetadataChangeList>
{

	private static final Log log = LogFactory.getLog(StoreMetadataChangeListTask.class);

	/**
	 * Reads the change list file and converts it into a MetadataChangeList.
	 *
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
	 *      com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<MetadataChangeList> executeTask(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask.");

		TaskResult<MetadataChangeList> taskResult = new TaskResult<MetadataChangeList>();

		// parse the file
		Document xmlDocument = parseChangeListFile();

		// A null document means the change list file does not exist. The result then carries no
		// result object, so callers must tell "no file" apart from an empty change list.
		if (xmlDocument == null)
		{
			log.debug("Change list xml file not found.");
			log.trace("<<<ExecuteTask.");
			return taskResult;

		}

		// Only direct MetadataChangeElement children of the root are read. Other root children,
		// and deeper nesting, are ignored.
		Element root = xmlDocument.getRootElement();

		// and at the root of it all is the change list. 
		MetadataChangeList changeList = new MetadataChangeList();

		// set it to the task result
		taskResult.setResultObject(changeList);

		// get the elements
		List<Element> changeElements = (List<Element>) root.getChildren("MetadataChangeElement");

		// convert them and set to the change list
		changeList.setElementList(convertMetadataChangeElements(changeElements));


		log.trace("<<<ExecuteTask.");

		// fin
		return taskResult;
	}

	private List<MetadataChangeElement> convertMetadataChangeElements(List<Element> changeElements)
	{
		log.trace(">>>ConvertMetadataChangeElements");

		if (changeElements == null)
		{
			log.debug("Input change list element list was null.");
			log.trace("<<<ConvertMetadataChangeElements");
			return null;
		}

		// Sized to the number of XML elements. This is only a starting capacity: one XML element
		// can add zero or several entries.
		List<MetadataChangeElement> elementList = new ArrayList<MetadataChangeElement>(changeElements.size());

		Element childElement;
		MetadataChangeElement metadataChangeElement;

		// File order is kept. Within one XML element, entries are added in this fixed order:
		// model, category, table, table field, field, lookup domain, database table. Each entry
		// shares the same operation. An element with none of these children contributes nothing.
		for (Element changeElement : changeElements)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Working on jdom element metadata change element [" + changeElement.toString() + "].");
			}

			// metadata change element requires an operation
			Attribute operationAttribute = changeElement.getAttribute("operation");
			// A missing operation is not an error. The element is logged and skipped, so the
			// returned list can be shorter than the file.
			if (operationAttribute == null)
			{
				log.warn("JDom element for MetadataChangeElement has no operation [" + changeElement.toString() + "].");

				continue;
			}

			// The operation text is passed on as is. No check against known operations is made
			// here.
			String operation = operationAttribute.getValue();

			// see if there is a corresponding metadata model
			childElement = changeElement.getChild("MetadataModel");
			if (childElement != null)
			{
				MetadataModel model = convertMetadataModelElement(childElement);

				metadataChangeElement = new MetadataChangeElement(operation, model);

				elementList.add(metadataChangeElement);
			}

			// see if there is a corresponding metadata category
			childElement = changeElement.getChild("MetadataCategory");
			if (childElement != null)
			{
				MetadataCategory category = convertMetadataCategoryElement(childElement);

				metadataChangeElement = new MetadataChangeElement(operation, category);

				elementList.add(metadataChangeElement);
			}

			// see if there is a corresponding metadata table
			childElement = changeElement.getChild("MetadataTable");
			if (childElement != null)
			{
				MetadataTable table = convertMetadataTableElement(childElement);

				metadataChangeElement = new MetadataChangeElement(operation, table);

				elementList.add(metadataChangeElement);
			}

			// see if there is a corresponding metadata table field
			childElement = changeElement.getChild("MetadataTableField");
			if (childElement != null)
			{
				MetadataTableField tableField = convertMetadataTableFieldElement(childElement);

				metadataChangeElement = new MetadataChangeElement(operation, tableField);

				elementList.add(metadataChangeElement);
			}

			// see if there is a corresponding metadata field
			childElement = changeElement.getChild("MetadataField");
			// The field, lookup domain and database table converters return null. Such children
			// still add an entry whose payload is null, so consumers must handle null payloads.
			if (childElement != null)
			{
				MetadataField field = convertMetadataFieldElement(childElement);

				metadataChangeElement = new MetadataChangeElement(operation, field);

				elementList.add(metadataChangeElement);
			}

			// see if there is a corresponding lookup domain
			childElement = changeElement.getChild("LookupDomain");
			if (childElement != null)
			{
				LookupDomain domain = convertMetadataLookupDomainElement(childElement);

				metadataChangeElement = new MetadataChangeElement(operation, domain);

				elementList.add(metadataChangeElement);
			}

			// see if there is a corresponding database table
			childElement = changeElement.getChild("DatabaseTable");
			if (childElement != null)
			{
				DatabaseTable databaseTable = convertDatabaseTableElement(childElement);

				metadataChangeElement = new MetadataChangeElement(operation, databaseTable);

				elementList.add(metadataChangeElement);
			}
		}

		log.trace("<<<ConvertMetadataChangeElements");

		return elementList;
	}

	/**
	 * Every attribute is optional. A missing "id" leaves the legacy id at -1, and a missing
	 * modelId or name is passed to the constructor as null.
	 */
	private MetadataModel convertMetadataModelElement(Element modelElement)
	{
		log.trace(">>>ConvertMetadataModelElement");

		// get attributes
		String legacyIdStr = null;
		int legacyId = -1;

		String modelIdStr = null;
		String name = null;
		TeamsIdentifier modelId = null;

		Attribute legacyIdAttr = modelElement.getAttribute("id");
		Attribute modelIdAttr = modelElement.getAttribute("modelId");
		Attribute nameAttr = modelElement.getAttribute("name");

		if (legacyIdAttr != null)
		{
			legacyIdStr = legacyIdAttr.getValue();
			// A non-numeric "id" throws NumberFormatException. This is unchecked and aborts the
			// whole read, not just this element.
			legacyId = Integer.parseInt(legacyIdStr);
		}
		if (modelIdAttr != null)
		{
			modelIdStr = modelIdAttr.getValue();
			modelId = new TeamsIdentifier(modelIdStr);
		}
		if (nameAttr != null)
		{
			name = nameAttr.getValue();
		}


		if (log.isDebugEnabled())
		{
			log.debug("Created MetadataModel with id [" + modelIdStr + "], legacy id [" + legacyIdStr + "], and name [" + name + "].");
		}

		// create the model with id and name
		MetadataModel model = new MetadataModel(modelId, name);

		// set the legacy id
		model.setLegacyId(legacyId);

		log.trace("<<<ConvertMetadataModelElement");

		// fin
		return model;
	}

	/**
	 * Same rules as the model conversion: a missing "id" gives legacy id -1, and a non-numeric
	 * "id" aborts the read.
	 */
	private MetadataCategory convertMetadataCategoryElement(Element categoryElement)
	{
		log.trace(">>>ConvertMetadataCategoryElement");

		// get attributes
		String legacyIdStr = null;
		int legacyId = -1;

		String categoryIdStr = null;
		String name = null;
		TeamsIdentifier categoryId = null;

		Attribute legacyIdAttr = categoryElement.getAttribute("id");
		Attribute categoryIdAttr = categoryElement.getAttribute("categoryId");
		Attribute nameAttr = categoryElement.getAttribute("name");

		if (legacyIdAttr != null)
		{
			legacyIdStr = legacyIdAttr.getValue();
			legacyId = Integer.parseInt(legacyIdStr);
		}

		if (categoryIdAttr != null)
		{
			categoryIdStr = categoryIdAttr.getValue();
			categoryId = new TeamsIdentifier(categoryIdStr);
		}
		if (nameAttr != null)
		{
			name = nameAttr.getValue();
		}

		if (log.isDebugEnabled())
		{
			log.debug("Created MetadataCategory with id [" + categoryIdStr + "], legacy id [" + legacyIdStr + "], and name [" + name + "].");
		}

		// create the category with id and name
		MetadataCategory category = new MetadataCategory(categoryId, name);

		// set the legacy id
		category.setLegacyId(legacyId);

		log.trace("<<<ConvertMetadataCategoryElement");

		// fin
		return category;
	}

	/**
	 * Same rules as the model conversion, using the "tableId" attribute for the identifier.
	 */
	private MetadataTable convertMetadataTableElement(Element tableElement)
	{
		log.trace(">>>ConvertMetadataTableElement");

		String legacyIdStr = null;
		int legacyId = -1;

		String tableIdStr = null;
		String name = null;
		TeamsIdentifier tableId = null;

		Attribute legacyIdAttr = tableElement.getAttribute("id");
		Attribute tableIdAttr = tableElement.getAttribute("tableId");
		Attribute nameAttr = tableElement.getAttribute("name");

		if (legacyIdAttr != null)
		{
			legacyIdStr = legacyIdAttr.getValue();
			legacyId = Integer.parseInt(legacyIdStr);
		}

		if (tableIdAttr != null)
		{
			tableIdStr = tableIdAttr.getValue();
			tableId = new TeamsIdentifier(tableIdStr);
		}

		if (nameAttr != null)
		{
			name = nameAttr.getValue();
		}

		if (log.isDebugEnabled())
		{
			log.debug("Created MetadataTable with id [" + tableIdStr + "], legacy id [" + legacyIdStr + "], and name [" + name + "].");
		}

		// create the table with id and name
		MetadataTable table = new MetadataTable(tableId, name);

		// set the legacy id
		table.setLegacyId(legacyId);

		log.trace("<<<ConvertMetadataTableElement");

		// fin
		return table;
	}

	/**
	 * Only fieldId goes to the constructor. Every other property is set only when its attribute is
	 * present, so absent attributes leave the constructor defaults untouched.
	 */
	private MetadataTableField convertMetadataTableFieldElement(Element tableFieldElement)
	{
		log.trace(">>>ConvertMetadataTableFieldElement");

		TeamsIdentifier fieldId = null;


		Attribute fieldIdAttr = tableFieldElement.getAttribute("fieldId");
		Attribute tableNameAttr = tableFieldElement.getAttribute("tableName");
		Attribute columnNameAttr = tableFieldElement.getAttribute("columnName");
		Attribute dataTypeAttr = tableFieldElement.getAttribute("datatype");
		Attribute promptAttr = tableFieldElement.getAttribute("prompt");
		Attribute isSearchableAttr = tableFieldElement.getAttribute("isSearchable");
		Attribute isEnabledAttr = tableFieldElement.getAttribute("isEnabled");
		Attribute isSortableAttr = tableFieldElement.getAttribute("isSortable");
		Attribute isDomainedAttr = tableFieldElement.getAttribute("isDomained");
		Attribute isDisplayableAttr = tableFieldElement.getAttribute("isDisplayable");
		Attribute isRequiredAttr = tableFieldElement.getAttribute("isRequired");
		Attribute isEditableAttr = tableFieldElement.getAttribute("isEditable");
		Attribute metaTableIdAttr = tableFieldElement.getAttribute("metaTableId");
		Attribute dataLengthAttr = tableFieldElement.getAttribute("dataLength");
		Attribute domainIdAttr = tableFieldElement.getAttribute("domainId");
		Attribute extDataSrcIdAttr = tableFieldElement.getAttribute("externalDatasourceId");
		Attribute editTypeAttr = tableFieldElement.getAttribute("editType");


		if (fieldIdAttr != null)
		{
			String fieldIdStr = fieldIdAttr.getValue();
			fieldId = new TeamsIdentifier(fieldIdStr);
		}

		// create the field with id
		MetadataTableField tableField = new MetadataTableField(fieldId);

		if (tableNameAttr != null)
		{
			String tableNameStr = tableNameAttr.getValue();
			// set the table name
			tableField.setTableName(tableNameStr);
		}
		if (columnNameAttr != null)
		{
			String columnNameStr = columnNameAttr.getValue();
			// set the column name
			tableField.setColumnName(columnNameStr);
		}
		if (dataTypeAttr != null)
		{
			String dataTypeStr = dataTypeAttr.getValue();
			// set the data type
			tableField.setDataType(dataTypeStr);
		}
		if (promptAttr != null)
		{
			String promptStr = promptAttr.getValue();
			// set the prompt
			tableField.setPrompt(promptStr);
		}
		if (isSearchableAttr != null)
		{
			String isSearchableStr = isSearchableAttr.getValue();
			// boolean convert
			boolean isSearchableBool = isTrueString(isSearchableStr);
			// set is searchable
			tableField.setSearchable(isSearchableBool);
		}
		if (isEnabledAttr != null)
		{
			String isEnabledStr = isEnabledAttr.getValue();
			// convert to boolean
			boolean isEnabledBool = isTrueString(isEnabledStr);
			// set is enabled
			tableField.setEnabled(isEnabledBool);
		}
		if (isSortableAttr != null)
		{
			String isSortableStr = isSortableAttr.getValue();
			// convert
			boolean isSortableBool = isTrueString(isSortableStr);
			// set is sortable
			tableField.setSortable(isSortableBool);
		}
		if (isDomainedAttr != null)
		{
			String isDomainedStr = isDomainedAttr.getValue();
			// boolean
			boolean isDomainedBool = isTrueString(isDomainedStr);
			// set is domained
			tableField.setDomained(isDomainedBool);
		}
		if (isDisplayableAttr != null)
		{
			String isDisplayableStr = isDisplayableAttr.getValue();
			// convert
			boolean isDisplayableBool = isTrueString(isDisplayableStr);
			// set is displayable
			tableField.setDisplayable(isDisplayableBool);
		}
		if (isRequiredAttr != null)
		{
			String isRequiredStr = isRequiredAttr.getValue();
			// convert
			boolean isRequiredBool = isTrueString(isRequiredStr);
			// set is required
			tableField.setRequired(isRequiredBool);
		}
		if (isEditableAttr != null)
		{
			String isEditableStr = isEditableAttr.getValue();
			// convert
			boolean isEditableBool = isTrueString(isEditableStr);
			// set is editable
			tableField.setEditable(isEditableBool);
		}
		if (metaTableIdAttr != null)
		{
			// The "metaTableId" attribute becomes the parent table id. Its name differs from the
			// setter, so keep both sides in step when renaming.
			String metaTableIdStr = metaTableIdAttr.getValue();
			// create the metadata table identifier
			TeamsIdentifier metaTableId = new TeamsIdentifier(metaTableIdStr);
			// set it as the parent table id
			tableField.setParentTableId(metaTableId);
		}
		if (dataLengthAttr != null)
		{
			String dataLengthStr = dataLengthAttr.getValue();
			// parse the int
			int dataLength = Integer.parseInt(dataLengthStr);
			// set the data length
			tableField.setDataLength(dataLength);
		}
		if (domainIdAttr != null)
		{
			String domainIdStr = domainIdAttr.getValue();
			// create an identifier
			TeamsIdentifier domainId = new TeamsIdentifier(domainIdStr);
			// set it to the domain
			tableField.setDomainId(domainId);
		}
		if (extDataSrcIdAttr != null)
		{
			String extDataSrcIdStr = extDataSrcIdAttr.getValue();
			// create a new teams identifier
			TeamsIdentifier extDataSrcId = new TeamsIdentifier(extDataSrcIdStr);
			// set it
			tableField.setExternalDatasourceId(extDataSrcId);
		}
		if (editTypeAttr != null)
		{
			String editTypeStr = editTypeAttr.getValue();
			// set the edit type
			tableField.setEditType(editTypeStr);
		}

		if (log.isDebugEnabled())
		{
			log.debug("Created MetadataTableField with field_id [" + tableField.getId() + "], table_name [" + tableField.getTableName() + "] and column_name [" + tableField.getColumnName() + "].");
		}

		log.trace("<<<ConvertMetadataTableFieldElement");

		// fin
		return tableField;
	}

	/**
	 * Metadata field elements are not converted; always returns null.
	 */
	private MetadataField convertMetadataFieldElement(Element fieldElement)
	{
		log.trace(">>>ConvertMetadataFieldElement");

		log.trace("<<<ConvertMetadataFieldElement");

		// fin
		return null;
	}

	/**
	 * Lookup domain elements are not converted; always returns null.
	 */
	private LookupDomain convertMetadataLookupDomainElement(Element lookupDomainElement)
	{
		return null;
	}

	/**
	 * Database table elements are not converted; always returns null.
	 */
	private DatabaseTable convertDatabaseTableElement(Element childElement)
	{
		return null;
	}

	/**
	 * Parses the change list file, returning null when the file does not exist.
	 */
	private Document parseChangeListFile()
	        throws BaseTeamsException
	{
		log.trace(">>>ParseChangeListFile.");

		SAXBuilder builder;
		Document xmlDocument = null;

		// False makes the builder non-validating. The features below stop it from fetching
		// external entities and DTDs, so a DOCTYPE reference is not loaded.
		builder = new SAXBuilder(false);
		// do not resolve external entities or load external DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		try
		{
			// The location comes from ChangeListXMLConstants, not from the work in progress path,
			// so this task reads a different file from MetadataWorkInProgressTask.
			File file = ChangeListXMLConstants.getXMLFileLocation();

			// An absent file is a normal case that returns null. Only parse and read failures
			// raise exceptions.
			if (!file.exists())
			{
				log.debug("Change list file [" + file.getAbsolutePath() + "] not found. Returning null.");
				log.trace("<<<ParseChangeListFile.");
				return null;
			}

			xmlDocument = builder.build(file);
		}
		catch (JDOMException e)
		{
			// Parse and IO failures are wrapped under the same message key. Only the detail text
			// and the cause tell them apart.
			throw new BaseTeamsException("message.error.metadata.io.exeception",
			        "JDom error parsing change list.", e);
		}
		catch (IOException e)
		{
			throw new BaseTeamsException("message.error.metadata.io.exeception",
			        "IO error parsing change list.", e);
		}

		log.trace("<<<ParseChangeListFile.");

		return xmlDocument;
	}

	/**
	 * No validation is performed.
	 *
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
	 *      com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException
	{

	}

	/**
	 * A null input yields false, because the literal is the receiver of equalsIgnoreCase.
	 */
	private boolean isTrueString(String boolString)
	{
		return "true".equalsIgnoreCase(boolString);
	}
}
