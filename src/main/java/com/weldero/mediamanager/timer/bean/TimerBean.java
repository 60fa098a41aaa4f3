package com.weldero.mediamanager.timer.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.timer.DelayTimer;
import com.weldero.mediamanager.timer.interfaces.TimerServiceLocal;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link Stateless} bean that handles invocation of TEAMS EJB timers. This class implements {@link TimedObject}
 * 
 *
 */
@Stateless
@Local({TimerServiceLocal.class})
@Resources({ 
	@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
	@Resource(name = "jms/eldanex/XAConnectionFactory", 
	type = ConnectionFactory.class , lookup = "java:jboss/jms/JmsXA"),
	@Resource(type = Destination.class, name = "jms/eldanex/EventDest", 
	lookup = "java:global/jms/TEAMS/events") } )
public class TimerBean extends TeamsSessionBean implements TimedObject {
	private static final Log log = LogFactory.getLog(TimerBean.class);
	
	// Stored as the timer info and switched on in ejbTimeout; a new constant needs its own case
	// there, or the default branch ignores it.
	private static enum TimerType {DELAY};
	
  
  /**
   * This method is called by the application server when a timer has executed
   * <p>
   * A {@link TimerType#DELAY} timer is cancelled and the queued delay jobs are executed
   */
    public void ejbTimeout(Timer timer) {
    	log.debug(">>ejbTimeout()");
      	// The cast relies on every timer for this bean carrying a TimerType as info; a timer
      	// created with other info throws ClassCastException here.
      	TimerType type = (TimerType) timer.getInfo();
      	try {
			switch(type) 
			  {
			    case DELAY:
			    	// The timer is interval-based, so it is cancelled before the queue runs;
			    	// without this it would fire again every duration even with nothing queued.
			    	timer.cancel();
			    	DelayTimer.getInstance().executeTimer();
			    	break;
			    default:
			    	break;
			  }
		} catch (BaseTeamsException bte) {
			// Failures are logged and swallowed, so the container never sees the exception and
			// does not retry this timeout.
			LogUtils.logException(bte, "An error occurred executing the timer", true);
		}
		log.debug("<<ejbTimeout()");
    }
    
    /**
     * Utility method for creating a non-persistent EJB delay timer; the given job is added to the delay queue
     * and the timer fires after the given duration
     */
     public void createDelayTimer(Long duration, Long otmmJobId) {
		  log.trace(">>createDelaytimer()");
		  TimerConfig timerConfig = new TimerConfig();
		  // Non-persistent timers are lost on server restart, along with any job still waiting in
		  // the delay queue.
		  timerConfig.setPersistent(false);
		  timerConfig.setInfo(TimerType.DELAY);
		  // The job is queued before the timer exists, so it is already waiting when the first
		  // timeout runs executeTimer.
		  DelayTimer.getInstance().addToQueue(otmmJobId);
		  //Delay timer runs every "duration" milliseconds
		  super.getSessionContext().getTimerService().createIntervalTimer(duration, duration, timerConfig);
		  log.trace("<<createDelaytimer()");
	 }
}
