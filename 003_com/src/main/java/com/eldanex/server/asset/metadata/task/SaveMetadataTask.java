/*
 * Saves metadata values from one MetadataCollection onto one or more assets and refreshes each
 * asset's state modification date. executeTask loads the assets and checks edit permission and
 * deleted state. It drops fields the caller may not edit and optionally runs configured value
 * transformers over cloned fields. It then hands the collection to SaveMetadataTaskHelper, which
 * validates it and groups the fields by database table into a MetadataFieldsDataMap. Scalar tables
 * get updates for rows that already exist per asset and inserts for the rest, while tabular tables
 * are cleared and rewritten or appended to, row index by row index. The request and session stored
 * by executeTask are read by the private helpers, and previous trigger field values are read
 * before the write so trigger messages can be published after the save and its events.
 */
package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.NameValue;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.sql.SqlStatementData;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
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
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.LobUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.MetadataFieldsDataMap;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.task.RetrieveFieldMapTask;
import com.eldanex.server.metadata.transformer.ValueTransformer;
import com.eldanex.server.metadata.util.MetadataSqlBuilderUtil;
import com.eldanex.server.metadata.util.MetadataTaskUtils;
import com.eldanex.server.uoi.entity.UoiEntity;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Sets the metadata for one or more assets. <p>The asset state modification date
 * is updated by this operation.</p>
 */
public class SaveMetadataTask extends AssetTask
{
    /**
     * Preference key under SERVER/EVENTS that getTriggerFieldsEnabled reads, passing "TRUE" as the
     * default, to decide whether trigger field messages are published at all.
     */
    private static final String PUBLISH_METADATA_CHANGE_EVENTS = "PUBLISH_METADATA_CHANGE_EVENTS";
    private static final Log log = LogFactory.getLog(SaveMetadataTask.class);
    
    /**
     * Category and key names for the Preferences lookups below; the asset name table and column
     * both come from the ASSET/CONFIG group.
     */
    private static final String ASSET = "ASSET";
    private static final String CONFIG = "CONFIG";
    private static final String UOIS = "UOIS";
    private static final String ASSET_NAME_TABLE_NAME_STR = "ASSET_NAME_TABLE_NAME";
    private static final String NAME = "NAME";

    /**
     * Keys for the value transformer settings: one switches transformation on or off, the other
     * holds the comma-separated list of transformer classes.
     */
    private static final String METADATA_TRANSFORMERS = "METADATA_TRANSFORMERS";
    private static final String APPLY_VALUE_TRANSFORMATIONS = "APPLY_VALUE_TRANSFORMATIONS";
    private static final String SERVER = "SERVER";
    private static final String VALUE_TRANSFORMERS = "VALUE_TRANSFORMERS";

    /**
     * Class name used when no transformer list is configured; it is loaded reflectively in
     * getConfiguredValueTransformers, so it must have a public no-argument constructor and
     * implement ValueTransformer.
     */
    private static final String DEF_VALUE_TRANSFORMER_IMPL = "com.eldanex.server.asset.metadata.MetadataValueTruncationTransformer";

    /*
     * Name changes should be updated via core asset services.
     */
    private static final String ASSET_NAME_TABLE_NAME = Preferences.getPreference(ASSET, CONFIG, ASSET_NAME_TABLE_NAME_STR, UOIS);
    /**
     * Looked up with the same preference key as the table name, passing NAME as the last argument
     * where the table lookup passes UOIS; updateAssetAttributesForSave compares scalar fields
     * against this table and column pair to detect a name edit.
     */
    private static final String ASSET_NAME_COLUMN_NAME = Preferences.getPreference(ASSET, CONFIG, ASSET_NAME_TABLE_NAME_STR, NAME);
    /**
     * The Boolean(String) constructor yields true only for "true" in any letter case, so a missing
     * or other value turns transformation off; being static final, it is read once when the class
     * is initialized.
     */
    private static final boolean APPLY_VALUE_TRANSFORMERS = new Boolean(Preferences.getPreference(ASSET, METADATA_TRANSFORMERS, APPLY_VALUE_TRANSFORMATIONS));
    /**
     * Replaced during executeTask by the filtered collection and, when transformers apply, its
     * elements are swapped for cloned fields; the event methods read the replaced collection
     * afterwards.
     */
    private MetadataCollection _metadataCollection;
    /**
     * Set at the start of executeTask; the database helpers take their JDBC connection from its
     * storage context, so none of them can run before executeTask.
     */
    private TaskRequest _request;
    private SecuritySession _session;
    /**
     * Turned on by the asset-id constructor or by setApplyImportValidationRules and passed to
     * SaveMetadataTaskHelper to choose its validation rules.
     */
    private boolean _applyImportValidationRules = false;
    /**
     * True only when the caller turned import rules on through the setter; executeTask then skips
     * the metadata edit permission check.
     */
    private boolean _importRulesSetByCaller = false;
    /**
     * When false, asset name and date changes are applied to the in-memory assets but updateAssets
     * is not called.
     */
    private boolean _saveCoreAssetAttributeUpdates = true;
    /**
     * Null until getTriggerFieldsEnabled first reads the preference, then cached for the life of
     * this task instance.
     */
    private Boolean _triggerFieldsEnabled;
    private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils.getInstance();
    /**
     * Passed to SaveMetadataTaskHelper so validation knows the save belongs to a container rename.
     */
    private boolean _isForRenameContainer = false;
    /**
     * Set by setImportContext; when true, trigger messages also need the
     * TRIGGER_PROCESS_FOR_IMPORT preference to be TRUE.
     */
    private boolean _isImportContext = false;
    /**
     * Preference key read under SERVER/EVENTS with "FALSE" as the default; it only matters for
     * import-context saves.
     */
    private static final String TRIGGER_PROCESS_FOR_IMPORT = "TRIGGER_PROCESS_FOR_IMPORT";

    /**
     * Leaves both assets and metadata unset; a subclass or caller has to supply the collection
     * through setMetadataCollection before executeTask reads it.
     */
    protected SaveMetadataTask()
    {
        super((AssetIdentifier) null);
    }

    /**
     * Construct a save metadata task to set the metadata for a set of assets from the
     * given metadata collection.
     * <p>All the pre-save validations will be run.</p>
     * 
     * @param assetIds
     *            the asset ids
     * @param metadata
     *            the metadata
     */
    public SaveMetadataTask(AssetIdentifier[] assetIds, MetadataCollection metadata)
    {
        // Unlike the entity constructors, this one enables import validation rules, but
        // _importRulesSetByCaller stays false, so the edit permission check still runs.
        super(assetIds);
        setMetadataCollection(metadata);
        _applyImportValidationRules = true;
    }

    /**
     * Construct a save metadata task to set the metadata for a set of assets from the
     * given metadata collection.
     * <p>All the pre-save validations will be run.</p>
     * 
     * @param assets
     *            the assets
     * @param metadata
     *            the metadata
     */
    public SaveMetadataTask(AssetEntity[] assets, MetadataCollection metadata)
    {
        // Import validation rules stay off here unless setApplyImportValidationRules turns them
        // on.
        super(assets);
        setMetadataCollection(metadata);
    }
        
    /**
     * Constructor that carries the container rename indication.
     * @param assets
     * @param metadata
     * @param isContainerRename - true if this save is part of a container rename.
     */
    public SaveMetadataTask(AssetEntity[] assets, MetadataCollection metadata, boolean isContainerRename)
    {
        super(assets);
        this.setMetadataCollection(metadata);
        // Only stored and forwarded to SaveMetadataTaskHelper; nothing else in this class reads
        // it.
        _isForRenameContainer=isContainerRename;
    }
    
