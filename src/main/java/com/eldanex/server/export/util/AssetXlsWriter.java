/*
 * Builds an Excel workbook of asset metadata for an export: one bold header row, then one row per
 * exported asset. writeSpreadSheet runs three steps in a fixed order: populateSpreadSheetHeader
 * loads the user's preferred fields and fixes the column order,
 * populateSpreadsheetMetadataFromAssets appends one string per asset to each column, and
 * generateSpreadSheet copies those strings into rows and writes the file. The shared state is
 * metadataColumn, an insertion-ordered map from field or table id to a one-entry map of header
 * text to column values, so column position follows key order and data row n reads index n-1 of
 * every list. The preference set loaded in the first pass is cached for the second, and both are
 * cleared after the workbook is disposed and closed.
 */
package com.eldanex.server.export.util;

import com.eldanex.asset.Asset;
import com.eldanex.asset.metadata.AssetMetadataRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.legacy.ExportConstants;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataTableEntity;
import com.eldanex.server.user.preference.task.RetrieveUserPreferenceDataTask;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * One instance carries its workbook, sheet, column map and preference set through the three passes
 * of a writeSpreadSheet call; the workbook and sheet are created once, in the constructor.
 */
public final class AssetXlsWriter
{

    private static final Log log = LogFactory.getLog(AssetXlsWriter.class);

    private static final String SHEET_NAME = "Sheet1";
    /**
     * A single space, not an empty string, used as the placeholder when an asset has no value for
     * a column; it still adds one entry to that column's list, which keeps every list as long as
     * the number of assets processed.
     */
    private static final String EMPTY_STRING = " ";

    /**
     * Number of rows left in memory each time generateSpreadSheet flushes the sheet; older rows
     * are written to the workbook's temporary file.
     */
    private static final int ROW_WINDOW = 100;
    /**
     * Default width of every column, in characters, set on the sheet in the constructor.
     */
    private static final int COLUMN_WIDTH = 35;

    /**
     * Kept by this writer alone. It is filled on the first load and returned unchanged while
     * it is non-empty, so the header pass and the data pass see the same preference set.
     * generateSpreadSheet clears it, which makes the next export reload its preferences.
     */
    private final Set<UserPreferenceData> metadataFieldIdList = new LinkedHashSet<UserPreferenceData>();

    /**
     * Key order is column order, because the map is a LinkedHashMap. Each value is expected to
     * hold exactly one entry, header text to values, since readers take keySet().iterator().next()
     * as the header. Lookups through getColumnDataById build a fresh TeamsIdentifier from a
     * string, so they rely on identifiers built from the same string matching as keys.
     */
    private final Map<TeamsIdentifier, Map<String, List<String>>> metadataColumn;
    /**
     * A row window of -1 turns off automatic flushing in SXSSF, so rows stay in memory until
     * flushRows is called; generateSpreadSheet calls it every 100 rows.
     */
    private final Workbook workbook = new SXSSFWorkbook(-1);
    private final Sheet sheet;

    /**
     * Constructor
     */
    public AssetXlsWriter()
    {
        ((SXSSFWorkbook) workbook).setCompressTempFiles(true);
        // The only sheet of the workbook; the header row and all data rows are created on it.
        sheet = workbook.createSheet(SHEET_NAME);
        sheet.setDefaultColumnWidth(COLUMN_WIDTH);
        metadataColumn = new LinkedHashMap<>();
    }

