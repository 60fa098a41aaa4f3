/*
 * Finds one scalar metadata field by identifier in the work-in-progress XML file. When the file
 * exists it is read, decoded as UTF-8 and unmarshalled through JAXB into a MetadataConfiguration.
 * The configuration's scalar fields are then scanned in order for the first one whose id equals
 * the constructor argument. There are three outcomes: null when the file is absent or reading it
 * fails with an I/O error, a result holding null when the file parses but lacks the field, and a
 * result holding the field otherwise. RetrieveScalarFieldByIdTask treats only the first outcome as
 * a reason to query the database.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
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

public class RetrieveScalarFieldByIdWIPTask extends MetadataWorkInProgressTask<MetadataField>{

	//////// static /////////
	
	private static final Log log = LogFactory.getLog(RetrieveScalarFieldByIdWIPTask.class);
	
	//////// members ///////
	
	private TeamsIdentifier _fieldId = null;
	
	//////// methods /////////
	
	public RetrieveScalarFieldByIdWIPTask(TeamsIdentifier fieldId){
		_fieldId = fieldId;
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<MetadataField> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		TaskResult<MetadataField> result = null;
		
		// The existence check comes first, so with no file nothing is read and no warning is
		// logged.
		if(this.workInProgressFileExists()){
			try {
				byte[]xmlBytes = FileUtils.getByteArrayFromFilePath(
						this.getWIPFilePath());
			
				String xmlData = new String(xmlBytes, "UTF-8");
				Object obj = 
					JaxbSerializationUtil.deserializeObjectFromString(
							xmlData,MetadataConfiguration.class);
			
				MetadataConfiguration config = null;
				if (obj instanceof MetadataConfiguration) {
					config = (MetadataConfiguration) obj;
				} else {
					// JAXB can return the root bare or wrapped in a JAXBElement depending on its
					// mapping; the wrapper's value is taken in the second case.
					@SuppressWarnings("rawtypes")
					JAXBElement jaxbElement = (JAXBElement)obj;
					config = (MetadataConfiguration)jaxbElement.getValue();
				}
				
				MetadataField[]allFields = config.getAllScalarMetadataFields();
				MetadataField field = null;
				if(allFields != null){
					for(int i = 0; i < allFields.length; i++){
						// Comparison uses equals on the stored id, so every scanned field needs a
						// non-null id. The break keeps the first of any duplicates.
						if(allFields[i].getId().equals(_fieldId)){
							field = allFields[i];
							break;
						}
					}
				}
				result = new TaskResult<MetadataField>();
				// The field comes straight from the freshly parsed configuration, so it is not
				// shared with any other caller and needs no clone.
				result.setResultObject(field);
			} catch (FileNotFoundException e) {
				//just don't do anything with the exception
				log.warn("Couldn't read work in progress file, reading from database");
			} catch (IOException e) {
				//just don't do anything with the exception
				log.warn("Couldn't read work in progress file, reading from database");
			}
		}
		
		log.trace("<<executeTask()");
	
		// Returns null only when no file was found or it could not be read, which is what lets the
		// calling task fall back to the database.
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}
}
