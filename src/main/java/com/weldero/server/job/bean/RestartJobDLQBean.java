/*
 * Message-driven bean on the restart-job dead-letter queue that hands each message to a newly
 * created RestartJobMDBean, after giving it this bean's container-injected context, so
 * dead-lettered messages go through the same restart handling.
 */
package com.weldero.server.job.bean;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName="destination", propertyValue="java:global/jms/opentext/restart-job-DLQ"),
        @ActivationConfigProperty(propertyName="destinationType", propertyValue="javax.jms.Queue")})
@Resources(value = { @Resource(type= DataSource.class,name="jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"), @Resource(type = ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA")})
public class RestartJobDLQBean implements MessageListener {

    private static final Log log= LogFactory.getLog(RestartJobDLQBean.class);

    // Injected by the container; it is the only context the delegate receives.
    @Resource private MessageDrivenContext _context;

    protected MessageDrivenContext getMessageDrivenContext(){
        return _context;
    }

    public void onMessage(Message message) {
        log.trace(">>onMessage");
        RestartJobMDBean restartJobMDBean = new RestartJobMDBean();
        // Must be set before onMessage, because the delegate is created with new and therefore
        // gets no container injection of its own.
        restartJobMDBean.setContext(_context);
        restartJobMDBean.onMessage(message);
        log.trace("<<onMessage");
    }
}
