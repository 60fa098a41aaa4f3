/*
 * Consumes map messages from a JMS queue and, when the routing preference is on, asks a BPM
 * service to route the active step of the process instance named in each event. Event data
 * supplies ProcessInstanceId and ProcessName. Events without an instance id, or whose name is in a
 * comma-separated filter preference, are only logged. A routed event first logs in a server user,
 * then borrows a BPMService from a class-wide pool built lazily from stored BPM credentials and
 * that session, and returns it afterwards. Any failure is logged and marks the container
 * transaction for rollback.
 */
package com.eldanex.server.bpm.bean;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.NameValue;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.BPMLoginCredentials;
import com.eldanex.common.encryption.encryption.BPMLoginDataReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.event.Event;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.bpm.pool.ObjectPool;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.LoginServerUserTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bound to a queue destination, so each message goes to one bean instance; the resource references
 * add the shared database and the XA JMS connection factory to the bean's environment.
 */
@MessageDriven(
        activationConfig = {
                @ActivationConfigProperty(
                        propertyName = "destination",
                        propertyValue = "jms/eldanex/bpm-route-activestep"),
                @ActivationConfigProperty(
                        propertyName = "destinationType",
                        propertyValue = "javax.jms.Queue") })
@Resources({
        @Resource(
                type = DataSource.class,
                name = "jdbc/teamsdb",
                mappedName = "java:/jdbc/teamsdb"),
        @Resource(
                type = ConnectionFactory.class,
                name = "jms/eldanex/XAConnectionFactory",
                mappedName = "java:/JmsXA") })
public class BPMRouteActiveStepBean  implements MessageListener {

    private static final Log log = LogFactory.getLog(BPMRouteActiveStepBean.class);

    // Read once when the class loads; Boolean.valueOf gives true only for the text "true" in any
    // letter case, so a missing or other value leaves routing off until the class is loaded again.
    private static final Boolean ROUTE_WORKSTEP_ENABLED = Boolean.valueOf(Preferences.getPreference("BPM", "SERVER",
            "ROUTE_ACTIVE_STEPS_ENABLED"));

    // Fixed minimum handed to the pool, unlike the maximum and cleanup time, which come from BPM
    // SERVER preferences with defaults 10 and 60.
    private static final Integer PROCESS_SERVICE_PROXY_MIN_POOL_SIZE = 4;
    private static final Integer PROCESS_SERVICE_PROXY_MAX_POOL_SIZE = Preferences.getIntPreference("BPM", "SERVER",
            "PROCESS_SERVICE_PROXY_MAX_POOL_SIZE", 10);
    private static final Integer PROCESS_SERVICE_PROXY_CLEANUP_TIME = Preferences.getIntPreference("BPM", "SERVER",
            "PROCESS_SERVICE_PROXY_CLEANUP_TIME", 60);

    // Injected by the container; onMessage uses it to mark the transaction for rollback.
    @Resource
    private MessageDrivenContext _context;

    // Shared by every instance of this bean and created on the first routed event, so the size and
    // cleanup values read at class load apply for the life of the class.
    private static ObjectPool<BPMService> pool;
    // Overwritten with a fresh server-user session for each routed event; the pool's createObject
    // reads this field of the instance that built the pool.
    private SecuritySession _internalSecuritySession=null; 


    protected MessageDrivenContext getMessageDrivenContext()
    {
        return _context;
    }


    @Override
    public void onMessage(Message message)
    {
        MapMessage mapMessage = (MapMessage) message;
        try
        {
            // A message that is not a MapMessage fails the cast above and, like any other error in
            // this block, ends in the catch below.
            Event event = EventUtils.buildEvent((MapMessage)message);
            processEvent(event);
        }
        catch(Throwable t)
        {
            // Catching Throwable keeps every failure, including errors from the BPM call, inside
            // the listener; setRollbackOnly then rolls back the container transaction in which the
            // message was received.
            log.error("Task execution failed: "+t ,t);
            _context.setRollbackOnly();
        }
    }



