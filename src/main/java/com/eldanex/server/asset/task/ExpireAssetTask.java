/*
 * Expires assets by writing the current date into a configurable expiration metadata field and,
 * when the lifecycle setting is on, also setting the lifecycle approval state to "EXPIRED" and
 * stamping its date. processAsset reads both system settings and runs validateUserCanExpireAsset.
 * It then uses verifyMetadataFieldExistsForModel to learn which of the fields the asset's model
 * holds. For a whole video it gathers eligible sub clips through getValidVideoAssetIdsForExpiry,
 * then saves one metadata collection with SaveMetadataTask and sends an expiry event per asset.
 * The field list built in processAsset is shared by position: index 0 is the expiration field and,
 * only with lifecycle on, 1 and 2 are the approval state and date fields. saveAssets does nothing,
 * so every change reaches storage through SaveMetadataTask.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.UOIType;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.MetadataModelConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.asset.util.AssetExpirationUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;
import com.eldanex.server.metadata.task.RetrieveModelsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class is used to expire a specific asset.
 */

public class ExpireAssetTask extends UpdateAssetsTask
{
    private static final Log log = LogFactory.getLog(ExpireAssetTask.class);

    public ExpireAssetTask(AssetEntity[] assets)
    {
        super(assets);
    }

    /**
     * Instantiates a new expire asset task.
     */

    public ExpireAssetTask(List<AssetIdentifier> assetIdList)
    {
        // No super constructor with a list is called here, so the superclass no-argument
        // constructor runs first and the ids are then set through setAssetIds.
        super.setAssetIds(assetIdList);
    }

    public ExpireAssetTask(SelectionContext context)
    {
        super(context);
    }

    /**
     * Check if the user has permission to edit the exiry date.
     *
     * @param asset   asset entity
     * @param session security session
     * @param request task request
     * @return Boolean
     * @throws BaseTeamsException
     */

    private Boolean validateUserCanExpireAsset(AssetEntity asset, SecuritySession session, TaskRequest request) throws BaseTeamsException
    {
        // The method either throws or returns true: each failing check throws, and the only branch
        // that completes sets this to true.
        Boolean canUserExpireAsset = false;
        if (log.isDebugEnabled())
        {
            log.debug("::validateUserCanExpireAsset(" + asset.getEntityId() + ")");
        }

        // The metadata-edit permission is required because expiring is done as a metadata save;
        // sub clips are checked for the same permission in getValidVideoAssetIdsForExpiry.
        AssetEntityUtil.validateAssetsHavePermission(new AssetEntity[]{asset}, "text.securityPolicy.permission.MetaDataEditPermission");

        // asset will be locked by the current user before expiring
        super.validateAssetIsLockedByCurrentUser(asset, session);

        // check if the asset is deleted
        if (asset.getAsset().isSelectDeleted() || asset.getAsset().isDeleted())
        {
            // An asset counts as deleted when either the select-deleted or the deleted flag is
            // set.
            log.warn("Asset with id:" + asset.getAsset().getAssetId().asString() + " is deleted.");
            throw new BaseTeamsException("message.error.asset.deleted",
                    "Can not expire a deleted asset ", asset.getAsset().getAssetId());
        }
        //if the asset is an container or shortcut
        else if ((((asset.getAsset().getDataType() != null) && asset.getAsset().getDataType().equalsIgnoreCase(UOIType.CONTAINER.name())) ||
                (asset.getAsset().getContentType().equalsIgnoreCase("SHORTCUT"))) ||
                //or the asset is a participant
                asset.getAsset().getMetadataModelId().equalsId(MetadataModelConstants.METADATA_MODEL_ID__PARTICIPANT))
        {
            // Containers (matched on data type, ignoring case), shortcuts (matched on content
            // type) and assets of the participant model cannot be expired.
            log.error("Asset with id:" + asset.getAsset().getAssetId().asString() + " is of content type : " + asset.getAsset().getContentType());
            throw new BaseTeamsException("message.error.asset.deleted", "Can not expire an asset " + asset.getAsset().getAssetId() + " of content type : " + asset.getAsset().getContentType());
        }
        else
        {
            canUserExpireAsset = true;
        }

        return canUserExpireAsset;
    }

