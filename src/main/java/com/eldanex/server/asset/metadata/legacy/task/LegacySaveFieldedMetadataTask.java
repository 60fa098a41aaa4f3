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
 * LegacySaveFieldedMetadataTask handles the logic for saving only fielded metadata, it is an adapter specific to
 * the structures within CategoryData for the save metadata task interface. Unless, you are adapting the
 * legacy UOI framework, do not use this task ... use {@link SaveMetadataTask}
 */
public final class LegacySaveFieldedMetadataTask extends AssetTask
{
	private static final Log log = LogFactory.getLog( LegacySaveFieldedMetadataTask.class );

	/**
	 * One entry per category; buildMetadataCollection reads every entry and assumes none is null.
	 */
	private CategoryData[] _categoryData;

	public static final String NULL_TEXT = " --- ";

	public static final String EMPTY_TEXT = "";

	private boolean _applyImportValidationRules = false;

	/**
	 * Constructor to save fielded metadata
	 * @param uoiId indicates the uoi ID for the save operation
	 * @param data categorized data container
	 */
	public LegacySaveFieldedMetadataTask( String uoiId, CategoryData[] data )
	{
		super( new AssetIdentifier( uoiId ) );
		_categoryData = data;
	}

	/**
	 * Constructor to save metadata
	 * @param asset indicates the asset ID for the save metadata operation.
	 * @param data categorized data container
	 */
	public LegacySaveFieldedMetadataTask( AssetEntity asset, CategoryData[] data )
	{
		super( asset.asArray() );
		_categoryData = data;
	}

	public void setApplyImportValidationRules( boolean useImportRules )
	{
		_applyImportValidationRules = useImportRules;
	}

	/**
	 * Converts string data into a metadata value. May ignore the given value if it is null or an empty constant.
	 * @param field the field whose data type decides the conversion
	 * @param value the string value to convert
	 * @return the converted metadata value
	 * @throws BaseTeamsException if the value cannot be converted or the data type is unknown
	 */
	private MetadataValue getMetadataValueFromString( MetadataField field, String value )
			throws BaseTeamsException
	{
		Object retObj = null;
		// Blank input, whitespace, "---" and NULL_TEXT all become null, so the field is saved with
		// a MetadataValue holding null, not an empty string.
		if ( value != null && value.length() > 0 )
		{
			if ( value.trim().equals( "---" ) || value.trim().equals( "" ) || NULL_TEXT.equals( value )
					|| EMPTY_TEXT.equals( value ) )
			{
				value = null;
			}
		}

		if ( value != null && value.length() > 0 )
		{
			String type = field.getDataType();

			if ( log.isDebugEnabled() )
			{
				log.debug( "Evaluating type " + type + " for field " + field.getId() + " and value " + value );
			}

			// Domained fields keep the raw string whatever their data type, because the check
			// comes before the type checks.
			if ( field.isDomained() )
			{
				log.debug( "Is domained." );
				retObj = value;
			}
			else if ( "CHAR".equals( type ) )
			{
				retObj = value;
			}
			else if ( "DATE".equals( type ) )
			{
				if ( value.length() > 0 )
				{
					SimpleDateFormat fmt = new SimpleDateFormat( LegacyDateUtil.getMetadataDateFormat() );
					// Non-lenient parsing rejects impossible dates such as month 13, so they are
					// not rolled over into the next year.
					fmt.setLenient( false );

					try
					{
						retObj = fmt.parse( value );
					}
					catch ( ParseException e )
					{
						StringBuffer msg = new StringBuffer( "ParseException - invalid date value (" ).append(
								value ).append( ") for date format " ).append( LegacyDateUtil.getMetadataDateFormat() )
								.append( ':' ).append( e );
						throw new BaseTeamsException( "message.error.default", msg.toString(),
								e );
					}
				}
			}
			else if ( "NUMBER".equals( type ) )
			{
				if ( value.length() > 0 )
				{
					// NUMBER, INTEGER, FLOAT and LONG parsing throws NumberFormatException, not
					// BaseTeamsException, on bad text; for example "1.5" fails for INTEGER and
					// LONG.
					retObj = new BigDecimal( value );
				}
			}
			else if ( "INTEGER".equals( type ) )
			{
				if ( value.length() > 0 )
				{
					retObj = Integer.valueOf( value );
				}
			}
			else if ( "FLOAT".equals( type ) )
			{
				if ( value.length() > 0 )
				{
					retObj = Float.valueOf( value );
				}
			}
			else if ( "LONG".equals( type ) )
			{
				if ( value.length() > 0 )
				{
					retObj = Long.valueOf( value );
				}
			}
			else if ( "CLOB".equals( type ) )
			{
				retObj = value;
			}
			else
			{
				// Any data type not listed, for a field that is not domained, stops the whole
				// save.
				throw new BaseTeamsException( "ComponentMsg655387",
						"Unexpected metadata field datatype: " + type + ", verify your metadata configuration." );
			}
		}

		return new MetadataValue( retObj );
	}

