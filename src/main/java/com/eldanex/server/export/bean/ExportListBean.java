package com.eldanex.server.export.bean;

import com.eldanex.common.AssetContentType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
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

@Stateless
@Local(ExportListServiceLocal.class)	
@Remote(ExportListService.class)
@Resources(
		value={
				@Resource(type=DataSource.class,
					name="jdbc/teamsdb",
					lookup="java:jboss/jdbc/teamsdb")
				,@Resource(type=ConnectionFactory.class, 
						name="jms/eldanex/XAConnectionFactory", 
						lookup="java:jboss/jms/JmsXA")
			    ,@Resource(type=Destination.class,
						name="jms/eldanex/EventDest",
						lookup="java:global/jms/TEAMS/events")
			    }
	)
/** 
 * Session Bean implementation class ExportListBean
 */
public class ExportListBean extends TeamsSessionBean 
{
    private static final Log log = LogFactory.getLog(AssetContentBean.class);
    
    /** 
     * Save an Export List for a User.
     * @param list the export list to save
     * @param session
     * @return the id of the saved export list
     * @throws BaseTeamsException
     */
    public TeamsNumberIdentifier saveExportList(ExportList list, SecuritySession session) 
    throws BaseTeamsException
    {
        log.trace(">>>SaveExportList");       
        
        //Create a new Task and pass it on for execution
        SaveExportListTask task = new SaveExportListTask(list);
        
        TaskResult<TeamsIdentifier> teamsIdentifierTaskResult = super.executeTask(task, session);
        log.trace("<<<SaveExportList");
        return (TeamsNumberIdentifier)teamsIdentifierTaskResult.getResultObject();
    }
    
    /**
     * Retrieve export lists by their ids.
     * @param exportListIds 
     * @param lockFlag whether to lock the export lists
     * @param session
     * @return the export lists
     * @throws BaseTeamsException
     */
    public ExportList[] retrieveExportListById(TeamsNumberIdentifier[] exportListIds, 
            Boolean lockFlag, 
            SecuritySession session) 
        throws BaseTeamsException
    {
        log.trace(">>>RetrieveExportListById");
        
        //Create a new task and pass it for execution
        RetrieveExportListTask task = new RetrieveExportListTask(exportListIds, lockFlag);
        
        TaskResult<ExportList[]> teamsExportListTaskResult = super.executeTask(task, session);
        log.trace("<<<RetrieveExportListById");
        return teamsExportListTaskResult.getResultObject();
    
    }
    
    
    
    
    /**
     * Retrieve the export lists of a user.
     * @param userId
     * @param session
     * @return the export lists
     * @throws BaseTeamsException
     */
    public ExportList[] retrieveExportListByUser(UserIdentifier userId, SecuritySession session) 
        throws BaseTeamsException
    {
        log.trace(">>>RetrieveExportList");
        
        //Create a new task and pass it for execution
        RetrieveExportListTask task = new RetrieveExportListTask(userId);
        
        TaskResult<ExportList[]> teamsExportListTaskResult= super.executeTask(task, session);
        log.trace("<<<RetrieveExportList");
        return teamsExportListTaskResult.getResultObject();
    
    }
    
    
    /**
     * Lock an export list
     * @param exportListId
     * @param session
     * @throws BaseTeamsException
     */
    public void lockExportList(TeamsNumberIdentifier exportListId, 
            SecuritySession session) 
        throws BaseTeamsException
    {
        log.trace(">>>LockExportList");
        
        //Create a new task and pass it for execution
        LockExportListTask task = new LockExportListTask(exportListId);
        
        super.executeTask(task, session);
        log.trace("<<<LockExportList");
    }
    
    
    /**
     * Remove any lock an export list
     * @param exportListId
     * @param session
     * @throws BaseTeamsException
     */
    public void unlockExportList(TeamsNumberIdentifier exportListId, 
            SecuritySession session) 
        throws BaseTeamsException
    {
        log.trace(">>>UnlockExportList");
        
        //Create a new task and pass it for execution
        UnlockExportListTask task = new UnlockExportListTask(exportListId);
        
        super.executeTask(task, session);
        log.trace("<<<UnlockExportList");
    }
    
    /**
     * Delete an export list
     * @param exportListId
     * @param session
     * @throws BaseTeamsException
     */
    public void deleteExportList(TeamsNumberIdentifier exportListId, 
            SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>DeleteExportList");
        
        //Create a new task and pass it for execution
        DeleteExportListTask task = new DeleteExportListTask(exportListId);
        
        super.executeTask(task, session);
        log.trace("<<<DeleteExportList");
    }
    
    
    /**
     * Retrieves all asset content types
     * @param session
     * @throws BaseTeamsException
     */
    public Collection<AssetContentType> retrieveAllAssetContentTypes(SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>RetrieveAllAssetContentTypes");
        
        //Create a new task and pass it for execution
        RetrieveAllAssetContentTypesTask task = new RetrieveAllAssetContentTypesTask();
        
        TaskResult<Collection<AssetContentType>> assetContentTypeCollectionTaskResult= super.executeTask(task, session);
        log.trace("<<<RetrieveAllAssetContentTypes");
        return assetContentTypeCollectionTaskResult.getResultObject();
    
    }
}
