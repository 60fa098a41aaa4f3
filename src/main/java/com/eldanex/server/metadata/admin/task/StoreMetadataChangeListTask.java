package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataChangeElement;
import com.eldanex.metadata.admin.MetadataChangeList;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Comment;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Task that writes a metadata change list to the change list XML file. The list must be non-null
 * and have at least one element. Each element needs one of the operations AddOperation,
 * DeleteOperation or ModifyOperation and exactly one metadata object.
 */
public class StoreMetadataChangeListTask extends TeamsTask {
  private static final Log log = LogFactory.getLog(StoreMetadataChangeListTask.class);


  // change list object containing the changes to store
  private MetadataChangeList _metadataChangeList = null;

  //----------------------------------------------------------------------------
  // constructor
  //----------------------------------------------------------------------------
  public StoreMetadataChangeListTask(MetadataChangeList metadataChangeList) {
    // The list is stored as given; validateRequestAndParameters checks it before executeTask reads
    // it.
    _metadataChangeList = metadataChangeList;
  }

  //----------------------------------------------------------------------------
  // overriding methods
  //----------------------------------------------------------------------------
  @Override
  protected TaskResult executeTask(TaskRequest request, SecuritySession session)
   throws BaseTeamsException
  {
    // Order: build the whole document first, then resolve the file and write it. An error while
    // building therefore leaves the existing file untouched.
    log.trace(">>>ExecuteTask");

    // get a document that represents the change list
    Document doc = this.constructChangeListXML();

    // get name and location of the change list file we are about to write
    File file = getXMLFileLocation();

    // serialize the XML document
    writeXMLDocument(doc, file);

    log.trace("<<<ExecuteTask");

    return new TaskResult();
  }

  //----------------------------------------------------------------------------
  // private methods
  //----------------------------------------------------------------------------
  /**
   * Returns the file the change list is written to.
   */
  private File getXMLFileLocation() {
    log.trace(">>>GetXMLFileLocation");

    // The location comes from ChangeListXMLConstants, so whatever reads the change list uses the
    // same path as this writer.
    File file = ChangeListXMLConstants.getXMLFileLocation();
    
    if (log.isDebugEnabled()) {
      log.debug("Metadata change list file location [" +
                file.getAbsolutePath() + "].");
    }

    log.trace("<<<GetXMLFileLocation");
    
    return file;
  }

  /**
   * Function that uses a JDOM XML outputter to create a physical XML file
   * from the JDOM document.
   * 
   * @param doc
   * @param xmlFile
   * @throws BaseTeamsException
   */
  private void writeXMLDocument(Document doc, File xmlFile)
   throws BaseTeamsException
  {
    log.trace(">>>WriteXMLDocument");

    // get a JDOM XML outputter
    XMLOutputter outputter = getPrettyXMLOutputter();

    // Opening the FileOutputStream truncates any existing file. A failure part-way through writing
    // can leave a partial document behind.
    try {
      if (log.isInfoEnabled()) {
        log.info("Writing XML File [" + xmlFile.getAbsolutePath() + "] starting ...");
      }
      
      // open a UTF-8 writer matching the encoding declared by the outputter;
      // it is closed when the block ends
      try (Writer fileWriter = new OutputStreamWriter(
          new FileOutputStream(xmlFile), StandardCharsets.UTF_8)) {

        // write the XML to the file
        outputter.output(doc, fileWriter);
      }
      
      if (log.isInfoEnabled()) {
        log.info("Writing XML File [" + xmlFile.getAbsolutePath() + "] complete.");
      }
      
    } catch (IOException e) {
      // Any IOException, whether from opening, writing or closing, is rethrown as a
      // BaseTeamsException with this message key; the cause is kept.
      String msg = "message.error.metadata.io.exeception";
      throw new BaseTeamsException(msg,
          "IOException writing XML file.", e);
    }
    
    log.trace("<<<WriteXMLDocument");
  }

  /**
   * Function that returns a Pretty XML outputter object.
   *
   * @return
   */
  private XMLOutputter getPrettyXMLOutputter() {
    log.trace(">>>GetPrettyXMLOutputter");
    
    // Pretty format declares UTF-8 in the XML header, which is why the writer above is built with
    // UTF_8.
    XMLOutputter serializer = new XMLOutputter(Format.getPrettyFormat());
    
    log.trace("<<<GetPrettyXMLOutputter");
    
    return serializer;
  }

