/*
 * Exposes legacy asset operations as a clustered stateless session bean with local and remote
 * views: metadata reads and saves, vocabulary term assignment, locking, deletion and version
 * management, link records, shortcuts, previews and lookup maps between legacy ids and fields.
 * Every public method follows one pattern: build a task object from its arguments, run it through
 * the inherited executeTask with a SecuritySession, then cast and return the task's result object.
 * Pure reads pass buildReadOnlyTaskRequest() as well, and writes use the default request. Some
 * methods turn an unsuccessful TaskResult into a BaseTeamsException with a message key, while
 * others return the result object without checking it. The only field is a static logger, so calls
 * share no state and need no particular order.
 */
package com.eldanex.server.asset.metadata.legacy.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.legacy.interfaces.LegacyAssetMetadataService;
import com.eldanex.asset.metadata.legacy.interfaces.LegacyAssetMetadataServiceLocal;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.legacy.task.LegacyGetPreviewFilesTask;
import com.eldanex.server.asset.content.legacy.task.LegacyGetUoiContentDataTask;
import com.eldanex.server.asset.legacy.task.LegacyBulkEditTask;
import com.eldanex.server.asset.legacy.task.LegacyDeleteUoisForPosTask;
import com.eldanex.server.asset.legacy.task.LegacyDeleteUoisTask;
import com.eldanex.server.asset.legacy.task.LegacyLockAssetAndContentTask;
import com.eldanex.server.asset.legacy.task.LegacyLockAssetContentTask;
import com.eldanex.server.asset.legacy.task.LegacyPrepareSetForViewTask;
import com.eldanex.server.asset.legacy.task.LegacyPurgeUoisTask;
import com.eldanex.server.asset.legacy.task.LegacyRetrieveAllShortcutsTask;
import com.eldanex.server.asset.legacy.task.LegacyRetrieveMembershipEditableShortcutsTask;
import com.eldanex.server.asset.legacy.task.LegacyUndeleteUoisTask;
import com.eldanex.server.asset.legacy.task.LegacyUnlockAssetAndContentTask;
import com.eldanex.server.asset.legacy.task.LegacyUnlockAssetContentTask;
import com.eldanex.server.asset.legacy.util.LockUtil;
import com.eldanex.server.asset.links.legacy.task.LegacyAddLinkInfoTask;
import com.eldanex.server.asset.links.legacy.task.LegacyGetLinkedItemsTask;
import com.eldanex.server.asset.links.legacy.task.LegacyGetSrcLinksTask;
import com.eldanex.server.asset.links.legacy.task.LegacyRemoveLinkInfoTask;
import com.eldanex.server.asset.links.legacy.task.LegacySaveLinkInfoTask;
import com.eldanex.server.asset.metadata.legacy.task.LegacyGetEditableMetadataForModel;
import com.eldanex.server.asset.metadata.legacy.task.LegacyRetrieveAssetMetaFieldsTask;
import com.eldanex.server.asset.metadata.legacy.task.LegacyRetrieveAssetMetaTask;
import com.eldanex.server.asset.metadata.legacy.task.LegacyRetrieveEditableMetadataForAssetTask;
import com.eldanex.server.asset.metadata.legacy.task.LegacySaveFieldedMetadataTask;
import com.eldanex.server.asset.metadata.legacy.task.LegacySaveMetadataTask;
import com.eldanex.server.asset.task.ContentDeleteUoisVersionsTask;
import com.eldanex.server.asset.task.DeleteUoisVersionsTask;
import com.eldanex.server.asset.task.IsAssetSelectiveDeletedTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.UnDeleteUoisVersionsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.asset.vocabulary.task.ModifyTermAssignmentsTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.legacy.task.LegacyRetrieveFieldIdToLegacyIdMapForModelTask;
import com.eldanex.server.metadata.legacy.task.LegacyRetrieveLegacyIdToFieldIdMapTask;
import com.eldanex.server.metadata.legacy.task.LegacyRetrieveLegacyIdToModelIdMapTask;
import com.eldanex.server.metadata.legacy.task.LegacyRetrieveLegacyIdToPromptMapTask;
import com.eldanex.server.metadata.legacy.task.LegacyRetrieveMetadataStatusCodesTask;
import com.eldanex.server.metadata.legacy.task.LegacyRetrieveTableColumnToFieldMapTask;

import java.util.Map;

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

