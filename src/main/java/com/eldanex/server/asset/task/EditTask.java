/*
 * Runs a multi-section edit over a set of assets as one template. executeTask loads the assets,
 * confirms they are locked and calls the subclass's editStarted hook. It then checks permissions
 * and processes the metadata section before the non-metadata sections. After editStarted returns,
 * every outcome reaches editFinished. Subclasses supply the section processing and the result,
 * while the inner EditingSupport helper and replaceMetadata hand category, security-policy and
 * metadata changes to dedicated tasks against the assets loaded here, turning failed results into
 * BaseTeamsException.
 */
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
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An EditTask is a composite AssetTask which involves the possibility of
 * editing 0 or more sections of data, but not all are required.
 * 
 * @param <T> - the result object of the EditTask.
 */
public abstract class EditTask<T> extends AssetTask<T>
{

    private static final Log log = LogFactory.getLog(EditTask.class);
    /**
     * Describes the requested changes; read by hasSecurityPolicyChanges and replaceable through
     * setEditDataSet, so a new value only affects checks made after the call.
     */
    private EditDataSet editDataSet;

    /**
     * One helper per task; as an inner class it works on the assets and ids returned by this
     * task's getAssets and getAssetIds.
     */
    protected final EditTask<T>.EditingSupport editingSupport = new EditingSupport();

    protected BulkProcessingConstants.ErrorHandlingActions errorHandlingAction = BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING;

    protected EditTask(AssetIdentifier[] assetIds , EditDataSet editDataSet)
    {
        super(assetIds);
        this.editDataSet = editDataSet;
    }

    @Override
    public final TaskResult executeTask(TaskRequest request , SecuritySession session) throws BaseTeamsException
    {
        boolean succeeded = false;
        BaseTeamsException bte = null;

        // Loading and lock validation run before editStarted and outside the try, so a failure
        // here propagates without either hook being called.
        loadAssetsAndSetAssetIds(request, true, session);
        validateAssetsAreLocked(getAssets(), session);
        editStarted(request, session);
        // Permissions are checked before any section is processed, and metadata goes before the
        // other sections; a checked failure at any step skips the remaining steps.
        try
        {
            checkPermissions();
            processMetadataSection(request, session);
            processNonMetadataSection(request, session);
            succeeded = true;
        }
        catch (BaseTeamsException baseTeamsException)
        {
            // The checked exception is kept rather than rethrown so that editFinished can run
            // first with succeeded still false.
            log.error(baseTeamsException);
            bte = baseTeamsException;
        }
        catch (RuntimeException | Error unchecked)
        {
            // Unchecked failures get the same cleanup call, then propagate unchanged without
            // reaching the code below.
            editFinished(request, session, false);
            throw unchecked;
        }

        // Runs for both success and checked failure; only after it returns is the result built or
        // the saved exception thrown.
        editFinished(request, session, succeeded);
        if (succeeded)
        {
            return getTaskResult();
        }
        else
        {
            throw bte;
        }
    }

    protected abstract void editStarted(TaskRequest request , SecuritySession session) throws BaseTeamsException;

    protected abstract void editFinished(TaskRequest request , SecuritySession session , boolean succeeded) throws BaseTeamsException;

    protected abstract TaskResult getTaskResult();

    /**
     * Edits the metadata section. If metadata changes were made, they should be
     * made using the replaceMetadata method.
     * 
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    protected abstract void processMetadataSection(TaskRequest request , SecuritySession session) throws BaseTeamsException;

    /**
     * Process all non-metadata sections, such as category, security policies,
     * etc.
     * 
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    protected abstract void processNonMetadataSection(TaskRequest request , SecuritySession session) throws BaseTeamsException;

    /**
     * Subclass should implement a check to determine if any metadata changes
     * will be made.
     */
    protected abstract boolean hasMetadataChanges();

    /**
     * True if the EditDataSet contains any security policy changes.
     */
    protected final boolean hasSecurityPolicyChanges()
    {
        // Only a present section with at least one policy id counts; a null section, null ids or
        // an empty array give false whatever the edit mode, so an empty REPLACE is not seen as a
        // change.
        EditDataSet.SecurityPolicySection securityPolicySection = editDataSet.getSecurityPolicies();
        return securityPolicySection != null && securityPolicySection.getSecurityPolicyIds() != null
                && securityPolicySection.getSecurityPolicyIds().length > 0;
    }

