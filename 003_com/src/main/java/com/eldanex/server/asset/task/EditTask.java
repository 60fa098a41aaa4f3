package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.EditDataSet;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.security.task.AssignSecurityPoliciesToAssetsTask;
import com.eldanex.server.asset.security.task.UnassignSecurityPoliciesFromAssetsTask;
import com.eldanex.server.asset.vocabulary.task.ModifyTermAssignmentsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handle asset save/edits for collections of asset entities. The assets are loaded and checked to be
 * locked, permissions for the requested changes are checked, and then the metadata and non-metadata
 * sections are processed through hooks provided by subclasses. Helpers for category, security policy
 * and metadata edits are offered to subclasses.
 **/
public abstract class EditTask<T> extends AssetTask<T> {

    private static final Log log = LogFactory.getLog(EditTask.class);

    /**
     * Dataset describing edits to perform
     */
    private EditDataSet editDataSet;

    // for use by extending class
    protected final EditingSupport editingSupport = new EditingSupport();

    /**
     * Defaults to all-or-nothing; subclasses may change it, and checkErrorHandlingActions is the
     * hook that would act on it.
     */
    protected BulkProcessingConstants.ErrorHandlingActions errorHandlingAction = BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING;

    /**
     * Edit method, actual work done in stages by sub-classes
     */
    protected EditTask(AssetIdentifier[] assetIds, EditDataSet editDataSet) {
        super(assetIds);
        this.editDataSet = editDataSet;
    }

    /**
     * Runs the edit: loads and validates the assets, then processes the edit sections between
     * the editStarted and editFinished hooks.
     */
    @Override
    public final TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        boolean succeeded = false;
        BaseTeamsException bte = null;
        // hydrate the assets
        // make sure the the assets are in checked out state
        loadAssetsAndSetAssetIds(request, true, session);
        validateAssetsAreLocked(getAssets(), session);

        // editStarted runs outside the try, so an exception from it also skips editFinished.
        editStarted(request, session);
        try {
            // check to see if we have all the permissions to conduct the requested operations
            checkPermissions();

            // if requester has permission for metadata process metadata section
            processMetadataSection(request, session);

            // process the non-metadata sections
            processNonMetadataSection(request, session);

            succeeded = true;
        } catch (BaseTeamsException baseTeamsException) {
            log.error(baseTeamsException);
            bte = baseTeamsException;
        } catch (RuntimeException runtimeException) {
            editFinished(request, session, false);
            throw runtimeException;
        }

        // editFinished always runs once editStarted has, with succeeded telling the subclass
        // whether to commit or roll back; the stored exception is rethrown only afterwards.
        editFinished(request, session, succeeded);

