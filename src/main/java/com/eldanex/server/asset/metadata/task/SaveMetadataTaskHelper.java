package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataLocale;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.MultilingualMetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.entity.AssetMetadataFieldLock;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.MetadataFieldsDataMap;
import com.eldanex.server.metadata.admin.task.RetrieveLocaleListTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataTableEntity;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveMetadataTaskHelper {

    private static final Log log =
        LogFactory.getLog(SaveMetadataTaskHelper.class);
    
    /**
     * The commonly used value to represent a null value from the UI.
     */
    public static final String NULL_TEXT = " --- ";
    public static final String EMPTY_TEXT = "";
    /**
     * Captured once, when the class loads. SimpleDateFormat puts its default two-digit-year start
     * 80 years before the moment the format is created, so this cutoff stays fixed for the life of
     * the class, not for each call.
     */
    private static final Date TWO_DIGIT_START_YEAR = new SimpleDateFormat().get2DigitYearStart();
    
    private AssetEntity[] _assets;
    private MetadataCollection _metadataCollection;
    private SecuritySession _session;
    private TaskRequest _request;
    private boolean _applyImportValidationRules;
    private boolean _isForRenameContainer = false;
    private List<TeamsIdentifier> requiredMetadataFields;
    
    public SaveMetadataTaskHelper(boolean useImportRules, boolean isForRenameContainer) {
        _applyImportValidationRules = useImportRules;
        _isForRenameContainer = isForRenameContainer;
    }
    
    /**
     * @param useImportRules whether or not to use import validation rules
     */
    public SaveMetadataTaskHelper(boolean useImportRules) {
        _applyImportValidationRules = useImportRules;
    }
    
    /**
     * The ids follow the order of the collection's fields, and the storage manager lookup uses
     * this order.
     */
    private TeamsIdentifier[] getMetadataFieldIds() {
        MetadataField[] fields =
            _metadataCollection.getAllMetadataFields();
        TeamsIdentifier[] ret = new TeamsIdentifier[fields.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = fields[i].getId();
        }
        return ret;
    }
    
    /**
     * This method performs all of the following:
     * <ul>
     * <li>Checking that one or more assets are not locked.</li>
     * <li>Validating that the data is correct.</li>
     * <li>Validating that external datasource metadata is not present.</li>
     * <li>Preparing field values by using data conversion if necessary.</li>
     * </ul>
     * 
     * 
     * @param assets the assets to save metadata on
     * @param metadataCollection the metadata to evaluate
     * @param request the task request
     * @param session the security session
     * @throws BaseTeamsException if one or more assets are not locked to the
     * user, if the values are not valid, or if external datasource metadata is
     * specified.
     * @return the MetadataDataMap object containing the scalar and table fields
     * collated together for evaluation
     */
    public MetadataFieldsDataMap validateMetadataAndPrepareForSave(
        AssetEntity[] assets,
        MetadataCollection metadataCollection,    
        TaskRequest request,
        SecuritySession session)
        throws BaseTeamsException {
        log.trace(">>validateMetadataAndPrepareForSave()");
        _assets = assets;
        _metadataCollection = metadataCollection;
        _session = session;
        _request = request;
        
        
        if (log.isDebugEnabled()) {
            log.debug("Saving metadata " +_metadataCollection );
        }
        
        // Verify that none of the fields we are going to edit are locked
        MetadataField[] metadataFields = metadataCollection.getAllMetadataFields();
        TeamsIdentifier[] metadataFieldIds = new TeamsIdentifier[metadataFields.length];
        for (int i = 0; i < metadataFields.length; i++) {
        	metadataFieldIds[i] = metadataFields[i].getId();
        }
        
        RetrieveAssetMetadataFieldLocksTask task = new RetrieveAssetMetadataFieldLocksTask(_assets, metadataFieldIds);    
        TaskResult<List<AssetMetadataFieldLock>> result = task.execute(request, session);
        List<AssetMetadataFieldLock> locks = result.getResultObject();
        validateMetadataFieldsNotLocked(locks);
        validateMetadataCollection();
        // Import saves skip the check that the user holds each asset's lock. The field-lock check
        // above still runs.
        if (!_applyImportValidationRules) {
            validateAssetsAreLocked();
        }
        // Retrieve all of the fields after validating the metadata collection
        MetadataFieldEntity[] fieldEntities = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(
            request.getStorageContext(),
            getMetadataFieldIds());
        log.debug("Field entities retrieved.");
        MetadataField[] fields = new MetadataField[fieldEntities.length];
        for (int i = 0; i < fields.length; i++) {
            // The fields are cloned so that the setValue calls below change only these copies and
            // never the field definitions returned by the storage manager.
            fields[i] = MetadataUtils.createCloneForField(fieldEntities[i].getMetadataField());
        }
        MetadataFieldsDataMap fieldMap = new MetadataFieldsDataMap(fields);
        // This must run on the stored definitions, not on the caller's fields, because only the
        // stored entities carry the real table and column names.
        validateNoDuplicateTableColumns(fieldMap);
        
        // The model-required list is built before the field validation step, which reads it.
        if(MetadataUtils.isRequiredFieldsByModelConfigured()){
        	requiredMetadataFields = getRequiredMetadataFieldsByModels();
        }
        
        // Now perform the field validation and setting.
        validateMetadataAndSetFieldValues(fieldMap);
        
        log.trace("<<validateMetadataAndPrepareForSave()");
        
        return fieldMap;
    }
    
    private List<TeamsIdentifier> getRequiredMetadataFieldsByModels(){
    	log.trace(">>getRequiredMetadataFieldsByModels()");
    	List<TeamsIdentifier> requiredMetadataFields = null;
    	
    	if(_assets != null) {
    		// The model is taken from the first asset only, so every asset in the batch is checked
    		// against that model's required fields. An empty array throws
    		// ArrayIndexOutOfBoundsException here.
    		TeamsIdentifier modelId = _assets[0].getAsset().getMetadataModelId();
	    	List<TeamsIdentifier> requiredMetadataFieldsByModel = MetadataUtils.retrieveRequiredMetadataFieldIdsByModel(modelId);
	    	// A null result from the lookup leaves requiredMetadataFields null, so only each
	    	// field's own required flag applies.
	    	if(requiredMetadataFieldsByModel != null){
	    		requiredMetadataFields = new ArrayList<TeamsIdentifier>();
	    		requiredMetadataFields.addAll(requiredMetadataFieldsByModel);
	    	}
    	}
    	log.trace("<<getRequiredMetadataFieldsByModels()");
    	return requiredMetadataFields;
    }
    
    /**
     * @param fieldMap the data map to validate
     * @throws BaseTeamsException if a duplicate table/column is found
     */
    private void validateNoDuplicateTableColumns(MetadataFieldsDataMap fieldMap)
        throws BaseTeamsException {
        log.trace(">>validateNoDuplicateTableColumns()");
        
        ArrayList fieldsList = new ArrayList();
        fieldsList.addAll(fieldMap.getAllScalarFields());
        fieldsList.addAll(fieldMap.getAllTableFields());
        
        int size = fieldsList.size();
        // The capacity equals the field count and the load factor is 1.0, so the set does not
        // rehash for single-language fields. Multilingual fields add a second key each and can
        // trigger one resize.
        HashSet tableColumnSet = new HashSet(size, 1.0f);
        StringBuffer buf = new StringBuffer(65);

        for (int i = 0; i < size; i++) {
            buf.delete(0, buf.length()); // Reset the length
            MetadataField field = (MetadataField)fieldsList.get(i);
            log.trace("Running duplicate mapping checker for the field:" + field.getId().asString());
            // The key has the form "table:column". Table names and column names are used exactly
            // as stored, so a difference in case counts as a different key.
            buf.append(field.getTableName()).append(':').append(field.getColumnName());
            String tableColumn = buf.toString();
            if (tableColumnSet.contains(tableColumn)) {
                log.error("Duplicate mapping found. More than one field is configured to:" + tableColumn);
                throw new BaseTeamsException("ComponentMsg131124" , "Two or more fields contain the same table and column: " + tableColumn);
            }
            tableColumnSet.add(tableColumn);
            
            // A multilingual field also takes its column in the multilingual table, and that pair
            // must not clash with any other field's pair either.
            if (field.isMultilingual()) {
                buf.delete(0, buf.length()); // Reset the length
                buf.append(field.getMultilingualTableName()).append(':').append(field.getColumnName());
                String multilingualTableColumn = buf.toString();
                if (tableColumnSet.contains(multilingualTableColumn)) {
                    throw new BaseTeamsException("ComponentMsg131124" , "Two or more fields contain the same table and column: " + multilingualTableColumn);
                }
                tableColumnSet.add(multilingualTableColumn);
            }
        }

        log.trace("<<validateNoDuplicateTableColumns()");
    }
    
    /**
     * @throws BaseTeamsException any of the following:
     * <ul>
     * <li>External datasource metadata is found.</li>
     * <li>Invalid metadata value is found.</li>
     * </ul>
     */
    private void validateMetadataAndSetFieldValues(MetadataFieldsDataMap fieldMap)
        throws BaseTeamsException {
        
        log.debug(">>validateMetadata()");
                    
        validateThereIsNoExternalDatasourceMetadata(fieldMap);
        validateScalarFieldsAndSetValues(fieldMap);
        validateTableFieldsAndSetValues(fieldMap);
            
        log.debug("<<validateMetadata()");
        
    }
    
    
    /**
     * @param fieldMap populated with complete table and field objects to
     * evaluate
     * @throws BaseTeamsException if one of the MetadataTableField objects
     * specified has an invalid value
     */
    private void validateTableFieldsAndSetValues(MetadataFieldsDataMap fieldMap)
        throws BaseTeamsException {
        
        Set tableSet = fieldMap.getTabularTableNames();
        if (!tableSet.isEmpty()) {
            boolean debug = log.isDebugEnabled();
            Iterator tables = tableSet.iterator();
            while (tables.hasNext()) {
                String tableName = (String)tables.next();
                if (debug) {
                    log.debug("Evaluating table " + tableName);
                }
                validateTableAndSetValues(fieldMap, tableName);
            }
        }
    }
    
    /**
     * @param fieldMap populated with complete table and field objects to
     * evaluate
     * @param tableName the table name of the tabular fields to evaluate
     * @throws BaseTeamsException if one of the MetadataTableField objects
     * specified has an invalid value
     */
    private void validateTableAndSetValues(MetadataFieldsDataMap fieldMap, String tableName)
        throws BaseTeamsException {

        List tableFieldList = fieldMap.getTabularFieldsForTable(tableName);
        
        Iterator tableFieldIterator = tableFieldList.iterator();
        
        // -1 marks "not yet seen". The first field sets the reference row count and save mode, and
        // every later field is compared against it.
        int numRows = -1;
        int saveMode = -1;
        TeamsIdentifier parentTableId = null;
        
        HashSet fieldIdSet = new HashSet(tableFieldList.size());
        
        boolean debug = log.isDebugEnabled();
        
        while (tableFieldIterator.hasNext()) {
            MetadataTableField field = (MetadataTableField)tableFieldIterator.next();
            TeamsIdentifier fieldId = field.getId();
            if (debug) {
                log.debug("Evaluating field " + fieldId);
            }
            fieldIdSet.add(fieldId);
            
            if (parentTableId == null) {
                parentTableId = field.getParentTable().getId();
            } else {
                if (!parentTableId.equals(field.getParentTable().getId())) {
                    String msg = new StringBuffer("The field ").append(fieldId)
                        .append(" does not have the same parent table id as other fields for the same table.")
                        .append("This field has a parent table id of ").append(field.getParentTable().getId())
                        .append(" while other fields have a parent table id of ").append(parentTableId)
                        .append(". Please verify the metadata configuration.").toString();
                    log.error(msg);
                    throw new BaseTeamsException("ComponentMsg655394", msg);
                }
            }
            
            // Get the corresponding, source field with the values and update
            // it so that it can be validated.
            MetadataTableField srcField = (MetadataTableField)_metadataCollection.findElementById(fieldId);
            // Values are copied and converted before the save mode is copied, and the comparison
            // of save modes further down reads the copied mode.
            setTabularFieldValuesAndValidate(field, srcField.getValues());
            // The mode comes from the submitted field, not from the stored definition.
            field.setSavedValuesBehaviorMode(srcField.getSavedValuesBehaviorMode());
            
            // Tables with different row counts are accepted. Only the save behavior mode must
            // match across the fields of one table.
            if (numRows < 0) {
                numRows = field.getRowCount();
            } else {
                // A differing row count is only logged, not rejected.
                if (numRows != field.getRowCount()) {
                    String msg = new StringBuffer("The MetadataTableField with id ")
                        .append(fieldId).append(" does not have the same number of rows <")
                        .append(numRows + ">").append(" as other ")
                        .append("MetadataTableField objects specified with this table.")
                        .toString();
                    log.debug("Field does not have a consistent number of rows :: " + msg);
                }
            }
            
            if (saveMode < 0) {
                saveMode = field.getSavedValuesBehaviorMode();
            } else {
                if (saveMode != (field.getSavedValuesBehaviorMode())) {
                    log.debug("Field does not have a consistent save behavior");
                    String msg = new StringBuffer("The MetadataTableField with id ")
                    .append(fieldId).append(" does not have the same save behavior mode as other ")
                    .append("MetadataTableField objects specified with this table.")
                    .toString();
                    throw new BaseTeamsException("ComponentMsg655394", msg);
                }
            }        
        }

        // All required fields of the parent table must be specified.
        log.debug("Checking for missing required fields...");
        // Any required column of the parent table that was not submitted fails the save, even when
        // the columns that were submitted are valid.
        validateAllRequiredFieldsSpecified(parentTableId, fieldIdSet);
    }
    
        
    /**
     * @param field the field for the exception message
     * @param incorrectClass the class of the value that was given
     * @param expectedClass the class the datatype expects
     * @throws BaseTeamsException always
     */
    private void throwWrongDatatypeException(
        MetadataField field,
        Class incorrectClass,
        Class expectedClass)
        throws BaseTeamsException {
        String msg = new StringBuffer("Field ").append(field.getId())
            .append(" has a datatype of ").append(field.getDataType())
            .append(" but a value of type ").append(incorrectClass.getName())
            .append(" was specified. Expecting ").append(expectedClass.getName())
            .toString();
        throw new BaseTeamsException("ComponentMsg655387", msg);
    }
    
    /**
     * @param field the scalar field to validate the value for
     * @param value the value to validate
     * @throws BaseTeamsException if the value is invalid.
     */
    private void validateFieldValue(
            MetadataField field,
            MetadataValue value)
        throws BaseTeamsException {
        
        // Null values pass here. Whether a value may be missing is decided by the required-field
        // checks.
        if ((value == null) || (value.getValue() == null)) {
            return;
        }
        
        Object objValue = value.getValue();

        String type = field.getDataType();
        if ("CHAR".equals(type)) {
            if (!(objValue instanceof String)) {
                throwWrongDatatypeException(field, objValue.getClass(), String.class);
            }
            
            if ((field.getValidationRule() != null)
                && (field.getValidationRule().length() > 0)) {
                if (log.isDebugEnabled()) {
                    log.debug("Evaluating value " + objValue + " with expression " + field.getValidationRule());
                }
                
                try {
                    // Pattern.matches requires the whole value to match the rule, not only part of
                    // it. The rule is compiled again on every call.
                    if (!Pattern.matches(field.getValidationRule(), (String) objValue)) {
                        String msg = new StringBuffer("The value (").append(objValue).append(")")
                            .append(" failed the validation rule for field ").append(field.getId())
                            .toString();
                        throw new BaseTeamsException("ComponentMsg655388", msg);
                    }
                } catch (PatternSyntaxException e) {
                    throw new BaseTeamsException("message.error.default",
                        "The validation rule (" + field.getValidationRule() + ")"
                        + " for field " + field.getId() + " is invalid:" +  e, e);
                }
                log.debug("Validation passed.");
            }
        } else if ("DATE".equals(type)) {
            if (!(objValue instanceof Date)) {
                throwWrongDatatypeException(field, objValue.getClass(), Date.class);
            }
        } else if (("INTEGER".equals(type)) || ("FLOAT".equals(type)) || ("LONG".equals(type))
            || ("NUMBER".equals(type))) {
            if (!(objValue instanceof Number)) {
                throwWrongDatatypeException(field, objValue.getClass(), Number.class);
            }
        } else if ("CLOB".equals(type)) {
            if (!(objValue instanceof String)) {
                throwWrongDatatypeException(field, objValue.getClass(), String.class);
            }    
        } else if ("BLOB".equals(type)) {
            if (!(objValue instanceof byte[])) {
                throwWrongDatatypeException(field, objValue.getClass(), byte[].class);
            }    
        } else {
            throw new BaseTeamsException("ComponentMsg655387",
                "Unexpected metadata field datatype: " + type
                + ", verify your configuration.");
        }
    }
    
    
    
    /**
     * @param field the scalar field to validate the multiligual values for
     * @param value the value holding the multilingual values
     * @param validLocaleIdSet the locale ids a multilingual value may use
     * @throws BaseTeamsException if the multilingual value is invalid.
     */
    private void validateMultilingualFieldValues(MetadataField field, MetadataValue value, Set<String> validLocaleIdSet) throws BaseTeamsException {
        
        if ((value == null) || (value.getMultilingualValues() == null)) {
            return;
        }
        
        // The checks run in order: the field must be multilingual, must not be domained or
        // cascading, must be CHAR, and then every entry needs a known locale.
        if (!field.isMultilingual()) {
            throw new BaseTeamsException("message.error.multilingual.value.for.non-multilingual.field",
                "Multilingual value present for non-multilingual field: " + field.getId().asString());
        }

        if (field.isDomained() || (field.getCascadingGroupId() != null)) {
            throw new BaseTeamsException("message.error.multilingual.value.for.domained.field",
                "Multilingual value present for domained field: " + field.getId().asString());
        }
        
        String type = field.getDataType();
        if (!"CHAR".equals(type)) {
            throw new BaseTeamsException("ComponentMsg655387",
                "Unexpected datatype (" + type + ") for multilingual field: " + field.getId().asString()
                + ", verify your configuration.");
        }

        for (MultilingualMetadataValue multilingualValue : value.getMultilingualValues()) {
            if (multilingualValue == null) {
                throw new BaseTeamsException("message.error.multilingual.value.invalid",
                    "Null multilingual value for field: " + field.getId().asString());
            }
            if (multilingualValue.getLocaleId() == null) {
                throw new BaseTeamsException("message.error.multilingual.value.invalid",
                    "Null localeId found in multilingual value for field: " + field.getId().asString());
            }
            // Locale codes must match exactly, and the default locale is never in the set.
            if (!validLocaleIdSet.contains(multilingualValue.getLocaleId())) {
                throw new BaseTeamsException("message.error.multilingual.value.invalid",
                    "Invalid localeId (" + multilingualValue.getLocaleId()
                    + ") found in multilingual value for field: " + field.getId().asString());
            }
        }
        
        log.debug("Multilingual validation passed.");
    }
    

    
    private void validateAllRequiredFieldsSpecified(TeamsIdentifier parentTableId,
    		HashSet fieldIdSet)throws BaseTeamsException {
    MetadataTableEntity tableEntity = MetadataEntityStorageManager.getInstance().retrieveMetadataTableEntityById(
    		_request.getStorageContext(),
    		parentTableId);
    Iterator parentTableFieldIterator = tableEntity.getTable().getMetadataElementIterator();
    while (parentTableFieldIterator.hasNext()) {
    	MetadataTableField mtf =
    		(MetadataTableField)parentTableFieldIterator.next();
    	if (mtf.isRequired()) {
    		if (!fieldIdSet.contains(mtf.getId())) {
    			String msg = new StringBuffer("Not all required metadata table fields were specified")
    			.append(" when attempting to save metadata for table with id ").append(parentTableId)
    			.append(": field ").append(mtf.getId()).append(" was not specified.")
    			.toString();
    			throw new BaseTeamsException("ComponentMsg655389", msg);
    		}
    	}
    }
}
    
    /**
     * @param field the fully populated table field object to evaluate
     * @throws BaseTeamsException if the user passes any null values for the
     * specified field
     */
    private void validateTableFieldHasNoNulls(MetadataTableField field)
        throws BaseTeamsException {
        
        MetadataValue[] values = field.getValues();
        // When the setting is absent it reads as "true", so the shortcut bypass is enabled by
        // default.
        boolean flag = Boolean.valueOf(SystemSettingTaskHelper.getSystemSetting("METADATA", "VALIDATOR",
				"REQUIRED_FIELD_VALIDATION_DISABLED", "true"));
        // Both conditions must hold: the setting is on and every asset being saved has the
        // shortcut content type. A single non-shortcut asset brings back the full null check.
        if(flag && verifyContentTypeShortCut()){
			// if flag is true and metadata set to shortcut object ,skip the required field validation
			log.debug("Bypassed required field validation");
        } else {
			// Otherwise a required column without values is an error
			if ((values == null) || (values.length <= 0)) {
				log.debug("No values set.");
				throw new BaseTeamsException("ComponentMsg655390",
						"Cannot set null value for a required field: " + field.getId());
			}
			
			boolean debug = log.isDebugEnabled();
			for (int i = 0; i < values.length; i++) {
				if ((values[i] == null) || (values[i].getValue() == null)) {
					String msg = new StringBuffer("Cannot set null value for a required field: ")
						.append(field.getId()).append(";row ").append(i+1).append(" has a null value")
						.toString();
					if (debug) {
						log.debug("Value at row " + i + "is null");
					}
					throw new BaseTeamsException("ComponentMsg655390", msg);
				}
			}
        }
    }
    
    /**
     * @param fieldMap the data map holding the scalar fields to evaluate
     * @throws BaseTeamsException if a required field does not have a value
     * or if the field contains an invalid value in the metadata collection
     */
    private void validateScalarFieldsAndSetValues(MetadataFieldsDataMap fieldMap)
        throws BaseTeamsException {
            
        boolean debug = log.isDebugEnabled();
        
        // The valid locale codes are retrieved in order to validate
        // multilingual values.
        Set<String> validLocaleIdSet = new HashSet();
        
        // Locales are fetched only when at least one scalar multilingual field is present.
        // Otherwise the set stays empty, which is harmless because multilingual values are then
        // rejected before the locale lookup.
        if (!fieldMap.getAllScalarMultilingualFields().isEmpty()) {
            populateValidLocaleIdSet(validLocaleIdSet);
        }
        
        List scalarFields = fieldMap.getAllScalarFields();
        
        Iterator iter = scalarFields.iterator();
        while (iter.hasNext()) {
            MetadataField field = (MetadataField)iter.next();
            if (debug) {
                log.debug("Evaluating field " + field.getId());
            }
            
            
            MetadataField srcField = (MetadataField)_metadataCollection.findElementById(field.getId());
            
            setScalarFieldValueAndValidate(field, srcField.getValue(), validLocaleIdSet);
        }
    }
    
    /**
     * @param field the field to set the value on
     * @param value the value to set
     * @param validLocaleIdSet the locale ids a multilingual value may use
     * @throws BaseTeamsException if the value is invalid or a required field has no value
     */
    private void setScalarFieldValueAndValidate(
        MetadataField field, MetadataValue value, Set<String> validLocaleIdSet)
        throws BaseTeamsException {
        if (log.isDebugEnabled()) {
            log.debug("::setScalarFieldValueAndValidate()");
            log.debug("Validating field " + field.getId()
                + " with value " + value);
        }

        if (field.isDomained() && (value != null) && (value.getValue() != null)) {
            log.debug("Getting domain value...");
            field.setValue(getDomainValueForField(field, value));
            log.debug("Got domain value.");
        }else if (field.getCascadingGroupId() != null && !field.getCascadingGroupId().getTeamsId().equals("") && (value != null) && (value.getValue() != null)) {
            log.debug("Getting cascading domain value...");
            field.setValue(getCascadingDomainValueForField(field, value));
            log.debug("Got cascading domain value.");
        } else {
            // The caller's value object is used directly, so the conversions below also change the
            // source collection's value.
            field.setValue(value);
            performValueDatatypeConversion(field.getDataType(), field.getValue());
            performMultilingualValueConversion(field.isMultilingual(), field.getValue());
            validateFieldValue(field, field.getValue());
            validateMultilingualFieldValues(field, field.getValue(), validLocaleIdSet);
        }
        // A field counts as required either through its own definition or through the required
        // list of the asset's metadata model.
        if (field.isRequired() || (requiredMetadataFields != null && requiredMetadataFields.contains(field.getId()))) {
        	// This runs after the domain lookup or conversion, so "", " --- " and unparseable
        	// dates that were turned into null are caught here as missing values.
        	if (field.getValue() == null || field.getValue().getValue() == null) {
        		boolean flag = Boolean.valueOf(SystemSettingTaskHelper.getSystemSetting("METADATA", "VALIDATOR",
        				"REQUIRED_FIELD_VALIDATION_DISABLED", "true"));
        		// if the required field validation is disabled and all assets are shortcuts, skip it
				if(flag && verifyContentTypeShortCut()){
					log.debug("Bypassed required field validation");
				}else{
					log.debug("Attempted to set null value for required field");
					throw new BaseTeamsException("ComponentMsg655390",
							"Cannot set null value for a required field: " + field.getId());
				}
        	}
        }
    }
    
    /** 
     * Converts a string value to the type of the given datatype. Empty or
     * null text values are set to null.
     * @param datatype the type to perform conversion for
     * @param value the value to perform conversion for
     */
    protected void performValueDatatypeConversion(
        String datatype, MetadataValue value) {
        if ((value != null) && (value.getValue() != null) && (value.getValue() instanceof String)) {
            String stringValue = (String) value.getValue();
            // If it is empty, set the value to null.
            if (   stringValue.trim().equals(NULL_TEXT.trim()) 
                || stringValue.trim().equals(EMPTY_TEXT.trim())
                || NULL_TEXT.equals(stringValue)
                || EMPTY_TEXT.equals(stringValue)) {
            	// If string is empty then reset the value to null
            	value.setValue(null);
            } else {
                try {
                    if ("INTEGER".equals(datatype)) {
                        int decimalPos = stringValue.indexOf('.');
                        if (decimalPos >= 0) {
                            if (log.isWarnEnabled()) {
                                log.warn("Field has datatype integer but the string value contains a decimal: "
                                    + stringValue);
                            }
                            // Just cut off the decimal
                            Float f = Float.valueOf(stringValue);
                            // Float.valueOf followed by intValue truncates toward zero: "12.9"
                            // becomes 12 and "-3.7" becomes -3. The result is stored as an
                            // Integer.
                            value.setValue(f.intValue());                            
                        } else {
                            value.setValue(new Integer(stringValue));
                        }
                    } else if ("FLOAT".equals(datatype) || "NUMBER".equals(datatype)) {
                        // BigDecimal keeps the exact decimal text, so "0.10" keeps its scale of 2,
                        // which a float would not.
                        value.setValue(new BigDecimal(stringValue));
                    } else if ("LONG".equals(datatype)) {
                        int decimalPos = stringValue.indexOf('.');
                        if (decimalPos >= 0) {
                            if (log.isWarnEnabled()) {
                                log.warn("Field has datatype integer but the string value contains a decimal: "
                                    + stringValue);
                            }
                            // Just cut off the decimal
                            BigDecimal f = new BigDecimal(stringValue);
                            // The same truncation as for INTEGER applies here, so "7.5" is stored
                            // as the Long 7.
                            value.setValue(f.longValue());                            
                        } else {
                            value.setValue(Long.valueOf(stringValue));
                        }
                    } else if ("DATE".equals(datatype)) {
                        
                        // An input equal to the stored display date format string is taken as an
                        // unchanged placeholder and stored as null instead of being parsed.
                        if (stringValue.equals(SystemSettingTaskHelper.getSystemSetting(
                            "COMMON", "SERVER",
                            "DB_DISPLAY_DATE_FMT"))) {
                            // A value equal to the display date format is treated as no date
                            value.setValue(null);                            
                        } else {
                            // Retrieve the date format to use and attempt to parse the
                            // string value as a date.
                           String system_Date_Format = Preferences.getPreference(
                                "COMMON", "SERVER",
                                "JDK_DISPLAY_DATE_FMT", "MM/dd/yyyy");
                          
                            // The pattern comes from a preference and falls back to "MM/dd/yyyy".
                            // A new formatter is built on every call, so no SimpleDateFormat
                            // instance is shared between threads.
                            SimpleDateFormat sdf = new SimpleDateFormat(system_Date_Format);
                            
                            // Adding lenient as true for more flexible date
                            sdf.setLenient(true);
                            
                            Date d = sdf.parse(stringValue);
                            // A date earlier than the default 2-digit year start is
                            // parsed again with a 2-digit year format.
                            if (d.compareTo(TWO_DIGIT_START_YEAR) < 0 
                                // Check that the format contains 4 digits before proceeding
                                && system_Date_Format.contains("yyyy")) {
                                if (log.isWarnEnabled()) {
                                    log.warn("Date conversion of " + stringValue
                                        + " resulted in a date earlier than the default 2 digit date of "
                                        + new SimpleDateFormat("yyyy").format(TWO_DIGIT_START_YEAR)
                                        + ". Attempting to convert date using a 2 digit year format");
                                }
                                // Only the four-letter year token is shortened, so every other
                                // part of the format keeps its meaning on the second parse.
                                String twoDigitFormatString = StringUtils.replace(system_Date_Format, "yyyy", "yy");
                                if (log.isDebugEnabled()) {
                                    log.debug("Using two digit format "  + twoDigitFormatString);
                                }
                                
                                // Use the new format to parse the date again
                                SimpleDateFormat twoDigitFormat = 
                                    new SimpleDateFormat(twoDigitFormatString);
                                twoDigitFormat.setLenient(true);
                                d = twoDigitFormat.parse(stringValue);
                            }
                            
                            value.setValue(d);
                        }
                    }
                } catch (ParseException pe) {
                    log.warn("Unable to convert the string value \"" + stringValue + " to a date: " + pe);
                } catch (NumberFormatException nfe) {
                    log.warn("Unable to convert the string value \""
                        + stringValue + "\" to a number: " + nfe);
                }
            }
        }
    }
    
    /**
     * @param isMultilingual whether the field of the value is multilingual
     * @param value the value on which the multilingual conversion is performed
     */
    protected void performMultilingualValueConversion(
        boolean isMultilingual, MetadataValue value) {
        if (isMultilingual && (value != null) && (value.getMultilingualValues() != null)) {
            // Handle multilingual values:
            for (MultilingualMetadataValue multilingualValue : value.getMultilingualValues()) {
                if (multilingualValue != null) {
                    String stringValue = multilingualValue.getValue();
                    // Check for null text also and instead turn it into null
                    if (stringValue != null) {
                        if (   stringValue.trim().equals(NULL_TEXT.trim())
                            || stringValue.trim().equals(EMPTY_TEXT.trim())
                            || NULL_TEXT.equals(stringValue)
                            || EMPTY_TEXT.equals(stringValue)) {
                            multilingualValue.setValue(null);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * @param field the field to set the value on
     * @param values the values to set
     * @throws BaseTeamsException if one of the values is invalid
     */
    private void setTabularFieldValuesAndValidate(
        MetadataTableField field, MetadataValue[] values)
        throws BaseTeamsException {
        if (log.isDebugEnabled()) {
            log.debug("::setTabularFieldValuesAndValidate()");
            log.debug("Validating field " + field.getId()
                + " with values " + values);
        }
        
        // The field's values are cleared and rebuilt index by index, so row positions stay the
        // same and rows without a value become null entries.
        if (field.isDomained() && (values != null)) {
            field.clearValues();
            for (int i = 0; i < values.length; i++) {
                // Only the exact text "---" counts as a placeholder here. " --- " is passed to
                // getDomainValueForField, which turns it into null.
                if ((values[i] != null) && (values[i].getValue() != null)
                    // Treat the "---" placeholder as no value
                    && (!values[i].getValue().equals("---"))) {
                    field.setValueAt(i, getDomainValueForField(field, values[i]));
                } else {
                    field.setValueAt(i, null);
                }
           }
        }else if(field.getCascadingGroupId() != null && !field.getCascadingGroupId().getTeamsId().equals("") && (values != null)) {
        	field.clearValues();
            for (int i = 0; i < values.length; i++) {
                if ((values[i] != null) && (values[i].getValue() != null)
                    // Treat the "---" placeholder as no value
                    && (!values[i].getValue().equals("---"))) {
                    field.setValueAt(i, getCascadingDomainValueForField(field, values[i]));
                } else {
                    field.setValueAt(i, null);
                }
           }
        }else {
            field.setValues(values);
            int rows = field.getRowCount();
            // Each row is converted and then validated. A row that fails to convert keeps its
            // String and is rejected by the datatype check.
            for (int i = 0; i < rows; i++) {
                performValueDatatypeConversion(field.getDataType(), field.getValueAt(i));
                validateFieldValue(field, field.getValueAt(i));
            }        
        }
        if (field.isRequired() || (requiredMetadataFields != null && requiredMetadataFields.contains(field.getId()))) {
            // The null check runs on the values after conversion, so rows that became null through
            // conversion also fail.
            validateTableFieldHasNoNulls(field);
        }
    }
    
    /**
     * @param field the field to retrieve the domain value for
     * @param value the id to populate the value with and attempt to retrieve
     * the domain value from
     * @return a MetadataValue, populated with the DomainValue, or null if the
     * value passed in contains a null value
     * @throws BaseTeamsException if the domain value for the given field cannot
     * be found
     */
    private MetadataValue getDomainValueForField(MetadataField field,
     MetadataValue value) throws BaseTeamsException {
        log.debug(">>getDomainValueForField()");
        MetadataValue ret = null;
        Object fieldValue = value.getValue();
        
        // Only exact NULL_TEXT or "" count as empty here, without trimming. The caller's value is
        // cleared as well, so later checks see null.
        if (NULL_TEXT.equals(fieldValue) || EMPTY_TEXT.equals(fieldValue) ) {
            fieldValue = null;
            value.setValue(null);
        }
        
        if (fieldValue != null) {
            if (fieldValue instanceof String) {
                // A String that does not parse throws NumberFormatException, which is unchecked
                // and passes straight up to the caller.
                if ("INTEGER".equals(field.getDataType())) {
                    log.debug("Converting value to Integer");
                    fieldValue = Integer.valueOf((String)fieldValue);
                } else if ("FLOAT".equals(field.getDataType())  || "NUMBER".equals(field.getDataType()) ) {
                    log.debug("Converting value to Float");
                    fieldValue = new BigDecimal((String) fieldValue);
                }
            }
            DomainValue dv = MetadataFieldTaskHelper.retrieveDomainValueForFieldValue(
                field.getDomainId(), fieldValue, _request, _session);
            if (dv == null) {
                String msg = new StringBuffer("Invalid domain value(")
                    .append(value.getValue()).append(") for field ")
                    .append(field.getId()).append(" with domain id ")
                    .append(field.getDomainId()).toString();
                log.warn(msg);
                throw new BaseTeamsException("ComponentMsg655391", msg);
            }
            // The stored value is the matching domain entry, not the text the user sent.
            ret = new MetadataValue(dv);
        }
        log.debug("<<getDomainValueForField()");
        return ret;
    }
    
    /**
     * @param field the field to retrieve the cascading domain value for
     * @param value the id to populate the value with and attempt to retrieve
     * the cascading domain value from
     * @return a MetadataValue, populated with the CascadingDomainValue, or null
     * if the value passed in contains a null value
     * @throws BaseTeamsException if the cascading domain value for the given
     * field cannot be found
     */
    private MetadataValue getCascadingDomainValueForField(MetadataField field, MetadataValue value) throws BaseTeamsException {
        log.debug(">>geCascadingDomainValueForField()");
        MetadataValue ret = null;
        Object fieldValue = value.getValue();
        
        if (NULL_TEXT.equals(fieldValue) || EMPTY_TEXT.equals(fieldValue) ) {
            fieldValue = null;
            value.setValue(null);
        }
        
        if (fieldValue != null) {
            if (fieldValue instanceof String) {
                // The same conversion rules apply as for plain domains, so lookups by Integer or
                // BigDecimal match the stored type.
                if ("INTEGER".equals(field.getDataType())) {
                    log.debug("Converting value to Integer");
                    fieldValue = Integer.valueOf((String)fieldValue);
                } else if ("FLOAT".equals(field.getDataType())  || "NUMBER".equals(field.getDataType()) ) {
                    log.debug("Converting value to BigDecimal");
                    fieldValue = new BigDecimal((String) fieldValue);
                }
            }
            CascadingDomainValue dv = MetadataFieldTaskHelper.retrieveCascadingDomainValueForFieldValue(
                field.getCascadingGroupId(), fieldValue, _request, _session);
            if (dv == null) {
                String msg = new StringBuffer("Invalid cascading domain value(")
                    .append(value.getValue()).append(") for field ")
                    .append(field.getId()).append(" with cascading group id ")
                    .append(field.getCascadingGroupId()).toString();
                log.warn(msg);
                throw new BaseTeamsException("ComponentMsg655391", msg);
            }
            ret = new MetadataValue(dv);
        }
        log.debug("<<geCascadingDomainValueForField()");
        return ret;
    }
    
    private void validateThereIsNoExternalDatasourceMetadata(MetadataFieldsDataMap fieldMap)
        throws BaseTeamsException {
        if (!fieldMap.getExternalDatasourceIds().isEmpty()) {
            log.debug("External datasource ids were found.");
            StringBuffer msgBuf = new StringBuffer(
                "External datasouce metadata fields may not be saved.")
                .append(" The following fields were found to have an external datasource:");
            Iterator extIds = fieldMap.getExternalDatasourceIds().iterator();
            while (extIds.hasNext()) {
                TeamsIdentifier extId = (TeamsIdentifier)extIds.next();
                List fieldList = fieldMap.getFieldsForExternalDatasourceId(extId);
                Iterator iter = fieldList.iterator();
                while (iter.hasNext()) {
                    MetadataField field = (MetadataField)iter.next();
                    msgBuf.append(field.getId()).append(',');
                }
            }
            // Remove the trailing comma.
            msgBuf.deleteCharAt(msgBuf.length() - 1);
            throw new BaseTeamsException("ComponentMsg655385", msgBuf.toString());
        }
    }
    
    /**
     * @throws BaseTeamsException if any of the assets are not locked to the user
     */
    private void validateAssetsAreLocked() throws BaseTeamsException {
        log.debug(">>validateAssetsAreLocked()");
        // The ids of all assets without the user's lock are collected, so the check covers the
        // whole batch before it fails.
        ArrayList failList = new ArrayList(_assets.length);
        for (int i = 0; i < _assets.length; i++) {
            if (!AssetEntityUtil.isAssetLockedByUser(_assets[i], _session)) {
                failList.add(_assets[i].getAsset().getAssetId());
            }
        }
        if (!failList.isEmpty()) {
            log.debug("One or more assets failed lock test.");
            BulkAssetResult result = new BulkAssetResult(2);
            result.setListOfFailedAssetId(failList);
            throw new BaseTeamsException("ComponentMsg131119",
                "All assets must be locked for this operation.");
        }
        log.debug("<<validateAssetsAreLocked()");        
    }
    
    /**
     * Checks that the the MetadataCollection provided is valid.
     * @throws IllegalArgumentException
     */
    private void validateMetadataCollection() {
            log.debug(">>validateMetadataCollection()");
			// Both conditions throw unchecked IllegalArgumentException, not BaseTeamsException.
			if (_metadataCollection == null) {
				throw new IllegalArgumentException("Metadata collection cannot be null");
			}
			
			MetadataField[] fields =
			    _metadataCollection.getAllMetadataFields();
			if ((fields == null) || (fields.length == 0)) {
				throw new IllegalArgumentException(
						"No metadata fields in the given collection");
			}
           
			// Field ids are compared with their own equality. Submitting the same field twice is
			// rejected before anything is converted.
			HashSet idSet = new HashSet(fields.length, 1.0f);
			for (int i = 0; i < fields.length; i++) {
			    if (idSet.contains(fields[i].getId())) {
			        throw new IllegalArgumentException(
			            "Cannot specify a field more than once: " + fields[i].getId());
			    }
			    idSet.add(fields[i].getId());
			}
            log.debug("<<validateMetadataCollection()");
    }
    
	/**
	 * Verify that all of the fields we are attempting to edit are unlocked
	 * @param locks the metadata field locks of the assets
	 * @throws BaseTeamsException if any of the metadata fields asked to be saved are locked.
	 */
    private void validateMetadataFieldsNotLocked(List<AssetMetadataFieldLock> locks) throws BaseTeamsException {
    	TeamsIdentifier metadataId = null;
    	MetadataElement element = null;
    	MetadataValue value = null;
    	@SuppressWarnings("unchecked")
		List<MetadataValue> values = null;
    	List<MetadataValue> lockedValues = null;
    	
    	if (locks != null) {
	    	for (AssetMetadataFieldLock lock : locks) {
	    		metadataId = lock.getMetadataFieldId();
	    		element = _metadataCollection.findElementById(metadataId);
	    		if (element != null) {
		    		if (element.isField()) {
		    			value = ((MetadataField) element).getValue();
		    			// A locked field may still be submitted, but only when its value equals
		    			// the first value stored on the lock. Any other value is treated as an
		    			// edit of a locked field and is rejected.
		    			if (!lock.getMetadataValue().get(0).equals(value)) {
		    				throw new BaseTeamsException("ComponentMsg131143", "Please ensure that all fields that are being edited are unlocked first");
		    			}
		    		} else if (element.isTabular()) {
			    		values = Arrays.asList(((MetadataTableField) element).getValues());
			    		lockedValues = lock.getMetadataValue();
			    		// The submitted rows must be the locked rows: the same count and the same
			    		// members both ways. Row order is not compared.
			    		if (lockedValues.size() != values.size()
			    				|| !lockedValues.containsAll(values)
			    				|| !values.containsAll(lockedValues)) {
							throw new BaseTeamsException("ComponentMsg131143", "Please ensure that all fields that are being edited are unlocked first");
			    		}
		    		}
	    		}
	    	}
    	}
    }

    /**
     * Retrieves a set of valid locale id codes from the system.
     * @param validLocaleIdSet the set populated with the valid locale ids, 
     *     should be empty when method is called
     * @throws BaseTeamsException if the locales cannot be retrieved
     */
    private void populateValidLocaleIdSet(Set<String> validLocaleIdSet)
        throws BaseTeamsException {
        // With false, the locale task is asked for every locale, not only those marked as in use.
        boolean showInUse = false;
        RetrieveLocaleListTask task = new RetrieveLocaleListTask(showInUse);
        TaskResult<List<MetadataLocale>> result = task.execute(_request, _session);
        List<MetadataLocale> metadataLocaleList = result.getResultObject();
        if (metadataLocaleList != null) {
            for (MetadataLocale metadataLocale : metadataLocaleList) {
                // The default locale is not added.
                if (!metadataLocale.isDefault()) {
                    validLocaleIdSet.add(metadataLocale.getCode());
                }
            }
        }
    }
    
	/**Checks whether the shortcut object is selected
	 * This will allow user to set a NULL value for required metadata fields for the selected shortcut objects
	 * @return true if all assets have the shortcut content type
	 */
	private boolean verifyContentTypeShortCut() {
		// Content types are compared without regard to case. An empty asset array returns true.
		for(int i=0;i<_assets.length;i++){
			if(!_assets[i].getAsset().getContentType().equalsIgnoreCase("SHORTCUT"))
				return false;
		}
		return true;
	}
}
