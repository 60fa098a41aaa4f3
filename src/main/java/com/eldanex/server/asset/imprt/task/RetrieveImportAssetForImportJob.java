/*
 * Reads the asset metadata XML that an import job keeps in its managed directory. The job's
 * managed directory is fetched with RetrieveManagedDirectoryTask. A file named after the job's
 * Teams id plus ".xml" is expected directly inside the directory's fully qualified path. That path
 * goes through a FilenameConflictUtils check, and AssetXmlParser then parses the file into the
 * ImportAsset list returned as the result.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.util.FilePathBuilder;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.xml.asset.AssetXmlParser;

import java.io.File;
import java.util.List;

public class RetrieveImportAssetForImportJob extends
        TeamsTask<List<ImportAsset>>
{
    /**
     * validateRequestAndParameters checks nothing, so a null id fails in executeTask when
     * getTeamsId is called on it.
     */
    TeamsNumberIdentifier _jobId = null;
    
    public RetrieveImportAssetForImportJob(TeamsNumberIdentifier jobId)
    {
        this._jobId = jobId;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
     * (com.eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
     * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<List<ImportAsset>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        //get metadata xml file
        StringBuilder xmlFileName = new StringBuilder();
        // The file name uses getTeamsId(), while the managed directory lookup receives the
        // identifier object itself.
        xmlFileName.append(_jobId.getTeamsId());
        xmlFileName.append(".xml");
        
        //get managed directory and create source file path
        ManagedDirectory managedDirectory = new RetrieveManagedDirectoryTask(_jobId).execute(request, session).getResultObject();
        FilePathBuilder filePathBuilder = new FilePathBuilder();
        // The metadata file is looked for at the top level of the job's managed directory, not in
        // a subfolder.
        filePathBuilder.append(managedDirectory.getFullyQualifiedPath());
        filePathBuilder.append(xmlFileName.toString());
        
        //create metadata xml file
        File xmlFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(filePathBuilder.toString()));
        
        //parse metadata xml
        List<ImportAsset> importAssets = AssetXmlParser.parseAssetXmlForImport(xmlFile, false, session);
        
        //create and return result
        TaskResult<List<ImportAsset>> result = new TaskResult<List<ImportAsset>>();
        // The parsed list is passed through unchanged; nothing here checks for an empty list or
        // for whether the file exists, so that handling rests with the parser.
        result.setResultObject(importAssets);
        return result;
    }

}
