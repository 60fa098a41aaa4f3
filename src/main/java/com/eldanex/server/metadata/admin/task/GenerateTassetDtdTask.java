/*
 * Builds an XML DTD that describes the asset import/export file format and writes it as UTF-8 to
 * Tasset.dtd in the data directory under the Teams home. executeTask fills the shared _dtd field
 * in a fixed sequence. It adds the fixed file skeleton, then one element per configured metadata
 * table from the reference data, then the generic OBJECT and LINK elements, one notation per MIME
 * type, and two fixed notations. outputDtd then keeps the previous file as Tasset.dtd.orig and
 * writes the new one. _dtd is created once per instance and never cleared, so a second run on the
 * same instance adds to what the first run built.
 */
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
 * Task used to generate an XML DTD file for importing/exporting assets
 * to a Teams application environment.
 */
public class GenerateTassetDtdTask
    extends TeamsTask<MetadataReferenceData>
{

    private static final Log log = LogFactory.getLog(GenerateTassetDtdTask.class);

    private static final String DTD_FILE_NAME = "Tasset.dtd";
    /**
     * Computed once when the class loads, so a later change to the Teams home is not picked up;
     * for example, a home of /opt/teams gives /opt/teams/data on Unix.
     */
    private static final String DTD_BASE_PATH = SystemProperty.getTeamsHome() + File.separator + "data";
    /**
     * The backup written by outputDtd is this path with ".orig" appended.
     */
    private static final String DTD_FILE_PATH = DTD_BASE_PATH + File.separator + DTD_FILE_NAME;
    /**
     * Every add* method appends to this DTD, and outputDtd serializes whatever it holds at that
     * moment.
     */
    private DTD _dtd = null;

    //constructor
    public GenerateTassetDtdTask()
    {
        super();
        _dtd = new DTD();
    }

    @Override
    protected TaskResult<MimeTypes> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        //Populate metadata elements and attributes
        RetrieveMetadataReferenceDataTask referenceTask = new RetrieveMetadataReferenceDataTask();
        // The reference data supplies the metadata tables used both for the UOIS element and for
        // the per-table elements added next.
        TaskResult<MetadataReferenceData> retrtieveMetadataResult = referenceTask.execute(request, session);
        MetadataReferenceData metadataReferenceData = retrtieveMetadataResult.getResultObject();

        // All elements and notations must be in _dtd before outputDtd runs, because outputDtd
        // writes only the current contents.
        addRootElementInfo(metadataReferenceData);
        addMetadataConfigurationInfo(metadataReferenceData);

        addBaseElements();

        //Populate mime types
        RetrieveAllMimeTypesTask mimeTask = new RetrieveAllMimeTypesTask();
        // The result of this MIME type lookup is also the result that executeTask returns.
        TaskResult<MimeTypes> taskResult = mimeTask.execute(request, session);
        MimeTypes mimeTypes = taskResult.getResultObject();
        addMimeTypeInfo(mimeTypes);

        // These fixed notations are added even when the MIME type list is empty.
        addEldanexNotations();

        //  Output DTD
        outputDtd();

        log.trace("<<executeTask()");
        return(taskResult);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        //No validations to perform.
    }

    /**
     * Runs three steps in order: delete the old .orig backup, rename the current Tasset.dtd to
     * .orig, then write the new file. A missing current file only logs a warning. Any other rename
     * failure throws before anything is written, so the existing file is left as it was.
     */
    private void outputDtd() throws BaseTeamsException
    {
        //Remove the original backup file
        FileUtils.deleteFile(DTD_FILE_PATH+ ".orig");
        // FileNotFoundException is a subclass of IOException, so its catch block has to come first
        // for Java to accept both handlers.
        try
        {
            //Rename existing dtd file, so it is now a backup file
            FileUtils.renameFile(DTD_BASE_PATH, DTD_FILE_NAME, DTD_FILE_NAME + ".orig");
        }
        catch (FileNotFoundException e)
        {//Ignore if there is no original file to back up
            log.warn("No Tasset.dtd file found. " + " No backup occurring.");
        }
        catch (IOException e)
        {
            throw new BaseTeamsException("message.error.xml.dtd.could-not-create-backup",
                "Could back up " + DTD_FILE_NAME, e);
        }

        //  Create new output stream
        try
        {
            // FileOutputStream creates or truncates the file. The explicit UTF-8 charset keeps the
            // output independent of the platform's default encoding.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(DTD_FILE_PATH), "UTF-8");
            writer.write(_dtd.toString());
            writer.flush();
            writer.close();
        }
        catch (IOException e)
        {
            // Any failure while opening, writing or closing the file is wrapped in a
            // BaseTeamsException carrying this message key.
            throw new BaseTeamsException("message.error.xml.dtd.could-not-write-file",
                "Could not write out new " + DTD_FILE_NAME + " file", e);
        }
    }

    /**
     * Declares the fixed document structure: root, ASSETS, LINKS, HIERARCHY with its recursive
     * nodes, ASSET, METADATA, CONTENT, MASTER and RENDITION. It then declares UOIS, whose children
     * are every metadata table name and whose attributes are the UOIS table's columns. Each
     * DTDElement object acts either as a child reference inside a parent's content, carrying a
     * cardinality, or as a definition registered through addDTDElement.
     */
    private void addRootElementInfo(MetadataReferenceData referenceData) throws BaseTeamsException
    {
        //<!ELEMENT TEAMS_ASSET_FILE (ASSETS, LINKS?, HIERARCHY?)>
        DTDElement rootElement = new DTDElement("TEAMS_ASSET_FILE");
        DTDElement assetsElement = new DTDElement("ASSETS");
        rootElement.addContent(assetsElement);
        DTDElement linksElement = new DTDElement("LINKS");
        // Cardinality operators follow DTD syntax: "?" means optional, "+" means one or more and
        // "*" means zero or more.
        linksElement.setCardinalityOperator("?");
        rootElement.addContent(linksElement);
        // ", " joins the children as an ordered sequence; " | " on MASTER and UOIS below joins
        // them as a choice.
        rootElement.setOrderOperator(", ");
        //		<!ELEMENT HIERARCHY (AssetNode|ContainerNode)>
        DTDElement hierarchyElement = new DTDElement("HIERARCHY");
        hierarchyElement.setCardinalityOperator("?");
        rootElement.addContent(hierarchyElement);
        rootElement.setOrderOperator(", ");
        _dtd.addDTDElement(rootElement);

        //<!ELEMENT ASSETS (ASSET+)>
        DTDElement assetElement = new DTDElement("ASSET");
        assetElement.setCardinalityOperator("+");
        assetsElement.addContent(assetElement);
        _dtd.addDTDElement(assetsElement);

        //<!ELEMENT LINKS (LINK*)>
        DTDElement linkElement = new DTDElement("LINK");
        linkElement.setCardinalityOperator("*");
        linksElement.addContent(linkElement);
        linksElement.setCardinalityOperator("");
        _dtd.addDTDElement(linksElement);

        //		<!ELEMENT AssetNode (#PCDATA)>
        DTDElement AssetNode = new DTDElement("AssetNode");
        AssetNode.setCardinalityOperator("*");
        hierarchyElement.addContent(AssetNode);
        // Gives AssetNode text-only content; its optional UOI_ID attribute is the node's only
        // attribute.
        AssetNode.setDataType(" (#PCDATA)");
        AssetNode.addAttribute(new DTDAttribute("UOI_ID", DTDAttribute.CDATA, "#IMPLIED"));
        //		<!ELEMENT ContainerNode (Name, AssetNode*, ContainerNode*)>
        DTDElement ContainerNode = new DTDElement("ContainerNode");
        ContainerNode.setCardinalityOperator("*");
        hierarchyElement.addContent(ContainerNode);
        ContainerNode.addAttribute(new DTDAttribute("UOI_ID", DTDAttribute.CDATA, "#IMPLIED"));
        _dtd.addDTDElement(hierarchyElement);

        DTDElement NameNode = new DTDElement("Name");

        NameNode.setCardinalityOperator("");
        NameNode.setDataType(" (#PCDATA)");
        ContainerNode.addContent(NameNode);
        // ContainerNode's content refers to AssetNode and ContainerNode through new element
        // objects, so the recursive reference to ContainerNode does not add the definition object
        // to its own content.
        DTDElement AssetSsubNode = new DTDElement("AssetNode");
        AssetSsubNode.setCardinalityOperator("*");
        ContainerNode.addContent(AssetSsubNode);
        DTDElement ContainerSubNode = new DTDElement("ContainerNode");
        ContainerSubNode.setCardinalityOperator("*");
        ContainerNode.addContent(ContainerSubNode);
        ContainerNode.setCardinalityOperator("");
        _dtd.addDTDElement(ContainerNode);
        // Name and AssetNode get their own definitions here, after ContainerNode, which refers to
        // both.
        _dtd.addDTDElement(NameNode);
        _dtd.addDTDElement(AssetNode);

        //<!ELEMENT ASSET (METADATA, CONTENT)>
        DTDElement metadataElement = new DTDElement("METADATA");
        assetElement.addContent(metadataElement);

        DTDElement contentElement = new DTDElement("CONTENT");
        assetElement.addContent(contentElement);
        assetElement.setCardinalityOperator("");
        assetElement.setOrderOperator(", ");
        // Both ASSET attributes are optional CDATA, so an ASSET may omit either one.
        assetElement.addAttribute(new DTDAttribute("UOI_ID", DTDAttribute.CDATA, "#IMPLIED"));
        assetElement.addAttribute(new DTDAttribute("PROPERTY_TEMPLATE_ID", DTDAttribute.CDATA, "#IMPLIED"));
        _dtd.addDTDElement(assetElement);

        //<!ELEMENT METADATA (UOIS)>
        DTDElement uoisElement = new DTDElement("UOIS");
        metadataElement.addContent(uoisElement);
        metadataElement.setCardinalityOperator("?");
        _dtd.addDTDElement(metadataElement);

        //	<!ELEMENT CONTENT (MASTER?)>
        DTDElement masterElement = new DTDElement("MASTER");
        contentElement = new DTDElement("CONTENT");
        contentElement.addContent(masterElement);
        contentElement.setCardinalityOperator("?");
        _dtd.addDTDElement(contentElement);

        //<!ELEMENT MASTER (OBJECT  | RENDITION)* >
        DTDElement objectElement = new DTDElement("OBJECT");
        masterElement.addContent(objectElement);
        DTDElement renditionElement = new DTDElement("RENDITION");
        masterElement.addContent(renditionElement);
        masterElement.setCardinalityOperator("*");
        masterElement.setOrderOperator(" | ");
        // Under XML DTD rules, an ENTITY attribute value must name an unparsed entity declared in
        // the document, so FILE must refer to such an entity.
        masterElement.addAttribute(new DTDAttribute("FILE", DTDAttribute.ENTITY, "#REQUIRED"));
        masterElement.addAttribute(new DTDAttribute("RESOURCEFORK", DTDAttribute.ENTITY, "#IMPLIED"));
        masterElement.addAttribute(new DTDAttribute("RESOURCEFORK", DTDAttribute.ENTITY, "#IMPLIED"));
        _dtd.addDTDElement(masterElement);

        //<!ELEMENT RENDITION>
        renditionElement = new DTDElement("RENDITION");
        renditionElement.addAttribute(new DTDAttribute("FILE", DTDAttribute.ENTITY, "#REQUIRED"));
        renditionElement.addAttribute(new DTDAttribute("TYPE", DTDAttribute.CDATA, "#REQUIRED"));
        _dtd.addDTDElement(renditionElement);

        //uois
        DTDElement uoisMetadata = new DTDElement("UOIS");
        uoisMetadata.setOrderOperator(" | ");
        uoisMetadata.setCardinalityOperator("*");
        // If there are no tables (null array), UOIS is still declared, but with no children or
        // column attributes.
        DatabaseTable tables[] = referenceData.getMetadataTables();
        if (tables != null)
        {
            for (int i = 0; i < tables.length; i++)
            {
                //Table element
                DTDElement table = new DTDElement(tables[i].getTableName());
                uoisMetadata.addContent(table);

                // Only the table named UOIS contributes columns here; every other table gets its
                // own element in addMetadataConfigurationInfo. For example, tables [UOIS,
                // KEYWORDS] give UOIS the choice content UOIS | KEYWORDS with "*", plus one
                // #IMPLIED CDATA attribute per UOIS column.
                if (tables[i].getTableName().equals("UOIS"))
                {
                    //Add in attributes
                    DatabaseColumn columns[] = tables[i].getColumns();
                    if (columns != null)
                    {
                        for (int j = 0; j < columns.length; j++)
                        {
                            DTDAttribute column = new DTDAttribute(columns[j].getColumnName(), DTDAttribute.CDATA,
                                    "#IMPLIED");
                            uoisMetadata.addAttribute(column);
                        }
                    }
                }
            }
        }
        _dtd.addDTDElement(uoisMetadata);
    }

    /**
     * For each table except UOIS, declares an element with one optional CDATA attribute per
     * column. A multilingual table also gets a child reference with "*" to its multilingual table,
     * and a separate definition of that table with a LOCALE attribute plus the multilingual
     * columns.
     */
    private void addMetadataConfigurationInfo(MetadataReferenceData referenceData)
    {
        DatabaseTable tables[] = referenceData.getMetadataTables();
        if (tables != null)
        {
            for (int i = 0; i < tables.length; i++)
            {
                if (!tables[i].getTableName().equals("UOIS"))
                {
                    //Table element
                    DTDElement table = new DTDElement(tables[i].getTableName());
                    DTDElement mlTable = null;
                    if (tables[i].isMultilingualEnabled())
                    {
                        DTDElement subElement = new DTDElement(tables[i].getMultilingualTableName());
                        subElement.setCardinalityOperator("*");
                        table.addContent(subElement);
                        // subElement is the child reference inside the table's content, while
                        // mlTable is the standalone definition registered below.
                        mlTable = new DTDElement(tables[i].getMultilingualTableName());
                        DTDAttribute localeColumn = new DTDAttribute("LOCALE", DTDAttribute.CDATA, "#IMPLIED");
                        mlTable.addAttribute(localeColumn);
                    }
                    //Add in attributes
                    DatabaseColumn columns[] = tables[i].getColumns();
                    if (columns != null)
                    {
                        for (int j = 0; j < columns.length; j++)
                        {
                            DTDAttribute column = new DTDAttribute(columns[j].getColumnName(), DTDAttribute.CDATA,
                                    "#IMPLIED");
                            table.addAttribute(column);
                            // The same attribute object goes to both elements; mlTable is null for
                            // non-multilingual tables. For example, a multilingual table with
                            // columns VALUE (multilingual) and CODE (not) gives the table VALUE
                            // and CODE, and gives its multilingual table LOCALE and VALUE.
                            if (columns[j].isMultilingualEnabled() && mlTable != null)
                                mlTable.addAttribute(column);
                        }
                    }
                    _dtd.addDTDElement(table);
                    if (mlTable != null)
                        _dtd.addDTDElement(mlTable);
                }
            }
        }
    }

    /**
     *  Add base generic XML DTD elements.
     *
     */
    private void addBaseElements()
    {
        //		enum(Y|N) defaulting to N
        List<String> enumList = new ArrayList<String>();
        // PREVIEW and FOLLOW_LATEST share this Y/N list and both pass "N" as their default.
        enumList.add("Y");
        enumList.add("N");
        // Declares OBJECT, which MASTER's content refers to; FILE is required and PREVIEW is the
        // Y/N flag.
        DTDElement object = new DTDElement("OBJECT");
        //<!ELEMENT OBJECT>
        DTDAttribute objectAttributeFile = new DTDAttribute("FILE", DTDAttribute.ENTITY,
                "#REQUIRED");
        DTDAttribute objectAttributePreview = new DTDAttribute("PREVIEW", DTDAttribute.ENUMERATION, "",
                "N", enumList);
        object.addAttribute(objectAttributeFile);
        object.addAttribute(objectAttributePreview);
        //<!ELEMENT LINK>
        DTDElement link = new DTDElement("LINK");
        DTDAttribute linkAttributeSource = new DTDAttribute("SOURCE", DTDAttribute.ENTITY,
                "#REQUIRED");
        DTDAttribute linkAttributeLinkType = new DTDAttribute("LINK_TYPE", DTDAttribute.CDATA,
                "#REQUIRED");
        DTDAttribute linkAttributeDestination = new DTDAttribute("DESTINATION",
                DTDAttribute.ENTITY, "#REQUIRED");
        DTDAttribute linkAttributeFollowLatest = new DTDAttribute("FOLLOW_LATEST",
                DTDAttribute.ENUMERATION, "", "N", enumList);
        DTDAttribute linkAttributeSeqNum = new DTDAttribute("SEQ_NUM", DTDAttribute.CDATA,
                "#IMPLIED");
        DTDAttribute linkAttributeStatus = new DTDAttribute("STATUS", DTDAttribute.CDATA,
                "#IMPLIED");
        DTDAttribute linkAttributeStatusDt = new DTDAttribute("STATUS_DT", DTDAttribute.CDATA,
                "#IMPLIED");
        link.addAttribute(linkAttributeSource);
        link.addAttribute(linkAttributeLinkType);
        link.addAttribute(linkAttributeDestination);
        link.addAttribute(linkAttributeFollowLatest);
        link.addAttribute(linkAttributeSeqNum);
        link.addAttribute(linkAttributeStatus);
        link.addAttribute(linkAttributeStatusDt);

        //Add to dtd
        _dtd.addDTDElement(object);
        _dtd.addDTDElement(link);
    }

    /**
     * Adds one NOTATION per MIME type, named with the MIME type name; a null array adds none.
     */
    private void addMimeTypeInfo(MimeTypes mimeTypesData)
    {
        MimeType mimeTypes[] = mimeTypesData.getMimeTypes();
        if (mimeTypes != null)
        {
            for (int i = 0; i < mimeTypes.length; i++)
            {
                _dtd.addDTDNotation(new DTDNotation(mimeTypes[i].getMimeTypeName()));
            }
        }
    }

    private void addEldanexNotations()
    {
        _dtd.addDTDNotation(new DTDNotation("teams_query"));
        _dtd.addDTDNotation(new DTDNotation("unspecified"));

    }

}