  /**
   * Builds the XML document that represents the change list.
   *
   * @return
   * @throws BaseTeamsException
   */
  private Document constructChangeListXML() throws BaseTeamsException {
    log.trace(">>>ConstructChangeListXML");
    
    // create the root Element
    Element root = new Element("MetadataChangeList");

    // create the comments
    // get the current date/time
    Date now = new Date();
    // The timestamp goes in an XML comment, so rewriting identical changes still gives a file that
    // differs on every run.
    String commentString = "Metadata change list created " + now.toString();
    Comment comment = new Comment(commentString);

    // The comment is added before the change elements, so it is the first child of the root.
    root.addContent(comment);

    // the XML DocType identifies the root of the DTD and the public and 
    // system ids
    DocType docType = new DocType("MetadataChangeList",
        "-//TEAMS//DTD metadata change list//EN", "MetadataChangeList.dtd");

    // create the Document that will contain our XML tree
    Document doc = new Document(root, docType);

    // get the elements that contain changes that occurred
    MetadataChangeElement[] elements = _metadataChangeList.getElements();

    // at least one change element must be present
    root.addContent(getMetadataChangeElementCollection(elements));

    log.trace("<<<ConstructChangeListXML");

    return doc;
  }

  /**
   * This function cycles through the change elements and constructs a
   * collection of XML Elements that represent each change taking place to
   * the metadata.
   *
   * @param changeElements
   * @return
   * @throws BaseTeamsException
   */
  private Collection<Element> getMetadataChangeElementCollection(
      MetadataChangeElement[] changeElements) throws BaseTeamsException {

    log.trace(">>>GetMetadataChangeElementCollection");
    
    // Output order follows the array order of the change list. No sorting or removal of duplicates
    // is done, so a repeated change appears twice.
    Collection<Element> xmlElements = new ArrayList<Element>(changeElements.length);

    // cycle through each change element in the change list
    for (MetadataChangeElement changeElement : changeElements) {
      // Each change element becomes exactly one XML element, or an exception aborts the whole
      // document.
      Element element = getMetadataChangeElement(changeElement);
      xmlElements.add(element);
    }

    log.trace("<<<GetMetadataChangeElementCollection");
    
    return xmlElements;
  }

  /**
   * Builds a MetadataChangeElement XML element carrying the operation and a
   * sub-element for the one metadata object of the change element.
   */
  private Element getMetadataChangeElement(MetadataChangeElement changeElement)
   throws BaseTeamsException
  {
    log.trace(">>>GetMetadataChangeElement");
    
    // construct a change element element
    Element element = new Element("MetadataChangeElement");
    // The operation string is copied as is; validation has already limited it to the three legal
    // names.
    element.setAttribute("operation",
        changeElement.getOperation());

    MetadataModel metadataModel = changeElement.getMetadataModel();
    MetadataCategory metadataCategory = changeElement.getMetadataCategory();
    MetadataTable metadataTable = changeElement.getMetadataTable();
    MetadataTableField metadataTableField = changeElement.getMetadataTableField();
    MetadataField metadataField = changeElement.getMetadataField();
    LookupDomain lookupDomain = changeElement.getMetadataDomain();
    DatabaseTable databaseTable = changeElement.getDatabaseTable();

    // The order of this chain decides which object is written when several are set. Validation
    // requires exactly one, so the else branch is reached only if validation was skipped.
    if (metadataModel != null) {
      constructMetadataModelElement(element, metadataModel);
    } else if (metadataCategory != null) {
      constructMetadataCategoryElement(element, metadataCategory);
    } else if (metadataTable != null) {
      constructMetadataTableElement(element, metadataTable);
    } else if (metadataTableField != null) {
      constructMetadataTableFieldElement(element, metadataTableField);
    } else if (metadataField != null) {
      constructMetadataFieldElement(element, metadataField);
    } else if (lookupDomain != null) {
      constructLookupDomainElement(element, lookupDomain);
    } else if (databaseTable != null) {
      constructDatabaseTableElement(element, databaseTable);
    } else {
      String msg = "message.error.metadata.change.element";
      throw new BaseTeamsException(msg,
          "Metadata change element is invalid. Processing should not get here.");
    }
    
    log.trace("<<<GetMetadataChangeElement");
    
    return element;
  }

