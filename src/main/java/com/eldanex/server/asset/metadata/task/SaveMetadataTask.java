/*
 * Saves submitted metadata values for a set of assets. executeTask loads and checks the assets,
 * normalizes the asset name, strips fields the caller may not edit, optionally runs configured
 * value transformers, and then passes the collection to SaveMetadataTaskHelper, whose field map
 * drives the SQL writes. Scalar tables are written by update-then-insert per asset, multilingual
 * scalar tables per asset and locale, and tabular tables by an optional delete followed by row
 * inserts, all in batches on the request's JDBC connection. Trigger-field values and the inherited
 * values of public-tree containers are read before the write, so that change messages and index
 * updates can be posted after it. executeTask sets the fields _request and _session and may
 * replace _metadataCollection, and every later helper reads these fields, so the helpers depend on
 * executeTask having run first.
 */
package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.NameValue;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.internal.FilenameSanitizer;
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
import com.eldanex.metadata.MultilingualMetadataValue;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.asset.task.RenameAssetTask;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.LobUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.metadata.MetadataFieldsDataMap;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.inherited.task.GetInheritedFieldValuesForContainersTask;
import com.eldanex.server.metadata.inherited.task.PostIndexFolderUpdatesTask;
import com.eldanex.server.metadata.task.RetrieveFieldMapTask;
import com.eldanex.server.metadata.transformer.ValueTransformer;
import com.eldanex.server.metadata.util.MetadataCompareUtil;
import com.eldanex.server.metadata.util.MetadataSqlBuilderUtil;
import com.eldanex.server.metadata.util.MetadataTaskUtils;
import com.eldanex.server.system.task.ClearCachesTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.uoi.entity.UoiEntity;
import com.eldanex.user.UserIdentifier;

import java.math.BigDecimal;
import java.sql.Connection;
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
 * Saves (updates or inserts) metadata rows for assets.
 *
 */
@SuppressWarnings("unchecked")
public class SaveMetadataTask extends AssetTask
{
	//setting name
	private static final String PUBLISH_METADATA_CHANGE_EVENTS="PUBLISH_METADATA_CHANGE_EVENTS";

	private static final Log log = LogFactory.getLog(SaveMetadataTask.class);
	/**
	 * Setting-category and key names passed to SystemSettingTaskHelper and CacheManager below;
	 * ASSET and CONFIG also locate the settings that name the asset-name table and column.
	 */
	private static final String ASSET = "ASSET";
	private static final String CONFIG = "CONFIG";
	
	/**
	 * UOIS and NAME are the defaults for the table and column that hold the asset name. A scalar
	 * field mapped to that pair renames the in-memory assets in updateAssetAttributesForSave.
	 */
	private static final String UOIS   = "UOIS";
	private static final String ASSET_NAME_TABLE_NAME_STR = "ASSET_NAME_TABLE_NAME";
	private static final String ASSET_NAME_COLUMN_NAME_STR = "ASSET_NAME_COLUMN_NAME";
	private static final String NAME   = "NAME";
	private static final String METADATA_TRANSFORMERS="METADATA_TRANSFORMERS";
	private static final String APPLY_VALUE_TRANSFORMATIONS="APPLY_VALUE_TRANSFORMATIONS";
	private static final String SERVER = "SERVER";
	private static final String VALUE_TRANSFORMERS="VALUE_TRANSFORMERS";
	/**
	 * Class name used when the VALUE_TRANSFORMERS setting is absent;
	 * getConfiguredValueTransformers loads it reflectively like any configured class.
	 */
	private static final String DEF_VALUE_TRANSFORMER_IMPL = "com.eldanex.server.asset.metadata.MetadataValueTruncationTransformer";

	/**
	 * The values to save. executeTask replaces this reference with the filtered collection and,
	 * when transformers are enabled, fills it with cloned fields, so later steps see only what
	 * survived filtering.
	 */
	private MetadataCollection _metadataCollection;
	/**
	 * Request and session captured by executeTask for helpers that take no such parameters; they
	 * stay null until executeTask runs.
	 */
	private TaskRequest _request;
	private SecuritySession _session;
	/**
	 * When true, executeTask skips the edit-permission check and the rename step, and the helper
	 * validates with import rules.
	 */
	private boolean _applyImportValidationRules = false;
	/**
	 * When false, updateAssetAttributesForSave still changes the in-memory assets but does not
	 * persist them through AssetEntityStorageManager.
	 */
	private boolean _saveCoreAssetAttributeUpdates = true;
	/**
	 * Cached result of the PUBLISH_METADATA_CHANGE_EVENTS setting; null until
	 * getTriggerFieldsEnabled first reads it.
	 */
	private Boolean _triggerFieldsEnabled; 
	private static MetadataTaskUtils metadataTaskUtils=MetadataTaskUtils.getInstance();
	/**
	 * Passed to SaveMetadataTaskHelper; only the constructors that take isContainerRename set it.
	 */
	private boolean _isForRenameContainer=false;
	/**
	 * Read only by getTriggerFieldsEnabled, to decide whether the import-specific trigger setting
	 * applies.
	 */
	private boolean _isImportContext = false;
	/**
	 * Controls whether clearCache runs at the end of executeTask; only the four-argument
	 * constructor can turn it off.
	 */
	private boolean clearCache=true;
	
	/**
	 * Consulted only in import context. It defaults to FALSE, so imports publish no trigger
	 * messages unless this setting is enabled.
	 */
	private static final String TRIGGER_PROCESS_FOR_IMPORT = "TRIGGER_PROCESS_FOR_IMPORT";
	
	/**
	 * Maps a container id to the inherited fields whose stored values differ from the submitted
	 * ones. setInheritedMetadataList builds it before the write and
	 * postInheritedMetadataFieldsForIndexing consumes it after; it stays null when nothing
	 * differs.
	 */
	private AssetIdMap<MetadataCollection> _inheritedUpdateMap = null;
	
	/**
	 * Builds a task with no asset ids; the metadata collection must be supplied afterwards through
	 * setMetadataCollection.
	 */
	protected SaveMetadataTask()
	{
		super((AssetIdentifier) null);
	}
	
	/**
	 * Takes asset ids only; executeTask loads the full entities, including their names, before
	 * anything else runs.
	 */
	public SaveMetadataTask(AssetIdentifier[] assetIds, MetadataCollection metadata)
	{
		super(assetIds);
		setMetadataCollection(metadata);
	}

	
	public SaveMetadataTask(AssetEntity[] assets, MetadataCollection metadata)
	{
		super(assets);
		setMetadataCollection(metadata);
		
	}
	
	/**
	 * Variant that also lets the caller skip the cache clear at the end of executeTask by passing
	 * clearCache as false.
	 */
	public SaveMetadataTask(AssetEntity[] assets, MetadataCollection metadata,boolean isContainerRename,boolean clearCache)
	{
		super(assets);
		this.clearCache=clearCache;
		setMetadataCollection(metadata);
		_isForRenameContainer=isContainerRename;
		
	}
	
	public SaveMetadataTask(AssetEntity[] assets, MetadataCollection metadata,boolean isContainerRename)
	{
		super(assets);
		setMetadataCollection(metadata);
		_isForRenameContainer=isContainerRename;
		
	}


	/**
	 * Specify whether or not to use only the import validation rules. This means that some required fields might not be validated.
	 * Also, it's ok to pass nulls for all field values as long as they are not marked import-required
	 * @param useImportRules
	 */
	 public void setApplyImportValidationRules(boolean useImportRules)
	 {
		 _applyImportValidationRules = useImportRules;
	 }
	 
	 /**
	  * Specifies whether or not to save modification dates, etc. to core asset tables. Default is true.
	  * @param saveAssetUpdates
	  */
	public void setSaveCoreAssetAttributeUpdates(boolean saveAssetUpdates)
	{
		 _saveCoreAssetAttributeUpdates = saveAssetUpdates;
	}

	/**
	 * The steps run in a fixed order. Trigger-field values and inherited values are read before
	 * saveMetadata, so they reflect the state stored before this save. Events, trigger messages
	 * and renames run only after the metadata rows and core asset attributes are written. A
	 * BaseTeamsException from any step stops all the steps after it.
	 */
	@Override
	public TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        if (_applyImportValidationRules) { // for the import, we do not want to do this check!
            log.debug("Using import validation rules");
        }

        // Stored for helpers such as saveMetadata and the event senders, which read these fields
        // instead of taking parameters.
        _request = request;
        _session = session;

        // retrieve full asset entity data. only valid assets will be included
        // in the returned asset array
        // names will not be sent into this task, just asset IDs. Trying to get
        // the names from here
        super.loadAssetsAndSetAssetIds(request, true, session);

        // check asset permissions
        if (!(request.isPermissionsCheckingSuppressed()) && (!_applyImportValidationRules)) {
            // This edit-permission check is skipped when the request suppresses permission
            // checking, and also whenever import validation rules are in effect.
            super.validateAssetsHavePermission("text.securityPolicy.permission.MetaDataEditPermission");
        } else {
            log.debug("Permissions check suppressed.");
        }

        // Rejects the whole save if any loaded asset has content state DELETED, before any
        // metadata is touched.
        validateAssetsAreNotInDeletedState(super.getAssets(), session);

        // sanitize provided metadata for insert/update operations
        log.debug("Preparing and validating...");
        // Set only on the single-asset path when a non-null name is submitted. At the end it is
        // compared with the saved name to decide whether a rename is needed.
        String oldName = null;
        
        // Read once per run and defaults to FALSE. When it is false, the name is neither sanitized
        // here nor renamed at the end.
        boolean allowFileNameChange=Boolean.parseBoolean(SystemSettingTaskHelper.getStringSystemSetting(ASSET,CONFIG,"ALLOW_FILE_NAME_CHANGE_IN_REPOSITORY", "FALSE"));
       
