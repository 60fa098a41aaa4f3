/*
 * Writes an XML descriptor file for an export job into a working directory and returns that file.
 * executeTask gathers the distinct loaded assets and the job's links, and picks an output mode
 * from the request's content and metadata flags. It then builds a one-line comment from the export
 * list's fields, makes sure the parent directory exists, and builds a container hierarchy from the
 * assets. AssetXmlWriter receives all of this together with the job's full export asset list. The
 * four fields are set once in the constructor and are only read in executeTask.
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

/**
 * Task to write the XML descriptor for the assets of an export job.  
 * 
 */
public class WriteExportDescriptorTask extends TeamsTask<File>
{
  private static final Log log = LogFactory.getLog(WriteExportDescriptorTask.class);

  private ExportList _exportList;
  private ExportJobData _exportJobData;
  private ExportRequest _exportRequest;
  private File _workingAreaDir;

  /**
   * The job data supplies the job id, the export assets and the links; the request supplies the
   * content and metadata flags.
   */
  public WriteExportDescriptorTask(File workingAreaDir,
                                   ExportList exportList,
                                   ExportJobData exportControl,
                                   ExportRequest request)
  {
    _workingAreaDir = workingAreaDir;
    _exportList = exportList;
    _exportJobData = exportControl;
    _exportRequest = request;
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    // no validation carried out
  }

  @Override
  protected TaskResult<File> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    log.trace(">>>ExecuteTask. WriteExportDescriptorTask");
    
    if(log.isInfoEnabled())
      log.info("Export write descriptor start for Job Id ["+_exportJobData.getJobId()+"].");
    
    // get the assets from the export control.
    List<Asset> assetList = getAssetList(_exportJobData);
    
    @SuppressWarnings("unchecked")
    Collection<Link> linkCollection = _exportJobData.getLinkCollection();
    
    // The job must return a non-null link collection, because the ArrayList constructor throws on
    // null.
    List<Link> linkList = new ArrayList<Link>(linkCollection);
    
    // determine if masters/metadata were requested so we know what to put in the XML descriptor file.
    boolean exportContent = _exportRequest.getContentRequest() != null ?
        _exportRequest.getContentRequest().isExportMasterContent() : false;
    // A missing content request or data-load request counts as false for its flag.
    boolean exportMeta = _exportRequest.getAssetDataLoadRequest() != null ?
        _exportRequest.getAssetDataLoadRequest().shouldLoadMetadata() : false;
    ExportConstants.EXPORT_OUTPUT_MODE outputMode;
    // Content and metadata give BOTH, content alone gives CONTENT, and metadata alone or neither
    // flag gives METADATA.
    if(exportContent && exportMeta)
      outputMode = ExportConstants.EXPORT_OUTPUT_MODE.BOTH;
    else if(exportContent)
      outputMode = ExportConstants.EXPORT_OUTPUT_MODE.CONTENT;
    else
      outputMode = ExportConstants.EXPORT_OUTPUT_MODE.METADATA;
    
    // determine where the descriptor file is written.
    File xmlFile = determineDescriptorFile(_workingAreaDir);
    
    String comment = this.buildExportListComment(_exportList);
    
    File parentFolder = xmlFile.getParentFile();
    // An existing directory is used as it is; mkdirs returning false for a missing one stops the
    // task with an IO error.
    if(!parentFolder.exists())
    {
      boolean result = parentFolder.mkdirs();
      if(!result)
        throw new BaseTeamsException("message.error.xml.asset.xml-io-error", "Unable to create directory "+parentFolder.getAbsolutePath());
    }
    
    // create the container node heirarchy.
    ContainerNodeBuilder builder = new ContainerNodeBuilder(ContainerServices.getInstance());
    // The hierarchy is built only from the distinct loaded assets, while the writer below receives
    // the full export asset list, including entries whose data was not loaded.
    List<ContainerNode> containerNodes = builder.constructContainerHeirarchFromAssets(assetList, session);
    
