package com.eldanex.server.bpm.timer.bean;

import com.eldanex.bpm.timer.interfaces.BPMTimerService;
import com.eldanex.bpm.timer.interfaces.BPMTimerServiceLocal;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.server.bpm.timer.ManagedDirectoryCleanupTimer;
import com.eldanex.server.common.bean.TeamsSessionBean;

import java.util.Collection;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * An EJB implementation of the BPM Timer Service. Provides ability to create,
 * setup and execute timers.
 */
@Stateless
@Local(BPMTimerServiceLocal.class)
@Remote(BPMTimerService.class)
@Resources({
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName="java:global/jms/TEAMS/events") })
@Clustered
public class BPMTimerBean extends TeamsSessionBean implements TimedObject {

	/** Log used for this class */
	private static final Log log = LogFactory.getLog(BPMTimerBean.class);

	/**
	 * The Timer types that are configured and executed by this EJB.
	 */
	private enum TimerType {
		WORKING_DIRECTORY_CLEANUP, JMS_SUBSCRIPTION_CLEANUP;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.bpm.timer.interfaces.BPMTimerService#startManagedDirectoryCleanupTimer(java.lang.Long)
	 */
	public void startManagedDirectoryCleanupTimer(Long intervalTimerMillis) {
		// A null interval falls back to 3600000 ms, which is one hour.
		if (intervalTimerMillis == null) {
			// Default interval of one hour
			intervalTimerMillis = 3600000L;
		}
		if (log.isInfoEnabled()) {
			log.info(new StringBuilder(
					"Managed Directory Cleanup Timer - interval duration [")
					.append(intervalTimerMillis).append("] milliseconds.")
					.toString());
		}
		// The first expiry is immediate (0 ms delay), and the enum stored as timer info is how
		// stopTimer and ejbTimeout recognise this timer.
		super.getSessionContext()
				.getTimerService()
				.createTimer(0, intervalTimerMillis,
						TimerType.WORKING_DIRECTORY_CLEANUP);
	}

	/* (non-Javadoc)
	 * @see com.eldanex.bpm.timer.interfaces.BPMTimerService#cancelManagedDirectoryCleanupTimer()
	 */
	public void cancelManagedDirectoryCleanupTimer() {
		// Only the first timer of this type is cancelled; if duplicates were started, the others
		// keep running.
		stopTimer(TimerType.WORKING_DIRECTORY_CLEANUP);
		// The singleton is notified even when no matching timer was found.
		ManagedDirectoryCleanupTimer.getInstance().timerCancelled();
		log.info("Managed Directory cleanup timer stopped.");
	}

	/**
	 * Helper method that looks for the specified timer in the list of active
	 * timers and cancels it.
	 * @param type The Timer type to be canceled.
	 */
	@SuppressWarnings("unchecked")
	private void stopTimer(TimerType type) {
		Collection<Timer> timers = super.getSessionContext().getTimerService()
				.getTimers();
		if (timers != null) {
			for (Timer t : timers) {
				if (type.equals(t.getInfo())) {
					t.cancel();
					log.debug("Timer cancelled");
					return;
				}
			}
			log.warn("Timer not found");
		}
	}

	/* (non-Javadoc)
	 * @see javax.ejb.TimedObject#ejbTimeout(javax.ejb.Timer)
	 */
	public void ejbTimeout(Timer timer) {
		// A timer whose info is not a TimerType fails this cast; a null info would make the switch
		// throw a NullPointerException.
		TimerType type = (TimerType) timer.getInfo();
		try {
			switch (type) {
			case WORKING_DIRECTORY_CLEANUP:
				ManagedDirectoryCleanupTimer.getInstance().executeTimer();
				break;

			default:
				// JMS_SUBSCRIPTION_CLEANUP timers are accepted but do nothing.
				break;
			}
		} catch (BaseTeamsException bte) {
			LogUtils.logException(
					bte,
					"An error occurred executing the timer and hence transactions will be Rollback...",
					true);
			// Only BaseTeamsException marks the transaction for rollback; runtime exceptions
			// propagate to the container.
			super.getSessionContext().setRollbackOnly();
		}
	}

}