        if (succeeded) {
            return getTaskResult();
        } else {
            throw bte;
        }
    }

    protected abstract void editStarted(TaskRequest request, SecuritySession session) throws BaseTeamsException;

    protected abstract void editFinished(TaskRequest request, SecuritySession session, boolean succeeded) throws BaseTeamsException;

    protected abstract TaskResult getTaskResult();

    protected abstract void processMetadataSection(TaskRequest request, SecuritySession session) throws BaseTeamsException;

    protected abstract void processNonMetadataSection(TaskRequest request, SecuritySession session) throws BaseTeamsException;

    protected abstract boolean hasMetadataChanges();

    protected final boolean hasSecurityPolicyChanges() {

        EditDataSet.SecurityPolicySection securityPolicySection = this.editDataSet.getSecurityPolicies();

        // A section with a null or empty id array counts as no change, so no membership permission
        // is needed.
        return securityPolicySection != null && securityPolicySection.getSecurityPolicyIds() != null && securityPolicySection.getSecurityPolicyIds().length > 0;
    }

    /**
     * Each permission check sits in its own try so the error hook can decide per check; with the
     * default hook the first failure is rethrown.
     */
    protected void checkPermissions() throws BaseTeamsException {

        boolean metadataChanges = hasMetadataChanges();
        boolean securityPolicyChanges = hasSecurityPolicyChanges();

        // check to see if we have the permission to proceed on metadata
        try {
            if (metadataChanges) {
                // Permission keys are passed as message-style identifiers and must match the names
                // the base class checks.
                super.validateAssetsHavePermission("text.securityPolicy.permission.MetaDataEditPermission");
            }
        } catch (BaseTeamsException e) {
            this.checkErrorHandlingActions(e, e.getFailedUnitIdCol());
        }

        // check to see if we have the permission to proceed on permissions
        try {
            if (securityPolicyChanges) {
                super.validateAssetsHavePermission("text.securityPolicy.permission.MembershipEditPermission");
            }
        } catch (BaseTeamsException e) {
            this.checkErrorHandlingActions(e, e.getFailedUnitIdCol());
        }
    }

    protected BaseTeamsException extractBaseTeamsExceptionFromFailedTaskResult(TaskResult result, String messageId, String debugMessage) {

        log.trace(">>extractBaseTeamsExceptionFromFailedTaskResult()");

        BaseTeamsException bte;

        // Reuses the aggregate exception when it already is a BaseTeamsException, otherwise wraps
        // it with the given message; with no aggregate, a new exception is made without a cause.
        if (result.getResultDetails().getAggregateException() != null) {
            Exception e = result.getResultDetails().getAggregateException();
            if (e instanceof BaseTeamsException) {
                bte = (BaseTeamsException) e;
            } else {
                bte = new BaseTeamsException(messageId, debugMessage, e);
            }
        } else {
            bte = new BaseTeamsException(messageId, debugMessage);
        }

        log.trace("<<extractBaseTeamsExceptionFromFailedTaskResult()");
        return bte;
    }

    /**
     * Ids are appended with no separator, so adjacent ids run together in the message.
     */
    private static String prepareAssetAndSecurityPolicyListDebugString(AssetIdentifier[] assetIds, TeamsNumberIdentifier[] securityPolicyIds) {

        final String debugFormatString = "asset ids[%s]; security policy ids [%s]";
        StringBuilder sbAssetIds = new StringBuilder("");
        StringBuilder sbPolicyIds = new StringBuilder("");

        for (AssetIdentifier assetIdentifier : assetIds) {
            sbAssetIds.append(assetIdentifier.getTeamsId());
        }

        for (TeamsNumberIdentifier id : securityPolicyIds) {
            sbPolicyIds.append(id.asString());
        }

        String debugMessage = String.format(debugFormatString, sbAssetIds, sbPolicyIds);

        return debugMessage;
    }

    public EditDataSet getEditDataSet() {
        return editDataSet;
    }

    public void setEditDataSet(EditDataSet editDataSet) {
        this.editDataSet = editDataSet;
    }

    protected class EditingSupport {

        /*
        * If no category assignments provided, category processing is complete
        * If there are category assignments (term ids), we will modify term assignments to apply the category assignment mode to term ids collection
        *     if category assignment mode is APPEND, we'll ADD term assignments
        *     if category assignment mode is REPLACE, we'll REPLACE term assignments
        *     otherwise, we'll UNASSIGN the specified term assignments
        *
        * This edit method always passes an array, even for a single asset entity.
        *@param categorySection the category section with vocabulary term assignments, if any
        **/
        protected void processCategorySection(EditDataSet.CategorySection categorySection, TaskRequest request, SecuritySession session) throws BaseTeamsException {

            log.trace(">>processCategorySection()");
            String errMessageToken = null;
            String errMessage = null;

            // modify modes: 1 = append, 0 = replace, 2 = unassign
            int modifyMode = 1;

            // first, check to see if there is anything for this task to do
            EditDataSet.EDIT_MODE editMode = categorySection.getEditMode();
            TeamsIdentifier[] termIds = categorySection.getTermIds();

            if (termIds != null && termIds.length > 0) {

                AssetEntity[] assetEntities = EditTask.this.getAssets();

                if (editMode == EditDataSet.EDIT_MODE.APPEND) {
                    modifyMode = 1;
                    errMessageToken = "ComponentMsg131125";
                    errMessage = "Unable to save vocabulary terms";
                } else if (editMode == EditDataSet.EDIT_MODE.REPLACE) {
                    modifyMode = 0;
                    errMessageToken = "ComponentMsg131125";
                    errMessage = "Unable to replace vocabulary terms";
                } else {
                    modifyMode = 2;
                    errMessageToken = "ComponentMsg131125";
                    errMessage = "Unable to unassign vocabulary terms";
                }

                ModifyTermAssignmentsTask task = new ModifyTermAssignmentsTask(assetEntities, termIds, modifyMode);
                TaskResult result = task.execute(request, session);

                if (!result.isResultSuccessful()) {
                    throw extractBaseTeamsExceptionFromFailedTaskResult(result, errMessageToken, errMessage);
                }
            }

            log.trace("<<processCategorySection()");
        }

        /*
        * If no security policies are provided, membership edit is complete
        * If there are membership changes (security policies), we will modify membership to apply the membership edit mode to security policies collection
        *     if membership edit mode is APPEND, we'll ADD security policies
        *     if membership edit mode is REPLACE, we'll REPLACE security policies
        *     otherwise, we'll UNASSIGN the specified security policies
        *
        * This edit method always passes an array, even for a single asset entity.
        *
        *@param securityPolicySection the security section with policy assignments, if any
        **/
        protected void processSecurityPolicySection(EditDataSet.SecurityPolicySection securityPolicySection, TaskRequest request, SecuritySession session) throws BaseTeamsException {

            log.trace("<<processSecurityPolicySection()");

            AssetIdentifier[] assetIds = EditTask.this.getAssetIds();

            // With no asset ids nothing is sent and the section returns without error.
            if (assetIds == null || assetIds.length == 0) {
                return;
            }

            EditDataSet.EDIT_MODE editMode = securityPolicySection.getEditMode();

            // REPLACE differs from APPEND only in the true flag passed to the assign task.
            if (editMode == EditDataSet.EDIT_MODE.APPEND) {
                TeamsNumberIdentifier[] securityPolicyIds = securityPolicySection.getSecurityPolicyIds();
                // we first need to insure that we have a list of securityPolicyIds to send over if not things will fail
                if (securityPolicyIds != null && securityPolicyIds.length > 0) {
                    AssetEntity[] assetEntities = EditTask.this.getAssets();
                    AssignSecurityPoliciesToAssetsTask task = new AssignSecurityPoliciesToAssetsTask(assetEntities, securityPolicyIds, false);
                    TaskResult result = task.execute(request, session);

                    if (!result.isResultSuccessful()) {

                        String debugMessage = prepareAssetAndSecurityPolicyListDebugString(assetIds, securityPolicyIds);

                        throw new BaseTeamsException("message.error.assigning-security-policies", debugMessage);
                    }
                }
            } else if (editMode == EditDataSet.EDIT_MODE.REPLACE) {
                TeamsNumberIdentifier[] securityPolicyIds = securityPolicySection.getSecurityPolicyIds();
                // we first need to insure that we have a list of securityPolicyIds to send over if not things will fail
                if (securityPolicyIds != null && securityPolicyIds.length > 0) {
                    AssetEntity[] assetEntities = EditTask.this.getAssets();
                    AssignSecurityPoliciesToAssetsTask task = new AssignSecurityPoliciesToAssetsTask(assetEntities, securityPolicyIds, true);
                    TaskResult result = task.execute(request, session);
                    if (!result.isResultSuccessful()) {
                        String debugMessage = prepareAssetAndSecurityPolicyListDebugString(assetIds, securityPolicyIds);
                        throw new BaseTeamsException("message.error.replacing-security-policies", debugMessage);

                    }
                }
            } else {
                TeamsNumberIdentifier[] securityPolicyIds = securityPolicySection.getSecurityPolicyIds();
                // we first need to insure that we have a list of securityPolicyIds to send over if not things will fail
                if (securityPolicyIds != null && securityPolicyIds.length > 0) {
                    AssetEntity[] assetEntities = EditTask.this.getAssets();
                    UnassignSecurityPoliciesFromAssetsTask task = new UnassignSecurityPoliciesFromAssetsTask(assetEntities, securityPolicyIds);
                    TaskResult result = task.execute(request, session);
                    if (!result.isResultSuccessful()) {
                        String debugMessage = prepareAssetAndSecurityPolicyListDebugString(assetIds, securityPolicyIds);
                        throw new BaseTeamsException("message.error.unassigning-security-policies", debugMessage);
                    }
                }
            }

            log.trace(">>processSecurityPolicySection()");
        } // end processSecurityPolicySection

    } //end EditingSupport

    /**
     * Convenience method for saving metadata
     *
     * @param metadataFieldsToSave metadata fields to save
     * @param assetEntities        list of assets to save metadata on
     * @throws BaseTeamsException if the metadata could not be saved
     */
    protected final void replaceMetadata(MetadataField[] metadataFieldsToSave, AssetEntity[] assetEntities, TaskRequest request, SecuritySession session) throws BaseTeamsException {

        MetadataCollection mc = new MetadataCollection();
        // The array is copied into a new modifiable list before it is handed to the collection.
        mc.setMetadataElements(new ArrayList<MetadataField>(Arrays.asList(metadataFieldsToSave)));

        SaveMetadataTask task = new SaveMetadataTask(assetEntities, mc);
        // Import validation rules are applied to these saves.
        task.setApplyImportValidationRules(true);
        TaskResult result = task.execute(request, session);

        if (!result.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.asset.cannot-save-metadata", "Unable to save metadata");
        }
    }

    /**
     * Default hook rethrows every error whatever the failed ids; subclasses may override to
     * tolerate partial failure.
     */
    protected <E extends Exception> void checkErrorHandlingActions(E e, Collection<? extends TeamsIdentifier> failedIds) throws E {
        throw e;
    }
}
