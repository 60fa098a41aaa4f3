/*
 * Loads a MetadataConfiguration from the work-in-progress file that the superclass locates, but
 * only when that file exists. The file's bytes are decoded as UTF-8 and deserialized with JAXB,
 * and the configuration becomes the result object. When the file is absent or cannot be read, the
 * returned TaskResult has no result object, so callers must check for one.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMetadataConfigurationWorkInProgressTask extends
        MetadataWorkInProgressTask<MetadataConfiguration>
{
    private static final Log log = LogFactory.getLog(RetrieveMetadataConfigurationWorkInProgressTask.class);
    
    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException
    {
        // executeTask reads nothing from the request, so nothing is checked here.
        ;
    }

    @Override
    protected TaskResult<MetadataConfiguration> executeTask(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        // Created up front so that every path, including a missing or unreadable file, returns a
        // non-null TaskResult.
        TaskResult<MetadataConfiguration> result = new TaskResult<MetadataConfiguration>();

        if (workInProgressFileExists())
        {
            try
            {
                byte[] xmlBytes = FileUtils.getByteArrayFromFilePath(getWIPFilePath());
                // The charset is named explicitly rather than taken from the platform default, so
                // the XML text decodes the same way on every server.
                String xmlData = new String(xmlBytes, "UTF-8");
 
                Object obj = JaxbSerializationUtil.deserializeObjectFromString(xmlData, MetadataConfiguration.class);
                MetadataConfiguration config = null;
                // Deserialization can return either the bound object itself or a JAXBElement
                // wrapping it, depending on how the root element is mapped; both forms end up as a
                // MetadataConfiguration.
                if(obj instanceof MetadataConfiguration)
                {
                    config = (MetadataConfiguration)obj;
                }
                else
                {
                    JAXBElement jaxbElement = (JAXBElement)obj;
                    config = (MetadataConfiguration)jaxbElement.getValue();
                }
                
                result.setResultObject(config);
            }
            catch (FileNotFoundException e)
            {
                // ignore this exception; a fall back task should load the config
                // from the db
                log.warn("Couldn't read work in progress file, reading from database");
            }
            catch (IOException e)
            {
                // ignore this exception; a fall back task should load the config
                // from the db
                log.warn("Couldn't read work in progress file, reading from database");
            }
        }

        log.trace("<<executeTask()");
        return result;
    }


}