    /**
     * Default implementation for checking metadata and security policy
     * permissions. Subclasses can override this method to provide more
     * detailed/specific logic.
     * 
     * @throws BaseTeamsException
     */
    protected void checkPermissions() throws BaseTeamsException
    {
        boolean metadataChanges = hasMetadataChanges();
        boolean securityPolicyChanges = hasSecurityPolicyChanges();
        // Each permission check has its own try so that an overriding checkErrorHandlingActions
        // can absorb the failed ids from the metadata check and still let the membership check
        // run; with the default implementation the first failure is rethrown and ends the method.
        try
        {
            if (metadataChanges)
            {
                // Required only when metadata will change; an edit with no metadata changes skips
                // this permission entirely.
                super.validateAssetsHavePermission("text.securityPolicy.permission.MetaDataEditPermission");
            }
        }
        catch (BaseTeamsException e)
        {
            checkErrorHandlingActions(e, e.getFailedUnitIdCol());
        }
        try
        {
            if (securityPolicyChanges)
            {
                super.validateAssetsHavePermission("text.securityPolicy.permission.MembershipEditPermission");
            }
        }
        catch (BaseTeamsException e)
        {
            checkErrorHandlingActions(e, e.getFailedUnitIdCol());
        }
    }

    /**
     * Prefers the exception aggregated in the failed result: a BaseTeamsException is returned as
     * is, any other exception is wrapped as the cause of a new one with the given message id and
     * debug text, and with no aggregate a new exception is built from the message alone.
     */
    protected BaseTeamsException extractBaseTeamsExceptionFromFailedTaskResult(TaskResult result , String messageId , String debugMessage)
    {
        log.trace(">>extractBaseTeamsExceptionFromFailedTaskResult()");

        BaseTeamsException bte;
        if (result.getResultDetails().getAggregateException() != null)
        {
            Exception e = result.getResultDetails().getAggregateException();
            if (e instanceof BaseTeamsException)
            {
                bte = (BaseTeamsException) e;
            }
            else
            {
                bte = new BaseTeamsException(messageId, debugMessage, e);
            }
        }
        else
        {
            bte = new BaseTeamsException(messageId, debugMessage);
        }

        log.trace("<<extractBaseTeamsExceptionFromFailedTaskResult()");
        return bte;
    }

    /**
     * Builds the debug text for security-policy failures by appending each asset's id and each
     * policy id, in array order, into the two placeholders of the format string.
     */
    private static String prepareAssetAndSecurityPolicyListDebugString(AssetIdentifier[] assetIds , TeamsNumberIdentifier[] securityPolicyIds)
    {
        // prepare debug string
        String debugFormatString = "asset ids[%s]; security policy ids [%s]";
        StringBuilder sbAssetIds = new StringBuilder("");
        StringBuilder sbPolicyIds = new StringBuilder("");
        for (AssetIdentifier assetIdentifier : assetIds)
        {
            sbAssetIds.append(assetIdentifier.getTeamsId());
        }
        for (TeamsNumberIdentifier id : securityPolicyIds)
        {
            sbPolicyIds.append(id.asString());
        }
        return String.format(debugFormatString, sbAssetIds, sbPolicyIds);
    }

    /**
     * @return the editDataSet
     */
    public EditDataSet getEditDataSet()
    {
        return editDataSet;
    }

    /**
     * @param editDataSet the editDataSet to set
     */
    public void setEditDataSet(EditDataSet editDataSet)
    {
        this.editDataSet = editDataSet;
    }

    /**
     * Non-static so it shares the enclosing task's assets, logger and exception extraction; each
     * method maps an edit mode to a dedicated task and turns an unsuccessful result into a
     * BaseTeamsException.
     */
    protected class EditingSupport
    {

        protected void processCategorySection(EditDataSet.CategorySection categorySection , TaskRequest request , SecuritySession session) throws BaseTeamsException
        {
            log.trace(">>processCategorySection()");
            String errMessageToken = null;
            String errMessage = null;
            int modifyMode = ModifyTermAssignmentsTask.MODIFY_MODE_ADD;
            EditDataSet.EDIT_MODE editMode = categorySection.getEditMode();
            TeamsIdentifier[] termIds = categorySection.getTermIds();
            // A null or empty term list makes the section a no-op: no task runs and nothing is
            // thrown.
            if (termIds != null && termIds.length > 0)
            {
                AssetEntity[] assetEntities = getAssets();
                if (editMode == EditDataSet.EDIT_MODE.APPEND)
                {
                    modifyMode = ModifyTermAssignmentsTask.MODIFY_MODE_ADD;
                    errMessageToken = "ComponentMsg131125";
                    errMessage = "Unable to save vocabulary terms";
                }
                else if (editMode == EditDataSet.EDIT_MODE.REPLACE)
                {
                    modifyMode = ModifyTermAssignmentsTask.MODIFY_MODE_REPLACE;
                    errMessageToken = "ComponentMsg131125";
                    errMessage = "Unable to replace vocabulary terms";
                }
                else
                {
                    // Any mode other than APPEND or REPLACE, null included, removes the given
                    // terms.
                    modifyMode = ModifyTermAssignmentsTask.MODIFY_MODE_REMOVE;
                    errMessageToken = "ComponentMsg131125";
                    errMessage = "Unable to unassign vocabulary terms";
                }
                ModifyTermAssignmentsTask task = new ModifyTermAssignmentsTask(assetEntities, termIds, modifyMode);
                TaskResult result = task.execute(request, session);
                if (!result.isResultSuccessful())
                {
                    // All three modes share one message token and differ only in debug text;
                    // extraction prefers the task's own aggregated exception over that text.
                    throw extractBaseTeamsExceptionFromFailedTaskResult(result, errMessageToken, errMessage);
                }
            }
            log.trace("<<processCategorySection()");
        }

