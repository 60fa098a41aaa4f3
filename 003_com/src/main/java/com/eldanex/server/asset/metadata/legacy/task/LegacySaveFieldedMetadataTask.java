package com.eldanex.server.asset.metadata.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.legacy.util.LegacyDateUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.MetadataFieldTaskHelper;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.legacy.entity.LegacyMetadataEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.CategoryData;
import evsara.uoi.engine.MetaScalar;
import evsara.uoi.engine.MetaTable;
import evsara.uoi.engine.UoiData;

/**
 * Task for saving metadata for an asset using the legacy api.
 *
 */
public final class LegacySaveFieldedMetadataTask extends AssetTask {
	
	private static final Log log = LogFactory.getLog(LegacySaveFieldedMetadataTask.class);
	
	private CategoryData[] _categoryData;

	public static final String NULL_TEXT = " --- ";
	public static final String EMPTY_TEXT = "";

	/**
	 * Creates the task for the asset with the given id. The data values may contain the
	 * keyword strings NULL_TEXT and EMPTY_TEXT to clear a field's value.
	 */
	public LegacySaveFieldedMetadataTask(String uoiId, CategoryData[] data) {
		super(new AssetIdentifier(uoiId));
		_categoryData = data;
	}

	public LegacySaveFieldedMetadataTask(AssetEntity asset, CategoryData[] data) {
		super(asset.asArray());
		_categoryData = data;
	}

	/**
	 * Converts the given string into a metadata value of the field's data type.
	 * NULL_TEXT or EMPTY_TEXT give a null value.
	 */
	private MetadataValue getMetadataValueFromString(MetadataField field, String value)
	throws BaseTeamsException {
	
		Object retObj = null;
		// These clear keywords are matched after trimming, so " --- " and "---" both clear the
		// field. A whitespace-only value also trims to EMPTY_TEXT and clears it. An empty string
		// skips the match but gives a null value below anyway.
		if (value != null && value.length() > 0 && (value.trim().equals("---") || 
				value.trim().equals(EMPTY_TEXT) || 
				NULL_TEXT.equals(value) || 
				EMPTY_TEXT.equals(value))) {
			value = null;
		}
		if (value != null && value.length() > 0) {
	
			String type = field.getDataType();

			if (log.isDebugEnabled()) {
			    log.debug("Evaluating type " + type + " for field " + field.getId() + " and value " + value);
			}

			// Domained fields keep the raw string whatever their data type, so no parsing happens
			// for them.
			if (field.isDomained()) {
				log.debug("Is domained.");
				retObj = value;
			} else if ("CHAR".equals(type)) {
				retObj = value;
			} else if ("DATE".equals(type)) {
			    //Get the date format.
			    if (value.length() > 0) {
			        SimpleDateFormat fmt = new SimpleDateFormat(LegacyDateUtil.getMetadataDateFormat());
                    // With strict parsing, an out-of-range date such as month 13 is rejected
                    // instead of rolled over into the next year.
                    fmt.setLenient(false);
                    try {
                        retObj = fmt.parse(value);
                    } catch (ParseException e) {
                        String msg = new StringBuffer("ParseException - invalid date value (").append(value)
                            .append(") for date format ").append(LegacyDateUtil.getMetadataDateFormat()).
                            append(':').append(e).toString();
                        throw new BaseTeamsException("message.error.default", msg, e);
                    }
			    }
			} else if ("NUMBER".equals(type)) {
				if (value.length() > 0) {
					// A malformed number throws NumberFormatException rather than
					// BaseTeamsException, and so does an out-of-range value for INTEGER or LONG.
					retObj = new BigDecimal(value);
				}
			} else if ("INTEGER".equals(type)) {
			    if (value.length() > 0) {
			        retObj = Integer.valueOf(value);
			    }
			} else if ("FLOAT".equals(type)) {
			    if (value.length() > 0) {
			        retObj = Float.valueOf(value);
			    }
			} else if ("LONG".equals(type)) {
                if (value.length() > 0) {
                    retObj = Long.valueOf(value);
                }
            } else {
			    // An unknown type fails only when a non-empty value is given; clearing a field of
			    // any type still succeeds.
			    throw new BaseTeamsException("ComponentMsg655387",
			        "Unexpected metadata field datatype: " +
			        type + ", verify your metadata configuration.");
			}
		}
		return new MetadataValue(retObj);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>executeTask()");

        //Call the super class first to load the assets and fill in their id's.
        super.loadAssetsAndSetAssetIds(request, session);
        // The task is built for a single asset, so only the first loaded asset is used.
        AssetEntity asset = super.getAssets()[0];
        
		MetadataCollection mc = buildMetadataCollection(request.getStorageContext());
		SaveMetadataTask metaTask = new SaveMetadataTask(asset.asArray(), mc);
		
		log.debug("Calling save metadata task");
		TaskResult result = metaTask.execute(request, session);
		log.debug("<<executeTask()");
		return result;
	}


