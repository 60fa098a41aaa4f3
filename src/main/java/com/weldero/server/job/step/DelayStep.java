/*
 * Pauses the running job thread for a configured duration, converting the duration from the named
 * unit into milliseconds, and then reports the step as completed. The setters supply the duration
 * and units before executeStep runs.
 */
package com.weldero.server.job.step;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelayStep extends BaseStep{

	private static final Log log = LogFactory.getLog(DelayStep.class);

	private Long duration;
	private String units;

	@Override
	public StepStatus executeStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>executeStep()");
		
		TimeUnit timeUnit = TimeUnit.MILLISECONDS;		
		
		// Stays 0 when units matches none of HOURS, MINUTES, SECONDS or MILLISECONDS (compared
		// case-insensitively), so an unknown unit causes no pause. Example: duration 2 with units
		// "minutes" gives 120000.
		long milliSeconds = 0;	
		if(timeUnit != null){
			if(units.equalsIgnoreCase(TimeUnit.HOURS.name())) {
				milliSeconds = timeUnit.convert(duration, TimeUnit.HOURS);
			} else if(units.equalsIgnoreCase(TimeUnit.MINUTES.name())) {
				milliSeconds = timeUnit.convert(duration, TimeUnit.MINUTES);
			} else if(units.equalsIgnoreCase(TimeUnit.SECONDS.name())) {
				milliSeconds = timeUnit.convert(duration, TimeUnit.SECONDS);
			} else if(units.equalsIgnoreCase(TimeUnit.MILLISECONDS.name())) {
				milliSeconds = duration;
			}
		}

		if(milliSeconds != 0) {
			log.info("Pause the execution of current thread for " + milliSeconds + " milliseconds." );
			try {
				Thread.sleep(milliSeconds);
			} catch (InterruptedException e) {
				// An interruption ends the pause early; its stack trace is logged and the step
				// still returns COMPLETED.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				log.error(sw.toString());
			}
		}
		log.trace("<<executeStep()");
		return StepStatus.COMPLETED;  
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

}