        protected Map<List<TeamsIdentifier>, Exception> processSecurityPolicySection(EditDataSet.SecurityPolicySection securityPolicySection , TaskRequest request ,
                SecuritySession session) throws BaseTeamsException
        {
            log.trace("<<processSecurityPolicySection()");

            Map<List<TeamsIdentifier>, Exception> failedObjectExceptionMap = null;
            AssetIdentifier[] assetIds = getAssetIds();
            // With no asset ids, nothing is read from the section and null is returned.
            if (assetIds == null || assetIds.length == 0)
            {
                return null;
            }
            EditDataSet.EDIT_MODE editMode = securityPolicySection.getEditMode();
            TeamsNumberIdentifier[] securityPolicyIds = securityPolicySection.getSecurityPolicyIds();
            if (securityPolicyIds != null && securityPolicyIds.length > 0)
            {
                AssetEntity[] assetEntities = getAssets();
                // APPEND and REPLACE both use the assign task, passing false for APPEND and true
                // for REPLACE as its last argument; any other mode unassigns.
                if (editMode == EditDataSet.EDIT_MODE.APPEND)
                {
                    AssignSecurityPoliciesToAssetsTask task = new AssignSecurityPoliciesToAssetsTask(assetEntities, securityPolicyIds, false);
                    TaskResult result = task.execute(request, session);
                    if (!result.isResultSuccessful())
                    {
                        String debugMessage = prepareAssetAndSecurityPolicyListDebugString(assetIds, securityPolicyIds);
                        throw new BaseTeamsException("message.error.assigning-security-policies", debugMessage);
                    }
                }
                else if (editMode == EditDataSet.EDIT_MODE.REPLACE)
                {
                    AssignSecurityPoliciesToAssetsTask task = new AssignSecurityPoliciesToAssetsTask(assetEntities, securityPolicyIds, true);
                    TaskResult result = task.execute(request, session);
                    if (!result.isResultSuccessful())
                    {
                        String debugMessage = prepareAssetAndSecurityPolicyListDebugString(assetIds, securityPolicyIds);
                        throw new BaseTeamsException("message.error.replacing-security-policies", debugMessage);
                    }
                }
                else
                {
                    UnassignSecurityPoliciesFromAssetsTask task = new UnassignSecurityPoliciesFromAssetsTask(assetEntities, securityPolicyIds);
                    TaskResult result = task.execute(request, session);
                    if (!result.isResultSuccessful())
                    {
                        String debugMessage = prepareAssetAndSecurityPolicyListDebugString(assetIds, securityPolicyIds);
                        throw new BaseTeamsException("message.error.unassigning-security-policies", debugMessage);
                    }
                    // Only the unassign branch reports per-object failures from a successful
                    // result; the assign branches and empty input return null.
                    failedObjectExceptionMap = result.getResultDetails().getFailedObjectToExceptionMap();
                }
            }

            log.trace(">>processSecurityPolicySection()");
            return failedObjectExceptionMap;
        }

    }

    /**
     * Generic in E so the rethrow keeps the caller's exception type; the default ignores failedIds
     * and always throws, so every permission failure is fatal unless a subclass overrides it.
     */
    protected <E extends Exception> void checkErrorHandlingActions(E e , Collection<? extends TeamsIdentifier> failedIds) throws E
    {
        throw e;
    }
    
    protected final void replaceMetadata(MetadataField[] metadataFieldsToSave , AssetEntity[] assetEntities ,
            TaskRequest request , SecuritySession session) throws BaseTeamsException
    {
        MetadataCollection mc = new MetadataCollection();
        // Gives the collection a growable ArrayList rather than the fixed-size view Arrays.asList
        // makes over the caller's array.
        mc.setMetadataElements(new ArrayList<>(Arrays.asList(metadataFieldsToSave)));
        SaveMetadataTask task = new SaveMetadataTask(assetEntities, mc);
        TaskResult result = task.execute(request, session);
        if (!result.isResultSuccessful())
        {
            // Any failure becomes this generic exception; details in the task result are not
            // carried over.
            throw new BaseTeamsException("message.error.asset.cannot-save-metadata", "Unable to save metadata");
        }
    }
}
