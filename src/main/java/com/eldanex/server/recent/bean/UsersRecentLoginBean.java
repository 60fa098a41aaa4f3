/*
 * Message-driven bean that consumes the users-recent-login JMS queue. For each message it rebuilds
 * a UsersRecentLogin from a serialized user id and a login time in epoch milliseconds, then hands
 * it to the singleton processor, which saves it later on its own thread. Any failure while reading
 * or handing off the message marks the container transaction for rollback. The failure is also
 * logged through LogUtils as a BaseTeamsException, and nothing is thrown out of onMessage.
 */
package com.eldanex.server.recent.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.server.recent.UsersRecentLoginProcessor;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.UsersRecentLogin;

import java.util.Date;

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

@Resources(
        {
                @Resource(type = DataSource.class, name = "jdbc/teamsdb",
                        lookup = "java:jboss/jdbc/teamsdb"),
                @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory",
                        lookup = "java:jboss/jms/JmsXA")
        })
@MessageDriven(activationConfig = {
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/users-recent-login"),
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
}

)
public class UsersRecentLoginBean implements MessageListener {

    private static final Log log = LogFactory.getLog(UsersRecentLoginBean.class);

    @Resource
    private MessageDrivenContext _context;

    // Exposes the injected container context, which onMessage uses to mark rollback.
    protected MessageDrivenContext getMessageDrivenContext() {
        return _context;
    }

    /**
     * @see MessageListener#onMessage(javax.jms.Message)
     */
    public void onMessage(Message message) {
        // A non-MapMessage makes this cast throw ClassCastException before the try, so that case
        // skips the rollback handling below.
        MapMessage mapMessage = (MapMessage) message;
        try {

            // The user id arrives as serialized bytes under PARAMETER__USER_ID and must
            // deserialize to a UserIdentifier, or the cast fails into the catch block.
            UserIdentifier userId = (UserIdentifier) ObjectSerializationUtils.
                    deserializeObject(mapMessage.getBytes("PARAMETER__USER_ID"));
            // The value is milliseconds since the epoch, the unit the Date constructor expects;
            // for example, 90000 becomes a Date 90 seconds after the epoch.
            long timeInMilliSecs = mapMessage.getLong("PARAMETER__LOGIN_TIME");
            Date loginTime = new Date(timeInMilliSecs);

            UsersRecentLogin usersRecentLogin = new UsersRecentLogin();
            usersRecentLogin.setUserId(userId);
            usersRecentLogin.setCurrentLoginTime(loginTime);
            UsersRecentLoginProcessor usersRecentLoginProcessor = UsersRecentLoginProcessor.getInstance();
            // This returns once the record is queued, so a later save failure on the processor
            // thread no longer affects this message's transaction.
            usersRecentLoginProcessor.startProcessing(usersRecentLogin);

        } catch (Throwable t) {
            log.error("Unable to process users recent login detail. Message " + message + " : " + t);
            // Only failures before the hand-off reach here; marking rollback-only makes the
            // container roll back the transaction delivering this message.
            _context.setRollbackOnly();

            // The throw and catch stay inside this block; they only normalize the error to a
            // BaseTeamsException for LogUtils, wrapping anything else under a generic
            // internal-processing message key.
            try {
                BaseTeamsException bte;
                if (t instanceof BaseTeamsException) {
                    bte = (BaseTeamsException) t;
                } else {
                    bte = new BaseTeamsException(
                            "message.error.common.internal-processing-error"
                            , "Users recent login detail processing failed", t);
                }
                throw bte;
            } catch (BaseTeamsException e) {
                LogUtils.logException(e);
            }
        }
    }

}
