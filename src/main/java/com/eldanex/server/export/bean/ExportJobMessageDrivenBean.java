/*
 * Handles an asynchronous export job published on a JMS topic: every listening member deserializes
 * the job, but only members whose file system holds the job's working directory process it. Such a
 * member fills in master files from a marker file and opens a local session for the requesting
 * user. It then optionally loads metadata and runs job-level transformers, runs the delivery task,
 * and sends export end events. Any failure is wrapped as a BaseTeamsException, reported through a
 * job-failed event and logged. The finally block logs the session out, closes the task request's
 * storage context and clears session log data, in that order.
 */
package com.eldanex.server.export.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationServiceLocal;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnModelTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnPropertyTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnSuppliedModelsTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.task.PerformNamedLocationTransformationTask;
import com.eldanex.server.export.task.RunExportAsyncJobTransformationTask;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The destination type is a topic, so each subscribed bean instance across members gets its own
 * copy of every message; the working-directory check in onMessage is what keeps non-local members
 * from acting on it.
 */
@MessageDriven(
activationConfig = {
    @ActivationConfigProperty(propertyName = "destination",
	propertyValue = "java:global/jms/eldanex/ExportJobDelivery"),
    @ActivationConfigProperty(propertyName = "destinationType",
	propertyValue = "javax.jms.Topic"
)
}
)
@Resources ({
	@Resource (type=DataSource.class,name="jdbc/teamsdb",mappedName="java:jboss/jdbc/teamsdb")
	,@Resource(type=Destination.class,name="jms/eldanex/EventDest",mappedName="java:global/jms/TEAMS/events")
})
public class ExportJobMessageDrivenBean implements MessageListener { 

    private static final Log log = LogFactory.getLog(ExportJobMessageDrivenBean.class);    

    public ExportJobMessageDrivenBean() {
    }
    
