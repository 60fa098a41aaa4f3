/*
 * Deletes a branding's UI folder on local disk. It loads the branding by id and acts only for
 * BASIC brandings or for those that hold a UI zip. It then checks that the folder's canonical path
 * lies strictly inside the branding directory, renames the folder to a timestamped name and
 * deletes the renamed copy. Validation requires only a non-null id.
 */
package com.eldanex.server.branding.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the specified branding and if
 * it is a basic branding or has custom ui files, 
 * the associated UI files folder on the local disk will be deleted / renamed to be deleted
 */
public class DeleteBrandingUiFilesTask extends TeamsTask
{

	private static final Log log = LogFactory.getLog(DeleteBrandingUiFilesTask.class);
	
	private TeamsIdentifier _brandingId = null;

	public DeleteBrandingUiFilesTask(TeamsIdentifier branding)
	{
		super();
		_brandingId = branding;
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
	{
		Branding branding = BrandConfigurationStorageManager.getInstance().retrieveBrandingById(_brandingId, request.getStorageContext());
		
		// Any other branding, such as ADVANCED without a zip, has no local folder, so an empty
		// result is returned.
		if((branding.getConfigurationType() == Branding.ConfigurationType.BASIC) || (branding.getBrandingUiZip() != null))
		{
			File uiFolder = new File(AdminImportUtils.getBrandingDirectory(), branding.getLocation());
			try 
			{
				// Canonical paths resolve ".." parts and links, so a location that resolves
				// outside the directory is refused. The equals check refuses a location that
				// resolves to the branding directory itself.
				File brandingDir = new File(String.valueOf(AdminImportUtils.getBrandingDirectory())).getCanonicalFile();
				File canonicalUiFolder = uiFolder.getCanonicalFile();
				if (!canonicalUiFolder.toPath().startsWith(brandingDir.toPath()) || canonicalUiFolder.equals(brandingDir))
				{
					throw new IOException("Branding location is outside the branding directory: " + branding.getLocation());
				}
				if (uiFolder.exists())
				{
					// Rename the directory to a timestamped name before deleting it, so the original
					// folder name is free right away.
					Date now = new Date();
					String timestamp = Long.toString(now.getTime());
					// The millisecond count is appended straight to the folder name; for example
					// "blue" with a count of 123456 becomes "blue123456" in the same parent.
					File renamedUiFolder = new File(uiFolder.getParent() + File.separator + uiFolder.getName() + timestamp);
					boolean renameSucceeded = uiFolder.renameTo(renamedUiFolder);
					if (renameSucceeded)
					{
						FileUtils.deleteDirectory(renamedUiFolder);
					}
					else
					{
						// If the rename fails, the original folder is deleted in place.
						FileUtils.deleteDirectory(uiFolder);
					}
				}
				else
				{
					// A missing folder only logs a warning, and the task still succeeds.
					log.warn("Branding directory to delete did not exist: " + uiFolder.getAbsolutePath());
				}
			} 
			catch (SecurityException | IOException e) 
			{
				//throw an exception
				throw new BaseTeamsException("message.error.branding.create.dir.failed", "Unable to delete branding directory " + uiFolder.getAbsolutePath(), e);
			}
		}
		return new TaskResult();
	}
	

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		assertParameterNotNull("brandId", _brandingId);
	}

}