    /**
     * Write spreadsheet
     * 
     * @param exportRequest
     * @param exportAssetList
     * @param xlsFile
     * @param outputMode
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    public void writeSpreadSheet(ExportRequest exportRequest, List<ExportAsset> exportAssetList,
                                 File xlsFile, ExportConstants.EXPORT_OUTPUT_MODE outputMode, TaskRequest request,
                                 SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>writeSpreadSheet");

        // The header pass must run first: it loads the preferences and registers every column, and
        // the data pass then looks up each column by id and appends to the list it finds there.
        try
        {
            // Generate spreadsheet header
            populateSpreadSheetHeader(exportRequest, exportAssetList, request, session);

            // Generate spreadsheet data
            populateSpreadsheetMetadataFromAssets(exportRequest, exportAssetList, request, session);
        }
        catch (BaseTeamsException | RuntimeException e)
        {
            // generateSpreadSheet, which disposes of the workbook's temp file, does not run
            ((SXSSFWorkbook) workbook).dispose();
            // Rethrown with its original type; metadataColumn and the cached preference set keep
            // what was added so far, because only generateSpreadSheet clears them.
            throw e;
        }

        // Write the workbook into a file
        generateSpreadSheet(xlsFile, exportAssetList);

        log.trace("<<writeSpreadSheet");
    }

    /**
     * Load preferred metadata fields from DB.
     * 
     * @param exportRequest
     * @param taskRequest
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    private Set<UserPreferenceData> loadPreferredMetadataFieldIdList(
                                                                            ExportRequest exportRequest,
                                                                            TaskRequest taskRequest,
                                                                            SecuritySession session)
                                                                                                     throws BaseTeamsException
    {

        log.trace(">>loadPreferredMetadataFieldIdList");

        // Cache hit: the same set object is returned, so the data pass iterates exactly the
        // entries the header pass used. An empty set counts as not loaded, so a preference that
        // yields no fields is fetched again on the second call.
        if (metadataFieldIdList != null && !metadataFieldIdList.isEmpty())
        {
            return metadataFieldIdList;
        }

        // Each link of the chain may be absent; any null along it leaves preferenceId null and
        // ends the export with the exception below.
        AssetDataLoadRequest request = exportRequest.getAssetDataLoadRequest();
        AssetMetadataRequest mdRequest = request != null ? request.getMetadataRequest() : null;
        TeamsIdentifier preferenceId = mdRequest != null ? mdRequest.getPreferenceId() : null;

        if (preferenceId == null)
        {
            log.error("Preference id is not available.");
            throw new BaseTeamsException("EXPORT FAILED", "Preference id is not available.");
        }
        UserIdentifier userId = session.getUserId();
        // The task takes a list of preference ids, so the single id is wrapped in a one-element
        // list.
        List<TeamsIdentifier> preferenceIdList = Arrays.asList(preferenceId);

        // Executing the task RetrieveUserPreferenceDataTask
        RetrieveUserPreferenceDataTask task = new RetrieveUserPreferenceDataTask(userId,
                                                                                 preferenceIdList);

        TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>> result = task.execute(taskRequest,
                                                                                         session);

        // A failed task stops the export; the message carries the preference id so the failing
        // preference can be identified.
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("Unable to generate spreadsheet",
                                         "Unable to load metadata based on preference : "
                                                 + preferenceId.asString());
        }

        // The result is keyed by preference id; only the entry for the requested id is read.
        Map<TeamsIdentifier, List<UserPreferenceData>> userPreferenceData = result.getResultObject();

        // Load all the preferred metadata fields
        List<UserPreferenceData> userPreferenceList = userPreferenceData.get(preferenceId);
        // Top-level entries act as groups; only their sub-preferences carry field ids, so entries
        // that are null or have no sub-preference list are skipped.
        for (UserPreferenceData preferenceData : userPreferenceList)
        {
            if (preferenceData == null)
            {
                continue;
            }

            List<UserPreferenceData> subPrefList = preferenceData.getSubPreferences();
            if (subPrefList == null)
            {
                continue;
            }
            for (UserPreferenceData subPref : subPrefList)
            {
                if (subPref != null && subPref.getValues() != null)
                {
                    for (String fieldId : subPref.getValues())
                    {
                        // A sub-preference is kept when at least one of its values is not one of
                        // these six ids. The whole sub-preference is added, so its value list may
                        // still contain excluded ids. Example: values ["ELDANEX.FIELD.ASSET NAME",
                        // "X"] are kept because of "X"; ["ELDANEX.FIELD.ASSET NAME"] alone is not.
                        if (!StringUtils.equals("ELDANEX.FIELD.CONTENT TYPE", fieldId)
                            && !StringUtils.equals("ELDANEX.FIELD.ASSET NAME", fieldId)
                            && !StringUtils.equals("ELDANEX.FIELD.CONTENT STATUS", fieldId)
                            && !StringUtils.equals("ELDANEX.FIELD.PARTICIPANT.FIRST NAME", fieldId)
                            && !StringUtils.equals("ELDANEX.FIELD.PARTICIPANT.LAST NAME", fieldId)
                            && !StringUtils.equals("ELDANEX.FIELD.PARTICIPANT.TEAMS USER ID", fieldId))
                        {
                            // Runs once per qualifying value, so one sub-preference may be added
                            // several times; the set stores the same object once and keeps the
                            // order of its first insertion.
                            metadataFieldIdList.add(subPref);
                        }
                    }
                }
            }
        }
        log.trace("<<loadPreferredMetadataFieldIdList");
        return metadataFieldIdList;
    }

    /**
     * Method to create 3 header columns in metadata column
     */
    private void setStaticColumns()
    {
        log.trace(">>setStaticColumns");
        TeamsIdentifier type = new TeamsIdentifier("ELDANEX.FIELD.CONTENT TYPE");
        TeamsIdentifier name = new TeamsIdentifier("ELDANEX.FIELD.ASSET NAME");
        TeamsIdentifier status = new TeamsIdentifier("ELDANEX.FIELD.CONTENT STATUS");
        // metadataColumn is empty here on a new writer or after generateSpreadSheet cleared it, so
        // these three become columns 0, 1 and 2; later puts for the same ids do not move them.
        metadataColumn.put(type, new HashMap<String, List<String>>());
        metadataColumn.put(name, new HashMap<String, List<String>>());
        metadataColumn.put(status, new HashMap<String, List<String>>());
        Map<String, List<String>> typeMap = metadataColumn.get(type);
        Map<String, List<String>> nameMap = metadataColumn.get(name);
        Map<String, List<String>> statusMap = metadataColumn.get(status);
        // The map keys are the header texts; the lists receive one value per asset in the data
        // pass.
        typeMap.put("Type", new ArrayList<String>());
        nameMap.put("Name", new ArrayList<String>());
        statusMap.put("Status", new ArrayList<String>());
        log.trace("<<setStaticColumns");
    }