    @Override
	public void onMessage(Message message) { 
	        
	    	log.debug(">>onMessage");
	    	
	    	// objects
	    	ExportList exportList = null;
	    	// These are declared outside the try so the catch and finally blocks can use whatever
	    	// was set before a failure. Anything not yet reached stays null and is passed as null
	    	// to the failure event.
	    	ExportJobData exportJobData = null;
	    	ExportRequest exportRequest = null;
	    	DeliveryTemplate deliveryTemplate = null;
	    	SecuritySession internalSession = null;
	    	String loginName = null;
	    	TaskRequest taskRequest = null;
	    	TeamsIdentifier exportDirectoryId = null;
	    	
	    	// map message
	    	MapMessage mapMessage = (MapMessage) message;
	    	
	    	// servicelocal
	    	AuthenticationServiceLocal authenticationServiceLocal = null;
	    	Context ctx = null;
	    	
			try {
				
				// ExportJobData is deserialized on its own first because its working directory
				// alone decides whether this member handles the job. The other map entries are
				// only read once that check passes.
				exportJobData = (ExportJobData)ObjectSerializationUtils.
				deserializeObject(mapMessage.getBytes("ExportJobData"));
				
				// only process the job if its working directory is local to this cluster member
				if(exportJobData.getExportResult().getWorkingDir().exists()) {
				
					// setup the task request
					taskRequest = new TaskRequest();
					
					// retrieve objects from map message
					exportList = (ExportList)ObjectSerializationUtils.
					deserializeObject(mapMessage.getBytes("ExportList"));
					// Each entry is a serialized object stored as bytes under its own key, except
					// LoginName, which is a plain string entry.
					exportRequest = (ExportRequest)ObjectSerializationUtils.
					deserializeObject(mapMessage.getBytes("ExportRequest"));
					deliveryTemplate = (DeliveryTemplate)ObjectSerializationUtils.
					deserializeObject(mapMessage.getBytes("deliveryTemplate"));
					loginName = mapMessage.getString("LoginName");
					// The deserialized Boolean is auto-unboxed here, so a null value throws a
					// NullPointerException, which the Throwable catch below turns into a failed
					// job.
					boolean runJobTransformers = 
						(Boolean)ObjectSerializationUtils.deserializeObject
						(mapMessage.getBytes("runJobTransformers"));
					exportDirectoryId = (TeamsIdentifier)
					ObjectSerializationUtils.deserializeObject
					(mapMessage.getBytes("exportDirectoryId"));
					
					// update marker file content to export job
					updateExportJobDataWithMarkerFileConent(exportJobData);
					
					// get a reference to the authentication session
					ctx = new InitialContext();
					// The lookup goes through a fresh InitialContext on each message. The session
					// created from it is built for the login name carried in the message, and
					// every task below executes under that session.
					authenticationServiceLocal =
						(AuthenticationServiceLocal)ctx.
						lookup("java:module/AuthenticationBean!com.eldanex.security.session.interfaces.AuthenticationServiceLocal");
					
					// auth as the requesting user
					internalSession = authenticationServiceLocal.createLocalSession(loginName);
					// Session log data is tagged ASYNC-SERVER here, and the same tag is cleared in
					// the finally block.
					if(LogUtils.IS_SESSION_LOGGING_ENABLED) {
					    LogUtils.setSessionLogData(internalSession,"ASYNC-SERVER");
					}
					
					// only retrieve metadata if both the loadmetadata flag is on and 
					// the load transformers flag is on
					AssetDataLoadRequest assetDataLoadRequest = exportRequest.getAssetDataLoadRequest();
					// The null check comes before isLoadMetadata, so short-circuiting avoids a
					// call on a missing request. When runJobTransformers is false, no metadata is
					// loaded even if the request asks for it.
					if (runJobTransformers && 
						(assetDataLoadRequest != null && assetDataLoadRequest.isLoadMetadata())) { // load metadata only if we have a request
						
						// Metadata is set on the assets before the job transformers are created,
						// so those transformers run over assets that already carry it.
						loadMetadata(exportJobData.getExportAssetList(), 
								exportRequest.getAssetDataLoadRequest(), 
								internalSession, 
								taskRequest);
					}
					 
					
					// run the job level xfrms only if requested
					if(runJobTransformers) {
						RunExportAsyncJobTransformationTask task =
							new RunExportAsyncJobTransformationTask(exportList,
									exportJobData, exportRequest);
						log.debug ("calling Job Level Transformations task");
						task.execute(taskRequest, internalSession);
					}
					
					// For a local job, delivery runs whether or not job transformers ran.
					log.debug ("calling delivery task");

					// perform delivery task
					PerformNamedLocationTransformationTask
					performNamedLocationTransformationTask = 
						new PerformNamedLocationTransformationTask(exportDirectoryId, 
								deliveryTemplate, 
								exportRequest);
					TaskResult<ManagedDirectoryTransformerResult> result = performNamedLocationTransformationTask.
					execute(taskRequest, internalSession);
					
					// get xfrm result
					ManagedDirectoryTransformerResult managedDirectoryTransformerResult = result.getResultObject();
					// An unsuccessful delivery becomes an exception, so control jumps to the catch
					// block: the failed event is sent instead of the end events.
					if(!managedDirectoryTransformerResult.isTransformationSuccessful()) {
						throw new BaseTeamsException("message.error.common.internal-processing-error","Export delivery transformation failed");
					}
					managedDirectoryTransformerResult.getDeliveryInfo();
					
					// End events are reached only after delivery succeeded and no earlier step
					// threw.
					ExportEventUtil.
					sendExportEndEvents(exportRequest, 
							exportList, 
							exportJobData, 
							internalSession,
							false);
				} else {
					// There is no task request on this path, so the finally block skips both
					// logout and connection closing.
					log.info("Ignoring non-local export job " + exportJobData.getJobId());
				}
			} catch (Throwable t) {
				// Throwable is caught so that errors as well as exceptions still produce a failed
				// event and reach the cleanup in finally.
				log.error("Unable to process async export for message " + 
						message + ": " + t);
				try {
					// A caught BaseTeamsException is reused as is; anything else is wrapped with
					// the internal-processing-error key and the original as cause.
					BaseTeamsException bte = null;
					if(t instanceof BaseTeamsException) {
						bte = (BaseTeamsException)t;
					} else {
						bte = new BaseTeamsException("message.error.common.internal-processing-error","Async export processing failed",t);
					}
					ExportEventUtil.
					sendExportJobFailedEvent(exportRequest, 
							exportList, 
							exportJobData, 
							bte,
							internalSession);
					// This rethrow is caught immediately by the catch below, so the exception is
					// logged there rather than propagated out of onMessage.
					throw bte;
				} catch (BaseTeamsException e) {
					LogUtils.logException(e);
				}
			} finally {
				
				// logout the user
				if(internalSession != null && 
					internalSession.getUserId() != null &&
					taskRequest != null) {
					// Logout requires a session with a user id and a task request. The logout task
					// runs with the same task request, which is why the storage context is closed
					// only afterwards.
					try {
						LogoutTask logoutTask = 
							new LogoutTask(true, 
									internalSession.getUserId().toString(), 
									null, 
									Integer.valueOf(internalSession.getId()), 
									false);
						logoutTask.execute(taskRequest, internalSession);
					} catch (Throwable e1) {
						// Logout failures are logged with their full stack trace and swallowed, so
						// connection closing and log-data clearing still run.
						String stackTrace = ExceptionUtils.getFullStackTrace(e1);
						log.warn("An error occurred while logging out internal session:" + stackTrace);
					} 
				}
				
				// close connections
				if(taskRequest != null && taskRequest.getStorageContext() != null) {
					// The storage context held by the task request is closed here, after all tasks
					// and the logout have used it.
					try {
						taskRequest.getStorageContext().close();
					} catch (Throwable e) {
						String stackTrace = ExceptionUtils.getFullStackTrace(e);
						log.warn("An error occurred while closing connections:" + stackTrace);
					}
				}

				// clear session logging data
				if(LogUtils.IS_SESSION_LOGGING_ENABLED) {
				    LogUtils.clearSessionLogData("ASYNC-SERVER");
				}
			}
			
			log.debug("<<onMessage");
	}

