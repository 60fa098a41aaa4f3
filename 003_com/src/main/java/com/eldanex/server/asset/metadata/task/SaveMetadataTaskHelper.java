package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.entity.AssetMetadataFieldLock;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.MetadataFieldsDataMap;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataTableEntity;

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

/**
 * Provides common data and behavior used for all save metadata tasks.
 * {@link #validateMetadataAndPrepareForSave(AssetEntity[], MetadataCollection, TaskRequest, SecuritySession)}
 * should be used to invoke the validation logic and prepare the metadata for saving.
 *
 * This helper class ensures that the metadata has
 * been completely validated and the values set in the fields.
 */
public class SaveMetadataTaskHelper {

	private static final Log log = LogFactory.getLog(SaveMetadataTaskHelper.class);

	public static final String NULL_TEXT = " --- ";
	public static final String EMPTY_TEXT = "";

	//Default 2 digit start date of SimpleDateFormat, used so that when parsing dates
	//  with a pattern of yyyy we can detect when a year may have been inputted which
	//  was intended to be 2 digits but was parsed to be a 4 digit date before our
	//  2 digit default date range.
	private static final Date TWO_DIGIT_START_YEAR = new SimpleDateFormat().get2DigitYearStart();

	private AssetEntity[] _assets;
	private MetadataCollection _metadataCollection;
	private SecuritySession _session;
	private TaskRequest _request;
	private boolean _applyImportValidationRules;
	private boolean _isForRenameContainer = false;
	
	public SaveMetadataTaskHelper(boolean useImportRules, boolean isForRenameContainer)
	{
		_applyImportValidationRules = useImportRules;
		_isForRenameContainer  = isForRenameContainer;
	}

	/**
	 * Constructor
	 * @param useImportRules If true, validation rules for field imports
	 * 		for import are used
	 */
	public SaveMetadataTaskHelper(boolean useImportRules) {
		_applyImportValidationRules = useImportRules;
	}


	private TeamsIdentifier[] getMetadataFieldIds()
	{
		MetadataField[] flds = _metadataCollection.getAllMetadataFields();
		TeamsIdentifier[] ret = new TeamsIdentifier[flds.length];
		for (int i=0; i < ret.length; i++) {
			ret[i] = flds[i].getId();
		};
		return ret;
	}

	/**
	 * Checks for security by checking if field-level lock has been established
	 * by the user (or by someone else).
	 *
	 * @param assets
	 * @param metadataCollection
	 * @param request
	 * @param session
	 * @return A metadata fields data map. If appropriate, the fields will have
	 * 		the metadata values set. The metadata field objects are cloned from those in the entity
	 * 		and can therefore be used for validation and saving without impacting
	 * 		cached data in the storage manager.
	 * @throws BaseTeamsException
	 */
	public MetadataFieldsDataMap validateMetadataAndPrepareForSave(
			AssetEntity[] assets,
			MetadataCollection metadataCollection,
			TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>validateMetadataAndPrepareForSave()");
		_assets = assets;
		_metadataCollection = metadataCollection;
		_session = session;
		_request = request;

		if (log.isDebugEnabled()) {
			log.debug("Saving metadata " + _metadataCollection);
		}

		MetadataField[] metadataFields = metadataCollection.getAllMetadataFields();
		TeamsIdentifier[] metadataFieldIds = new TeamsIdentifier[metadataFields.length];

		// Populate the array of field IDs from the supplied metadata collection
		for(int i = 0; i < metadataFields.length; i++)
		{
			metadataFieldIds[i] = metadataFields[i].getId();
		}


		RetrieveAssetMetadataFieldLocksTask retrieveAssetMetadataFieldLocksTask = new RetrieveAssetMetadataFieldLocksTask(_assets, metadataFieldIds);
		TaskResult<List<AssetMetadataFieldLock>> taskResult = retrieveAssetMetadataFieldLocksTask.execute(request, session);
		List<AssetMetadataFieldLock> metadataFieldLocksList = taskResult.getResultObject();
		// Field locks are checked first, against the raw request values, before any field is
		// cloned or converted.
		validateMetadataFieldsNotLocked(metadataFieldLocksList);


		//Check to make sure metadata collection is good
		validateMetadataCollection();

		/* unless import rules apply, make sure asset or assets are locked by user */
		if(!_applyImportValidationRules)
		{
			// Under import rules the asset lock is not required; otherwise every asset must be
			// locked by the session's user.
			validateAssetsAreLocked();
		}

		// Field definitions are loaded by the request's field ids and then cloned. Setting values
		// on the clones leaves the storage manager's cached entities unchanged.
		MetadataFieldEntity[] mdFields = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(request.getStorageContext(), this.getMetadataFieldIds());
		log.debug("Field entities retrieved.");

		//Now create clones of the fields
		MetadataField[] flds = new MetadataField[mdFields.length];
		for (int i=0; i < flds.length; i++) {
			flds[i] = MetadataUtils.createCloneForField(mdFields[i].getMetadataField());
		}

		MetadataFieldsDataMap md = new MetadataFieldsDataMap(flds);

		/* verify no two fields share the same table column */
		validateNoDuplicateTableColumns(md);

		//Validate metadata in general and set field values
		validateMetadataAndSetFieldValues(md);

		log.trace("<<validateMetadataAndPrepareForSave()");
		return md;

	}

