/*
 * Writes the descriptor file for an export job, either XML or CSV, into the working area and
 * returns that file. executeTask gathers the loaded assets and links, derives an output mode from
 * the content and metadata requests, and picks the file name. It also builds a one-line comment
 * describing the export list and creates missing parent folders. The file is then written by
 * AssetXmlWriter with a container hierarchy, or by AssetCsvWriter, and recorded on the
 * ExportJobData.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.services.ContainerServices;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.legacy.ExportConstants;
import com.eldanex.links.Link;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.util.AssetCsvWriter;
import com.eldanex.xml.asset.AssetXmlWriter;
import com.eldanex.xml.asset.ContainerNode;
import com.eldanex.xml.asset.ContainerNodeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WriteExportDescriptorTask extends TeamsTask<File>
{
	private static final Log log = LogFactory.getLog(WriteExportDescriptorTask.class);

	
	/**
	 * Supplied by the constructor and read by executeTask; the task performs no checks on them.
	 */
	private ExportList _exportList;
	private ExportJobData _exportJobData;
	private ExportRequest _exportRequest;
	private File _workingAreaDir;

	public WriteExportDescriptorTask(File workingAreaDir, ExportList exportList, ExportJobData exportControl, ExportRequest request)
	{
		_workingAreaDir = workingAreaDir;
		_exportList = exportList;
		_exportJobData = exportControl;
		_exportRequest = request;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}
	@Override
	protected TaskResult<File> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask. WriteExportDescriptorTask");

		if (log.isInfoEnabled())
		{
			log.info("Export write descriptor start for Job Id ["
					+ _exportJobData.getJobId()
					+ "].");
		}

		// Assets whose data was not loaded are dropped here. This filtered list is used only to
		// build the XML container hierarchy.
		List<Asset> assetList = getAssetList(_exportJobData);

		Collection<Link> linkCollection = _exportJobData.getLinkCollection();
		List<Link> linkList = new ArrayList<Link>(linkCollection);

		// Determine the export output mode based on whether the request includes content, metadata or both
		boolean exportContent = ((_exportRequest.getContentRequest() != null) && (_exportRequest.getContentRequest().isExportMasterContent() || _exportRequest.getContentRequest().isExportPreviewContent()));
		boolean exportMeta = (_exportRequest.getAssetDataLoadRequest() != null) && _exportRequest.getAssetDataLoadRequest().shouldLoadMetadata();
		// Content without metadata gives CONTENT. A request with neither content nor metadata
		// falls through to METADATA.
		ExportConstants.EXPORT_OUTPUT_MODE outputMode;
		if (exportContent && exportMeta)
		{
			outputMode = ExportConstants.EXPORT_OUTPUT_MODE.BOTH;
		}
		else if (exportContent)
		{
			outputMode = ExportConstants.EXPORT_OUTPUT_MODE.CONTENT;
		}
		else
		{
			outputMode = ExportConstants.EXPORT_OUTPUT_MODE.METADATA;
		}
		
		File descriptorFile = determineDescriptorFile(_workingAreaDir, _exportRequest);
		String comment = buildExportListComment(_exportList);

		// Make sure the parent directories for the export descriptor file exist
		// before writing the file.
		File parentFolder = descriptorFile.getParentFile();
		if (!parentFolder.exists())
		{
			// A directory that cannot be created stops the task before any writing starts.
			if (!parentFolder.mkdirs())
			{
				throw new BaseTeamsException("message.error.xml.asset.xml-io-error", "Unable to create directory " + parentFolder.getAbsolutePath());
			}
		}

		// XML takes precedence when both flags are set. When neither is set, nothing is written
		// and no file is recorded, but the default XML path is still returned.
		if (_exportRequest.isWriteXml())
		{
			ContainerNodeBuilder builder = new ContainerNodeBuilder(ContainerServices.getInstance());
			builder.setSelectedContainerIds(_exportRequest.getSelectedRootFolderIds());
			
			List<ContainerNode> containerNodes = builder.constructContainerHeirarchFromAssets(assetList, session);
	
			// The writer receives the full export asset list, including assets without loaded
			// data, while the hierarchy comes from the filtered list.
			AssetXmlWriter.writeAssetXmlForExport(_exportJobData.getExportAssetList(), linkList, containerNodes, descriptorFile, comment, outputMode);
			_exportJobData.setXmlFile(descriptorFile);
		}
		else if (_exportRequest.isWriteCsv())
		{
			AssetCsvWriter.writeAssetCsvForExport(_exportRequest, _exportJobData.getExportAssetList(), descriptorFile, comment, outputMode, request, session);
			_exportJobData.setCsvFile(descriptorFile);
		}

		if (log.isInfoEnabled())
		{
			log.info("Export write descriptor end for Job Id ["
					+ _exportJobData.getJobId()
					+ "].");
		}

		TaskResult<File> taskResult = new TaskResult<File>();
		taskResult.setResultObject(descriptorFile);

		log.trace("<<<ExecuteTask. WriteExportDescriptorTask");
		return taskResult;
	}

	/**
	 * This method returns the comment describing the export list for the
	 * export descriptor file.
	 */
	private String buildExportListComment(ExportList exportList)
	{
		// Each field is written as key="value", separated by spaces, for example name="L" id="7"
		// createDate="" .... Null optional fields give empty quotes. The name is appended
		// unchecked. startTime is the moment this method runs, not the list's own dates.
		final String SPACE = " ";
		final String DOUBLE_QUOTE = "\"";

		StringBuilder builder = new StringBuilder(200);

		builder.append("Eldanex Export - ");
		builder.append("name=");
		builder.append(DOUBLE_QUOTE);
		builder.append(exportList.getName());
		builder.append(DOUBLE_QUOTE);
		builder.append(SPACE);
		builder.append("id=");
		builder.append(DOUBLE_QUOTE);
		if (exportList.getId() != null)
		{
			builder.append(exportList.getId().asLong());
		}
		builder.append(DOUBLE_QUOTE);
		builder.append(SPACE);
		builder.append("createDate=");
		builder.append(DOUBLE_QUOTE);
		if (exportList.getCreateDate() != null)
		{
			builder.append(exportList.getCreateDate());
		}
		builder.append(DOUBLE_QUOTE);
		builder.append(SPACE);
		builder.append("updateDate=");
		builder.append(DOUBLE_QUOTE);
		if (exportList.getUpdateDate() != null)
		{
			builder.append(exportList.getUpdateDate());
		}
		builder.append(DOUBLE_QUOTE);
		builder.append(SPACE);
		builder.append("description=");
		builder.append(DOUBLE_QUOTE);
		if (exportList.getDescription() != null)
		{
			builder.append(exportList.getDescription());
		}
		builder.append(DOUBLE_QUOTE);
		builder.append(SPACE);
		builder.append("notes=");
		builder.append(DOUBLE_QUOTE);
		if (exportList.getNotes() != null)
		{
			builder.append(exportList.getNotes());
		}
		builder.append(DOUBLE_QUOTE);
		builder.append(SPACE);
		builder.append("startTime=");
		builder.append(DOUBLE_QUOTE);
		builder.append(new Date());
		builder.append(DOUBLE_QUOTE);
		builder.append(SPACE);
		builder.append("userId=");
		builder.append(DOUBLE_QUOTE);
		if (exportList.getOwnerUserId() != null)
		{
			builder.append(exportList.getOwnerUserId().asString());
		}
		builder.append(DOUBLE_QUOTE);

		return builder.toString();
	}

	/**
	 * 
	 * This method goes through the list of exported assets and returns an
	 * asset list containing all of the assets that were not omitted. It is 
	 * possible for an ExportAsset to not have any asset data, in this case
	 * the asset will be omitted.
	 * 
	 * @param exportJobData
	 * @return The List of Assets to be exported
	 */
	private List<Asset> getAssetList(ExportJobData exportJobData)
	{
		log.trace(">>>GetAssetList");

		List<Asset> assetList = new ArrayList<Asset>();
		List<ExportAsset> exportAssetList = exportJobData.getExportAssetList();
		for (int i = 0; i < exportAssetList.size(); i++)
		{
			ExportAsset exportAsset = exportAssetList.get(i);
			Asset asset = exportAsset.getAsset();
			if (asset == null)
			{
				// log a message that this asset was omitted from XML
				log.info("Omitting asset id ["
						+ exportAsset.getAssetId()
						+ "] from XML descriptor as asset data was not loaded.");
			}
			else
			{
				// contains relies on Asset.equals, so an asset shared by two export entries is
				// kept once, at its first position. Each check scans the list, so the cost grows
				// quadratically with the asset count.
				if (!assetList.contains(asset))
				{
					assetList.add(asset);
				}
			}
		}

		log.trace("<<<GetAssetList");
		return assetList;

	}

	/**
	 * The CSV file name is used only when CSV is requested without XML; every other combination
	 * yields the XML name, resolved against the staging area.
	 */
	private File determineDescriptorFile(File stagingArea, ExportRequest request)
	{
		log.trace(">>>DetermineDescriptorFile");

		String file = null;

		if (request.isWriteXml())
		{
			file = ExportConstants.EXPORT_DESCRIPTOR_FILENAME_XML;
		}
		else if (request.isWriteCsv())
		{
			file = ExportConstants.EXPORT_DESCRIPTOR_FILENAME_CSV;
		}
		else
		{			
			// Default to XML unless otherwise indicated
			file = ExportConstants.EXPORT_DESCRIPTOR_FILENAME_XML;
		}

		File descriptorFile = new File(stagingArea, file);

		log.trace("<<<DetermineDescriptorFile");
		return descriptorFile;
	}

}