    /**
     * Sets the master files of the export assets from the marker file in the
     * job's working directory, then deletes the marker file.
     * @param exportJobData
     */
	private void updateExportJobDataWithMarkerFileConent(
			ExportJobData exportJobData) {
		BufferedReader reader = null;
		File markerFile = null;
		try {
		
			// read the marker file info that is saved in the working directory			
			File workingDir = exportJobData.getExportResult().getWorkingDir();
			// The marker file is looked up by a fixed name directly inside the job's working
			// directory.
			markerFile = new File(workingDir.getAbsolutePath()
					+ File.separator
					+ "Export__Marker_File");

			// If no marker file exists, nothing is changed; the delete in the finally block then
			// has no file to remove.
			if (markerFile.exists()) {
					reader = new BufferedReader(
						new FileReader(markerFile));

					// read the marker file line by line
					String strData = null;
					String assetId = null;
					List<ExportAsset> exportList = exportJobData.getExportAssetList();
					// Blank lines are skipped. Each other line holds an asset id and a path joined
					// by the reserved separator. For example, "A1" + separator + "/tmp/x.jpg"
					// gives assetId "A1" and master file /tmp/x.jpg.
					while ((strData = reader.readLine()) != null) {
						if (StringUtils.isNotBlank(strData)) {

							// asset id
							// __otmm.reserved__  
							// path and filename
							String[] data = strData.split("__otmm.reserved__");
							assetId = data[0];

							// A path goes to the first asset whose id string matches and whose
							// master file is still null, then the search stops. A second line with
							// the same id therefore fills the next matching asset, and a line
							// matching no such asset is ignored.
							for (ExportAsset exportAsset : exportList) {
								if (exportAsset.getAssetId().toString().equals(assetId)
										&& exportAsset.getMasterFile() == null) {
									exportAsset.setMasterFile(new File(data[1]));
									break;
								}
							}
						}

					}
			}
		}  
		catch (Exception e) {
			// Any exception, such as a line without the separator making data[1] out of range,
			// stops reading the remaining lines. Assets updated before that point keep their new
			// master files.
			log.error("Unable to update export job with marker file contents:" + e);
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
				// The marker file is deleted even after a failed or partial read, so its contents
				// are applied at most once.
				if (markerFile != null) {
					markerFile.delete();
				}
			}
			catch(Exception e1) {
				log.warn("Unable to cleanup resources or content:" + e1);
			}
		}
	}

	
	// Loads metadata for all export assets with one retrieval task chosen from the load request,
	// then attaches each asset's collection. Any unsuccessful task result is turned into a
	// BaseTeamsException.
	@SuppressWarnings("deprecation")
	private void loadMetadata(List<ExportAsset> exportAssets, 
			AssetDataLoadRequest assetDataLoadRequest, 
			SecuritySession session, 
			TaskRequest taskRequest) throws BaseTeamsException {

		log.debug(">>loadMetadata()");

		// build an assetidset
		Set<AssetIdentifier> assetIdSet = new HashSet<AssetIdentifier>();
		// Collecting the ids into a set means duplicate asset ids are requested only once; every
		// asset sharing an id later receives the same collection.
		for (ExportAsset exportAsset : exportAssets) {
			assetIdSet.add(exportAsset.getAssetId());
		}

		// extract what we need from the req
		TeamsIdentifier[] metadataFields = 
		assetDataLoadRequest.getMetadataFieldsToRetrieve();

		MetadataBasedOnAssetPropertyRequest metadataBasedOnAssetPropertyRequest = 
			assetDataLoadRequest.getMetadataRetrievalRequest();
		
		// table sort request to pass into the search and retrieve methods.
		MetadataTableSortRequest metadataTableSortRequest =
			assetDataLoadRequest.getTableSortRequest();

		// This call runs before any branching, so the metadata request must be non-null even when
		// no models are given.
		MetadataModel[] metadataModelsToReturn = assetDataLoadRequest.
		getMetadataRequest().getMetadataModelsToReturn();

		// whether to load multilingual field values
		boolean loadMultilingualMetadata = assetDataLoadRequest.isLoadMultilingualFieldValues();
		
		// intialize the map
		AssetIdMap<MetadataCollection> assetIdToMetadataCollectionMap = null;
		// Given fields or a preference id, the field-based task runs. Otherwise a property
		// retrieval request selects the property task; failing that, loading by model uses either
		// all models (none listed) or only the listed ones.
		log.debug("Loading metadata into asset based on AssetDataLoadRequest");

		// no fields and no preference given: retrieve by property or by model
		if(assetDataLoadRequest.getMetadataFieldsToRetrieve() == null &&
		   assetDataLoadRequest.getMetadataRequest().getPreferenceId() == null) {
			
			// again, check again for metadata loading query params
			if(assetDataLoadRequest.getMetadataRetrievalRequest() != null) {	
				
				// execute the task
				RetrieveMetadataBasedOnPropertyTask retrieveMetadataBasedOnPropertyTask = 
					new RetrieveMetadataBasedOnPropertyTask(assetIdSet.
					toArray(new AssetIdentifier[0]), 
					metadataBasedOnAssetPropertyRequest, 
					metadataTableSortRequest, loadMultilingualMetadata);
				
				// execute
				TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataBasedOnPropertyTask.
				execute(taskRequest, session);

				// throw an execption if the search failed.
				if(taskResult != null &&
					!taskResult.isResultSuccessful()) {
					log.warn("Metadata retrieval failed.");
					// All four branches build the exception the same way, from the task's result
					// details under the same message key.
					throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", 
						"Unable to load metadata ", taskResult.getResultDetails());
				}

				assetIdToMetadataCollectionMap = taskResult.getResultObject();

			} else {

				// Returning here skips the loop at the end, so the assets keep whatever metadata
				// they already had.
				if(!assetDataLoadRequest.shouldLoadMetadataByModel()) {
					log.info("AssetRetrievalRequest specified loading metadata but no metadata criteria was supplied.");
					return;
				}


				// check to see if we are loading all metadata
				if(assetDataLoadRequest.getMetadataRequest().getMetadataModelsToReturn() == null) {

					// execute the task
					RetrieveMetadataBasedOnModelTask retrieveMetadataBasedOnModelTask = 
						new RetrieveMetadataBasedOnModelTask(assetIdSet.
						toArray(new AssetIdentifier[0]), 
						metadataTableSortRequest, loadMultilingualMetadata);

					// execute
					TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataBasedOnModelTask.
					execute(taskRequest, session);

					// throw an execption if the search failed.
					if(taskResult != null &&
						!taskResult.isResultSuccessful()) {
						log.warn("Metadata retrieval failed.");
						throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", 
							"Unable to load metadata ", taskResult.getResultDetails());
					}

					// assign results
					assetIdToMetadataCollectionMap = taskResult.getResultObject();

				} else {

					// only load the supplied models
					RetrieveMetadataBasedOnSuppliedModelsTask retrieveMetadataBasedOnSuppliedModelsTask = 
						new RetrieveMetadataBasedOnSuppliedModelsTask(assetIdSet.
						toArray(new AssetIdentifier[0]), 
						metadataModelsToReturn, 
						metadataTableSortRequest, loadMultilingualMetadata);

					// execute
					TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataBasedOnSuppliedModelsTask.
					execute(taskRequest, session);

					// throw an execption if the search failed.
					if(taskResult != null &&
						!taskResult.isResultSuccessful()) {
						log.warn("Metadata retrieval failed.");
						throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", 
							"Unable to load metadata ", taskResult.getResultDetails());
					}

					// assign the map
					assetIdToMetadataCollectionMap = taskResult.getResultObject();
				}
			}

		} else { // retrieve the requested fields or preference

			// The field list and preference id are both passed, together with the metadata
			// request's filter-by-model flag.
			RetrieveMetadataTask retrieveMetadataTask = new 
			RetrieveMetadataTask(assetIdSet.toArray(new AssetIdentifier[0]), 
					metadataFields, 
					assetDataLoadRequest.getMetadataRequest().getPreferenceId(), 
					assetDataLoadRequest.getMetadataRequest().isFilterFieldsByModel(),
					metadataTableSortRequest, loadMultilingualMetadata);

			TaskResult<AssetIdMap<MetadataCollection>> taskResult = 
			retrieveMetadataTask.execute(taskRequest, session);

			// throw an execption if the search failed.
			if(taskResult != null &&
				!taskResult.isResultSuccessful()) {
				log.warn("Metadata retrieval failed.");
				throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", 
					"Unable to load metadata ", taskResult.getResultDetails());
			}

			// assign the map
			assetIdToMetadataCollectionMap = taskResult.getResultObject();                    
		}

		// now loop the assets and set the metadata collection
		for (ExportAsset exportAsset : exportAssets) {
			Asset asset = exportAsset.getAsset();
			// The lookup uses the asset's own id from getAsset(), not the export asset's id used
			// to build the request.
			MetadataCollection mc = assetIdToMetadataCollectionMap.getAssociatedObjectForAssetId(asset.getAssetId());
			if(mc != null) {
				asset.setMetadata(mc);
			} else {
				// An asset with no entry in the result is only logged and keeps its existing
				// metadata, so a partial result does not fail the export.
				log.warn("No metadata returned for asset " +  asset.getAssetId());
			}
		}

		log.debug("<<loadMetadata()");
	}
}