    /**
     * Collects the whole video asset and those of its sub clips that may be expired with it. The
     * parent is always kept; each sub clip is skipped, with only a warning, when it lacks the
     * permission, is deleted, or has a model without the expiration field. With no sub clips the
     * map holds only the parent. A sub clip whose model lacks a lifecycle field is also put in
     * subClipModelFields, with the fields its model has.
     */
    private AssetIdMap<AssetEntity> getValidVideoAssetIdsForExpiry(AssetEntity asset, List<TeamsIdentifier> metadataFieldList, Boolean manageAssetLifeCycle, AssetIdMap<TeamsIdMap<Boolean>> subClipModelFields, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Unlike the parent, a sub clip that fails a check never throws; it is only logged and
        // left out of the returned map.
        log.trace(">>getValidVideoAssetIdsForExpiry()");
        AssetIdMap<AssetEntity> assetIdMap = new AssetIdMap<AssetEntity>();

        //the parent video asset is always included
        assetIdMap.putAssetIdAndAssociatedObject(asset.getAsset().getAssetId(), asset);

        // A null result and an empty array are handled alike: only the parent is returned.
        AssetEntity[] subClips = super.retrieveSubClipsForAsset(asset, session, request);
        if (subClips != null && subClips.length > 0)
        {
            for (AssetEntity subclip : subClips)
            {
                //check the permission
                if (!subclip.getAsset().getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.MetaDataEditPermission"))
                {
                    log.warn("Skipping expiration for sub clip with id:" + subclip.getAsset().getAssetId().asString() +
                            ", due to missing permission : " + "text.securityPolicy.permission.MetaDataEditPermission");
                }
                //deleted assets
                else if (subclip.getAsset().isSelectDeleted() || subclip.getAsset().isDeleted())
                {
                    log.warn("Sub clip with id:" + subclip.getAsset().getAssetId().asString() + " is deleted.");
                }
                else
                {
                    //Verify the expire date metadata field is present in the metadata model
                    TeamsIdMap<Boolean> teamsIdMap = verifyMetadataFieldExistsForModel(subclip.getAsset().getMetadataModelId(), metadataFieldList, request, session);
                    // Index 0 is the expiration field because processAsset always adds it first.
                    TeamsIdentifier expirationField = metadataFieldList.get(0);
                    Boolean modelHasExpiryDateField = false;
                    // A field counts as present only when the map holds it with the value true;
                    // verifyMetadataFieldExistsForModel seeds each requested id with false, so a
                    // missing field reads false.
                    if (teamsIdMap.containsTeamsId(expirationField) && teamsIdMap.getAssociatedObjectForTeamsId(expirationField))
                    {
                        modelHasExpiryDateField = true;
                    }

                    if (modelHasExpiryDateField)
                    {
                        if (manageAssetLifeCycle)
                        {
                            log.debug("Updating asset lifecycle approval metadata fields for sub clip with id : " + subclip.getAsset().getAssetId().asString());
                            // Indexes 1 and 2 exist only when manageAssetLifeCycle is true,
                            // because processAsset adds the two lifecycle fields to the list only
                            // in that case.
                            TeamsIdentifier lifeCycleApprovalStateField = metadataFieldList.get(1);
                            TeamsIdentifier lifeCycleApprovalDateField = metadataFieldList.get(2);
                            if (teamsIdMap.containsTeamsId(lifeCycleApprovalStateField) && !teamsIdMap.getAssociatedObjectForTeamsId(lifeCycleApprovalStateField))
                            {
                                log.warn("Skipping update of metadata field : " + lifeCycleApprovalStateField + " for sub clip with id:" + subclip.getAsset().getAssetId().asString() +
                                        ", as metadata model " + subclip.getAsset().getMetadataModelId() + " does not contain metadata field : " + lifeCycleApprovalStateField);
                                // When both lifecycle fields are missing, both puts store the same
                                // teamsIdMap under the same sub clip id.
                                subClipModelFields.putAssetIdAndAssociatedObject(subclip.getAsset().getAssetId(), teamsIdMap);
                            }
                            if (teamsIdMap.containsTeamsId(lifeCycleApprovalDateField) && !teamsIdMap.getAssociatedObjectForTeamsId(lifeCycleApprovalDateField))
                            {
                                log.warn("Skipping update of metadata field : " + lifeCycleApprovalDateField + " for sub clip with id:" + subclip.getAsset().getAssetId().asString() +
                                        ", as metadata model " + subclip.getAsset().getMetadataModelId() + " does not contain metadata field : " + lifeCycleApprovalDateField);
                                subClipModelFields.putAssetIdAndAssociatedObject(subclip.getAsset().getAssetId(), teamsIdMap);
                            }
                        }
                        // A sub clip missing a lifecycle field is still expired; only that field
                        // is left out. The one metadata collection built in processAsset is saved
                        // on every other asset in this map.
                        assetIdMap.putAssetIdAndAssociatedObject(subclip.getAsset().getAssetId(), subclip);
                    }
                    else
                    {
                        // A sub clip whose model lacks the expiration field is not expired at all,
                        // while the parent still is.
                        log.warn("Skipping expiration for sub clip with id:" + subclip.getAsset().getAssetId().asString() +
                                ", as metadata model " + subclip.getAsset().getMetadataModelId() + "does not contain metadata field : " + expirationField);
                    }
                }
            }
        }
        else
        {
            log.trace("No sub clips available for video asset : " + asset.getAsset().getAssetId());
        }
        log.trace("<<getValidVideoAssetIdsForExpiry()");

        return assetIdMap;
    }

    /**
     * Maps each of the given metadata field ids to whether the given metadata model contains it.
     */
    private TeamsIdMap<Boolean> verifyMetadataFieldExistsForModel(TeamsIdentifier metadataModelId, List<TeamsIdentifier> metadataFieldIdList, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        Boolean modelHasMetadataField = false;
        // The model is fetched again on every call, so a whole video costs one model retrieval for
        // the parent and one for each sub clip that passes the permission and deleted checks.
        RetrieveModelsTask task = new RetrieveModelsTask(metadataModelId);
        TaskResult result = task.executeTask(request, session);
        TeamsIdMap<Boolean> teamsIdMap = new TeamsIdMap<Boolean>();
        if (result.isResultSuccessful())
        {
            for (TeamsIdentifier teamsId : metadataFieldIdList)
            {
                // Seeding each id with false lets callers tell a missing field from a present one.
                // For example, [EXP, STATE, DATE] against a model holding EXP and DATE gives {EXP:
                // true, STATE: false, DATE: true}.
                teamsIdMap.putTeamsIdAndAssociatedObject(teamsId, false);
            }

            MetadataModelEntity modelEntity = (MetadataModelEntity) result.getResultObject();
            MetadataModel metadataModel = modelEntity.getModel();
            List<MetadataElement> mElementList = metadataModel.getMetadataElementList();
            // Only fields placed directly inside a top-level category are examined; other elements
            // at the top level of the model are passed over.
            for (MetadataElement mElement : mElementList)
            {
                if (mElement instanceof MetadataCategory)
                {
                    MetadataCategory mCat = (MetadataCategory) mElement;
                    List<MetadataElement> mFieldElementList = mCat.getMetadataElementList();
                    for (MetadataElement mFieldEle : mFieldElementList)
                    {
                        if (mFieldEle instanceof MetadataField)
                        {
                            MetadataField mField = (MetadataField) mFieldEle;
                            // Requested ids are matched through List.contains, so a field is found
                            // when its id equals one of the requested identifiers.
                            if (metadataFieldIdList.contains(mField.getId()))
                            {
                                // The flag never goes back to false, so the value stored for a
                                // matched field is always true.
                                modelHasMetadataField = true;
                                teamsIdMap.putTeamsIdAndAssociatedObject(mField.getId(), modelHasMetadataField);
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // A failed model retrieval aborts the whole expiry; processAsset rethrows it with the
            // asset id attached.
            throw new BaseTeamsException("ComponentMsg655376", "Unable to retrieve models");
        }

        return teamsIdMap;
    }

    @Override
    protected AssetResult processAsset(AssetEntity asset, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace("::processAsset()");

        AssetIdMap<AssetEntity> assetIdMap = null;
        AssetIdMap<TeamsIdMap<Boolean>> subClipModelFields = new AssetIdMap<TeamsIdMap<Boolean>>();
        TeamsIdentifier expirationField = null;
        boolean manageAssetLifeCycle = false;

        boolean modelHasExpiryDateField = false;
        boolean modelHasApprovalStatusField = false;
        boolean modelHasApprovalDateField = false;

        TeamsIdentifier lifeCycleApprovalStateField = MetadataFieldConstants.METADATA_FIELD_ID__LIFECYCLE_APPROVAL_STATE;
        TeamsIdentifier lifeCycleApprovalDateField = MetadataFieldConstants.METADATA_FIELD_ID__LIFECYCLE_APPROVAL_STATE_DATE;

        try
        {
            // Boolean.valueOf yields true only for the text "true" in any letter case; a missing
            // setting defaults to "FALSE".
            manageAssetLifeCycle = Boolean.valueOf(SystemSettingTaskHelper.getSystemSetting("ASSET", "CONFIG", "MANAGE_ASSET_LIFECYCLE_ON_EXPIRY", "FALSE"));
            // The expiration field id comes from a system setting, so the field written is
            // whatever that setting names, with the given default when the setting is absent.
            expirationField = new TeamsIdentifier(SystemSettingTaskHelper.getSystemSetting("METADATA",
                    "CONFIG", "CUSTOM_EXPIRATION_DATE_FIELD", "ELDANEX.FIELD.EXPIRATION DATE"));

            //if user has permission to modify metadata
            Boolean canUserExpireAsset = validateUserCanExpireAsset(asset, session, request);
            // The order of this list is relied on by getValidVideoAssetIdsForExpiry, which reads
            // the fields by index.
            List<TeamsIdentifier> metadataFieldList = new ArrayList<TeamsIdentifier>();
            metadataFieldList.add(expirationField);

            if (manageAssetLifeCycle)
            {
                metadataFieldList.add(lifeCycleApprovalStateField);
                metadataFieldList.add(lifeCycleApprovalDateField);
            }

            //Verify the expire date metadata field is present in the metadata model
            TeamsIdMap<Boolean> teamsIdMap = verifyMetadataFieldExistsForModel(asset.getAsset().getMetadataModelId(), metadataFieldList, request, session);
            // This check runs on the parent's own model. A parent whose model lacks the expiration
            // field is rejected below before any sub clip is looked at.
            if (teamsIdMap.containsTeamsId(expirationField) && teamsIdMap.getAssociatedObjectForTeamsId(expirationField))
                modelHasExpiryDateField = true;

            //if model does not contain metadata field : expirationField
            if (!modelHasExpiryDateField)
            {
                canUserExpireAsset = false;
                log.error("Metadata model " + asset.getAsset().getMetadataModelId() + " for Asset with id:" + asset.getAsset().getAssetId().asString() + " does not contain metadata field : " + expirationField);
                throw new BaseTeamsException("messsage.error.asset.cant-load-metadata",
                        "Can not expire an asset " + asset.getAsset().getAssetId() + ", as model does not contain metadata field : " + expirationField);
            }

            // validateUserCanExpireAsset returns normally only with true, so this branch runs
            // whenever the earlier checks passed.
            if (canUserExpireAsset)
            {
                if (manageAssetLifeCycle)
                {
                    log.debug("Updating asset lifecycle approval metadata fields for Asset with Id : " + asset.getAsset().getAssetId().asString());
                    // Both approval flags stay false when lifecycle management is off, so no
                    // lifecycle fields are added to the collection in that case.
                    if (teamsIdMap.containsTeamsId(lifeCycleApprovalStateField) && teamsIdMap.getAssociatedObjectForTeamsId(lifeCycleApprovalStateField))
                        modelHasApprovalStatusField = true;
                    else
                        log.warn("Skipping update of metadata field : " + lifeCycleApprovalStateField + " for Asset with id:" + asset.getAsset().getAssetId().asString() +
                                ", as metadata model " + asset.getAsset().getMetadataModelId() + " does not contain metadata field : " + lifeCycleApprovalStateField);

                    if (teamsIdMap.containsTeamsId(lifeCycleApprovalDateField) && teamsIdMap.getAssociatedObjectForTeamsId(lifeCycleApprovalDateField))
                        modelHasApprovalDateField = true;
                    else
                        log.warn("Skipping update of metadata field : " + lifeCycleApprovalDateField + " for Asset with id:" + asset.getAsset().getAssetId().asString() +
                                ", as metadata model " + asset.getAsset().getMetadataModelId() + " does not contain metadata field : " + lifeCycleApprovalDateField);
                }

                // Only a video whose content subtype is "WHOLE" pulls in its sub clips. Every
                // other asset, including a video of another subtype, is expired alone.
                if("VIDEO".equals(asset.getAsset().getContentType()) && "WHOLE".equals(asset.getAsset().getContentSubType()))
                {
                    //returns the parent and the sub clips that can be expired
                    assetIdMap = getValidVideoAssetIdsForExpiry(asset, metadataFieldList, manageAssetLifeCycle, subClipModelFields, request, session);
                }
                else
                {
                    assetIdMap = new AssetIdMap<AssetEntity>();
                    assetIdMap.putAssetIdAndAssociatedObject(asset.getAsset().getAssetId(), asset);
                }

                // Both branches above put at least this asset into the map, so the save and the
                // events below run whenever this point is reached.
                if (assetIdMap != null && assetIdMap.size() > 0)
                {
                    //update expire date
                    MetadataCollection mc = new MetadataCollection();

                    //expire date
                    MetadataField mf = new MetadataField(expirationField);
                    // The expiration date is the current server time when the collection is built.
                    mf.setValue(new Date());

                    // This single collection is built from the parent's flags only. If the
                    // parent's model lacks the approval state field, no sub clip gets that field
                    // either, even when its own model has it.
                    mc.addMetadataElement(mf);

                    if (manageAssetLifeCycle)
                    {
                        //approval status
                        if (modelHasApprovalStatusField)
                        {
                            MetadataField mfApprovalState = new MetadataField(lifeCycleApprovalStateField);
                            // The approval state is set to the fixed text "EXPIRED".
                            mfApprovalState.setValue("EXPIRED");
                            mc.addMetadataElement(mfApprovalState);
                        }

                        //approval date
                        if (modelHasApprovalDateField)
                        {
                            MetadataField mfApprovalDate = new MetadataField(lifeCycleApprovalDateField);
                            // A second new Date() is taken, so the approval date can differ from
                            // the expiration date by the time that passed between the two calls.
                            mfApprovalDate.setValue(new Date());
                            mc.addMetadataElement(mfApprovalDate);
                        }
                    }

                    //save the metadata on all collected assets but the sub clips that lack a lifecycle field
                    List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>(assetIdMap.getAssetIdSet());
                    // Sub clips recorded in subClipModelFields are taken out here and saved one by
                    // one below, each with the fields its model lacks removed.
                    assetIds.removeAll(subClipModelFields.getAssetIdSet());
                    // One save covers the parent and every complete sub clip; import validation
                    // rules are applied to the metadata.
                    SaveMetadataTask saveMetadataTask = new SaveMetadataTask(assetIds.toArray(new AssetIdentifier[0]), mc);
                    saveMetadataTask.setApplyImportValidationRules(true);
                    saveMetadataTask.execute(request, session);

                    //those sub clips get the metadata without the fields their models lack
                    for (AssetIdentifier subClipId : subClipModelFields.getAssetIdSet())
                    {
                        // Each sub clip works on its own clone, so removing fields does not change
                        // mc or the next sub clip's copy.
                        MetadataCollection subClipMc = (MetadataCollection) mc.clone();
                        for (TeamsIdentifier fieldId : metadataFieldList)
                        {
                            // Each field mapped to false for this sub clip is dropped. For
                            // example, a model lacking only the approval state field gets the
                            // expiration and approval date fields.
                            if (!subClipModelFields.getAssociatedObjectForAssetId(subClipId).getAssociatedObjectForTeamsId(fieldId))
                                subClipMc.removeMetadataElement(new MetadataField(fieldId));
                        }
                        saveMetadataTask = new SaveMetadataTask(new AssetIdentifier[]{subClipId}, subClipMc);
                        saveMetadataTask.setApplyImportValidationRules(true);
                        saveMetadataTask.execute(request, session);
                    }

                    //Sending events for expired assets.
                    for (Iterator iterator = assetIdMap.getAssociatedObjects().iterator(); iterator.hasNext();)
                    {
                        // An event is sent for every asset in the map, whether it was saved in the
                        // shared save or one by one.
                        AssetEntity assetEnt = (AssetEntity)iterator.next();
                        Map<String ,Object> dataValuesMap = new HashMap<String ,Object>();
                        dataValuesMap.put("_objectNameKey", assetEnt.getName());
                        dataValuesMap.put("UOI_ID", assetEnt.getAsset().getAssetId().asString());
                        // The logical id is the asset's original asset id, while the version
                        // fields describe this exact asset.
                        dataValuesMap.put("LOGICAL_UOI_ID", assetEnt.getAsset().getOriginalAssetId().asString());
                        dataValuesMap.put("LATEST_VERSION", assetEnt.getAsset().isLatestVersion());
                        dataValuesMap.put("ASSET_VERSION", assetEnt.getAsset().getVersion());

                        AssetExpirationUtil.sendExpiryEvents(dataValuesMap, session);

                    }

                }
            }
        }

        catch (BaseTeamsException bte)
        {
            // Only BaseTeamsException is caught; it is rethrown with the same message id and debug
            // message plus this asset's id. Any other exception passes out unchanged.
            throw new BaseTeamsException(bte.getMessageId(), bte.getDebugMessage(), asset.getAsset().getAssetId());
        }

        // Reaching this line means every step above completed, so the result is always the
        // successful one.
        return AssetResult.SUCCESSFUL_RESULT;
    }

    @Override
    protected void saveAssets(AssetEntity[] assets, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Doing nothing here keeps the asset entity itself from being written, because the expiry
        // data was already stored by SaveMetadataTask in processAsset.
        log.trace("::saveAssets()");
    }


    @Override
    protected void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler)
    {
        batchMDUpdateHandler.setUpdateAllMetadata(false);
    }
}