    /**
     * @param asset
     * @param session
     * @return
     */
    private String getContentStatus(Asset asset, SecuritySession session)
    {
        // Joins the set flags in a fixed order with commas. Example: checked out and expired gives
        // "CHECKED OUT,EXPIRED"; no flags gives an empty string, not the single-space placeholder.
        StringBuilder status = new StringBuilder();
        if (asset.isCheckedOut())
        {
            status.append("CHECKED OUT").append(",");
        }
        if (asset.isLocked())
        {
            status.append("LOCKED").append(",");
        }
        if (asset.isExpired())
        {
            status.append("EXPIRED").append(",");
        }
        if (asset.isSubscribedTo())
        {
            status.append("SUBSCRIBED").append(",");
        }
        if (status.length() > 0)
        {
            // Every flag appends a trailing comma, so the last character is always a comma when
            // anything was appended.
            status.deleteCharAt(status.length() - 1);
        }
        return status.toString();
    }

    /**
     * Method to get the column data using its TeamsIdentifier
     * 
     * @param id
     * @return
     */
    private Map<String, List<String>> getColumnDataById(String id)
    {
        // Returns null when no column was registered for the id in the header pass.
        TeamsIdentifier teamsIdentifier = new TeamsIdentifier(id);
        return metadataColumn.get(teamsIdentifier);
    }

    /**
     * @param id
     * @param name
     * @param metadataField
     */
    private void populateFromScalarField(TeamsIdentifier id, String name,
                                         MetadataField metadataField)
    {
        log.trace(">>populateFromScalarField");
        // The column is found by id, then its list by name; name comes from the asset's metadata
        // element, so it must equal the header text the header pass took from the stored field
        // entity, or no list is found.
        Map<String, List<String>> columnData = getColumnDataById(id.asString());
        List<String> dataList = columnData.get(name);
        MetadataValue metadataValue = metadataField.getValue();

        // Stays the single-space placeholder when the field carries no value at all.
        String data = EMPTY_STRING;
        if (metadataValue != null)
        {
            if (metadataValue.isDomainValue())
            {
                DomainValue domainValue = (DomainValue) metadataValue.getValue();
                data = domainValue.getDisplayValue() != null ? domainValue.getDisplayValue()
                          : EMPTY_STRING;
            }
            else if (metadataValue.isCascadingDomainValue())
            {
                CascadingDomainValue cascadingDomainValue = (CascadingDomainValue) metadataValue.getValue();
                Map<Integer, DomainValue> valueMap = cascadingDomainValue.getElementValues();
                StringBuilder displayList = new StringBuilder();
                // Joins the display value of each level with commas in the key order of the
                // returned map. Example: levels 1 to "Europe" and 2 to "France" give
                // "Europe,France"; a level without display value contributes a single space.
                for (Integer i : valueMap.keySet())
                {
                    DomainValue domainValue = valueMap.get(i);
                    String tempData = domainValue.getDisplayValue() != null
                                      ? domainValue.getDisplayValue() : EMPTY_STRING;
                    displayList.append(tempData);
                    displayList.append(",");
                }

                // Removes the comma left after the last level; an empty level map leaves an empty
                // string.
                if (displayList.length() > 0
                    && displayList.lastIndexOf(",") == displayList.length() - 1)
                {
                    displayList.deleteCharAt(displayList.length() - 1);
                }

                data = displayList.toString();
            }
            else
            {
                data = metadataValue.getStringValue() != null ? metadataValue.getStringValue()
                          : EMPTY_STRING;
            }
        }

        // Exactly one entry per call, so the list index stays equal to the asset's position.
        dataList.add(data);
        log.trace("<<populateFromScalarField");
    }

