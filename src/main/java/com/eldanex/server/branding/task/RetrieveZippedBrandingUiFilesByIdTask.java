/*
 * Returns a branding's UI files as zip bytes. ADVANCED brandings return their stored zip, which
 * may be null. Any other type zips its folder under the branding directory into a temporary file,
 * reads that file's bytes and then deletes it. No parameters are validated.
 */
package com.eldanex.server.branding.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.utils.ZipUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.io.IOException;

/**
 * Retrieves the zipped UI files of the Branding with the ID provided
 */
public class RetrieveZippedBrandingUiFilesByIdTask extends TeamsTask<byte[]>
{
	private TeamsIdentifier _brandConfigId = null;

	public RetrieveZippedBrandingUiFilesByIdTask(TeamsIdentifier brandConfigId) 
	{
		super();
		_brandConfigId = brandConfigId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		//currently no required parameters
	}

	@Override
	protected TaskResult<byte[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		TaskResult<byte[]> taskResult = new TaskResult<byte[]>();
		Branding brand = BrandConfigurationStorageManager.getInstance().retrieveBrandingById(_brandConfigId, request.getStorageContext());
		byte[] brandingUiData = null;
		
		// Every type other than ADVANCED takes the folder-zipping path.
		if (brand.getConfigurationType() == Branding.ConfigurationType.ADVANCED)
		{
			brandingUiData = brand.getBrandingUiZip();
		}
		else // configurationType == ConfigurationType.BASIC
		{
			File brandingDir = AdminImportUtils.getBrandingDirectory();
			File brandingLocationDir = new File(brandingDir, brand.getLocation());
			// The temporary zip sits beside the folder, not inside it, so it is not zipped into
			// itself; a location of "blue" gives "blue.zip".
			File tempZip = new File(brandingDir, brand.getLocation() + ".zip");
			try
			{
				// zip the branding folder into a temporary zip file and read its bytes
				ZipUtils.zipDirectory(brandingLocationDir, tempZip, true, null, null);
				// The bytes are read fully before the temporary file is deleted.
				brandingUiData = com.eldanex.common.io.FileUtils.getByteArrayFromFilePath(tempZip.toString());
				
				tempZip.delete();
				
			}
			catch(IOException e)
			{
				//throw an exception
				throw new BaseTeamsException("ComponentMsg65541", e.getMessage());
			}
		}
		taskResult.setResultObject(brandingUiData);
		return taskResult;
	}

}