	private void validateNoDuplicateTableColumns(MetadataFieldsDataMap metadata) throws BaseTeamsException
	{
		log.trace(">>validateNoDuplicateTableColumns()");

		//Aggregate scalar and table fields into one collection
		ArrayList fields = new ArrayList();
		fields.addAll( metadata.getAllScalarFields() );
		fields.addAll( metadata.getAllTableFields() );

		int numFields = fields.size();
		// Load factor 1 with capacity equal to the field count avoids rehashing while this set is
		// filled.
		HashSet tableColumns = new HashSet(numFields, 1);

		//String buffer for building compare String shared between loop iterations
		StringBuffer buf = new StringBuffer(65);

		for (int i=0; i < numFields; i++) {
			//Build the table column string '<TABLE_NAME>:<COLUMN_NAME>'
			buf.delete(0, buf.length());
			MetadataField fld = (MetadataField)fields.get(i);
			// The key has the form "TABLE:COLUMN", for example "MY_TABLE:TITLE". Scalar and table
			// fields share one namespace, so a clash between the two kinds is also caught.
			buf.append(fld.getTableName()).append(':').append(fld.getColumnName());
			String tableCol = buf.toString();

			if (tableColumns.contains(tableCol)) {
				//Already exists
				throw new BaseTeamsException("ComponentMsg655394",
						"Two or more fields contain the same table and column: " + tableCol);
			}
			tableColumns.add(tableCol);
		}

		log.trace("<<validateNoDuplicateTableColumns()");
	}

	/**
	 *
	 * @param metadataFieldsDataMap MetadataFieldsDataMap
	 * @throws BaseTeamsException
	 */
	private void validateMetadataAndSetFieldValues(MetadataFieldsDataMap metadataFieldsDataMap) throws BaseTeamsException
	{
		//Assume that the metadata collection is good.
		//The metadata collection has already been validated.

		log.debug(">>validateMetadata()");

		/* verify that there is not external metadata */
		validateThereIsNoExternalDatasourceMetadata(metadataFieldsDataMap);

		//Validate scalar fields
		validateScalarFieldsAndSetValues(metadataFieldsDataMap);

		//Validate table fields
		validateTableFieldsAndSetValues(metadataFieldsDataMap);

		log.debug("<<validateMetadata()");
	}

	private void validateTableFieldsAndSetValues(MetadataFieldsDataMap metadataFieldsDataMap) throws BaseTeamsException
	{
		Set tablesToEval = metadataFieldsDataMap.getTabularTableNames();

		if (!tablesToEval.isEmpty()) {
			boolean debug = log.isDebugEnabled();
			for (Iterator iter = tablesToEval.iterator(); iter.hasNext();) {
				String tableName = (String) iter.next();
				if (debug) {
					log.debug("Evaluating table " + tableName);
				}
				validateTableAndSetValues(metadataFieldsDataMap, tableName);
			}
		}
	}