import evsara.admin.security.TSecCtx;
import evsara.bulkedit.engine.BulkEditStatus;
import evsara.bulkedit.engine.PropertyRules;
import evsara.common.xdr.StatMsg;
import evsara.uoi.engine.AssetsAndFields;
import evsara.uoi.engine.CategoryData;
import evsara.uoi.engine.CodeName;
import evsara.uoi.engine.ListPositions;
import evsara.uoi.engine.NodeData;
import evsara.uoi.engine.PreviewFiles;
import evsara.uoi.engine.Shortcut;
import evsara.uoi.engine.UoiContentData;
import evsara.uoi.engine.UoiManagement;
import evsara.uoi.engine.UoiMetaFields;
import evsara.uoi.engine.UoiMetaFieldsRequest;
import evsara.uoi.engine.UoiMetadata;
import evsara.uoi.engine.ViewInfo;
import evsara.uoi.engine.link.LinkEndpt;
import evsara.uoi.engine.link.LinkedItemsRequest;
import evsara.uoi.engine.link.SrcLinksReply;
import evsara.uoi.engine.link.SrcLinksRequest;
import evsara.uoi.engine.link.SrcRelation;

/**
 * Declares three environment references (a JDBC data source, a JMS connection factory and a JMS
 * destination), each bound under a component name and mapped to a server JNDI name. No method in
 * this class reads them directly, so changing a name or mapping changes only what is bound in the
 * bean's environment.
 */
@Resources
(
	{
		@Resource
		(
			type=DataSource.class,
			name="jdbc/teamsdb",
			mappedName="java:/jdbc/teamsdb"
		),
		@Resource
		(
			type=ConnectionFactory.class,
			name="jms/eldanex/XAConnectionFactory",
			mappedName="java:/JmsXA"
		),
		@Resource
		(
			type=Destination.class,
			name="jms/eldanex/EventDest",
			mappedName="java:global/jms/TEAMS/events"
		)
	}
)
@Stateless
@Local(LegacyAssetMetadataServiceLocal.class)
@Remote(LegacyAssetMetadataService.class)
@Clustered
public class LegacyAssetMetadataBean extends TeamsSessionBean {

	// Static and shared by every pooled instance; it is used only for entry/exit trace lines and a
	// few debug messages.
	private static final Log log = LogFactory.getLog(LegacyAssetMetadataBean.class);

	// Saves categorised metadata for one asset as a write (no read-only request). An unsuccessful
	// task result becomes a BaseTeamsException, so callers never receive a silent failure.
	public void saveFieldedMetadata(String uoiId,
			CategoryData uoiData, TSecCtx ctx) throws BaseTeamsException {
		log.trace(">>saveFieldedMetadata()");

		
		
		// The task takes an array of CategoryData, so the single argument is wrapped in a
		// one-element array.
		LegacySaveFieldedMetadataTask metaTask = 
				new LegacySaveFieldedMetadataTask(uoiId,new CategoryData[]{uoiData});
		
		TaskResult result = super.executeTask(metaTask, 
				new SecuritySession(ctx));
		
		// The key ComponentMsg131124 is also used by saveMetadata, so the message key alone does
		// not show which save failed.
		if (!result.isResultSuccessful()){
			throw new BaseTeamsException("ComponentMsg131124","Metadata save failed.");
		}

		log.trace("<<saveFieldedMetadata()");
	}

	/**
	 * Saves the metadata; the asset is identified by the id inside the metadata itself.
	 */
	
    public UoiMetadata saveMetadata(String assetIdParm, UoiMetadata metadata,
        TSecCtx ctx) throws BaseTeamsException 
    {
      log.trace(">>saveFieldedMetadata()");
      
      AssetIdentifier assetId = new AssetIdentifier(metadata.getCommonFields().getUoiId());
      
      // Runs as a write. The returned UoiMetadata is the task's own result object rather than the
      // argument, so callers should use the return value after saving.
      LegacySaveMetadataTask metaTask = new LegacySaveMetadataTask(assetId, metadata);
      TaskResult result = super.executeTask(metaTask, 
          new SecuritySession(ctx));
      
      // A failed save throws before anything is returned, so a returned value always comes from a
      // successful task.
      if (!result.isResultSuccessful()){
        throw new BaseTeamsException("ComponentMsg131124","Metadata save failed.");
      }
      
      log.debug("Save complete. Posting event...");

      UoiMetadata meta = (UoiMetadata)result.getResultObject();
      
      log.trace("<<saveFieldedMetadata()");
      return meta;
    }

