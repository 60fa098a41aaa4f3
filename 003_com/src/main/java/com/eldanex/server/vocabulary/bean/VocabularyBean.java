/*
 * Stateless session bean, reachable both locally and remotely, that carries out vocabulary
 * operations by turning each call into a task object and running it through the inherited
 * executeTask with the caller's security session. Each method builds its task from the arguments,
 * executes it, casts the task result's object to the declared return type and brackets the work
 * with trace log lines. The bean keeps no state of its own beyond the static logger. A datasource,
 * a JMS connection factory and an event destination are declared on the bean so they can be looked
 * up by their names.
 */
package com.eldanex.server.vocabulary.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.vocabulary.task.CreateRootTermTask;
import com.eldanex.server.vocabulary.task.CreateTermsTask;
import com.eldanex.server.vocabulary.task.DeleteTermTask;
import com.eldanex.server.vocabulary.task.ExportThesaurusTask;
import com.eldanex.server.vocabulary.task.ImportThesaurusTask;
import com.eldanex.server.vocabulary.task.LockRootTermTask;
import com.eldanex.server.vocabulary.task.RetrieveNumberOfAssetsAssignedToTermsTask;
import com.eldanex.server.vocabulary.task.RetrieveTermPathTask;
import com.eldanex.server.vocabulary.task.RetrieveTermsBySearchStringTask;
import com.eldanex.server.vocabulary.task.RetrieveTermsTask;
import com.eldanex.server.vocabulary.task.UnlockRootTermTask;
import com.eldanex.server.vocabulary.task.UpdateTermTask;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermCriteria;
import com.eldanex.vocabulary.TermDataRequest;
import com.eldanex.vocabulary.interfaces.VocabularyService;
import com.eldanex.vocabulary.interfaces.VocabularyServiceLocal;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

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
import org.jboss.ejb3.annotation.Clustered;