	private void validateTableAndSetValues(MetadataFieldsDataMap metadataFieldsDataMap,
			String tableName) throws BaseTeamsException
	{
		List fcTable = metadataFieldsDataMap.getTabularFieldsForTable(tableName);

		// -1 means that no field has been seen yet. The first field fixes the expected row count
		// and save behavior mode.
		int numRows = -1;
		int behavior_mode = -1;
		TeamsIdentifier parentTableId = null;

		Iterator iter = fcTable.iterator();

		HashSet fieldIds = new HashSet(fcTable.size());
		boolean debug = log.isDebugEnabled();
		while (iter.hasNext()) {
			MetadataTableField mtf = (MetadataTableField)iter.next();
			TeamsIdentifier mdId = mtf.getId();
			if (debug) {
				log.debug("Evaluating field " + mdId);
			}

			fieldIds.add(mdId);

			//Make sure that the parent table is the same for all fields in this table set
			if (parentTableId == null) {
				parentTableId = mtf.getParentTable().getId();
			}
			else if (!parentTableId.equals(mtf.getParentTable().getId())) {

				if (!_applyImportValidationRules) {
					String msg = new StringBuffer("The field ")
					.append(mdId)
					.append(" does not have the same parent table id as other fields for the same table.")
					.append("This field has a parent table id of ").append(mtf.getParentTable().getId())
					.append(" while other fields have a parent table id of ").append(parentTableId)
					.append(". Please verify the metadata configuration.").toString();
					log.error(msg);

					throw new BaseTeamsException("ComponentMsg655394", msg);

				}
				else {
					//A parent table mismatch is tolerated when import validation rules apply
					if (log.isWarnEnabled()) {
						log.warn("Ignoring parent table mismatch for import. Field " + mtf.getId() +
								" has a parent table " + mtf.getParentTable().getId() +
								" while a previous table field has the parent " + parentTableId);
					}
				}
			}

			// A non-editable field is accepted only under import rules or when renaming a
			// container.
			if (!mtf.isEditable() && !_applyImportValidationRules && !_isForRenameContainer ) {
				//Field can not be edited by the client. Throw an error.
				log.debug("Field is not editable");
				throw new BaseTeamsException("ComponentMsg655395", "Field is not editable: " + mdId);
			}

			// Get the matching field object from the request
			MetadataTableField reqMetadataTableField = (MetadataTableField)_metadataCollection.findElementById(mdId);

			setTabularFieldValuesAndValidate(mtf, reqMetadataTableField.getValues());
	        mtf.setSavedValuesBehaviorMode(reqMetadataTableField.getSavedValuesBehaviorMode());

			// Unequal row counts between columns of the same table are only logged at debug level
			// and do not stop the save.
			if (numRows < 0) {
				numRows = mtf.getRowCount();
			}
			else if (numRows != mtf.getRowCount()) {
				//An inconsistent row count is only logged
				String msg = new StringBuffer("The MetadataTableField with id ")
				.append(mdId)
				.append(" does not have the same number of rows <" + numRows + "> as other ")
				.append("MetadataTableField objects specified with this table.").toString();
				log.debug("Field does not have a consistent number of rows :: " + msg);
			}

			// Every column of a table must use the same saved-values behavior mode, or the save
			// fails.
			if (behavior_mode < 0) {
				behavior_mode = mtf.getSavedValuesBehaviorMode();
			}
			else if (behavior_mode != mtf.getSavedValuesBehaviorMode()) {
				log.debug("Field does not have a consistent save behavior");

				String msg = new StringBuffer("The MetadataTableField with id ")
				.append(mdId)
				.append(" does not have the same save behavior mode as other ")
				.append("MetadataTableField objects specified with this table.").toString();

				throw new BaseTeamsException("ComponentMsg655394", msg);
			}
		}

		//All table columns set. Now check to ensure that all required fields were specified.
		log.debug("Checking for missing required fields...");
		// Every field the table definition marks as required must be among the fields sent for
		// that table, even when it has no value.
		validateAllRequiredFieldsSpecified(parentTableId, fieldIds);

	}

	private void throwWrongDatatypeException(MetadataField fc, Class incorrectClass,
			Class expectedClass) throws BaseTeamsException
	{
		String msg = new StringBuffer("Field ")
		.append(fc.getId())
		.append(" has a datatype of ")
		.append(fc.getDataType())
		.append(" but a value of type " ).append(incorrectClass.getName())
		.append(" was specified. Expecting ").append(expectedClass.getName())
		.toString();
		throw new BaseTeamsException("ComponentMsg655387", msg);
	}