	// Assigns vocabulary nodes to one asset. Each NodeData's int id becomes a decimal-string
	// TeamsIdentifier, so node id 42 becomes "42". An empty nodes array yields a zero-length id
	// array for the task, and a null array fails at nodes.length before any task runs.
	public void addVocabMetadata(String uoiId, NodeData[] nodes, TSecCtx ctx)
			throws BaseTeamsException {
		log.trace(">>addVocabMetadata()");
		
		AssetIdentifier assetId = new AssetIdentifier(uoiId);
		TeamsIdentifier[] nodeIds = new TeamsIdentifier[nodes.length];
		
		for (int i = 0; i < nodeIds.length; i++) {
			nodeIds[i] = new TeamsIdentifier(Integer.toString(nodes[i].getNodeId()));
		}
		
		// 1 = assign the terms
		ModifyTermAssignmentsTask vocabTask = new ModifyTermAssignmentsTask(
				assetId.asAssetIdArray(), nodeIds, ModifyTermAssignmentsTask.MODIFY_MODE_ADD);
		
		TaskResult result = super.executeTask(vocabTask, 
				new SecuritySession(ctx));
		
		
		// Uses the same key, ComponentMsg131125, as the unassign path. Only the English text
		// differs.
		if (!result.isResultSuccessful()){
			throw new BaseTeamsException("ComponentMsg131125","Assign vocabulary failed.");
		}
		
		log.trace("<<addVocabMetadata()");
	}

	// Mirrors addVocabMetadata step for step. The only differences are MODIFY_MODE_REMOVE and the
	// failure text, so the id conversion must be kept the same in both methods.
	public void removeVocabMetadata(String uoiId, NodeData[] nodes, TSecCtx ctx)
			throws BaseTeamsException {
		log.trace(">>removeVocabMetadata()");
		
		AssetIdentifier assetId = new AssetIdentifier(uoiId);
		
		TeamsIdentifier[] nodeIds = new TeamsIdentifier[nodes.length];
		
		for (int i = 0; i < nodeIds.length; i++) {
			nodeIds[i] = new TeamsIdentifier(Integer.toString(nodes[i].getNodeId()));
		}
		
		// 2 = unassign the terms
		ModifyTermAssignmentsTask vocabTask = new ModifyTermAssignmentsTask(
				assetId.asAssetIdArray(), nodeIds, ModifyTermAssignmentsTask.MODIFY_MODE_REMOVE);
		
		TaskResult result = super.executeTask(vocabTask, 
				new SecuritySession(ctx));
		
		if (!result.isResultSuccessful()){
			throw new BaseTeamsException("ComponentMsg131125","Unassign vocabulary failed.");
		}
		
		log.trace("<<removeVocabMetadata()");

	}

	// Read-only fetch of one asset's metadata. The String id is wrapped in an AssetIdentifier, and
	// an unsuccessful result throws ComponentMsg131114.
	public UoiMetadata retrieveAssetMetadata(String id, TSecCtx ctx)
			throws BaseTeamsException {
		log.trace(">>retrieveAssetMetadata()");
		
		AssetIdentifier assetId = new AssetIdentifier(id);
		LegacyRetrieveAssetMetaTask metaTask = new LegacyRetrieveAssetMetaTask(assetId);
		
		TaskResult result = super.executeTask(metaTask, 
				super.buildReadOnlyTaskRequest(),
				new SecuritySession(ctx));
		if (!result.isResultSuccessful()){
			throw new BaseTeamsException("ComponentMsg131114","Metadata get failed.");
		}
		
		log.trace("<<retrieveAssetMetadata()");
		return (UoiMetadata) result.getResultObject();
	}

	// Same task class as retrieveAssetMetadataFieldsForIds, built here from a
	// UoiMetaFieldsRequest. Both methods return an array with one UoiMetaFields per asset that the
	// task resolves.
	public UoiMetaFields[] retrieveAssetMetadataFields(
			UoiMetaFieldsRequest request, TSecCtx ctx)
			throws BaseTeamsException {
		log.trace(">>retrieveAssetMetadataFields()");
		LegacyRetrieveAssetMetaFieldsTask metaTask = new LegacyRetrieveAssetMetaFieldsTask(request);
		
		TaskResult result = super.executeTask(metaTask, 
				super.buildReadOnlyTaskRequest(),
				new SecuritySession(ctx));
		
		if (!result.isResultSuccessful()){
			throw new BaseTeamsException("ComponentMsg131114","Metadata get failed.");
		}
		log.trace("<<retrieveAssetMetadataFields()");
		return (UoiMetaFields[]) result.getResultObject();
	}

