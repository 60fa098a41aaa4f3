/*
 * Looks up one metadata table by identifier in the work-in-progress XML file instead of the
 * database. The task reads the file at the inherited getWIPFilePath, decodes it as UTF-8 and
 * unmarshals it through JAXB into a MetadataConfiguration. It then scans that configuration's
 * tables in order for an id equal to the one given at construction. A null TaskResult means there
 * is no file or it could not be read, while a non-null result holding null means the file parsed
 * but has no matching table.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataTable;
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

public class RetrieveMetadataTableByIdWIPTask extends MetadataWorkInProgressTask<MetadataTable>{

	//////// static /////////
	
	private static final Log log = LogFactory.getLog(RetrieveMetadataTableByIdWIPTask.class);

	//////// members ///////
	
	private TeamsIdentifier _tableId = null;
	
	//////// methods /////////

	public RetrieveMetadataTableByIdWIPTask(TeamsIdentifier tableId){
		_tableId = tableId;
	}
	

	@Override
	protected TaskResult<MetadataTable> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		TaskResult<MetadataTable> result = null;
		
		// With no work-in-progress file nothing is read and the method returns null, so a caller
		// can tell "no file" apart from "file read, table absent".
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
					// JAXB may return the root either as the configuration itself or wrapped in a
					// JAXBElement, depending on how the root element is mapped; both forms end up
					// as the configuration.
					@SuppressWarnings("rawtypes")
					JAXBElement jaxbElement = (JAXBElement)obj;
					config = (MetadataConfiguration)jaxbElement.getValue();
				}
				
				MetadataTable[]allTables = config.getAllMetadataTables();
				MetadataTable table = null;
				if(allTables != null){
					for(int i = 0; i < allTables.length; i++){
						// Ids are compared with equals and the loop stops at the first match, so a
						// duplicate id later in the array is never returned. Each table must have
						// a non-null id for this call.
						if(allTables[i].getId().equals(_tableId)){
							table = allTables[i];
							break;
						}
					}
				}
				result = new TaskResult<MetadataTable>();
				result.setResultObject(table);
			} catch (FileNotFoundException e) {
				//just don't do anything with the exception
				log.warn("Couldn't read work in progress file, reading from database");
			} catch (IOException e) {
				//just don't do anything with the exception
				log.warn("Couldn't read work in progress file, reading from database");
			}
		}
		
		log.trace("<<executeTask()");
		
		// Null here covers both a missing file and an I/O error that was logged as a warning and
		// swallowed above.
		return result;
	}


	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

}