	/**
	 * Ensures that a field value has the right data type
	 * @param fc MetadataField
	 * @param fcv MetadataValue
	 * @throws BaseTeamsException If the metadata value is not set correctly
	 */
	private void validateFieldValue(MetadataField fc, MetadataValue fcv) throws BaseTeamsException
	{
		// A missing value is not a datatype error; required fields are checked separately.
		if (fcv == null || fcv.getValue() == null) {
			//No value to validate.
			return;
		}
		
		Object objValue = fcv.getValue();

		String type = fc.getDataType();

		if ("CHAR".equals(type))
		{
			if (!(objValue instanceof String)) {
				throwWrongDatatypeException(fc, objValue.getClass(), String.class);
			}
			else {
				if (fc.getValidationRule() != null && fc.getValidationRule().length() > 0) {
					if (log.isDebugEnabled()) {
						log.debug("Evaluating value " + objValue +
								" with expression " + fc.getValidationRule());
					}

					try {
						//Check against the validation rule
						if (!Pattern.matches(fc.getValidationRule(), (String)objValue)) {
							String msg = new StringBuffer("The value (").append(objValue).append(")")
							.append(" failed the validation rule for field ")
							.append(fc.getId()).toString();
							throw new BaseTeamsException("ComponentMsg655388", msg);
						}
					}
					catch (PatternSyntaxException e2) {
							throw new BaseTeamsException("message.error.default",  "The validation rule ("
							+ fc.getValidationRule() + ") for field " + fc.getId() +
							" is invalid:" + e2, e2);

					}
					log.debug("Validation passed.");
				}
			}
		}
		else if ("DATE".equals(type))
		{
			if (!(objValue instanceof Date)) {
				throwWrongDatatypeException(fc, objValue.getClass(), Date.class);
			}
		}
		else if ("INTEGER".equals(type) ||
				"FLOAT".equals(type) ||
				"LONG".equals(type) ||
				"NUMBER".equals(type))
		{
			// INTEGER, FLOAT, LONG and NUMBER accept any Number subclass. This check does not
			// enforce range or precision.
			if (!(objValue instanceof Number)) {
				throwWrongDatatypeException(fc, objValue.getClass(), Number.class);
			}
		}
		else if ("CLOB".equals(type)) {
			if (!(objValue instanceof String)) {
				throwWrongDatatypeException(fc, objValue.getClass(), String.class);
			}
		}
		else if ("BLOB".equals(type)) {
			if (!(objValue instanceof byte[])) {
				throwWrongDatatypeException(fc, objValue.getClass(), byte[].class);
			}
		}
		else {
			// Any datatype outside the listed ones fails the save.
			throw new BaseTeamsException("ComponentMsg655387", "Unexpected metadata field datatype: " + type + ", verify your configuration.");
		}
	}

	private void validateAllRequiredFieldsSpecified(TeamsIdentifier parentTableId,
			HashSet fieldIds) throws BaseTeamsException
	{
		MetadataTableEntity tableData = MetadataEntityStorageManager.getInstance().retrieveMetadataTableEntityById(_request.getStorageContext(),
				parentTableId);

		Iterator iter2 = tableData.getTable().getMetadataElementIterator();

		while (iter2.hasNext()) {
			MetadataTableField parentTableField = (MetadataTableField) iter2.next();
			if (parentTableField.isRequired() && !fieldIds.contains(parentTableField.getId())) {
				String msg = new StringBuffer("Not all required metadata table fields were specified")
				.append(" when attempting to save metadata for table with id ")
				.append(parentTableId).append(": field ").append(parentTableField.getId())
				.append(" was not specified.").toString();
				throw new BaseTeamsException("ComponentMsg655389", msg);
			}
		}
	}

	/**
	 * Checks whether or not a MetadataTableField has a value at every row.
	 * @param mtf MetadataTableField
	 * @throws BaseTeamsException If any values are missing
	 */
	private void validateTableFieldHasNoNulls(MetadataTableField mtf) throws BaseTeamsException
	{
		MetadataValue[] values = mtf.getValues();

		if (values != null) {
			boolean debug = log.isDebugEnabled();
			for (int i=0; i < values.length; i++) {
				// Rows are numbered from 1 in the message, so index 0 is reported as row 1.
				if (values[i] == null || values[i].getValue() == null) {
					String msg = new StringBuffer("Cannot set null value for a required field: ")
					.append(mtf.getId()).append(";row ")
					.append(i+1).append(" has a null value").toString();
					if (debug) {
						log.debug("Value at row " + i + "is null");
					}
					throw new BaseTeamsException("ComponentMsg655390", msg);
				}
			}
		}
		else {
			// A required tabular field with no values array at all also fails.
			log.debug("No values set.");
			throw new BaseTeamsException("ComponentMsg655390", "Cannot set null value for a required field: " + mtf.getId());
		}
	}

	private void validateScalarFieldsAndSetValues(MetadataFieldsDataMap metadataFieldsDataMap) throws BaseTeamsException
	{
		boolean debug = log.isDebugEnabled();
		List scalarFields = metadataFieldsDataMap.getAllScalarFields();
		Iterator iter = scalarFields.iterator();
		while (iter.hasNext()) {
			MetadataField curCf = (MetadataField) iter.next();
			if (debug) {
				log.debug("Evaluating field " + curCf.getId());
			}
			if (!curCf.isEditable() && !_applyImportValidationRules && !_isForRenameContainer ) {
				//Field can not be edited by the client. Throw an error.
				log.debug("Field is not editable.");
				throw new BaseTeamsException("ComponentMsg655395", "Field is not editable: " + curCf.getId());
			}

			//Field is editable. Now set the value after performing value validation.
			MetadataField mdF = (MetadataField)_metadataCollection.findElementById(curCf.getId());
			// The request holds an entry for every cloned field, because the clones were loaded by
			// the request's ids.
			setScalarFieldValueAndValidate(curCf, mdF.getValue());

		}
	}


