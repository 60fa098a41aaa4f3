/*
 * Looks up a branding by locale and branding type. The constructor stores the locale, the type and
 * the storage manager. executeTask then asks that manager for a match within the request's storage
 * context and returns it in a TaskResult. If nothing comes back, it throws
 * NoBrandingExistsException instead.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.branding.NoBrandingExistsException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandingStorageManagerInterface;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class RetrieveBrandingForLocale extends TeamsTask<TaskResult<Branding>> {

	/**
	 * The caller supplies this manager through the constructor, and it is the only place the task
	 * reads brandings from.
	 */
	private BrandingStorageManagerInterface _brandingStorageManager = null;
	private String _locale = null;
	private String _brandingType;

	/**
	 * Constructor
	 */
	public RetrieveBrandingForLocale(String locale, String brandingType, BrandingStorageManagerInterface brandingStorageManager) {
		setBrandingStorageManager(brandingStorageManager);
		_brandingType = brandingType;
		_locale = locale;
	}

	/**
	 * @inheritDoc
	 */
	protected TaskResult<Branding> executeTask(TaskRequest request,	SecuritySession securitySession) throws BaseTeamsException {
		TaskResult<Branding> taskResult = new TaskResult<Branding>();
		
		Branding branding = getBrandingStorageManager().retrieveBrandingForLocale(_locale, _brandingType, request.getStorageContext());
		// A null lookup is turned into NoBrandingExistsException, so a returned TaskResult always
		// carries a non-null Branding.
		if(branding == null){
			throw new NoBrandingExistsException();
		}
		taskResult.setResultObject(branding);
		return taskResult;
	}

	/**
	 * @inheritDoc
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession securitySession) throws BaseTeamsException {
		//nothing to validate
	}

	/**
	 * @return Returns the _brandingStorageManager.
	 */
	private BrandingStorageManagerInterface getBrandingStorageManager() {
		return _brandingStorageManager;
	}
	/**
	 * @param brandingStorageManager The _brandingStorageManager to set.
	 */
	private void setBrandingStorageManager(BrandingStorageManagerInterface brandingStorageManager) {
		this._brandingStorageManager = brandingStorageManager;
	}

}
