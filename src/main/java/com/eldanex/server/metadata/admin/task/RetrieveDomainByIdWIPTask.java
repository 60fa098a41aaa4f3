package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.admin.LookupDomain;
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

/**
 * RetrieveDomainByIdWIPTask was designed to retrieve the metadata domain in work
 * in progress file
 */
public class RetrieveDomainByIdWIPTask extends MetadataWorkInProgressTask<LookupDomain>{
	private static final Log log = LogFactory.getLog( RetrieveDomainByIdWIPTask.class );
	private TeamsIdentifier _domainId = null;

	/**
	 * Constructor of task
	 * @param domainId
	 */
	public RetrieveDomainByIdWIPTask(TeamsIdentifier domainId){
		_domainId = domainId;
	}

	/**
	 * Executes the task, you want to retrieve the domain selected.
	 */
	@Override
	protected TaskResult<LookupDomain> executeTask(TaskRequest aRequest, SecuritySession aSession)
						throws BaseTeamsException {
		log.trace( ">>executeTask()" );

		TaskResult<LookupDomain> result = null;

		//make sure the work in progress file exists
		if(workInProgressFileExists()){
			try {
				//read the file to a byte array
				byte[] xmlBytes = FileUtils.getByteArrayFromFilePath(getWIPFilePath());
				String xmlData = new String(xmlBytes,"UTF-8");
				//get an object from the xml data in the file
				Object obj = JaxbSerializationUtil.deserializeObjectFromString(xmlData, MetadataConfiguration.class);
				MetadataConfiguration config = null;
				// Deserialization may return either the configuration or a JAXBElement wrapping
				// it; both are unwrapped to the same config.
				if(obj instanceof MetadataConfiguration){
					config = (MetadataConfiguration)obj;
				}else{
					JAXBElement jaxbElement = (JAXBElement)obj;
					config = (MetadataConfiguration)jaxbElement.getValue();
				}
				//locate the domain with the identifier of _domainId
				LookupDomain[] allDomains = config.getLookupDomains();
				LookupDomain domain = null;
				// A configuration with no lookup domains leaves domain null rather than failing.
				if (allDomains != null) {
					for (int i = 0; i < allDomains.length; i++) {
						// Every stored domain must have a non-null id or this throws; a null
						// _domainId never matches, since equals is called on the stored id.
						if (allDomains[i].getDomainId().equals(_domainId)) {
							domain = allDomains[i];
							break;
						}
					}
				}
				//set the domain of interest in the task result and return it
				result = new TaskResult<LookupDomain>();
				result.setResultObject(domain);

			}catch (FileNotFoundException e) {
			//	if file not found, do nothing, result will be null
				log.warn("Couldn't read work in progress file, reading from database");
			}catch (IOException e) {
				//if there is an i/o problem, result will be null
				log.warn("Couldn't read work in progress file, reading from database");
			}
		}
		log.trace( "<<executeTask()" );
		return result;
	}

	/**
	 * validate request is a do nothing method
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest aRequest, SecuritySession aSession)
				throws BaseTeamsException {
	}
}