	private void setScalarFieldValueAndValidate(MetadataField fc, MetadataValue fcv) throws BaseTeamsException
	{
		if (log.isDebugEnabled()) {
			log.debug("::setScalarFieldValueAndValidate()");
			log.debug("Validating field " + fc.getId() + " with value " + fcv);
		}

		// Domained fields are looked up in their domain instead of being type-checked; the lookup
		// fails if the value is not in the domain.
		if (fc.isDomained() && fcv != null && fcv.getValue() != null)
		{
			log.debug("Getting domain value...");
			fc.setValue(getDomainValueForField(fc, fcv));
			log.debug("Got domain value.");
		}
		else if (fc.getCascadingGroupId() != null
				&& !(fc.getCascadingGroupId()).getTeamsId().equals("")
				&& fcv != null && fcv.getValue() != null)
		{
			log.debug("Getting cascading domain value...");
			fc.setValue(getCascadingDomainValueForField(fc, fcv));
			log.debug("Got cascading domain value.");
		}
		else {
			fc.setValue(fcv);
			//validate
			performValueDatatypeConversion(fc.getDataType(), fc.getValue());
			validateFieldValue(fc, fc.getValue());
		}

		// This runs after conversion, so a blank or "---" entry that was turned into null still
		// fails for a required field.
		if (fc.isRequired() && (fc.getValue() == null || fc.getValue().getValue() == null)) {
			log.debug("Attempted to set null value for required field");
			throw new BaseTeamsException("ComponentMsg655390",
					"Cannot set null value for a required field: " +
					fc.getId());
		}
	}
	
	/**
	 * Casts the string value for a given field to the correct datatype.
	 *
	 * If no conversion needs to be done, no action is taken.
	 *
	 * @param datatype
	 * @param value
	 */
	protected void performValueDatatypeConversion(String datatype, MetadataValue value) {

		if (value != null && value.getValue() != null && value.getValue() instanceof String)
		{
			String stringValue = (String) value.getValue();

			//Blank strings and the null indicator are treated as no value
			if (stringValue.trim().equals("---") ||
					stringValue.trim().equals("") ||
				    SaveMetadataTaskHelper.NULL_TEXT.equals(stringValue) ||
				    SaveMetadataTaskHelper.EMPTY_TEXT.equals(stringValue))
			{
				value.setValue(null);
			} else {
				try {
					if ("INTEGER".equals(datatype)) {

						//The user may pass a decimal value for an integer field;
						//in that case the value is truncated to an integer.
						int decimalPos = stringValue.indexOf('.');
						if (decimalPos >= 0) {
							if(log.isWarnEnabled()) {
								log.warn("Field has datatype integer but the string value contains a decimal: " +
										stringValue);
							}
							// A decimal string is truncated toward zero. "3.9" becomes 3, and
							// "-3.9" becomes -3.
							Float f = Float.valueOf(stringValue);
							value.setValue(f.intValue());
						}
						else {
							//Don't drop to float as we'll lose precision accuracy with big integers
							value.setValue(new Integer(stringValue));
						}
					} else if ("FLOAT".equals(datatype) ||
							"NUMBER".equals(datatype)){
						// BigDecimal keeps the decimal text exactly, so "0.1" is stored without
						// binary rounding.
						BigDecimal f = new BigDecimal(stringValue);
						value.setValue(f);
					} else if ("LONG".equals(datatype)){
						int decimalPos = stringValue.indexOf('.');
						if (decimalPos >= 0) {
							if(log.isWarnEnabled()) {
								log.warn("Field has datatype integer but the string value contains a decimal: " +
										stringValue);
							}
							Float f = Float.valueOf(stringValue);
							value.setValue(f.intValue());
						}
						else {
							value.setValue(Long.valueOf(stringValue));
						}
					} else if ("DATE".equals(datatype)) {
						// An input equal to the display date pattern string itself is treated as
						// no value. A form that was left showing its pattern hint therefore saves
						// nothing.
						if (stringValue.equals(Preferences.getPreference("COMMON", "SERVER", "DB_DISPLAY_DATE_FMT"))) {
							value.setValue(null);
						} else {
							// Lenient parsing rolls out-of-range parts forward instead of failing.
							// For example, month 13 becomes January of the next year.
							SimpleDateFormat sdf = new SimpleDateFormat(TeamsConstants.SYSTEM_DATE_FORMAT);
							sdf.setLenient(true);
							Date d = sdf.parse(stringValue);
							// A yyyy pattern reads a short year literally, so "1/1/11" becomes the
							// year 11 AD. That falls before the two-digit window start, so the
							// string is parsed again with yy. This retry happens only when the
							// system format actually contains yyyy.
							if(d.compareTo(TWO_DIGIT_START_YEAR) < 0 &&
							   TeamsConstants.SYSTEM_DATE_FORMAT.contains("yyyy")) {
								if(log.isWarnEnabled()) {
									log.warn("Date conversion of " +
											stringValue +
											" resulted in a date earlier than the default 2 digit date of " +
											new SimpleDateFormat("yyyy").format(TWO_DIGIT_START_YEAR) +
											". Attempting to convert date using a 2 digit year format");

								}
								//In case that the user omitted leading zeroes or just passed a 2 digit year and grossly
								//overshot the 4 digit year (i.e. 11-11-00 results in a date of A.D. 11)
								//retry using a 2 digit year format.
								String twoDigitFormatString = StringUtils.replace(TeamsConstants.SYSTEM_DATE_FORMAT, "yyyy", "yy");
								if (log.isDebugEnabled()) {
									log.debug("Using two digit format " + twoDigitFormatString);
								}
								SimpleDateFormat twoDigitFormat = new SimpleDateFormat(twoDigitFormatString);
								twoDigitFormat.setLenient(true);
								// With yy, SimpleDateFormat maps the year into the window running
								// from 80 years before to 20 years after the window start. For
								// example, "11" lands in 2011 rather than in year 11.
								d = twoDigitFormat.parse(stringValue);
							}
							value.setValue(d);
						}
					}
				} catch (ParseException pe) {
					log.warn("Unable to convert the string value \"" + stringValue + " to a date: " + pe);
				} catch (NumberFormatException nfe) {
					log.warn("Unable to convert the string value \"" + stringValue + "\" to a number: " + nfe);
				}//end catch
			}//end else
		}//end if value not null
	}





