/*
 * Writes a media analysis configuration JSON string to a file under the data/mediaanalysis folder
 * of the Teams home folder, picking the file name by media type. executeTask builds the folder
 * path, expands configuration variables in it and creates the last folder level if it is missing.
 * It then reformats the JSON with pretty printing, writes it out and returns TRUE. Failures to
 * create the folder or write the file surface as BaseTeamsException with the message key
 * message.error.cannot.update.json.
 */
package com.weldero.server.mediaanalysis.metadata.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task creates/writes these files in the data/mediaanalysis folder of the Teams home
 * MA_Video_Configuration.json
 * MediaAnalysis_Configuration.json
 */
public class UpdateMediaAnalysisMetadataFilesTask extends TeamsTask<Boolean>{
    private static final Log log = LogFactory.getLog(UpdateMediaAnalysisMetadataFilesTask.class);

    private static final String DATA_FOLDER_NAME = "data";
    private static final String MEDIA_ANALYSIS_FOLDER_NAME = "mediaanalysis";
    private static final String IMAGE_JSON_FILE_NAME = "MediaAnalysis_Configuration.json";
    private static final String VIDEO_JSON_FILE_NAME = "MA_Video_Configuration.json";
    
    /**
     * Raw JSON text from the constructor; executeTask overwrites this field with the
     * pretty-printed form, so running the task a second time reparses already formatted text.
     */
    private String json = null;
    private String type = null;
    
    public UpdateMediaAnalysisMetadataFilesTask(String json, String type) {
        this.json = json;
        this.type = type;
    }
    
    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>UpdateMediaAnalysisMetadataFilesTask");
        
        //get the path to the data/mediaanalysis directory (we need to create it if it doesn't already exist)
        String jsonDirectoryPath = AdminImportUtils.getTeamsHomeFolder() + File.separator + DATA_FOLDER_NAME + File.separator + MEDIA_ANALYSIS_FOLDER_NAME;
        // Expansion runs after the whole path is assembled, so configuration variables in the home
        // folder value are resolved before the File is built.
        jsonDirectoryPath = ConfigurationUtil.expandConfigVariables(jsonDirectoryPath);
        File mediaAnalysisDirectory = new File(jsonDirectoryPath);

        if (!mediaAnalysisDirectory.exists()) {
            // mkdir creates only the final mediaanalysis level; if the data folder is also
            // missing, mkdir returns false and the task throws below.
            if (!mediaAnalysisDirectory.mkdir()) {
                throw new BaseTeamsException("message.error.cannot.update.json", "Directory does not exist at : " + jsonDirectoryPath);
            }
        }
        
        //write the json to the correct file (video vs image)
        String jsonFilePath = jsonDirectoryPath + File.separator + (type.equals("IMAGE") ? IMAGE_JSON_FILE_NAME : VIDEO_JSON_FILE_NAME);        
        // The file choice above treats any type other than exactly IMAGE as video: "IMAGE" writes
        // MediaAnalysis_Configuration.json and "VIDEO" writes MA_Video_Configuration.json.
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // Parsing and re-serializing normalizes spacing and indentation whatever the input
            // looked like; malformed JSON makes Gson throw its own unchecked exception, which the
            // IOException handler below does not catch.
            json = gson.toJson(new JsonParser().parse(json));
            
            FileUtils.writeStringToTextFile(jsonFilePath, json);
        } catch (IOException ioe) {
            throw new BaseTeamsException("message.error.cannot.update.json", "Error updating JSON file located at: " + jsonFilePath, ioe);
        }
        
        //return success
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        // TRUE is the only value this method ever returns, because every failure path throws
        // instead.
        taskResult.setResultObject(Boolean.TRUE);
        
        log.trace("<<<UpdateMediaAnalysisMetadataFilesTask");
        
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        this.assertParameterNotNull("json", json);
        this.assertParameterNotNull("type", type);
        this.assertParameter("type", type.equals("IMAGE") || type.equals("VIDEO"), "Type must either be IMAGE or VIDEO");
    }

}
