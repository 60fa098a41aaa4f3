/*
 * Exposes notification, notification-message, token and template lookups and message edits as a
 * stateless EJB reachable through local and remote interfaces. Every public method follows one
 * path: it wraps its arguments in a dedicated task object, hands that task and the caller's
 * SecuritySession to executeTask inherited from TeamsSessionBean, and returns the TaskResult's
 * result object, or nothing for the write methods. The bean keeps no per-call state, so calls need
 * no particular order. Debug logs mark entry and exit, and a BaseTeamsException from executeTask
 * propagates before the exit line is logged.
 */
package com.eldanex.server.notifications.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.EditNotificationInfo;
import com.eldanex.notifications.OtmmNotification;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.notifications.OtmmNotificationTemplate;
import com.eldanex.notifications.OtmmNotificationToken;
import com.eldanex.notifications.interfaces.OtmmNotificationService;
import com.eldanex.notifications.interfaces.OtmmNotificationServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.notifications.task.AddNotificationMessagesTask;
import com.eldanex.server.notifications.task.DeleteCustomNotificationMessageTask;
import com.eldanex.server.notifications.task.RetrieveAllOtmmNotificationMessagesTask;
import com.eldanex.server.notifications.task.RetrieveAllOtmmNotificationsTask;
import com.eldanex.server.notifications.task.RetrieveNotificationByIdTask;
import com.eldanex.server.notifications.task.RetrieveNotificationMessageByEventIdTypeAndLocaleTask;
import com.eldanex.server.notifications.task.RetrieveNotificationMessageTask;
import com.eldanex.server.notifications.task.RetrieveNotificationTemplateByIdTask;
import com.eldanex.server.notifications.task.RetrieveNotificationTemplateByNameTask;
import com.eldanex.server.notifications.task.RetrieveTokensByNotificationIdTask;
import com.eldanex.server.notifications.task.UpdateNotificationMessagesTask;

import java.util.List;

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

/**
 * The Class OtmmNotificationBean.
 */
