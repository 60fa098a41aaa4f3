/*
 * Gives branding tasks a shared Branding and storage manager, set in the constructor and read
 * through protected accessors. The shared validation rejects a null branding and also checks the
 * length of the name and location fields. Length errors are gathered in a field-to-message map and
 * thrown together as one BaseTeamsException. Subclasses that override validateRequestAndParameters
 * get these checks only if they call super.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandingStorageManagerInterface;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Base task for other branding tasks. Contains common validation of the
 * branding.
 */
public abstract class BaseBrandingTask extends TeamsTask {

	public static final String ERROR_MESSAGE_MAX_LENGTH_EXCEEDED = "Max length exceeded.";
	public static final String NAME_FIELD = "name";
	/**
	 * Upper limit in characters for the name; a 255-character name passes and a 256-character one
	 * fails.
	 */
	public static final int NAME_FIELD_LENGTH = 255;
	public static final String LOCATION_FIELD = "name";
	public static final int LOCATION_FIELD_LENGTH = 255;

	/**
	 * Subclasses reach this only through getBranding, and executeTask implementations read it
	 * there.
	 */
	private Branding _brandingEntity;
	private BrandingStorageManagerInterface _brandingStorageManager;

	public BaseBrandingTask(Branding brandingEntity, BrandingStorageManagerInterface brandingStorageManager) {
		setBranding(brandingEntity);
		setBrandingStorageManager(brandingStorageManager);
	}

	@Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// Runs before any getter is used, so a null branding is reported as a missing parameter
		// instead of failing on getName.
		assertParameterNotNull("BrandingEntity", getBranding());
		// Errors are gathered first so that one exception reports every field that failed.
		Map<String, String> fieldToErrorMessages = new HashMap<String, String>();

		// check to ensure name isn't too long
		if (getBranding().getName() != null && getBranding().getName().length() > NAME_FIELD_LENGTH) {
			fieldToErrorMessages.put(NAME_FIELD, ERROR_MESSAGE_MAX_LENGTH_EXCEEDED);
		}

		// check to ensure location isn't too long
		if (getBranding().getLocation() != null && getBranding().getLocation().length() > LOCATION_FIELD_LENGTH) {
			fieldToErrorMessages.put(NAME_FIELD, ERROR_MESSAGE_MAX_LENGTH_EXCEEDED);
		}

		// An empty map means the branding passed, and the method returns without throwing.
		if (fieldToErrorMessages.size() > 0) {
			throw new BaseTeamsException("message.error.invalid.data.branding", "The Branding contains invalid data.", fieldToErrorMessages);
		}
	}

	protected Branding getBranding() {
		return _brandingEntity;
	}

	protected void setBranding(Branding brandingEntityt) {
		this._brandingEntity = brandingEntityt;
	}

	protected BrandingStorageManagerInterface getBrandingStorageManager() {
		return _brandingStorageManager;
	}

	protected void setBrandingStorageManager(BrandingStorageManagerInterface brandingStorageManager) {
		this._brandingStorageManager = brandingStorageManager;
	}
}
