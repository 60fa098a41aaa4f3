/*
 * Receives JMS map messages from the scheduled-jobs queue and deserializes their "job_data" bytes
 * into a map. From that map's "job_action_class" entry it resolves a scheduler action class, then
 * runs a new instance of it under a local session for a configured user. The class is validated
 * before any session is created. The finally block logs the session out, then closes the
 * TaskRequest storage context, then clears session log data. Any Throwable from the main steps is
 * caught and logged instead of being rethrown.
 */
package com.weldero.mediamanager.server.scheduler.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.mediamanager.server.scheduler.action.BaseSchedulerAction;

import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@MessageDriven(activationConfig =
                        { @ActivationConfigProperty(propertyName="destination",propertyValue="java:global/jms/opentext/scheduled-jobs"),
                          @ActivationConfigProperty(propertyName="destinationType",propertyValue="javax.jms.Queue")
                        })

@Resources(value=
                        { @Resource(type=DataSource.class, name="jdbc/teamsdb", lookup="java:jboss/jdbc/teamsdb"),
                          @Resource(type=ConnectionFactory.class, name="jms/eldanex/ConnectionFactory", lookup="java:jboss/jms/ConnectionFactory")
                        })

public class ProcessScheduledJobBean implements  MessageListener{
    
    private static final Log log = LogFactory.getLog(ProcessScheduledJobBean.class);        
    
    // The container injects this context and getMessageDrivenContext exposes it.
    @Resource
    private MessageDrivenContext _context;
    
    protected MessageDrivenContext getMessageDrivenContext() {
           return _context;
    }
    
    @Override
    public void onMessage(Message message){
        
        log.debug(">>MoveAssetsContentsBean");
        
        Map<String, Object> jobData = null;
        TaskRequest taskRequest = null;
        SecuritySession session = null;
        
        try {
            // Any message that is not a MapMessage throws ClassCastException here, which the catch
            // below logs.
            MapMessage mapMessage = (MapMessage) message;
            
            // The "job_data" bytes must deserialize to a Map, because the next line reads an entry
            // from it.
            jobData = (Map<String, Object>) ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("job_data"));
            Object actionClass = jobData.get("job_action_class");
            
            Class scheduleActionClass = null;
            
            // The entry may hold a class name or a Class object; any other type, or a name that
            // does not resolve, leaves no usable class.
            if(actionClass != null) {
                if(actionClass instanceof String) {
                    scheduleActionClass = Class.forName((String)actionClass);
                }
                else if(actionClass instanceof Class) {
                    scheduleActionClass = (Class)actionClass;
                }
            }
            
            // This check makes the cast before newInstance succeed; a class such as
            // java.lang.String resolves but is rejected here.
            if(scheduleActionClass == null || !BaseSchedulerAction.class.isAssignableFrom(scheduleActionClass)) {
                log.error("Scheduler action class is set to:"+actionClass);
                throw new BaseTeamsException("message.error.scheduler.incomplete-job-definition", "Scheduler action is either not defined or invalid");
            }
            
            taskRequest = new TaskRequest();            
            // Falls back to "tsuper" when the SCHEDULER/CONFIG setting is not present.
            String user = SystemSettingTaskHelper.getStringSystemSetting("SCHEDULER", 
                                                                              "CONFIG",
                                                                              "SCHEDULE_EXECUTE_USER", "tsuper");
            
            log.debug("Scheduled job will be executed as user:"+user);
            // taskRequest is assigned before the session is created, so the finally block can log
            // out with it.
            session = createInternalUserSession(user, taskRequest);
            
            // Set only once a session exists and cleared in the finally block under the same flag.
            if ( LogUtils.IS_SESSION_LOGGING_ENABLED ) {
                LogUtils.setSessionLogData(session, "ASYNC-SERVER");                
            }
            
            log.trace("Invoking the scheduler action for the scheduled job");
            // A fresh action is built for each message, which requires a no-argument constructor
            // the caller can reach.
            BaseSchedulerAction action = (BaseSchedulerAction)scheduleActionClass.newInstance();
            action.executeSchedule(jobData, session);           
        }
        catch(Throwable bte) {
            log.error("Unable to execute the scheduled job:",bte);
        }
        finally {
        	// Logout runs only if a session was created; a logout failure is logged so the storage
        	// context is still closed.
        	if(session != null) {
	        	try {
					(new LogoutTask(false, true)).execute(taskRequest, session);
				} catch (BaseTeamsException e) {
					log.error("Unable to logout user session:"+session.getId());
				}
        	}
        	
	    	 // Closed after the logout because the logout task uses this same taskRequest.
	    	 if(taskRequest != null && taskRequest.getStorageContext() != null) {
	              try {
	                  taskRequest.getStorageContext().close();
	              } 
	              catch(BaseTeamsException bte) {
	                  log.warn("An error occurred while closing connections");
	                  LogUtils.logException(bte, null, false);                    
	              }                    
	          }
	    	 
	    	 if ( LogUtils.IS_SESSION_LOGGING_ENABLED ) {
	    	     LogUtils.clearSessionLogData("ASYNC-SERVER");
	    	 }
        }
        
        log.debug("<<MoveAssetsContentsBean");
    }
    
    // CreateLocalSessionTask is run with a null session because no session exists yet at this
    // point.
    private SecuritySession createInternalUserSession(String user, TaskRequest taskRequest) throws BaseTeamsException {
                
        log.debug("Creating an internal user session for the user:"+user);
        SecuritySession session = (new CreateLocalSessionTask(user)).execute(taskRequest, null).getResultObject();
        return session;
    }
}