	/**
	 * Builds a metadata collection for this command.
	 */
	private MetadataCollection buildMetadataCollection(StorageContext context) 
	throws BaseTeamsException {

	    if (log.isDebugEnabled()) {
	        log.debug(">>buildMetadataCollection()");
	        log.debug("Building metadata collection for catdata=" + _categoryData);
	    }
	    MetadataCollection mc = new MetadataCollection();
		
	    //For each category
	    for (int catIdx=0; catIdx < _categoryData.length; catIdx++) {
		    UoiData[] data = _categoryData[catIdx].getUoiData();
		    // The fields come back in the same order as the ids collected from data, so idx walks
		    // them in step with the loop below. That loop must use exactly the same
		    // scalar-versus-table branching and column counts, or the values land on the wrong
		    // fields.
		    MetadataField[] fields = retrieveFieldsForData(context, data);
		    
		    int idx = 0;
		    
		    //For each input field
		    for (int dataIdx = 0; dataIdx < data.length; dataIdx++) {		        
				//If scalar data, just add the metadata element
				if (data[dataIdx].getScalarData() != null) {
					
				    MetaScalar ms = data[dataIdx].getScalarData();
					// idx advances even for read-only fields, which keeps the alignment with the
					// fields array.
					MetadataField mf = fields[idx++];
					
					//Set the value for the field, if it is editable
					if (mf.isEditable()) {
						mf.setValue(getMetadataValueFromString(mf, ms.getValue()));
						mc.addMetadataElement(mf);
					} else {
						if (log.isWarnEnabled()) {
							log.warn("Ignoring read only field " + mf.getId());
						}
					}
					
				//If table data, add all the rows
				} else {

					MetaTable mt = data[dataIdx].getTableData();
					int[] tableIds = mt.getPromptIds();
					String[][] rows = mt.getValues();
					
					//Set the value for each column
					for (int tableIdx=0; tableIdx < tableIds.length; tableIdx++) {
						// Each table column is its own field. A ClassCastException here means the
						// legacy id mapped to a field that is not a table field.
						MetadataTableField tf = (MetadataTableField) fields[idx++];

						if (tf.isEditable()) {
							//Set the table field mode for handling saved values
							tf.setSavedValuesBehaviorMode(0);
						
							// When rows is null, the editable column is still added with no values
							// set, using saved-values mode 0.
							if (rows != null) {
								for (int row=0; row < rows.length; row++) {
									// Each row supplies one value per column, indexed by the
									// column's position among the prompt ids.
									tf.setValueAt(row, 
											getMetadataValueFromString(tf, rows[row][tableIdx]));
								}
							}
							mc.addMetadataElement(tf);
                        } else {
                            log.warn("Ignoring read only table field " + tf.getId());
                        }
					}
				}
			}
	    }
	    log.debug("<<buildMetadataCollection()");
		return mc;
	}

	private TeamsIdentifier getFieldIdForLegacyId(Map legacyIdToFieldIdMap, Integer id) throws BaseTeamsException {
	    TeamsIdentifier ret = (TeamsIdentifier) legacyIdToFieldIdMap.get(id);
	    // An unmapped legacy id fails the whole save rather than skipping the field.
	    if (ret == null) {
	        throw new BaseTeamsException("ComponentMsg655393", 
	            new StringBuffer("No field found for FMC id ").append(id).
	            	append(". Please validate the FIELDED_MODEL_COLUMNS and FMC_TO_FIELD_MAP tables.").toString());
	    }
	    return ret;
	}
	
	/**
	 * Using the data elements, retrieves fields from the Teams engine. Fields are returned in
	 * order as read from the data elements.
	 * @throws BaseTeamsException
	 */
	private MetadataField[] retrieveFieldsForData(StorageContext context, UoiData[] data) 
	throws BaseTeamsException {
	    log.debug(">>retrieveFieldsForData()");

	    // The order of ids added below defines the order of the returned fields, which
	    // buildMetadataCollection relies on.
	    Map idToFieldIdMap = LegacyMetadataEntityStorageManager.
	        getInstance().getLegacyIdToFieldIdMap(context);
	    
	    ArrayList fieldIdList = new ArrayList();
	    
	    //For each input field
	    for (int dataIdx = 0; dataIdx < data.length; dataIdx++) {		        
			//If scalar data, add the field id
			if (data[dataIdx].getScalarData() != null) {
				
			    MetaScalar ms = data[dataIdx].getScalarData();
				fieldIdList.add(getFieldIdForLegacyId(idToFieldIdMap, new Integer(ms.getPromptId())));
				
			//If table data, add the field id of each column
			} else {
				MetaTable mt = data[dataIdx].getTableData();
				int[] tableIds = mt.getPromptIds();
				
				for (int tableIdx=0; tableIdx < tableIds.length; tableIdx++) {
					fieldIdList.add(getFieldIdForLegacyId(idToFieldIdMap, new Integer(tableIds[tableIdx])));
				}
			}
		}

	    MetadataFieldEntity[] fieldEntities = MetadataEntityStorageManager.getInstance().
				retrieveFieldEntities(context, (TeamsIdentifier[]) fieldIdList.toArray(
				        new TeamsIdentifier[fieldIdList.size()]));

	    // Mutable clones are returned so that setting values on them does not touch the retrieved
	    // field entities.
	    MetadataField [] fields = 
			MetadataFieldTaskHelper.createMutableFieldCloneForFieldEntities(fieldEntities);

        log.debug("<<retrieveFieldsForData()");
	    return fields;
	}
}
