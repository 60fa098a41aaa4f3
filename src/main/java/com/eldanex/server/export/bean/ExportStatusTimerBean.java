/*
 * Polls the status of asynchronously retrieved export content on an EJB interval timer and resumes
 * the export once the content is ready. monitorExportContent packs the request, job data, list and
 * login name into an ExportTimerData and starts the timer. Each ejbTimeout opens a local session
 * for that login and checks the content status. Assets whose content failed are dropped through
 * handleFailedContent and getAssetsWithContent. When all content is done, the timer is cancelled
 * and asset-level transformations run. A BaseTeamsException cancels the timer and sends a
 * job-failed event; each tick ends by logging out and closing its storage context.
 */
package com.eldanex.server.export.bean;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.ContentResult;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.interfaces.ExportStatusTimerService;
import com.eldanex.export.interfaces.ExportStatusTimerServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationServiceLocal;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.CheckAsyncContentStatusTask;
import com.eldanex.server.export.ExportTimerData;
import com.eldanex.server.export.task.RunAssetLevelTransformationsTask;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Timer bean used to monitor asynchronous export status and restart when processing is complete
 */
@Stateless
// bind it to the local/remote interface
@Local(ExportStatusTimerServiceLocal.class)
@Remote(ExportStatusTimerService.class)
@Resources(
{
		@Resource(type=DataSource.class, name="jdbc/teamsdb", lookup="java:jboss/jdbc/teamsdb"),
		@Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory",lookup="java:jboss/jms/JmsXA"),
		@Resource(type=Destination.class, name="jms/eldanex/EventDest",lookup="java:global/jms/TEAMS/events")
})

public class ExportStatusTimerBean extends TeamsSessionBean implements TimedObject
{
	/**
	 * logger
	 */
	private static final Log log = LogFactory.getLog(ExportStatusTimerBean.class);


	/**
	 * timer timeout callback method
	 */
	public void ejbTimeout(Timer timer) 
	{
		log.debug(">>ejbTimeout()");
		
		TaskRequest taskRequest = new TaskRequest();
		
		// The info object is the ExportTimerData built in monitorExportContent.
		ExportTimerData timerData = (ExportTimerData) timer.getInfo();
		SecuritySession internalSession = null;
		// Set once the success path has cancelled the timer, so the catch block does not cancel it
		// a second time. Cancelling an already cancelled timer throws NoSuchObjectLocalException.
		boolean timerCancelled = false;
		
        AuthenticationServiceLocal authenticationServiceLocal = null;
		Context ctx = null;
		
		try
		{
			ExportJobData jobData = timerData.getExportJobData();
			
			ctx = new InitialContext();
            authenticationServiceLocal = (AuthenticationServiceLocal) ctx.lookup("java:module/AuthenticationBean!com.eldanex.security.session.interfaces.AuthenticationServiceLocal");
            internalSession = authenticationServiceLocal.createLocalSession(timerData.getLoginName());
			
			// The check covers every ContentResult still in the job's retrieved-content list.
			CheckAsyncContentStatusTask statusTask = new CheckAsyncContentStatusTask(jobData.getRetrievedContent());
			TaskResult taskResult = statusTask.execute(taskRequest, internalSession);			
			
			// An unsuccessful result means some content failed. Those assets are pruned and the
			// job carries on with the rest, unless no assets are left.
			if (!taskResult.isResultSuccessful())
			{
				log.warn("One or more content objects failed while checking status");
				handleFailedContent(jobData, taskResult.getResultDetails(), internalSession);

				// this should only occur if all assets fails to render
				if (jobData.getExportAssetList().isEmpty())
				{
					throw new BaseTeamsException("message.error.export.no-assets-could-be-exported", "No assets in the export list could be exported");
				}
			}
						
			// The result object is a Boolean done flag. While it is false the timer stays active
			// and the check repeats on the next interval.
			boolean isDone = ((Boolean) taskResult.getResultObject()).booleanValue();
			
			if (!isDone)
			{				
				if (log.isDebugEnabled())
				{
					log.debug("Content is not complete for export job " + timerData.getExportJobData().getJobId());
				}	
			}
			else
			{
				if (log.isInfoEnabled())
				{
					log.info("Content is ready for export job " + timerData.getExportJobData().getJobId() + " - resuming export");
				}
				
				// cancel this timer because the job will be restarted with assets that have content
				timer.cancel();
				timerCancelled = true;
				
				//Applies asset level transformers once the export check is done.
				RunAssetLevelTransformationsTask runAssetLevelTransformationsTask = new RunAssetLevelTransformationsTask(timerData.getExportJobData(), timerData.getExportList(),timerData.getExportRequest());				
				runAssetLevelTransformationsTask.execute(taskRequest, internalSession);

			}
		}
		catch (BaseTeamsException e)
		{
			if(!timerCancelled)
			{
				// cancel the timer
				timer.cancel();
			}
			
			LogUtils.logException(e, "Unable to complete status check", true);
			
			try
			{
				// internalSession may be null here if session creation itself threw.
				ExportEventUtil.sendExportJobFailedEvent(timerData.getExportRequest(), timerData.getExportList(), timerData.getExportJobData(), e, internalSession);
			}
			catch (BaseTeamsException bte)
			{
				LogUtils.logException(bte, "Unable to send export job failed event", true);
			}
		}
		catch(NamingException e) 
		{
			// A failed JNDI lookup does not cancel the timer, so the check runs again on the next
			// interval.
			e.printStackTrace();
		}
		finally
		{						
			// The session exists only for this tick and is logged out on every path that created
			// it.
			if (internalSession != null)
			{
				try
				{
					LogoutTask logoutTask = new LogoutTask(true, internalSession.getUserId().toString(), null, Integer.valueOf(internalSession.getId()), false);
					logoutTask.execute(taskRequest, internalSession);
				}
				catch (BaseTeamsException e)
				{
					log.warn("An error occurred while logging out");
					LogUtils.logException(e, null, false);
				}
			}
			try
			{
				taskRequest.getStorageContext().close();
			}
			catch (BaseTeamsException e)
			{
				log.warn("An error occurred while closing connections");
				LogUtils.logException(e, null, false);
			}
		}
		log.debug("<<ejbTimeout()");
	}

	
	/**
	 * Sends failed events for the assets whose content failed and removes them from the export.
	 */
	@SuppressWarnings("unchecked")
	private void handleFailedContent(ExportJobData exportJobData, BulkProcessingResult resultDetails, SecuritySession internalSession)
	{
		log.trace(">>handleFailedContent()");
		
		// Maps each failed ContentResult to its exception. A null exception is allowed and is
		// reported as "Unknown error".
		Map<ContentResult, BaseTeamsException> failedContentMap = resultDetails.getFailedObjectToExceptionMap();
		// These lists belong to the job data and are changed in place, so removals are visible to
		// the caller and to later status checks.
		List<ExportAsset> exportAssetList = exportJobData.getExportAssetList();
		List<ContentResult> retrievedContentList = exportJobData.getRetrievedContent();
		
		BaseTeamsException bte;
		String msg;
		boolean debug = log.isDebugEnabled();
		// The loop iterates the map, not the lists it removes from, so the removals below do not
		// disturb the iteration.
		for (Map.Entry<ContentResult, BaseTeamsException> entry : failedContentMap.entrySet())
		{
			ContentResult cr = entry.getKey();			
			bte = entry.getValue();
			if (bte == null)
			{
				log.warn("No exception set for content " + cr.getContentId());
				msg = "Unknown error";
			}
			else
			{
				msg = bte.getMessage();
			}
			if (debug)
			{
				log.debug("Processing content " + cr.getContentId() + " with error " + (bte != null ? bte.getDebugMessage() : "null"));
			}
			
			// find all of the assets that this content is associated with
			// and send an event that they failed
			List<ExportAsset> assetList = getAssetsWithContent(exportAssetList, cr.getContentId());
			
			for (ExportAsset ea : assetList)
			{
				// send an event for each of the failed assets
				try
				{
					ExportEventUtil.sendAssetFailedStatusEvent(exportJobData.getJobId(), ea.getAssetId(), ea.getAsset().getName(), msg, internalSession);
				}
				catch (BaseTeamsException e)
				{
					LogUtils.logException(e, "Unable to send failed event", false);
				}
				if (log.isDebugEnabled())
				{
					LogUtils.logException(bte);
				}
				// Each such asset is recorded as failed in the export result as well as being
				// reported by event.
				exportJobData.getExportResult().addFailedAsset(ea.getAssetId(), null);
			}
			
			// remove all assets with failed content from export
			exportAssetList.removeAll(assetList);
			// remove the content from export
			retrievedContentList.remove(cr);
		}
		
		log.trace("<<handleFailedContent()");
	}