    // write the XML descriptor.
    AssetXmlWriter.writeAssetXmlForExport(_exportJobData.getExportAssetList(), linkList,
        containerNodes, xmlFile, comment, outputMode);
    
    if(log.isInfoEnabled())
      log.info("Export write descriptor end for Job Id ["+_exportJobData.getJobId()+"].");
    
    TaskResult<File> taskResult = new TaskResult<File>();
    taskResult.setResultObject(xmlFile);
    log.trace("<<<ExecuteTask. WriteExportDescriptorTask");
    return taskResult;
  }
  
  /**
   * Builds key="value" pairs separated by single spaces; a null id, date, description, notes or
   * owner leaves empty quotes, so a list named Q1 with no id starts: Eldanex Export - name="Q1"
   * id="".
   */
  private String buildExportListComment(ExportList exportList)
  {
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
    if(exportList.getId() != null)
      builder.append(exportList.getId().asLong());
    builder.append(DOUBLE_QUOTE);
    
    builder.append(SPACE);
    
    builder.append("createDate=");
    builder.append(DOUBLE_QUOTE);
    if(exportList.getCreateDate() != null)
      builder.append(exportList.getCreateDate());
    builder.append(DOUBLE_QUOTE);
    
    builder.append(SPACE);
    
    builder.append("updateDate=");
    builder.append(DOUBLE_QUOTE);
    if(exportList.getUpdateDate() != null)
      builder.append(exportList.getUpdateDate());
    builder.append(DOUBLE_QUOTE);
    
    builder.append(SPACE);
    
    builder.append("description=");
    builder.append(DOUBLE_QUOTE);
    if(exportList.getDescription() != null)
      builder.append(exportList.getDescription());
    builder.append(DOUBLE_QUOTE);
    
    builder.append(SPACE);
    
    builder.append("notes=");
    builder.append(DOUBLE_QUOTE);
    if(exportList.getNotes() != null)
      builder.append(exportList.getNotes());
    builder.append(DOUBLE_QUOTE);
    
    builder.append(SPACE);
    
    builder.append("startTime=");
    builder.append(DOUBLE_QUOTE);
    // startTime is the moment the comment is built, not a value stored on the list.
    builder.append(new Date());
    builder.append(DOUBLE_QUOTE);
    
    builder.append(SPACE);
    
    builder.append("userId=");
    builder.append(DOUBLE_QUOTE);
    if(exportList.getOwnerUserId() != null)
      builder.append(exportList.getOwnerUserId().asString());
    builder.append(DOUBLE_QUOTE);
    
    return builder.toString();
  }

  /**
   * Keeps the first occurrence of each loaded asset in export order; entries with no loaded asset
   * are logged and omitted.
   */
  private List<Asset> getAssetList(ExportJobData exportJobData)
  {
    log.trace(">>>GetAssetList");
    
    List<Asset> assetList = new ArrayList<Asset>();
    
    List<ExportAsset> exportAssetList = exportJobData.getExportAssetList();
    
    ExportAsset exportAsset;
    Asset asset;
    
    for (int i = 0; i < exportAssetList.size(); i++)
    {
      exportAsset = exportAssetList.get(i);
      
      asset = exportAsset.getAsset();
      
      if(asset == null)
      {
        log.info("Omitting asset id ["+exportAsset.getAssetId()+"] from XML descriptor as asset data was not loaded.");
      }
      else
      {
        // contains compares with equals, so assets that are equal count as duplicates; each check
        // scans the list built so far.
        if(assetList.contains(asset) == false)
        {
          assetList.add(asset);
        }
      }
    }
    
    log.trace("<<<GetAssetList");
    
    return assetList;
  }
  
  private File determineDescriptorFile(File stagingArea)
  {
    log.trace(">>>DetermineDescriptorFile");
    // The file name is a constant, so every job that uses the same working directory writes to the
    // same path.
    File descriptorFile = new File(stagingArea, ExportConstants.EXPORT_DESCRIPTOR_FILENAME);
    log.trace("<<<DetermineDescriptorFile");
    return descriptorFile;
  }
}
