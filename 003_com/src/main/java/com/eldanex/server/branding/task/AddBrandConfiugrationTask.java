/*
 * Creates a new branding record through the shared BrandConfigurationStorageManager instance and
 * returns the identifier that storage assigns. validateRequestAndParameters checks the branding
 * given to the constructor. Its name and location must be present, at most FIELD_LENGTH characters
 * and not empty, and the branding must not already carry an id. executeTask then stamps the audit
 * fields from the current time and the session user before handing the branding to storage, so the
 * caller's branding object is changed in place.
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

import java.util.Calendar;
import java.util.Date;

public class AddBrandConfiugrationTask extends TeamsTask<TeamsIdentifier>
{

	/**
	 * Set by the constructor; validation reads this same object and execution writes to it.
	 */
	private Branding _branding = null;

	/**
	 * Maximum length for name and location: a 255-character value passes the length assertions and
	 * a 256-character one fails them.
	 */
	public static final int FIELD_LENGTH = 255;

    public AddBrandConfiugrationTask(Branding branding){
        _branding = branding;
    }

	protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
	{
        // get storage context
        StorageContext storageContext = request.getStorageContext();
        // One Date object is used for both the create time and the update time, so a fresh record
        // shows identical timestamps.
        Date createDate = Calendar.getInstance().getTime();
        this._branding.setCreateDate(createDate);
        this._branding.setUpdateDate(createDate);
        this._branding.setCreatorId(securitySession.getUserId());
        this._branding.setUpdateUserId(securitySession.getUserId());

        TeamsIdentifier teamsIdentifier = BrandConfigurationStorageManager.getInstance().addBranding(_branding, storageContext);

        TaskResult<TeamsIdentifier> taskResult = new TaskResult<TeamsIdentifier>();
        taskResult.setResultObject(teamsIdentifier);
        return taskResult;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{

		assertParameterNotNull("BrandingName", _branding.getName());
		assertParameterLength("BrandingName", _branding.getName(), FIELD_LENGTH);

		assertParameterNotNull("BrandingLoacation", _branding.getLocation());
		assertParameterLength("BrandingLoacation", _branding.getLocation(), FIELD_LENGTH);

		// An id that is already present means the branding was stored before, so adding it again
		// is refused.
		if (_branding.getId() != null) {
			String message = "The Branding allready has an identifer assigned.";
			String userMessageKey = "message.error.persisted.branding";
			throw new BaseTeamsException(userMessageKey, message);
		}

		// This comes after the not-null assertion for the name, so the only case left to reject
		// here is the empty string.
		if (_branding.getName().isEmpty()) {
			String LABEL_NAME_NULL_EMPTY = "The Branding name cannot be null or empty";
			String errorMessageFour = "ComponentMsg65546";
			throw new BaseTeamsException(errorMessageFour, LABEL_NAME_NULL_EMPTY);
		}

		if (_branding.getLocation().isEmpty()) {
			String LABEL_LOCATION_NULL_EMPTY = "The Branding location cannot be null or empty";
			String errorMessageFive = "ComponentMsg65546";
			throw new BaseTeamsException(errorMessageFive, LABEL_LOCATION_NULL_EMPTY);
		}
	}
}