	/**
	 * Finds the assets whose master or supporting content has the given id.
	 */
	private List<ExportAsset> getAssetsWithContent(List<ExportAsset> exportAssetList, TeamsIdentifier contentId)
	{
		boolean foundAsset;
		boolean debug = log.isDebugEnabled();
		
		if (debug)
		{
			log.debug("Finding assets for content object " + contentId);
		}
		
		List<ExportAsset> assetList = new ArrayList<ExportAsset>(1);
		
		AssetContentInfo info;
		for (ExportAsset ea : exportAssetList)
		{
			info = ea.getAsset().getAssetContentInfo();
			// Assets without content info cannot match and are skipped.
			if (info == null)
			{
				continue;
			}
			foundAsset = false;
			// check master content
			if (info.getMasterContent() != null)
			{
				// The master content is checked first. The supporting list is scanned only when
				// the master does not match, and the scan stops at the first hit, so each asset is
				// added at most once. For example, an asset with master 7 and supporting 9,
				// checked for 9, misses the master, finds 9 in the list and is added.
				foundAsset = contentId.equalsId(info.getMasterContent().getId());
			}
			if (!foundAsset && info.getSupportingContentList() != null)
			{
				for (ContentInfo sub : info.getSupportingContentList())
				{
					if (contentId.equalsId(sub.getId()))
					{
						foundAsset = true;
						break;
					}
				}
			}
			if (foundAsset)
			{
				if (debug)
				{
					log.debug("Found asset " + ea.getAsset().getAssetId());
				}
				assetList.add(ea);
			}
			
		}
		// Empty when no asset references the content.
		return assetList;
	}

	/**
	 * Starts a timer that periodically checks the status of the export content.
	 */
	public void monitorExportContent(ExportRequest exportRequest, ExportJobData exportJobData, ExportList exportList, String loginName)
	{
		log.trace(">>monitorExportContent()");
		
		ExportTimerData timerData = new ExportTimerData(exportJobData, exportRequest, exportList, loginName);
		// monitor interval is every 60 seconds by default (configurable system setting)
		long interval = SystemSettingTaskHelper.getIntSystemSetting("EXPORT", "SERVER", "ASYNC_CONTENT_CHECK_INTERVAL", 60) * 1000;
		
		if (log.isDebugEnabled())
		{
			log.debug("Monitoring content with interval " + interval + " ms.");
		}
		
		// An initial duration of 0 runs the first check right away, then one every interval;
		// timerData comes back through timer.getInfo() in ejbTimeout.
		super.getSessionContext().getTimerService().createTimer(0L, interval, timerData);

		log.trace("<<monitorExportContent()");
	}

}