	/**
	 *
	 * @param fc MetadataTableField
	 * @param values MetadataValue[]
	 * @throws BaseTeamsException
	 */
	private void setTabularFieldValuesAndValidate(MetadataTableField fc, MetadataValue[] values)
		throws BaseTeamsException
	{
		if (log.isDebugEnabled()) {
			log.debug("::setTabularFieldValuesAndValidate()");
			log.debug("Validating field " + fc.getId() + " with values " + values);
		}

		if (fc.isDomained() && values != null) {
			// Values are cleared before rows are rebuilt, so the result has exactly one row for
			// each incoming value.
			fc.clearValues();
			for (int i=0; i < values.length; i++) {
				// Here only the untrimmed string "---" marks an empty row, and that row is stored
				// as null.
				if (values[i] != null && values[i].getValue() != null && !values[i].getValue().equals("---"))
				{
					//Convert domain value
					fc.setValueAt(i, getDomainValueForField(fc, values[i]));
				}
				else {
					//No value. Just set it to null.
					fc.setValueAt(i, null);
				}
			}
		}
		else if (fc.getCascadingGroupId() != null
				&& !(fc.getCascadingGroupId()).getTeamsId().equals("")
				&& values != null) {

			fc.clearValues();
			for (int i=0; i < values.length; i++) {
				if (values[i] != null && values[i].getValue() != null && !values[i].getValue().equals("---"))
				{
					//Convert domain value
					fc.setValueAt(i, getCascadingDomainValueForField(fc, values[i]));
				}
				else {
					//No value. Just set it to null.
					fc.setValueAt(i, null);
				}
			}
		}
		else {
			//set and validate
			fc.setValues(values);

			// Each row is converted first, then checked against the field's datatype.
			int rows = fc.getRowCount();
			for (int i=0; i < rows; i++) {
				//Convert from String to native data type for datatype validation
				performValueDatatypeConversion(fc.getDataType(), fc.getValueAt(i));
				validateFieldValue(fc, fc.getValueAt(i));
			}
		}

		// A required tabular field must have a non-null value in every row.
		if (fc.isRequired()) {
			validateTableFieldHasNoNulls(fc);
		}

	}