    /**
     * Sets whether to validate the metadata values as if the metadata had
     * been passed in from the import client.
     * 
     * @param useImportRules
     */
    public void setApplyImportValidationRules(boolean useImportRules)
    {
        // Both flags move together, so passing true also suppresses the permission check in
        // executeTask, and passing false clears any import rules the asset-id constructor enabled.
        _applyImportValidationRules = useImportRules;
        _importRulesSetByCaller = useImportRules;
    }

    /**
     * Set whether this task should save any updated asset attributes to the database. When true,
     * updated asset attributes (e.g., asset name) will be saved; when false, attributes will be
     * manipulated locally but not saved.
     * <p>Note: default behavior is to save changes.</p>
     * @param saveAssetUpdates
     *            true, to save; false, otherwise
     */
    public void setSaveCoreAssetAttributeUpdates(boolean saveAssetUpdates)
    {
        // Checked only at the end of updateAssetAttributesForSave, after the metadata tables have
        // already been written.
        _saveCoreAssetAttributeUpdates = saveAssetUpdates;
    }

    /**
     * Steps run in a fixed order: load and check assets, fill a blank name, filter, transform,
     * validate, read previous trigger values, write tables, update asset attributes, send events,
     * then publish trigger messages. A BaseTeamsException from any step stops the rest, and the
     * returned TaskResult carries no result object.
     */
    public TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // Import validation rules set by the caller also bypass the metadata edit permission check
        // below; those that the asset-id constructor turns on do not.
        if (_applyImportValidationRules)
        {
            log.debug("Using import validation rules");
        }

        // Stored before any helper runs because the save, transform and asset update helpers read
        // the connection and session from these fields.
        _request = request;
        _session = session;

        // load the assets so that the security policy can be accessed
        super.loadAssetsAndSetAssetIds(request, true, session);

        // verify that the assets have the required permissions
        if (!request.isPermissionsCheckingSuppressed() && !_importRulesSetByCaller)
        {
            // Every loaded asset must grant the metadata edit permission named by this key; the
            // check is skipped when the request suppresses permission checks or when the caller
            // set import rules.
            super.validateAssetsHavePermission("text.securityPolicy.permission.MetaDataEditPermission");
        }
        else
        {
            // Reached for either skip reason, so this message does not tell which one applied.
            log.debug("Permissions check suppressed.");
        }

        // verify that the assets are not in deleted state
        validateAssetsAreInDeletedState(getAssets(), session);

        // Beyond this point the assets are loaded and known not to be deleted.
        log.debug("Preparing and validating...");

