/*
 * Exposes export-list operations as a clustered stateless EJB with local and remote views. Each
 * public method wraps one task object built from its arguments and runs it through the inherited
 * executeTask with the caller's SecuritySession. Where a value is returned, the method casts the
 * TaskResult's result object to its declared return type. No state is kept between calls, and
 * trace messages bracket each method when trace logging is on.
 */
package com.eldanex.server.export.bean;

import com.eldanex.common.AssetContentType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.ExportList;
import com.eldanex.export.interfaces.ExportListService;
import com.eldanex.export.interfaces.ExportListServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.bean.AssetContentBean;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.task.DeleteExportListTask;
import com.eldanex.server.export.task.LockExportListTask;
import com.eldanex.server.export.task.RetrieveAllAssetContentTypesTask;
import com.eldanex.server.export.task.RetrieveExportListTask;
import com.eldanex.server.export.task.SaveExportListTask;
import com.eldanex.server.export.task.UnlockExportListTask;
import com.eldanex.user.UserIdentifier;

import java.util.Collection;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * @see ExportListService 
 */
@Stateless
@Local(ExportListServiceLocal.class)
@Remote(ExportListService.class)
@Resources ({
        // Declares three environment resources mapped to container JNDI names, so code running in
        // this bean's context can look up the data source, the JMS connection factory and the
        // event destination under the jdbc/ and jms/ names listed.
        @Resource(type=DataSource.class,
                  name="jdbc/teamsdb",
                  mappedName="java:/jdbc/teamsdb"),
        @Resource(type=ConnectionFactory.class,
                name="jms/eldanex/XAConnectionFactory",
                mappedName="java:/JmsXA"),
        @Resource(type=Destination.class,
                name="jms/eldanex/EventDest",
                mappedName="TEAMS/events")
})
@Clustered
public class ExportListBean extends TeamsSessionBean {

	private static final Log log = LogFactory.getLog(AssetContentBean.class);
	
    // Returns the identifier held as the task's result object; the cast relies on
    // SaveExportListTask storing a TeamsNumberIdentifier there. Any BaseTeamsException from the
    // task propagates to the caller, and the closing trace line is then not written.
    public TeamsNumberIdentifier saveExportList(ExportList exportList,
            SecuritySession session) throws BaseTeamsException {
		
		if (log.isTraceEnabled())
			log.trace(">>>SaveExportList");
		
		TaskResult result = null;	
			
		SaveExportListTask saveExportTask = new SaveExportListTask(exportList);
		
		result = super.executeTask(saveExportTask, session);
		
		if (log.isTraceEnabled())
			log.trace("<<<SaveExportList");
		
		return (TeamsNumberIdentifier) result.getResultObject();
	}
	
    // Loads the export lists for the given identifiers. forUpdate is passed through unchanged to
    // the task, which decides what it means. The array contents and order come from
    // RetrieveExportListTask, since the result object is only cast to ExportList[].
    public ExportList[] retrieveExportListById(TeamsNumberIdentifier[] exportListIds,
            Boolean forUpdate, SecuritySession session) throws BaseTeamsException {
		if (log.isTraceEnabled())
			log.trace(">>>RetrieveExportListById");

        RetrieveExportListTask getExportListTask = 
                new RetrieveExportListTask(exportListIds, forUpdate);
        TaskResult result = super.executeTask(getExportListTask, session);
		
		if (log.isTraceEnabled())
			log.trace("<<<RetrieveExportListById");
		
		return (ExportList[]) result.getResultObject();
	}
	
    // Uses the user-id constructor of the same RetrieveExportListTask, so lookups by id and by
    // user share one task class and return the same array type.
    public ExportList[] retrieveExportListByUser(UserIdentifier userId,
            SecuritySession session) throws BaseTeamsException {
		if (log.isTraceEnabled())
			log.trace(">>>RetrieveExportList");
		
		RetrieveExportListTask retrieveExportTask = new RetrieveExportListTask(userId);
		
		TaskResult result = super.executeTask(retrieveExportTask, session);
				
		if (log.isTraceEnabled())
			log.trace("<<<RetrieveExportList");
		
		return (ExportList[]) result.getResultObject();
	}
	
	// Lock and unlock return nothing: the task result is discarded, and only a thrown
	// BaseTeamsException tells the caller that the operation failed.
	public void lockExportList(TeamsNumberIdentifier exportListId, SecuritySession session)
	throws BaseTeamsException {
		if (log.isTraceEnabled())
			log.trace(">>>LockExportList");
		
		LockExportListTask lockExportTask = new LockExportListTask(exportListId);
		
		super.executeTask(lockExportTask, session);
		
		if (log.isTraceEnabled())
			log.trace("<<<LockExportList");
	}

	public void unlockExportList(TeamsNumberIdentifier exportListId, SecuritySession session)
	throws BaseTeamsException {
		if (log.isTraceEnabled())
			log.trace(">>>UnlockExportList");
		
		UnlockExportListTask unlockExportTask = new UnlockExportListTask(exportListId);
		
		super.executeTask(unlockExportTask, session);
		
		if (log.isTraceEnabled())
			log.trace("<<<UnlockExportList");
	}
    
    public void deleteExportList(TeamsNumberIdentifier exportListId,
            SecuritySession session) throws BaseTeamsException {
        if (log.isTraceEnabled())
            log.trace(">>>DeleteExportList");
        
        // The task result is ignored, so a caller learns of a failed delete only through the
        // exception propagated from executeTask.
        DeleteExportListTask deleteExportListTask = new DeleteExportListTask(exportListId);
        super.executeTask(deleteExportListTask, session);
                
        if (log.isTraceEnabled())
            log.trace("<<<DeleteExportList");
    }
	
	// Takes no filter argument; the whole collection comes from RetrieveAllAssetContentTypesTask
	// and is returned as the task left it.
	public Collection<AssetContentType> retrieveAllAssetContentTypes(SecuritySession session)
	throws BaseTeamsException {
		if(log.isTraceEnabled())
			log.trace(">>>RetrieveAllAssetContentTypes");
				
		RetrieveAllAssetContentTypesTask task = new RetrieveAllAssetContentTypesTask();
		TaskResult result = super.executeTask(task, session);
		
		if(log.isTraceEnabled())
			log.trace("<<<RetrieveAllAssetContentTypes");
		
		// The cast to Collection<AssetContentType> is unchecked, so a result object with another
		// element type would only fail when callers read its elements.
		return (Collection<AssetContentType>) result.getResultObject();
	}
}
