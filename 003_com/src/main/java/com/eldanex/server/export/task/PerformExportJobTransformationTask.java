/*
 * Runs an export-job transformer over an export's files and reports each element of the export
 * list as successfully processed. All inputs are fixed by the constructor. executeTask looks up
 * the transformer entity in export-job mode and overwrites its declared arguments' default values,
 * by position, with the caller's values. It then calls transformJobContent with the stored files,
 * wrappers, export XML, working directory and export list. The transformer's result is wrapped in
 * a TaskResult whose successful objects are built from the export list.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.ExportElement;
import com.eldanex.export.ExportList;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.transformer.ArgumentDataType;
import com.eldanex.transformer.ArgumentDisplay;
import com.eldanex.transformer.ArgumentOptionType;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.TransformerConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task performs the export job transformaton
 *
 */
public class PerformExportJobTransformationTask extends
      TeamsTask<ExportJobTransformationResult> {

   private static final Log log = LogFactory.getLog(PerformExportJobTransformationTask.class);

   private List<TransformerAssetWrapper> _assetWrapperList = null;

   private TeamsIdentifier _transformerId = null;

   /**
    * Positional values: the first replaces the default of the transformer's first declared
    * argument, the second the second, and so on.
    */
   private List<String> _transformerArgList = null;

   private File _exportXMLFile = null;

   private File _workingdir = null;
   
   private List<File> _transformedFiles = null;

   private ExportList _exportList= null;
   
   
   /**
    * Constructor
    *
    * @param assetWrapperList
    */
   public PerformExportJobTransformationTask(List<File> transformedFiles, List<TransformerAssetWrapper> assetWrapperList,
        TransformerArguments transformerArguments, File exportXMLFile, File workingDir, ExportList exportList) {
      _transformedFiles = transformedFiles;
      _assetWrapperList = assetWrapperList;
      // transformerArguments is dereferenced here, so a null value throws NullPointerException at
      // construction rather than at execution.
      _transformerId = transformerArguments.getTransformerId();
      _transformerArgList = transformerArguments.getArguments();
      _exportXMLFile = exportXMLFile;
      _workingdir = workingDir;
      _exportList = exportList;
   }

  
   /**
    * Performs no checks, so null fields surface only inside executeTask; for example, a null
    * export list fails when its elements are read after the transformer has already run.
    */
   protected void validateRequestAndParameters(TaskRequest request,
         SecuritySession session) throws BaseTeamsException {
      //no parameters
   }

   protected TaskResult<ExportJobTransformationResult> executeTask(
         TaskRequest request, SecuritySession session) throws BaseTeamsException {
      
      log.trace(">>>ExecuteTask. PerformExportTransformationTask.");
      
      if (log.isDebugEnabled()) {
       
         log.debug("Running Job transformer using transformer id [" + _transformerId + "].");
      }
      TaskResult<ExportJobTransformationResult> taskResult = new TaskResult();
      
      ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);
      TransformerInfoEntity transformerEntity = this.getExportTransformer(request, session);
      // The entity retrieved in EXPORT_JOB mode must hold an ExportJobTransformer, otherwise this
      // cast throws ClassCastException.
      ExportJobTransformer exportJobTransformer = (ExportJobTransformer) transformerEntity.getTransformer();
      
      
      //Get the transformer arguments
      List<TransformerArgument> transformerArgs = transformerEntity.getTransformerInfo().getArguments();

      
      //The supplied argument values replace the default values of the
      //transformer arguments, in order.
      if (_transformerArgList != null && transformerArgs !=null) {
        // Example: with three declared arguments and values ["a","b"], the first two get defaults
        // "a" and "b" and the third keeps its own; a fourth value would be ignored. The changes
        // are made in place on the argument objects taken from the retrieved entity.
        Iterator<String> argumentValues = _transformerArgList.iterator();
        
        for (TransformerArgument transformerArgument : transformerArgs) {
          if (argumentValues.hasNext()) {
            transformerArgument.setDefaultValue(argumentValues.next());
          }
        }
      }
      
      if (log.isDebugEnabled()) {
       
       log.debug(dumpTransformerArguments("Parameter Supplied Transformer Args", transformerArgs));
      }
      
      //Run the transformer
     
      ExportJobTransformationResult transResult = exportJobTransformer.transformJobContent(_transformedFiles, _assetWrapperList,  _exportXMLFile, _workingdir,
              transformerArgs, _exportList, resources);
      
      taskResult.setResultObject(transResult);
      
      // The successful objects are every element id of the export list, each turned into an
      // AssetIdentifier through asString, regardless of what the transformer result reports.
      BulkProcessingResult<ExportJobTransformationResult> result = taskResult.getResultDetails();
      List<ExportElement> elementList = _exportList.getElementList();
      List<AssetIdentifier> assets = new ArrayList<AssetIdentifier>();
      for (ExportElement e:elementList) {
         assets.add(new AssetIdentifier(e.getElementId().asString()));
      }
      result.setSuccessfulObjects(assets);
      
      log.trace("<<<ExecuteTask. PerformExportTransformationTask.");
   
      return taskResult;
   }
   
   
   private TransformerArgument makeTransformerArgument(String arg) {
     TeamsNumberIdentifier id = null;
     TeamsNumberIdentifier transformerId = null;
     String name = null;
     String description = null;
     ArgumentDataType dataType = null;
     ArgumentOptionType optionType = null;
     ArgumentDisplay display = null;
     String defaultValue = null;
     Boolean required = null;
     Integer argNumber = null;
     String argOption = arg;
     Integer guiNumber = null;
     String guiComments = null;
     Integer maxLength = null;
     
     TransformerArgument transArg = new TransformerArgument(id, transformerId, name, description, dataType,
              optionType, display, defaultValue, required, argNumber, 
              argOption, guiNumber, guiComments, maxLength);
     
     return transArg;
   }
   
 
   /**
    * Builds a retrieval task in EXPORT_JOB mode for _transformerId, runs it with the caller's
    * request and session, and returns its result object cast to TransformerInfoEntity.
    */
   private TransformerInfoEntity getExportTransformer(
       TaskRequest request, SecuritySession session) throws BaseTeamsException {

      RetrieveTransformerInfoEntityTask retrieveTransformerTask = null;

      retrieveTransformerTask = new RetrieveTransformerInfoEntityTask();

      retrieveTransformerTask.setTransformerMode(TransformerConstants.TRANSFORMER_MODE.EXPORT_JOB);

      retrieveTransformerTask.setTransformerId(_transformerId);

      TransformerInfoEntity transformerEntity = (TransformerInfoEntity)retrieveTransformerTask.
      execute(request, session).getResultObject();

      return transformerEntity;
   }
   
   
   
   /**
    * Example: header "H" with two arguments yields "H
    * [0,ArgOption=x,DefaultValue=y;1,ArgOption=z,DefaultValue=w]."; a null or empty list yields "H
    * []."
    */
   private String dumpTransformerArguments(String header, List<TransformerArgument> argumentList) {
      
      StringBuilder builder = new StringBuilder(header);
      builder.append(" [");
      
      if (argumentList != null) {
         for (int i=0; i < argumentList.size(); i++) {
            
            if (i > 0) {
               builder.append(";");
            }
            
            TransformerArgument arg = argumentList.get(i);
            
            builder.append(i);
            builder.append(",");
            builder.append("ArgOption=").append(arg.getArgumentOption());
            builder.append(",");
            builder.append("DefaultValue=").append(arg.getDefaultValue());
         }
      }
      
      builder.append("].");
         
      return builder.toString();
   }
}
