/*
 * Deletes expired managed directories in one timed run, but deletes a directory tied to a process
 * instance only once the BPM engine reports that instance as ERROR or COMPLETED, or does not
 * return it at all. executeTask fetches the candidate directories from storage and sorts each one
 * into one of three paths. Orphans without an expiration are given one and kept, orphans with an
 * expiration are deleted at once, and process-bound directories are collected in a map keyed by
 * process instance id. The ids in that map are then queried from the BPM service in batches, and
 * every deletion goes through cleanUpManagedDirectory.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.ProcessInstanceStatus;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;
import com.eldanex.server.manageddirectory.task.DeleteManagedDirectoryTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Timer task responsible for cleaning up managed directories. The task looks
 * for all managed directories marked for content cleanup and if they are
 * associated to a process instance then making sure the process instance is in
 * a terminated state in the engine. If the process instance is not in a
 * terminated state then the process continues.
 * 
 */
public class ManagedDirectoryCleanUpTask<Context extends ProcessInstanceContext>
    extends TeamsTask<Object>
{

  private static final Log log = LogFactory
      .getLog(ManagedDirectoryCleanUpTask.class);

  @Override
  protected TaskResult<Object> executeTask(TaskRequest request,
      SecuritySession session) throws BaseTeamsException
  {
    log.info("Starting Managed Directory Cleanup Timer.");
    // Passed straight to the storage query as its record limit; the fallback of -1 is passed as is
    // when the preference gives no value.
    int maxLimit = Preferences.getIntPreference(
        "BPM", "SERVER",
        "MAX_RECORDS_PER_CLEANUP_RUN",
        -1);

    // retrieve the managed directories with expiration prior to now
    List<ManagedDirectory> managedDirectoryCleanupList = ManagedDirectoryEntityStorageManager
        .getInstance().retrieveManagedDirectoryByExpirationTime(maxLimit, true,
            request.getStorageContext());

    // Stays null when no directories are found, so the batch query and the cache removal below
    // never run.
    Map<ProcessInstanceId, ManagedDirectory> workingDirProcessMap = null;

    if (managedDirectoryCleanupList == null
        || managedDirectoryCleanupList.size() == 0)
    {
      if (log.isDebugEnabled())
      {
        log
            .debug("No Managed Directories were found with a content cleanup flag set to true.");
      }
    }
    else
    {
      if (log.isDebugEnabled())
      {
        log.debug("Found Managed Directories to consider for clean up :"
            + managedDirectoryCleanupList.size());
      }

      workingDirProcessMap = new HashMap<ProcessInstanceId, ManagedDirectory>();

      // clean up managed directories that aren't associated to a process
      for (ManagedDirectory managedDirectory : managedDirectoryCleanupList)
      {
        boolean hasExpiration = managedDirectory.getExpiration() != null;
        // An orphan with no expiration is not deleted in this run: it gets an expiration
        // DEFAULT_EXPIRY_TIME_CLEANUP minutes from now (60 if unset), is saved, and is then
        // skipped by the continue.
        if (!hasExpiration
            && managedDirectory.getProcessInstanceId() == null)
        {
          // for existing orphaned managed directories, set an expiration
          int expiryTime = Preferences
              .getIntPreference(
                  "BPM",
                  "SERVER",
                  "DEFAULT_EXPIRY_TIME_CLEANUP",
                  60);
          Calendar expiration = Calendar.getInstance();
          // For example, with the default of 60 and a clock at 10:15, the new expiration is 11:15.
          expiration.add(Calendar.MINUTE, expiryTime);
          managedDirectory.setExpiration(expiration);

          ManagedDirectoryEntityStorageManager.getInstance()
              .updateManagedDirectory(managedDirectory, request.getStorageContext());
          if (log.isDebugEnabled())
          {
            log
                .debug("A Managed Directory that is not associated to a process and does not"
                    + "have an expiration has been found. Setting expire at:"
                    + expiration.getTime());
          }
          continue;
        }

        // Only one directory is kept per process instance id: when two directories share an id,
        // the later put replaces the earlier one, and only the later one is checked and deleted
        // below.
        if (managedDirectory.getProcessInstanceId() != null)
        {
          if (log.isDebugEnabled())
          {
            log.debug("Found expired Managed Directory["
                + managedDirectory.getManagedDirectoryId()
                + "] associated to Process.  Will check the process ["
                + managedDirectory.getProcessInstanceId() + "] state ");
          }
          // keep a mapping of process instance id to managed directory so the
          // process states can be checked in batches below
          workingDirProcessMap.put(managedDirectory.getProcessInstanceId(),
              managedDirectory);
        }
        else
        {
          if (log.isDebugEnabled())
          {
            StringBuilder message = new StringBuilder();
            message.append("Cleaning up Managed Directory id=");
            message.append(managedDirectory.getManagedDirectoryId().getTeamsId());
            log.debug(message.toString());
          }

          // An orphan that already has an expiration is deleted right away; an exception from the
          // delete ends the whole run and leaves the rest of the list unprocessed.
          cleanUpManagedDirectory(managedDirectory, request, session);
        }
      }

      if (workingDirProcessMap != null && workingDirProcessMap.size() > 0)
      {
        // The BPM service is obtained for the user named in the BPM_USER preference rather than
        // the session's login name, while the current session is still passed along.
        String bpmCleanTimerUserId = Preferences.getPreference(
            "BPM", "SERVER",
            "BPM_USER");

        BPMService bpmService = null;
        try
        {
          bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(
              bpmCleanTimerUserId, session);

          List<ProcessInstance> processInstanceList = null;

          // Copying the key set into a list gives the fixed order needed to slice it into batches
          // with subList.
          List<ProcessInstanceId> processInstanceIdList = new ArrayList<ProcessInstanceId>(
              workingDirProcessMap.keySet());

          if (processInstanceIdList != null)
          {
            List<ProcessInstanceId> subList = null;
            int toIndex = 0, fromIndex = 0;
            boolean isDone = true;
            int count = processInstanceIdList.size();
            processInstanceList = new ArrayList<ProcessInstance>();
            int perBatch = Preferences.getIntPreference(
                "BPM",
                "SERVER",
                "MAX_PROCESS_INSTANCES_PER_BATCH",
                100);
            // Walks the id list in windows of perBatch ids. With 250 ids and 100 per batch, the
            // slices are [0,100), [100,200) and [200,250), and that last slice sets isDone to
            // false, so the loop ends after it. With exactly 200 ids, [100,200) is the last slice.
            while (isDone)
            {
              toIndex = fromIndex + perBatch;

              if (toIndex < count)
              {
                subList = processInstanceIdList.subList(fromIndex, toIndex);
                fromIndex = toIndex;
              }
              else
              {
                subList = processInstanceIdList.subList(fromIndex, count);
                isDone = false;
              }
              try
              {
                // The subList view is copied into a new ArrayList, so the service receives a
                // standalone list rather than a view backed by processInstanceIdList.
                processInstanceList.addAll(bpmService
                    .retrieveProcessInstances(new ArrayList(subList)));
              }
              catch (EldanexBpmException eldanexEx)
              {
                // a batch without any existing process instance is skipped
                if ("message.error.bpm.no-results-found".equalsIgnoreCase(eldanexEx
                    .getMessageId()))
                {
                  // Skipping works for any batch: fromIndex has already been advanced, and on the
                  // last batch isDone is already false, so continue still ends the loop.
                  continue;
                }
                else
                {
                  // Any other BPM error leaves the loop and the method, so no process-bound
                  // directory is deleted in this run; the finally block still clears the cache.
                  throw eldanexEx;
                }
              }
            }
          }

          if (processInstanceList != null && processInstanceList.size() > 0)
          {
            ProcessInstanceStatus status;
            for (ProcessInstance<Context> processInstance : processInstanceList)
            {
              status = processInstance.getStatus();
              ManagedDirectory workingDir = workingDirProcessMap
                  .get(processInstance.getId());

              // Only ERROR and COMPLETED count as ended; an instance in any other status keeps its
              // directory for a later run.
              if (status == ProcessInstanceStatus.ERROR
                  || status == ProcessInstanceStatus.COMPLETED)
              {
                if (log.isDebugEnabled())
                {
                  StringBuilder message = new StringBuilder();
                  message.append("Process ");
                  message.append(processInstance.getId().getId());
                  message.append(" is ");
                  message.append(status);
                  message
                      .append(" cleaning up associated Managed Directory id=");
                  message.append(workingDir.getManagedDirectoryId()
                      .getTeamsId());
                  log.debug(message.toString());
                }

                cleanUpManagedDirectory(workingDir, request, session);
              }
              else if (log.isDebugEnabled())
              {
                log.debug("Excluded Process "
                    + processInstance.getId().getId() + " as Status ="
                    + status);
              }

              // remove it if no error thrown
              workingDirProcessMap.remove(processInstance.getId());
            }
          }

          // second pass to clean up the managed directories associated to
          // processes that no longer exist
          Collection<ManagedDirectory> remainingDirectories = workingDirProcessMap.values();
          // What is left in the map are directories whose process instance was not returned by any
          // batch, because each returned instance was removed above whatever its status.
          if (remainingDirectories != null)
          {
            for (ManagedDirectory managedDirectory : remainingDirectories)
            {
              if (log.isDebugEnabled())
              {
                StringBuilder message = new StringBuilder();
                message.append("The process ");
                message.append(managedDirectory.getProcessInstanceId());
                message.append(" was not found. ");
                message.append("Cleaning up Managed Directory id=");
                message.append(managedDirectory.getManagedDirectoryId()
                    .getTeamsId());
                log.debug(message.toString());
              }

              cleanUpManagedDirectory(managedDirectory, request, session);
            }
          }
        }
        finally
        {
          // Runs whether or not the BPM calls failed, and drops the cache category named by the
          // session id in decimal form.
          CacheManager.getInstance().removeCachedCategory(
              Integer.toString(session.getId()));
        }
      }
    }
    // The result carries no result object; the run's effect lies in the updates and deletions made
    // above.
    return new TaskResult<>();
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException
  {
    // no validation is required
  }

  /**
   * Deletes one directory by running a DeleteManagedDirectoryTask with the same request and
   * session; any BaseTeamsException it throws reaches executeTask uncaught.
   */
  private void cleanUpManagedDirectory(ManagedDirectory managedDirectory,
      TaskRequest request, SecuritySession session) throws BaseTeamsException
  {
    DeleteManagedDirectoryTask deleteManagedDirectoryTask = new DeleteManagedDirectoryTask(
        managedDirectory);
    deleteManagedDirectoryTask.execute(request, session);
  }
}
