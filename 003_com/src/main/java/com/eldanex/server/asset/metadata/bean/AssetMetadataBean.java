/*
 * Exposes asset metadata reads, saves, appends and field locking as a stateless, clustered session
 * bean with local and remote views. Each method wraps its arguments in a task object and runs it
 * through the inherited executeTask. Retrievals pass a read-only task request and turn a failed
 * result into a BaseTeamsException. The array-based retrievals unpack an AssetIdMap result into an
 * array aligned with the input ids. appendMetadataForAssets reuses retrieveMetadataForAssets for
 * each asset before running its append task.
 */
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
import org.jboss.ejb3.annotation.Clustered;

/**
 * Binds component-environment names to the teamsdb data source, the JmsXA connection factory and
 * the TEAMS/events destination; no method in this class looks these names up itself.
 */
@Stateless
@Local(AssetMetadataServiceLocal.class)
@Remote(AssetMetadataService.class)
@Resources(
{ @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
@Resource(type = javax.jms.ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
@Resource(type = javax.jms.Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") })
@Clustered
public class AssetMetadataBean extends TeamsSessionBean
{
	private static final Log	log	= LogFactory.getLog(AssetMetadataBean.class);

	// Builds the result by looking up each assetIds[i] in the task's AssetIdMap, so slot i always
	// belongs to the i-th input id and the array length equals the input length.
	// appendMetadataForAssets calls this with a single id and a null sort request.
	public MetadataCollection[] retrieveMetadataForAssets(AssetIdentifier[] assetIds, TeamsIdentifier[] metadataFieldIds, MetadataTableSortRequest tableSortRequest, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>retrieveMetadataForAssets()");
		RetrieveMetadataTask task = new RetrieveMetadataTask(assetIds, metadataFieldIds, tableSortRequest);
		// The read-only request variant is used for every array-based retrieval here; a failed
		// result becomes a BaseTeamsException with the cant-load-metadata message key.
		TaskResult result = super.executeTask(task, super.buildReadOnlyTaskRequest(), session);
		if (!result.isResultSuccessful())
		{
			throw new BaseTeamsException("messsage.error.asset.cant-load-metadata", "Unable to retreive metadata");
		}
		AssetIdMap metaMap = (AssetIdMap) result.getResultObject();
		// Sized from the input rather than from the map, e.g. three ids give three slots whatever
		// the map holds.
		MetadataCollection[] ret = new MetadataCollection[assetIds.length];
		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = (MetadataCollection) metaMap.getAssociatedObjectForAssetId(assetIds[i]);
		}
		log.trace("<<retrieveMetadataForAssets()");
		return ret;
	}

	// Same lookup-and-align steps as retrieveMetadataForAssets, but each slot is cast to a
	// MetadataModel instead of a MetadataCollection.
	public MetadataModel[] retrieveModelMetadataForAssets(AssetIdentifier[] assetIds, MetadataTableSortRequest tableSortRequest, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveModelMetadataForAssets()");
		RetrieveMetadataBasedOnModelTask task = new RetrieveMetadataBasedOnModelTask(assetIds, tableSortRequest);
		TaskResult result = super.executeTask(task, super.buildReadOnlyTaskRequest(), session);
		if (!result.isResultSuccessful())
		{
			throw new BaseTeamsException("messsage.error.asset.cant-load-metadata", "Unable to retreive metadata");
		}

		AssetIdMap metaMap = (AssetIdMap) result.getResultObject();
		MetadataModel[] ret = new MetadataModel[assetIds.length];
		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = (MetadataModel) metaMap.getAssociatedObjectForAssetId(assetIds[i]);
		}
		log.trace("<<retrieveModelMetadataForAssets()");
		return ret;
	}

	// Unlike the array retrievals, this runs the task through the two-argument executeTask with no
	// read-only request and returns the task's list unchanged, with no per-id alignment.
	public List<TeamsIdentifier> retrieveMetadataModelIdsForAssets(List<TeamsIdentifier> assetIds, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveModelMetadataForAssets()");
		RetrieveMetadataModelIdsTask task = new RetrieveMetadataModelIdsTask(assetIds);
		TaskResult<List<TeamsIdentifier>> result = super.executeTask(task, session);
		if (!result.isResultSuccessful())
		{
			throw new BaseTeamsException("messsage.error.asset.cant-load-metadata", "Unable to retreive metadata model ids for the given assets");
		}

		log.trace("<<retrieveModelMetadataForAssets()");
		return result.getResultObject();
	}

	// Same as retrieveModelMetadataForAssets except that the caller's MetadataModel array is
	// handed to the task along with the ids and sort request.
	public MetadataModel[] retrievePartialModelMetadataForAssets(AssetIdentifier[] assetIds, MetadataModel[] metadataModels, MetadataTableSortRequest tableSortRequest, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>retrieveModelMetadataForAssets() by MetadataModel[]");
		RetrieveMetadataBasedOnSuppliedModelsTask task = new RetrieveMetadataBasedOnSuppliedModelsTask(assetIds, metadataModels, tableSortRequest);
		TaskResult result = super.executeTask(task, super.buildReadOnlyTaskRequest(), session);
		if (!result.isResultSuccessful())
		{
			throw new BaseTeamsException("messsage.error.asset.cant-load-metadata", "Unable to retreive metadata");
		}

		AssetIdMap metaMap = (AssetIdMap) result.getResultObject();
		MetadataModel[] ret = new MetadataModel[assetIds.length];
		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = (MetadataModel) metaMap.getAssociatedObjectForAssetId(assetIds[i]);
		}
		log.trace("<<retrieveModelMetadataForAssets() by MetadataModel[]");
		return ret;
	}

	// Passes the property-based request to its task and then fills the result array by id, in
	// input order, as the other array retrievals do.
	public MetadataCollection[] retrieveMetadataBasedOnAssetPropertyValue(AssetIdentifier[] assetIds, MetadataBasedOnAssetPropertyRequest metadataRequest, MetadataTableSortRequest tableSortRequest,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveMetadataBasedOnAssetPropertyValue()");
		RetrieveMetadataBasedOnPropertyTask task = new RetrieveMetadataBasedOnPropertyTask(assetIds, metadataRequest, tableSortRequest);
		TaskResult result = super.executeTask(task, super.buildReadOnlyTaskRequest(), session);
		if (!result.isResultSuccessful())
		{
			throw new BaseTeamsException("messsage.error.asset.cant-load-metadata", "Unable to retreive metadata");
		}
		AssetIdMap metaMap = (AssetIdMap) result.getResultObject();
		MetadataCollection[] ret = new MetadataCollection[assetIds.length];
		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = (MetadataCollection) metaMap.getAssociatedObjectForAssetId(assetIds[i]);
		}
		log.trace("<<retrieveMetadataBasedOnAssetPropertyValue()");
		return ret;
	}

	// All fields go into one MetadataCollection, and that single collection is given to the task
	// together with every asset id.
	public void saveMetadataForAssets(AssetIdentifier[] assetIds, MetadataField[] metadataFieldsToSave, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>saveMetadataForAssets()");
		MetadataCollection mc = new MetadataCollection();
		// Arrays.asList returns a fixed-size view of the array, so it is copied into an ArrayList
		// to give the collection a resizable list; a null field array throws NullPointerException
		// here.
		mc.setMetadataElements(new ArrayList(Arrays.asList(metadataFieldsToSave)));
		SaveMetadataTask task = new SaveMetadataTask(assetIds, mc);
		// Saving uses the default executeTask overload, not the read-only request the retrievals
		// use.
		TaskResult result = super.executeTask(task, session);
		if (!result.isResultSuccessful())
		{
			throw new BaseTeamsException("message.error.asset.cannot-save-metadata", "Unable to save metadata");
		}
		log.trace("<<saveMetadataForAssets()");
	}

	/**
	 * This method locks the metadata fields so that no other user update the metetadata fields simultaneously.
	 * 
	 * @param assetIds
	 * @param metadataFieldIds
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void lockAssetMetadataFields(List<AssetIdentifier> assetIds, List<TeamsIdentifier> metadataFieldIds, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>lockAssetMetadataFields()");
		LockAssetMetadataFieldsTask task = new LockAssetMetadataFieldsTask(assetIds, metadataFieldIds);
		// Runs with the default executeTask overload, like the save path, rather than the
		// read-only request.
		super.executeTask(task, session);
		log.trace("<<lockAssetMetadataFields()");
	}

	/**
	 * This method unlocks the metadata fields so that other user can update the metetadata fields.
	 * 
	 * @param assetIds
	 * @param metadataFieldIds
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void unlockAssetMetadataFields(List<AssetIdentifier> assetIds, List<TeamsIdentifier> metadataFieldIds, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>unlockAssetMetadataFields()");
		UnlockAssetMetadataFieldsTask task = new UnlockAssetMetadataFieldsTask(assetIds, metadataFieldIds);
		// Mirrors lockAssetMetadataFields, with the same id lists handed to an unlock task.
		super.executeTask(task, session);
		log.trace("<<unlockAssetMetadataFields()");
	}

	/**
	 * This method will append an set of tag values to each asset's metadata collection.
	 * 
	 * @param assetIds
	 * @param idValueMap
	 * @param session
	 * @return map of asset ids to the field ids that could not be appended
	 * @throws BaseTeamsException
	 */
	public Map<AssetIdentifier, List<TeamsIdentifier>> appendMetadataForAssets(List<AssetIdentifier> assetIds, Map<TeamsIdentifier, MetadataValue> idValueMap, SecuritySession session)
			throws BaseTeamsException
	{
		// Keyed by asset id; every asset processed by the loop gets an entry holding the list
		// object its append task returned.
		Map<AssetIdentifier, List<TeamsIdentifier>> failedAssetIds = new HashMap<AssetIdentifier, List<TeamsIdentifier>>();
		// A view of the caller's map keys, turned into a fresh array on each pass of the loop.
		Set<TeamsIdentifier> fieldsIds = idValueMap.keySet();
		for (AssetIdentifier assetId : assetIds)
		{
			// Fetches only the fields being appended, unsorted, for one asset at a time; index 0
			// is the only slot because a single-id array is passed. Each asset costs a retrieve
			// task plus an append task, so three assets run six tasks.
			MetadataCollection metadataCollection = this.retrieveMetadataForAssets(assetId.asAssetIdArray(), fieldsIds.toArray(new TeamsIdentifier[] {}), null, session)[0];
			AppendMetadataForAssetTask task = new AppendMetadataForAssetTask(assetId, metadataCollection, idValueMap);
			TaskResult result = super.executeTask(task, session);
			// The append task's result object is read as the list of field ids that could not be
			// appended for this asset.
			List<TeamsIdentifier> failedFields = (List<TeamsIdentifier>) result.getResultObject();
			// The else branch is reached only when assetIds holds the same id more than once; the
			// earlier failures are then added onto the new list. For example, id A listed twice
			// with failures [f1] then [f2] ends as A mapped to [f2, f1].
			if (failedAssetIds.get(assetId) == null)
			{
				failedAssetIds.put(assetId, failedFields);
			}
			else
			{
				failedFields.addAll(failedAssetIds.get(assetId));
				failedAssetIds.remove(assetId);
				failedAssetIds.put(assetId, failedFields);
			}
		}
		return failedAssetIds;
	}
}