	@Override
	protected TaskResult executeTask( TaskRequest request, SecuritySession session )
			throws BaseTeamsException
	{
		log.debug( ">>executeTask()" );
		super.loadAssetsAndSetAssetIds( request, session );

		// Only the first loaded asset is saved, even when the task was built from an array.
		AssetEntity asset = super.getAssets()[0];

		MetadataCollection mc = buildMetadataCollection( request.getStorageContext() );

		// The metadata goes through the regular SaveMetadataTask; this task only turns the legacy
		// structures into a MetadataCollection.
		SaveMetadataTask metaTask = new SaveMetadataTask( asset.asArray(), mc, false, false );
		metaTask.setApplyImportValidationRules( _applyImportValidationRules );


		log.debug( "Calling save metadata task" );
		TaskResult result = metaTask.execute( request, session );

		log.debug( "<<executeTask()" );
		return result;
	}

	/**
	 * Builds a new MetadataCollection that contains the metadata imported from the remote UOI.
	 * 
	 * @param context The storage context to use in retrieving metadata fields from the system.
	 * @return A new MetadataCollection with the newly imported metadata set.
	 * 
	 * @throws BaseTeamsException if an error occurs during mapping.
	 */
	private MetadataCollection buildMetadataCollection( StorageContext context )
			throws BaseTeamsException
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( ">>buildMetadataCollection()" );
			log.debug( "Building metadata collection for catdata=" + _categoryData );
		}

		MetadataCollection mc = new MetadataCollection();

		// For each category in the UOI.
		for ( int catIdx = 0; catIdx < _categoryData.length; catIdx++ )
		{
			UoiData[] data = _categoryData[catIdx].getUoiData();

			// Load the field definitions for every datum of this category, in datum order.
			MetadataField[] fields = retrieveFieldsForData( context, data );

			// idx walks the fields array. It has to advance for read-only fields as well, or later
			// data would be matched to the wrong field.
			int idx = 0;

			// For each uoi datum:
			for ( int dataIdx = 0; dataIdx < data.length; dataIdx++ )
			{
				// Handle scalar data.
				if ( data[dataIdx].getScalarData() != null )
				{
					MetaScalar ms = data[dataIdx].getScalarData();

					// Increments whether or not the field is editable, keeping idx aligned with
					// the datum order.
					MetadataField mf = fields[idx++];

					if ( mf.isEditable() )
					{
						mf.setValue( getMetadataValueFromString( mf, ms.getValue() ) );
						mc.addMetadataElement( mf );
					}
					// Read only fields are skipped for the save.
					else
					{
						if ( log.isWarnEnabled() )
						{
							log.warn( "Ignoring read only field " + mf.getId() );
						}
					}
				}
				else
				{
					// Handle table data (tablefields).
					MetaTable mt = data[dataIdx].getTableData();
					// A datum without scalar data is treated as a table; a null table here would
					// throw.
					int[] tableIds = mt.getPromptIds();
					String[][] rows = mt.getValues();

					for ( int tableIdx = 0; tableIdx < tableIds.length; tableIdx++ )
					{
						// Each table column maps to one MetadataTableField. For example, 2 scalars
						// followed by a 3-column table use fields[0..4].
						MetadataTableField tf = (MetadataTableField) fields[idx++];
						if ( tf.isEditable() )
						{
							// Mode 0 is passed as given to setSavedValuesBehaviorMode; this class
							// does not define what it means.
							tf.setSavedValuesBehaviorMode( 0 );

							// save these values into each row for the tablefield
							if ( rows != null )
							{
								for ( int row = 0; row < rows.length; row++ )
								{
									// rows[row] is indexed by column, so every row must have at
									// least tableIds.length entries.
									tf.setValueAt( row, getMetadataValueFromString( tf, rows[row][tableIdx] ) );
								}
							}
							mc.addMetadataElement( tf );
						}
						else
						{
							log.warn( "Ignoring read only table field " + tf.getId() );
						}
					}
				}
			}
		}

		log.debug( "<<buildMetadataCollection()" );
		return mc;
	}

	/**
	 * Retrieves the teams identifier mapped to the given legacy id.
	 * @param legacyIdToFieldIdMap map of legacy ids to field ids
	 * @param id the legacy id
	 * @return the field id; never null
	 * @throws BaseTeamsException if no field is mapped to the legacy id
	 */
	private TeamsIdentifier getFieldIdForLegacyId( Map legacyIdToFieldIdMap, Integer id )
			throws BaseTeamsException
	{
		// Raw Map; the keys are Integer legacy prompt ids boxed by the callers.
		TeamsIdentifier ret = (TeamsIdentifier) legacyIdToFieldIdMap.get( id );

		if ( ret == null )
		{
			throw new BaseTeamsException(
					"ComponentMsg655393",
					"No field found for FMC id " + id + ". Please validate the FIELDED_MODEL_COLUMNS and FMC_TO_FIELD_MAP tables." );
		}

		return ret;
	}

	/**
	 * Retrieves an array of metadata fields for the data, one per scalar datum and one per table column.
	 * @param context reference a storage context
	 * @param data used to retrieve the field ids for
	 * @return a list of metadata fields that were found for each field in data. 
	 * @throws BaseTeamsException
	 */
	private MetadataField[] retrieveFieldsForData( StorageContext context, UoiData[] data )
			throws BaseTeamsException
	{
		log.debug( ">>retrieveFieldsForData()" );

		Map idToFieldIdMap = LegacyMetadataEntityStorageManager.getInstance().getLegacyIdToFieldIdMap(
				context );

		ArrayList fieldIdList = new ArrayList();
		for ( int dataIdx = 0; dataIdx < data.length; dataIdx++ )
		{
			// Handle scalar data.
			if ( data[dataIdx].getScalarData() != null )
			{
				MetaScalar ms = data[dataIdx].getScalarData();
				// An unmapped prompt id throws here, before any field entity is loaded.
				fieldIdList.add( getFieldIdForLegacyId( idToFieldIdMap, new Integer( ms.getPromptId() ) ) );
			}
			else
			{
				MetaTable mt = data[dataIdx].getTableData();
				int[] tableIds = mt.getPromptIds();

				for ( int tableIdx = 0; tableIdx < tableIds.length; tableIdx++ )
				{
					fieldIdList.add( getFieldIdForLegacyId( idToFieldIdMap, new Integer( tableIds[tableIdx] ) ) );
				}
			}

		}

		// Relies on retrieveFieldEntities returning entities in the same order as the ids given,
		// since buildMetadataCollection pairs them by position.
		MetadataFieldEntity[] fieldEntities = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(
				context, (TeamsIdentifier[]) fieldIdList.toArray( new TeamsIdentifier[fieldIdList.size()] ) );

		// Mutable clones are used so that setting values does not change the shared field
		// entities.
		MetadataField[] fields = MetadataFieldTaskHelper.createMutableFieldCloneForFieldEntities( fieldEntities );
		log.debug( "<<retrieveFieldsForData()" );
		return fields;
	}
}