    /**
     * Populate data from metadata table.
     * 
     * @param metadataTable
     * @param metadataCollection
     * @return true if the collection holds fields of the table
     */
    private boolean populateFromMetadataTable(MetadataTable metadataTable,
                                              MetadataCollection metadataCollection)
    {

        log.trace(">>populateFromMetadataTable");

        boolean hasPopulatedData = false;

        TeamsIdentifier tableId = metadataTable.getId();
        MetadataTableField[] metadataTableFieldArr = metadataTable.getTableFields();
        String name = metadataTable.getName();

        List<MetadataElement> allMetadataElementList = metadataCollection.getMetadataElementList();
        List<MetadataElement> filteredElementList = new ArrayList<>();
        // Collects the asset's tabular elements whose id equals one of the table's field ids; each
        // element is added once for every matching table field id.
        for (MetadataElement mElm : allMetadataElementList)
        {
            TeamsIdentifier elmId = mElm.getId();
            if (mElm.isTabular())
            {
                for (MetadataTableField mtf : metadataTableFieldArr)
                {
                    MetadataTableField currMTF = (MetadataTableField) mElm;
                    if (StringUtils.equals(elmId.asString(), mtf.getId().asString()))
                    {
                        filteredElementList.add(currMTF);
                    }
                }
            }
        }

        // No field of this table on the asset: nothing is appended here, and the caller adds the
        // placeholder so the column stays aligned.
        if (filteredElementList.size() == 0)
        {
            return false;
        }
        else
        {
            hasPopulatedData = true;
        }

        // Flattens the values of all matched fields into one list, in the asset's element order
        // and then each field's value order, so the whole table lands in one cell.
        List<MetadataValue> metadataValueList = new ArrayList<>(filteredElementList.size());
        for (MetadataElement mtf : filteredElementList)
        {
            MetadataTableField metadataTableField = (MetadataTableField) mtf;
            metadataValueList.addAll(Arrays.asList(metadataTableField.getValues()));
        }

        StringBuilder dataList = new StringBuilder();
        if (metadataValueList != null && metadataValueList.size() > 0)
        {
            for (MetadataValue metadataValue : metadataValueList)
            {
                if (metadataValue == null)
                {
                    dataList.append(EMPTY_STRING);
                }
                else if (metadataValue.isDomainValue())
                {
                    DomainValue domainValue = (DomainValue) metadataValue.getValue();
                    String val = domainValue.getDisplayValue();
                    if (val != null)
                    {
                        dataList.append(val);
                    }
                    else
                    {
                        dataList.append(EMPTY_STRING);
                    }
                    dataList.append(",");
                }
                else if (metadataValue.isCascadingDomainValue())
                {
                    CascadingDomainValue cascadingDomainValue = (CascadingDomainValue) metadataValue.getValue();
                    Map<Integer, DomainValue> valueMap = cascadingDomainValue.getElementValues();
                    StringBuilder displayList = new StringBuilder();
                    for (Integer i : valueMap.keySet())
                    {
                        DomainValue domainValue = valueMap.get(i);
                        String tempData = domainValue.getDisplayValue() != null
                                          ? domainValue.getDisplayValue() : EMPTY_STRING;
                        displayList.append(tempData);
                        displayList.append(",");
                    }
                    if (displayList.length() > 0)
                    {
                        displayList.deleteCharAt(displayList.length() - 1);
                    }
                    dataList.append(displayList);
                    dataList.append(",");
                }
                else
                {
                    String val = metadataValue.getStringValue();
                    if (val != null)
                    {
                        dataList.append(val);
                    }
                    else
                    {
                        dataList.append(EMPTY_STRING);
                    }
                    dataList.append(",");
                }
            }

            // Removes the final separator left by the last value.
            if (dataList.length() > 0
                && dataList.lastIndexOf(",") == dataList.length() - 1)
            {
                dataList.deleteCharAt(dataList.length() - 1);
            }
        }

        // The table's single cell is stored under the table id and table name; the name must match
        // the header text from the stored table entity.
        Map<String, List<String>> columnMap = getColumnDataById(tableId.asString());
        List<String> dataStringList = columnMap.get(name);
        dataStringList.add(dataList.toString());

        log.trace("<<populateFromMetadataTable");
        // True here, because the method returned early when no field matched.
        return hasPopulatedData;
    }