        // Name normalization applies only when at most one asset is involved, because it reads the
        // names stored on the first asset.
        if (super.getAssetIdList().size() <=1 && super.getAssetList().size()<=1 ) {

        	if(_metadataCollection!= null){
        		 MetadataField assetName = (MetadataField) _metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME);
        		 if(assetName != null) {
                     // A name field with no value, or with a value whose string is null, falls
                     // back to the asset's legacy master filename.
                     if ((assetName.getValue() != null && assetName.getValue().getStringValue() == null)
                             || assetName.getValue() == null) {
                         assetName.setValue(super.getAssets()[0].getLegacyMasterFilename());
                     }else{
                    	
        				 //sanitize name and set new value
        				 oldName = super.getAssets()[0].getAsset().getName();
        					 String name=assetName.getValue().getStringValue();
                        // Sanitizing happens only when filename changes are allowed; otherwise the
                        // submitted name is saved unchanged.
                        if (allowFileNameChange) {
							 String sanitizedAssetName = FilenameSanitizer.getInstance().sanitize(name);
							 // A sanitizer result that is null or empty also falls back to the
							 // legacy master filename, so an empty name is never written from this
							 // path.
							 if (sanitizedAssetName == null || StringUtils.isEmpty(sanitizedAssetName)) {
								 assetName.setValue(super.getAssets()[0].getLegacyMasterFilename());
							 } else {
								 assetName.getValue().setValue(sanitizedAssetName);
							 }
						}

        				
        			}
        		}
        	}
        	
        }
        
        // strip data from Metadata Collection that the user does not have permission to update
        // for asset management server side apis which execute task directly with a metadata collection
		if (_metadataCollection!=null && _metadataCollection.getMetadataElementList()!=null){
			// Field count taken before filtering, used below to detect whether
			// filterMetadataCollection or removeViewOnlyFieldsFromCollection dropped any field.
			int noOfFields=_metadataCollection.getMetadataElementList().size();
			_metadataCollection = metadataTaskUtils.filterMetadataCollection(_metadataCollection, request, session);
			
			// Scratch map handed to removeViewOnlyFieldsFromCollection; this method does not read
			// it afterwards.
			Map<String,DatabaseTable> tablesMap = new HashMap<String,DatabaseTable>();
			// Filter metadata collections which are System/Restricted and fields which are mapped to VIEWS
			log.debug("Filtering metadata collections which are restricted and fields mapped to "
							+ "VIEWS/ External sources...");
			MetadataTaskUtils.removeViewOnlyFieldsFromCollection(_metadataCollection,request, session,tablesMap);
			
			// Warns instead of failing when filtering emptied the list or removed any field; the
			// save goes on with whatever fields remain.
			if(_metadataCollection.getMetadataElementList()==null || (_metadataCollection.getMetadataElementList()!=null && noOfFields!=_metadataCollection.getMetadataElementList().size())){
				log.warn("message.error.security.field.do-not-have-permission, User does not have permission to some restricted fields and-or VIEW Only fields are filtered.");
			}
			
	    }
		
		// Transformers run only when the APPLY_VALUE_TRANSFORMATIONS setting parses as true.
		// Boolean string parsing treats null or any text other than "true" (in any case) as false.
		boolean applyValueTransformer = new Boolean(SystemSettingTaskHelper.getSystemSetting(ASSET,METADATA_TRANSFORMERS,APPLY_VALUE_TRANSFORMATIONS)).booleanValue();
		if(applyValueTransformer){

			// Loads the stored definitions for the submitted field ids and clones them, so the
			// transformers see the configured field properties with the submitted values copied
			// in.
			MetadataFieldEntity[] fieldEntities = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(request.getStorageContext(), getMetadataFieldIds());
			MetadataField[] mdFields = new MetadataField[fieldEntities.length];
			for(int i=0 ; i < fieldEntities.length ; i++){
				mdFields[i] = MetadataUtils.createCloneForField(fieldEntities[i].getMetadataField());
				//first populate the clone fields with values
				if(mdFields[i].isTabular()){
					((MetadataTableField)mdFields[i]).setListOfValues(Arrays.asList(_metadataCollection.getValuesForTabularField(mdFields[i].getId())));
					//copy the saved values behavior mode onto the clone
					MetadataTableField field = (MetadataTableField)_metadataCollection.findElementById(mdFields[i].getId());
					((MetadataTableField)mdFields[i]).setSavedValuesBehaviorMode(field.getSavedValuesBehaviorMode());
				}else{
					// Scalar clones get the submitted value. Tabular clones, just above, get all
					// submitted rows plus the saved-values behavior mode, which
					// processTabularTable later reads to choose between overwrite and append.
					mdFields[i].setValue(_metadataCollection.getValueForField(mdFields[i].getId()));
				}
			}
			//now we have cloned populated field similar to _metadataCollection exclude the system calculated fields.
			_metadataCollection.setMetadataElements(Arrays.asList(mdFields));
			// Transformers change the elements in place; see applyMetadataValueTransformations for
			// the order in which they run.
			applyMetadataValueTransformations(_metadataCollection.getMetadataElementList());
		}

		// Now we have cleaned metadata collection, we can prep it for saving
		SaveMetadataTaskHelper prepTask = new SaveMetadataTaskHelper(_applyImportValidationRules,_isForRenameContainer);
		MetadataFieldsDataMap fieldMap = prepTask.validateMetadataAndPrepareForSave(super.getAssets(), _metadataCollection, request, session);
		log.debug("Prepare complete.");

		// The trigger bookkeeping stays null unless trigger fields are enabled and present; the
		// publish step after the save is skipped in that case.
		AssetIdMap previousMetadataValues = null;
		PublishTriggerFieldMessageTask publishTriggerFieldMessageTask = null;
		MetadataField[] metadataTriggerFields = null;
		// Previous values are fetched before saveMetadata runs, so PublishTriggerFieldMessageTask
		// can compare the old values with the new ones later.
		if(getTriggerFieldsEnabled()){
			metadataTriggerFields = getMetadataTriggerFields(_metadataCollection,request,session);
			 if (metadataTriggerFields!=null && metadataTriggerFields.length > 0){
				 log.debug("Found " + metadataTriggerFields.length + " trigger fields.");
		    	 
		    	 TeamsIdentifier[] metadataFieldIds = new TeamsIdentifier[metadataTriggerFields.length];
		    	int i = 0;
				for (MetadataField metadataField : metadataTriggerFields) {
					metadataFieldIds[i++] = metadataField.getId();
				}
				
		
		    	// Reads the stored values of just the trigger fields for every asset in the task.
		    	RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(super.getAssets(),metadataFieldIds,true);
		    	previousMetadataValues = (AssetIdMap) retrieveMetadataTask.execute(_request,_session).getResultObject();
		    	// No publisher is created when the retrieval returns null, which also skips
		    	// publishing at the end.
		    	if(previousMetadataValues != null){
		    		publishTriggerFieldMessageTask = new PublishTriggerFieldMessageTask(metadataTriggerFields,previousMetadataValues,super.getAssetList());
		    	}
			 } else {
				log.debug("No trigger fields found for edit.");
		}
		}

		//collect changed inherited field values of public tree containers
		setInheritedMetadataList();
		
		// Writes the scalar, multilingual and tabular tables. A SQL failure comes back as a
		// BaseTeamsException and stops all later steps, including events and renames.
		saveMetadata(fieldMap);
		log.debug("Metadata saved.");

		// Save asset entity and other updates
		postInheritedMetadataFieldsForIndexing();
		// Core attributes are updated after the metadata rows and from the same field map, so a
		// change to the asset-name column also renames the in-memory assets.
		updateAssetAttributesForSave(fieldMap, session.getUserId());

		// The result carries no object; callers learn that the save succeeded only because no
		// exception was thrown.
		TaskResult result = new TaskResult();

		// Asset events and container events both go out unless the request suppresses event
		// sending.
		if (!(request.isEventSendingSuppressed())) {
			log.debug("Posting save events...");
			sendAssetMetadataSavedEvents(session);
            sendContainerMetadataSavedEvents(session);

		} else {
			log.debug("Events suppressed");
		}
		
		// Publishes trigger-field change messages only when a publisher was created before the
		// save.
		if((getTriggerFieldsEnabled()) && (publishTriggerFieldMessageTask!= null )){
				publishTriggerFieldMessageTask.execute(request,session);
			}
			// The rename step uses the name still held in the collection, which may have been
			// sanitized above. It is skipped under import rules or when filename changes are not
			// allowed.
			if (_metadataCollection != null) {
				MetadataField assetName = (MetadataField) _metadataCollection
						.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME);
				if (assetName != null) {
					if (assetName != null && assetName.getValue() != null && !_applyImportValidationRules && allowFileNameChange) {
						MetadataValue	value =assetName.getValue();
						String newName=value.getStringValue();
						if(newName!=null){
							// With one asset, a rename happens only if the name actually changed.
							// For example, old "a.jpg" and new "a.jpg" does nothing, while new
							// "b.jpg" runs RenameAssetTask.
							if(super.getAssets().length==1){
								if(oldName != null && !oldName.equals(newName)){
									this.renameAssets(value.getStringValue(), super.getAssets(), request, session);
								}
							}else{
								// More than one asset processed, rename all of them
								this.renameAssets(value.getStringValue(), super.getAssets(), request, session);
							}
							
						}
					}
				}
			}
		// The cache clear runs last, after all writes and renames; see clearCache for which assets
		// trigger it.
		if(clearCache==true){
			clearCache(request, session);
		}
			log.trace("<<executeTask()");
			return result;
		}

	 /**
	  * Collects the ids of every field in the current collection, in collection order, so their
	  * stored definitions can be looked up.
	  */
	 private TeamsIdentifier[] getMetadataFieldIds(){
		 MetadataField[] fields = _metadataCollection.getAllMetadataFields();
		 TeamsIdentifier[] ret = new TeamsIdentifier[fields.length];
		 for(int i=0 ; i < ret.length ; i++){
			 ret[i] = fields[i].getId();
		 }
		 return ret;
	 }

	

	/**
	 * Runs each configured transformer in configured order over the same element list, so each one
	 * sees the changes made by the previous one. Nothing happens if no transformer could be
	 * loaded.
	 */
	protected void applyMetadataValueTransformations(List<MetadataElement> metadataElements){
		List<ValueTransformer> valueTransformers = getConfiguredValueTransformers();
		if(valueTransformers != null && !valueTransformers.isEmpty()){
			Iterator<ValueTransformer> transformerIter = valueTransformers.iterator();
			while(transformerIter.hasNext()){
				ValueTransformer transformer = transformerIter.next();
				transformer.applyTransformation(metadataElements,
						getAssetCollection(), _request.getStorageContext());
			}
		}
	}

	/**
	 * Unwraps the loaded entities into plain Asset objects, in the same order, for the transformer
	 * API.
	 */
	private Asset[] getAssetCollection(){
		AssetEntity[] assetEntities = super.getAssets();
		Asset[] assets = new Asset[assetEntities.length];
		for(int i=0 ; i < assetEntities.length ; i++){
			assets[i] = assetEntities[i].getAsset();
		}
		return assets;
	}

	/**
	 * Builds the transformer list once and caches it under SERVER/VALUE_TRANSFORMERS. A later
	 * change to the setting takes effect only after that cache entry is cleared.
	 */
	private List<ValueTransformer> getConfiguredValueTransformers(){
		List<ValueTransformer> valueTransformersList =(List) CacheManager.getInstance().getCachedObject(SERVER,VALUE_TRANSFORMERS);
		if(valueTransformersList == null){
			valueTransformersList = new ArrayList<ValueTransformer>();
			String valueTransformer = SystemSettingTaskHelper.getSystemSetting(
				ASSET,METADATA_TRANSFORMERS,VALUE_TRANSFORMERS,
				DEF_VALUE_TRANSFORMER_IMPL);
			// The setting holds comma-separated class names. For example, "p.First, p.Second"
			// yields two entries, each trimmed before Class.forName.
			String[] valueTransformers = valueTransformer.split(",");
			if(valueTransformers != null && valueTransformers.length > 0) {
				for(String transformer:valueTransformers){
					try {
						// Each class needs an accessible no-argument constructor. A class that
						// fails to load or instantiate is logged and skipped, and the other
						// classes are still used.
						ValueTransformer transformationToBeApplied = (ValueTransformer) Class
							.forName(StringUtils.trim(transformer)).newInstance();
						valueTransformersList.add(transformationToBeApplied);
					} catch (Exception e) {
						log.error("Unable to apply value transformer '" + transformer + "' :" + e);
					}
				}
				// The list is cached even when some or all classes failed, so failed classes are
				// not retried on later saves.
				CacheManager.getInstance().setCachedObject(SERVER,VALUE_TRANSFORMERS,valueTransformersList);
			}
		}
		return valueTransformersList;

	}
	
	/**
	 * Decides trigger status from the system-wide field definitions returned by
	 * RetrieveFieldMapTask, but returns the submitted field objects, so callers get their ids
	 * together with the new values.
	 */
	private MetadataField[] getMetadataTriggerFields(MetadataCollection metadataCollection, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		
		
		List<MetadataField> triggerFields = new ArrayList();
		RetrieveFieldMapTask retrieveMetadataTask = new RetrieveFieldMapTask();
		HashMap<TeamsIdentifier, MetadataField> fieldMap  = retrieveMetadataTask.execute(request, session).getResultObject();
		MetadataField[] fields = metadataCollection.getAllMetadataFields();
		
		for (MetadataField metadataField : fields) {
			
			TeamsIdentifier fieldId = metadataField.getId();
			MetadataField systemLoadedField = fieldMap.get(fieldId);
			// Every submitted field id is looked up in the system map, and the result keeps the
			// submission order.
			if (systemLoadedField.isTriggerField()) {
				triggerFields.add(metadataField);
			}

		}
		
		return triggerFields.toArray(new MetadataField[triggerFields.size()]);
	}

	
	
    @Override
	protected void taskSuccessful(TaskResult result, TaskRequest request, SecuritySession session) {
		super.taskSuccessful(result, request, session);
	}

	@Override
	protected void taskFailed(TaskRequest request, SecuritySession session) {
		super.taskFailed(request, session);
	}

	// Creates and sends events that signify that the assets instance metadata
	// fields have changed
	private void sendAssetMetadataSavedEvents(SecuritySession session) throws BaseTeamsException {
		log.trace(">>sendAssetMetadataSavedEvents()");
		boolean debug = log.isDebugEnabled();
		AssetEntity[] assets = super.getAssets();
		// The array is indexed by asset position, so entries skipped in the loop (null assets and
		// container assets) stay null in the array passed to sendTeamsEvents. The send happens
		// only if at least one event was built.
		Event[] events = new Event[assets.length];
		int count = 0;
		for (int i = 0; i < assets.length; i++) {
			// Container assets are left to sendContainerMetadataSavedEvents.
			if(assets[i] != null && !UoiEntity.DATATYPE.CONTAINER.toString().equalsIgnoreCase(assets[i].getDataType())){
				if(debug){
				log.debug("Creating save event for asset " + assets[i].getAsset().getAssetId());
				}
				events[i] = new Event(EventConstants.EventContextType.WORKFLOW, 8, WorkflowEvents.SAVE_METADATA_CHANGES_WF);
				events[i].setObjectType("ASSET");
				events[i].setObjectId(assets[i].getAsset().getAssetId().asString());
				events[i].setObjectName(assets[i].getAsset().getName());

				// instance metadata fields to go in event
				MetadataField[] metadataFields = _metadataCollection.getAllMetadataFields();
				// Each field adds three consecutive entries (id, value, data type), and
				// CONTENT_TYPE is appended last. For example, two fields give seven entries.
				List<NameValue> dataList = new ArrayList<NameValue>(metadataFields.length);
				for (MetadataField metadataField : metadataFields) {
					MetadataValue fieldValue = _metadataCollection.getValueForField(metadataField.getId());

					// add metadataField Id to Name-Value data list
					dataList.add(new NameValue("MetadataField Id", metadataField.getId().asString()));

					// if there's no value specified by the user for this field,
					// set the metadata field value's string value as null
					if (fieldValue == null) {
						dataList.add(new NameValue("MetadataField Value", null));
					} else if (fieldValue.getValue() == null) {
						dataList.add(new NameValue("MetadataField Value", null));
					} else {
						dataList.add(new NameValue("MetadataField Value", fieldValue.getStringValue()));
					}

					// add metadataField Data Type to Name-Value data list
					dataList.add(new NameValue("MetadataField Data Type", metadataField.getDataType()));
				}

				dataList.add(new NameValue("CONTENT_TYPE", assets[i].getContentType()));

				
				events[i].setData(dataList);

				count++;
				log.debug("Event sent");
			}
		}
		if (count > 0) {
			EventPublisher.sendTeamsEvents(events, true, session);
			
		}

		log.trace("<<sendAssetMetadataSavedEvents()");
	}
	
	// Creates and sends events that signify that the container metadata
	// fields have changed
	private void sendContainerMetadataSavedEvents(SecuritySession session) throws BaseTeamsException {
        log.trace(">>sendContainerMetadataSavedEvents()");
        // Unlike the asset events, only events that were actually built are collected here, so the
        // array that gets sent has no gaps.
        Collection<Event> teamsEventCollection = new ArrayList<Event>();
        Event event = null;
        AssetEntity[] assets = super.getAssets();
        for (int i = 0; i < assets.length; i++) {
            // Every asset with a non-null data type gets an event of type CONTAINER here, without
            // the CONTENT_TYPE entry. For example, two fields give six entries.
            if (assets[i].getDataType() != null) {
                event = new Event(EventConstants.EventContextType.WORKFLOW, 8, WorkflowEvents.METADATA_UPDATE_CONTAINER_EVENT_ID);
                event.setObjectType("CONTAINER");
                event.setObjectId(assets[i].getAsset().getAssetId().asString());
                event.setObjectName(assets[i].getAsset().getName());

                // instance metadata fields to go in event
                MetadataField[] metadataFields = _metadataCollection.getAllMetadataFields();
                List<NameValue> dataList = new ArrayList<NameValue>(metadataFields.length);
                for (MetadataField metadataField : metadataFields) {
                    MetadataValue fieldValue = _metadataCollection.getValueForField(metadataField.getId());
                    // add metadataField Id to Name-Value data list
                    dataList.add(new NameValue("MetadataField Id", metadataField.getId().asString()));

                    // if there's no value specified by the user for this field,
                    // set the metadata field value's string value as null
                    if (fieldValue == null) {
                        dataList.add(new NameValue("MetadataField Value", null));
                    } else if (fieldValue.getValue() == null) {
                        dataList.add(new NameValue("MetadataField Value", null));
                    } else {
                        dataList.add(new NameValue("MetadataField Value", fieldValue.getStringValue()));
                    }

                    // add metadataField Data Type to Name-Value data list
                    dataList.add(new NameValue("MetadataField Data Type", metadataField.getDataType()));
                }

                event.setData(dataList);
                teamsEventCollection.add(event);
            }
        }
        if (teamsEventCollection.size() > 0) {
            Event[] teamsEventArray = new Event[teamsEventCollection.size()];
            teamsEventArray = teamsEventCollection.toArray(teamsEventArray);
            EventPublisher.sendTeamsEvents(teamsEventArray, true, session);
        }

        log.trace("<<sendAssetMetadataSavedEvents()");
    }

	
	// Updates general core asset attributes for all assets involved in the save
	private void updateAssetAttributesForSave(MetadataFieldsDataMap fieldMap, UserIdentifier userId) throws BaseTeamsException {
        log.trace(">>updateAssetAttributesForSave()");
        AssetEntity[] assets = super.getAssets();

        // One timestamp is shared by all assets, so their state-update dates match exactly.
        Date d = new Date();
        String newName = null;

        List<MetadataField> scalarFields = fieldMap.getAllScalarFields();
        // The table and column that hold the asset name come from settings and default to UOIS and
        // NAME.
        String  asset_name_table_name = SystemSettingTaskHelper.getSystemSetting(ASSET,CONFIG,ASSET_NAME_TABLE_NAME_STR,UOIS);
        String  asset_name_column_name = SystemSettingTaskHelper.getSystemSetting(ASSET,CONFIG,ASSET_NAME_COLUMN_NAME_STR,NAME);
        if((scalarFields!=null)){
        	Iterator i = scalarFields.iterator();
        	while(i.hasNext()){
        		MetadataField field =(MetadataField) i.next();
        		// Only the first scalar field mapped to that table and column sets the new name,
        		// and its string value is applied to every asset in the task.
        		if(asset_name_table_name.equals(field.getTableName())){
        			if(asset_name_column_name.equals(field.getColumnName())){
        				log.warn("Asset name was edited via metadata save operation. This is not a recommended approach to updating the name. Please use AssetServices instead");
        				newName = field.getValue().getStringValue();
        				break;
        			}
        		}
        	}
        }


        // The in-memory assets are changed in every case; whether the changes reach storage
        // depends on _saveCoreAssetAttributeUpdates.
        for (int i = 0; i < assets.length; i++) {
            Asset asset = assets[i].getAsset();
            asset.setAssetStateLastUpdateDate(d);
            asset.setAssetStateUserId(userId);
            if(newName!=null){
            	asset.setName(newName);
            }
        }

        if (_saveCoreAssetAttributeUpdates) {
            log.debug("Saving core asset attributes...");
            // A single updateAssets call persists all assets through the request's storage
            // context.
            AssetEntityStorageManager.getInstance().updateAssets(assets, _request.getStorageContext(), _session);
        } else {
            log.debug("Not saving core asset attributes");
        }

        log.trace("<<updateAssetAttributesForSave()");
    }

    /**
     * Processes scalar tables first, then multilingual scalar tables, then tabular tables, one
     * table at a time, each with the fields the map assigns to that table.
     */
    private void saveMetadata(MetadataFieldsDataMap fieldMap) throws BaseTeamsException {
        log.trace(">>saveMetadata()");
        if (!fieldMap.getScalarTableNames().isEmpty()) {
            log.debug("Scalar tables found.");
            Iterator tableIterator = fieldMap.getScalarTableNames().iterator();
            while (tableIterator.hasNext()) {
                String table = (String) tableIterator.next();
                processScalarTable(table, fieldMap.getScalarFieldsForTable(table));
            }
        }

        if (!fieldMap.getScalarMultilingualTableNames().isEmpty()) {
            log.debug("Scalar multilingual tables found.");
            Iterator tableIterator = fieldMap.getScalarMultilingualTableNames().iterator();
            while (tableIterator.hasNext()) {
                String table = (String) tableIterator.next();
                processScalarMultilingualTable(table, fieldMap.getScalarMultilingualFieldsForTable(table));
            }
        }

        if (!fieldMap.getTabularTableNames().isEmpty()) {
            log.debug("Tabular tables found.");
            Iterator tableIterator = fieldMap.getTabularTableNames().iterator();
            while (tableIterator.hasNext()) {
                String table = (String) tableIterator.next();
                processTabularTable(table, fieldMap.getTabularFieldsForTable(table));
            }
        }

        log.trace("<<saveMetadata()");
    }

    /**
     * Builds a map from locale to fields out of the submitted multilingual values, then updates
     * the rows that exist for an asset and locale and inserts the rest. For example, field F1 with
     * en and fr values and field F2 with an en value only give {en:[F1,F2], fr:[F1]}.
     */
    private void processScalarMultilingualTable(String tableName, List<MetadataField> fields) throws BaseTeamsException {
        log.trace(">>processScalarMultilingualTable()");
		Map<String, List<MetadataField>> populatedLocalIdFieldMap = new HashMap<String, List<MetadataField>>();

		Iterator<MetadataField> fieldIterator = fields.iterator();
		while (fieldIterator.hasNext()) {
			MetadataField field = fieldIterator.next();
			if (field != null && field.getValue() != null && field.getValue().getMultilingualValues() != null && field.getValue().getMultilingualValues().size() > 0) {
				for (MultilingualMetadataValue multilingualValue : field.getValue().getMultilingualValues()) {
					String localeId = multilingualValue.getLocaleId();
					if (!populatedLocalIdFieldMap.containsKey(localeId)) {
						List<MetadataField> fieldsForLocaleId = new ArrayList<MetadataField>();
						fieldsForLocaleId.add(field);
						populatedLocalIdFieldMap.put(localeId, fieldsForLocaleId);
					} else {
						populatedLocalIdFieldMap.get(localeId).add(field);
					}
				}
			}
		}
		// if there is no locale Id entered by the user then we stop saving the multilingual field associated with that metadata field.
		if (populatedLocalIdFieldMap.isEmpty()) {
			log.debug("There is no multilingual values entered, hence saving multilingual data is stopped for :" + tableName);
			return;
		}

		// idSet starts with every asset in the task. Assets that have a row in any populated
		// locale are removed after the updates, leaving only the assets that need rows for all
		// locales.
		AssetIdentifier[] assetIds = super.getAssetIds();
        HashSet idSet = new HashSet(assetIds.length);
        for (int i = 0; i < assetIds.length; i++) {
            idSet.add(assetIds[i]);
        }

        try {
			// Existing rows are looked up only for locales that have submitted values.
			Map<AssetIdentifier, Set<String>> existingAssetIdLocalesMap = getExistingAssetIdLocalesMapForTable(tableName, assetIds, populatedLocalIdFieldMap.keySet());
			// updateExistingScalarMultilingualRows fills this map with, for each asset, the
			// populated locales that had no row to update.
			Map<AssetIdentifier, Set<String>> partialAssetIdLocalesMap = new HashMap<AssetIdentifier, Set<String>>();

            if (!existingAssetIdLocalesMap.isEmpty()) {
				log.debug("Existing rows for assets found - performing updates...");
				updateExistingScalarMultilingualRows(tableName, existingAssetIdLocalesMap, partialAssetIdLocalesMap, populatedLocalIdFieldMap);
				idSet.removeAll(existingAssetIdLocalesMap.keySet());
			}

			// For example, if asset A has an en row but no fr row, en is updated, A maps to {fr},
			// and one fr row is inserted here.
			if (!partialAssetIdLocalesMap.isEmpty()) {
				log.debug("Found assets needing inserts for some locales");
				performScalarMultilingualInsertsForTable(tableName, fields, partialAssetIdLocalesMap);
			}

			if (!idSet.isEmpty()) {
				log.debug("Found assets needing inserts for all locales");
				// Assets with no row in any populated locale get one new row for each populated
				// locale.
				performScalarMultilingualInsertsForTable(tableName, fields, idSet, populatedLocalIdFieldMap.keySet());
			}

        } catch (SQLException e) {
            // Two driver messages for an oversized value are reported as a field-size error. Any
            // other SQL failure becomes a generic create failure, and a BaseTeamsException thrown
            // inside the block passes through unchanged.
            if (e.getMessage() != null && e.getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerException: String or binary data would be truncated")) {
                throw new BaseTeamsException("message.error.import.database-field-exceeded", "Unable to create one or more assets: " + e, e);
            } else if (e.getMessage() != null && e.getMessage().contains("ORA-12899: value too large for column")) {
                throw new BaseTeamsException("message.error.import.database-field-exceeded", "Unable to create one or more assets: " + e, e);
            }
            throw new BaseTeamsException("message.error.import.unable-to-create-asset", "Unable to create one or more assets: " + e, e);
        }
        log.trace("<<processScalarMultilingualTable()");
    }

    /**
     * Writes one table's tabular rows for every asset: it optionally deletes the existing rows,
     * then inserts each non-empty row once per asset. The first field in the list decides both the
     * view skip and the overwrite mode for the whole table.
     */
    private void processTabularTable(String tableName, List fields) throws BaseTeamsException {
        log.trace(">>processTabularTable()");
        // The field list must not be empty, because get(0) throws IndexOutOfBoundsException on an
        // empty list.
        MetadataTableField firstField = (MetadataTableField) fields.get(0);
        // A non-editable first field on a table whose name ends in VIEW skips the whole table,
        // with only a warning logged.
        if (firstField != null && !firstField.isEditable() && tableName.endsWith("VIEW")) {
            log.warn("Ignoring inserting values of " + firstField
                    + "< i.e.non editable> into " + tableName + " as it is view............");
            return;
        }
        int rowCount = 0;
        // Behavior mode 0 replaces the assets' existing rows; any other mode appends the new rows
        // after them.
        boolean overwriteRows = (firstField.getSavedValuesBehaviorMode() == 0);
        boolean debug = log.isDebugEnabled();
        PreparedStatement ps = null;
        SqlStatementData sqlData = null;
        try {
            // first delete the existing rows, if any
            if (overwriteRows) {
                log.debug("Deleting existing rows.");
                // The delete runs before the empty-values check below. In overwrite mode, a
                // submission whose cells are all null therefore leaves the table with no rows for
                // these assets.
                deleteRowsFromTable(tableName);
            } else {
                log.debug("Appending rows");
            }

            // find the field with the greatest number of rows. that's the
            // number of rows we'll try to insert
            Iterator fieldIterator = fields.iterator();
            // rowCount becomes the length of the longest values array. For example, field A with 3
            // values and field B with 5 give a rowCount of 5.
            boolean tabularRowHasValues = false;
            while (fieldIterator.hasNext()) {
                MetadataTableField field = (MetadataTableField) fieldIterator.next();
                if (field != null && field.getValues() != null && field.getValues().length > 0) {
                    MetadataValue[] fieldValues = field.getValues();
                    // checking whether all filed values are blank
                    if (!tabularRowHasValues) {
                        for (MetadataValue fieldValue : fieldValues) {
                            if (fieldValue != null && fieldValue.getValue() != null) {
                                // this row has values.
                                tabularRowHasValues = true;
                                break;
                            }
                        }
                    }
                    if (fieldValues.length > rowCount) {
                        rowCount = fieldValues.length;
                    }
                }
            }

            //If there is no values then we stop to save the tabular field  associated with that metadata field.
            if (!tabularRowHasValues) {
                log.warn("There is no values entered, hence saving tabular data is stoped for :" + tableName);
                return;
            }

            // perform an insert for each row
            Connection c = _request.getStorageContext().getJDBCConnection();
            // Checked once per table. When the table has a SEQ_NUM column, each inserted row also
            // gets its 1-based row position.
            boolean containsTableSequenceColumn = MetadataSqlBuilderUtil.containsColumn(c, tableName, "SEQ_NUM");
            for (int row = 0; row < rowCount; row++) {
                // Rows whose cells are all null are skipped and leave nothing in the table.
                if (isValidRow(fields, row)) {
                    try {
                        // The SQL is built for each row index, and a new statement is prepared and
                        // then closed in the finally block for every row.
                        sqlData = MetadataSqlBuilderUtil.buildTableInsertSql(tableName, fields, row, containsTableSequenceColumn);
                        ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
                        if (debug) {
                            log.debug("Executing sql " + sqlData.getSql());
                        }
                        AssetIdentifier[] assetIds = super.getAssetIds();
                        int batchCount = 0;
                        if (debug) {
                            log.debug("Adding row " + row);
                        }
                        // The same row values go to every asset; only parameter 1, the asset id,
                        // changes between batch entries.
                        for (int assetIdx = 0; assetIdx < assetIds.length; assetIdx++) {
                            if (debug) {
                                log.debug("Processing asset " + assetIds[assetIdx]);
                            }
                            String assetId = assetIds[assetIdx].asString();
                            ps.setString(1, assetId);
                            setStatementValuesForTabularRow(ps, fields, row, containsTableSequenceColumn);
                            ps.addBatch();
                            batchCount++;
                            if (debug) {
                                log.debug("Row added to batch.");
                            }

                            // With a batch size of B, 2B+1 assets run as B, then B, then 1 in the
                            // tail batch after the loop.
                            if (batchCount == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES) {
                                log.debug("Performing batch update...");
                                ps.executeBatch();
                                log.debug("Batch complete.");
                                batchCount = 0;
                                ps.clearBatch();
                            }
                        }
                        // clear the last batch
                        if (batchCount > 0) {
                            log.debug("Performing batch update...");
                            ps.executeBatch();
                            log.debug("Batch complete.");
                        }
                    } catch (SQLException e) {
                        // Logs which table, fields and assets failed, then rethrows so the outer
                        // catch can wrap the error with the SQL text.
                        String errorMsg = buildErrorMessageForDatabaseError(tableName, fields, super.getAssetIdList());
                        log.error(errorMsg);
                        throw e;
                    } finally {
                        if (ps != null) {
                            try {
                                ps.clearBatch();
                            } catch (SQLException se) {
                                log.warn("Unable to clear final batch: " + se, se);
                            }
                        }
                        JDBCUtil.closeStatementWithoutSQLException(ps);

                    }
                }
            }
        } catch (SQLException e) {
            // If the failure came from the delete, before any insert SQL was built, the message
            // shows "null" in place of the SQL.
            String sql = (sqlData != null) ? sqlData.getSql() : "null";
            throw new BaseTeamsException("message.error.asset.cannot-save-metadata","A database error occurred executing " + sql, e);
        }
        log.trace("<<processTabularTable()");
    }

    /**
     * Returns true as soon as any field has a non-null value at this row index. Fields shorter
     * than the row, and null cells, do not count.
     */
    private boolean isValidRow(List fields, int row) {
        boolean isValid = false;
        Iterator fieldIterator = fields.iterator();
        while (fieldIterator.hasNext()) {
            MetadataTableField field = (MetadataTableField) fieldIterator.next();
            if (field != null) {
                MetadataValue[] fieldValues = field.getValues();
                if (fieldValues != null && fieldValues.length > row) {
                    if (fieldValues[row] != null && fieldValues[row].getValue() != null) {
                        return true;
                    }
                }
            }
        }

        return isValid;
    }

    // at most this many asset ids are used in one in clause.
    private static final int nRowsDeleted = 2000;

    /**
     * Splits the task's asset ids into chunks of nRowsDeleted and deletes each chunk with one
     * statement. For example, 4500 ids give chunks 0–1999 and 2000–3999, then a remainder of 500
     * starting at index 4000.
     */
    private void deleteRowsFromTable(String tableName) throws SQLException, BaseTeamsException {

        AssetIdentifier[] assetIds = super.getAssetIds();

        for (int i = 0; i < assetIds.length / nRowsDeleted; i++) {
            AssetIdentifier[] subArray = new AssetIdentifier[nRowsDeleted];
            System.arraycopy(assetIds, i * nRowsDeleted, subArray, 0, nRowsDeleted);
            deleteRowsFromTableBatch(subArray, tableName);
        }

        // The remainder branch runs only when the count is not a multiple of the chunk size, so
        // 4000 ids give exactly two full chunks and no empty statement.
        if (assetIds.length % nRowsDeleted != 0) {
            AssetIdentifier[] subArray = new AssetIdentifier[assetIds.length % nRowsDeleted];
            System.arraycopy(assetIds, (assetIds.length / nRowsDeleted * nRowsDeleted), subArray, 0, (assetIds.length % nRowsDeleted));
            deleteRowsFromTableBatch(subArray, tableName);
        }
    }

    /**
     * Binds only the String entries of the builder's map from parameter index to value, at their
     * 1-based indices; entries of any other type are not bound here.
     */
    private void deleteRowsFromTableBatch(AssetIdentifier[] assetIds, String tableName) throws SQLException, BaseTeamsException {
        log.trace(">>deleteRowsFromTable()");
        SqlStatementData sqlData = MetadataSqlBuilderUtil.buildDeleteRowsFromTableSql(tableName, assetIds);
        PreparedStatement ps = null;
        try {
            ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
            if(sqlData.getObjectToBoundVariableIndexMap() != null && sqlData.getObjectToBoundVariableIndexMap().size() > 0){
        		Set<Map.Entry> entries = sqlData.getObjectToBoundVariableIndexMap().entrySet();
        		for(Map.Entry entry : entries){
        			if(entry.getValue() instanceof String){
        			ps.setString((Integer)entry.getKey(), (String)entry.getValue());
        			}
        		}
        	}
            if (log.isDebugEnabled()) {
                log.debug("Executing delete: " + sqlData.getSql());
            }
            int rows = ps.executeUpdate();
            if (log.isDebugEnabled()) {
                log.debug("Deleted " + rows + " rows.");
            }
        } finally {
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
        log.trace("<<deleteRowsFromTable()");

    }

    /**
     * Used to choose lockRows for the existence query in processScalarTable; returns true if any
     * field is of type BLOB or CLOB.
     */
    private boolean listContainsALob(List fieldList) {
        Iterator fields = fieldList.iterator();
        while (fields.hasNext()) {
            MetadataField field = (MetadataField) fields.next();
            if ("BLOB".equals(field.getDataType()) || "CLOB".equals((field.getDataType()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same chunking as deleteRowsFromTable. Every chunk appends to the single ret list,
     * so the result covers all chunks.
     */
    private List getExistingAssetIdsForTable(String tableName, AssetIdentifier[] assetIds, boolean lockRows) throws SQLException, BaseTeamsException {
        ArrayList ret = new ArrayList(assetIds.length);

        for (int i = 0; i < assetIds.length / nRowsDeleted; i++) {
            AssetIdentifier[] subArray = new AssetIdentifier[nRowsDeleted];
            System.arraycopy(assetIds, i * nRowsDeleted, subArray, 0, nRowsDeleted);
            getExistingAssetIdsForTableBatch(tableName, subArray, ret, lockRows);
        }

        if (assetIds.length % nRowsDeleted != 0) {
            AssetIdentifier[] subArray = new AssetIdentifier[assetIds.length % nRowsDeleted];
            System.arraycopy(assetIds, (assetIds.length / nRowsDeleted * nRowsDeleted), subArray, 0, (assetIds.length % nRowsDeleted));
            getExistingAssetIdsForTableBatch(tableName, subArray, ret, lockRows);
        }

        return ret;

    }
    /**
     * Selects the existing rows for one chunk with an empty column list and reads the asset id
     * from column 1; lockRows is passed through to the SQL builder.
     */
    private List getExistingAssetIdsForTableBatch(String tableName, AssetIdentifier[] assetIds, ArrayList ret, boolean lockRows) throws SQLException, BaseTeamsException {
        log.trace(">>getExistingAssetIdsForTable()");
        SqlStatementData sqlData = MetadataSqlBuilderUtil.buildTableSelectSql(tableName, Collections.EMPTY_LIST, false, assetIds, lockRows);
        PreparedStatement ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
        if(sqlData.getObjectToBoundVariableIndexMap() != null && sqlData.getObjectToBoundVariableIndexMap().size() > 0){
    		Set<Map.Entry> entries = sqlData.getObjectToBoundVariableIndexMap().entrySet();
    		for(Map.Entry entry : entries){
    			if(entry.getValue() instanceof String){
    			ps.setString((Integer)entry.getKey(), (String)entry.getValue());
    			}
    		}
    	}
        if (log.isDebugEnabled()) {
            log.debug("Executing sql " + sqlData.getSql());
        }
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            log.debug("Query complete.");
            while (rs.next()) {
                ret.add(new AssetIdentifier(rs.getString(1)));
            }
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
        }

        log.trace("<<getExistingAssetIdsForTable()");
        return ret;
    }

	/**
	 * Returns a map of asset IDs to the locale IDs for which rows already exist.
	 *
	 * LocaleIDs are limited to those where metadata field values have been entered.
	 */
	private Map<AssetIdentifier, Set<String>> getExistingAssetIdLocalesMapForTable(String tableName, AssetIdentifier[] assetIds, Set<String> populatedLocaleSet)
			throws SQLException, BaseTeamsException
    {

		// The initial capacity is the asset count capped at the chunk size; the map still grows
		// past it when needed.
		Map<AssetIdentifier, Set<String>> ret = new HashMap<AssetIdentifier, Set<String>>(assetIds.length > nRowsDeleted ? nRowsDeleted : assetIds.length);

        for (int i = 0; i < assetIds.length / nRowsDeleted; i++) {
            AssetIdentifier[] subArray = new AssetIdentifier[nRowsDeleted];
            System.arraycopy(assetIds, i * nRowsDeleted, subArray, 0, nRowsDeleted);
			getExistingAssetIdLocalesMapForTableBatch(tableName, subArray, ret, populatedLocaleSet);
        }

        if (assetIds.length % nRowsDeleted != 0) {
            AssetIdentifier[] subArray = new AssetIdentifier[assetIds.length % nRowsDeleted];
            System.arraycopy(assetIds, (assetIds.length / nRowsDeleted * nRowsDeleted), subArray, 0, (assetIds.length % nRowsDeleted));
			getExistingAssetIdLocalesMapForTableBatch(tableName, subArray, ret, populatedLocaleSet);
        }

        return ret;

    }
	/**
	 * Reads column 1 as the asset id and column 2 as the locale id. Rows in locales without
	 * submitted values are ignored.
	 */
	private Map<AssetIdentifier, Set<String>> getExistingAssetIdLocalesMapForTableBatch(String tableName, AssetIdentifier[] assetIds, Map<AssetIdentifier, Set<String>> ret, Set<String> populatedLocaleSet)
			throws SQLException, BaseTeamsException {
        log.trace(">>getExistingAssetIdLocaleMapForTableBatch()");
		SqlStatementData sqlData = MetadataSqlBuilderUtil.buildTableSelectSql(tableName, Collections.EMPTY_LIST, true, assetIds, false);
        PreparedStatement ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
        if(sqlData.getObjectToBoundVariableIndexMap() != null && sqlData.getObjectToBoundVariableIndexMap().size() > 0){
    		Set<Map.Entry> entries = sqlData.getObjectToBoundVariableIndexMap().entrySet();
    		for(Map.Entry entry : entries){
    			if(entry.getValue() instanceof String){
    			ps.setString((Integer)entry.getKey(), (String)entry.getValue());
    			}
    		}
    	}
        if (log.isDebugEnabled()) {
            log.debug("Executing sql " + sqlData.getSql());
        }
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            log.debug("Query complete.");
            while (rs.next()) {
				AssetIdentifier assetId = new AssetIdentifier(rs.getString(1));
				String localeId = rs.getString(2);
				//only add the locale if it is among the fields processed - other locales should not be included
				if (populatedLocaleSet.contains(localeId)) {
					// An asset is added only once it has a row in a populated locale. Assets with
					// rows only in other locales are therefore treated as having none and get
					// inserts.
					Set<String> existingLocaleIdSet = ret.get(assetId);
					if (existingLocaleIdSet == null) {
						existingLocaleIdSet = new HashSet<String>();
						ret.put(assetId, existingLocaleIdSet);
					}
					existingLocaleIdSet.add(localeId);
				}
            }
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
        }

		log.trace("<<getExistingAssetIdLocaleMapForTableBatch()");
		return ret;
    }

    /**
     * Updates the row of each asset that already has one and inserts a row for the others, so
     * every asset in the task gets this table's values written by either an update or an insert.
     */
    private void processScalarTable(String tableName, List fields) throws BaseTeamsException {
        log.trace(">>processScalarTable()");
        boolean debug = log.isDebugEnabled();
        if (debug) {
            log.debug("Processing table " + tableName);
        }

        AssetIdentifier[] assetIds = super.getAssetIds();
        HashSet idSet = new HashSet(assetIds.length);
        for (int i = 0; i < assetIds.length; i++) {
            idSet.add(assetIds[i]);
        }

        try {
            // check for existing rows for the assetIds
            List existingAssetIds = getExistingAssetIdsForTable(tableName, assetIds, listContainsALob(fields));
            if (!existingAssetIds.isEmpty()) {
                // existing rows were found - perform updates
                log.debug("Existing assets found - performing updates...");
                updateExistingScalarRows(tableName, fields, existingAssetIds);
                // remove the ids that already exist so they don't try to insert
                idSet.removeAll(existingAssetIds);
            }

            // The ids left here had no existing row. The removal above matches ids by
            // AssetIdentifier equality.
            if (!idSet.isEmpty()) {
                // perform an insert for the assetIds that have no row
                log.debug("Found assets needing inserts");
                performScalarInsertsForTable(tableName, fields, idSet);
            }
        } catch (SQLException e) {
            // Uses the same error translation as processScalarMultilingualTable.
            if (e.getMessage() != null && e.getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerException: String or binary data would be truncated")) {
                throw new BaseTeamsException("message.error.import.database-field-exceeded", "Unable to create one or more assets: " + e, e);
            } else if (e.getMessage() != null && e.getMessage().contains("ORA-12899: value too large for column")) {
                throw new BaseTeamsException("message.error.import.database-field-exceeded", "Unable to create one or more assets: " + e, e);
            }

            throw new BaseTeamsException("message.error.import.unable-to-create-asset", "Unable to create one or more assets: " + e, e);
        }

        log.trace("<<processScalarTable()");

    }

    /**
     * Reuses one UPDATE statement for all existing assets, with field values bound at 1..n and the
     * asset id at n+1. For example, three fields bind values at 1–3 and the id at 4.
     */
    private void updateExistingScalarRows(String tableName, List fields, List existingAssetIds) throws SQLException, BaseTeamsException {
        log.trace(">>updateExistingScalarRows()");
        boolean debug = log.isDebugEnabled();
        SqlStatementData sqlData = MetadataSqlBuilderUtil.buildScalarTableUpdateSql(tableName, fields, false);
        PreparedStatement ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
        try {
            int assetIdIndex = fields.size() + 1;
            if (debug) {
                log.debug("Executing sql " + sqlData.getSql());
            }
            int batchCount = 0;
            Iterator assetIdIterator = existingAssetIds.iterator();
            while (assetIdIterator.hasNext()) {
                AssetIdentifier assetId = (AssetIdentifier) assetIdIterator.next();
                if (debug) {
                    log.debug("Processing asset " + assetId);
                }

                // The field values are the same for every asset and are bound again each time
                // before addBatch.
                setStatementValuesForScalarRow(ps, fields, 1);
                ps.setString(assetIdIndex, assetId.asString());
                ps.addBatch();
                batchCount++;
                if (batchCount == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES) {
                    log.debug("Performing batch update...");
                    ps.executeBatch();
                    log.debug("Batch update complete.");
                    ps.clearBatch();
                    batchCount = 0;
                }
            }

            // clear the last batch
            if (batchCount > 0) {
                log.debug("Performing batch update...");
                ps.executeBatch();
                log.debug("Batch update complete.");
            }
        } finally {
            // clearBatch in the finally block discards any entries left after a failure before the
            // statement is closed; a failure of clearBatch itself is only logged.
            if (ps != null) {
                try {
                    ps.clearBatch();
                } catch (SQLException se) {
                    log.warn("Unable to clear final batch: " + se, se);
                }
            }
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }

        log.trace("<<updateExistingScalarRows()");
    }

    /**
     * Inserts one row per remaining asset, with the id bound at 1 and the field values from 2
     * onward, in field-list order.
     */
    private void performScalarInsertsForTable(String tableName, List fields, Set assetIdSet) throws SQLException, BaseTeamsException {
        log.trace(">>performScalarInsertsForTable()");
        boolean debug = log.isDebugEnabled();
        SqlStatementData sqlData = MetadataSqlBuilderUtil.buildTableInsertSql(tableName, fields, false);
        PreparedStatement ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
        try {
            if (debug) {
                log.debug("Executing sql " + sqlData.getSql());
            }
            int batchCount = 0;
            Iterator ids = assetIdSet.iterator();
            while (ids.hasNext()) {
                AssetIdentifier id = (AssetIdentifier) ids.next();
                if (debug) {
                    log.debug("Inserting row for asset " + id);
                }
                ps.setString(1, id.asString());
                setStatementValuesForScalarRow(ps, fields, 2);
                ps.addBatch();
                batchCount++;
                log.debug("Row added to batch");

                if (batchCount == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES) {
                    log.debug("Performing batch update...");
                    ps.executeBatch();
                    log.debug("Batch complete.");
                    batchCount = 0;
                    ps.clearBatch();
                }
            }

            // clear the last batch
            if (batchCount > 0) {
                log.debug("Performing batch update...");
                ps.executeBatch();
                log.debug("Batch complete.");
            }
        } catch (SQLException e) {
	            // The error message lists every asset in the task, not only the assets being
	            // inserted.
	            String errorMsg = buildErrorMessageForDatabaseError(tableName, fields, super.getAssetIdList());
            log.error(errorMsg);
            throw e;
        } finally {
            if (ps != null) {
                try {
                    ps.clearBatch();
                } catch (SQLException se) {
                    log.warn("Unable to clear final batch: " + se, se);
                }
            }
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
        log.trace("<<performScalarInsertsForTable()");
    }

    /**
     * Inserts one row for each asset and each populated locale, with the asset id at 1, the locale
     * at 2 and the field values from 3. For example, two assets and the locales en and fr give
     * four rows.
     */
    private void performScalarMultilingualInsertsForTable(String tableName, List fields, Set<AssetIdentifier> assetIdSet, Set<String> populatedLocaleSet)
			throws SQLException, BaseTeamsException {
        log.trace(">>performScalarMultilingualInsertsForTable()");
        boolean debug = log.isDebugEnabled();
		SqlStatementData sqlData = MetadataSqlBuilderUtil.buildTableInsertSql(tableName, fields, true);
        PreparedStatement ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
        try {
            if (debug) {
                log.debug("Executing sql " + sqlData.getSql());
            }
            int batchCount = 0;
			Iterator<AssetIdentifier> ids = assetIdSet.iterator();
            while (ids.hasNext()) {
				String assetId = ids.next().asString();
                if (debug) {
					log.debug("Inserting rows for asset " + assetId);
                }
				for (String localeId : populatedLocaleSet) {
					if (debug) {
						log.debug("Adding row for " + localeId);
					}
					ps.setString(1, assetId);
					ps.setString(2, localeId);
					// Fields without a value in this locale are bound as null, so a row is still
					// written for each locale even if only some fields were filled in.
					setStatementValuesForScalarMultilingualRow(ps, fields, localeId, 3);
					ps.addBatch();
					batchCount++;
					if (debug) {
						log.debug("Row added to batch.");
            }

					if (batchCount == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES) {
						log.debug("Performing batch update...");
						ps.executeBatch();
						log.debug("Batch complete.");
						batchCount = 0;
						ps.clearBatch();
					}
				}
            }

            // clear the last batch
            if (batchCount > 0) {
                log.debug("Performing batch update...");
                ps.executeBatch();
                log.debug("Batch complete.");
            }
        } catch (SQLException e) {
			String errorMsg = buildErrorMessageForDatabaseError(tableName, fields, super.getAssetIdList());
            log.error(errorMsg);
            throw e;
        } finally {
            if (ps != null) {
                try {
                    ps.clearBatch();
                } catch (SQLException se) {
                    log.warn("Unable to clear final batch: " + se, se);
                }
            }
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
        log.trace("<<performScalarMultilingualInsertsForTable()");
    }

	/**
	 * Runs one UPDATE per locale over only that locale's fields, for each asset that has a row in
	 * that locale. Parameters are the values at 1..n, the asset id at n+1 and the locale at n+2.
	 */
	private void updateExistingScalarMultilingualRows(String tableName, Map<AssetIdentifier, Set<String>> existingAssetIdLocalesMap, Map<AssetIdentifier, Set<String>> partialAssetIdLocalesMap,
			Map<String, List<MetadataField>> populatedLocalIdFieldMap) throws SQLException, BaseTeamsException {
        log.trace(">>updateExistingScalarMultilingualRows()");
        boolean debug = log.isDebugEnabled();

		//need to copy the previously computed locale assets map so that there is a place for the partially updated assets to go.
		for (AssetIdentifier assetId : existingAssetIdLocalesMap.keySet()) {
			// Seeds each existing asset with every populated locale. Locales are removed below as
			// they are updated, and the caller inserts whatever remains.
			partialAssetIdLocalesMap.put(assetId, new HashSet<String>(populatedLocalIdFieldMap.keySet()));
		}

		for (java.util.Map.Entry<String, List<MetadataField>> localeIdFieldsEntry : populatedLocalIdFieldMap.entrySet()) {
			String localeId = localeIdFieldsEntry.getKey();
			List<MetadataField> fieldsForLocaleId = localeIdFieldsEntry.getValue();

			// The statement differs per locale because the field list differs. For example, en
			// with F1 and F2 binds 2 values, the id at 3 and the locale at 4.
			SqlStatementData sqlData = MetadataSqlBuilderUtil.buildScalarTableUpdateSql(tableName, fieldsForLocaleId, true);
			PreparedStatement ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());
			try {
				int assetIdIndex = fieldsForLocaleId.size() + 1;
				int localeIdIndex = assetIdIndex + 1;
            if (debug) {
                log.debug("Executing sql " + sqlData.getSql());
            }
            int batchCount = 0;

				for (java.util.Map.Entry<AssetIdentifier, Set<String>> entry : existingAssetIdLocalesMap.entrySet()) {
					AssetIdentifier assetId = entry.getKey();
					Set<String> updateLocaleSet = entry.getValue();
	                if (debug) {
						log.debug("Checking asset " + assetId.asString() + " for localeId " + localeId);
	                }
					// An asset without a row in this locale is skipped here and keeps the locale
					// in its partial set, so the caller inserts it later.
					if (updateLocaleSet.contains(localeId)) {
						//we are updating that particular locale so we need to remove it from the partial asset map
						Set<String> remainingLocaleIds = partialAssetIdLocalesMap.get(assetId);
						if (remainingLocaleIds != null) {
							remainingLocaleIds.remove(localeId);
							// Assets left with no locale to insert are dropped from the partial
							// map, so the caller does not visit them.
							if (remainingLocaleIds.isEmpty()) {
								partialAssetIdLocalesMap.remove(assetId);
							}
						}

						setStatementValuesForScalarMultilingualRow(ps, fieldsForLocaleId, localeId, 1);
	                ps.setString(assetIdIndex, assetId.asString());
						ps.setString(localeIdIndex, localeId);
	                ps.addBatch();
	                batchCount++;

	                if (batchCount == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES) {
	                    log.debug("Performing batch update...");
	                    ps.executeBatch();
	                    log.debug("Batch update complete.");
	                    ps.clearBatch();
	                    batchCount = 0;
	                }
	            }
	            }

	            // clear the last batch
	            if (batchCount > 0) {
	                log.debug("Performing batch update...");
	                ps.executeBatch();
	                log.debug("Batch update complete.");
	            }
			} finally {
	            if (ps != null) {
	                try {
	                    ps.clearBatch();
	                } catch (SQLException se) {
	                    log.warn("Unable to clear final batch: " + se, se);
	                }
	            }
	            JDBCUtil.closeStatementWithoutSQLException(ps);
	        }
		}

		log.trace("<<updateExistingScalarMultilingualRows()");
    }

	/**
	 * Partial-insert variant that inserts only the locales left for each asset after the updates.
	 * It uses the full field list and the same parameter layout as the other overload.
	 */
	private void performScalarMultilingualInsertsForTable(String tableName, List fields, Map<AssetIdentifier, Set<String>> partialAssetIdLocalesMap) throws SQLException, BaseTeamsException {
		log.trace(">>performScalarMultilingualInsertsForTable()");
		boolean debug = log.isDebugEnabled();

		SqlStatementData sqlData = MetadataSqlBuilderUtil.buildTableInsertSql(tableName, fields, true);
		PreparedStatement ps = _request.getStorageContext().getJDBCConnection().prepareStatement(sqlData.getSql());

		try {
			if (debug) {
				log.debug("Executing sql " + sqlData.getSql());
			}
			int batchCount = 0;
			for (java.util.Map.Entry<AssetIdentifier, Set<String>> entry : partialAssetIdLocalesMap.entrySet()) {
				String assetId = entry.getKey().asString();
				Set<String> unprocessedLocaleSet = entry.getValue();
				if (debug) {
					log.debug("Inserting rows for asset " + assetId);
				}
				for (String localeId : unprocessedLocaleSet) {
					if (debug) {
						log.debug("Adding row for " + localeId);
					}
					ps.setString(1, assetId);
					ps.setString(2, localeId);
					setStatementValuesForScalarMultilingualRow(ps, fields, localeId, 3);
					ps.addBatch();
					batchCount++;
					if (debug) {
						log.debug("Row added to batch.");
					}

					if (batchCount == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES) {
						log.debug("Performing batch update...");
						ps.executeBatch();
						log.debug("Batch complete.");
						batchCount = 0;
						ps.clearBatch();
					}
				}
			}

			// clear the last batch
			if (batchCount > 0) {
				log.debug("Performing batch update...");
				ps.executeBatch();
				log.debug("Batch complete.");
			}
		} catch (SQLException e) {
			String errorMsg = buildErrorMessageForDatabaseError(tableName, fields, super.getAssetIdList());
			log.error(errorMsg);
			throw e;
		} finally {
			if (ps != null) {
				try {
					ps.clearBatch();
				} catch (SQLException se) {
					log.warn("Unable to clear final batch: " + se, se);
				}
			}
			JDBCUtil.closeStatementWithoutSQLException(ps);
		}
		log.trace("<<performScalarMultilingualInsertsForTable()");
	}


	/**
	 * Builds a message listing the table, field ids and asset ids, each followed by ", ". The last
	 * two characters are cut to drop the final separator, for example giving "...assets:A1, A2".
	 */
	private String buildErrorMessageForDatabaseError(String tableName, List fields, List assetIds)
    {
        StringBuffer errorMsg = new StringBuffer("An error occured while saving metadata on the metadata table:'" + tableName).append("' \n for the metadata fields:");

        Iterator fieldIterator = fields.iterator();
        while (fieldIterator.hasNext()) {
            MetadataField field = (MetadataField) fieldIterator.next();
            errorMsg.append(field.getId()).append(", ");
        }

        errorMsg.append("\n associated with the assets:");

        Iterator assetIdIterator = assetIds.iterator();
        while (assetIdIterator.hasNext()) {
            AssetIdentifier assetId = (AssetIdentifier)assetIdIterator.next();
            errorMsg.append(assetId.getId()).append(", ");
        }

        return errorMsg.substring(0, errorMsg.length()-2);
    }

    /**
     * Maps field data types to JDBC types, used only for setNull; any unknown type maps to
     * Types.OTHER.
     */
    private int getSqlTypeForDatatype(String datatype) {
        if ("CHAR".equals(datatype)) {
            return Types.VARCHAR;
        } else if ("DATE".equals(datatype)) {
            return Types.TIMESTAMP;
        } else if ("INTEGER".equals(datatype) || "FLOAT".equals(datatype) || "NUMBER".equals(datatype) || "LONG".equals(datatype)) {
            return Types.NUMERIC;
        } else if ("CLOB".equals(datatype)) {
            return Types.CLOB;
        } else if ("BLOB".equals(datatype)) {
            return Types.BLOB;
        }

        return Types.OTHER;
    }

    /**
     * Binds one value according to the field's data type. Null values are bound as SQL NULL of the
     * mapped type, and a non-null value of an unknown type throws BaseTeamsException.
     */
    private void insertStatementValueAtColumn(PreparedStatement ps, int colIndex, String type, MetadataValue value) throws SQLException, BaseTeamsException {
        boolean debug = log.isDebugEnabled();
        if (value == null || value.getValue() == null) {
            ps.setNull(colIndex, getSqlTypeForDatatype(type));
            // If value is null, just write null to database
            if (debug) {
                log.debug("Set null for column " + colIndex);
            }
        } else {
            if (debug) {
                log.debug("Evaluating type " + type);
                if ("BLOB".equals(type) || "CLOB".equals(type)) {
                    log.debug("Setting a lob value");
                } else {
                    log.debug("Setting value " + value.getValue());
                }
            }
            
            Object objValue = value.getValue();
            // Domain and cascading-domain values are unwrapped to their stored field value before
            // the cast by type below.
            if(value.isDomainValue() && (objValue instanceof DomainValue)) {
            	
            	objValue = ((DomainValue) objValue).getFieldValue();
            }
            if(value.isCascadingDomainValue() && (objValue instanceof CascadingDomainValue)) {
            	
            	objValue = ((CascadingDomainValue) objValue).getFieldValue();
            }
            // cast the value to match the field's datatype
            if ("CHAR".equals(type)) {
                // Each branch casts the raw value, so a Java type that does not match the field
                // type fails with ClassCastException.
                ps.setString(colIndex, (String) objValue);
            } else if ("DATE".equals(type)) {
                Timestamp time = new Timestamp(((Date) objValue).getTime());
                ps.setTimestamp(colIndex, time);
            } else if ("INTEGER".equals(type)) {
                // INTEGER and LONG are bound through intValue and longValue of the Number.
                ps.setInt(colIndex, ((Number) objValue).intValue());
            } else if ("FLOAT".equals(type)) {
            	// FLOAT and NUMBER go through toString, so a Double 0.1 is bound as exactly 0.1
            	// and not as the binary expansion that new BigDecimal(double) would give.
            	ps.setBigDecimal(colIndex, new BigDecimal(((Number) objValue).toString()));
            } else if ("NUMBER".equals(type)) {
                ps.setBigDecimal(colIndex, new BigDecimal(((Number) objValue).toString()));
            } else if ("LONG".equals(type)) {
                ps.setLong(colIndex, ((Number) objValue).longValue());
            } else if ("CLOB".equals(type)) {
                String valueString = (String) objValue;
                // LOB values are written through LobUtil using the statement's own connection.
                LobUtil.setClobAsString(ps.getConnection(), ps, colIndex, valueString);
            } else if ("BLOB".equals(type)) {
                byte[] bytes = (byte[]) objValue;
                LobUtil.setBlobAtColumn(ps.getConnection(), ps, colIndex, bytes);
            } else {
                throw new BaseTeamsException("ComponentMsg655387", "Unexpected metadata field datatype: " + type + ", verify your configuration.");
            }
        }
    }

    /**
     * Binds one tabular row after the asset id at index 1: an optional SEQ_NUM at 2, then each
     * non-null cell at the next index. Null cells are skipped without advancing the index. For
     * example, fields A, B and C with B null and SEQ_NUM present bind seq at 2, A at 3 and C at 4.
     */
    private void setStatementValuesForTabularRow(PreparedStatement ps, List fields, int row, boolean withSeqNum) throws SQLException, BaseTeamsException
    {
        log.trace(">>setStatementValuesForTabularRow()");
        boolean debug = log.isDebugEnabled();
        // indices start at 2 because the first column in this insert is the
        // assetId
        int colIndex = 2;
        if (withSeqNum) // add the sequence number value if its required.
        {
            MetadataValue seqValue = new MetadataValue();
            // Sequence numbers are 1-based, so row index 0 stores 1.
            seqValue.setIntValue(row + 1);

            insertStatementValueAtColumn(ps, colIndex++, "NUMBER", seqValue);
            colIndex = 3;
        }

        Iterator fieldIterator = fields.iterator();
        while (fieldIterator.hasNext()) {
            MetadataTableField field = (MetadataTableField) fieldIterator.next();
            String type = field.getDataType();
            // Rows beyond a field's row count are treated as null and skipped.
            MetadataValue value = (row < field.getRowCount()) ? field.getValueAt(row) : null;

            if (debug) {
                log.debug("Processing field " + field.getId() + " at index " + colIndex);
            }

            // only non-null values are bound
            if (value != null && value.getValue() != null) {
                insertStatementValueAtColumn(ps, colIndex++, type, value);
            }

        }
        log.trace("<<setStatementValuesForTabularRow()");
    }

    // fieldMap values need to occur in the same order as the
    // sql statement they're intended for
    private void setStatementValuesForScalarRow(PreparedStatement ps, List fields, int statementStartIndex) throws SQLException, BaseTeamsException {
        log.trace(">>setStatementValuesForScalarRow()");
        boolean debug = log.isDebugEnabled();
        Iterator fieldIterator;
        int colIndex;
        // Every field binds a parameter, nulls included, so positions run contiguously from
        // statementStartIndex. Callers pass 1 for updates and 2 for inserts.
        colIndex = statementStartIndex;
        fieldIterator = fields.iterator();
        while (fieldIterator.hasNext()) {
            MetadataField field = (MetadataField) fieldIterator.next();
            String type = field.getDataType();
            MetadataValue value = field.getValue();

            if (debug) {
                log.debug("Processing field " + field.getId() + " at index " + colIndex);
            }

            insertStatementValueAtColumn(ps, colIndex++, type, value);
        }
        log.trace("<<setStatementValuesForScalarRow()");
    }

	/**
	 * Binds one string per field for the given locale, starting at statementStartIndex. Callers
	 * pass 1 for updates and 3 for inserts.
	 */
	private void setStatementValuesForScalarMultilingualRow(PreparedStatement ps, List<MetadataField> fields, String localeId, int statementStartIndex) throws SQLException, BaseTeamsException
	{
        log.trace(">>setStatementValuesForScalarMultilingualRow()");
        boolean debug = log.isDebugEnabled();
		Iterator<MetadataField> fieldIterator;
        int colIndex;
        colIndex = statementStartIndex;
        fieldIterator = fields.iterator();
        while (fieldIterator.hasNext()) {
			MetadataField field = fieldIterator.next();
			String value = null;

			if (field.getValue() != null && field.getValue().getMultilingualValues() != null) {
				for (MultilingualMetadataValue multilingualValue : field.getValue().getMultilingualValues()) {
					// Takes the first multilingual value whose locale matches; the field's values
					// for other locales are ignored for this row.
					if (multilingualValue != null && localeId.equals(multilingualValue.getLocaleId())) {

						value = multilingualValue.getValue();
						break;
					}
				}
			}

            if (debug) {
                log.debug("Processing field " + field.getId() + " at index " + colIndex);
            }

			// When no locale matches, or the value is null, VARCHAR NULL is bound, so every field
			// still takes exactly one parameter.
			if (value == null) {
				ps.setNull(colIndex++, Types.VARCHAR);
			} else {
				ps.setString(colIndex++, value);
			}
        }
        log.trace("<<setStatementValuesForScalarMultilingualRow()");
    }

	/**
	 * Runs after saveMetadata, and only when setInheritedMetadataList found differing inherited
	 * values.
	 */
	private void postInheritedMetadataFieldsForIndexing() throws BaseTeamsException {
	     if (_inheritedUpdateMap == null) {return;}
	     PostIndexFolderUpdatesTask task = new PostIndexFolderUpdatesTask(_inheritedUpdateMap);
	     task.execute(_request, _session);
	}

	/**
	 * The constructors also call this. executeTask may later replace the reference with a filtered
	 * or cloned collection.
	 */
	public void setMetadataCollection(MetadataCollection metadataCollection) {
		_metadataCollection = metadataCollection;
	}
	
	/**
	 * executeTask calls this twice. The global setting is cached in _triggerFieldsEnabled after
	 * the first read, but the import setting is read on every call. The result is false when the
	 * global setting is not TRUE (ignoring case) and true outside import context; in import
	 * context it follows TRIGGER_PROCESS_FOR_IMPORT, which defaults to FALSE.
	 */
	protected boolean getTriggerFieldsEnabled()
	{
		if(_triggerFieldsEnabled == null){
			String initiateTriggerFieldProcess = SystemSettingTaskHelper.getSystemSetting("SERVER", "EVENTS", PUBLISH_METADATA_CHANGE_EVENTS, "TRUE");
			_triggerFieldsEnabled = "TRUE".equalsIgnoreCase(initiateTriggerFieldProcess) ? true : false;
		}
		
		if(!_triggerFieldsEnabled){
			return false;
		}else{
			if(isImportContext()){
				String triggerProcessForImport = SystemSettingTaskHelper.getSystemSetting("SERVER", "EVENTS", TRIGGER_PROCESS_FOR_IMPORT, "FALSE");
				boolean triggerForImportEnabled = "TRUE".equalsIgnoreCase(triggerProcessForImport) ? true : false;
				if(triggerForImportEnabled){
					return true;
				}else{
					return false;
				}
			}
		}
		
		return true;
	}

	public boolean isImportContext() {
		return _isImportContext;
	}

	/**
	 * Set by callers before execution; in this class it affects only the decisions about trigger
	 * messages.
	 */
	public void setImportContext(boolean isImportContext) {
		this._isImportContext = isImportContext;
	}
	
	/**
	 * Iterates through the asset entities passed in and ensures that all specified assets
	 * are not in the deleted state; throws a validation exception if any are found in that state.
	 */
	protected void validateAssetsAreNotInDeletedState(AssetEntity[] assets, SecuritySession session) 
							throws BaseTeamsException {
		log.trace(">>validateAssetsAreNotInDeletedState()");
		
		for(int i = 0; i < assets.length; i++){
			// The comparison ignores case. The first deleted asset found aborts the check, with
			// its asset id attached to the exception.
			if(assets[i].getAsset().getContentState().equalsIgnoreCase("DELETED")){
				StringBuilder buf = new StringBuilder("Operation requires asset not to be in deleted state.")
					.append(" Asset ").append(assets[i].getEntityId())
					.append(" is in deleted state.");
				throw new BaseTeamsException("message.error.asset.delete.deleted", 
							buf.toString(), assets[i].getAsset().getAssetId());
			}
		}
		
		log.trace("<<validateAssetsAreNotInDeletedState()");
	}
	
	/**
	 * Runs ClearCachesTask for the IMPORT cache once if any asset has content type SHORTCUT;
	 * otherwise it does nothing.
	 */
	@SuppressWarnings("rawtypes")
	private void clearCache(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		//Check if the assets being saved are PTs.
		boolean isPropertyTemplate=false;
		AssetEntity[] assets = super.getAssets();
		for (AssetEntity asset : assets){
			if(asset!=null && asset.getAsset()!=null && "SHORTCUT".equals(asset.getAsset().getContentType())){
				isPropertyTemplate =true;
			}
		}
		
		//Clear the cache at the end of the task.
		if(isPropertyTemplate){
			ClearCachesTask clearCacheTask = new ClearCachesTask(new String[]{"IMPORT"});
			clearCacheTask.execute(request, session);
		}
	}
	/**
	 * For containers in the public tree, collects the inherited fields whose current values
	 * differ from the values being saved, so they can be posted for indexing.
	 */

	private void setInheritedMetadataList() throws BaseTeamsException
	{
	    AssetIdMap<MetadataCollection> currentInheritedMetadataMap = null;
	     // Only ContainerEntity assets whose tree id string equals the public tree identifier are
	     // compared. If there are none, nothing is fetched and the map stays null.
	     List<TeamsIdentifier> containerIdList = new ArrayList<TeamsIdentifier>();
	     
	     List<AssetEntity> assetList  = super.getAssetList();
	     for (AssetEntity entity : assetList) 
	     {
	         	if(entity instanceof ContainerEntity)
	         	{
	         		
	         		TeamsIdentifier treeId = ((ContainerEntity)entity).getContainerTableEntity().getTreeId();
	         		String treeString = treeId.toString();
	         		if(treeString.compareTo("ELDANEX.PUBLIC.TREE")==0) {
	         		containerIdList.add(entity.getAsset().getAssetId());
	         		}
	         	}
	     }
	     
	     if(containerIdList.size()==0) {return;}
	     
		 // Fetches the stored inherited values for those containers. Because this runs before
		 // saveMetadata, the fetched values are the ones stored before this save.
		 GetInheritedFieldValuesForContainersTask task = new GetInheritedFieldValuesForContainersTask(containerIdList);
		 TaskResult<AssetIdMap<MetadataCollection>> taskResult = task.execute(_request, _session);
		 
		 currentInheritedMetadataMap = taskResult.getResultObject();
		 if (currentInheritedMetadataMap == null)
		 {
			 return;
		 }
		 
		// iterate through the metadata collection and see if we have different inherited field values
		 MetadataCollection imdUpdateCollection = new MetadataCollection();
		 for(AssetIdentifier containerId : currentInheritedMetadataMap.getAssetIds())
		 {
			 MetadataCollection containerFields = currentInheritedMetadataMap.getAssociatedObjectForAssetId(containerId);
			 if(containerFields != null) {
				 MetadataField[] fieldElements = containerFields.getAllMetadataFields();
			        MetadataField[] updateFieldElements = this._metadataCollection.getAllMetadataFields();
				 // Each stored inherited field is matched by id against the submitted fields, and
				 // the stored element, not the submitted one, is what gets collected.
				 for(MetadataField elem : fieldElements) {
					 TeamsIdentifier fieldId = elem.getId();
					 String fieldStringValue = (elem.getValue() != null?elem.getValue().getStringValue():null);
					 for(MetadataField updateElem : updateFieldElements) {
					 	TeamsIdentifier updateId = updateElem.getId();
					 	if(fieldId.equalsId(updateId)) {
					 		// A scalar field is collected only when both values are non-null
					 		// strings that differ. For example, stored "A" with submitted "B" is
					 		// collected, while stored null with submitted "B" is not. A null
					 		// submitted value does not break the loop, so the scan keeps looking
					 		// for another field with the same id.
					 		String updateStringValue = (updateElem.getValue() != null?updateElem.getValue().getStringValue():null);
							if (elem.isTabular()) {
								MetadataTableField tmdField = (MetadataTableField) elem;
								MetadataTableField updateField = (MetadataTableField) updateElem;
								// A tabular field is collected when MetadataCompareUtil reports
								// that the stored and submitted tables differ.
								if (!MetadataCompareUtil.getInstance().metadataTablesMatch(tmdField, updateField)) {
									imdUpdateCollection.addMetadataElement(elem);
								}
								break;
							}else {
								// if it is not tabular is there a value
								if (updateStringValue != null)
								{
									// if there's a value to compare
									// if it isn't the same update it
									if(fieldStringValue !=null && updateStringValue.compareTo(fieldStringValue)!=0) {
										imdUpdateCollection.addMetadataElement(elem);
									}
									break;
								} 
							}
					 	}
					 }
				 }
				 // These need to be added to the map.
				 if (imdUpdateCollection.size()>0) {
					 // The map is created lazily, so it stays null when no container has
					 // differences and postInheritedMetadataFieldsForIndexing then does nothing.
					 if (_inheritedUpdateMap == null) _inheritedUpdateMap = new AssetIdMap<MetadataCollection>();
					 _inheritedUpdateMap.putAssetIdAndAssociatedObject(containerId, imdUpdateCollection);
				 }
				 // A fresh collection per container keeps one container's differences out of the
				 // next container's entry.
				 imdUpdateCollection = new MetadataCollection();
			 }
		 }
	}
	
	// Renames the given assets; permission checks are suppressed on a cloned request
	private void renameAssets(String newName,AssetEntity[] assetEntities,TaskRequest request,SecuritySession session)throws BaseTeamsException{
		log.trace(">>renameAssets()");
		// All the given assets receive the same new name in a single RenameAssetTask.
		RenameAssetTask renameAssetTask = new RenameAssetTask(assetEntities, newName,true);
		renameAssetTask.setSkipAssetUpdate(true);
		// Suppression is set on a clone, so the caller's request keeps its own permission setting
		// for any work after the rename.
		TaskRequest requestClone = (TaskRequest) request.clone();
		requestClone.setPermissionsCheckingSuppressed(true);
		renameAssetTask.execute(requestClone, session);
		log.trace("<<renameAssets()");
	}
	
	
}
