package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.export.ExportList;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <p>
 * Transformer wrapper for legacy Teams export transformers. Legacy export transformers
 * take a path to an input file listing the master and sub content 
 * for each asset to be transformed, a path to a writeable working directory
 * and the name of a status file to write.
 * Input properties may be specified on the command line.
 * </p>
 * 
 */
public class LegacyExportJobTransformer extends BaseLegacyTransformer implements
    ExportJobTransformer
{
    
    /** the logger */
    private static final Log log = 
        LogFactory.getLog(LegacyExportJobTransformer.class);
    
    /**
     * Preference is in kilobytes and is converted to bytes once when the class loads; the default
     * of 100 gives 102400.
     */
    private static int max_Buffer_size = 
   	 Preferences.getIntPreference("COMMON","SERVER", "MAX_BUFFER_SIZE", 100)*1024;

    
    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.transformer.ExportJobTransformer#transformJobContent(java.util.List,
     *      java.util.List, java.io.File,
     *      java.io.File, java.util.List,
     *      com.eldanex.export.ExportList,
     *      com.eldanex.server.common.plugin.ServerPluginResources)
     */
    @Override
    public ExportJobTransformationResult transformJobContent(
        List<File> transformedFiles,
        List<TransformerAssetWrapper> assetList,
        File exportXmlFile,
        File workingDir,
        List<TransformerArgument> argList,
        ExportList exportList,
        ServerPluginResources resources) throws BaseTeamsException
    {
        
        // build the command line and write the input file
        List<String> commandLine = new ArrayList<String>();
        commandLine.add(super.getExecutable());
        addCommandArguments(commandLine, argList);
        
        // The timestamp makes the name unique per run, but two jobs in the same millisecond in the
        // same working directory would write the same file.
        String inputName =
            new StringBuilder(50).append("transformer-input-").append(
                System.currentTimeMillis()).append(".txt").toString();
        
        File inputFile = new File(workingDir, inputName);
        // The input file must be fully written and closed before the process starts, because the
        // transformer reads it by path.
        writeInputFile(inputFile, assetList);
        
        // add the arguments for the input file, working dir and return file
        commandLine.add("-TEAMS_INPUT");
        commandLine.add(inputFile.getAbsolutePath());
        commandLine.add("-TEAMS_WORKING_DIR");
        commandLine.add(workingDir.getAbsolutePath());

        String statusFileName = 
            new StringBuilder(50).append("transformer-status-").append(
                System.currentTimeMillis()).append(".txt").toString();
        commandLine.add("-TEAMS_STAT_FILE");
        // Only the bare file name is passed; the process runs with workingDir as its current
        // directory, which is where the status file is looked for afterwards.
        commandLine.add(statusFileName);
        
        String[] command =
            commandLine.toArray( new String[commandLine.size()] );
        
        // now execute command
        try
        {
            // A timeout of 0 is passed, and stdout capture is limited to max_Buffer_size bytes.
            ProcessResult result =
                ProcessUtils.execCommand(command, workingDir, TransformerConstants.DEFAULT_TRANSFORMER_TIMEOUT, max_Buffer_size);
            
            // A non-zero exit is only logged; success or failure is decided by the status file
            // read below.
            if (result.getExitValue() != 0)
            {
                // it is the job of the transformer to log details
                log.warn("Process returned non-zero return code: "
                    + result.getExitValue());
            }
        }
        catch (Exception e)
        {
            throw new BaseTeamsException(
                "message.error.export.transformation-failed",
                "An error occurred while executing the command line " + StringUtils.join(command, ' '),
                e);
        }
        
        // now the transformation has completed - read the status file
        File statusFile = new File(workingDir, statusFileName);
        
        if (!statusFile.exists())
        {
            String msg = "Transformation failed - cannot find status file "
                + statusFile.getAbsolutePath();
            log.error(msg);
            throw new BaseTeamsException(
                "message.error.transformer.no-status-file", msg);
        }

        // now read the status
        ExportJobTransformationResult result = 
            new ExportJobTransformationResult(true);
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(statusFile));
            
            // read first line (status)
            String line = reader.readLine();
            
            if (line == null) { throw new BaseTeamsException(
                "message.error.transformer.invalid-status-file",
                "Invalid status file format: status line not found"); }
            
            if (log.isDebugEnabled()) log.debug("Read status line: " + line);
           
            // check status
            String code = StringUtils.substringAfter(line, ":");
            // The first status line must end in ":0" (spaces around the digit are allowed). A line
            // with no colon gives an empty code and counts as a failure.
            if (code == null || !"0".equals(code.trim()))
            {
                throw new BaseTeamsException(
                    "message.error.export.transformation-failed",
                    "Non-zero status code returned from transformer. "
                        + "Transformation failed. Return code: " + code);
            }
                        
            // next line should be BEGIN_LIST
            line = reader.readLine();
            // The BEGIN_LIST line is matched by prefix, so trailing text on that line is accepted.
            if (line == null || !line.startsWith("BEGIN_LIST")) { throw new BaseTeamsException(
                "message.error.transformer.invalid-status-file",
                "Invalid status file format: begin line invalid - " + line); }
            
            // process lines
            processFiles(reader, result, workingDir);
        }
        catch (IOException ie)
        {
            throw new BaseTeamsException(
                "message.error.transformer.invalid-status-file",
                "Unable to read status file: " + ie, ie);
        }
        finally
        {
            IOUtils.closeQuietly(reader);
        }
        
        log.trace("<<transformAsset()");
        return result;
    }


    /**
     * Internal method to read files from status file and add entries to the
     * transformation result object.
     * 
     * @param reader
     *            the buffered reader from which to read
     * @param result
     *            the results object
     * @param workingDir
     *            the working directory
     * @throws IOException
     *             on reader operation failures
     * @throws com.eldanex.common.exception.BaseTeamsException
     *             if the status file format is invalid
     */
    private void processFiles(
        BufferedReader reader,
        ExportJobTransformationResult result,
        File workingDir) throws IOException, BaseTeamsException
    {
        // format is key=value where key is either MASTER or SUB
        
        String line = reader.readLine();
        // Reaching end of file without END_LIST is accepted, and the files read so far are kept.
        while (line != null)
        {
            if (line.equals("END_LIST"))
            {
                log.debug("END_LIST tag found");
                return;
            }
            else if (!line.startsWith("MASTER=") && !line.startsWith("SUB="))
            {
                throw new BaseTeamsException(
                    "message.error.transformer.invalid-status-file",
                    "Invalid status line - \"" + line + "\". Expecting MASTER= or SUB=");
            }
            else
            {
                // Only the text after the first '=' is the path, so later '=' characters stay in
                // the path.
                String path = StringUtils.substringAfter(line, "=");
                
                // check existence
                File file = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(path));
                
                // The path is tried as given first and then resolved under the working directory;
                // both forms pass through the path-traversal checks first.
                if (!file.exists())
                {
                    // try as a relative path
                    file = 
                        new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir),
                          FilenameConflictUtils.validateFilenameForPathTraversal(path));
                    
                    if (!file.exists())
                    {
                        throw new BaseTeamsException(
                            "message.error.transformer.invalid-status-file",
                            "Could not find file listed in export status file "
                                + file.getAbsolutePath());
                    }
                }
                
                result.addTransformedFile(file);
            }
            
            line = reader.readLine();
        }
    }
    
    /**
     * Writes the MASTER= and SUB= lines for each asset to the input file.
     * 
     * @param inputFile the file to write
     * @param wrapperList the assets to list
     */
    private void writeInputFile(File inputFile, List<TransformerAssetWrapper> wrapperList)
    throws BaseTeamsException {
         
       PrintWriter writer = null;
       
       boolean debug = log.isDebugEnabled();
       
       try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(inputFile)));          
          
            for(TransformerAssetWrapper wrapper : wrapperList) {

                // check for master file (transformers are non-master capable, so there may be none
                // returned)
                if (wrapper.getMasterFile() == null)
                {
                    if (debug) log.debug("Skipping asset with no master content: " +
                       wrapper.getAsset().getAssetId());
                    continue;
                }
                
                // write MASTER
                writer.print("MASTER=");
                writer.println(wrapper.getMasterFile().getAbsolutePath());
                               
                
                // write SUB
                List<File> supportingContentFileList = wrapper.getSupportingFiles(); 
                
                if ( (supportingContentFileList != null) && !(supportingContentFileList.isEmpty()) ) {

                    for(File f: supportingContentFileList){
                        writer.print("SUB=");
                        writer.println(f.getAbsolutePath());
                    }
                }
            }
	          // PrintWriter hides write errors instead of throwing, so a failed write after
	          // opening is not reported by the IOException handler below.
	          writer.flush();
        }
        catch (IOException e) {
	  throw new BaseTeamsException ( "message.error.common.filesystem-error", "Unable to write to " +
           inputFile.getAbsolutePath() + ": " + e, e);
        }
       finally {
            IOUtils.closeQuietly(writer);
       }
   }
}