	// Identical flow to retrieveAssetMetadataFields except for the request type handed to the task
	// constructor. All three metadata reads share the failure key ComponentMsg131114.
	public UoiMetaFields[] retrieveAssetMetadataFieldsForIds(
			AssetsAndFields request, TSecCtx ctx) throws BaseTeamsException {
		log.trace(">>retrieveAssetMetadataFieldsForIds()");
		
		LegacyRetrieveAssetMetaFieldsTask metaTask = new LegacyRetrieveAssetMetaFieldsTask(request);

		TaskResult result = super.executeTask(metaTask, 
				super.buildReadOnlyTaskRequest(),
				new SecuritySession(ctx));

		if (!result.isResultSuccessful()){
			throw new BaseTeamsException("ComponentMsg131114","Metadata get failed.");
		}

		log.trace("<<retrieveAssetMetadataFieldsForIds()");
		return (UoiMetaFields[]) result.getResultObject();
	}

	// Locks both the asset and its content. There is no isResultSuccessful check: the caller gets
	// whatever StatMsg the task left as its result object and must inspect it, because this method
	// raises no exception of its own for an unsuccessful task.
	public StatMsg lockAssetAndContent(String assetId, TSecCtx ctx)
			throws BaseTeamsException {
		// The asset id is concatenated into the message only when debug logging is on, which
		// avoids building the string otherwise.
		if (log.isDebugEnabled()){
			log.trace(">>lockAssetAndContent()");
			log.debug("Locking asset and content for asset " + assetId);
		}
		
		LegacyLockAssetAndContentTask lockTask = new LegacyLockAssetAndContentTask(assetId);
		TaskResult res = super.executeTask(lockTask, 
				new SecuritySession(ctx));
		
		StatMsg ret = (StatMsg)res.getResultObject();
		
		log.trace("<<lockAssetAndContent()");
		return ret;
	}

	// Counterpart of lockAssetAndContent, with the same unchecked StatMsg return. Status is
	// reported through the returned object, not by an exception.
	public StatMsg unlockAssetAndContent(String assetId, TSecCtx ctx)
			throws BaseTeamsException {
		if (log.isDebugEnabled()){
			log.trace(">>unlockAssetAndContent()");
			log.debug("Locking asset and content for asset " + assetId);
		}
		
		LegacyUnlockAssetAndContentTask lockTask = 
				new LegacyUnlockAssetAndContentTask(assetId);
		
		TaskResult res = super.executeTask(lockTask, 
				new SecuritySession(ctx));
		
		StatMsg ret = (StatMsg)res.getResultObject();
		
		log.trace("<<unlockAssetAndContent()");
		return ret;
	}

	// Locks only the content, not the metadata. Like the other legacy lock tasks, it returns the
	// task's StatMsg unchecked.
	public StatMsg lockAssetContent(String assetId, TSecCtx ctx)
			throws BaseTeamsException {
		if (log.isDebugEnabled()){
			log.trace(">>lockAssetContent()");
			log.debug("Locking content for asset " + assetId);
		}
		LegacyLockAssetContentTask lockTask = new LegacyLockAssetContentTask(assetId);
		
		TaskResult res = super.executeTask(lockTask, 
				new SecuritySession(ctx));
		
		StatMsg ret = (StatMsg)res.getResultObject();
		
		log.trace("<<lockAssetContent()");
		return ret;
	}

	// Releases the content-only lock taken by lockAssetContent, returning the task's StatMsg as
	// is.
	public StatMsg unlockAssetContent(String assetId, TSecCtx ctx)
			throws BaseTeamsException {
		if (log.isDebugEnabled()){
			log.trace(">>unlockAssetContent()");
			log.debug("unlocking content for asset " + assetId);
		}
		LegacyUnlockAssetContentTask lockTask = new LegacyUnlockAssetContentTask(assetId);
		
		TaskResult res = super.executeTask(lockTask, 
				new SecuritySession(ctx));
		
		StatMsg ret = (StatMsg)res.getResultObject();
		
		log.trace(">>unlockAssetContent()");
		return ret;
	}

	// Unlike the content locks, this uses the generic LockAssetsTask with an AssetIdentifier.
	// LockUtil.buildStatMsgFromLockResult then converts the TaskResult into the legacy StatMsg the
	// caller expects.
	public StatMsg lockAssetMetadata(String assetId, TSecCtx ctx)
			throws BaseTeamsException {
		if (log.isDebugEnabled()){
			log.trace(">>lockAssetMetadata()");
			log.debug("Locking metadata for asset " + assetId);
		}
		
		LockAssetsTask lockTask = new LockAssetsTask(new AssetIdentifier(assetId));
		
		TaskResult res = super.executeTask(lockTask, 
				new SecuritySession(ctx));
		
		StatMsg ret = LockUtil.buildStatMsgFromLockResult(res);
		
		log.trace("<<lockAssetMetadata()");
		return ret;
	}

