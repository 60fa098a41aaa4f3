/*
 * Reads the work-in-progress metadata file located by the MetadataWorkInProgressTask base class
 * and returns the first model whose id equals the requested identifier. The file is decoded as
 * UTF-8 XML and deserialized with JAXB into a MetadataConfiguration. The method returns null when
 * no file exists or an IOException occurs, and callers such as RetrieveMetadataModelByIdTask treat
 * that null as "read from the database". When the file is read but no model matches, it returns a
 * result whose object is null.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;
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

public class RetrieveMetadataModelByIdWIPTask extends MetadataWorkInProgressTask<MetadataModel> {

    /**
     * The error log
     */
    private static final Log log = LogFactory.getLog(RetrieveMetadataModelByIdWIPTask.class);
    
    /**
     * Compared with equals against each model id in the file.
     */
    private TeamsIdentifier _modelId = null; 

    public RetrieveMetadataModelByIdWIPTask(TeamsIdentifier modelId) {
        _modelId = modelId;
    }

    @Override
    protected TaskResult<MetadataModel> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
        log.trace(">>executeTask()"); 

        // Starts as null so that a missing or unreadable file yields a null result instead of an
        // empty one.
        TaskResult<MetadataModel> result = null; 
        
        if(workInProgressFileExists()) {

            try {
                // read the file as a string
                byte[] xmlBytes = FileUtils.getByteArrayFromFilePath(getWIPFilePath());
                // The bytes are decoded as UTF-8 before being handed to the deserializer as a
                // string.
                String xmlData = new String(xmlBytes, "UTF-8");

                // deserialize the data as an object 
                Object obj = JaxbSerializationUtil.deserializeObjectFromString(xmlData, MetadataConfiguration.class);

                // cast the object as a metadata configuration
                MetadataConfiguration config = null; 
                // The deserializer may return either the configuration itself or a JAXBElement
                // wrapping it, so both forms are handled.
                if(obj instanceof MetadataConfiguration) {
                    config = (MetadataConfiguration)obj;
                }
                // otherwise the object is a JAXBElement wrapping the metadata configuration
                else {
                    // Any object that is not a MetadataConfiguration is assumed to be a
                    // JAXBElement whose value is the configuration.
                    JAXBElement jaxbElement = (JAXBElement)obj; 
                    config = (MetadataConfiguration)jaxbElement.getValue(); 
                }

                MetadataModel[] allModels = config.getModels(); 
                MetadataModel model = null;
                
                // find the first model matching the id we are looking for
                if(allModels != null) {
                    for(int i = 0; i < allModels.length; i++) {
                        // The break below makes the first matching model win, so if ids ["m1",
                        // "m1"] both match, index 0 is returned.
                        if(allModels[i].getId().equals(_modelId)) {
                            model = allModels[i]; 
                            break; 
                        }
                    }
                }

                // set the result object
                result = new TaskResult<MetadataModel>(); 
                // model stays null when the file contains no models or none match; the result is
                // still non-null, so the caller does not fall back to the database.
                result.setResultObject(model);

            } catch (FileNotFoundException e) {
                // result stays null after this warning, which sends the caller to the database.
                log.warn("Couldn't read work in progress file, reading from database"); 

            } catch (IOException e) {
                // This is handled the same way as the missing-file case: result stays null and the
                // caller falls back to the database.
                log.warn("Couldn't read work in progress file, reading from database"); 
            }
        }

        log.trace("<<executeTask()"); 

        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // no parameters to validate
    }


}
