/*
 * Buffers recent-login records in one static concurrent queue and saves them on a single
 * background daemon thread through the remote authentication service. startProcessing enqueues a
 * record and starts the worker if it is not running. run drains the queue until it is empty and
 * then returns, which ends the thread. Because of that, the next startProcessing call has to
 * create a fresh Thread, and the thread field is shared state between these two methods.
 */
package com.eldanex.server.recent;

import com.eldanex.user.UsersRecentLogin;
import com.weldero.server.util.RemoteEjbServiceProvider;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UsersRecentLoginProcessor implements Runnable {

    private static final Log log = LogFactory.getLog(UsersRecentLoginProcessor.class);
    /**
     * Static and shared by every caller, so records added while a worker is draining are picked up
     * by that same loop.
     */
    private static ConcurrentLinkedQueue<UsersRecentLogin> queue = new ConcurrentLinkedQueue<UsersRecentLogin>();
    private Thread queueProcessor;

    private UsersRecentLoginProcessor() {
        // A daemon worker does not keep the JVM alive if records are still queued at shutdown.
        this.queueProcessor = new Thread(this);
        this.queueProcessor.setDaemon(true);
    }

    private final static UsersRecentLoginProcessor instance = new UsersRecentLoginProcessor();

    public static UsersRecentLoginProcessor getInstance() {
        return instance;
    }

    @Override
    public void run() {
        log.debug("Starting users recent login details processing");
        UsersRecentLogin lastLoginInfo = null;
        // The loop exits as soon as the queue is observed empty, and the thread then terminates
        // instead of waiting for new records.
        while (!queue.isEmpty()) {
            lastLoginInfo = queue.poll();
            // Records that are null or carry no user id are dropped without being saved.
            if (lastLoginInfo != null && lastLoginInfo.getUserId() != null) {
                try {
                    // A failure saves nothing for this record, is logged, and the loop moves on to
                    // the next record, so one bad entry does not stop the drain.
                    RemoteEjbServiceProvider.getAuthenticationRemoteService().saveUserRecentLoginInformation(lastLoginInfo);
                } catch (Exception e) {
                    log.error("An error occurred while saving or updating the users recent login details. User Id : " + lastLoginInfo.getUserId());
                    log.error(ExceptionUtils.getFullStackTrace(e));

                }
            }
        }
        log.debug("Completed recent access object processing");
    }

    /**
     * add object to queue for processing and start
     * the processing thread if it is not running
     *
     */
    public synchronized void startProcessing(UsersRecentLogin usersRecentLogin) {
        // Synchronized so two concurrent callers cannot both see a dead thread and start or
        // replace it twice.
        queue.add(usersRecentLogin);
        //start thread if not already running
        if (!queueProcessor.isAlive()) {
            // A Thread object can be started only once, so its state decides between starting it
            // and replacing it.
            Thread.State processorState = this.queueProcessor.getState();
            //means thread was never started before
            if (processorState.compareTo(Thread.State.NEW) == 0) {
                this.queueProcessor.start();
                //means thread was stopped at some point
            } else if (processorState.compareTo(Thread.State.TERMINATED) == 0) {
                // A TERMINATED thread cannot be restarted, so a new daemon Thread on this same
                // Runnable takes its place.
                this.queueProcessor = new Thread(this);
                this.queueProcessor.setDaemon(true);
                this.queueProcessor.start();
            }
        }
    }
}
