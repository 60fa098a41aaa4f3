package com.weldero.mediamanager.timer.interfaces;

import com.eldanex.common.interfaces.TeamsSessionBeanLocal;

/**
 * Main interface for invoking TEAMS EJB timers <p/> This interface extends TeamsSessionBeanLocal and serves as the gateway for
 * creating timers.
 * 
 */
public interface TimerServiceLocal extends TeamsSessionBeanLocal
{
	/**
	 * Adds the job to the delay queue and schedules a timer that fires after duration
	 * milliseconds, with the same duration as its interval.
	 */
	void createDelayTimer(Long duration, Long otmmJobId);
}
