/*
 * Writes status updates for media analysis queue rows and, when a row finishes, checks whether
 * every row sharing its activity has finished. Each item gets its own connection on SQL Server
 * (read committed, manual commit, closed in finally), or the request's storage connection on other
 * databases. For a COMPLETED or ERROR item, the sibling rows of the same activity and job-type
 * group (color analysis or everything else) are read under row locks. The item's row is then
 * updated and its new status is added to the counts. When the counts cover every sibling, a
 * restart-job JMS message carrying the overall step status is sent, and for non-color jobs a
 * workflow event is published for the activity's video analysis rows.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.MediaAnalysisJobType;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;

import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.db.DBMgr;
import evsara.common.common.TeamsException;
import evsara.common.common.WorkflowEvents;

public class UpdateAssetsinMediaAnalysisQueueTask extends TeamsTask<Void> {
    private static final Log log = LogFactory.getLog(UpdateAssetsinMediaAnalysisQueueTask.class);
    /**
     * Items to write, one UPDATE per item in list order; validation rejects an empty list.
     */
    private List<MediaAnalysisQueue> mAQueueList;

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertListNotEmpty("mAQueueList", mAQueueList);
    }

    public UpdateAssetsinMediaAnalysisQueueTask(List<MediaAnalysisQueue> mAQueueList) {
        this.mAQueueList = mAQueueList;
    }

    public UpdateAssetsinMediaAnalysisQueueTask(MediaAnalysisQueue mAQueue) {
        // Arrays.asList gives a fixed-size one-element list.
        this.mAQueueList = Arrays.asList(mAQueue);
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>UpdateAssetsinMediaAnalysisQueueTask");
        // Shared across loop iterations: each item reassigns it, and the finally block closes it
        // only when it was opened here for SQL Server.
        Connection connection = null;
        String query = null;
        for (MediaAnalysisQueue mediaAnalysisQueue : mAQueueList) {
            try {
                // Per-item tallies: completed and error count sibling rows already finished,
                // totalRecords counts all sibling rows read, and jobId holds the activity id of
                // the last row read, staying 0 when none is found.
                int completed = 0, error = 0;
                PreparedStatement stmt = null;
                int totalRecords = 0;
                long jobId = 0;
                String jobType = null;

                // SQL Server gets a new connection with auto-commit off, so the locks taken by the
                // sibling query last until the commit after the UPDATE; other databases use the
                // request's storage connection, and no commit is issued here.
                if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
                    DBMgr dbmgr = new DBMgr();
                    connection = dbmgr.createConnection();
                    connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    connection.setAutoCommit(false);
                } else {
                    connection = taskRequest.getStorageContext().getJDBCConnection();
                }
                // Only finished items need the sibling count; items in any other status go
                // straight to the UPDATE.
                if (mediaAnalysisQueue.getStatus() == MediaAnalysisQueueStatus.COMPLETED
                        || mediaAnalysisQueue.getStatus() == MediaAnalysisQueueStatus.ERROR) {
                    // When the item carries no job type, it is read from its own row; if no row
                    // matches, jobType stays null and the non-color query is used.
                    if (mediaAnalysisQueue.getJobType() == null) {
                        stmt = connection.prepareStatement("SELECT MA_JOB_TYPE FROM OTMM_MA_QUEUE WHERE ID = ?");
                        stmt.setLong(1, mediaAnalysisQueue.getId().asLong());
                        ResultSet rs = stmt.executeQuery();
                        while (rs.next()) {
                            jobType = rs.getString(1);
                        }
                        rs.close();
                        stmt.close();
                        stmt = null;
                    } else {
                        jobType = mediaAnalysisQueue.getJobType().name();
                    }

                    log.debug("Media Analysis job type - " + jobType);

                    // Color analysis rows are counted only against other color analysis rows of
                    // the same activity, and all other job types against each other, so the two
                    // groups finish independently. SQL Server locks the rows with XLOCK,ROWLOCK
                    // hints, and other databases with FOR UPDATE.
                    if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
                        if (jobType != null && jobType.equalsIgnoreCase(MediaAnalysisJobType.COLOR_ANALYSIS.name())) {
                            query = " SELECT ACTIVITY_ID, STATUS FROM OTMM_MA_QUEUE WITH (XLOCK,ROWLOCK) WHERE MA_JOB_TYPE = ? AND ACTIVITY_ID = (SELECT ACTIVITY_ID FROM OTMM_MA_QUEUE WHERE ID = ?)";
                        } else {
                            query = " SELECT ACTIVITY_ID, STATUS FROM OTMM_MA_QUEUE WITH (XLOCK,ROWLOCK) WHERE MA_JOB_TYPE <> 'COLOR_ANALYSIS' AND ACTIVITY_ID = (SELECT ACTIVITY_ID FROM OTMM_MA_QUEUE WHERE ID = ?)";
                        }
                    } else {
                        if (jobType != null && jobType.equalsIgnoreCase(MediaAnalysisJobType.COLOR_ANALYSIS.name())) {
                            query = "SELECT ACTIVITY_ID, STATUS FROM OTMM_MA_QUEUE WHERE MA_JOB_TYPE = ? AND ACTIVITY_ID = (SELECT ACTIVITY_ID FROM OTMM_MA_QUEUE WHERE ID = ? ) FOR UPDATE";
                        } else {
                            query = "SELECT ACTIVITY_ID, STATUS FROM OTMM_MA_QUEUE WHERE MA_JOB_TYPE <> 'COLOR_ANALYSIS' AND ACTIVITY_ID = (SELECT ACTIVITY_ID FROM OTMM_MA_QUEUE WHERE ID = ? ) FOR UPDATE";
                        }
                    }

                    log.debug("SQL query to get all the jobs. Query - " + query + " and Job Id - " + jobId);
                    stmt = connection.prepareStatement(query);
                    // The color query has two placeholders (job type, then item id) and the other
                    // query only the item id, so the binding must follow the same condition as the
                    // query choice.
                    if (jobType != null && jobType.equalsIgnoreCase(MediaAnalysisJobType.COLOR_ANALYSIS.name())) {
                        stmt.setString(1, jobType);
                        stmt.setLong(2, mediaAnalysisQueue.getId().asLong());
                    } else {
                        stmt.setLong(1, mediaAnalysisQueue.getId().asLong());
                    }
                    ResultSet rs = stmt.executeQuery();

                    // The item's own row is in this result with its stored status, which is not
                    // yet the new one; the new status is added after the UPDATE.
                    while (rs.next()) {
                        totalRecords++;
                        jobId = rs.getLong(1);
                        // An ACTIVITY_ID of 0 or SQL NULL (getLong returns 0 for NULL) stops the
                        // scan with jobId 0, which routes the item to the standalone branch below;
                        // totalRecords has already counted that row.
                        if (jobId == 0) {
                            break;
                        }
                        String status = rs.getString(2);
                        if ("COMPLETED".equalsIgnoreCase(status)) {
                            completed++;
                        }
                        if ("ERROR".equalsIgnoreCase(status)) {
                            error++;
                        }
                    }
                }

                // Runs for every item, finished or not, writing status, end time, detail and job
                // id to the item's row.
                stmt = connection.prepareStatement("UPDATE OTMM_MA_QUEUE SET STATUS = ?, END_TIME = ?, DETAIL = ? ,JOB_ID = ? WHERE ID = ?");
                stmt.setString(1, mediaAnalysisQueue.getStatus().toString());
                stmt.setTimestamp(2, mediaAnalysisQueue.getEndTime() != null ? new Timestamp(mediaAnalysisQueue.getEndTime().getTime()) : null);
                // DETAIL is bound as an NString on SQL Server, as a plain string on PostgreSQL and
                // HANA, and as a Clob on every other database type.
                if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
                    stmt.setNString(3, mediaAnalysisQueue.getErrorDetails());
                } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql || DatabaseConfiguration.DB_TYPE
                        == DatabaseConfiguration.DatabaseType.HANA) {
                    stmt.setString(3, mediaAnalysisQueue.getErrorDetails());
                } else {
                    Clob detailClob = connection.createClob();
                    detailClob.setString(1, mediaAnalysisQueue.getErrorDetails());
                    stmt.setClob(3, detailClob);
                }
                stmt.setString(4, mediaAnalysisQueue.getJobId());
                stmt.setLong(5, mediaAnalysisQueue.getId().asLong());
                stmt.executeUpdate();

                // Committing releases the SQL Server row locks taken by the sibling query.
                if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
                    connection.commit();
                }
                stmt.close();
                stmt = null;
                if (mediaAnalysisQueue.getStatus() == MediaAnalysisQueueStatus.COMPLETED
                        || mediaAnalysisQueue.getStatus() == MediaAnalysisQueueStatus.ERROR) {
                    // Adds the item's new status to the counts read before the update. Example:
                    // three sibling rows stored as COMPLETED, ERROR and the item in some other
                    // state give totalRecords 3, completed 1 and error 1; the item now COMPLETED
                    // makes completed 2, and 2 + 1 equals 3, so the activity counts as finished.
                    if ("COMPLETED".equalsIgnoreCase(mediaAnalysisQueue.getStatus().getPrompt())) {
                        completed++;
                    } else if ("ERROR".equalsIgnoreCase(mediaAnalysisQueue.getStatus().getPrompt())) {
                        error++;
                    }
                    // The activity is reported only when every sibling row is finished; if some
                    // are still unfinished, nothing more happens for this item.
                    if (jobId != 0 && totalRecords != 0 && totalRecords == (completed + error)) {
                        if (jobType != null && jobType.equalsIgnoreCase(MediaAnalysisJobType.COLOR_ANALYSIS.name())) {
                            // Runs after the UPDATE on the same connection, so the item's own
                            // detail is included when it ended in ERROR.
                            stmt = connection.prepareStatement("SELECT DETAIL FROM OTMM_MA_QUEUE WHERE ACTIVITY_ID=? AND MA_JOB_TYPE=? AND STATUS='ERROR'");
                            stmt.setLong(1, jobId);
                            stmt.setString(2, jobType);
                        } else {
                            stmt = connection.prepareStatement("SELECT DETAIL FROM OTMM_MA_QUEUE WHERE ACTIVITY_ID=? AND MA_JOB_TYPE <> 'COLOR_ANALYSIS' AND STATUS='ERROR'");
                            stmt.setLong(1, jobId);
                        }
                        ResultSet rs = stmt.executeQuery();
                        StringBuilder errorDetail = new StringBuilder();
                        // Non-blank details are joined, each followed by the platform line
                        // separator; the text is empty when no ERROR row has a detail.
                        while (rs.next()) {
                            if (StringUtils.isNotBlank(rs.getString(1))) {
                                errorDetail.append(rs.getString(1)).append(System.lineSeparator());
                            }
                        }
                        String error_detail = errorDetail.toString();
                        Map<String, Object> jmsMessageMap = new HashMap<>();
                        jmsMessageMap.put("JobId", jobId);
                        if (mediaAnalysisQueue.getJobName() != null) {
                            jmsMessageMap.put("JOB_NAME", mediaAnalysisQueue.getJobName());
                        }
                        String statusKey = null;

                        if (jobType != null && jobType.equalsIgnoreCase(MediaAnalysisJobType.COLOR_ANALYSIS.name())) {
                            statusKey = "colorAnalysisStepStatus";
                        } else {
                            statusKey = "mediaAnalysisStepStatus";
                        }

                        HashMap<String, Object> dataMap = new HashMap<>();
                        dataMap.put("statusMessage", error_detail);
                        dataMap.put("statusDetails", error_detail);

                        // Overall step status: all rows ERROR gives FAILED, all rows COMPLETED
                        // gives COMPLETED, and any mix gives COMPLETED_WITH_ERRORS. Example:
                        // totalRecords 3 with error 3 is FAILED, while completed 2 and error 1 is
                        // COMPLETED_WITH_ERRORS.
                        if (error > 0 && error == totalRecords) {
                            dataMap.put(statusKey, "FAILED");
                        } else if (completed > 0 && completed == totalRecords) {
                            dataMap.put(statusKey, "COMPLETED");
                        } else {
                            dataMap.put(statusKey, "COMPLETED_WITH_ERRORS");
                        }
                        try {
                            // The data map is Java-serialized and Base64-encoded so it travels as
                            // a string entry in the JMS map message.
                            jmsMessageMap.put("DATA_MAP", new String(Base64.encodeBase64(ObjectSerializationUtils.serializeObject(dataMap))));
                            String qName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/restart-job";
                            JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, qName, "", JmsUtil.buildMessageListForOneMessageMap(jmsMessageMap), true, false);
                            log.info("SENT A MESSAGE TO RESTART THE JOB. JOB ID - [" + jobId + "] and JOB NAME - [" + mediaAnalysisQueue
                                    .getJobName() + "]");
                        } catch (BaseTeamsException e) {
                            // Send failures are only logged; the task goes on to the event step
                            // and to later items.
                            log.error("Unable to send message to restart a job. Job Id - " + jobId);
                            LogUtils.logException(e);
                        } catch (IOException ie) {
                            log.error("Unable to send message to restart a job. Job Id - " + jobId);
                            log.error(ie);
                        }

                        // Reads the activity's VIDEO_ANALYSIS rows on the same connection; this
                        // local list is separate from the mAQueueList field.
                        List<MediaAnalysisQueue> mAQueueList = getMediaAnalysisQueueListbyActivityId(String.valueOf(jobId), connection);
                        // The event goes out only for non-color job types, and only when the
                        // activity has at least one VIDEO_ANALYSIS row.
                        if (mAQueueList != null && mAQueueList.size() > 0
                                && !(jobType != null && jobType.equalsIgnoreCase(MediaAnalysisJobType.COLOR_ANALYSIS.name()))) {
                            sendVideoAnalysisCompletedEvent(jobId, mAQueueList, session);
                        }
                    } else if (jobId == 0) {
                        if (mediaAnalysisQueue.getStatus() == MediaAnalysisQueueStatus.COMPLETED || mediaAnalysisQueue.getStatus()
                                == MediaAnalysisQueueStatus.ERROR) {
                            List<MediaAnalysisQueue> mAQueueList = new ArrayList<>();
                            mAQueueList.add(mediaAnalysisQueue);
                            if (MediaAnalysisJobType.VIDEO_ANALYSIS == mediaAnalysisQueue.getJobType()) {
                                sendVideoAnalysisCompletedEvent(jobId, mAQueueList, session);
                            }
                        }
                    }
                }
            } catch (SQLException | TeamsException e) {
                // SQL and Teams errors are logged per item, and the loop continues with the next
                // item.
                log.error("An error occurred while updating completed count.", e);
            } finally {
                // Only the SQL Server connection is closed here, since it was opened for this
                // item; the storage context connection is left open.
                if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (SQLException e) {
                            log.error(e);
                        }
                    }
                }
            }
        }
        log.debug("<<<UpdateAssetsinMediaAnalysisQueueTask");
        return new TaskResult<Void>();
    }

    /**
     * Publishes one JOB event for the activity. Its name values hold the session's login name and,
     * for each entry with a job id, a "jobId,assetId" pair under MA_JOB_ID_TO_UOI_ID. Example:
     * entries (J1, A1) and (J2, A2) yield USER_LOGIN_NAME plus "J1,A1" and "J2,A2"; entries
     * without a job id add nothing.
     */
    private void sendVideoAnalysisCompletedEvent(long jobId, List<MediaAnalysisQueue> mAQueueList, SecuritySession session) throws BaseTeamsException {
        log.trace(">>sendVideoAnalysisCompletedEvent()");
        List<Event> events = new ArrayList<>();
        TeamsIdentifier eventId = WorkflowEvents.DELETE_VIDEOANALTICS_CONTENT_FROM_AZURE_WF;
        NameValue nameValues[] = new NameValue[mAQueueList.size() * 2 + 1];
        int i = 0;
        nameValues[i++] = new NameValue("USER_LOGIN_NAME", session.getLoginName());
        for (MediaAnalysisQueue mAQueue : mAQueueList) {
            if (mAQueue.getJobId() != null) {
                nameValues[i++] = new NameValue("MA_JOB_ID_TO_UOI_ID", mAQueue.getJobId() + "," + mAQueue.getAssetId().toString());
            }
        }

        Event event = new Event(EventConstants.EventContextType.JOB, 3, eventId, nameValues);
        event.setObjectType("MEDIAANALYSIS");
        event.setObjectName("RMA_VIDEO_ANALYSIS");
        // The activity id becomes the event's object id.
        event.setObjectId(String.valueOf(jobId));
        events.add(event);
        if (events != null && events.size() > 0) {
            EventPublisher.sendTeamsEvents(events.toArray(new Event[0]), true, session);
        }
        log.trace("<<sendVideoAnalysisCompletedEvent()");
    }

    /**
     * Loads every row of the given activity and keeps only VIDEO_ANALYSIS rows (case-insensitive),
     * each as an entry with just its job id and asset id set. The id string is parsed with
     * Long.valueOf; the caller passes String.valueOf of a long, so it always parses. On
     * SQLException the error is logged and the rows collected so far are returned, possibly none.
     */
    private List<MediaAnalysisQueue> getMediaAnalysisQueueListbyActivityId(String jobId, Connection connection) throws BaseTeamsException {
        log.trace(">>getMediaAnalysisQueueListbyActivityId()");
        List<MediaAnalysisQueue> mAQueueList = new ArrayList<>();
        try {
            PreparedStatement ps = connection.prepareStatement("SELECT UOI_ID,JOB_ID,MA_JOB_TYPE FROM OTMM_MA_QUEUE WHERE ACTIVITY_ID = ?");
            ps.setLong(1, Long.valueOf(jobId));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                MediaAnalysisQueue mAQueue = new MediaAnalysisQueue();
                mAQueue.setJobId(rs.getString(2));
                mAQueue.setAssetId(new AssetIdentifier(rs.getString(1)));

                String jobType = rs.getString(3);
                if (MediaAnalysisJobType.VIDEO_ANALYSIS.name().equalsIgnoreCase(jobType)) {
                    mAQueueList.add(mAQueue);
                }
            }
        } catch (SQLException e) {
            log.error("An error occurred while updating completed count.", e);
        }
        log.trace("<<getMediaAnalysisQueueListbyActivityId()");
        return mAQueueList;
    }
}