    /**
     * Populate data from cell tablular field.
     * 
     * @param id
     * @param name
     * @param metadataTableField
     */
    private void populateFromTabularField(TeamsIdentifier id, String name,
                                          MetadataTableField metadataTableField)
    {

        log.trace(">>populateFromTabularField");
        Map<String, List<String>> columnData = getColumnDataById(id.asString());
        List<String> dataList = columnData.get(name);
        // The list is raw; each element is cast to MetadataValue.
        List valueList = metadataTableField.getListOfValues();
        StringBuilder data = new StringBuilder();
        // A null or empty value list appends an empty string, not the single-space placeholder
        // used when the element is absent.
        if (valueList != null && !valueList.isEmpty())
        {
            for (Object valueObj : valueList)
            {

                MetadataValue value = (MetadataValue) valueObj;
                // Domain values contribute their display value, or a space when it is null, each
                // followed by a comma.
                if (value.isDomainValue())
                {
                    DomainValue domainValue = (DomainValue) value.getValue();
                    String val = domainValue.getDisplayValue();
                    if (val != null)
                    {
                        data.append(val);
                    }
                    else
                    {
                        data.append(EMPTY_STRING);
                    }
                    data.append(",");
                }
                else if (value.isCascadingDomainValue())
                {
                    CascadingDomainValue cascadingDomainValue = (CascadingDomainValue) value.getValue();
                    Map<Integer, DomainValue> valueMap = cascadingDomainValue.getElementValues();
                    StringBuilder displayList = new StringBuilder();
                    for (Integer i : valueMap.keySet())
                    {
                        DomainValue domainValue = valueMap.get(i);
                        String tempData = domainValue.getDisplayValue() != null
                                          ? domainValue.getDisplayValue() : EMPTY_STRING;
                        displayList.append(tempData);
                        displayList.append(",");
                    }
                    if (displayList.length() > 0
                        && displayList.lastIndexOf(",") == displayList.length() - 1)
                    {
                        displayList.deleteCharAt(displayList.length() - 1);
                    }

                    data.append(displayList);
                    data.append(",");
                }
                else
                {
                    String val = value.getStringValue();
                    if (val != null)
                    {
                        data.append(val);
                    }
                    else
                    {
                        data.append(EMPTY_STRING);
                    }
                    data.append(",");
                }
            }
            // Drops the comma left after the last value. Example: string values "a" and "b" give
            // "a,b".
            if (data.length() > 0
                && data.lastIndexOf(",") == data.length() - 1)
            {
                data.deleteCharAt(data.length() - 1);
            }
        }
        // One entry per call, matching the placeholder entries other branches add.
        dataList.add(data.toString());
        log.trace("<<populateFromTabularField");
    }