  /**
   * Adds a MetadataModel sub-element with the model's legacy id, id and name.
   *
   * @param element
   * @param metadataModel
   */
  private void constructMetadataModelElement(Element element,
      MetadataModel metadataModel)
  {
    log.trace(">>>ConstructMetadataModelElement");
    
    // create an XMLElement for the metadata model as a sub-element
    Element modelElement = new Element("MetadataModel");

    // A legacy id of 0 is treated as "not set" and the id attribute is left out; ids and names are
    // likewise left out when null.
    if (metadataModel.getLegacyId() != 0) {
      modelElement.setAttribute("id",
          "" + metadataModel.getLegacyId());
    }
    if (metadataModel.getId() != null) {
      modelElement.setAttribute("modelId",
          metadataModel.getId().asString());
    }
    if (metadataModel.getName() != null) {
      modelElement.setAttribute("name",
          metadataModel.getName());
    }
    
    // add the model element to the change element
    element.addContent(modelElement);
    
    log.trace("<<<ConstructMetadataModelElement");
  }

  /**
   * Adds a MetadataCategory sub-element with the category's legacy id, id
   * and name.
   *
   * @param element
   * @param metadataCategory
   */
  private void constructMetadataCategoryElement(Element element,
      MetadataCategory metadataCategory)
  {
    log.trace(">>>ConstructMetadataCategoryElement");
    
    // create an XMLElement for the metadata category as a sub-element
    Element categoryElement = new Element("MetadataCategory");

    // Same rule as for the model: legacy id 0 and null values produce no attribute.
    if (metadataCategory.getLegacyId() != 0) {
      categoryElement.setAttribute("id",
          "" + metadataCategory.getLegacyId());
    }
    if (metadataCategory.getId() != null) {
      categoryElement.setAttribute("categoryId",
          metadataCategory.getId().asString());
    }
    if (metadataCategory.getName() != null) {
      categoryElement.setAttribute("name",
          metadataCategory.getName());
    }
   
    // add the category element to the change element
    element.addContent(categoryElement);
    
    log.trace("<<<ConstructMetadataCategoryElement");
  }

  /**
   * Adds a MetadataTable sub-element with the table's legacy id, id and name.
   *
   * @param element
   * @param metadataTable
   */
  private void constructMetadataTableElement(Element element,
      MetadataTable metadataTable)
  {
    log.trace(">>>ConstructMetadataTableElement");
    
    // create an XMLElement for the metadata table as a sub-element
    Element tableElement = new Element("MetadataTable");

    // Same rule as for the model: legacy id 0 and null values produce no attribute.
    if (metadataTable.getLegacyId() != 0) {
      tableElement.setAttribute("id",
          "" + metadataTable.getLegacyId());
    }
    if (metadataTable.getId() != null) {
      tableElement.setAttribute("tableId",
          metadataTable.getId().asString());
    }
    if (metadataTable.getName() != null) {
      tableElement.setAttribute("name",
          metadataTable.getName());
    }

    // add the table element to the change element
    element.addContent(tableElement);
    
    log.trace("<<<ConstructMetadataTableElement");
  }

