package com.eldanex.server.export.task;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.util.ExportEventUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands the job to a JMS queue for delivery instead of delivering inline. The returned map is
 * always null.
 */
public class RunJobTransformationsAndDeliverAssetsTask extends TeamsTask<Map<String,String>> 
{

	private static final Log log = LogFactory.getLog(RunJobTransformationsAndDeliverAssetsTask.class);
	
	// set at construction time
	private TeamsIdentifier exportDirectoryId = null;
	private DeliveryTemplate deliveryTemplate = null;
	/**
	 * These defaults are replaced by the constructor arguments, which may be null. Validation
	 * checks them only when job transformers are run.
	 */
	private ExportRequest exportRequest = new ExportRequest();
	private ExportJobData exportJobData = new ExportJobData();
	private ExportList exportList = new ExportList(null, false, null, null);
	private boolean runJobTransformers = false;
	
	/**
	 * Instantiates a new task that hands the export job over for delivery.
	 * @param exportDirectoryId the export directory id
	 * @param exportList the export list
	 * @param exportJobData the export job data
	 * @param deliveryTemplate the delivery template
	 * @param exportRequest the export request
	 * @param runJobTransformers whether job level transformers are run
	 */
	public RunJobTransformationsAndDeliverAssetsTask(
			TeamsIdentifier exportDirectoryId,ExportList exportList,ExportJobData exportJobData,
			DeliveryTemplate deliveryTemplate, ExportRequest exportRequest,boolean runJobTransformers)
	{
		this.exportDirectoryId = exportDirectoryId;
		this.deliveryTemplate = deliveryTemplate;
		this.exportRequest = exportRequest;
		this.exportJobData = exportJobData;
		this.exportList = exportList;
		this.runJobTransformers = runJobTransformers; 
	}
	
	/**
	 * Validate request and parameters.
	 * @param request the request
	 * @param session the session
	 * @throws BaseTeamsException the base teams exception
	 */
	@Override
	protected void validateRequestAndParameters(
				TaskRequest request, 
				SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("Delivery Template", 
				this.deliveryTemplate);
		super.assertParameterNotNull("Export Directory Id", 
				this.exportDirectoryId);
		// The request, job data and list are required only when job transformers will run. They
		// are still serialized into the message either way.
		if(this.runJobTransformers)		
		{
			 super.assertParameterNotNull("Export Request", 
				 												this.exportRequest);
			 
			 super.assertParameterNotNull("Export Job Data", 
														this.exportJobData);
			 super.assertParameterNotNull("Export List", 
														this.exportList);
		}
	}

	/**
	 * Execute task.
	 * @param request the request
	 * @param session the session
	 * @return the task result
	 * @throws BaseTeamsException the base teams exception
	 */
	@Override
	protected TaskResult<Map<String, String>> executeTask(
			TaskRequest request, 
			SecuritySession session)
					throws BaseTeamsException
	{
		log.debug(">>executeTask");
		
		publishJMSExportMessage(session);
		
		Map<String,String> deliveryInfo = null;
		
		TaskResult<Map<String, String>> res = new TaskResult<Map<String, String>>();
		res.setResultObject(deliveryInfo);
		log.debug("<<executeTask");
		return res;
	}
	
	/**
	 * Publish jms export message.
	 * @param session the session
	 * @throws BaseTeamsException the base teams exception
	 */
	private void publishJMSExportMessage(SecuritySession session) 
						throws BaseTeamsException 
	{
		log.debug(">>publishJMSExportMessage()");
		try
		{
			Map<String, Object> messageMap = new HashMap<String, Object>();
			// Each object is serialized separately into the map, so a consumer must deserialize
			// each entry using the same key names. The login name is the only plain string.
			messageMap.put("ExportJobData", ObjectSerializationUtils.serializeObject(this.exportJobData));
			messageMap.put("ExportList", ObjectSerializationUtils.serializeObject(this.exportList));
			messageMap.put("ExportRequest",ObjectSerializationUtils.serializeObject(this.exportRequest));
			messageMap.put("LoginName", session.getLoginName());
			messageMap.put("runJobTransformers", ObjectSerializationUtils.serializeObject(this.runJobTransformers));
			messageMap.put("exportDirectoryId",ObjectSerializationUtils.serializeObject(this.exportDirectoryId));
			messageMap.put("deliveryTemplate",ObjectSerializationUtils.serializeObject(this.deliveryTemplate));
			
			String destinationName = 
					JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX +
					"/jms/eldanex/ExportJobDelivery";
			
			// Sent on the XA connection factory with a single message built from the map.
			JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, //TODO: Transacted or not?
					destinationName, 
					"", 
					JmsUtil.buildMessageListForOneMessageMap(messageMap),
					true);
		}
		catch(IOException e)
		{
			BaseTeamsException bte = 
				new BaseTeamsException("message.error.export.async-processing-failed",
									   "Unable to send async content message: " + e, 
									   e);
			
			// send the JobFailed events
			ExportEventUtil.sendExportJobFailedEvent(exportRequest, exportList, exportJobData, bte, session);
			
			throw bte;
		}
		
		log.debug("<<publishJMSExportMessage()");
	}

}
