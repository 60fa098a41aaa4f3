/*
 * Merges a stored file handling template into an export job. applyExportJobTemplate first applies
 * the job-level settings: the manifest and properties flags, link level, link types and packaging
 * transformations. It then walks each asset's export information, asks the subclass through
 * determineAssetFileHandlingTemplate which asset template applies, and merges that one in. Merging
 * only adds or raises: flags are switched on but never off, the link level only increases, and
 * lists gain entries without losing any. All retrieval goes through the storage manager field,
 * which only its setter assigns, so the setter must run before anything else.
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
import com.eldanex.transformer.TransformerArguments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseFileHandlingTemplateService implements FileHandlingTemplateService {

	FileHandlingTemplateStorageManager _fileHandlingTemplateStorageManager;

	@Override
	public abstract AssetFileHandlingTemplate determineAssetFileHandlingTemplate(
			FileHandlingTemplate exportJobTemplate,
			AssetExportInformation assetExportInformation, TaskRequest request,
			SecuritySession session) throws BaseTeamsException;

	/**
	 * Loads the template by identifier, then merges it into the job and returns that same job
	 * object.
	 */
	@Override
	public ExportJob applyExportJobTemplate(TeamsIdentifier teamsIdentifier,ExportJob exportJob, TaskRequest request,SecuritySession session) throws BaseTeamsException {
		
		FileHandlingTemplate fileHandlingTemplate = _fileHandlingTemplateStorageManager.retrieveTemplate(teamsIdentifier);
		return applyExportJobTemplate(fileHandlingTemplate, exportJob, request, session);
	}
	
	@Override
	public List<FileHandlingTemplateDescriptor> retrieveFileHandlingTemplateDescriptors(ExportJob exportJob,TaskRequest request, SecuritySession session) {
		// The job, request and session are not read, so every caller gets the same descriptor list
		// from storage.
		return _fileHandlingTemplateStorageManager.retrieveExportJobTemplateDescriptors();
	}
	
	@Override
	public FileHandlingTemplate retrieveFileHandlingTemplate(TeamsIdentifier fileHandlingTemplateDescriptorId, TaskRequest request,SecuritySession session) {
		return _fileHandlingTemplateStorageManager.retrieveTemplate(fileHandlingTemplateDescriptorId);
	}
	
	/**
	 * The asset step runs last and can throw when either asset list is missing. By then the
	 * job-level changes are already on the job, since nothing is undone.
	 */
	ExportJob applyExportJobTemplate(FileHandlingTemplate exportJobTemplate, 
			ExportJob exportJob,
			TaskRequest request,
			SecuritySession session) throws BaseTeamsException {


		applyIncludeManifestInXML(exportJobTemplate, exportJob);
		applyIncludePropertiesInXML(exportJobTemplate, exportJob);
		applyLinkLevel(exportJobTemplate, exportJob);
		applyLinkTypeIdentifiers(exportJobTemplate, exportJob);
		applyPackagingTransformations(exportJobTemplate, exportJob);
		applyAssetExportInformation(exportJobTemplate, exportJob, request, session);
		return exportJob;
	}

	void applyIncludeManifestInXML(FileHandlingTemplate template, ExportJob job) {
		// This works as a logical OR of the two flags: a false job flag with a true template flag
		// gives true, and a true job flag is never cleared.
		if (!job.isIncludeManifestInXML() && template.isIncludeManifestInXML()) {
			job.setIncludeManifestInXML(true);
		}
	}

	void applyIncludePropertiesInXML(FileHandlingTemplate template, ExportJob job) {
		// Same OR rule as the manifest flag.
		if (!job.isIncludePropertiesInXML() && template.isIncludePropertiesInXML()) {
			job.setIncludePropertiesInXML(true);
		}
	}

	void applyPackagingTransformations(FileHandlingTemplate template, ExportJob job) {
		List<TransformerArguments> templateArguments = template.getPackagingTransformations();
		
		List<TransformerArguments> jobArguments = job.getPackagingTransformations();
		
		// A null template list leaves the job untouched. A null or empty job list is replaced by
		// the template's list as a whole.
		if(templateArguments != null) { 
			if ((jobArguments == null) || (jobArguments != null && jobArguments.size() == 0) ) { 
				job.setPackagingTransformations(templateArguments);
			}
			else {
				if(templateArguments.size() > 0) {
					// Template transformations whose transformer is already in the job are not added
					List<TransformerArguments> tempList = new ArrayList<TransformerArguments>();
					for (TransformerArguments templateTransformerArgument : templateArguments) {
						boolean inJob = false;
						for (TransformerArguments jobTransformerArgument : jobArguments) {
							// Duplicates are judged by transformer id through equalsId, not by
							// arguments. With job [A] and template [A2, B], where A2 uses A's
							// transformer with other arguments, only B is appended and A keeps its
							// own arguments.
							if(jobTransformerArgument.getTransformerId().equalsId(templateTransformerArgument.getTransformerId())) {
								inJob = true;
								break;
							}
						}
						if (!inJob) {
							tempList.add(templateTransformerArgument);
						}
					}
					// Because additions are collected first, template entries are checked only
					// against the job's original entries, so two template entries sharing a
					// transformer id are both appended.
					jobArguments.addAll(tempList);
				}
			}
		}
	}

	void applyLinkTypeIdentifiers(FileHandlingTemplate template, ExportJob job) {
		List<TeamsIdentifier> templateList = template.getLinkTypeIdentifiers();
		List<TeamsIdentifier> jobList = job.getLinkTypeIdentifiers();
		if(templateList != null) {
			// Unlike packaging transformations, an empty but non-null job list is kept and
			// extended, and contains relies on TeamsIdentifier equality.
			if (jobList == null) {
				job.setLinkTypeIdentifiers(templateList);
			}
			else {
				if (templateList.size() > 0) {
					for (TeamsIdentifier teamsIdentifier : templateList) {
						if (!jobList.contains(teamsIdentifier)) {
							jobList.add(teamsIdentifier);
						}
					}
				}
			}
		}
	}

	void applyLinkLevel(FileHandlingTemplate template, ExportJob job) {
		if (template.getLinkLevel() != null) {
			int templateLinkLevel = template.getLinkLevel();
			if (job.getLinkLevel() != null) {
				int jobLinkLevel = job.getLinkLevel();
				// The result is the larger of the two levels. A template level of 3 gives 3 when
				// the job has 1, keeps 5 when the job has 5, and sets 3 when the job has none. A
				// null template level changes nothing.
				if (templateLinkLevel > jobLinkLevel) {
					job.setLinkLevel(new Integer(templateLinkLevel));
				}
			} else {
				job.setLinkLevel(new Integer(templateLinkLevel));
			}
		}

	}

	void applyAssetExportInformation(FileHandlingTemplate template, ExportJob job, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		List<AssetExportInformation> informationMap = job.getAssetExportInformation();
		List<AssetFileHandlingTemplate> templateMap = template.getAssetFileHandlingTemplates();
		
		// The job's list is checked first, so when both lists are missing the error reports the
		// asset information.
		if ((informationMap == null) || (templateMap == null)) {
			if(informationMap == null) {
				throw new BaseTeamsException("ASSET INFORMATION NOT SUPPLIED", "AssetExportInformation needs to be supplied for the export");
			}
			if(templateMap == null) {
				throw new BaseTeamsException("ASSET TEMPLATE INFORMATION NOT SUPPLIED", "AssetExportTemplateInformation needs to be supplied for the export");
			}
		}
		else {
			for (AssetExportInformation information : informationMap) {
				information.getAssetId();
				
				// The subclass decides which asset template fits this asset, and a null result
				// leaves the asset's own settings as they are.
				AssetFileHandlingTemplate informationTemplate = determineAssetFileHandlingTemplate(template, information, request, session);
				if (informationTemplate != null) {
					applyAsseExportInformationTemplateToAssetExportTemplate(informationTemplate, information);
				}
			}
		}
		
	}

	void applyAsseExportInformationTemplateToAssetExportTemplate(
			AssetFileHandlingTemplate assetExportTemplate, AssetExportInformation information) {
		
		// Asset settings follow the same add-only rule as the job-level ones.
		applyUseLatestVersion(assetExportTemplate, information);
		applyExportMasterContent(assetExportTemplate, information);
		applyTransformationsToInclude(assetExportTemplate, information);
		applyRenditionsToInclude(assetExportTemplate, information);
		applySubFilesToInclude(assetExportTemplate, information);
		
	}

	void applyUseLatestVersion(AssetFileHandlingTemplate template, AssetExportInformation information) {
		if (template.isUseLatestVersion()) {
			if(!information.isUseLatestVersion()) {
				information.setUseLatestVersion(true);
			}
		}
	}
	
	void applyExportMasterContent(AssetFileHandlingTemplate template, AssetExportInformation information) {
		if (template.isExportMasterContent()) {
			if(!information.isExportMasterContent()) {
				information.setExportMasterContent(true);
			}
		}
	}
	
	void applyTransformationsToInclude(AssetFileHandlingTemplate template, AssetExportInformation information) {
		List<TransformerArguments> transformersFromTemplate = template.getTransformerArguments();
		if (transformersFromTemplate != null) {
			// A missing list is created first so that addAll has a target.
			if(information.getTransformerArguments() == null) {
				information.setTransformerArguments(new ArrayList<TransformerArguments>());
			}
			// Every template argument is appended with no duplicate check, so applying the same
			// template twice adds each one twice.
			information.getTransformerArguments().addAll(transformersFromTemplate);
		}
	}

	void applyRenditionsToInclude(AssetFileHandlingTemplate template, AssetExportInformation information) {
		List<String> informationRenditions = information.getRenditionsToInclude();
		List<String> templateRenditions = template.getRenditions();
		
		if(templateRenditions != null) {
			// A null asset list takes the template's list. Otherwise missing renditions are
			// appended by string equality, so asset [a] with template [a, b] gives [a, b].
			if (informationRenditions == null) {
				information.setRenditionsToInclude(templateRenditions);
			} else {
				if (templateRenditions.size() > 0) {
					for (String rendition : templateRenditions) {
						if (!informationRenditions.contains(rendition)) {
							informationRenditions.add(rendition);
						}
					}
				}
			}
		}
	}

	void applySubFilesToInclude(AssetFileHandlingTemplate template, AssetExportInformation information) {
		if (template.isIncludeSubFiles()) {
			if(!information.isIncludeAllSubFiles()) {
				information.setIncludeAllSubFiles(true);
			}
		}
	}

	
	AssetFileHandlingTemplate determineAssetExportInformationTemplate(AssetExportInformation assetExportInformation,
			Map<String, AssetFileHandlingTemplate> assetExportInfoTemplateMap) {
		String contentType = assetExportInformation.getAssetContentType();
		// The asset template is looked up by the asset's content type and is null when the map has
		// no entry for that type.
		return assetExportInfoTemplateMap.get(contentType);
	}

	FileHandlingTemplate retrieveTemplate(TeamsIdentifier teamsIdentifier) {
		return _fileHandlingTemplateStorageManager.retrieveTemplate(teamsIdentifier);
	}
	
	public void setFileHandlingTemplateStorageManager(FileHandlingTemplateStorageManager fileHandlingTemplateStorageManager) {
		_fileHandlingTemplateStorageManager = fileHandlingTemplateStorageManager;
	}
}
