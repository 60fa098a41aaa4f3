/*
 * Applies bulk edit rules to the metadata fields and vocabulary term assignments of a group of
 * assets and reports the job through events. executeTask loads the assets for editing, checks
 * metadata edit permission, sends a start event, locks the assets, applies vocabulary rules
 * through saveVocabNodes and scalar and table rules through saveMetadata, and then unlocks them.
 * saveMetadata turns the rules' legacy numeric field ids into field identifiers using a map
 * fetched for each call. Finish events, one per asset plus a summary, are sent after both success
 * and failure, marked accordingly. Every event shares the job id, which is the current time in
 * milliseconds taken when the edit starts.
 */
package com.eldanex.server.asset.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.asset.vocabulary.task.ModifyTermAssignmentsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.legacy.task.LegacyRetrieveLegacyIdToFieldIdMapTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.bulkedit.BulkLogEvents;
import evsara.bulkedit.engine.BulkEditStatus;
import evsara.bulkedit.engine.ModelRules;
import evsara.bulkedit.engine.PropertyRules;
import evsara.bulkedit.engine.ScalarRule;
import evsara.bulkedit.engine.TableRule;
import evsara.bulkedit.engine.VocabNode;

/**
 * Bulk edits a set of metadata properties for multiple assets.
 */
public final class LegacyBulkEditTask extends AssetTask
{
   // constants ----------------------------------------------------------------------------
   private static final Log log = LogFactory.getLog(LegacyBulkEditTask.class);
   
   // fields ------------------------------------------------------------------------------
   private PropertyRules _propertyRules;

   /**
    * constructor
    * @param assetIds
    * @param propertyRules
    */
   public LegacyBulkEditTask(AssetIdentifier[] assetIds, PropertyRules propertyRules)
   {
      // The identifiers go to the base task, and loadAssetsAndSetAssetIds later resolves them into
      // the entities that getAssets returns.
      super(assetIds);
      _propertyRules = propertyRules;
   }

   /**
    * validates
    * @param request
    * @param session
    * @throws com.eldanex.common.exception.BaseTeamsException
    */
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
      throws BaseTeamsException {
      // Only the rules object itself is checked; its vocab rule and model rules may still be null,
      // and executeTask skips each part when they are.
      super.assertParameterNotNull("propertyRules", _propertyRules);
   }

   /**
    * Applies the bulk edit rules to the assets.
    * @param request
    * @param session
    * @throws com.eldanex.common.exception.BaseTeamsException
    */
   protected TaskResult executeTask(TaskRequest request, SecuritySession session) 
      throws BaseTeamsException {

      log.trace(">>executeTask()");
      
      // open up the assets for editing, so they are non-null
      super.loadAssetsAndSetAssetIds(request, true, session);
      // This same array is used for the permission check, locking, editing, unlocking, the finish
      // events and the passed list in the result.
      AssetEntity[] assets = super.getAssets();

      // make sure the session user can edit the assets
      AssetEntityUtil.validateAssetsHavePermission(assets, "text.securityPolicy.permission.MetaDataEditPermission");

      // starting the bulk edit operation
      long bulkJobId = System.currentTimeMillis();
      // The start event is sent before locking, so a failed lock still produces failed finish
      // events under the same job id.
      sendStartEvent(bulkJobId, session);

      // Every failure between the lock and the unlock sends finish events marked failed, then
      // rethrows. A failure in that span unlocks the assets once they have been locked.
      boolean locked = false;
      try {
         // lock the assets
         if (!new LockAssetsTask(assets).execute(request, session).isResultSuccessful()) {
            throw new BaseTeamsException("ComponentMsg131138", "Could not lock one or more assets");
         }
         // The flag is set only after the lock task reports success, so if locking fails the catch
         // block does not try to unlock.
         locked = true;
   
         // vocab
         if (_propertyRules.getVocabRule() != null) {
            VocabNode[] nodes = _propertyRules.getVocabRule().getNodes();
            int vocabRuleType =  _propertyRules.getVocabRule().getRuleType();
            if (nodes != null && nodes.length > 0) {
               saveVocabNodes(assets, nodes, vocabRuleType, request, session);
            }
         }

         // metadata
         if (_propertyRules.getModelRules() != null &&
             !_propertyRules.getModelRules().isEmpty()) {
            saveMetadata(assets, _propertyRules.getModelRules(), request, session);
         }
         
         // unlock the assets
         locked = false;
         // Because the flag was cleared just before this call, an exception from this unlock does
         // not trigger a second unlock in the catch block, though it still sends failed finish
         // events and is rethrown. An unsuccessful result only logs a warning, and the edit still
         // counts as successful.
         if (!new UnlockAssetsTask(assets).execute(request, session).isResultSuccessful()) {
            log.warn("Unable to unlock one or more assets");
         }
      }
      catch (BaseTeamsException bte) {
         if (locked) {
            try {
               // Cleanup failures are only logged, so the exception rethrown below is the original
               // one from the edit and not one from the unlock.
               if (!new UnlockAssetsTask(assets).execute(request, session).isResultSuccessful()) {
                  log.warn("Unable to unlock one or more assets");
               }
            }
            catch (BaseTeamsException ue) {
               log.warn("Unable to unlock one or more assets", ue);
            }
         }
         // If sending these events throws, that exception propagates in place of bte.
         sendFinishEvents(bulkJobId, false, session);
         throw bte;
      }

      // success
      sendFinishEvents(bulkJobId, true, session);
      
      // This is reached only when nothing threw, and any failure aborts the whole edit, so every
      // asset is listed as passed.
      TaskResult result = new TaskResult();
      
      // build the return object
      BulkEditStatus status = new BulkEditStatus(bulkJobId);
      for (int i=0; i<assets.length; i++) {
         status.addToPassed(assets[i].getAsset().getAssetId().asString());
      }
      result.setResultObject(status);
      
      log.trace("<<executeTask()");
      return result;

   }

