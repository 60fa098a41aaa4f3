/*
 * Operations for looking up file handling templates and merging them into export jobs.
 * BaseFileHandlingTemplateService implements all of them except the per-asset template choice, and
 * the tasks obtain an instance from FileHandlingTemplateServiceFactory.
 */
package com.eldanex.server.export.template;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.AssetExportInformation;
import com.eldanex.export.ExportJob;
import com.eldanex.export.templates.AssetFileHandlingTemplate;
import com.eldanex.export.templates.FileHandlingTemplate;
import com.eldanex.export.templates.FileHandlingTemplateDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;

import java.util.List;

public interface FileHandlingTemplateService {

	  /**
	   * Returns the asset template to merge into one asset's export information, or null to leave
	   * that asset as it is.
	   */
	  AssetFileHandlingTemplate determineAssetFileHandlingTemplate(
              FileHandlingTemplate exportJobTemplate,
              AssetExportInformation assetExportInformation, TaskRequest request,
              SecuritySession session) throws BaseTeamsException;

	  /**
	   * Loads the template by identifier and merges it into the given job.
	   */
	  ExportJob applyExportJobTemplate(TeamsIdentifier teamsIdentifier,ExportJob exportJob, TaskRequest request,SecuritySession session) throws BaseTeamsException;

	  List<FileHandlingTemplateDescriptor> retrieveFileHandlingTemplateDescriptors(ExportJob exportJob,TaskRequest request, SecuritySession session);
	
	  FileHandlingTemplate retrieveFileHandlingTemplate(TeamsIdentifier fileHandlingTemplateDescriptorId, TaskRequest request,SecuritySession session);

}