  /**
   * Adds a MetadataTableField sub-element; isTabular is always "true".
   *
   * @param element
   * @param metadataTableField
   */
  private void constructMetadataTableFieldElement(Element element,
      MetadataTableField metadataTableField)
  {
    log.trace(">>>ConstructMetadataTableFieldElement");
    
    // create an XMLElement for the metadata tableField as a sub-element
    Element tableFieldElement = new Element("MetadataTableField");

    if (metadataTableField.getId() != null) {
      tableFieldElement.setAttribute("fieldId",
          metadataTableField.getId().asString());
    }
    if (metadataTableField.getTableName() != null) {
      tableFieldElement.setAttribute("tableName",
          metadataTableField.getTableName());
    }
    if (metadataTableField.getColumnName() != null) {
      tableFieldElement.setAttribute("columnName",
          metadataTableField.getColumnName());
    }
    if (metadataTableField.getDataType() != null) {
      tableFieldElement.setAttribute("datatype",
          metadataTableField.getDataType());
    }
    if (metadataTableField.getPrompt() != null) {
      tableFieldElement.setAttribute("prompt",
          metadataTableField.getPrompt());
    }
    
    // setup booleans
    tableFieldElement.setAttribute("isSearchable",
        getBooleanAttributeValue(metadataTableField.isSearchable()));
    tableFieldElement.setAttribute("isEnabled",
        getBooleanAttributeValue(metadataTableField.isEnabled()));
    tableFieldElement.setAttribute("isSortable",
        getBooleanAttributeValue(metadataTableField.isSortable()));
    tableFieldElement.setAttribute("isDomained",
        getBooleanAttributeValue(metadataTableField.isDomained()));
    // A MetadataTableField is always marked tabular, whatever the object says;
    // constructMetadataFieldElement writes "false" instead.
    tableFieldElement.setAttribute("isTabular", "true");
    tableFieldElement.setAttribute("isDisplayable",
        getBooleanAttributeValue(metadataTableField.isDisplayable()));
    tableFieldElement.setAttribute("isRequired",
        getBooleanAttributeValue(metadataTableField.isRequired()));
    tableFieldElement.setAttribute("isEditable",
        getBooleanAttributeValue(metadataTableField.isEditable()));

    // metaTableId exists only on tabular fields; MetadataField elements never carry it.
    if (metadataTableField.getParentTableId() != null) {
      tableFieldElement.setAttribute("metaTableId",
          metadataTableField.getParentTableId().asString());
    }
    // A data length of 0 means "not set" and leaves out the dataLength attribute.
    if (metadataTableField.getDataLength() != 0) {
      tableFieldElement.setAttribute("dataLength",
          "" + metadataTableField.getDataLength());
    }
    if (metadataTableField.getDomainId() != null) {
      tableFieldElement.setAttribute("domainId",
          metadataTableField.getDomainId().asString());
    }
    if (metadataTableField.getExternalDatasourceId() != null) {
      tableFieldElement.setAttribute("externalDatasourceId",
          metadataTableField.getExternalDatasourceId().asString());
    }
    if (metadataTableField.getEditType() != null) {
      tableFieldElement.setAttribute("editType",
          metadataTableField.getEditType());
    }

    // add the tableField element to the change element
    element.addContent(tableFieldElement);
    
    log.trace("<<<ConstructMetadataTableFieldElement");
  }

  /**
   * Adds a MetadataField sub-element; isTabular is always "false".
   *
   * @param element
   * @param metadataField
   */
  private void constructMetadataFieldElement(Element element,
      MetadataField metadataField)
  {
    log.trace(">>>ConstructMetadataFieldElement");
    
    // create an XMLElement for the metadata field as a sub-element
    Element fieldElement = new Element("MetadataField");

    if (metadataField.getId() != null) {
      fieldElement.setAttribute("fieldId",
          metadataField.getId().asString());
    }
    if (metadataField.getTableName() != null) {
      fieldElement.setAttribute("tableName",
          metadataField.getTableName());
    }
    if (metadataField.getColumnName() != null) {
      fieldElement.setAttribute("columnName",
          metadataField.getColumnName());
    }
    if (metadataField.getDataType() != null) {
      fieldElement.setAttribute("datatype",
          metadataField.getDataType());
    }
    if (metadataField.getPrompt() != null) {
      fieldElement.setAttribute("prompt",
          metadataField.getPrompt());
    }

    // setup booleans
    fieldElement.setAttribute("isSearchable",
        getBooleanAttributeValue(metadataField.isSearchable()));
    fieldElement.setAttribute("isEnabled",
        getBooleanAttributeValue(metadataField.isEnabled()));
    fieldElement.setAttribute("isSortable",
        getBooleanAttributeValue(metadataField.isSortable()));
    fieldElement.setAttribute("isDomained",
        getBooleanAttributeValue(metadataField.isDomained()));
    // A plain MetadataField is always marked non-tabular; this is the counterpart of the "true" on
    // MetadataTableField.
    fieldElement.setAttribute("isTabular", "false");
    fieldElement.setAttribute("isDisplayable",
        getBooleanAttributeValue(metadataField.isDisplayable()));
    fieldElement.setAttribute("isRequired",
        getBooleanAttributeValue(metadataField.isRequired()));
    fieldElement.setAttribute("isEditable",
        getBooleanAttributeValue(metadataField.isEditable()));

    if (metadataField.getDataLength() != 0) {
      fieldElement.setAttribute("dataLength",
          "" + metadataField.getDataLength());
    }
    if (metadataField.getDomainId() != null) {
      fieldElement.setAttribute("domainId",
          metadataField.getDomainId().asString());
    }
    if (metadataField.getExternalDatasourceId() != null) {
      fieldElement.setAttribute("externalDatasourceId",
          metadataField.getExternalDatasourceId().asString());
    }
    if (metadataField.getEditType() != null) {
      fieldElement.setAttribute("editType",
          metadataField.getEditType());
    }
    
    // add the field element to the change element
    element.addContent(fieldElement);
    
    log.trace("<<<ConstructMetadataFieldElement");
  }

