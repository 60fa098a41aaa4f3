/*
 * Blocks deletion of lookup domain values that are still referenced, by throwing at the first
 * reference found. executeTask first checks each cascading element bound to the domain. For each
 * one, it compares every cascading row's value at that element's sequence with the ids of the
 * values to delete. It then takes each metadata field found for the query table and asks for the
 * count of assets that hold each value. A normal return, with an empty TaskResult, means no
 * reference was found.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.admin.LookupValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingTableElementEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is used to validate the domain values that are configured for cascading mapping or pointed to
 * by metadata fields.
 *
 */
public class ValidateDomainValuesDeletionTask extends TeamsTask
{

  private static final Log log = LogFactory.getLog(ValidateDomainValuesDeletionTask.class);
  /**
   * Holds the domain id.
   */
  private TeamsIdentifier domainId;
  /**
   * Holds the table name.
   */
  private String queryTableName;
  /**
   * Holds the domain values.
   */
  private Collection<LookupValue> lookupValues;

  /**
   * @param domainId the domain id.
   * @param queryTableName the table name.
   * @param lookupValues the domain values.
   */
  public ValidateDomainValuesDeletionTask(TeamsIdentifier domainId, String queryTableName, Collection<LookupValue> lookupValues)
  {
    this.domainId = domainId;
    this.queryTableName = queryTableName;
    this.lookupValues = lookupValues;
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
          throws BaseTeamsException
  {
    // All three inputs must be non-null; an empty value collection passes and makes both scans do
    // nothing.
    super.assertParameterNotNull("domainId", this.domainId);
    super.assertParameterNotNull("queryTableName", this.queryTableName);
    super.assertParameterNotNull("lookupValues", this.lookupValues);
  }

  @Override
  protected TaskResult executeTask(TaskRequest request, SecuritySession session) 
          throws BaseTeamsException
  {
    log.trace(">>>ValidateDomainValuesDeletionTask");
    TaskResult result = new TaskResult();
    // retrieves the cascading table elements names associated with the domain id.
    List<CascadingTableElementEntity> cascadingTableElementEntities = CascadingGroupEntityStorageManager.getInstance().
            retriveCascadingElementsByDomainId(this.domainId.asString(), request.getStorageContext());
    // A null or empty element list skips the cascading check entirely.
    if (cascadingTableElementEntities != null && cascadingTableElementEntities.size() > 0)
    {
      for (CascadingTableElementEntity cascadingTableElementEntity : cascadingTableElementEntities)
      {
        // retrieves the cascading table values for an cascading element.
        Map<Object, CascadingDomainValue> cascadingDomainValues = CascadingGroupEntityStorageManager.getInstance().
                retrieveCascadingLookupValues(cascadingTableElementEntity.getId().getTableName(), false,
                request.getStorageContext(), session);
        // Values are loaded per cascading table named in the element's id; a null or empty map
        // means that table has nothing to compare.
        if (cascadingDomainValues != null && cascadingDomainValues.size() > 0)
        {
          for (LookupValue valueToDelete : this.lookupValues)
          {
            for (Object key : cascadingDomainValues.keySet())
            {
              CascadingDomainValue cascadingDomainValue = cascadingDomainValues.get(key);
              // Each cascading row holds values for several elements; only the one picked by this
              // element's sequence number is compared, and a row with nothing there is skipped.
              DomainValue domainValue = cascadingDomainValue.getElementValues().get(cascadingTableElementEntity.getElement().getSeq());
              if (domainValue != null)
              {
                // Compares the string form of the stored field value with the lookup value's id,
                // case-sensitively; a field value whose string form is 42 matches only an id equal
                // to the string 42.
                if (domainValue.getFieldValue().toString().equals(valueToDelete.getId()))
                {
                  throw new BaseTeamsException("message.error.domain.delete.domain-value",
                          "The lookup domain value[" + valueToDelete.getValue()
                          + "] cannot be deleted because it is referenced in cascading mapping table[" + cascadingTableElementEntity.getId().getTableName() + "].");
                }
              }
            }
          }
        }
      }
    }

    // checks the table for availability of metadata fields.
    List<MetadataFieldEntity> metadataFieldEntities = MetadataEntityStorageManager.getInstance().
            retrieveMetadataFieldByDomainId(this.queryTableName, request.getStorageContext());

    // The fields are found from queryTableName, not domainId; a null or empty list skips the asset
    // check.
    if (metadataFieldEntities != null && metadataFieldEntities.size() > 0)
    {

      for (MetadataFieldEntity metadataFieldEntity : metadataFieldEntities)
      {
        for (LookupValue valueToDelete : this.lookupValues)
        {
          // One count query per field and value pair, so cost grows as fields times values; for
          // example, 3 fields and 4 values make up to 12 queries, and the first hit stops the
          // loop.
          long assetsAssociatedCountForLookupDomainId = MetadataEntityStorageManager.getInstance().getAssetCountForGivenDomainId(metadataFieldEntity.getMetadataField().getTableName(),
                  metadataFieldEntity.getMetadataField().getColumnName(), valueToDelete.getId(),
                  request.getStorageContext());

          // Any asset that holds the value in that field's column blocks the whole operation, and
          // the message does not name the value.
          if (assetsAssociatedCountForLookupDomainId > 0)
          {
            throw new BaseTeamsException(ErrorCode.METADATA.UNABLE_TO_UPDATE_LOOKUP_DOMAIN_TABLE,
                    "Can't update Lookup Domain Table, one/more changed domain values(s) are associated with assets.");
          }
        }
      }
    }
    log.trace("<<<ValidateDomainValuesDeletionTask");
    // Reaching here means no cascading row and no asset referenced any of the values.
    return result;
  }
}
