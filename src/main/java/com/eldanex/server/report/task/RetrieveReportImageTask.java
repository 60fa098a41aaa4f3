/*
 * Wraps a report-image lookup as a task: the constructor stores three path parts,
 * validateRequestAndParameters rejects any that is null, and executeTask asks ReportUtil.getImage
 * for a stream over that image and returns it as the task result. The parts match the relative
 * image URL that ReportUtil.execute writes into rendered HTML: the report folder name, the render
 * folder name and the image file name.
 */
package com.eldanex.server.report.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.report.util.ReportUtil;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveReportImageTask extends TeamsTask<InputStream> {

	private static final Log log = LogFactory.getLog(RetrieveReportTask.class);
	
	String pguid ="";
	String guid = "";
	String imgSrc = "";
	
	/**
	 * The empty-string defaults are always overwritten, so a null argument stays null and is
	 * caught by validation.
	 */
	public RetrieveReportImageTask(String pguid, String guid, String imgSrc) {
		super();
		this.pguid = pguid;
		this.guid =  guid;
		this.imgSrc = imgSrc;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		super.assertParameterNotNull("pguid", pguid);
		super.assertParameterNotNull("guid", guid);
		super.assertParameterNotNull("imgSrc", imgSrc);
	}

	@Override
	protected TaskResult<InputStream> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		TaskResult<InputStream> taskResult = null;
		
		try {
			
			// Only pguid is URL-decoded by getImage; guid and imgSrc are joined into the path as
			// given.
			InputStream iStream = new ReportUtil().getImage(pguid, guid, imgSrc, session);
			
			taskResult = new TaskResult<InputStream>();
			taskResult.setResultObject(iStream);

			
			return taskResult;
		}catch (BaseTeamsException bte) {
			throw bte;
	    } 
	}
}
