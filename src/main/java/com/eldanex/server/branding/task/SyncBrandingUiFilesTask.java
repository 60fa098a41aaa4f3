package com.eldanex.server.branding.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A helper task to handle the brand files synchronization among all the TEAMS
 * nodes This task does: 
 * - make sure brand files are sync-ed into local folder.
 * - if there is any folder exist locally but doesn't exist in EAR, then the folder is
 * deleted from local folder
 */
public class SyncBrandingUiFilesTask extends TeamsTask
{
	private static Log log = LogFactory.getLog(SyncBrandingUiFilesTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// no need to validate parameters for this task since there are no
		// parameters
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>SyncBrandingUiFilesTask");

		// Retrieve all branding entities from DB
		List<Branding> allBrandings = BrandConfigurationStorageManager.getInstance().retrieveAllBrandings(request.getStorageContext());

		// Retrieving all branding folders from EAR under directory
		// TEAMSBrandStorage
		File brandingDir = AdminImportUtils.getBrandingDirectory();

		// Copied into an ArrayList because Arrays.asList cannot remove; the remaining names are
		// the folders with no database record.
		List<String> localBrandings = new ArrayList<String>(Arrays.asList(brandingDir.list()));

		// Here the logic goes as following:
		// 1. If the branding record exist in DB, but the folder doesn't exist
		// in EAR,
		// it will be retrieved from DB
		// 2. If the branding folder exists in EAR and the updateDate in DB is after the folder's last modified date, update the theme
		// 3. It the branding folder exist in EAR, but doesn't exist in DB,
		// remove the branding folder.
		for (Branding branding : allBrandings)
		{
			boolean isBasic = (branding.getConfigurationType() == Branding.ConfigurationType.BASIC);

			// Don't do anything if advanced branding, and there isn't any zip
			// file
			if ((isBasic == false) && (branding.getBrandingUiZip() == null))
			{
				// nothing to sync for this branding
			}
			else
			{
				File brandingUiFolder = new File(brandingDir, branding.getLocation());
				// Both tasks are built for each branding, but only the one that matches the
				// configuration type runs.
				UploadBrandingUiComponentsTask uploadTask = new UploadBrandingUiComponentsTask(branding.getBrandingUiZip(), branding.getLocation());
				UploadBasicBrandUiComponentsTask uploadBasicTask = new UploadBasicBrandUiComponentsTask(branding.getBasicBrandConfiguration(), branding.getLocation());

				if (!brandingUiFolder.exists())
				{
					log.info(branding.getLocation() + " doesn't exist in EAR. Downloading files...");
					if (isBasic == false)
						uploadTask.executeTask(request, session);
					else
						uploadBasicTask.executeTask(request, session);

				}
				else
				{
					Date updateDate = branding.getUpdateDate(); 
					File file = new File(brandingDir.toString() + File.separator + branding.getLocation());
					// Refreshes when the database update date is later than the folder's
					// last-modified time; a null update date throws NullPointerException.
					if (updateDate.after(new Date(file.lastModified())))
					{
						log.info(branding.getName() + " was updated. Updating it locally...");
						DeleteBrandingUiFilesTask deleteTask = new DeleteBrandingUiFilesTask(branding.getId());
						// The old folder is deleted before upload so files removed from the
						// branding do not linger.
						deleteTask.executeTask(request, session);
						if(isBasic == false)
							uploadTask.executeTask(request, session);
						else
							uploadBasicTask.executeTask(request, session);
					}
					
					
				}
			}
			// After the folder is checked, remove it from the list.
			localBrandings.remove(branding.getLocation());
		}

		// Actually deleting the folders.
		for (String folderName : localBrandings)
		{
			File currFolder = new File(brandingDir, folderName);
			// Stray files are skipped; only directories are deleted.
			if (currFolder.isDirectory())
			{
				// These two folder names are always kept, even with no database record.
				if(!currFolder.getName().equals("dev-test") && !currFolder.getName().equals("dev-test-dark"))

				{
					try
					{
						log.info(folderName + " doesn't exist in DB. Deleting it...");
						FileUtils.deleteDirectory(currFolder);

					}
					catch (Exception e)
					{
						// One failed delete stops the loop and leaves the later orphan folders in
						// place.
						throw new BaseTeamsException("ComponentMsg65541", e.getMessage());
					}

				}
			}
		}
		log.trace("<<<SyncBrandingUiFilesTask");
		return new TaskResult();
	}
}