  /**
   * Adds a LookupDomain sub-element with its attributes and one DomainValue
   * child per domain value.
   *
   * @param element
   * @param lookupDomain
   */
  private void constructLookupDomainElement(Element element,
      LookupDomain lookupDomain) 
  {
    log.trace(">>>ConstructLookupDomainElement");
    
    // create an XMLElement for the lookup domain as a sub-element
    Element lookupDomainElement = 
        new Element("LookupDomain");

    if (lookupDomain.getName() != null) {
      lookupDomainElement.setAttribute("name",
          lookupDomain.getName());
    }
    if (lookupDomain.getDomainId() != null) {
      lookupDomainElement.setAttribute("domainId",
          lookupDomain.getDomainId().asString());
    }

    // cacheDomain is always written, even when the other domain attributes are left out.
    lookupDomainElement.setAttribute("cacheDomain",
        getBooleanAttributeValue(lookupDomain.isCacheable()));

    if (lookupDomain.getDatatype() != null) {
      lookupDomainElement.setAttribute("datatype",
          lookupDomain.getDatatype());
    }

    if (lookupDomain.getImplementationClass() != null) {
      lookupDomainElement.setAttribute("implementationClass",
          lookupDomain.getImplementationClass());
    }

    if (lookupDomain.getQueryTableName() != null) {
      // The XML names differ from the getters: query table becomes tableName, join column becomes
      // codeColumnName, display column becomes valueColumnName.
      lookupDomainElement.setAttribute("tableName",
          lookupDomain.getQueryTableName());
    }

    if (lookupDomain.getQueryJoinColumnName() != null) {
      lookupDomainElement.setAttribute("codeColumnName",
          lookupDomain.getQueryJoinColumnName());
    }

    if (lookupDomain.getQueryDisplayColumnName() != null) {
      lookupDomainElement.setAttribute("valueColumnName",
          lookupDomain.getQueryDisplayColumnName());
    }

    if (lookupDomain.getQuery() != null) {
      lookupDomainElement.setAttribute("query",
          lookupDomain.getQuery());
    }

    // if the lookup domain has domain values, then create them each as
    // sub-elements of the domain element.
    DomainValue[] domainValueArray = lookupDomain.getDomainValues();

    // A null values array produces no DomainValue children; so does an empty one.
    if (domainValueArray != null) {
      for (DomainValue domainValue : domainValueArray) {
        Element domainValueElement =
            new Element("DomainValue");

        if (domainValue.getFieldValue() != null) {
          // The field value is written with toString(), so the code's format depends on the
          // value's own type.
          domainValueElement.setAttribute("code",
              domainValue.getFieldValue().toString());
        }

        if (domainValue.getDisplayValue() != null) {
          domainValueElement.setAttribute("value",
              domainValue.getDisplayValue());
        }

        // add the domain value element to the domain element
        lookupDomainElement.addContent(domainValueElement);
      }
    }

    // add the domain element to the change element
    element.addContent(lookupDomainElement);
    
    log.trace("<<<ConstructLookupDomainElement");
  }

