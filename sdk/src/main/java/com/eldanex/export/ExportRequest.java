package com.eldanex.export;

import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.transformer.TransformerArguments;

import java.io.Serializable;
import java.util.List;

/**
 * What an export is to do: the delivery template, the transformers to run on the whole job, the
 * content and metadata to write (XML/CSV descriptor), the folder layout, where it goes and how
 * errors are handled.
 */
public class ExportRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private DeliveryTemplate deliveryTemplate;
	private List<TransformerArguments> exportJobTransformers;
	private ExportContentRequest contentRequest;
	private ExportLinkRequest linkRequest;
	private AssetDataLoadRequest assetDataLoadRequest;
	private ExportResultDataFilter exportResultDataFilter;
	private BulkProcessingConstants.ErrorHandlingActions errorHandlingAction;
	private List<TeamsIdentifier> selectedRootFolderIds;
	private String destinationNamedContentArea;
	private String destinationRelativeDir;
	private TeamsNumberIdentifier jobId;
	private Long jobInstanceId;
	private String jobName;
	private String jobType;
	private boolean writeXml;
	private boolean writeCsv;
	private boolean preserveFolderHierarchy;
	private boolean createCollectionFolders;
	private boolean processAsynchronously;
	private boolean removeWorkingDirectory = true;
	private String processName;

	public ExportRequest()
	{
	}

	public DeliveryTemplate getDeliveryTemplate()
	{
		return deliveryTemplate;
	}

	public void setDeliveryTemplate(DeliveryTemplate deliveryTemplate)
	{
		this.deliveryTemplate = deliveryTemplate;
	}

	/**
	 * @return the transformers run once on the whole job (e.g. ZIP compression), in order
	 */
	public List<TransformerArguments> getExportJobTransformers()
	{
		return exportJobTransformers;
	}

	public void setExportJobTransformers(List<TransformerArguments> exportJobTransformers)
	{
		this.exportJobTransformers = exportJobTransformers;
	}

	/**
	 * @return which content to export; null exports no content
	 */
	public ExportContentRequest getContentRequest()
	{
		return contentRequest;
	}

	public void setContentRequest(ExportContentRequest contentRequest)
	{
		this.contentRequest = contentRequest;
	}

	/**
	 * @return the request for download links instead of files, or null
	 */
	public ExportLinkRequest getLinkRequest()
	{
		return linkRequest;
	}

	public void setLinkRequest(ExportLinkRequest linkRequest)
	{
		this.linkRequest = linkRequest;
	}

	/**
	 * @return which asset data (metadata, ...) is loaded for the descriptor
	 */
	public AssetDataLoadRequest getAssetDataLoadRequest()
	{
		return assetDataLoadRequest;
	}

	public void setAssetDataLoadRequest(AssetDataLoadRequest assetDataLoadRequest)
	{
		this.assetDataLoadRequest = assetDataLoadRequest;
	}

	public ExportResultDataFilter getExportResultDataFilter()
	{
		return exportResultDataFilter;
	}

	public void setExportResultDataFilter(ExportResultDataFilter exportResultDataFilter)
	{
		this.exportResultDataFilter = exportResultDataFilter;
	}

	public BulkProcessingConstants.ErrorHandlingActions getErrorHandlingAction()
	{
		return errorHandlingAction;
	}

	public void setErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions errorHandlingAction)
	{
		this.errorHandlingAction = errorHandlingAction;
	}

	/**
	 * @return the folders the user selected, the roots of a preserved folder hierarchy
	 */
	public List<TeamsIdentifier> getSelectedRootFolderIds()
	{
		return selectedRootFolderIds;
	}

	public void setSelectedRootFolderIds(List<TeamsIdentifier> selectedRootFolderIds)
	{
		this.selectedRootFolderIds = selectedRootFolderIds;
	}

	public String getDestinationNamedContentArea()
	{
		return destinationNamedContentArea;
	}

	public void setDestinationNamedContentArea(String destinationNamedContentArea)
	{
		this.destinationNamedContentArea = destinationNamedContentArea;
	}

	public String getDestinationRelativeDir()
	{
		return destinationRelativeDir;
	}

	public void setDestinationRelativeDir(String destinationRelativeDir)
	{
		this.destinationRelativeDir = destinationRelativeDir;
	}

	public TeamsNumberIdentifier getJobId()
	{
		return jobId;
	}

	public void setJobId(TeamsNumberIdentifier jobId)
	{
		this.jobId = jobId;
	}

	public Long getJobInstanceId()
	{
		return jobInstanceId;
	}

	public void setJobInstanceId(Long jobInstanceId)
	{
		this.jobInstanceId = jobInstanceId;
	}

	public String getJobName()
	{
		return jobName;
	}

	public void setJobName(String jobName)
	{
		this.jobName = jobName;
	}

	public String getJobType()
	{
		return jobType;
	}

	public void setJobType(String jobType)
	{
		this.jobType = jobType;
	}

	public boolean isWriteXml()
	{
		return writeXml;
	}

	public void setWriteXml(boolean writeXml)
	{
		this.writeXml = writeXml;
	}

	public boolean isWriteCsv()
	{
		return writeCsv;
	}

	public void setWriteCsv(boolean writeCsv)
	{
		this.writeCsv = writeCsv;
	}

	public boolean isPreserveFolderHierarchy()
	{
		return preserveFolderHierarchy;
	}

	public void setPreserveFolderHierarchy(boolean preserveFolderHierarchy)
	{
		this.preserveFolderHierarchy = preserveFolderHierarchy;
	}

	public boolean isCreateCollectionFolders()
	{
		return createCollectionFolders;
	}

	public void setCreateCollectionFolders(boolean createCollectionFolders)
	{
		this.createCollectionFolders = createCollectionFolders;
	}

	/**
	 * @return true when the export runs in the background (job framework / timer)
	 */
	public boolean isProcessAsynchronously()
	{
		return processAsynchronously;
	}

	public void setProcessAsynchronously(boolean processAsynchronously)
	{
		this.processAsynchronously = processAsynchronously;
	}

	/**
	 * @return whether the working directory is removed once the export is delivered (default true)
	 */
	public boolean isRemoveWorkingDirectory()
	{
		return removeWorkingDirectory;
	}

	public void setRemoveWorkingDirectory(boolean removeWorkingDirectory)
	{
		this.removeWorkingDirectory = removeWorkingDirectory;
	}

	/**
	 * @return the name of the process the export runs as (blank: the default export name)
	 */
	public String getProcessName()
	{
		return processName;
	}

	public void setProcessName(String processName)
	{
		this.processName = processName;
	}
}