        // Only for a save on at most one asset: if the collection has an asset name field with no
        // value, or a value whose string is null, the name is filled from that asset's legacy
        // master filename so validation sees a name.
        if((super.getAssetIdList().size() <=1) &&(super.getAssetList().size() <=1) && (_metadataCollection != null))
        {
        	 // The element is cast to MetadataField, so the element with the asset name id has to
        	 // be a scalar field.
        	 MetadataField assetName= (MetadataField)_metadataCollection. findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME);
        	 if((assetName != null) && (assetName.getValue()!= null ) && (assetName.getValue().getStringValue() ==null ))
	            {
	        	 assetName.setValue(getAssets()[0].getLegacyMasterFilename());
	        	 
	            }
        	 else if((assetName!= null) &&( assetName.getValue() == null))
             {
        		 // Second shape of a blank name: the field exists but holds no value object at
        		 // all.
        		 assetName.setValue(getAssets()[0].getLegacyMasterFilename());
           	 }
        }
        
        // filter metadata to exclude fields that are to be excluded
        if ( _metadataCollection != null && _metadataCollection.getMetadataElementList() != null ) {
        	
        	// Size before filtering; a smaller size afterwards means the filter removed fields the
        	// caller may not edit.
        	int noOfFields = _metadataCollection.getMetadataElementList().size();
        	
        	// The filter returns a new collection, which replaces the field; later steps,
        	// including the event methods, only see the fields that survived.
        	_metadataCollection = metadataTaskUtils.filterMetadataCollection(_metadataCollection, request, session);        	
        	
			// The restricted fields are only logged; the save continues with the remaining fields
			// instead of failing.
			if ((_metadataCollection.getMetadataElementList() == null)|| ((_metadataCollection
					.getMetadataElementList() != null)
					&& (noOfFields != _metadataCollection.getMetadataElementList().size()))) {
				log
						.warn("message.error.security.field.do-not-have-permission"
								+ "User does not have permission to some restricted fields ");
			}
        }        
        
        if(APPLY_VALUE_TRANSFORMERS)
        {
	        // Field definitions are loaded for every field id in the collection so transformers
	        // work on the stored definitions carrying the submitted values.
	        MetadataFieldEntity [] fieldEntities = 
	            MetadataEntityStorageManager.getInstance().retrieveFieldEntities(request.getStorageContext(), getMetadataFieldIds());
	        MetadataField[] mdFields = new MetadataField[fieldEntities.length];
	        for (int i = 0; i < fieldEntities.length; i++)
	        {
	            // A clone is used so the values set below stay on a private copy and are not
	            // written into the definition the entity returned.
	            mdFields[i] = MetadataUtils.createCloneForField(fieldEntities[i].getMetadataField());
	            
	            //set the values for table fields and scalar fields on the cloned field
	            if (mdFields[i].isTabular())
	            {
	                ((MetadataTableField) mdFields[i]).setListOfValues
	                (Arrays.asList(_metadataCollection.getValuesForTabularField(mdFields[i].getId())));
	                // The submitted tabular field supplies its overwrite or append mode, which
	                // processTabularTable later reads from the first field of each table.
	                MetadataTableField field = (MetadataTableField)_metadataCollection.findElementById(mdFields[i].getId());
	                ((MetadataTableField)mdFields[i]).setSavedValuesBehaviorMode(field.getSavedValuesBehaviorMode());
	            }
	            else
	            {
	                // Scalar fields take the submitted value looked up by id.
	                mdFields[i].setValue(_metadataCollection.getValueForField(mdFields[i].getId()));
	            }
	            
	        }
	        // The collection now holds the cloned fields, in the order the storage manager
	        // returned them, instead of the submitted elements.
	        _metadataCollection.setMetadataElements(Arrays.asList(mdFields));
	
	        // Transformers change the values in place on these cloned elements, so the helper
	        // below validates the transformed values.
	        applyMetadataValueTransformations(_metadataCollection.getMetadataElementList());
        }
        
        // validate the metadata inputs and prepare the data for saving
        SaveMetadataTaskHelper prepTask = new SaveMetadataTaskHelper(_applyImportValidationRules,_isForRenameContainer);
        MetadataFieldsDataMap fieldMap = prepTask.validateMetadataAndPrepareForSave(super.getAssets(), _metadataCollection, request, session);
        log.debug("Prepare complete.");

        // find all the asset's previous metadata - this is being fetched before update
        // check if we have any trigger fields in metadata collection
        MetadataField[] metadataTriggerFields = null;
        // These stay null when trigger processing is off or no trigger fields are present, which
        // is what skips publishing at the end.
        AssetIdMap previousMetadataValues = null;
        PublishTriggerFieldMessageTask publishTriggerFieldMessageTask = null;

        if (getTriggerFieldsEnabled())
        {
            // Trigger status comes from the system field definitions, not from the submitted
            // elements.
            metadataTriggerFields = getMetadataTriggerFields(_metadataCollection, request, session);
            if (metadataTriggerFields != null && metadataTriggerFields.length > 0)
            {
                log.debug("Found " + metadataTriggerFields.length + " trigger fields.");
                // Collects the ids of the trigger fields so only those fields are read back.
                TeamsIdentifier[] metadataFieldIds = new TeamsIdentifier[metadataTriggerFields.length];
                int i = 0;
                for (MetadataField metadataField : metadataTriggerFields)
                {
                    metadataFieldIds[i++] = metadataField.getId();
                }
                RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(super.getAssets(), metadataFieldIds);

                // Read before saveMetadata runs; afterwards the database would only hold the new
                // values and the change could not be detected.
                previousMetadataValues = (AssetIdMap) retrieveMetadataTask.execute(_request, _session).getResultObject();
                if (previousMetadataValues != null)
                {
                    // Built now with the old values but executed only after the save and the
                    // events.
                    publishTriggerFieldMessageTask = new PublishTriggerFieldMessageTask(metadataTriggerFields, previousMetadataValues, super.getAssetList());
                }
            }
            else 
            {
                log.debug("No trigger fields found for edit.");
            }
        }

        // save the metadata changes
        saveMetadata(fieldMap);
        // At this point all scalar and tabular tables in the field map have been written for every
        // asset id.
        log.debug("Metadata saved.");

        // save the asset attributes associated with the save - i.e. asset name
        updateAssetAttributesForSave(fieldMap);

        // Empty result; callers get no saved values back from this task.
        TaskResult result = new TaskResult();

        // send the ITeamsEvent's for each asset (if necessary)
        if (!request.isEventSendingSuppressed())
        {
            // Both event methods read the current asset list and collection, so they must run
            // after the save.
            log.debug("Posting save events...");
            sendAssetMetadataSavedEvents(session);
            sendContainerMetadataSavedEvents(session);
        }
        else
        {
            log.debug("Events suppressed");
        }
                
        // The preference is re-checked here, but publishing also needs a message task, which
        // exists only when previous values were retrieved.
        if(getTriggerFieldsEnabled())
        {
            if (publishTriggerFieldMessageTask != null)
            {
                    publishTriggerFieldMessageTask.execute(request, session);
            }
        }
        
        log.trace("<<executeTask()");
        return result;
    }

    /**
     * Returns the ids of all fields in the collection in its own order, used to load matching
     * field definitions.
     */
    private TeamsIdentifier[] getMetadataFieldIds()
    {
        MetadataField[] fields = _metadataCollection.getAllMetadataFields();
        TeamsIdentifier[] ret = new TeamsIdentifier[fields.length];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = fields[i].getId();
        }
        return ret;
    }

    /**
     * Each configured transformer runs in list order over the same element list, so a later
     * transformer sees the changes of earlier ones; the task's assets and storage context are
     * passed to each.
     */
    protected void applyMetadataValueTransformations(List<MetadataElement> metadataElements)
    {
        List<ValueTransformer> valueTransformers = getConfiguredValueTransformers();
        
        if(valueTransformers !=null && !valueTransformers.isEmpty())
        {
            Iterator<ValueTransformer> transformerIter = valueTransformers.iterator();

            while (transformerIter.hasNext())
            {
                ValueTransformer transformer = (ValueTransformer) transformerIter.next();
                // Needs _request, which executeTask sets before calling this method.
                transformer.applyTransformation(metadataElements, getAssetCollection(), _request.getStorageContext());
            }
        }
    }

    /**
     * Unwraps each loaded entity to its Asset, keeping the index order of getAssets.
     */
    private Asset[] getAssetCollection()
    {
        AssetEntity[] assetEntities = super.getAssets();
        Asset[] assets = new Asset[assetEntities.length];
        for (int i = 0; i < assetEntities.length; i++)
        {
            AssetEntity entity = assetEntities[i];
            assets[i] = entity.getAsset();
        }
        return assets;
    }

    /**
     * Builds the transformer list once and keeps it in the CacheManager under
     * SERVER/VALUE_TRANSFORMERS. For a preference of "a.B, c.D" each name is trimmed and loaded in
     * turn. String.split always returns at least one element, so the list is cached even when
     * every class failed, and failed classes are not retried while that entry remains.
     */
    @SuppressWarnings("unchecked")
    private List<ValueTransformer> getConfiguredValueTransformers()
    {
        List<ValueTransformer> valueTransformersList = (List<ValueTransformer>)CacheManager.getInstance().getCachedObject(SERVER, VALUE_TRANSFORMERS);
        if(valueTransformersList == null)
        {
            valueTransformersList = new ArrayList<ValueTransformer>();
            String valueTransformer = Preferences.getPreference(ASSET, METADATA_TRANSFORMERS, VALUE_TRANSFORMERS, DEF_VALUE_TRANSFORMER_IMPL);
            String[] valueTransformers = valueTransformer.split(",");
            
            if(valueTransformers != null && valueTransformers.length > 0)
            {
                for (String transformer : valueTransformers)
                {
                    try
                    {
                        // Loaded by name and created through its no-argument constructor; a
                        // missing class, failed construction or a class that is not a
                        // ValueTransformer ends up in the catch below.
                        ValueTransformer transformationToBeApplied = (ValueTransformer)Class.forName(StringUtils.trim(transformer)).newInstance();
                        valueTransformersList.add(transformationToBeApplied);
                    }
                    catch (Exception e)
                    {
                        // A failure only drops that one transformer; the others are still loaded
                        // and the save goes on.
                        log.error("Unable to apply value transformer '" +transformer + "' :"+e);
                    }
                }
                // The cached list is shared by later tasks, so it should not be changed after
                // being stored.
                CacheManager.getInstance().setCachedObject(SERVER, VALUE_TRANSFORMERS, valueTransformersList);
            }
        }
        return valueTransformersList;
    }


    /**
     * Returns all the metadata trigger fields
     * @param metadataCollection
     *            the metadata collection
     * @return all trigger fields
     * @throws BaseTeamsException
     */
    private MetadataField[] getMetadataTriggerFields(MetadataCollection metadataCollection, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Loads the system field map through RetrieveFieldMapTask and keeps, in collection order,
        // each submitted field whose system definition is marked as a trigger field.
        List<MetadataField> triggerFields = new ArrayList<MetadataField>();

        RetrieveFieldMapTask retrieveMetadataTask = new RetrieveFieldMapTask();
        HashMap<TeamsIdentifier, MetadataField> fieldMap = (HashMap<TeamsIdentifier, MetadataField>) retrieveMetadataTask.execute(request, session).getResultObject();

        MetadataField[] fields = metadataCollection.getAllMetadataFields();

        for (MetadataField metadataField : fields)
        {
            // The trigger flag is read from the system definition with the same id, while the
            // field added to the result is the submitted one carrying the new values.
            TeamsIdentifier fieldId = metadataField.getId();

            //get the system one
            MetadataField systemLoadedField = (MetadataField) fieldMap.get(fieldId);
            // check if this is a trigger field
            if (systemLoadedField.isTriggerField())
            {
                triggerFields.add(metadataField);
            }
        }

        // An empty array is returned when no field is a trigger field; executeTask treats that the
        // same as null.
        MetadataField[] result = (MetadataField[]) triggerFields.toArray(new MetadataField[triggerFields.size()]);
        return result;
    }

    /**
     * Delegates to the parent implementation.
     * @param result
     *            the result of the task
     */
    protected void taskSuccessful(TaskResult result, TaskRequest request, SecuritySession session)
    {
        // Only delegates; kept so subclasses have a hook in this class.
        super.taskSuccessful(result, request, session);
    }

    /**
     * Delegates to the parent implementation.
     * @param request
     *            the request that was made to execute the task
     */
    protected void taskFailed(TaskRequest request, SecuritySession session)
    {
        super.taskFailed(request, session);
    }

    /**
     * Builds one workflow save event for each non-null asset that is not a container and sends
     * them in one call.
     */
    private void sendAssetMetadataSavedEvents(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>sendAssetMetadataSavedEvents()");
        boolean debug = log.isDebugEnabled();

        // create the events for each asset
        AssetEntity[] assets = super.getAssets();
        // The array keeps one slot per asset, so slots for containers or null entries stay null in
        // what is passed to the publisher.
        Event[] events = new Event[assets.length];

        // for folders we will send no event for now
        int count = 0;
        for (int i = 0; i < assets.length; i++)
        {
            // Container assets are recognised by comparing the data type with the container type
            // name, ignoring case.
            if (assets[i] != null
                    && !(UoiEntity.DATATYPE.CONTAINER.toString()).equalsIgnoreCase(assets[i].getDataType()))
            {
                if (debug)
                {
                    log.debug("Creating save event for asset " + assets[i].getAsset().getAssetId());
                }
                // Object type, id and name identify the asset the event is about, using its
                // current name after any rename in this save.
                events[i] = new Event(EventConstants.EventContextType.WORKFLOW, 8,
                        WorkflowEvents.SAVE_METADATA_CHANGES_WF);
                events[i].setObjectType("ASSET");
                events[i].setObjectId(assets[i].getAsset().getAssetId().asString());
                events[i].setObjectName(assets[i].getAsset().getName());
                count++;
                log.debug("Event sent");
            }

        }

        // The count only decides whether anything is sent; it is not used to compact the array.
        if (count > 0)
        {
            EventPublisher.sendTeamsEvents(events, true, session);
        }

        log.trace("<<sendAssetMetadataSavedEvents()");
    }


    /**
     * Builds a workflow metadata update event, typed CONTAINER, for every asset whose data type is
     * non-null, each listing the saved field ids.
     */
    private void sendContainerMetadataSavedEvents(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>sendContainerMetadataSavedEvents()");

        Collection<Event> teamsEventCollection = new ArrayList<Event>();
        Event event;
        AssetEntity[] assets = super.getAssets();
        for (int i = 0; i < assets.length; i++)
        {
            if (assets[i].getDataType() != null)
            {
                event = new Event(EventConstants.EventContextType.WORKFLOW,
                        8, WorkflowEvents.METADATA_UPDATE_CONTAINER_EVENT_ID);
                event.setObjectType("CONTAINER");
                event.setObjectId(assets[i].getAsset().getAssetId().asString());
                event.setObjectName(assets[i].getAsset().getName());

                // attach the ids of the saved fields
                MetadataField[] metadataFields = _metadataCollection.getAllMetadataFields();

                // For a collection with three fields each event carries three NameValue entries,
                // all named "MetadataField Id", one per field id.
                List<NameValue> dataList = new ArrayList<NameValue>(metadataFields.length);
                for (MetadataField metadataField : metadataFields)
                {
                    dataList.add(new NameValue("MetadataField Id", metadataField.getId().asString()));
                }
                event.setData(dataList);
                teamsEventCollection.add(event);
            }
        }

        // The events go out in one publisher call, and only when at least one was built.
        if (teamsEventCollection.size() > 0)
        {
            Event[] teamsEventArray = new Event[teamsEventCollection.size()];
            teamsEventArray = (Event[]) teamsEventCollection.toArray(teamsEventArray);
            EventPublisher.sendTeamsEvents(teamsEventArray, true, session);
        }
        log.trace("<<sendAssetMetadataSavedEvents()");

    }

    


	/**
     * Update the saved assets attributes. At present, this includes the asset state
     * last date modified and if editing via metadata fields, should the asset name
     * be changed.
     * 
     * @throws BaseTeamsException
     */
    private void updateAssetAttributesForSave(MetadataFieldsDataMap fieldMap) throws BaseTeamsException
    {
        // Stamps every asset with one shared modification date and, if a scalar field maps to the
        // configured name table and column, the new name, then stores the assets unless core
        // updates are turned off.
        log.trace(">>updateAssetAttributesForSave()");

        AssetEntity[] assets = super.getAssets();
        // One Date object is shared so every asset in the save gets the same timestamp.
        Date d = new Date();

        String newName = null;

        // Only scalar fields are checked; a tabular field never changes the name.
        List<MetadataField> scalarFields = fieldMap.getAllScalarFields();

        if (scalarFields != null)
        {
            Iterator scalarFieldIterator = scalarFields.iterator();
            MetadataField field;
            while (scalarFieldIterator.hasNext())
            {
                field = (MetadataField) scalarFieldIterator.next();

                // A field counts as the asset name when both its table and column match the
                // configured pair; the loop stops at the first match.
                if (ASSET_NAME_TABLE_NAME.equals(field.getTableName())
                        && ASSET_NAME_COLUMN_NAME.equals(field.getColumnName()))
                {
                    log
                            .warn("Asset name was edited via metadata save operation. "
                                    + "This is not a recommended approach to updating the name. "
                                    + "Please use AssetServices instead");
                    // A name field holding a null string leaves newName null, so no asset is
                    // renamed.
                    newName = field.getValue().getStringValue();
                    break;
                }
            }
        }

        for (int i = 0; i < assets.length; i++)
        {
            // Each asset object is changed in place; the update below stores these changes.
            Asset asset = assets[i].getAsset();

            asset.setAssetStateLastUpdateDate(d);

            // set the name (if necessary) - covered by the save state
            // operation below
            if (newName != null)
            {
                // Every asset in the task receives the same new name, so a multi-asset save with a
                // name field renames all of them alike.
                asset.setName(newName);
            }
        }

        if (_saveCoreAssetAttributeUpdates)
        {
            log.debug("Saving core asset attributes...");
            // Stores the date and any new name for all assets in one call through the request's
            // storage context.
            AssetEntityStorageManager.getInstance().updateAssets(assets, _request.getStorageContext(), _session);
        }
        else
        {
            log.debug("Not saving core asset attributes");
        }

        log.trace("<<updateAssetAttributesForSave()");
    }

    /**
     * Save the metadata changes to the database.
     * @param fieldMap
     *            the table map
     * @throws BaseTeamsException
     */
    private void saveMetadata(MetadataFieldsDataMap fieldMap) throws BaseTeamsException
    {
        // Scalar tables are written before tabular ones, each table in the order the field map
        // returns them.
        log.trace(">>saveMetadata()");
        if (!fieldMap.getScalarTableNames().isEmpty())
        {
            log.debug("Scalar tables found.");
            Iterator tableIterator = fieldMap.getScalarTableNames().iterator();
            while (tableIterator.hasNext())
            {
                String table = (String) tableIterator.next();
                // Each scalar table gets an update for rows that exist and an insert for the rest.
                processScalarTable(table, fieldMap.getScalarFieldsForTable(table));
            }
        }

        if (!fieldMap.getTabularTableNames().isEmpty())
        {
            log.debug("Tabular tables found.");
            Iterator tableIterator = fieldMap.getTabularTableNames().iterator();
            while (tableIterator.hasNext())
            {
                String table = (String) tableIterator.next();
                // Each tabular table is cleared or appended to according to the first field's
                // behavior mode.
                processTabularTable(table, fieldMap.getTabularFieldsForTable(table));
            }
        }
        log.trace("<<saveMetadata()");
    }

    /**
     * Process the tabular rows of the fields.
     * @param tableName
     *            the table name
     * @param fields
     *            the tabular fields
     * @throws BaseTeamsException
     */
    private void processTabularTable(String tableName, List fields) throws BaseTeamsException
    {
        // Writes a tabular table row index by row index, inserting the same row for every asset.
        log.trace(">>processTabularTable()");
        
        // The first field stands for the whole table, so the list must not be empty.
        MetadataTableField firstField = (MetadataTableField)fields.get(0);
		// A non-editable field on a table whose name ends in VIEW is skipped without writing
		// anything.
		if (firstField != null
				&& (!firstField.isEditable() && tableName.endsWith("VIEW"))) {
			log.warn("Ignoring "
					+ "inserting values of "
					+ firstField
					+ "< i.e.non editable> into "
					+ tableName
					+ " as it is view" + "............");
			return;
		}
        int rowCount = 0;
        // Mode 0 means overwrite: existing rows of all assets are deleted before inserting; any
        // other mode appends the new rows.
        boolean overwriteRows = firstField.getSavedValuesBehaviorMode() == 0;
        boolean debug = log.isDebugEnabled();
        PreparedStatement ps = null;
        SqlStatementData sqlData = null;
        try
        {
            // delete the existing rows, if necessary
            if (overwriteRows)
            {
                log.debug("Deleting existing rows.");
                deleteRowsFromTable(tableName);
            }
            else
            {
                log.debug("Appending rows");
            }
            // build up the data
            Iterator fieldIterator = fields.iterator();
            MetadataTableField field;
            MetadataValue[] fieldValues;
            // One pass finds whether any field has a non-null value and the length of the longest
            // value array.
            boolean tabularRowHasValues = false;

            while (fieldIterator.hasNext())
            {
                field = (MetadataTableField) fieldIterator.next();
                if (field != null)
                {
                    if (field.getValues() != null && field.getValues().length > 0)
                    {
                        fieldValues = field.getValues();
                        if(!tabularRowHasValues)
                        {
                            for (MetadataValue fieldValue : fieldValues)
                            {
                                if(fieldValue != null && fieldValue.getValue() != null)
                                {
                                    tabularRowHasValues = true;
                                    break;
                                }
                            }
                            
                        }

                        // rowCount becomes the longest value array; with field A holding 3 values
                        // and field B 5, rows 0 to 4 are tried.
                        if (fieldValues.length > rowCount)
                        {
                            rowCount = fieldValues.length;
                        }
                    }
                    
                }
            }
            
            // In overwrite mode the rows were already deleted above, so an all-empty submission
            // leaves no rows for these assets.
            if(tabularRowHasValues == false)
            {
                    log.warn("There is no values entered, hence saving tabular data is stoped for :"+tableName);
                    return;
            }           

            for (int row = 0; row < rowCount; row++)
            {
                // Row indexes where every field is null are skipped, so gaps do not produce empty
                // rows.
                if (isValidRow(fields, row))
                {
                    try
                    {
                        // The insert statement is rebuilt for each row index, passing that index
                        // to the builder.
                        sqlData = MetadataSqlBuilderUtil.buildTableInsertSql(tableName, fields, row);
                        ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
                        if (debug) {
                            log.debug("Executing sql " + sqlData.getSql());
                        }
                        // The row is inserted once per asset id, with the asset id always in
                        // parameter 1.
                        AssetIdentifier[] assetIds = super.getAssetIds();
                        int batchCount = 0;
                        if (debug)
                        {
                            log.debug("Adding row " + row);
                        }
                        for (int assetIdx = 0; assetIdx < assetIds.length; assetIdx++)
                        {
                            if (debug)
                            {
                                log.debug("Processing asset " + assetIds[assetIdx]);
                            }
                            String assetId = assetIds[assetIdx].asString();
                            ps.setString(1, assetId);
                            // The same row values are bound again for each asset because addBatch
                            // keeps only the values current at that point.
                            setStatementValuesForTabularRow(ps, fields, row);
                            ps.addBatch();
                            batchCount++;
                            if (debug)
                            {
                                log.debug("Row added to batch.");
                            }                            
                            // Batches are flushed whenever the configured size is reached, so
                            // memory stays bounded for large asset lists.
                            if (batchCount == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES)
                            {
                                log.debug("Performing batch update...");
                                ps.executeBatch();
                                log.debug("Batch complete.");
                                batchCount = 0;
                                ps.clearBatch();
                            }
                        } // end for each asset
                        // clean up any remaining inserts
                        if (batchCount > 0)
                        {
                            // Flushes the tail left after the last full batch.
                            log.debug("Performing batch update...");
                            ps.executeBatch();
                            log.debug("Batch complete.");                            
                        }
                    }
                    catch (SQLException e)
                    {
                        // Logs which fields and assets were involved, then rethrows so the outer
                        // catch wraps it.
                        String errorMsg = buildErrorMessageForDatabaseError(tableName,fields, super.getAssetIdList());// propagate here
                        log.error(errorMsg);
                        throw e;
                    }
                    finally
                    {
                        // Runs per row, so each statement is cleared and closed before the next
                        // row prepares a new one.
                        if (ps != null)
                        {
                            try
                            {
                                ps.clearBatch(); //make sure the batch is clear
                            }
                            catch (SQLException se)
                            {
                                log.warn("Unable to clear final batch: " + se, se);
                            }
                        }
                        
                        JDBCUtil.closeStatementWithoutSQLException(ps);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            // The SQL of the last built row is reported, or "null" if the error came before any
            // row was built.
            String sql = sqlData != null? sqlData.getSql() : "null";
            // Every SQLException, including those from deletion, becomes one BaseTeamsException
            // with the cannot-save-metadata key.
            throw new BaseTeamsException("message.error.asset.cannot-save-metadata", "A database error occurred executing " + sql, e);
        }
        log.trace("<<processTabularTable()");
    }

    /**
     * Is valid row boolean.
     * 
     * @param fields
     *            the fields
     * @param row
     *            the row
     * @return the boolean
     */
    private boolean isValidRow(List fields, int row)
    {
        // Returns true as soon as any field has a non-null wrapped value at this row index, and
        // false otherwise, including when no field has that many values.
        boolean isValid = false;
        MetadataTableField field;
        MetadataValue[] fieldValues;
        Iterator fieldIterator = fields.iterator();
        while (fieldIterator.hasNext())
        {
            field = (MetadataTableField) fieldIterator.next();
            if (field != null)
            {
                fieldValues = field.getValues();
                if (fieldValues != null && fieldValues.length > row && fieldValues[row] != null)
                {
                    // validate the value held by the MetadataValue, not the MetadataValue itself
                    if (fieldValues[row].getValue() != null)
                    {

                        // A MetadataValue whose wrapped value is null does not make the row valid.
                        return true;
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Deletes the rows of all task assets in chunks of 2000 ids; with 4500 ids it runs two full
     * chunks and then a chunk of 500, and with no ids it does nothing.
     */
    private void deleteRowsFromTable(String tableName) throws SQLException, BaseTeamsException
    {
        AssetIdentifier[] assetIds = super.getAssetIds();
        for (int i = 0; i < assetIds.length / 2000; i++)
        {
            AssetIdentifier[] subArray = new AssetIdentifier[2000];
            System.arraycopy(assetIds, i * 2000, subArray, 0,
                    2000);
            deleteRowsFromTableBatch(subArray, tableName);
        }
        if (assetIds.length % 2000 != 0)
        {
            AssetIdentifier[] subArray = new AssetIdentifier[assetIds.length % 2000];
            System.arraycopy(assetIds, (assetIds.length / 2000)
                    * 2000, subArray, 0, assetIds.length
                    % 2000);
            deleteRowsFromTableBatch(subArray, tableName);
        }
    }

    /**
     * Delete the existing rows from the tabular table.
     * @param tableName
     *            the table name
     * @throws SQLException
     *             the sql exception
     */
    private void deleteRowsFromTableBatch(AssetIdentifier[] assetIds, String tableName) throws SQLException,
            BaseTeamsException
    {
        log.trace(">>deleteRowsFromTable()");
        // The builder produces the DELETE statement and its parameters for this chunk of ids.
        SqlStatementData sqlData = MetadataSqlBuilderUtil.buildDeleteRowsFromTableSql(tableName,
                assetIds);
        
        PreparedStatement ps = null;
        
        try
        {
            ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
            //set the bound variables
            if(sqlData.getObjectToBoundVariableIndexMap() != null && sqlData.getObjectToBoundVariableIndexMap().size() > 0)
            {
                // Each map entry's key is used as the parameter index and its value as the string
                // to bind; values that are not strings are not bound here.
                Set<Map.Entry> entries = sqlData.getObjectToBoundVariableIndexMap().entrySet();
                for (Map.Entry entry : entries) {
                    if(entry.getValue() instanceof String)
                    {
                        ps.setString(((Integer)entry.getKey()).intValue(), (String)entry.getValue());
                    }
                }
            }
            if (log.isDebugEnabled())
            {
                log.debug("Executing delete: " + sqlData.getSql());
            }
            // The number of deleted rows is only logged; zero rows is not treated as an error.
            int rows = ps.executeUpdate();
            if (log.isDebugEnabled())
            {
                log.debug("Deleted " + rows + " rows.");
            }
        }
        finally
        {
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
        log.trace("<<deleteRowsFromTable()");
    }

    /**
     * Determine if the given list of fields contains a LOB field
     * @param fieldList
     *            the field list
     * @return true if the list contains a LOB; false otherwise
     */
    private boolean listContainsALob(List fieldList)
    {
        // Returns true if any field is a BLOB or CLOB column; processScalarTable passes the result
        // as the row-lock flag of the existence query.
        MetadataField field;
        Iterator fields = fieldList.iterator();
        while (fields.hasNext())
        {
            field = (MetadataField) fields.next();
            if ("BLOB".equals(field.getDataType())
                    || "CLOB".equals(field.getDataType()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the list of asset ids that already exist in the given metadata table
     * @param tableName
     *            the table name
     * @param assetIds
     *            the asset ids
     * @return the existing asset ids for the given table
     * @throws SQLException
     *             the sql exception
     */
    private List getExistingAssetIdsForTable(String tableName, AssetIdentifier[] assetIds, boolean lockRows)
            throws SQLException, BaseTeamsException
    {
        // Splits the ids into chunks of 2000, exactly as deleteRowsFromTable does, and adds every
        // id found in the table to one shared list.
        ArrayList ret = new ArrayList(assetIds.length);
        for (int i = 0; i < assetIds.length / 2000; i++)
        {
            AssetIdentifier[] subArray = new AssetIdentifier[2000];
            System.arraycopy(assetIds, i * 2000, subArray, 0,
                    2000);
            getExistingAssetIdsForTableBatch(tableName, subArray, ret, lockRows);
        }
        if (assetIds.length % 2000 != 0)
        {
            AssetIdentifier[] subArray = new AssetIdentifier[assetIds.length
                    % 2000];
            System.arraycopy(assetIds, (assetIds.length / 2000)
                    * 2000, subArray, 0, assetIds.length
                    % 2000);
            getExistingAssetIdsForTableBatch(tableName, subArray, ret, lockRows);
        }
        return ret;
    }

    /**
     * @param tableName
     * @param assetIds
     * @param ret
     * @return the list the found asset ids were added to
     * @throws SQLException
     * @throws BaseTeamsException 
     */
    private List getExistingAssetIdsForTableBatch(String tableName, AssetIdentifier[] assetIds, ArrayList ret,
            boolean lockRows) throws SQLException, BaseTeamsException
    {
        // Selects with an empty field list, so only the id in the first column is read; lockRows
        // is passed to the builder.
        log.trace(">>getExistingAssetIdsForTable()");
        // build the sql
        SqlStatementData sqlData = MetadataSqlBuilderUtil.buildTableSelectSql(tableName,
                Collections.EMPTY_LIST, assetIds, lockRows);
        // Bound string parameters follow the same index-to-value map convention as the delete.
        PreparedStatement ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
        //set the bound variables
        if(sqlData.getObjectToBoundVariableIndexMap() != null && sqlData.getObjectToBoundVariableIndexMap().size() > 0)
        {
            Set<Map.Entry> entries = sqlData.getObjectToBoundVariableIndexMap().entrySet();
            for (Map.Entry entry : entries) {
                if(entry.getValue() instanceof String)
                {
                    ps.setString(((Integer)entry.getKey()).intValue(), (String)entry.getValue());
                }
            }
        }
        
        if (log.isDebugEnabled())
        {
            log.debug("Executing sql " + sqlData.getSql());
        }
        ResultSet rs = null;
        try
        {
            // execute the query
            rs = ps.executeQuery();
            log.debug("Query complete.");
    
            // add all the returned id's
            while (rs.next())
            {
                // Each returned row becomes a new AssetIdentifier built from column 1.
                ret.add(new AssetIdentifier(rs.getString(1)));
            }
        }
        finally
        {
            // cleanup the connections
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
        }
        log.trace("<<getExistingAssetIdsForTable()");
        return ret;
    }

    /**
     * Update any rows that already exist for the same assets and create inserts for
     * rows that do not yet exist.
     * @param tableName
     *            the table name
     * @param fields
     *            the fields
     * @throws BaseTeamsException
     */
    private void processScalarTable(String tableName, List fields) throws BaseTeamsException
    {
        // Upserts one scalar table: asset ids already present get an update and the remaining ids
        // get an insert, all with the same field values.
        log.trace(">>processScalarTable()");
        boolean debug = log.isDebugEnabled();
        if (debug)
        {
            log.debug("Processing table " + tableName);
        }
        AssetIdentifier[] assetIds = super.getAssetIds();

        // copy to the working set so we can remove the inserts
        HashSet idSet = new HashSet(assetIds.length);
        // The working set drops duplicate ids, relying on AssetIdentifier equality, and lets the
        // existing ids be removed in one step.
        for (int i = 0; i < assetIds.length; i++)
        {
            idSet.add(assetIds[i]);
        }

        try
        {
            // get the assets that already exist in the table
            List existingAssetIds = getExistingAssetIdsForTable(tableName, assetIds, listContainsALob(fields));

            // perform the updates, if necessary
            if (!existingAssetIds.isEmpty())
            {
                log.debug("Existing assets found - performing updates...");
                updateExistingScalarRows(tableName, fields, existingAssetIds);
                // After removing the ids that were updated, only ids without a row remain for
                // inserting.
                idSet.removeAll(existingAssetIds);
            }

            // only inserts are left
            if (!idSet.isEmpty())
            {
                log.debug("Found assets needing inserts");
                // Inserts run only for ids absent from the table, so no asset ends up with a
                // second row.
                performScalarInsertsForTable(tableName, fields, idSet);
            }
        }
        catch (SQLException e)
        {
            // Two database-specific value-too-long messages map to the field-exceeded key so the
            // client can report an oversized value; any other database error maps to the generic
            // create error.
            if( e!= null && e.getMessage() !=null && e.getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerException: String or binary data would be truncated") )
            {
                throw new BaseTeamsException("message.error.import.database-field-exceeded", "Unable to create one or more assets: "+e,e);
            }
            else if((e!= null &&  e.getMessage()!=null && e.getMessage().contains("ORA-12899: value too large for column")))
            {
                throw new BaseTeamsException("message.error.import.database-field-exceeded", "Unable to create one or more assets: "+e,e);
            }
            else
            {
                throw new BaseTeamsException("message.error.import.unable-to-create-asset", "Unable to create one or more assets: "+e,e);
            }
        }
        log.trace("<<processScalarTable()");
    }

    /**
     * Update any existing rows in the given table.
     * @param tableName
     *            the table name
     * @param fields
     *            the fields for the table
     * @param existingAssetIds
     *            the asset id's that already exist
     * @throws SQLException
     *             the sql exception
     * @throws BaseTeamsException 
     */
    private void updateExistingScalarRows(String tableName, List fields, List existingAssetIds) throws SQLException, BaseTeamsException
    {
        // Updates the existing rows with one statement, binding the field values from parameter 1
        // and the asset id right after them.
        log.trace(">>updateExistingScalarRows()");
        boolean debug = log.isDebugEnabled();
        // build the sql
        SqlStatementData sqlData = MetadataSqlBuilderUtil
                .buildScalarTableUpdateSql(tableName, fields);
        PreparedStatement ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
        try
        {
            // With 3 fields the values go to parameters 1 to 3 and the asset id to 4, so the
            // builder's WHERE placeholder must follow the SET list.
            int assetIdIndex = fields.size() + 1;
            if (debug)
            {
                log.debug("Executing sql " + sqlData.getSql());
            }
            AssetIdentifier assetId;
            int batchCount = 0;
            Iterator assetIdIterator = existingAssetIds.iterator();        
            
            while (assetIdIterator.hasNext())
            {
                assetId = (AssetIdentifier) assetIdIterator.next();
                if (debug)
                {
                    log.debug("Processing asset " + assetId);
                }
    
                // set the values
                setStatementValuesForScalarRow(ps, fields, 1);
                // Only the asset id changes between batch entries; the field values are the same
                // for every asset.
                ps.setString(assetIdIndex, assetId.asString());
                ps.addBatch();
                batchCount++;
                
                // execute, if necessary
                if (batchCount == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES)
                {
                    // Flushes every full batch and starts a new one.
                    log.debug("Performing batch update...");
                    ps.executeBatch();
                    log.debug("Batch update complete.");
                    ps.clearBatch();
                    batchCount = 0;
                }
            }
            
            // Sends the last, partly filled batch.
            if (batchCount > 0)
            {
                log.debug("Performing batch update...");
                ps.executeBatch();
                log.debug("Batch update complete.");
            }
        }
        finally
        {
            // The batch is cleared and the statement closed even when a batch fails; a failure to
            // clear is only logged.
            if (ps != null)
            {
                try
                {
                    ps.clearBatch(); //make sure the batch is clear
                }
                catch (SQLException se)
                {
                    log.warn("Unable to clear final batch: " + se, se);
                }
            }
            
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }   
        log.trace("<<updateExistingScalarRows()");
    }

    /**
     * Perform the inserts for the given table
     * @param tableName
     *            the table name
     * @param fields
     *            the fields
     * @param assetIdSet
     *            the set of entity keys that require inserts
     * @throws SQLException
     *             the sql exception
     * @throws BaseTeamsException
     */
    private void performScalarInsertsForTable(String tableName, List fields, Set assetIdSet)
            throws SQLException, BaseTeamsException
    {
        // Inserts one row per remaining asset id, asset id in parameter 1 and field values from
        // parameter 2; with 3 fields they take parameters 2, 3 and 4.
        log.trace(">>performScalarInsertsForTable()");
        boolean debug = log.isDebugEnabled();

        SqlStatementData sqlData = MetadataSqlBuilderUtil.buildTableInsertSql(tableName, fields);

        PreparedStatement ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
        try
        {
            if (debug)
            {
                log.debug("Executing sql " + sqlData.getSql());
            }
    
            AssetIdentifier id;
            int batchCount = 0;
            
            // The ids come from a HashSet, so inserts are not made in any particular order.
            Iterator ids = assetIdSet.iterator();
            while (ids.hasNext())
            {
                id = (AssetIdentifier) ids.next();
                if (debug)
                {
                    log.debug("Inserting row for asset " + id);
                }
                ps.setString(1, id.asString());
                setStatementValuesForScalarRow(ps, fields, 2);
                ps.addBatch();
                batchCount++;
    
                log.debug("Row added to batch");
    
                // execute, if necessary
                if (batchCount == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES)
                {
                    log.debug("Performing batch update...");
                    ps.executeBatch();
                    log.debug("Batch complete.");
                    batchCount = 0;
                    ps.clearBatch();
                }
            }
    
            if (batchCount > 0)
            {
                log.debug("Performing batch update...");
                ps.executeBatch();
                log.debug("Batch complete.");
            }
        }
        catch (SQLException e)
        {
            // The message lists all task assets, not only those still to be inserted.
            String errorMsg = buildErrorMessageForDatabaseError(tableName,fields, super.getAssetIdList());// propagate here
            log.error(errorMsg);
            throw e;
        }
        finally
        {
            if (ps != null)
            {
                try
                {
                    ps.clearBatch(); //make sure the batch is clear
                }
                catch (SQLException se)
                {
                    log.warn("Unable to clear final batch: " + se, se);
                }
            }
            
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }      
        
        log.trace("<<performScalarInsertsForTable()");
    }
    
    /**
     * @param tableName
     * @param metadataFieldList
     * @param assetIdList
     */
    private String buildErrorMessageForDatabaseError(String tableName, List metadataFieldList, List assetIdList) 
    {        
        // Appends every field id and every asset id, each followed by ", ", then drops the final
        // two characters. For fields f1, f2 and asset a1 the text ends with "fields:f1, f2, \n
        // associated with the assets:a1".
        StringBuffer errorMsg = new StringBuffer("An error occured while saving metadata on the metadata table:'"+tableName).append("' \n for the metadata fields:");
        MetadataField metadataField = null;
        for (Iterator it = metadataFieldList.iterator(); it.hasNext();)
        {
            metadataField = (MetadataField)it.next();
            errorMsg.append(metadataField.getId()).append(", ");
        }
        errorMsg.append("\n associated with the assets:");
        AssetIdentifier assetId = null;
        for (Iterator it = assetIdList.iterator(); it.hasNext();)
        {
            assetId = (AssetIdentifier)it.next();
            errorMsg.append(assetId.getId()).append(", ");
        }
        return errorMsg.substring(0, errorMsg.length()-2); //remove the last ,
    }

    /**
     * Determine an appropriate sql type for the given datatype.
     * @param datatype
     *            the datayupe
     * @return the corresponding Java Sql type
     */
    private int getSqlTypeForDatatype(String datatype)
    {
        // Used only to type SQL nulls in insertStatementValueAtColumn; INTEGER, FLOAT, NUMBER and
        // LONG all map to NUMERIC.
        if ("CHAR".equals(datatype))
        {
            return Types.VARCHAR;
        }
        if ("DATE".equals(datatype))
        {
            return Types.TIMESTAMP;
        }
        if ("INTEGER".equals(datatype)
                || "FLOAT".equals(datatype)
                || "NUMBER".equals(datatype)
                || "LONG".equals(datatype))
        {
            return Types.NUMERIC;
        }
        if ("CLOB".equals(datatype))
        {
            return Types.CLOB;
        }
        if ("BLOB".equals(datatype))
        {
            return Types.BLOB;
        }

        // Any other datatype name falls back to OTHER for nulls, while a non-null value of that
        // type is rejected further down.
        return Types.OTHER;
    }

    /**
     * Insert the given value at the given index into the given prepared statement.
     * @param ps
     *            the (prepared) statement
     * @param colIndex
     *            the column index
     * @param type
     *            the defined sql field type
     * @param value
     *            the metadata value
     * @throws SQLException
     *             the sql exception
     */
    private void insertStatementValueAtColumn(PreparedStatement ps, int colIndex, String type,
            MetadataValue value) throws SQLException, BaseTeamsException
    {
        // Binds one value according to the field's datatype name; a value of the wrong Java type
        // causes a ClassCastException, which is not wrapped.
        boolean debug = log.isDebugEnabled();
        // A missing MetadataValue and one wrapping null are both written as SQL NULL.
        if (value == null || value.getValue() == null)
        {
            ps.setNull(colIndex, getSqlTypeForDatatype(type));
            if (debug)
            {
                log.debug("Set null for column " + colIndex);
            }
        }
        else
        {
            if (debug)
            {
                log.debug("Evaluating type " + type);
                if ("BLOB".equals(type)
                        || "CLOB".equals(type))
                {
                    log.debug("Setting a lob value");
                }
                else
                {
                    log.debug("Setting value " + value.getValue());
                }
            }
            Object objValue = value.getValue();
            
            // Domain and cascading domain values are unwrapped so the stored field value is what
            // gets written.
            if(value.isDomainValue() && objValue instanceof DomainValue)
            {
                objValue =  ((DomainValue)objValue).getFieldValue();
            }
            if(value.isCascadingDomainValue() && objValue instanceof CascadingDomainValue)
            {
                objValue =  ((CascadingDomainValue)objValue).getFieldValue();
            }
            if ("CHAR".equals(type))
            {
                ps.setString(colIndex, (String) objValue);
            }
            else if ("DATE".equals(type))
            {
                // A Date becomes a Timestamp with the same millisecond time.
                Timestamp time = new Timestamp(((Date) objValue).getTime());
                ps.setTimestamp(colIndex, time);
            }
            else if ("INTEGER".equals(type))
            {
                // intValue drops any fraction and wraps values beyond int range; 3.7 is stored as
                // 3.
                ps.setInt(colIndex, ((Number) objValue).intValue());
            }
            else if ("FLOAT".equals(type)
                    || "NUMBER".equals(type))
            {
                if (objValue instanceof BigDecimal)
                {
                    ps.setBigDecimal(colIndex, (BigDecimal) objValue);
                }
                else
                {
                    // Values that are not BigDecimal are converted through their string form,
                    // so their digits are kept as given.
                    ps.setBigDecimal(colIndex, new BigDecimal(((Number) objValue).toString()));
                }
            }
            else if ("LONG".equals(type))
            {
            	// longValue likewise drops any fractional part.
            	ps.setLong(colIndex, ((Number) objValue).longValue());
            }
            else if ("CLOB".equals(type))
            {
                // LOB values go through LobUtil, which receives the statement's own connection.
                String valueString = (String) objValue;
                LobUtil.setClobAtColumn(ps.getConnection(), ps, colIndex, valueString);
            }
            else if("BLOB".equals(type))
            {
                byte[] bytes = (byte[])objValue;
                LobUtil.setBlobAtColumn(ps.getConnection(), ps, colIndex, bytes);
            }
            else
            {
                // A datatype outside the handled set stops the save with a configuration error.
                throw new BaseTeamsException("ComponentMsg655387", "Unexpected metadata field datatype: " + type + ", verify your configuration.");
            }
        }
    }

    /**
     * Sets the prepared statement values for the tabular row specified.
     * @param ps
     *            the prepared statement
     * @param fields
     *            the tabular table fields
     * @param row
     *            the current tabular row
     * @throws SQLException
     *             the sql exception
     */
    private void setStatementValuesForTabularRow(PreparedStatement ps, List fields, int row) throws SQLException,
            BaseTeamsException
    {
        //do not put any huge logging statements here
        log.trace(">>setStatementValuesForTabularRow()");
        boolean debug = log.isDebugEnabled();
        // assetId will be 1
        int colIndex = 2;
        MetadataTableField field;
        String type;
        MetadataValue value;
        Iterator fieldIterator = fields.iterator();
        while (fieldIterator.hasNext())
        {
            field = (MetadataTableField) fieldIterator.next();
            type = field.getDataType();

            // populate with values only, if they exist
            value = row < field.getRowCount() ? field.getValueAt(row) : null;
            if (debug)
            {
                log.debug("Processing field " + field.getId() + " at index " + colIndex);
            }
            // Null values are not bound and colIndex only advances for bound values, so parameter
            // positions depend on which values the row has; the insert built for the same row must
            // expect exactly those columns.
            if( value != null && value.getValue() !=null)
            {
                insertStatementValueAtColumn(ps, colIndex++, type, value);
            }
            
        }
        log.trace("<<setStatementValuesForTabularRow()");
    }

    /**
     * Set the values for a scalar row in the prepared statement object.
     * @param ps
     *            the prepared statement
     * @param fields
     *            the scalar table fields
     * @param statementStartIndex
     *            the starting index in the value list
     * @throws SQLException
     *             the sql exception
     * @throws BaseTeamsException
     */
    private void setStatementValuesForScalarRow(PreparedStatement ps, List fields, int statementStartIndex)
            throws SQLException, BaseTeamsException
    {
        // Every field is bound, nulls through setNull, so positions run without gaps from
        // statementStartIndex to statementStartIndex plus the field count minus one.
        log.trace(">>setStatementValuesForScalarRow()");
        boolean debug = log.isDebugEnabled();
        int colIndex = statementStartIndex;
        MetadataField field;
        String type;
        MetadataValue value;
        Iterator fieldIterator = fields.iterator();
        while (fieldIterator.hasNext())
        {
            field = (MetadataField) fieldIterator.next();
            type = field.getDataType();

            value = field.getValue();
            if (debug)
            {
                log.debug("Processing field " + field.getId() + " at index " + colIndex);
            }
            insertStatementValueAtColumn(ps, colIndex++, type, value);
        }
        log.trace("<<setStatementValuesForScalarRow()");
    }


    /**
     * Replaces the metadata collection with the metadata collection provided. When
     * executed, values specified within the collection will be extracted for save.
     * <p/>
     * 
     * @param metadataCollection
     *            the metadata collection
     * @see #SaveMetadataTask(AssetIdentifier[], com.eldanex.metadata.MetadataCollection)
     */
    public void setMetadataCollection(MetadataCollection metadataCollection)
    {
        // Replaces the collection that executeTask will filter and save.
        _metadataCollection = metadataCollection;
    }
    
    /**
     * The global switch is read once per task and cached; when it is on and the task is in import
     * context, the import preference is read again on every call and decides the result.
     */
    protected boolean getTriggerFieldsEnabled()
    {
        if(_triggerFieldsEnabled == null)
        {
            String initiateTriggerFieldProcess = Preferences.getPreference(SERVER, "EVENTS", PUBLISH_METADATA_CHANGE_EVENTS, "TRUE");
            _triggerFieldsEnabled = "TRUE".equalsIgnoreCase(initiateTriggerFieldProcess);
        }
            
        if (_triggerFieldsEnabled)
        {
            // check if this is an import
            if(isImportContext())
            {
                String triggerProcessForImport = Preferences.getPreference(SERVER, "EVENTS", TRIGGER_PROCESS_FOR_IMPORT, "FALSE");
                // Only "TRUE" in any letter case enables trigger processing for imports.
                boolean triggerForImportEnabled = Boolean.valueOf("TRUE".equalsIgnoreCase(triggerProcessForImport));
                if(triggerForImportEnabled)
                    return true;
                else
                    return false;
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the _isImportContext
     */
    public boolean isImportContext()
    {
        // Set through setImportContext; only getTriggerFieldsEnabled reads it.
        return _isImportContext;
    }

    /**
     * @param isImportContext the _isImportContext to set
     */
    public void setImportContext(boolean isImportContext)
    {
        _isImportContext = isImportContext;
    }

/**
 * Despite its name, this method throws for the first asset, in array order, whose content state
 * equals DELETED ignoring case; it returns normally only when no asset is deleted.
 */
protected void validateAssetsAreInDeletedState(AssetEntity[] assets, SecuritySession session)
            throws BaseTeamsException
    {

        log.trace(">>validateAssetsAreInDeletedState()");

        for (int i = 0; i < assets.length; i++)
        {
            if (assets[i].getAsset().getContentState().equalsIgnoreCase(
                    "DELETED"))
            {
                // The message names the entity id, while the exception also carries the asset id.
                StringBuilder buf = new StringBuilder("Operation requires asset not to be in deleted state.").append(
                        " Asset ").append(assets[i].getEntityId()).append(" is in deleted state.");
                throw new BaseTeamsException("message.error.asset.delete.deleted", buf.toString(),
                        assets[i].getAsset().getAssetId());
            }
        }

        log.trace("<<validateAssetsAreInDeletedState()");

    }

}