   /**
    * Sends the start event.
    *
    * @param eventId
    * @param session
    * @throws com.eldanex.common.exception.BaseTeamsException
    */
   private void sendStartEvent(long eventId, SecuritySession session) throws BaseTeamsException {

      log.trace(">>sendStartEvent()");
      // creating the event
      Event startEvent = new Event(EventConstants.EventContextType.INFO,
            2883584,
            BulkLogEvents.START_BULK_EDIT,
            new NameValue[]{new NameValue("Total Assets", super.getAssetIds().length)});
      // The job is identified by its millisecond id in both the object id and the name; for
      // eventId 42 the name is "Bulk Edit 42", the same name the summary finish event uses.
      startEvent.setObjectType("JOB");
      startEvent.setObjectId(Long.toString(eventId));
      startEvent.setObjectName(new StringBuilder("Bulk Edit ").append(eventId).toString());

      // send it out
      EventPublisher.sendTeamsEvent(startEvent, false, session);
      log.trace("<<sendStartEvent()");
   }

   /**
    * Sends the finish event
    *
    * @param eventId
    * @param success
    * @param session
    * @throws com.eldanex.common.exception.BaseTeamsException
    */
   private void sendFinishEvents(long eventId, boolean success, SecuritySession session) throws BaseTeamsException {

      log.trace(">>sendFinishEvent()");
      int totalAssets = super.getAssetIds().length;
      // There is one slot per asset id plus a final slot for the summary; for 3 ids the array
      // holds 4 events, indices 0 to 2 for the assets and 3 for the summary.
      Event[] events = new Event[totalAssets + 1];
      // Every per-asset event gets the same outcome identifier, because the edit either succeeds
      // for all assets or fails for all.
      TeamsIdentifier assetEventId = (success ? BulkLogEvents.SUCCESS_BULK_EDIT
                                                 : BulkLogEvents.FAIL_BULK_EDIT);

      // creating the events
      String eId = Long.toString(eventId);
      AssetEntity[] assets = super.getAssets();
      for (int i=0; i<assets.length; i++) {

         // Each per-asset event carries the asset id as a name value, the asset's name as the
         // object name, and the job id as the object id, so all of a job's events can be grouped
         // by that id.
         NameValue[] values = new NameValue[]{new NameValue("Asset Id", assets[i].getAsset().getAssetId().asString())};
         events[i] = new Event(EventConstants.EventContextType.INFO,
            2883584,
            assetEventId, values);

         events[i].setObjectType("JOB");
         events[i].setObjectName(assets[i].getAsset().getName());
         events[i].setObjectId(eId);
      }

      // summary event
      NameValue[] values = new NameValue[] {
         new NameValue("Total Assets", totalAssets),
         new NameValue("No passed", (success ? totalAssets : 0)),
         new NameValue("No failed", (success ? 0 : totalAssets))
      };

      // The summary counts are all or nothing: for 5 assets, success reports 5 passed and 0
      // failed, and failure reports 0 passed and 5 failed.
      events[events.length-1] = new Event(EventConstants.EventContextType.INFO,
            2883584,
            BulkLogEvents.END_BULK_EDIT, values);
      events[events.length-1].setObjectName(new StringBuilder("Bulk Edit ")
                                                          .append(eventId).toString());
      events[events.length-1].setObjectId(eId);
      events[events.length-1].setObjectType("JOB");

      // sending events
      EventPublisher.sendTeamsEvents(events, false, session);
      log.trace("<<sendFinishEvent()");
   }