    // Uses LockUtil.buildStatMsgFromResult, a different helper from the one lockAssetMetadata
    // uses, so each lock and unlock result is translated by its own method.
    public StatMsg unlockAssetMetadata(String assetId, TSecCtx ctx)
            throws BaseTeamsException {
        log.trace(">>unlockAssetMetadata()");
        
        UnlockAssetsTask unlockTask = new UnlockAssetsTask(new AssetIdentifier(assetId));
        
        TaskResult res = super.executeTask(unlockTask, 
                new SecuritySession(ctx));
        
        StatMsg ret = LockUtil.buildStatMsgFromResult(res);
        
        log.trace("<<unlockAssetMetadata()");
        return ret;
    }

	// Returns a raw Map from the task. There is no read-only request and no success check, so an
	// unsuccessful task yields whatever result object it left.
	public Map getMetadataFieldIdToLegacyIdMapForModel(Integer modelId,
			TSecCtx ctx) throws BaseTeamsException {
		log.trace(">>getMetadataFieldIdToLegacyIdMapForModel()");
		
		LegacyRetrieveFieldIdToLegacyIdMapForModelTask task = 
				new LegacyRetrieveFieldIdToLegacyIdMapForModelTask(modelId);
		
		TaskResult res = super.executeTask(task, new SecuritySession(ctx));
		
		log.trace("<<getMetadataFieldIdToLegacyIdMapForModel()");
		return (Map) res.getResultObject();
	}

	// Same unchecked raw-Map pattern as the field-id map, but with no model filter.
	public Map retrieveLegacyIdToPromptMap(TSecCtx ctx)
			throws BaseTeamsException {
		log.trace(">>retrieveLegacyIdToPromptMap()");
		
		LegacyRetrieveLegacyIdToPromptMapTask task = 
				new LegacyRetrieveLegacyIdToPromptMapTask();
		
		TaskResult res = super.executeTask(task, new SecuritySession(ctx));
		
		log.trace("<<retrieveLegacyIdToPromptMap()");
		return (Map) res.getResultObject();
	}

	// Read-only lookup of code/name pairs for the named table. The table name is passed to the
	// task unchanged, and the result is not checked for success.
	public CodeName[] getMetadataStatusCodes(String strTableName,
			TSecCtx ctx) throws BaseTeamsException {
		log.trace(">>getMetadataStatusCodes()");
		LegacyRetrieveMetadataStatusCodesTask task = 
				new LegacyRetrieveMetadataStatusCodesTask(strTableName);
		
		TaskResult result = super.executeTask(task, 
				super.buildReadOnlyTaskRequest(),
				new SecuritySession(ctx));
		
		log.trace("<<getMetadataStatusCodes()");
		return (CodeName[]) result.getResultObject();
	}
	
	// Read-only fetch of the editable metadata for a model rather than for an asset. The result is
	// not checked for success.
	public UoiMetadata retrieveEditableMetadataForModel(Integer modelId, TSecCtx ctx)
		throws BaseTeamsException {
		log.trace(">>retrieveEditableMetadataForModel()");

		LegacyGetEditableMetadataForModel task = new LegacyGetEditableMetadataForModel(modelId);

		TaskResult result = super.executeTask(task,
			super.buildReadOnlyTaskRequest(),
			new SecuritySession(ctx));

		log.trace("<<retrieveEditableMetadataForModel()");
		return (UoiMetadata) result.getResultObject();
	}
	
	// Read-only, and an unsuccessful result throws ComponentMsg131132. By contrast,
	// retrieveMembershipEditableShortcuts below returns its result unchecked.
	public Shortcut[] retrieveAllShortcuts(TSecCtx ctx) throws BaseTeamsException{
		log.trace(">>retrieveAllShorctuts()");
		LegacyRetrieveAllShortcutsTask task = new LegacyRetrieveAllShortcutsTask();
		
		TaskResult result = super.executeTask(task, 
				super.buildReadOnlyTaskRequest(),
				new SecuritySession(ctx));		
		
		if (!result.isResultSuccessful()){
			throw new BaseTeamsException("ComponentMsg131132","Unable to retrieve shortcuts.");
		}
		
		log.trace("<<retrieveAllShortcuts()");
		return (Shortcut[]) result.getResultObject();
	}

