/*
 * Consumes queued map messages that list content items to remove from a content manager. Each
 * message carries a serialized list of ContentInfo and may also carry a login name and a
 * serialized content manager id. A local session is obtained through a JNDI lookup of the
 * authentication bean. One content manager is then resolved and used to delete each item's
 * content, with items marked NO_CONTENT skipped. Per-item IO and BaseTeamsException failures are
 * logged and the loop continues. Any other Exception stops processing. The session logout,
 * storage-context close and log-data cleanup always run afterwards.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationServiceLocal;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.EldanexContentManager;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;
import com.eldanex.server.security.session.task.CreateImpersonatedServerSessionTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.user.UserIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes the content of the objects listed in the received message from their content manager.
 */
@MessageDriven(activationConfig = {
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/delete-asset-content"),
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
        })
@Resources({
    // Binds a data source and an XA JMS connection factory into this bean's component naming
    // environment under the given names.
    @Resource(name = "jdbc/teamsdb", type = javax.sql.DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
    @Resource(name = "jms/eldanex/XAConnectionFactory", type = javax.jms.ConnectionFactory.class,     lookup = "java:jboss/jms/JmsXA")
    })
public class DeleteAssetsContentBean implements MessageListener {

    //~ Static fields/initializers ---------------------------------------------

    private static final Log log = LogFactory.getLog(DeleteAssetsContentBean.class);


    //-- Injected variables
    @Resource
    private MessageDrivenContext context;

    //~ Constructors -----------------------------------------------------------

    public DeleteAssetsContentBean() {
    }

    //~ Methods ----------------------------------------------------------------

    protected MessageDrivenContext getMessageDrivenContext() {
        return context;
    }


    /*
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    public void onMessage(Message message) {
        // Every entry in the message is optional. When the content list is missing, the loop has
        // nothing to do, but a session is still created and then logged out.
        log.debug(">>DeleteAssetsContentBean");
        SecuritySession session        = null;
        String loginName = null;
        List<ContentInfo> contentInfo = new ArrayList<ContentInfo>();
        TeamsIdentifier contentManagerId = null;
        EldanexContentManager contentManager = null;
        AuthenticationServiceLocal authenticationServiceLocal  = null;
        Context ctx = null;
        // This one request's storage context is shared by the content manager lookups, the plugin
        // resources and the logout. It is closed once, in the finally block.
        TaskRequest asyncServerTaskRequest  = null;

        try {
            // initialize the task request
            asyncServerTaskRequest                  = new TaskRequest();
            MapMessage mapMessage                   = (MapMessage)message;

            //get the content information
            if(mapMessage.getObject("PARAMETER__CONTENT_INFO_LIST") != null)
            {
                // Unchecked cast: the entry must hold the serialized bytes of an ArrayList of
                // ContentInfo.
                contentInfo = (ArrayList<ContentInfo>) ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("PARAMETER__CONTENT_INFO_LIST"));
            }
            //get the login name to create session
            if(mapMessage.getObject("PARAMETER__LOGIN_NAME") != null)
            {
                loginName  = mapMessage.getString("PARAMETER__LOGIN_NAME");
            }

            ctx = new  InitialContext();
            // The java:module name means AuthenticationBean must be deployed in the same module as
            // this bean.
            authenticationServiceLocal = (AuthenticationServiceLocal) ctx.lookup("java:module/AuthenticationBean!com.eldanex.security.session.interfaces.AuthenticationServiceLocal");
            // After this assignment, any later failure still reaches the logout in the finally
            // block.
            session = authenticationServiceLocal.createLocalSession(loginName);
            if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
                LogUtils.setSessionLogData(session, "ASYNC-SERVER");
            }

            if(mapMessage.getObject("PARAMETER__CONTENT_MANAGER_ID") != null)
            {
                // When the message names a content manager, that manager is used for every item,
                // whatever each item's own content manager id says.
                contentManagerId = (TeamsIdentifier) ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("PARAMETER__CONTENT_MANAGER_ID"));
                log.debug("Deleting content from content manager with id:" + contentManagerId.asString() );
                //get the content manager
                contentManager = ContentManagerEntityStorageManager.getInstance()
                .retrieveContentManagerEntityWithId(contentManagerId, asyncServerTaskRequest.getStorageContext()).getEldanexContentManager();
            }           

            // create the plugin resources used for getting configuration data
            ServerPluginResources resources = new ServerPluginResources(asyncServerTaskRequest.getStorageContext(), session);

            // Delete the content
            for (ContentInfo info : contentInfo) {
                log.debug("Deleting content from content manager for the object with id:" + info.getId().asString());
                // Worked case with no manager id in the message and items A (NO_CONTENT), B
                // (manager M1), C (manager M2). A is skipped without any lookup. B loads M1. C is
                // then also deleted through M1, because contentManager is no longer null.
                if(!info.getContentData().getDataSource().equals(ContentData.ContentDataSource.NO_CONTENT)){

                    try {
                        //if no content manager id came with the message, load the content manager from the content info
                        // and reuse it for the remaining items in the list
                        if(contentManager == null) {
                            log.debug("Content manager for object:" + info.getContentManagerId().asString() );
                            contentManager = ContentManagerEntityStorageManager.getInstance()
                            .retrieveContentManagerEntityWithId(info.getContentManagerId(), asyncServerTaskRequest.getStorageContext()).getEldanexContentManager();

                        }
                        contentManager.deleteContent(info, null, resources);
                    } catch (IOException ioe) {
                        // IOException is logged with its string form only, without a stack trace,
                        // and the loop moves on to the next item.
                        log.error("Error deleting content from the content manager for the object with id:" + info.getId().asString() + ":" + ioe);

                    } catch (BaseTeamsException bte) {
                        log.error("Error deleting content from the content manager for the object with id:" + info.getId().asString());
                        // BaseTeamsException goes through LogUtils, and the loop moves on to the
                        // next item.
                        LogUtils.logException(bte);

                    }
                }else{
                    log.debug("Skipping delete content as content data source is set to NO_CONTENT...");
                }
            }



        } catch (Exception t) {
            // Only Exception is caught here. An Error leaves onMessage after the finally block has
            // run.
            log.error("Unable to process delete content :" + ExceptionUtils.getFullStackTrace(t));
        } finally {
            try {
                // logout
                if (session != null) {
                    // Logs out the session created above, using its user id and session id, under
                    // the same task request.
                    new LogoutTask(true, session.getUserId().toString(), null, Integer.valueOf(session.getId()),false).execute(asyncServerTaskRequest, session);
                }
             } catch (BaseTeamsException e) {
                 // A logout failure is only a warning, so that closing the storage context below
                 // still happens.
                 log.warn("An error occurred while logging out");
                 LogUtils.logException(e, null, false);
             }
            
            try {
                // clear the storage resources
                if (asyncServerTaskRequest != null && asyncServerTaskRequest.getStorageContext() != null) {
                    asyncServerTaskRequest.getStorageContext().close();
                }
            } catch (BaseTeamsException e) {
                log.warn("An error occurred while closing connections");
                LogUtils.logException(e, null, false);
            }
            // Done last so that the logout and close messages above still carry the ASYNC-SERVER
            // session log data.
            if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
                LogUtils.clearSessionLogData("ASYNC-SERVER");
            }
        }
        log.debug("<<DeleteAssetsContentBean");
    }

    // Runs CreateImpersonatedServerSessionTask with the caller's task request and no calling
    // session, and returns the SecuritySession from the result. The caller owns the request's
    // storage context and must close it.
    private SecuritySession createImpersonatedSecuritySession(TaskRequest taskRequest, UserIdentifier userId) throws BaseTeamsException  {

        log.debug("creating new user session for user  " + userId );

        TaskResult<?> serverSessionResult = new CreateImpersonatedServerSessionTask(userId).execute(taskRequest, null);
        SecuritySession internalSession = (SecuritySession) serverSessionResult.getResultObject();

        log.debug("created new session for the user");


        return internalSession;
    }


}
