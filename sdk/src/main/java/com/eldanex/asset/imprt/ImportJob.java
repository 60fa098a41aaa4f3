/*
 * Describes one import job: the list of ImportAsset entries plus job-wide settings. These settings
 * are the container ids, business unit, root content directory and named area, import XML path,
 * default content data request and asset template, and review job and task ids. It also holds
 * flags for link creation, template data merging and stripping XML processing instructions. The
 * list can be passed in, set or grown one entry at a time through addImportAsset, which creates it
 * when it is still null. Getters hand back the stored list and objects themselves, so changes made
 * through them reach the job.
 */
package com.eldanex.asset.imprt;

import java.io.Serializable;
import java.util.ArrayList;
import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import java.util.List;

/**
 * The import job of com.eldanex.asset.imprt (the members its callers use).
 */
public class ImportJob implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<AssetIdentifier> containerIds;
	private List<ImportAsset> importAssetList;
	private TeamsIdentifier businessUnitId;
	private String rootContentDirectory;
	/**
	 * Null until setImportJobId is called; nothing in this class assigns it.
	 */
	private TeamsNumberIdentifier importJobId;
	/** links given with the assets are made unless a caller turns it off (BulkImport links after the import) */
	private boolean allowLinkCreation = true;
	private String importXmlFilePath;
	/**
	 * False by default, so template data is merged only when a caller sets it true.
	 */
	private boolean mergeImportTemplateData;
	private ContentDataRequest defaultContentDataRequest;
	private String rootContentNamedArea;
	private boolean stripXmlProcessingInstructions;
	private AssetTemplate defaultAssetTemplate;
	private TeamsIdentifier reviewJobId;
	private TeamsIdentifier reviewTaskId;

	public ImportJob()
	{
	}

	/** A job importing the given assets. */
	public ImportJob(List<ImportAsset> importAssetList)
	{
		// The list is kept by reference, not copied. Later addImportAsset calls append to this
		// same list, so it must support add.
		this.importAssetList = importAssetList;
	}

	public List<AssetIdentifier> getContainerIds()
	{
		return containerIds;
	}

	public void setContainerIds(List<AssetIdentifier> containerIds)
	{
		this.containerIds = containerIds;
	}

	public List<ImportAsset> getImportAssetList()
	{
		return importAssetList;
	}

	public void setImportAssetList(List<ImportAsset> importAssetList)
	{
		this.importAssetList = importAssetList;
	}

	public TeamsIdentifier getBusinessUnitId()
	{
		return businessUnitId;
	}

	public void setBusinessUnitId(TeamsIdentifier businessUnitId)
	{
		this.businessUnitId = businessUnitId;
	}

	public String getRootContentDirectory()
	{
		return rootContentDirectory;
	}

	public void setRootContentDirectory(String rootContentDirectory)
	{
		this.rootContentDirectory = rootContentDirectory;
	}

	public TeamsNumberIdentifier getImportJobId()
	{
		return importJobId;
	}

	public void setImportJobId(TeamsNumberIdentifier importJobId)
	{
		this.importJobId = importJobId;
	}

	public boolean getAllowLinkCreation()
	{
		return allowLinkCreation;
	}

	public void setAllowLinkCreation(boolean allowLinkCreation)
	{
		this.allowLinkCreation = allowLinkCreation;
	}

	public String getImportXmlFilePath()
	{
		return importXmlFilePath;
	}

	public void setImportXmlFilePath(String importXmlFilePath)
	{
		this.importXmlFilePath = importXmlFilePath;
	}

	public boolean getMergeImportTemplateData()
	{
		return mergeImportTemplateData;
	}

	public void setMergeImportTemplateData(boolean mergeImportTemplateData)
	{
		this.mergeImportTemplateData = mergeImportTemplateData;
	}

	public ContentDataRequest getDefaultContentDataRequest()
	{
		return defaultContentDataRequest;
	}

	public void setDefaultContentDataRequest(ContentDataRequest defaultContentDataRequest)
	{
		this.defaultContentDataRequest = defaultContentDataRequest;
	}

	public String getRootContentNamedArea()
	{
		return rootContentNamedArea;
	}

	public void setRootContentNamedArea(String rootContentNamedArea)
	{
		this.rootContentNamedArea = rootContentNamedArea;
	}

	public boolean isStripXmlProcessingInstructions()
	{
		return stripXmlProcessingInstructions;
	}

	public void setStripXmlProcessingInstructions(boolean stripXmlProcessingInstructions)
	{
		this.stripXmlProcessingInstructions = stripXmlProcessingInstructions;
	}

	public AssetTemplate getDefaultAssetTemplate()
	{
		return defaultAssetTemplate;
	}

	public void setDefaultAssetTemplate(AssetTemplate defaultAssetTemplate)
	{
		this.defaultAssetTemplate = defaultAssetTemplate;
	}

	public TeamsIdentifier getReviewJobId()
	{
		return reviewJobId;
	}

	public void setReviewJobId(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}

	public TeamsIdentifier getReviewTaskId()
	{
		return reviewTaskId;
	}

	public void setReviewTaskId(TeamsIdentifier reviewTaskId)
	{
		this.reviewTaskId = reviewTaskId;
	}

	/**
	 * Adds an asset to import.
	 */
	public void addImportAsset(ImportAsset importAsset)
	{
		// The list is null after the no-arg constructor or setImportAssetList(null); creating it
		// here lets callers start from an empty job.
		if (importAssetList == null)
		{
			importAssetList = new ArrayList<ImportAsset>();
		}
		// Neither null nor repeated entries are checked. Adding the same ImportAsset twice lists
		// it twice.
		importAssetList.add(importAsset);
	}
}
