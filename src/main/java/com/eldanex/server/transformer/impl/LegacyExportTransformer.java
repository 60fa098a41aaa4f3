/*
 * Runs an external legacy program to transform one asset for export, then reads back which files
 * it produced. transformAssetForExport writes a text input file listing the master and supporting
 * file paths. It then builds a command from the configured executable, the caller's arguments and
 * fixed -TEAMS options, and runs it in the working directory. Success is decided by the program's
 * status file, not by its exit code. transformAssetForExport reads the status, BEGIN_LIST and
 * MASTER lines, then hands the same reader to processSupportingFiles for the rest, so the two must
 * read in that order.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.ExportTransformer;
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

public class LegacyExportTransformer extends BaseLegacyTransformer implements ExportTransformer
{

    private final static  Log log = LogFactory.getLog(LegacyExportTransformer.class);
    
    

 // Maximum buffer sized used when reading the process output
    private static int max_Buffer_size = Preferences.getIntPreference("COMMON", "SERVER", "MAX_BUFFER_SIZE",100)*1024;
    



     /* (non-Javadoc)
     * @see com.eldanex.server.transformer.ExportTransformer#transformAssetForExport(com.eldanex.server.transformer.TransformerAssetWrapper, java.io.File, java.util.List, com.eldanex.server.common.plugin.ServerPluginResources)
     */
    @Override
    public ExportTransformationResult transformAssetForExport(
            TransformerAssetWrapper assetWrapper, File workingDir,
            List<TransformerArgument> argList,
            ServerPluginResources resources) throws BaseTeamsException
    {
        log.trace(">>transformAsset()");
        ArrayList<String> commandLine = new ArrayList<String>();
        // The executable from the base class always comes first. addCommandArguments then appends
        // the caller's arguments, and the fixed -TEAMS options follow them.
        commandLine.add(super.getExecutable());
        addCommandArguments(commandLine, argList);

        // Create our input file
        String inputName = "transformer-input-"+System.currentTimeMillis()+".txt";
        // The input file name carries the current millisecond time and is placed in workingDir.
        // writeInputFile must finish before the command runs, because the program receives this
        // file through -TEAMS_INPUT.
        File inputFile = new File(workingDir, inputName);
        this.writeInputFile(inputFile, assetWrapper.getMasterFile(), assetWrapper.getSupportingFiles());

        // Add our file references to command line
        commandLine.add("-TEAMS_INPUT");
        commandLine.add(inputFile.getAbsolutePath());
        commandLine.add("-TEAMS_WORKING_DIR");
        commandLine.add(workingDir.getAbsolutePath());

    
        // Add our status file option
        String statusFileName = new StringBuilder(50).append("transformer-status-")
                .append(System.currentTimeMillis()).append(".txt").toString();
        commandLine.add("-TEAMS_STAT_FILE");
        // Only the bare status file name is passed. After the run it is looked up as workingDir
        // plus this name, so the program has to write it there.
        commandLine.add(statusFileName);

        // Process the transformer
        String[] command = commandLine.toArray(new String[commandLine.size()]);
       
        try
        {     
           // The last argument is the MAX_BUFFER_SIZE preference, read once when the class loads,
           // given in kilobytes and multiplied by 1024; the default 100 becomes 102400. Any
           // exception thrown while running the command is wrapped below. A non-zero exit code is
           // only logged as a warning, so failure is decided by the status file.
           ProcessResult result = ProcessUtils.execCommand(command, workingDir,TransformerConstants.DEFAULT_TRANSFORMER_TIMEOUT,max_Buffer_size);
           if (result.getExitValue() != 0)
           {
               // FIXME log output (not outputed if non event log)
               // FIXME log output?
               log.warn("Process returned non-zero return code: "+result.getExitValue());
           }    
        }
        catch(Exception e)
        {
            throw new BaseTeamsException("message.error.export.transformation-failed",  "An error occurred while executing the command line "+command, e);
        }
        
        // Verify that our status file exists
        File statusFile = new File(workingDir, statusFileName);
        // A missing status file means failure, whatever the exit code was.
        if (!statusFile.exists())
        {
            String msg = "Transformation failed - cannot find status file "+statusFile.getAbsolutePath();
            log.error(msg);
            throw new BaseTeamsException("message.error.transformer.no-status-file", msg);
        }
        
        // The result is only returned if every status line checks out; otherwise an exception
        // leaves it unused.
        ExportTransformationResult result = new ExportTransformationResult(true);
        
        // Parse out our status file so we can get the results of the transformation
        BufferedReader reader = null;
        try
        {
            // Expected layout, in order: a status line whose text after the first colon trims to
            // 0, a line starting with BEGIN_LIST, a MASTER= line, any number of SUB= lines, then
            // END_LIST. A BaseTeamsException thrown inside passes through the IOException catch
            // unchanged, and the finally block closes the reader either way.
            reader = new BufferedReader(new FileReader(statusFile));
            String statusLine = reader.readLine();
            if (statusLine == null)
            {
                throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: status line not found");
            }

            if (log.isDebugEnabled())
                log.debug("Read status line: "+statusLine);
            // check status
            String code = StringUtils.substringAfter(statusLine, ":");
            // For "STATUS: 0" the text after the first colon is " 0", which trims to "0" and
            // passes. A line with no colon gives an empty string from substringAfter and fails. So
            // does "A:B:0", where the code becomes "B:0".
            if (code == null || !"0".equals(code.trim()))
            {
                throw new BaseTeamsException("message.error.export.transformation-failed", "Non-zero status code returned from transformer. Transformation failed. Return code: "+code);
            }
            
            String beginLine = reader.readLine();
            if (beginLine == null || !beginLine.startsWith("BEGIN_LIST"))
            {
                throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: begin line invalid - "+beginLine);
            }

            // Check for preserve name option
            if (beginLine.endsWith("PRESERVE_NAMES"))
            {
            }
           

            // Get our master file stuff
            String masterLine = reader.readLine();
            if (masterLine == null || !masterLine.startsWith("MASTER="))
            {
                throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: master line invalid - "+masterLine);
            }
            String masterPath = StringUtils.substringAfter(masterLine, "=");
            // The path is first used as written, so an absolute path, or one relative to the
            // process's current directory, is tried first. Only if that file does not exist is the
            // name retried under workingDir.
            File masterFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(masterPath));
        
            if (!masterFile.exists())
            {
               // maybe our master file is relative - let's try that
                masterFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), FilenameConflictUtils.validateFilenameForPathTraversal(masterPath));
                if (!masterFile.exists())
                {
                    throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Could not find file listed in export status file "+masterFile.getAbsolutePath());
                }
            }
            result.setTransformedMasterContentFile(masterFile);
            // This must run after the MASTER line has been consumed, because it continues from the
            // same reader position.
            processSupportingFiles(result, workingDir, reader);
        }
        catch(IOException ie)
        {
            throw new BaseTeamsException("message.error.transformer.invalid-status-file","Unable to read status file: "+ie, ie);
        }
        finally
        {
            IOUtils.closeQuietly(reader);
        }

        log.trace("<<transformAsset()");
        return result;
    }
    
    
    /**
     * Method to read the supporting file lines of the status file up to the END_LIST line
     * @param result
     * @param workingDir
     * @param reader
     * @throws IOException
     * @throws BaseTeamsException
     */
    private void processSupportingFiles( ExportTransformationResult result,
            File workingDir, BufferedReader reader) throws IOException,
            BaseTeamsException
    {
        // Reads lines until END_LIST. Each SUB= line is resolved like the master, first as written
        // and then under workingDir, and is added to the result in file order. Having no SUB lines
        // is allowed. Any other line, a missing file, or the end of the file before END_LIST
        // throws. Lines after END_LIST are never read.
        log.trace(">>processSupportingFiles()");
        String nextLine;
        boolean readEndList = false;
        nextLine = reader.readLine();
        while (nextLine != null)
        {
            if (!nextLine.equals("END_LIST"))
            {
                if (nextLine.startsWith("SUB=")) 
                {
                
                    String supportingPath = StringUtils.substringAfter(nextLine, "=");
                    File supFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(supportingPath));
                    if (!supFile.exists())
                    {
                        // maybe our supporting file is relative - let's try that
                        supFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), FilenameConflictUtils.validateFilenameForPathTraversal(supportingPath));
                        if (!supFile.exists())
                        {
                            throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Could not find file listed in export status file "+supFile.getAbsolutePath());
                        }
                    }
                    result.addTransformedSupportingContentFile(supFile);
                }
                else
                {
                    throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: unexpected line. Expecting END_LIST or SUB but got "+nextLine);
                }
                // The reader only advances after a SUB line is accepted. END_LIST breaks out of
                // the loop before any further read.
                nextLine = reader.readLine();
            }
            else
            {
                readEndList = true;
                break;
            }
        }
        // readEndList is still false only when readLine returned null first, meaning the file
        // ended before END_LIST.
        if (!readEndList)
        {
            throw new BaseTeamsException("message.error.transformer.invalid-status-file", "Invalid status file format: no END_LIST line");
        }
        log.trace("<<processSupportingFiles()");
    }

    /**
     * Method to write our input file
     * @param inputFile
     * @param masterContentFile
     * @param supportingContentFileList
     * @throws BaseTeamsException
     */
    private void writeInputFile(File inputFile, File masterContentFile,
            List<File> supportingContentFileList) throws BaseTeamsException
    {
        PrintWriter writer = null;
        try
        {
            // Writes one MASTER= line with the master's absolute path, then one SUB= line per
            // supporting file; a null or empty list leaves only the master line. For master
            // /data/a.psd and one supporting file /data/b.tif, the file reads MASTER=/data/a.psd
            // followed by SUB=/data/b.tif. FileWriter uses the platform default encoding.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(inputFile)));
            writer.print("MASTER=");
            writer.println(masterContentFile.getAbsolutePath());
            if (supportingContentFileList != null && !supportingContentFileList.isEmpty())
            {
                for (File f : supportingContentFileList)
                {
                    writer.print("SUB=");
                    writer.println(f.getAbsolutePath());
                }
            }
            // The flush happens before closeQuietly. PrintWriter methods do not throw IOException,
            // so the catch below only sees failures from opening the file.
            writer.flush();
        }
        catch(IOException e)
        {
            throw new BaseTeamsException("message.error.common.filesystem-error","Unable to write to "+inputFile.getAbsolutePath()+": "+e, e);
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }
        
    }
}