    private void processEvent(Event event) throws BaseTeamsException
    {
        String processInstanceId=null;
        String processName = null;
        // When the flag is false the event data is never read, so only the disabled notice is
        // logged.
        if(ROUTE_WORKSTEP_ENABLED)
        {
            NameValue[] nameValues = event.getData();
            String eventId = event.getEventId().asString();
            if (nameValues != null)
            {
                // Only the ProcessInstanceId and ProcessName entries are used; if either name
                // repeats, the last value wins. A null name throws here and ends in the rollback
                // path of onMessage.
                for (NameValue nameValue : nameValues)
                {
                    if (nameValue.getName().equals("ProcessInstanceId"))
                    {
                        processInstanceId = nameValue.getValue();
                    }
                    else if (nameValue.getName().equals("ProcessName"))
                    {
                        processName = nameValue.getValue();
                    }
                }
            }

            
            // Re-read from preferences on every event, unlike the enabled flag, so filter changes
            // apply without reloading the class.
            List processRouteFilterList = getProcessRouteFilterList();
            //if the process name is not in the list of filtered process names, then process further else just log the info
            if (StringUtils.isEmpty(processInstanceId)==false
                    &&(processName==null
                        ||(processName!=null && (processRouteFilterList == null || !processRouteFilterList.contains(processName))))
                )
            {
                // Reached when the instance id is non-empty and either no ProcessName was sent, no
                // filter list is set, or the name is not in it. Example: with filter "A,B",
                // ProcessName "B" is logged and skipped, while "C" or a missing name is routed.
                // Names match exactly as split, so "A, B" yields " B", which does not match "B".
                TaskRequest _taskRequest = new TaskRequest();
                // Logs in the server user for this event and stores the session so pool objects
                // created later can use it.
                _internalSecuritySession = (SecuritySession) (new LoginServerUserTask().execute(_taskRequest, null)).getResultObject();    
                
                if(pool==null)
                {
                    pool = new ObjectPool<BPMService>(PROCESS_SERVICE_PROXY_MIN_POOL_SIZE, PROCESS_SERVICE_PROXY_MAX_POOL_SIZE,
                            PROCESS_SERVICE_PROXY_CLEANUP_TIME)
                            {
                        @Override
                        protected BPMService createObject() throws BaseTeamsException
                        {
                            try
                            {
                                // Builds a BPMService from the stored credentials, joining login
                                // and domain as login@domain; login svc with domain corp gives
                                // svc@corp.
                                BPMLoginCredentials bpmCredentials = BPMLoginDataReader.getBPMLoginData();
                                String loginDomainName = bpmCredentials.getLoginName() + "@" + bpmCredentials.getDomain();
                                return BPMServiceFactoryImpl.getInstance().getBPMService(
                                        loginDomainName, 
                                        _internalSecuritySession);
                            }
                            catch (EncryptionException encEx)
                            {
                                // Both credential failures become BaseTeamsException, the checked
                                // type createObject declares, with the original kept as cause.
                                throw new BaseTeamsException("Error decrypting the BPM Details", encEx.getMessage(), encEx);
                            }
                            catch (IOException ioEx)
                            {
                                throw new BaseTeamsException("Error reading the BPM Details", ioEx.getMessage(), ioEx);
                            }
                        }
                            };
                }

                log.debug("Routing an active workitem in the process instance:"+processInstanceId);
                // The proxy is returned to the pool even when routeActiveStep throws.
                BPMService service = pool.borrowObject();
                try
                {
                    service.routeActiveStep(new ProcessInstanceId(processInstanceId));
                }
                finally
                {
                    pool.returnObject(service);
                }
            }
            else if(StringUtils.isEmpty(processInstanceId))
            {
                // Events with a null or empty instance id are dropped with a warning naming the
                // event id; they are not rolled back.
                log.warn("BPM Route Step event with id:"+eventId+ " will not be processed as process instance id is not available for routing the active process.");

            }
            else
            {
                log.info(processName+" process with process instance id "+processInstanceId+" will not be routed as the corresponding process class is in the filtered list of processes for routing");
            }
        }
        else
        {
            log.info("Process with process instance id "+processInstanceId+" will not be routed as routing of active work step is disabled");
        }
    }

    // Splits the ROUTE_PROCESS_FILTER_LIST preference on commas without trimming. Returns null
    // when the preference is unset, which processEvent treats as no filter. The list from
    // Arrays.asList is fixed-size.
    private static List<String> getProcessRouteFilterList(){
        List<String> procesFilterList = null;
        String processFilterString = Preferences.getPreference("BPM", "SERVER", "ROUTE_PROCESS_FILTER_LIST");
        if(processFilterString!= null){
            String processNames[] = processFilterString.split(",");
            if(processNames.length>0){
                procesFilterList = Arrays.asList(processNames);
            }
        }
        return procesFilterList;
    }
    
    
    
}
