/*
 * Stateless session bean, reachable through both a local and a remote interface, that manages bulk
 * asset import jobs and their batches. Each public method wraps its arguments in one task object,
 * runs it through the inherited executeTask with the caller's SecuritySession, and takes the
 * task's result object. No state is kept between calls; every rule about storing, retrieving or
 * starting jobs lives in the tasks.
 */
package com.eldanex.asset.bulk.bean;

import com.eldanex.asset.bulk.interfaces.AssetImporterJobsService;
import com.eldanex.asset.bulk.interfaces.AssetImporterJobsServiceLocal;
import com.eldanex.asset.bulk.task.AddOrUpdateImportJobsTask;
import com.eldanex.asset.bulk.task.CreateOrUpdateAssetImporterJobTask;
import com.eldanex.asset.bulk.task.DeleteAssetImporterJobTask;
import com.eldanex.asset.bulk.task.ManageAssetImportJobTask;
import com.eldanex.asset.bulk.task.RetrieveAssetImporterJobTask;
import com.eldanex.asset.bulk.task.RetrieveAssetImporterJobsTask;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.weldero.mediamanager.asset.AssetImporterImportJob;
import com.weldero.mediamanager.asset.AssetImporterJob;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The declared resources bind the teamsdb datasource, the JmsXA connection factory and the events
 * destination into this bean's naming environment under the names listed, so lookups by those
 * names resolve.
 */
@Stateless
@Local(AssetImporterJobsServiceLocal.class)
@Remote(AssetImporterJobsService.class)
@Resources(value = {
  @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
  @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
  @Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events") })
public class AssetImporterJobsBean extends TeamsSessionBean {

  private static final Log log = LogFactory.getLog(AssetImporterJobsBean.class);

  /**
   * Creates import jobs entries in db
   */
  public AssetImporterJob createAssetImporterJob(AssetImporterJob job, SecuritySession session)
      throws BaseTeamsException {
    log.trace(">>createAssetImporterJob");
    CreateOrUpdateAssetImporterJobTask createTask = new CreateOrUpdateAssetImporterJobTask(job);
    // executeTask runs the task with the caller's SecuritySession and the task's result object is
    // returned; a BaseTeamsException raised there propagates unchanged.
    AssetImporterJob newJob = super.executeTask(createTask, session).getResultObject();
    log.trace("<<createAssetImporterJob");
    return newJob;
  }

  /**
   * Updates import jobs entries in db
   */
  public AssetImporterJob updateAssetImporterJob(AssetImporterJob job, SecuritySession session)
      throws BaseTeamsException {

    log.trace(">>updateAssetImporterJob");
    CreateOrUpdateAssetImporterJobTask task = new CreateOrUpdateAssetImporterJobTask(job);
    // This flag is the only difference from createAssetImporterJob, which builds the same task
    // class without it.
    task.setUpdate(true);
    AssetImporterJob updatedJob = super.executeTask(task, session).getResultObject();
    log.trace("<<updateAssetImporterJob");
    return updatedJob;
  }

  /**
   * Retrieves all the import jobs 
   */
  public List<AssetImporterJob> retrieveAssetImporterJobs(SecuritySession session) throws BaseTeamsException {
    log.trace(">>retrieveAssetImporterJobs");
    RetrieveAssetImporterJobsTask task = new RetrieveAssetImporterJobsTask();
    // The annotation silences the unchecked-conversion warning raised when the task result is
    // assigned to a parameterized list.
    @SuppressWarnings("unchecked")
    List<AssetImporterJob> jobs = super.executeTask(task, session).getResultObject();
    log.trace("<<retrieveAssetImporterJobs");
    return jobs;
  }

  /**
   * Retrieves job details using job id
   */
  public AssetImporterJob retrieveAssetImporterJobById(String jobId, SecuritySession session)
      throws BaseTeamsException {
    log.trace(">>retrieveAssetImporterJobById");
    RetrieveAssetImporterJobTask task = new RetrieveAssetImporterJobTask(jobId);
    AssetImporterJob job = super.executeTask(task, session).getResultObject();
    log.trace("<<retrieveAssetImporterJobById");
    return job;
  }

  /**
   * Deletes import job entries from db
   */
  public boolean deleteAssetImporterJob(String jobId, SecuritySession session) throws BaseTeamsException {
    log.trace(">>deleteAssetImporterJob");
    DeleteAssetImporterJobTask deleteTask = new DeleteAssetImporterJobTask(jobId);
    // The result object is unboxed straight into a primitive boolean.
    boolean isDeleted = super.executeTask(deleteTask, session).getResultObject();
    log.trace("<<deleteAssetImporterJob");
    return isDeleted;
  }

  /**
   * Adds AssetImporterJob{@link AssetImporterImportJob} entry to {@link AssetImporterJob}  
   */
  public void addOrUpdateImportjob(String jobId, List<AssetImporterImportJob> importJobs, SecuritySession session)
      throws BaseTeamsException {
    log.trace(">>addOrUpdateImportjob");
    AddOrUpdateImportJobsTask createTask = new AddOrUpdateImportJobsTask(jobId, importJobs);
    // The result is fetched and discarded; only the task's side effects and any exception it
    // throws matter to callers.
    super.executeTask(createTask, session).getResultObject();
    log.trace("<<addOrUpdateImportjob");
  }

  /**
   * starts processing import jobs
   */
  public void startJobProcessing(AssetImporterJob job, SecuritySession session) throws BaseTeamsException {
    log.trace(">>startJobProcessing");
    // The whole job object, not just its id, goes to the task, and its result is discarded as in
    // addOrUpdateImportjob.
    ManageAssetImportJobTask createTask = new ManageAssetImportJobTask(job);
    super.executeTask(createTask, session).getResultObject();
    log.trace("<<startJobProcessing");
  }
}