  /**
   * Adds a DatabaseTable sub-element with one DatabaseColumn child per column.
   *
   * @param element
   * @param databaseTable
   */
  private void constructDatabaseTableElement(Element element,
      DatabaseTable databaseTable) 
  {
    log.trace(">>>ConstructDatabaseTableElement");
    
    // create an XMLElement for the database table as a sub-element
    Element databaseTableElement =
        new Element("DatabaseTable");

    if (databaseTable.getTableName() != null) {
      databaseTableElement.setAttribute("tableName",
          databaseTable.getTableName());
    }
   
    if (databaseTable.getTablespaceName() != null) {
      databaseTableElement.setAttribute("tableSpaceName",
          databaseTable.getTablespaceName());
    }
    
    if (databaseTable.getIndexTablespaceName() != null) {
      databaseTableElement.setAttribute("tableSpaceIndex",
          databaseTable.getIndexTablespaceName());
    }

    // isView is always written; table and tablespace names only when non-null.
    databaseTableElement.setAttribute("isView",
        getBooleanAttributeValue(databaseTable.isView()));

    // construct the columns under the database table element
    DatabaseColumn[] columns = databaseTable.getColumns();

    // A null columns array produces a DatabaseTable element with no column children.
    if (columns != null) {
      for (DatabaseColumn column : columns) {
        Element databaseColumnElement = 
            new Element("DatabaseColumn");

        if (column.getColumnName() != null) {
          databaseColumnElement.setAttribute("columnName",
              column.getColumnName());
        }
        
        // A size of 0 is treated as unset and the size attribute is left out.
        if (column.getSize() != 0) {
          databaseColumnElement.setAttribute("size",
              "" + column.getSize());
        }
        
        databaseColumnElement.setAttribute("isPrimaryKey",
            getBooleanAttributeValue(column.isPrimaryKey()));

        if (column.getDatabaseDatatype() != null) {
          databaseColumnElement.setAttribute("datatype",
              column.getDatabaseDatatype());
        }

        databaseColumnElement.setAttribute("isNullable",
            getBooleanAttributeValue(column.isNullable()));

        // add the database column element to the database table element
        databaseTableElement.addContent(databaseColumnElement);
      }
    }

    // add the database table element to the change element
    element.addContent(databaseTableElement);
    
    log.trace("<<<ConstructDatabaseTableElement");
  }

  /**
   * Overriden function that validates if the input parameter is valid.
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request, 
      SecuritySession session) throws BaseTeamsException
  {
    // The checks run in this order: the list itself, then a non-empty element array, then each
    // element's operation and object count.
    if (_metadataChangeList == null) {
      throw new BaseTeamsException(
          "message.error.metadata.change.list",
          "Metadata change list is null.");
    }
    
    MetadataChangeElement[] elements = _metadataChangeList.getElements();

    if (elements == null || elements.length == 0) {
      throw new BaseTeamsException(
          "message.error.metadata.change.list",
          "Metadata change elements array is null or empty.");
    }
    
    // construct a set that contains the legal operations. this is used to
    // verify all change elements in the list against
    Set<String> operationsSet = new HashSet<String>();
    operationsSet.add("AddOperation");
    operationsSet.add("DeleteOperation");
    operationsSet.add("ModifyOperation");
    
    for (MetadataChangeElement element : elements) {
      String operation = element.getOperation();
      
      // The first bad element stops validation; later elements are not checked.
      if (operation == null || (!operationsSet.contains(operation))) {
        throw new BaseTeamsException(
            "message.error.metadata.change.element",
            "Metadata change element has invalid operation.");
      }
      
      // only one metadata object element should exist for every change element
      MetadataModel metadataModel = element.getMetadataModel();
      MetadataCategory metadataCategory = element.getMetadataCategory();
      MetadataTable metadataTable = element.getMetadataTable();
      MetadataTableField metadataTableField = element.getMetadataTableField();
      MetadataField metadataField = element.getMetadataField();
      LookupDomain metadataDomain = element.getMetadataDomain();
      DatabaseTable databaseTable = element.getDatabaseTable();
      
      // Exactly one metadata object is allowed. For example, a model plus a category gives 2 and
      // is rejected, and no object gives 0 and is rejected.
      int count = 0;
      if (metadataModel != null) {
        count++;
      }
      
      if (metadataCategory != null) {
        count++;
      }
      
      if (metadataTable != null) {
        count++;
      }
      
      if (metadataTableField != null) {
        count++;
      }
      
      if (metadataField != null) {
        count++;
      }
      
      if (metadataDomain != null) {
        count++;
      }
      
      if (databaseTable != null) {
        count++;
      }

      if (count != 1) {
        throw new BaseTeamsException(
            "message.error.metadata.change.element",
            "Metadata change element has invalid number of metadata " +
            "objects [" + count + "].");
      }
    }
  }
  
  private String getBooleanAttributeValue(boolean bool) {
    return bool ? "true" : "false";
  }
}