@Stateless
@Local(OtmmNotificationServiceLocal.class)
@Remote(OtmmNotificationService.class)
@Resources({
    // Binds the database, the XA JMS connection factory and the event destination under
    // component-local names mapped to server-global JNDI names, so lookups made for this bean can
    // use the local name without knowing the server binding.
    @Resource(type=DataSource.class, name="jdbc/teamsdb", lookup="java:jboss/jdbc/teamsdb"),
    @Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", lookup="java:jboss/jms/JmsXA"),     
    @Resource(type=Destination.class, name="jms/eldanex/EventDest", lookup="java:global/jms/TEAMS/events")
})
public class OtmmNotificationBean 
    extends TeamsSessionBean
{
    // One static logger is shared by all pooled instances, and every call on it here is
    // debug-level entry and exit tracing.
    private static final Log log = LogFactory.getLog(OtmmNotificationBean.class);
    
/**
      * Retrieves all OTMM notifications.
      */
    public List<OtmmNotification> retrieveAllOtmmNotifications(SecuritySession session) throws BaseTeamsException {
        log.debug(">>>retrieveAllOtmmNotifications");
    
        // A new task instance is built on each call, so no task state carries over between
        // requests served by the same pooled bean.
        RetrieveAllOtmmNotificationsTask retrieveAllOtmmNotificationsTask = new RetrieveAllOtmmNotificationsTask();
    
        // The task runs under the caller's session, and the typed TaskResult's object is returned
        // unchanged, so a null or empty list produced by the task reaches the caller as is.
        TaskResult<List<OtmmNotification>> result = super.executeTask(retrieveAllOtmmNotificationsTask, session);
    
        List<OtmmNotification> otmmNotifications = result.getResultObject();    
    
        log.debug("<<<retrieveAllOtmmNotifications");
            
        return otmmNotifications;
    }      

/**
      * Retrieves all OTMM notification messages.
      */
    public List<OtmmNotificationMessage> retrieveAllOtmmNotificationMessages(SecuritySession session) throws BaseTeamsException {
        log.debug(">>>retrieveAllOtmmNotificationMessages");
    
        RetrieveAllOtmmNotificationMessagesTask retrieveAllOtmmNotificationMessagesTask = new RetrieveAllOtmmNotificationMessagesTask();
    
        TaskResult<List<OtmmNotificationMessage>> result = super.executeTask(retrieveAllOtmmNotificationMessagesTask, session);
    
        List<OtmmNotificationMessage> otmmNotificationMessages = result.getResultObject();    
    
        log.debug("<<<retrieveAllOtmmNotificationMessages");
            
        return otmmNotificationMessages;
    }      

    // Returns an EditNotificationInfo rather than a bare OtmmNotification; what comes back for an
    // unknown id is decided entirely by the task, since this method adds no check.
    public EditNotificationInfo retrieveNotificationInfoById(TeamsIdentifier id, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>retrieveNotificationInfoById");
    
        RetrieveNotificationByIdTask retrieveNotificationByIdTask = new RetrieveNotificationByIdTask(id);
    
        TaskResult<EditNotificationInfo> result = super.executeTask(retrieveNotificationByIdTask, session);
    
        EditNotificationInfo editNotificationInfo = result.getResultObject();    
    
        log.debug("<<<retrieveNotificationInfoById");
            
        return editNotificationInfo;
    }

    // Selects one message by notification id, type and locale string; the locale is passed through
    // to the task without any validation here.
    public OtmmNotificationMessage retrieveNotificationMessage(TeamsIdentifier notificationId, TeamsIdentifier type, String locale, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>retrieveNotificationMessage");
    
        RetrieveNotificationMessageTask retrieveNotificationMessage = new RetrieveNotificationMessageTask(notificationId, type, locale);
    
        TaskResult<OtmmNotificationMessage> result = super.executeTask(retrieveNotificationMessage, session);
    
        OtmmNotificationMessage otmmNotificationMessage = result.getResultObject();    
    
        log.debug("<<<retrieveNotificationMessage");
            
        return otmmNotificationMessage;
    }
    
    // Writes the whole list in one task call; the TaskResult is discarded, so the caller learns of
    // a failure only if executeTask throws.
    public void updateNotificationMessages(List<OtmmNotificationMessage> otmmNotificationMessages, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>updateNotificationMessages");
    
        UpdateNotificationMessagesTask updateNotificationMessageTask = new UpdateNotificationMessagesTask(otmmNotificationMessages);
    
        super.executeTask(updateNotificationMessageTask, session);
    
        log.debug("<<<updateNotificationMessages");
    }
    
    // Same shape as updateNotificationMessages but with the add task; the list is handed to the
    // task constructor as given, with no copying in this method.
    public void addNotificationMessages(List<OtmmNotificationMessage> otmmNotificationMessages, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>addNotificationMessages");
    
        AddNotificationMessagesTask addNotificationMessageTask = new AddNotificationMessagesTask(otmmNotificationMessages);
    
        super.executeTask(addNotificationMessageTask, session);
    
        log.debug("<<<addNotificationMessages");
    }

    // Looks up by event id rather than notification id, and takes locale before type, the reverse
    // of retrieveNotificationMessage; the task receives them in this method's own order.
    public OtmmNotificationMessage retrieveNotificationMessageByEventIdTypeAndLocale(TeamsIdentifier eventId, String locale, TeamsIdentifier type, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>retrieveNotificationMessageByEventIdTypeAndLocale");
    
        RetrieveNotificationMessageByEventIdTypeAndLocaleTask retrieveNotificationMessageByEventIdTypeAndLocaleTask = new RetrieveNotificationMessageByEventIdTypeAndLocaleTask(eventId, locale, type);
    
        TaskResult<OtmmNotificationMessage> result = super.executeTask(retrieveNotificationMessageByEventIdTypeAndLocaleTask, session);
    
        OtmmNotificationMessage otmmNotificationMessage = result.getResultObject();    
    
        log.debug("<<<retrieveNotificationMessageByEventIdTypeAndLocale");
            
        return otmmNotificationMessage;
    }

    // Tokens are fetched for one notification id per call, so tokens for several notifications
    // need one executeTask round trip each.
    public List<OtmmNotificationToken> retrieveTokensByNotificationId(TeamsIdentifier notificationId, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>retrieveTokensByNotificationId");
    
        RetrieveTokensByNotificationIdTask retrieveTokensByNotificationIdTask = new RetrieveTokensByNotificationIdTask(notificationId);
    
        TaskResult<List<OtmmNotificationToken>> result = super.executeTask(retrieveTokensByNotificationIdTask, session);
    
        List<OtmmNotificationToken> otmmNotificationTokens = result.getResultObject();    
    
        log.debug("<<<retrieveTokensByNotificationId");
            
        return otmmNotificationTokens;
    }

    // The template can be looked up by identifier here or by name below, each through its own
    // task; neither method falls back to the other when nothing is found.
    public OtmmNotificationTemplate retrieveNotificationTemplateById(TeamsIdentifier id,
                                                                     SecuritySession session) throws BaseTeamsException {
        log.debug(">>>retrieveNotificationTemplateById");
    
        RetrieveNotificationTemplateByIdTask retrieveNotificationTemplateByIdTask = new RetrieveNotificationTemplateByIdTask(id);
    
        TaskResult<OtmmNotificationTemplate> result = super.executeTask(retrieveNotificationTemplateByIdTask, session);
    
        OtmmNotificationTemplate otmmNotificationTemplate = result.getResultObject();    
    
        log.debug("<<<retrieveNotificationTemplateById");
            
        return otmmNotificationTemplate;
    }

    public OtmmNotificationTemplate retrieveNotificationTemplateByName(String name, 
                                                                     SecuritySession session) throws BaseTeamsException {
        log.debug(">>>retrieveNotificationTemplateByName");
    
        RetrieveNotificationTemplateByNameTask retrieveNotificationTemplateByNameTask = new RetrieveNotificationTemplateByNameTask(name);
    
        TaskResult<OtmmNotificationTemplate> result = super.executeTask(retrieveNotificationTemplateByNameTask, session);
    
        OtmmNotificationTemplate otmmNotificationTemplate = result.getResultObject();    
    
        log.debug("<<<retrieveNotificationTemplateByName");
            
        return otmmNotificationTemplate;
    }

    // The five booleans are forwarded positionally, in the same order, to the task constructor, so
    // swapping two at a call site still compiles but changes what the task receives; all false
    // still runs the task.
    public void deleteCustomNotificationMessage(OtmmNotificationMessage otmmNotificationMessage, 
                                                boolean isDeleteCustomFrom, boolean isDeleteCustomContent, 
                                                boolean isDeleteCustomSubject, boolean isDeleteCustomTitle, 
                                                boolean isDeleteCustomFooter, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>deleteCustomNotificationMessage");
    
        DeleteCustomNotificationMessageTask deleteCustomNotificationMessageTask = 
            new DeleteCustomNotificationMessageTask(otmmNotificationMessage, isDeleteCustomFrom, isDeleteCustomContent, isDeleteCustomSubject, isDeleteCustomTitle, isDeleteCustomFooter);
    
        super.executeTask(deleteCustomNotificationMessageTask, session);
    
        log.debug("<<<deleteCustomNotificationMessage");
    }
}
