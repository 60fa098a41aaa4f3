/*
 * Reads the file of a named workflow template and returns its bytes. getWorkflowTemplateDoc looks
 * the name up in TemplateHelper's template map, takes the entry's location as a path relative to
 * TemplateHelper.TEMPLATE_DIR, sizes a buffer from the file length and reads the file into it. An
 * unknown name or an entry without a location produces a null result instead of an exception,
 * while I/O errors become a BaseTeamsException.
 */
package com.eldanex.server.workflow.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.workflow.TemplateHelper;
import evsara.xmlds.data.TemplateEntry;

/**
 * Retrieves the file contents of a workflow template.
 */
public class LegacyGetWorkflowTemplateTask extends TeamsTask<byte[]>
{
    private static final Log log = LogFactory.getLog(LegacyGetWorkflowTemplateTask.class);

    private String _templateName;

    public LegacyGetWorkflowTemplateTask(String templateName)
    {
        _templateName = templateName;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("templateName", _templateName);
    }

    @Override
    protected TaskResult<byte[]> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // May be null, in which case the caller gets a TaskResult whose result object is null.
        byte[] templateBytes = getWorkflowTemplateDoc(_templateName);

        TaskResult<byte[]> result = new TaskResult<byte[]>();
        result.setResultObject(templateBytes);

        log.trace("<<executeTask()");
        return result;
    }

    private byte[] getWorkflowTemplateDoc(String templateName) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Retrieve template doc for " + templateName);
        }

        Map<String, TemplateEntry> templateList = TemplateHelper.getTemplateList();

        TemplateEntry templateEntry = templateList.get(templateName);
        // An unknown template name is not an error: a warning is logged and null is returned.
        if (templateEntry == null)
        {
            log.warn("No template entry found for name " + templateName);
            return null;
        }

        String templateFilePath = templateEntry.getLocation();
        if (templateFilePath == null)
        {
            log.warn("No template file path found for name " + templateName);
            return null;
        }

        File templateFile = null;
        try
        {
            // The entry's location is resolved against TEMPLATE_DIR, so it is treated as a
            // relative path.
            templateFile = new File(TemplateHelper.TEMPLATE_DIR, templateFilePath);

            // File.length returns 0 for a file that does not exist; opening the stream below then
            // throws FileNotFoundException, which the IOException handler reports.
            long fileSize = templateFile.length();
            if (log.isDebugEnabled())
            {
                log.debug(templateFile.getAbsolutePath() + " size= " + fileSize + " bytes");
            }

            // The buffer is sized to the file, so a 2048-byte template gives a 2048-element array.
            byte[] buf = new byte[(int) fileSize];

            FileInputStream fr = new FileInputStream(templateFile);
            try
            {
                fr.read(buf, 0, buf.length);
            }
            finally
            {
                // The stream is closed in finally, and quietly, so an error while closing cannot
                // replace the read's result or exception.
                IOUtils.closeQuietly(fr);
            }
            return buf;

        }
        catch (IOException exp)
        {
            throw new BaseTeamsException("message.error.workflow.retrieve-template-info-failed",
                    "Errors reading " + templateFile.getAbsolutePath() + ":" + exp, exp);
        }
    }
}