	// Runs with the default request rather than a read-only one, and returns the Shortcut array
	// without a success check.
	public Shortcut[] retrieveMembershipEditableShortcuts(TSecCtx ctx)
			throws BaseTeamsException {
		log.trace(">>>RetrieveMembershipEditableShortcuts");
		
		LegacyRetrieveMembershipEditableShortcutsTask task = new LegacyRetrieveMembershipEditableShortcutsTask();
		
		TaskResult result = super.executeTask(task,
				new SecuritySession(ctx));
		
		log.trace("<<<RetrieveMembershipEditableShortcuts");
		return (Shortcut[]) result.getResultObject();
	}

	// The lockMetadata flag goes to the task unchanged. The call uses the default request instead
	// of the read-only one used by the other metadata reads.
	public UoiMetadata retrieveEditableMetadataForAsset(
			AssetIdentifier assetId, boolean lockMetadata, TSecCtx ctx) throws BaseTeamsException {
		log.trace(">>retrieveEditableMetadataForAsset()");
		LegacyRetrieveEditableMetadataForAssetTask task = 
			new LegacyRetrieveEditableMetadataForAssetTask(assetId, lockMetadata);
		
		TaskResult result = super.executeTask(task,
				new SecuritySession(ctx));
		
		log.trace("<<retrieveEditableMetadataForAsset()");
		return (UoiMetadata)result.getResultObject();
	}
	
	// Read-only. The failure message appends assetId through string concatenation, so its text
	// comes from AssetIdentifier's string form.
	public PreviewFiles getPreviewFiles(AssetIdentifier assetId, TSecCtx ctx) throws BaseTeamsException {
		log.trace(">>getPreviewFiles()");
		LegacyGetPreviewFilesTask task = new LegacyGetPreviewFilesTask(assetId);
		TaskResult result = super.executeTask(task, 
				super.buildReadOnlyTaskRequest(),
				new SecuritySession(ctx));
		if (!result.isResultSuccessful()){
			throw new BaseTeamsException("ComponentMsg131117", "Unable to retrieve preview data for asset " + assetId);
		}
		
		log.trace("<<getPreviewFiles()");
		return (PreviewFiles) result.getResultObject();
	}
	
	// From here on, methods take a ready-made SecuritySession instead of a TSecCtx, so the caller
	// builds the session. Deletion here is driven by list positions, and the UoiManagement result
	// comes back without a success check.
	public UoiManagement deleteUoisForPos(ListPositions listPos, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>deleteUoisForPos()");
		
		LegacyDeleteUoisForPosTask task = new LegacyDeleteUoisForPosTask(listPos);
		
		TaskResult result = super.executeTask(task, session);
		
		UoiManagement mgt = (UoiManagement) result.getResultObject();
		
		log.trace("<<deleteUoisForPos()");
		return mgt;
	}
	
	// Deletes the assets described in uoiManagement and returns the task's updated UoiManagement
	// unchecked. contentDeleteUois reuses the same task class with an extra mode.
	public UoiManagement deleteUois(UoiManagement uoiManagement, SecuritySession session)
		throws BaseTeamsException {
		log.trace(">>deleteUois()");

		LegacyDeleteUoisTask task = new LegacyDeleteUoisTask(uoiManagement);

		TaskResult result = super.executeTask(task, session);

		UoiManagement mgt = (UoiManagement) result.getResultObject();

		log.trace("<<deleteUois()");
		return mgt;
	}

	// Reverses deleteUois using the same UoiManagement shape for input and output, with no success
	// check.
	public UoiManagement undeleteUois(UoiManagement uoiManagement, SecuritySession session)
			throws BaseTeamsException {
			log.trace(">>undeleteUois()");

			LegacyUndeleteUoisTask task = new LegacyUndeleteUoisTask(uoiManagement);

			TaskResult result = super.executeTask(task, session);

			UoiManagement mgt = (UoiManagement) result.getResultObject();

			log.trace("<<undeleteUois()");
			return mgt;
		}
	
	// Same structure as deleteUois, but runs LegacyPurgeUoisTask. The returned UoiManagement is
	// not checked for success.
	public UoiManagement purgeUois(UoiManagement uoiManagement, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>deleteUois()");

		LegacyPurgeUoisTask task = new LegacyPurgeUoisTask(uoiManagement);

		TaskResult result = super.executeTask(task, session);

		UoiManagement mgt = (UoiManagement) result.getResultObject();

		log.trace("<<deleteUois()");
		return mgt;
	}
	