	/**
	 * Validates a domained field value and converts it to a domained value object
	 * with the id and value set if the domained field has a valid value.
	 * @param fc MetadataField
	 * @param fcv MetadataValue
	 * @return MetadataValue
	 * @throws BaseTeamsException If the domained value is not valid
	 */
	private MetadataValue getDomainValueForField(MetadataField fc, MetadataValue fcv) throws BaseTeamsException
	{
		log.debug(">>getDomainValueForField()");
		MetadataValue ret = null;
		Object fcFldVal = fcv.getValue();

		// The null marker and the empty string both mean no value, and the request's value object
		// is cleared as well.
		if (NULL_TEXT.equals(fcFldVal) || EMPTY_TEXT.equals(fcFldVal)) {
			//Convert
			fcFldVal = null;
			fcv.setValue(null);
		}

		if (fcFldVal != null) {
			//Get the appropriate domain value id for the actual value
			DomainValue dv = null;

			// Try to convert the value just in case it's a number but only if it
			// hasn't been converted already.
			if(fcFldVal instanceof String)
			{
				// Numeric domains are compared by number, so a numeric string is converted first.
				// A value that was already converted is passed through as is.
				if ("INTEGER".equals(fc.getDataType())) {
					log.debug("Converting value to Integer");
					fcFldVal = Integer.valueOf((String) fcFldVal);
				} else if ("FLOAT".equals(fc.getDataType())
						|| "NUMBER".equals(fc.getDataType())) {
					log.debug("Converting value to Float");
					fcFldVal = new BigDecimal((String) fcFldVal);
				}
			}

			dv = MetadataFieldTaskHelper.retrieveDomainValueForFieldValue(
					fc.getDomainId(),
					fcFldVal,
					_request,
					_session);
			// A value that is not in the field's domain fails the save.
			if(dv == null)
			{
				//No domain value found for the value
				String msg = new StringBuffer("Invalid domain value(")
				.append(fcv.getValue())
				.append(") for field ").append(fc.getId())
				.append(" with domain id ").append(fc.getDomainId()) .toString();
				log.warn(msg);
				throw new BaseTeamsException("ComponentMsg655391", msg);
			}

			// The returned value wraps the domain value object, not the raw input.
			ret = new MetadataValue(dv);
		}
		log.debug("<<getDomainValueForField()");
		return ret;
	}

	/**
	 *
	 * @param fc MetadataField
	 * @param fcv MetadataValue
	 * @return MetadataValue
	 * @throws BaseTeamsException If cascading domain fails in any way
	 */
	private MetadataValue getCascadingDomainValueForField(MetadataField fc, MetadataValue fcv) throws BaseTeamsException
	{
		log.debug(">>geCascadingDomainValueForField()");
		MetadataValue ret = null;
		Object fcFldVal = fcv.getValue();		// actual value of the field

		if (NULL_TEXT.equals(fcFldVal) || EMPTY_TEXT.equals(fcFldVal)) {
			//Convert
			fcFldVal = null;
			fcv.setValue(null);
		}

		// A null or empty input returns null, and no lookup is made.
		if (fcFldVal != null) {
			//Get the appropriate domain value id for the actual value
			CascadingDomainValue dv = null;

			// Try to convert the value just in case it's a number but only if it
			// hasn't been converted already.
			if(fcFldVal instanceof String)
			{
				if ("INTEGER".equals(fc.getDataType())) {
					log.debug("Converting value to Integer");
					fcFldVal = Integer.valueOf((String) fcFldVal);
				} else if ("FLOAT".equals(fc.getDataType())
								|| "NUMBER".equals(fc.getDataType())) {
					log.debug("Converting value to BigDecimal");
					fcFldVal = new BigDecimal((String) fcFldVal);
				}
			}

			// cascading group id of field
			dv = MetadataFieldTaskHelper.retrieveCascadingDomainValueForFieldValue(
					fc.getCascadingGroupId(), 	// cascading group id for the field
					fcFldVal,					// actual value of the field
					_request,
					_session);

			// A value that is not in the cascading group fails the save.
			if(dv == null)
			{
				//If no domain id value can be determined for the value
				//throw exception
				String msg = new StringBuffer("Invalid cascading domain value(")
				.append(fcv.getValue())
				.append(") for field ").append(fc.getId())
				.append(" with cascading group id ").append(fc.getCascadingGroupId()) .toString();
				log.warn(msg);
				throw new BaseTeamsException("ComponentMsg655391", msg);
			}

			ret = new MetadataValue(dv);
		}
		log.debug("<<geCascadingDomainValueForField()");
		return ret;
	}

	/**
	 * Ensures that none of the fields have an external datasource. If any
	 * do, an exception is thrown.
	 * @param data MetadataFieldsDataMap
	 * @throws BaseTeamsException
	 */
	private void validateThereIsNoExternalDatasourceMetadata(MetadataFieldsDataMap data) throws BaseTeamsException
	{
		if(!data.getExternalDatasourceIds().isEmpty())
		{
			log.debug("External datasource ids were found.");
			//Fields with external datasource were found. Do not allow save operation.
			StringBuffer msgBuf = new StringBuffer("External datasouce metadata fields may not be saved.")
					.append(" The following fields were found to have an external datasource:");

			for(Iterator extIds = data.getExternalDatasourceIds().iterator(); extIds.hasNext();)
			{
				TeamsIdentifier extId = (TeamsIdentifier)extIds.next();
				List fieldList = data.getFieldsForExternalDatasourceId(extId);
				for(Iterator fields = fieldList.iterator(); fields.hasNext();)
				{
					MetadataField field = (MetadataField)fields.next();
					msgBuf.append(field.getId()).append(',');
				}
			}

			//Strip trailing comma
			msgBuf.deleteCharAt(msgBuf.length()-1);

			throw new BaseTeamsException("ComponentMsg655385", msgBuf.toString());
		}
	}