    /**
     * 
     * @param exportRequest
     * @param exportAssetList
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    private void populateSpreadSheetHeader(ExportRequest exportRequest,
                                           List<ExportAsset> exportAssetList,
                                           TaskRequest request, SecuritySession session)
                                                                                        throws BaseTeamsException
    {
        log.trace(">>populateSpreadSheetHeader");

        // Load all the preferred metadata fields
        Set<UserPreferenceData> preferredMetadataFieldSet = loadPreferredMetadataFieldIdList(exportRequest,
                                                                                             request,
                                                                                             session);

        // Create default columns (header name) for a spreadsheet
        setStaticColumns();

        for (UserPreferenceData prefData : preferredMetadataFieldSet)
        {
            // The entry's type decides whether its values are field ids or table ids and therefore
            // where the header text comes from.
            String type = prefData.getType();
            List<String> ids = prefData.getValues();

            for (String id : ids)
            {
                TeamsIdentifier teamsIdentifier = new TeamsIdentifier(id);

                String fieldName = null;
                if ("FIELD".equals(type)
                    || "TABLEFIELD".equals(type))
                {
                    // Preference ids (teamsIdentifier) are field ids
                    TeamsIdentifier[] fieldIds = new TeamsIdentifier[1];
                    fieldIds[0] = teamsIdentifier;
                    // Looked up with a one-element array; the first returned entity supplies the
                    // field's name as header text.
                    MetadataFieldEntity[] mfe = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(request.getStorageContext(),
                                                                                                                 fieldIds);
                    MetadataElement metadataElement = mfe[0].getMetadataField();
                    fieldName = metadataElement.getName();

                }
                else if ("TABLE".equals(type))
                {
                    // Preference ids (teamsIdentifier) are metadata table ids
                    MetadataTableEntity mte = MetadataEntityStorageManager.getInstance().retrieveMetadataTableEntityById(request.getStorageContext(),
                                                                                                                         teamsIdentifier);
                    MetadataTable metadataTable = mte.getTable();
                    fieldName = metadataTable.getName();
                }

                // Types other than FIELD, TABLEFIELD and TABLE leave fieldName null and get no
                // column. An id already present, such as one of the three built-in ids listed
                // inside a kept sub-preference, keeps its first column and header.
                if (!metadataColumn.containsKey(teamsIdentifier) && fieldName != null)
                {
                    metadataColumn.put(teamsIdentifier, new HashMap<String, List<String>>());
                    Map<String, List<String>> metaMap = metadataColumn.get(teamsIdentifier);
                    // Columns are keyed by id, so two ids with the same name still get separate
                    // columns with the same header text.
                    metaMap.put(fieldName, new ArrayList<String>());
                }
            }
        }

        // Write data in spreadsheet
        Font headerFont = getFont(true, (short) 11, IndexedColors.BLACK.getIndex());
        CellStyle headerCellStyle = getCellStyle(headerFont);

        // Row 0 holds the headers, which is why generateSpreadSheet starts data at row 1.
        Row headerRow = sheet.createRow(0);
        int colPos = 0;
        // Walks the columns in insertion order; generateSpreadSheet uses the same order, so data
        // cells line up under their headers.
        for (TeamsIdentifier id : metadataColumn.keySet())
        {
            Map<String, List<String>> columnData = metadataColumn.get(id);
            String headerName = columnData.keySet().iterator().next();
            Cell cell = headerRow.createCell(colPos);
            cell.setCellValue(headerName);
            cell.setCellStyle(headerCellStyle);
            colPos++;
        }
        log.trace("<<populateSpreadSheetHeader");
    }

    /**
     * To populate the individual metadata column data from assets
     *
     * @param exportRequest
     * @param exportAssetList
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    private void populateSpreadsheetMetadataFromAssets(ExportRequest exportRequest,
                                                       List<ExportAsset> exportAssetList,
                                                       TaskRequest request, SecuritySession session)
                                                                                                    throws BaseTeamsException
    {
        log.trace(">>populateSpreadsheetMetadataFromAssets");

        // Returns the set cached by the header pass, so both passes see the same entries in the
        // same order.
        Set<UserPreferenceData> preferredMetadataFieldSet = loadPreferredMetadataFieldIdList(exportRequest,
                                                                                             request,
                                                                                             session);

        // Every column must receive exactly one value per asset, either real data or a
        // placeholder, because generateSpreadSheet reads the value for asset n at index n-1.
        for (ExportAsset exportAsset : exportAssetList)
        {
            Asset asset = exportAsset.getAsset();
            MetadataCollection metadataCollection = asset.getMetadata();

            // Only the default fields and the fields in the preference are fetched

            Map<String, List<String>> typeMap = getColumnDataById("ELDANEX.FIELD.CONTENT TYPE");
            Map<String, List<String>> nameMap = getColumnDataById("ELDANEX.FIELD.ASSET NAME");
            Map<String, List<String>> statusMap = getColumnDataById("ELDANEX.FIELD.CONTENT STATUS");

            List<String> typeData = typeMap.get("Type");
            List<String> nameData = nameMap.get("Name");
            List<String> statusData = statusMap.get("Status");
            // A null name is stored as null, and generateSpreadSheet writes it as an empty cell.
            nameData.add(asset.getName());

            // "BITMAP", in any letter case, is shown as "Image"; every other content type is
            // written as returned.
            String contentType = "BITMAP".equalsIgnoreCase(asset.getContentType())
                                 ? "Image"
                                 : asset.getContentType();
            typeData.add(contentType);
            String contentStatus = getContentStatus(asset, session);
            statusData.add(contentStatus);

            // Rebuilt for each asset and seeded with the three built-in ids, whose columns were
            // already filled above. It makes each id append at most once per asset even when
            // several preference entries list it.
            List<String> processedPreferredFieldIds = new ArrayList<String>()
            {
                {
                    add("ELDANEX.FIELD.CONTENT TYPE");
                    add("ELDANEX.FIELD.ASSET NAME");
                    add("ELDANEX.FIELD.CONTENT STATUS");
                }
            };

            for (UserPreferenceData prefData : preferredMetadataFieldSet)
            {
                String type = prefData.getType();
                List<String> preferredFieldIds = prefData.getValues();

                for (String preferredFieldId : preferredFieldIds)
                {
                    if (!processedPreferredFieldIds.contains(preferredFieldId))
                    {
                        processedPreferredFieldIds.add(preferredFieldId);
                        TeamsIdentifier id = new TeamsIdentifier(preferredFieldId);

                        // An asset without metadata gets the placeholder in every preferred column
                        // it reaches.
                        if (metadataCollection == null)
                        {
                            Map<String, List<String>> columnData = getColumnDataById(id.asString());
                            String key = columnData.keySet().iterator().next();
                            List<String> dataList = columnData.get(key);
                            dataList.add(EMPTY_STRING);
                        }
                        else
                        {
                            if ("TABLE".equals(type))
                            {
                                // The table definition is fetched again for each asset and each
                                // table id.
                                MetadataTableEntity metadataTableEntity = MetadataEntityStorageManager.getInstance().retrieveMetadataTableEntityById(request.getStorageContext(),
                                                                                                                                                     id);
                                MetadataTable metadataTable = metadataTableEntity.getTable();

                                // Table related fields/columns
                                boolean hasDataBeenPopulated = populateFromMetadataTable(metadataTable,
                                                                                         metadataCollection);

                                if (!hasDataBeenPopulated)
                                {
                                    Map<String, List<String>> columnData = getColumnDataById(id.asString());
                                    String key = columnData.keySet().iterator().next();
                                    List<String> dataList = columnData.get(key);
                                    dataList.add(EMPTY_STRING);
                                }
                            }
                            else if ("FIELD".equals(type)
                                     || "TABLEFIELD".equals(type))
                            {
                                MetadataElement metadataElement = metadataCollection.findElementById(id);
                                // Element not present: the column gets a blank value
                                if (metadataElement == null)
                                {
                                    Map<String, List<String>> columnData = getColumnDataById(id.asString());
                                    String key = columnData.keySet().iterator().next();
                                    List<String> dataList = columnData.get(key);
                                    dataList.add(EMPTY_STRING);
                                    continue;
                                }

                                // The element's own name selects the list inside the column, so it
                                // has to equal the header text stored by the header pass.
                                String name = metadataElement.getName();
                                if (metadataElement.isTabular())
                                {
                                    MetadataTableField metadataTableField = (MetadataTableField) metadataElement;
                                    populateFromTabularField(id, name, metadataTableField);
                                }
                                else if (metadataElement.isField())
                                {
                                    MetadataField metadataField = (MetadataField) metadataElement;
                                    populateFromScalarField(id, name, metadataField);
                                }
                            }
                        }
                    }
                }
            }
        }
        log.trace("<<populateSpreadsheetMetadataFromAssets");
    }

    /**
     * The metadata(data) that is gathered from the assets are written into the created
     * spread sheet (workbook)
     *
     * @param xlsFile
     * @param exportAssetList
     * @throws BaseTeamsException
     */
    private void generateSpreadSheet(File xlsFile, List<ExportAsset> exportAssetList)
                                                                                     throws BaseTeamsException
    {
        log.trace(">>generateSpreadSheet");

        // Write data in spreadsheet
        Font cellfont = getFont(false, (short) 10, IndexedColors.BLACK.getIndex());
        CellStyle metadataCellStyle = getCellStyle(cellfont);

        // Data rows start at 1 below the header; row rowPos takes index rowPos-1 from each column
        // list.
        int rowPos = 1;
        int colPos = 0;
        // The row count comes from the asset list, not from the column lists.
        int noOfAssets = exportAssetList.size();

        // try-with-resources closes the file stream before the catch and finally blocks run, so
        // the workbook is disposed and closed only after the stream is closed.
        try (OutputStream out = new FileOutputStream(xlsFile))
        {
            while (rowPos <= noOfAssets)
            {

                Row dataRow = sheet.createRow(rowPos);
                colPos = 0;
                // Same key order as the header row, so colPos matches the header column.
                for (TeamsIdentifier id : metadataColumn.keySet())
                {
                    Cell cell = dataRow.createCell(colPos);
                    cell.setCellStyle(metadataCellStyle);

                    Map<String, List<String>> columnData = getColumnDataById(id.asString());
                    String key = columnData.keySet().iterator().next();
                    List<String> dataList = columnData.get(key);
                    String data = "";
                    // An empty list gives an empty cell; otherwise the entry at rowPos-1 is used,
                    // and a null entry also gives an empty cell. Example: the third asset is row 3
                    // and reads index 2.
                    if (!dataList.isEmpty())
                    {
                        data = dataList.get(rowPos - 1) != null ? dataList.get(rowPos - 1) : "";
                    }
                    cell.setCellValue(data);
                    colPos++;
                }
                // With automatic flushing off, this keeps memory bounded. Example: at row 100 the
                // header row is flushed and rows 1 to 100 stay; at row 200 rows 1 to 100 are
                // flushed and rows 101 to 200 stay.
                if (rowPos % 100 == 0)
                {
                    ((SXSSFSheet) sheet).flushRows(ROW_WINDOW);
                }
                rowPos++;
            }
            // Writes the flushed rows from the temporary file together with the rows still in
            // memory.
            workbook.write(out);
            log.debug("Metadata has been successfully written in the spreadsheet");

        }
        catch (IOException ie)
        {
            log.error("Unable to generate spreadsheet file.");
            // The IOException is wrapped with its cause so callers only handle BaseTeamsException.
            throw new BaseTeamsException("message.error.transformer.failed",
                                         "Unable to generate spreadsheet file: " + ie, ie);
        }
        finally
        {
            try
            {
                ((SXSSFWorkbook) workbook).dispose();
                workbook.close();
                // Clearing the columns and the preference set leaves this writer empty; a
                // later export starts from freshly loaded preferences.
                metadataColumn.clear();
                metadataFieldIdList.clear(); // Clearing the cache to refresh the
                                             // map each time
            }
            catch (IOException iex)
            {
                log.error("Unable to close workbook.");
                // An exception thrown here replaces any exception from the try block, and the two
                // clears above it do not run.
                throw new BaseTeamsException("message.error.transformer.failed",
                                             "Unable to generate spreadsheet file: " + iex, iex);
            }
        }
        log.trace("<<generateSpreadSheet");
    }

    /**
     * Create font based on the specific requirements.
     *
     * @param isBold
     * @param fontSize
     * @param color
     * @return
     */
    private Font getFont(boolean isBold, short fontSize, short color)
    {
        log.trace(">>getFont");
        // Creates a new font in the workbook on each call rather than reusing one.
        Font font = workbook.createFont();
        font.setBold(isBold);
        font.setFontHeightInPoints(fontSize);
        font.setColor(color);
        log.trace("<<getFont");
        return font;
    }

    private CellStyle getCellStyle(Font font)
    {
        log.trace(">>getCellStyle");
        // Each call adds a new style to the workbook; one is made for the header and one for data
        // cells in each export.
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setFont(font);
        // Lets long comma-joined values wrap onto several lines within the fixed column width.
        cellStyle.setWrapText(true);
        log.trace("<<getCellStyle");
        return cellStyle;
    }
}