	// Unlike the other link methods, this one checks success: a failure throws with the generic
	// key message.error.default, and the message includes the request's source value.
	public LinkEndpt[] getLinkedItems(LinkedItemsRequest linkRequest, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>getLinkedItems()");

		LegacyGetLinkedItemsTask task = new LegacyGetLinkedItemsTask(linkRequest);

		TaskResult result = super.executeTask(task, session);
		
		if (!result.isResultSuccessful()){
			throw new BaseTeamsException("message.error.default", "Unable to retrieve links for asset " + linkRequest.getSrcValue());
		}

		log.trace("<<getLinkedItems()");
		return (LinkEndpt[]) result.getResultObject();

	}
	
	// Returns the task's SrcLinksReply without a success check.
	public SrcLinksReply getSrcLinks(SrcLinksRequest request, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>getSrcLinks()");

		LegacyGetSrcLinksTask task = new LegacyGetSrcLinksTask(request);

		TaskResult result = super.executeTask(task, session);
		
		log.trace("<<getSrcLinks()");
		
		return (SrcLinksReply) result.getResultObject();
	}
	
	// The TaskResult is discarded, so only an exception thrown by executeTask reaches the caller.
	// An unsuccessful but non-throwing task goes unnoticed here.
	public void saveLinkInfo(SrcRelation linkInfo, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>saveLinkInfo()");

		LegacySaveLinkInfoTask task = new LegacySaveLinkInfoTask(linkInfo);

		super.executeTask(task, session);

		log.trace("<<saveLinkInfo()");
	}
	
	
	// Same fire-and-discard pattern as saveLinkInfo, using the add task.
	public void addLinkInfo(SrcRelation linkInfo, SecuritySession session) throws BaseTeamsException {
		log.trace(">>addLinkInfo()");

		LegacyAddLinkInfoTask task = new LegacyAddLinkInfoTask(linkInfo);

		super.executeTask(task,
				session);

		log.trace("<<addLinkInfo()");
	}
	
	// Same fire-and-discard pattern, using the remove task.
	public void removeLinkInfo(SrcRelation linkInfo, SecuritySession session) throws BaseTeamsException {
		log.trace(">>removeLinkInfo()");

		LegacyRemoveLinkInfoTask task = new LegacyRemoveLinkInfoTask(linkInfo);

		super.executeTask(task,
				session);

		log.trace("<<removeLinkInfo()");
	}
	
