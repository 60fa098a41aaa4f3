/*
 * Runs an edit on one asset, driven by an AssetEditDataSet that holds that asset's identifier and
 * the optional metadata, category and security policy sections. The metadata step replaces the
 * asset's metadata only when the data set carries at least one field, and then stores the task
 * result. The non-metadata step applies the category section first and then the security policy
 * section, skipping any that is absent. hasMetadataChanges uses the same non-empty test as the
 * metadata step, so both agree on whether metadata counts as changed.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetEditDataSet;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.EditDataSet;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssetEditTask<T>  extends EditTask<T>
{
    /** This is instance of logger */
    private static final Log log  = LogFactory.getLog( AssetEditTask.class );

    //result set once the metadata section has been processed
    private TaskResult taskResult;

    /**
     * Constructor - Sets the asset and the editDataSet to be edited for the same.
     *
     * @param assetEditDataSet
     */
    public AssetEditTask(  AssetEditDataSet assetEditDataSet )
    {
        // Wraps the data set's single identifier in a one-element array, so index 0 is the only
        // asset id this task holds.
        super( new AssetIdentifier[] { assetEditDataSet.getAssetIdentifier() }, assetEditDataSet );
    }


    //*************************************** START : IMPLEMENTATION OF EDITTASK *************************************


    @Override
    protected void editStarted( TaskRequest request, SecuritySession session ) throws BaseTeamsException
    {
        // Index 0 is safe here because the constructor always supplies exactly one identifier.
        log.debug( "Editing started for assetId " + getAssetIds()[0].asString() );
    }

    @Override
    protected void editFinished( TaskRequest request, SecuritySession session, boolean succeeded ) throws BaseTeamsException
    {
        log.debug( "Editing finished for assetId " + getAssetIds()[0].asString() );
    }

    @Override
    protected TaskResult getTaskResult()
    {
        // Returns the result built by processMetadataSection, or null if that step has not run.
        return taskResult;
    }

    @Override
    protected void processMetadataSection( TaskRequest request, SecuritySession session ) throws BaseTeamsException
    {
        AssetEditDataSet assetEditDataSet = ( AssetEditDataSet ) getEditDataSet();

        MetadataField[] metadataFieldsToSave = assetEditDataSet.getMetadata();
        // A null or zero-length array skips the replace but still falls through to build a result.
        if ( metadataFieldsToSave != null && metadataFieldsToSave.length > 0 )
        {

            //replace the metadata...
            replaceMetadata( metadataFieldsToSave, getAssets(), request, session );
        }
        // Set whether or not any metadata was written, so a data set without metadata still yields
        // a non-null result.
        taskResult = new TaskResult();
    }


    @Override
    public final void processNonMetadataSection( TaskRequest request, SecuritySession session ) throws BaseTeamsException
    {
        AssetEditDataSet assetEditDataSet = ( AssetEditDataSet ) getEditDataSet();

        EditDataSet.CategorySection categorySection = assetEditDataSet.getCategories();
        if ( categorySection != null )
        {
            // Categories are processed before security policies.
            editingSupport.processCategorySection( categorySection, request, session );
        }

        EditDataSet.SecurityPolicySection securityPolicySection =assetEditDataSet.getSecurityPolicies();
        if ( securityPolicySection != null )
        {
            // Runs independently of the category step: either section may be present without the
            // other.
            editingSupport.processSecurityPolicySection(securityPolicySection, request, session);
        }
    }

    @Override
    protected boolean hasMetadataChanges()
    {
        AssetEditDataSet assetEditDataSet = ( AssetEditDataSet ) getEditDataSet();        
        MetadataField[] metadataFieldsToSave = assetEditDataSet.getMetadata();
        // Same test as in processMetadataSection; for example, an empty array gives false here and
        // no replace there.
        if ( metadataFieldsToSave != null && metadataFieldsToSave.length > 0 )
        {
        	return true;
        }
        return false;
    }


    //*************************************** END : IMPLEMENTATION OF EDITTASK **************************************
}