	/**
	 *
	 * @throws BaseTeamsException
	 */
	private void validateAssetsAreLocked() throws BaseTeamsException {
		log.debug(">>validateAssetsAreLocked()");
		// The ids of every asset the user has not locked are collected, so all of them are known
		// before the failure is raised.
		ArrayList failList = new ArrayList(_assets.length);
		for (int i=0; i < _assets.length; i++) {
			if (!AssetEntityUtil.isAssetLockedByUser(_assets[i], _session)) {
				failList.add(_assets[i].getAsset().getAssetId());
			}
		}

		if (!failList.isEmpty()) {
			log.debug("One or more assets failed lock test.");
			BulkAssetResult result = new BulkAssetResult(2);
			result.setListOfFailedAssetId(failList);
			throw new BaseTeamsException("ComponentMsg131119", "All assets must be locked for this operation.");
		}
		log.debug("<<validateAssetsAreLocked()");
	}


	/**
	 * Checks the metadata collection to ensure that it is set up correctly.
	 * @throws IllegalArgumentException If there is an invalid configuration
	 */
	private void validateMetadataCollection()
	{
		log.debug(">>validateMetadataCollection()");
		if (_metadataCollection == null) {
			throw new IllegalArgumentException("Metadata collection cannot be null");
		}

		MetadataField[] fields = _metadataCollection.getAllMetadataFields();
		// An empty collection is rejected, because there would be nothing to save.
		if(fields == null || fields.length == 0) {
			throw new IllegalArgumentException("No metadata fields in the given collection");
		}

		HashSet idSet = new HashSet(fields.length, 1);

		for (int i=0; i < fields.length; i++) {
			// A field id may appear only once in a request.
			if (idSet.contains(fields[i].getId())) {
				throw new IllegalArgumentException("Cannot specify a field more than once: " + fields[i].getId());
			}
			else {
				idSet.add(fields[i].getId());
			}
		}

		log.debug("<<validateMetadataCollection()");
	}

	/**
	 * Given the list of metada field locks, validate that the values in the
	 * requests set are the same
	 * the ones stored in the entity. If they are not, it means
	 * that the fields are locked and an exception is thrown.
	 *
	 * @param metadataFieldLocksList List of metadata field locks for the assets
	 * @throws BaseTeamsException if the metadata fields are locked and cant be overwritten.
	 */
	private void validateMetadataFieldsNotLocked(List<AssetMetadataFieldLock> metadataFieldLocksList) throws BaseTeamsException 
	{
		// The metadata id of the locked field being validated
		TeamsIdentifier metadataId = null;

		// The element of the request's collection with the locked field's id
		MetadataElement metadataElement = null;

		// The request's value of a scalar field
		MetadataValue metadataValue = null;

		// We also need to validate tabular values
		List<MetadataValue> metadataValues = null;
		List<MetadataValue> lockedValues = null;
		
		// A null lock list means there are no locks, so nothing is checked.
		if(metadataFieldLocksList != null)
		{
			// Loop over all metadata field locks
			for(AssetMetadataFieldLock metadataFieldLock : metadataFieldLocksList)
			{
				metadataId = metadataFieldLock.getMetadataFieldId();
				metadataElement = 
					_metadataCollection.findElementById(metadataId);
				
				// Locks for fields not present in the request are skipped
				if(metadataElement == null)
				{
					// A lock on a field the request does not touch cannot block this save.
					continue;
				}
	
				// Compare the metadata field that will be saved to the requests version
				if(metadataElement.isField())
				{
					MetadataField metadataField = ((MetadataField)metadataElement);
					metadataValue = metadataField.getValue();
					// For a non-tabular field the lock holds a single value to compare
					if (!(metadataFieldLock.getMetadataValue().get(0)).equals(metadataValue))
					{
						throw new BaseTeamsException("ComponentMsg131143", "Please ensure that all fields that are being edited are unlocked first");
					}
				}
				else if(metadataElement.isTabular())
				{
					MetadataTableField metadataTableField = (MetadataTableField)metadataElement;
					metadataValues = Arrays.asList(metadataTableField.getValues());
					lockedValues = metadataFieldLock.getMetadataValue();
					// For a tabular field the whole list of values is compared
					if (lockedValues.size() != metadataValues.size()
							|| !lockedValues.containsAll(metadataValues)
							|| !metadataValues.containsAll(lockedValues))
					{
						throw new BaseTeamsException("ComponentMsg131143", "Please ensure that all fields that are being edited are unlocked first");
					}
				}
			}
		}
	}

}
