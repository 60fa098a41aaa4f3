/*
 * Singleton timer that passes job ids to a restart-job JMS queue. Callers add ids with addToQueue,
 * and each executeTimer call blocks until one id is present, then sends one message holding it
 * under "JobId". The unbounded queue is the only state shared between the adding threads and the
 * timer thread.
 */
package com.eldanex.server.timer;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelayTimer extends BaseTimer{

	private static final Log log = LogFactory.getLog(DelayTimer.class);
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static DelayTimer delayTimer = new DelayTimer();
	private BlockingQueue<Long> blockingQueue;

	private DelayTimer(){
		blockingQueue = new LinkedBlockingQueue<Long>();
	}

	public static DelayTimer getInstance() {
		return delayTimer;
	}

	/**
	 * <b>executeTimer</b><br>
	 * Waits for a job id in the queue and sends a message to the restart-job queue for it.
	 * @throws BaseTeamsException 
	 */
	@Override
	public void executeTimer() throws BaseTeamsException	{

		log.trace(">>executeTimer()");
		try {
			//Suspend execution of current thread till it finds data from the queue.
			Long otmmJobId = blockingQueue.take();

			Map<String, Object> messageMap = new HashMap<>();
			messageMap.put("JobId", otmmJobId);

			String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX+"/jms/opentext/restart-job";
			JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName,
			  "MESSAGE_BROADCAST", JmsUtil.buildMessageListForOneMessageMap(messageMap), false, false);
			
			log.debug("Message sent to restart-job queue to restart the job. OTMM job id - "+otmmJobId);
		} catch (InterruptedException e) {
			// Interruption can only come from take, before any id is removed, so no queued id is
			// lost.
			throw new BaseTeamsException("An error occurred while sending message","An error occurred while sending message to restart the job" , e);
		}
		log.trace("<<executeTimer()");
	}

	public void addToQueue(Long otmmJobId){
		// The queue has no capacity bound, so add never fails for lack of space.
		blockingQueue.add(otmmJobId);
	}


}
