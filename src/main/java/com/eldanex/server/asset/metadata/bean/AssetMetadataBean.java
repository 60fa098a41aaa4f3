package com.eldanex.server.asset.metadata.bean;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.interfaces.AssetMetadataService;
import com.eldanex.asset.metadata.interfaces.AssetMetadataServiceLocal;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.AppendMetadataForAssetTask;
import com.eldanex.server.asset.metadata.task.LockAssetMetadataFieldsTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnModelTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnPropertyTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnSuppliedModelsTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataModelIdsTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.metadata.task.UnlockAssetMetadataFieldsTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless session bean offered through both the local and the remote interface. The resources
 * below bind the database and the messaging names under this bean's environment.
 */
@Stateless
@Local(value = AssetMetadataServiceLocal.class)
@Remote(value = AssetMetadataService.class)
@Resources({
    @Resource(name="jdbc/teamsdb", type=DataSource.class , lookup="java:jboss/jdbc/teamsdb"),
    @Resource(name="jms/eldanex/XAConnectionFactory", type=ConnectionFactory.class, lookup="java:jboss/jms/JmsXA"),
    @Resource(name="jms/eldanex/EventDest", type=Destination.class, lookup="java:global/jms/TEAMS/events")
    })
public class AssetMetadataBean 
	extends TeamsSessionBean
{
	private static final Log log = LogFactory.getLog(AssetMetadataBean.class);

	
	/**
	 * Retrieves the values of the given metadata fields for the given assets.
	 * 
	 * @param assetIds
	 * @param mdFieldIds
	 * @param tabularSortRequest
	 * @param sess
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataCollection[] retrieveMetadataForAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] mdFieldIds, MetadataTableSortRequest tabularSortRequest, SecuritySession sess) throws BaseTeamsException{
		
		log.trace(">>retrieveMetadataForAssets()");
		RetrieveMetadataTask task = new RetrieveMetadataTask(assetIds, mdFieldIds, tabularSortRequest);
		// Multilingual values are loaded as well, so callers get the per-locale text along with
		// the base values.
		task.setLoadMultilingualMetadata(true);
		// Runs as a read-only task request, since this call only reads metadata.
		TaskResult result = super.executeTask(task, super.buildReadOnlyTaskRequest(), sess);
		if(!result.isResultSuccessful()){
			throw new BaseTeamsException("messsage.error.asset.cant-load-metadata", "Unable to retreive metadata");
		}
		
		AssetIdMap metaMap = (AssetIdMap) result.getResultObject();
		
		// The result has the same length and order as assetIds. An entry is null when the task
		// returned nothing for that id.
		MetadataCollection[] ret = new MetadataCollection[assetIds.length];
		for(int i=0; i < ret.length; i++){
			ret[i] = (MetadataCollection) metaMap.getAssociatedObjectForAssetId(assetIds[i]);
		}
		log.trace("<<retrieveMetadataForAssets()");
		return ret;
	}

	/**
	 * Retrieves the metadata models, with their values, associated with
	 * the given assets.
	 * 
	 * @param assetIds
	 * @param tabularSortRequest
	 * @param sess
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataModel[] retrieveModelMetadataForAssets(AssetIdentifier[] assetIds, MetadataTableSortRequest tabularSortRequest, SecuritySession sess) throws BaseTeamsException{
		
		log.trace(">>retrieveModelMetadataForAssets()");
		RetrieveMetadataBasedOnModelTask task = new RetrieveMetadataBasedOnModelTask(assetIds, tabularSortRequest);
		task.setLoadMultilingualMetadata(true);
		TaskResult result = super.executeTask(task, super.buildReadOnlyTaskRequest(), sess);
		if(!result.isResultSuccessful()){
			throw new BaseTeamsException("messsage.error.asset.cant-load-metadata", "Unable to retreive metadata");
		}
		
		AssetIdMap metaMap = (AssetIdMap) result.getResultObject();
		
		MetadataModel[] ret = new MetadataModel[assetIds.length];
		for(int i=0; i < ret.length; i++){
			ret[i] = (MetadataModel) metaMap.getAssociatedObjectForAssetId(assetIds[i]);
		}
		
		log.trace("<<retrieveModelMetadataForAssets()");
		return ret;
	}
	
	/**
	 * Retrieve a list of metadata model ids that are associated with the given list of assets.
	 * 
	 * @param assetIds
	 * @param sess
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<TeamsIdentifier> retrieveMetadataModelIdsForAssets(List<TeamsIdentifier> assetIds, SecuritySession sess) throws BaseTeamsException{
		log.trace(">>retrieveModelMetadataForAssets()");
		RetrieveMetadataModelIdsTask task = new RetrieveMetadataModelIdsTask(assetIds);
		
		// This call does not pass a read-only task request, unlike the other retrieve methods.
		TaskResult<List<TeamsIdentifier>> result= super.executeTask(task, sess);
		
		if(!result.isResultSuccessful()){
			throw new BaseTeamsException("messsage.error.asset.cant-load-metadata", "Unable to retreive metadata model ids for the given assets");
		}
		
		log.trace("<<retrieveModelMetadataForAssets()");
		return result.getResultObject();
		
	}
	
	/**
	 * Retrieves values for the fields of the supplied metadata models
	 * for the given assets.
	 *  
	 * @param assetIds - ids of the assets to retreive values for
	 * @param models - the metadata models whose fields are retrieved
	 * @param tabularSortRequest
	 * @param sess
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataModel[] retrievePartialModelMetadataForAssets(AssetIdentifier[] assetIds, MetadataModel[] models, MetadataTableSortRequest tabularSortRequest, SecuritySession sess)throws BaseTeamsException{
		
		log.trace(">>retrieveModelMetadataForAssets() by MetadataModel[]");
		RetrieveMetadataBasedOnSuppliedModelsTask task = new RetrieveMetadataBasedOnSuppliedModelsTask(assetIds, models, tabularSortRequest);
		task.setLoadMultilingualMetadata(true);
		TaskResult result = super.executeTask(task, super.buildReadOnlyTaskRequest(), sess);
		if(!result.isResultSuccessful()){
			throw new BaseTeamsException("messsage.error.asset.cant-load-metadata", "Unable to retreive metadata");
		}
		
		AssetIdMap metaMap = (AssetIdMap) result.getResultObject();
		
		// The results keep the order of assetIds, with one model per asset id.
		MetadataModel[] ret = new MetadataModel[assetIds.length];
		for(int i=0; i < ret.length; i++){
			ret[i] = (MetadataModel) metaMap.getAssociatedObjectForAssetId(assetIds[i]);
		}
		
		log.trace("<<retrieveModelMetadataForAssets() by MetadataModel[]");
		return ret;
	}
	
	
	

	/**
	 * Retrieve metadata for the given assets based on specific metadata values of asset properties.
	 * 
	 * @param assetIds
	 * @param metadataRequest
	 * @param tabularSortRequest
	 * @param sess
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataCollection[] retrieveMetadataBasedOnAssetPropertyValue(
	        AssetIdentifier[] assetIds,
	        MetadataBasedOnAssetPropertyRequest metadataRequest,
	        MetadataTableSortRequest tabularSortRequest, SecuritySession sess)
	        throws BaseTeamsException
	{
	    log.trace(">>retrieveMetadataBasedOnAssetPropertyValue()");
	    
	    // Create and execute task.
	    RetrieveMetadataBasedOnPropertyTask task = new RetrieveMetadataBasedOnPropertyTask(assetIds, metadataRequest, tabularSortRequest);
	    task.setLoadMultilingualMetadata(true);
	    TaskResult result = super.executeTask(task, super.buildReadOnlyTaskRequest(), sess);
	    if(!result.isResultSuccessful()){
	        throw new BaseTeamsException("messsage.error.asset.cant-load-metadata", "Unable to retreive metadata");
	    }
	    AssetIdMap metaMap = (AssetIdMap) result.getResultObject();
	    
	    // One entry per asset id, in input order; the task has already selected the values from
	    // the given asset properties.
	    MetadataCollection[] ret = new MetadataCollection[assetIds.length];
	    for(int i=0; i < ret.length; i++){
	        ret[i] = (MetadataCollection) metaMap.getAssociatedObjectForAssetId(assetIds[i]);
	    }
	    log.trace("<<retrieveMetadataBasedOnAssetPropertyValue()");
	    return ret;
	}
	
	
	public void saveMetadataForAssets(AssetIdentifier[] assetIds, MetadataField[] mdFieldsToSave, SecuritySession sess)throws BaseTeamsException{
		
		log.trace(">>saveMetadataForAssets()");
		//Prepare the task
		MetadataCollection mc = new MetadataCollection();
		// The fields are copied into a new modifiable list, because a list from Arrays.asList
		// cannot grow or shrink.
		mc.setMetadataElements(new ArrayList<>(Arrays.asList(mdFieldsToSave)));
		SaveMetadataTask task = new SaveMetadataTask(assetIds, mc);
		//Save the metadata
		TaskResult result = super.executeTask(task, sess);
		// An unsuccessful result is reported only through the message key; the task's own error
		// detail is not passed on.
		if(!result.isResultSuccessful()){
			throw new BaseTeamsException("message.error.asset.cannot-save-metadata","Unable to save metadata");
		}
		log.trace("<<saveMetadataForAssets()");
	}
	
	/**
	 * Lock a list of metadata fields for a list of given assets.
	 * 
	 * @param assetIds
	 * @param mdFieldIds
	 * @param sess
	 * @throws BaseTeamsException
	 */
	public void lockAssetMetadataFields(List<AssetIdentifier> assetIds, List<TeamsIdentifier> mdFieldIds, SecuritySession sess) throws BaseTeamsException{
		
		log.trace(">>lockAssetMetadataFields()");
		LockAssetMetadataFieldsTask task = new LockAssetMetadataFieldsTask(assetIds, mdFieldIds);
		// An unsuccessful task result is reported as an exception, so callers never proceed
		// without the lock.
		TaskResult result = super.executeTask(task, sess);
		if(!result.isResultSuccessful()){
			throw new BaseTeamsException("message.error.asset.cannot-lock-metadata","Unable to lock metadata fields");
		}
		log.trace("<<lockAssetMetadataFields()");
		
	}
	
	/**
	 * Unlock a list of metadata fields for a list of given assets.
	 * 
	 * @param assetIds
	 * @param mdFieldIds
	 * @param sess
	 * @throws BaseTeamsException
	 */
	public void unlockAssetMetadataFields(List<AssetIdentifier> assetIds, List<TeamsIdentifier> mdFieldIds, SecuritySession sess) throws BaseTeamsException{
		
		log.trace(">>unlockAssetMetadataFields()");
		UnlockAssetMetadataFieldsTask task = new UnlockAssetMetadataFieldsTask(assetIds, mdFieldIds);
		// Unlike locking, an unsuccessful result is not checked, so an unlock failure is noticed
		// only when executeTask throws.
		super.executeTask(task, sess);
		log.trace("<<unlockAssetMetadataFields()");
		
	}

	/**
	 * Appends the given values to the metadata fields of each asset and
	 * returns, per asset, the ids of the fields reported as failed.
	 * 
	 * @param assetIds
	 * @param idValueMap
	 * @param sess
	 * @return
	 * @throws BaseTeamsException
	 */
	public Map<AssetIdentifier, List<TeamsIdentifier>> appendMetadataForAssets(List<AssetIdentifier> assetIds, 
			Map<TeamsIdentifier, MetadataValue> idValueMap, 
			SecuritySession sess) 
	throws BaseTeamsException {

		Map<AssetIdentifier, List<TeamsIdentifier>> failedAssetIds = 
			new HashMap<AssetIdentifier, List<TeamsIdentifier>>();
		
		// The same key set is used for every asset, so each asset is appended to on exactly the
		// same fields.
		Set<TeamsIdentifier> fieldsIds = idValueMap.keySet();
		
		for (AssetIdentifier assetId : assetIds) 
		{
			// Loads the current values of only the fields being appended, one asset at a time, so
			// the append task works against what is stored now. Passing null for the sort request
			// leaves tabular rows in their default order.
			MetadataCollection metadataCollection = 
				retrieveMetadataForAssets(assetId.asAssetIdArray(), 
						fieldsIds.toArray(new TeamsIdentifier[0]), 
						null, sess)[0];

			AppendMetadataForAssetTask task = 
				new AppendMetadataForAssetTask(assetId, metadataCollection, idValueMap);
			//Append the metadata
			TaskResult result = super.executeTask(task, sess);
			
			List<TeamsIdentifier> failedFields = 
				(List<TeamsIdentifier>) result.getResultObject();
			
			// Merges the results when the same asset id appears more than once in the input list:
			// the newly failed fields are added to the earlier ones and stored under that id. If a
			// later task returns a null list, addAll fails with a NullPointerException.
			if(failedAssetIds.get(assetId) == null){
				failedAssetIds.put(assetId, failedFields);
			}else{
				failedFields.addAll(failedAssetIds.get(assetId));
				failedAssetIds.remove(assetId);
				failedAssetIds.put(assetId, failedFields);
			}
		}
		return failedAssetIds;
	}
	
	
}