@Stateless
@Local({ VocabularyServiceLocal.class })
@Remote({ VocabularyService.class })
@Resources(value = { @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
        @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
        @Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") })
@Clustered
public class VocabularyBean extends TeamsSessionBean
{
   // Entry traces use >>> and exit traces use <<< (or >> and << for import and export); if
   // executeTask throws, the exit trace is never written.
   private final static Log log = LogFactory.getLog(VocabularyBean.class);


   // Returns a count of assets for each given node, with no filter flags passed to the task; the
   // key and value types of the raw map are set by the task.
   public Map retrieveNumberOfAssetsAssignedToTerms(TeamsIdentifier[] nodeIds, SecuritySession securitySession) throws BaseTeamsException
   {
      log.trace(">>>RetrieveNumberOfAssetsAssignedToTerms");

      // Only this method and its filtered variant reject a null session up front, before any task
      // is built.
      if (securitySession==null) throw new BaseTeamsException("message.error.default", "security session argument cannot be null");

      RetrieveNumberOfAssetsAssignedToTermsTask task = new RetrieveNumberOfAssetsAssignedToTermsTask(nodeIds);

      TaskResult taskResult = this.executeTask(task, securitySession);

      // The result is read through getResultDetails here, while the service methods below call
      // getResultObject on the TaskResult directly.
      Map nodeAssetsMap = (Map)taskResult.getResultDetails().getResultObject();

      log.trace("<<<RetrieveNumberOfAssetsAssignedToTerms");

      return nodeAssetsMap;
   }

   // Same as the method above, but it forwards the two filter flags to the task, which decides
   // which assets they exclude.
   public Map retrieveNumberOfAssetsAssignedToTermsWithFilters(TeamsIdentifier[] nodeIds, boolean filterDeleted, boolean filterOldVersions, SecuritySession securitySession) throws BaseTeamsException
   {
      log.trace(">>>RetrieveNumberOfAssetsAssignedToTermsWithFilters");

      if (securitySession==null) throw new BaseTeamsException("message.error.default", "security session argument cannot be null");

      RetrieveNumberOfAssetsAssignedToTermsTask task = new RetrieveNumberOfAssetsAssignedToTermsTask(nodeIds, filterDeleted, filterOldVersions);

      TaskResult taskResult = this.executeTask(task, securitySession);

      Map nodeAssetsMap = (Map)taskResult.getResultDetails().getResultObject();

      log.trace("<<<RetrieveNumberOfAssetsAssignedToTermsWithFilters");

      return nodeAssetsMap;
   }

   //---------------------------------------- Begin VocabularyService Implementation ---------------------------------------------------

   public TeamsNumberIdentifier createRootTerm(Term term, SecuritySession securitySession) throws BaseTeamsException
   {
      log.trace(">>>CreateRootTerm");

      // No null check on the session here; it goes to executeTask as given.
      CreateRootTermTask task = new CreateRootTermTask(term);
      TaskResult result = executeTask(task, securitySession);
      // The cast throws ClassCastException if the task yields anything other than a
      // TeamsNumberIdentifier.
      TeamsNumberIdentifier nodeId = (TeamsNumberIdentifier)result.getResultObject();

      log.trace("<<<CreateRootTerm");

      return nodeId;
   }

   // The task result is discarded, so success is signalled only by the absence of an exception;
   // the same holds for unlock, delete and update.
   public void lockRootTerm(TeamsNumberIdentifier nodeId, SecuritySession securitySession) throws BaseTeamsException
   {
      log.trace(">>>LockRootTerm");

      LockRootTermTask task = new LockRootTermTask(nodeId);
      executeTask(task, securitySession);

      log.trace("<<<LockRootTerm");
   }

   public void unlockRootTerm(TeamsNumberIdentifier nodeId, SecuritySession securitySession) throws BaseTeamsException
   {
      log.trace(">>>UnlockRootTerm");

      UnlockRootTermTask task = new UnlockRootTermTask(nodeId);
      executeTask(task, securitySession);

      log.trace("<<<UnlockRootTerm");
   }

   public void deleteTerm(TeamsNumberIdentifier nodeId, SecuritySession securitySession) throws BaseTeamsException
   {
      log.trace(">>>DeleteTerm");

      DeleteTermTask task = new DeleteTermTask(nodeId);
      executeTask(task, securitySession);

      log.trace("<<<DeleteTerm");
   }

   public void updateTerm(Term term, SecuritySession securitySession) throws BaseTeamsException
   {
      log.trace(">>>UpdateTerm");

      UpdateTermTask task = new UpdateTermTask(term);
      executeTask(task, securitySession);

      log.trace("<<<UpdateTerm");
   }

   // Creates all terms in one task; the returned identifier list comes from an unchecked cast of
   // whatever list the task produced.
   public List<TeamsNumberIdentifier> createTerms(List<Term> termList, SecuritySession securitySession) throws BaseTeamsException
   {
      log.trace(">>>CreateTerms");

      CreateTermsTask task = new CreateTermsTask(termList);
      TaskResult result = executeTask(task, securitySession);
      List<TeamsNumberIdentifier> nodeIdList = (List<TeamsNumberIdentifier>)result.getResultObject();

      log.trace("<<<CreateTerms");

      return nodeIdList;
   }

   public List<Term> retrieveTerms(TermCriteria criteria, TermDataRequest request, SecuritySession securitySession) throws BaseTeamsException
   {
      log.trace(">>>RetrieveTerms");

      RetrieveTermsTask task = new RetrieveTermsTask(criteria, request);
      TaskResult result = executeTask(task, securitySession);
      List<Term> termList = (List<Term>)result.getResultObject();

      log.trace("<<<RetrieveTerms");

      return termList;
   }

   // The loadStartersOnly flag is passed to the task unchanged, and the task decides what it
   // limits.
   public List<Term> retrieveTermsBySearchString(TermCriteria criteria, TermDataRequest request, boolean loadStartersOnly, SecuritySession securitySession) throws BaseTeamsException
   {

      log.trace(">>>retrieveTermsBySearchString");

      RetrieveTermsBySearchStringTask task = new RetrieveTermsBySearchStringTask(criteria,request,loadStartersOnly);
      TaskResult result = executeTask(task, securitySession);
      List<Term> termList = (List<Term>)result.getResultObject();

      log.trace("<<<retrieveTermsBySearchString");

      return termList;

   }

   // Retrieves the terms on the path of a single term, with the request controlling what data is
   // loaded for each.
   public List<Term> retrieveTermPath(TeamsNumberIdentifier termId, TermDataRequest request, SecuritySession securitySession) throws BaseTeamsException
   {
      log.trace(">>>RetrieveTermPath");

      RetrieveTermPathTask task = new RetrieveTermPathTask(termId, request);
      TaskResult result = executeTask(task, securitySession);
      List<Term> termList = (List<Term>)result.getResultObject();

      log.trace("<<<RetrieveTermPath");

      return termList;
   }

   // Imports a thesaurus from the given string through ImportThesaurusTask and returns the Integer
   // status that task produces.
   public Integer loadVocabularies(String inputString, SecuritySession secSession) throws BaseTeamsException
   {
       log.trace("LoadVocabularies>>");

       ImportThesaurusTask task = new ImportThesaurusTask(inputString);
       TaskResult result = executeTask(task, secSession);
       Integer status = (Integer)result.getResultObject();

       log.trace("LoadVocabularies<<");
       return status;
   }

   // The export task writes to the caller's stream; the stream is not closed here, so the caller
   // keeps ownership of it.
   public Integer exportVocabularies(String thesaurusName, OutputStream outStream, SecuritySession secSession) throws BaseTeamsException
   {
      log.trace("ExportVocabularies>>");

      ExportThesaurusTask task = new ExportThesaurusTask(thesaurusName, outStream);
      TaskResult result = executeTask(task, secSession);
      Integer status = (Integer)result.getResultObject();

      log.trace("ExportVocabularies<<");
      return status;
   }

   //---------------------------------------- End VocabularyService Implementation ---------------------------------------------------
}
