/*
 * Adds a new Branding record and returns the identifier that storage gives back.
 * validateRequestAndParameters checks that the name and location are present, non-empty and no
 * longer than FIELD_LENGTH. executeTask rejects a branding whose preset id matches a stored one.
 * It then stamps creation and update dates and users from the session, stores the branding, and
 * wraps the resulting TeamsIdentifier in a TaskResult.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Add Brand to Portal Configurations
 */
public class AddBrandConfiugrationTask extends TeamsTask<TeamsIdentifier>
{
    /**
     * Set once by the constructor and then changed by executeTask (dates and user ids) before it
     * is stored, so the caller's object keeps those stamps afterwards.
     */
    private Branding    _branding = null;
    /**
     * Upper bound that assertParameterLength applies to both the name and the location.
     */
    public static final int FIELD_LENGTH = 255;
    /**
     * Constructor
     * 
     * @param branding Branding to add
     */
    public AddBrandConfiugrationTask (Branding branding)
    {
        _branding = branding;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
     * .common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    protected TaskResult<TeamsIdentifier> executeTask (TaskRequest request,
            SecuritySession securitySession) throws BaseTeamsException
    {
        // A branding with a null id skips the duplicate check and goes straight to storage.
        if (_branding.getId() != null)
        {
            List<Branding> brandings = BrandConfigurationStorageManager
                    .getInstance().retrieveAllBrandings(
                            request.getStorageContext());

            // Ids are compared through toString, so a stored id of 42 and a new id of 42 match
            // even if they are different objects; every stored branding must have a non-null id
            // here.
            List<String> brandingIds = new ArrayList<String>();
            for (Branding b : brandings)
            {
                brandingIds.add(b.getId().toString());
            }
            if (brandingIds.contains(_branding.getId().toString()))
            {
                throw new BaseTeamsException(
                        "ComponentMsg65546",
                        "The id of new Branding to be added should not exist in database.");
            }
        }

        StorageContext storageContext = request.getStorageContext();
        // One timestamp serves as both the create and the update date, so a new record starts with
        // equal values.
        Date createDate = Calendar.getInstance().getTime();
        _branding.setCreateDate(createDate);
        _branding.setUpdateDate(createDate);
        // The session user is recorded as both creator and last updater.
        _branding.setCreatorId(securitySession.getUserId());
        _branding.setUpdateUserId(securitySession.getUserId());
        TeamsIdentifier teamsIdentifier = BrandConfigurationStorageManager
                .getInstance().addBranding(_branding, storageContext);
        TaskResult<TeamsIdentifier> taskResult = new TaskResult<TeamsIdentifier>();
        taskResult.setResultObject(teamsIdentifier);
        return taskResult;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
     * (com.eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters (TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        assertParameterNotNull("BrandingName", _branding.getName());
        assertParameterLength("BrandingName", _branding.getName(), FIELD_LENGTH);
        assertParameterNotNull("BrandingLoacation", _branding.getLocation());
        assertParameterLength("BrandingLoacation", _branding.getLocation(), FIELD_LENGTH);
        // The null check above guarantees the name is non-null here, so this only adds the empty
        // case: "" passes the null and length checks but is rejected here.
        if (_branding.getName().isEmpty())
            throw new BaseTeamsException(
                    "ComponentMsg65546",
                    "The Branding name cannot be null or empty");
        if (_branding.getLocation().isEmpty())
            throw new BaseTeamsException(
                    "ComponentMsg65546",
                    "The Branding location cannot be null or empty");
    }
}