	// Read-only, and takes many asset ids in one call. The task's array result is returned
	// unchecked.
	public UoiContentData[] getUoiContentData(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException{
		log.trace(">>getUoiContentData()");

		LegacyGetUoiContentDataTask task = new LegacyGetUoiContentDataTask(assetIds);

		TaskResult result = super.executeTask(task,
				super.buildReadOnlyTaskRequest(),
				session);
		
		log.trace("<<getUoiContentData()");
		return (UoiContentData[]) result.getResultObject();
	}

	// Runs the set preparation with the default request and returns the task's ViewInfo unchecked.
	public ViewInfo prepareSetForView(Long setId, SecuritySession session) throws BaseTeamsException {
		log.trace(">>prepareSetForView()");

		LegacyPrepareSetForViewTask task = new LegacyPrepareSetForViewTask(setId);

		TaskResult result = super.executeTask(task,
				session);

		log.trace("<<prepareSetForView()");
		return (ViewInfo) result.getResultObject();
	}

	public Map retrieveLegacyIdToModelIdMap(SecuritySession session) throws BaseTeamsException{

		log.trace(">>retrieveLegacyIdToModelIdMap()");
		
		// The task runs and its result object is taken in one expression. It is assigned to a raw
		// Map with no cast and no success check.
		Map map = super.executeTask(new LegacyRetrieveLegacyIdToModelIdMapTask(), session).getResultObject();
		
		log.trace("<<retrieveLegacyIdToModelIdMap()");
		
		return map;
	}
	
	public Map retrieveLegacyIdToFieldIdMap(SecuritySession session) throws BaseTeamsException{

		log.trace(">>retrieveLegacyIdToFieldIdMap()");
		
		// Same one-expression pattern as the model-id map, using the field-id task.
		Map map = super.executeTask(new LegacyRetrieveLegacyIdToFieldIdMapTask(), session).getResultObject();
		
		log.trace("<<retrieveLegacyIdToFieldIdMap()");
		
		return map;
	}
	
	/**
	 * Performs Bulkedit on the specified assets using the Property Rules specified. 
	 * Returns the status of the bulkedit operation
	 */
	public BulkEditStatus performBulkEdit(AssetIdentifier[] assetIds, PropertyRules pRules,SecuritySession session) throws BaseTeamsException{
		
		log.trace(">>performBulkEdit()");
		
		// The status object is whatever the bulk-edit task returns. No success check is made, so
		// callers read the outcome from the BulkEditStatus.
		BulkEditStatus status = (BulkEditStatus) super.executeTask(new LegacyBulkEditTask(assetIds, pRules), session).getResultObject();
		
		log.trace("<<performBulkEdit()");
		
		return status;
	}
	
	/**
	 * Returns a Map of Metadata Field Objects with the Metadata Table Column as the Key
	 */
	public Map<String, MetadataField> getTableColumnToFieldMap(SecuritySession session) throws BaseTeamsException{
		
		log.trace(">>getTableColumnToFieldMap()");
		
		// The cast to a raw Map followed by assignment to Map<String, MetadataField> is an
		// unchecked conversion. Key and value types are not verified at runtime, so a wrong entry
		// type surfaces only when it is read.
		Map<String, MetadataField> map = (Map) super.executeTask(new LegacyRetrieveTableColumnToFieldMapTask(), session).getResultObject();
		
		log.trace("<<getTableColumnToFieldMap()");
		return map;
	}

	// Uses the same LegacyDeleteUoisTask as deleteUois. The only difference is the "SEL_DEL" mode
	// string passed to the constructor, and the trace lines log under selectDeleteUois.
	public UoiManagement contentDeleteUois(UoiManagement uoiManagement, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>selectDeleteUois()");
		
		LegacyDeleteUoisTask task = new LegacyDeleteUoisTask(uoiManagement, "SEL_DEL");

		TaskResult result = super.executeTask(task, session);
		
		
		
		UoiManagement mgt = (UoiManagement) result.getResultObject();
		
		log.trace("<<selectDeleteUois()");
		return mgt;
	}

	public UoiManagement deleteUoisVersions(UoiManagement uoiManagement, SecuritySession session)
		throws BaseTeamsException {
		log.trace(">>deleteUoisVersions()");
		
		DeleteUoisVersionsTask task = new DeleteUoisVersionsTask(uoiManagement);
		
		// TaskResult is typed here, so the result object needs no cast, unlike the legacy methods
		// above.
		TaskResult<UoiManagement> result = super.executeTask(task, session);
		
		UoiManagement mgt = result.getResultObject();
		
		log.trace("<<deleteUoisVersions()");
		return mgt;
	} 
	
	public UoiManagement unDeleteUoisVersions(UoiManagement uoiManagement, SecuritySession session)
		throws BaseTeamsException {
		log.trace(">>unDeleteUoisVersions()");
		
		// Typed counterpart of deleteUoisVersions, with no success check on the returned
		// UoiManagement.
		UnDeleteUoisVersionsTask task = new UnDeleteUoisVersionsTask(uoiManagement);
		
		TaskResult<UoiManagement> result = super.executeTask(task, session);
		
		UoiManagement mgt = result.getResultObject();
		
		log.trace("<<unDeleteUoisVersions()");
		return mgt;
	}
	public UoiManagement contentDeleteUoisVersions(UoiManagement uoiManagement, SecuritySession session)
	throws BaseTeamsException {
log.trace(">>contentDeleteUoisVersions()");

// Third version task sharing the typed TaskResult<UoiManagement> flow of the two methods above.
ContentDeleteUoisVersionsTask task = new ContentDeleteUoisVersionsTask(uoiManagement);

TaskResult<UoiManagement> result = super.executeTask(task, session);

UoiManagement mgt = result.getResultObject();

log.trace("<<contentDeleteUoisVersions()");
return mgt;
}
	// Returns the task's Boolean directly. The boxed value is whatever the task set, and no
	// success check is made.
	public Boolean isSelectiveDelete(AssetIdentifier assetID, SecuritySession session)
			throws BaseTeamsException {
			log.trace(">>isSelectiveDelete()");
			
			IsAssetSelectiveDeletedTask task = new IsAssetSelectiveDeletedTask(assetID);
			
			TaskResult<Boolean> result = super.executeTask(task, session);
			
			
			log.trace("<<isSelectiveDelete()");
			return result.getResultObject();
		}

	
}
