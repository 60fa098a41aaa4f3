/*
 * Read access to stored file handling templates, either one template by identifier or the list of
 * template descriptors.
 */
package com.eldanex.server.export.template;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.templates.FileHandlingTemplate;
import com.eldanex.export.templates.FileHandlingTemplateDescriptor;

import java.util.List;

public interface FileHandlingTemplateStorageManager {

	public FileHandlingTemplate retrieveTemplate(
			TeamsIdentifier exportJobTemplateInformationId);
	
	public List<FileHandlingTemplateDescriptor> retrieveExportJobTemplateDescriptors();
}