   /**
    * Saves the metadata rules
    *
    * @param assets
    * @param modelRules
    * @param session
    * @throws com.eldanex.common.exception.BaseTeamsException
    */
   private void saveMetadata(AssetEntity[] assets, ModelRules modelRules, TaskRequest request, SecuritySession session) 
      throws BaseTeamsException {
      log.trace(">>saveMetadata()");
      MetadataCollection mc = new MetadataCollection();

      LegacyRetrieveLegacyIdToFieldIdMapTask legacyToFieldIdMapTask = new LegacyRetrieveLegacyIdToFieldIdMapTask();
      // The map is keyed by the legacy ids that the rules carry. It is fetched again each time
      // metadata is saved.
      Map legacyIdMap = legacyToFieldIdMapTask.execute(request, session).getResultObject();
      
      // Scalar fields and then table fields go into one collection, which a single
      // SaveMetadataTask applies to all assets. An unsuccessful save becomes an exception that
      // aborts the edit and leads to the unlock and failed events in executeTask.
      addScalarFields(mc, modelRules.getScalarRules(), legacyIdMap);
      addTabularFields(mc, modelRules.getTableRules(), legacyIdMap);
      if (!new SaveMetadataTask(assets, mc).execute(request, session).isResultSuccessful()) {
         throw new BaseTeamsException("ComponentMsg131124", "Unable to save asset metadata");
      }
      log.trace("<<saveMetadata()");
   }

   /**
    * Adds the table fields and values from the table rules.
    *
    * @param mc
    * @param tableRules
    */
   private void addTabularFields(MetadataCollection mc, TableRule[] tableRules, Map legacyIdMap) 
      throws BaseTeamsException {
      
      boolean debug = log.isDebugEnabled();
      for (int ruleIdx=0; ruleIdx<tableRules.length; ruleIdx++) {
         TableRule rule = tableRules[ruleIdx];

         // we do not support the engine property
         if (rule.getRuleType() == 3) {
            throw new BaseTeamsException("ComponentMsg65546", "The tranform functions for bulk edit are no longer supported");
         }

         int[] colIds = rule.getColumns();
         // One field is made per column id, in column order, so tableFields[c] lines up with
         // rowValues[c] for each row below.
         MetadataTableField[] tableFields = new MetadataTableField[colIds.length];
         for (int colIdx=0; colIdx<colIds.length; colIdx++) {
            TeamsIdentifier fieldId = (TeamsIdentifier)legacyIdMap.get(colIds[colIdx]);
            // A column with no mapped field id throws before the save runs, so the fields already
            // added to the local collection are never saved.
            if (fieldId == null) {
               throw new BaseTeamsException("ComponentMsg655393",
                   "Unable to find a field id for legacy (FMC) id " + colIds[colIdx] + 
                   ". Please verify your metadata configuration.");
            }

            // wrapping with if-stmt to avoid expensive string concat when not necess
            if (debug) {
               log.debug("Processing tabular field " + fieldId);
            }

            tableFields[colIdx] =  new MetadataTableField(fieldId);
            mc.addMetadataElement(tableFields[colIdx]);
         } // next col

         // no need to get rows if we are clearing the values
         if (rule.getRuleType() == 3) {
            if (debug) log.debug("Table values will be cleared");
            continue;
         }

         // add each value
         int rows = rule.numOfRows();
         for (int rowIdx=0; rowIdx<rows; rowIdx++) {

            if (debug) {
               log.debug("Processing row " + rowIdx);
            }
            
            // Each row is an array of strings indexed by column position.
            String[] rowValues = rule.getRow(rowIdx);

            for (int cIdx=0; cIdx<tableFields.length; cIdx++) {

               // what to do if a string value is a space " ", but empty fields have a space in them?
               String value = rowValues[cIdx];
               // A null or empty string is stored as an empty value rather than skipped, so every
               // column gets one value per row; for the row {"a", ""} the first column gets "a"
               // and the second gets an empty value.
               if (value != null && value.length() > 0) {
                  tableFields[cIdx].addValue(new MetadataValue(value));
                  if (debug) {
                     log.debug("Set value " + value + " for field " + tableFields[cIdx].getId());
                  }
               }
               else {
                  tableFields[cIdx].addValue(new MetadataValue());
                  if (debug) {
                     log.debug("Set null value for field " + tableFields[cIdx].getId());
                  }
               }
            } // next column
         } // next row
      } // next rule
   }

   /**
    * Adds the scalar fields and values from the scalar rules.
    *
    * @param mc
    * @param scalarRules
    */
   private void addScalarFields(MetadataCollection mc, ScalarRule[] scalarRules, Map legacyIdMap) 
      throws BaseTeamsException {

      boolean debug = log.isDebugEnabled();
      for (int i=0; i<scalarRules.length; i++) {

         // Type 3 is rejected here as it is for table rules, before the field id is looked up.
         if (scalarRules[i].getRuleType() == 3) {
            throw new BaseTeamsException("ComponentMsg65546", "The tranform functions for bulk edit are no longer supported");
         }

         // A scalar rule names one legacy field id, which is looked up in the same map as the
         // table columns.
         TeamsIdentifier fieldId = (TeamsIdentifier)legacyIdMap.get(scalarRules[i].getFieldId());
         if (fieldId == null) {
            throw new BaseTeamsException("ComponentMsg655393",
                "Unable to find a field id for legacy (FMC) id " + scalarRules[i].getFieldId() +
                ". Please verify your metadata configuration.");
         }

         // wrapping with if-stmt to avoid expensive string concat when not necess
         if (debug) {
            log.debug("Processing scalar field " + fieldId);
         }

         MetadataField mf = new MetadataField(fieldId);
         
         // Any type other than 1 leaves the field with no value. The field is still added below,
         // so the save is given that field without a value.
         if (scalarRules[i].getRuleType() != 1) {
            if (debug) log.debug("Value will be cleared");
         }
         else {
            String value = scalarRules[i].getValue();
            // With type 1, a null or empty value also leaves the field without a value, the same
            // result as clearing it.
            if (value != null && value.length() > 0) {
               mf.setValue(new MetadataValue(value));
               if (debug) {
                  log.debug("Set value " + value);
               }
            }
            else if (debug) {
               log.debug("Set null value");
            }
         }

         // Every scalar rule adds its field, whether or not a value was set.
         mc.addMetadataElement(mf);
      }
   }

   /**
    * Saves the nodes to vocabulary
    *
    * @param nodes
    * @param session
    * @throws com.eldanex.common.exception.BaseTeamsException
    */
   private void saveVocabNodes(AssetEntity[] assets, VocabNode[] nodes, int vocabRuleType, TaskRequest request, SecuritySession session)
         throws BaseTeamsException {
      log.trace(">>>SaveVocabNodes");
      TeamsIdentifier[] termIds = new TeamsIdentifier[nodes.length];
      for (int i = 0; i < termIds.length; i++) {
         // Node ids are ints turned into string identifiers; node id 17 becomes the identifier
         // "17".
         termIds[i] = new TeamsIdentifier(Integer.toString(nodes[i].getId()));
      }

      ModifyTermAssignmentsTask task = null;
      // Rule type 2 adds terms, 1 replaces them and 3 removes them. Any other type leaves the task
      // null, so no terms change, but the closing debug message is still logged.
      if (vocabRuleType == 2) {
         task = new ModifyTermAssignmentsTask(assets, termIds, ModifyTermAssignmentsTask.MODIFY_MODE_ADD);
      }
      else if (vocabRuleType == 1) {
         task = new ModifyTermAssignmentsTask(assets, termIds, ModifyTermAssignmentsTask.MODIFY_MODE_REPLACE);
      }
      else if (vocabRuleType == 3) {
         task = new ModifyTermAssignmentsTask(assets, termIds, ModifyTermAssignmentsTask.MODIFY_MODE_REMOVE);
      }

      if (task != null) {
         // A failed term assignment task aborts the whole edit.
         if (!task.execute(request, session).isResultSuccessful()) {
            throw new BaseTeamsException("ComponentMsg131124", "Unable to save asset metadata");
         }
      }
      
      log.debug("Vocabulary terms adjusted (could be append, replace, or delete).");
      log.trace("<<<SaveVocabNodes");
   }

}
