package com.weldero.mediamanager.asset.bulk;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.admin.task.GetAllDomainValueValidationsTask;
import com.eldanex.server.metadata.cascading.task.RetrieveCascadingGroupByIdTask;
import com.eldanex.server.metadata.entity.DomainValueValidationStorageManager;
import com.weldero.server.util.RemoteEjbServiceProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for handling metadata for various purpose like 
 * domain validation, cascading field validation, setting metadata 
 * and extracting metadata.
 * 
 */
public class MetadataHandler {

    private static final Log log = LogFactory.getLog(MetadataHandler.class);
    // currently logged in session.
    private SecuritySession session;
    // flag to specify whether or not domain values are keyed by display or
    // field-value.
    private boolean domainedFieldsByValue;
    // lazy loaded lookup domain values.
    private HashMap<TeamsIdentifier, HashMap<String, Object>> lookupDomainValues;
    // lazy loaded cascading group.
    private HashMap<TeamsIdentifier, CascadingGroup> cascadingGroups;

    // lazy loaded cascading values.
    private HashMap<TeamsIdentifier, HashSet<Object>> cascadingValues;

    // job log instance.
    private AssetImportJobLog jobLog;

    private TaskRequest taskRequest ;
    
    /**
     * @param secSession
     * @param domainedFieldsByValue
     * @param jobLog
     * @param request
     */
    MetadataHandler(SecuritySession secSession, boolean domainedFieldsByValue, AssetImportJobLog jobLog,TaskRequest request) {
        this.session = secSession;
        this.lookupDomainValues = new HashMap<TeamsIdentifier, HashMap<String, Object>>();
        this.cascadingGroups = new HashMap<TeamsIdentifier, CascadingGroup>();
        this.cascadingValues = new HashMap<TeamsIdentifier, HashSet<Object>>();
        this.domainedFieldsByValue = domainedFieldsByValue;
        this.jobLog = jobLog;
        this.taskRequest = request ;
    }

    /**
     * Gets a map of domain values for a field, keyed by display value.
     * 
     * @param id
     * @return
     * @throws BaseTeamsException
     */
    private HashMap<String, Object> getLookupDomainValues(TeamsIdentifier id) throws BaseTeamsException {
        // Domain values are loaded once per domain id and reused for the lifetime of this handler.
        // Changes made on the server after the first load are not seen.
        HashMap<String, Object> domainVals = lookupDomainValues.get(id);
        if (domainVals == null) {
            List<DomainValue> dValsList;
            try {
                log.debug("Retrieving domain values for :" + id);
                // Both branches must produce the same list of DomainValue; only the transport
                // differs, a remote EJB on TomEE or a local task otherwise.
                if (AssetImportManager.isTomeeServer()) {
                    dValsList = RemoteEjbServiceProvider.getMetadataRemoteService().retrieveAllValidDomainValuesForDomain(id, session);
                } else {
                    dValsList = (List<DomainValue>) new GetAllDomainValueValidationsTask(id, DomainValueValidationStorageManager.VALUES_TYPE_ENUM.VALIDATED_VALUES.name()).execute(taskRequest, session)
                            .getResultObject();
                }
            } catch (Exception e) {
                // Any retrieval failure, including a cast or transport error, is rethrown as a
                // BaseTeamsException with the cause attached.
                throw new BaseTeamsException("retrieve-lookup-domain-failed", "Unable to retrieve the look up domain", e);
            }
            domainVals = new HashMap<String, Object>();
            for (DomainValue dVal : dValsList) {
                // Display values are map keys, so two domain entries sharing a display label
                // collapse into one entry. Only the last field value read survives, and the
                // earlier one can no longer be resolved from its label.
                if (domainVals.containsKey(dVal.getDisplayValue())) {
                    // duplicate display value; the later one wins.
                }
                domainVals.put(dVal.getDisplayValue(), dVal.getFieldValue());
            }
            lookupDomainValues.put(id, domainVals);
        }
        return domainVals;
    }

    /**
     * Validates a field that is of domained type.
     * 
     * @param field
     * @throws BaseTeamsException
     */
    void validateDomainedField(MetadataField field) throws BaseTeamsException {
        HashMap<String, Object> domainVals = getLookupDomainValues(field.getDomainId());
        List<Object> valObjs = null;
        if (field.isTabular()) {
            // Tabular fields carry a list of values; a scalar field is wrapped into a one-element
            // list so both cases share the loop below.
            valObjs = new ArrayList<Object>(((MetadataTableField) field).getListOfValues());
        } else {
            valObjs = new ArrayList<Object>(Arrays.asList(field.getValue()));
        }
        List<String> invalidValues = new ArrayList<String>();
        for (Object valObj : valObjs) {
            if (valObj == null) {
                continue;
            }
            Object actualValue = ((MetadataValue) valObj).getValue();
            if (actualValue == null)
                continue;
            // When domains are keyed by display value, the incoming value must be a display label
            // (a key of the lookup map). Otherwise it must be a stored field value (a value of the
            // map), which needs a linear scan per value.
            if (domainedFieldsByValue && !domainVals.containsKey(actualValue)) {
                invalidValues.add(String.valueOf(actualValue));
                jobLog.error("Invalid domain value specified for field with id:" + field.getDomainId() + " whose value is:" + actualValue);
                continue;
            }
            if (!domainedFieldsByValue && !domainVals.containsValue(actualValue)) {
                invalidValues.add(String.valueOf(actualValue));
                jobLog.error("Invalid domain value specified for field with id:" + field.getDomainId() + " whose value is:" + actualValue);
            }
        }
        // Every invalid value is written to the job log before a single exception is thrown. One
        // bad field therefore reports all of its bad values at once.
        if (invalidValues.size() > 0) {
            throw new BaseTeamsException("invalid-field-value", "Invalid field value for the field:" + field.getPrompt());
        }
    }

    /**
     * Gets the cascading group for the specified id.
     * 
     * @param id
     * @return
     * @throws BaseTeamsException
     */
    private CascadingGroup getCascadingGroup(TeamsIdentifier id) throws BaseTeamsException {
        CascadingGroup cGroup = this.cascadingGroups.get(id);
        if (cGroup == null) {
            try {
                log.debug("Retrieve cascading group:" + id);
                if (AssetImportManager.isTomeeServer()) {
                    cGroup = RemoteEjbServiceProvider.getMetadataRemoteService().retrieveCascadingGroupByIds(id.asTeamsIdList(), true, false, session).get(id);
                } else {
                    cGroup = new RetrieveCascadingGroupByIdTask(true, false, id).execute(taskRequest, session).getResultObject();
                }
            } catch (Exception e) {
                throw new BaseTeamsException("retrieve-cascading-group-failed", "Unable to retrieve required cascading group", e);
            }
            // Null results are not cached, so a missing group is fetched again on every request
            // for that id.
            if (cGroup != null) {
                cascadingGroups.put(id, cGroup);
            }
        }
        return cGroup;
    }

    /**
     * Gets the cascading vals for the specified id.
     * 
     * @param id
     * @return
     * @throws BaseTeamsException
     */
    private HashSet<Object> getCascadingValues(TeamsIdentifier id) throws BaseTeamsException {
        HashSet<Object> valsSet = this.cascadingValues.get(id);
        if (valsSet == null) {
            CascadingGroup cGroup = getCascadingGroup(id);
            valsSet = new HashSet<Object>();
            // The set is cached before it is filled. If filling throws, the partly filled set
            // stays cached for this id.
            cascadingValues.put(id, valsSet);
            // Throws NullPointerException when no group exists for the id, because
            // getCascadingGroup returns null in that case. The empty set is already cached at this
            // point, so a later call for the same id returns that empty set and every value then
            // fails validation.
            List<CascadingDomainValue> cdValsList = cGroup.getCascadingDomainValues();
            for (CascadingDomainValue val : cdValsList) {
                valsSet.add(val.getFieldValue());
            }
        }
        return valsSet;
    }

    /**
     * Validates the cascading field against the cascading group. It assumes
     * that the value is cascading field valued which is the value gathered from
     * metadata element parsing.
     * 
     * @param field
     * @throws BaseTeamsException
     */
    void validateCascadingGroup(MetadataField field) throws BaseTeamsException {
        HashSet<Object> cdValsSet = getCascadingValues(field.getCascadingGroupId());

        List<Object> valStrs;
        if (field.isTabular()) {
            valStrs = new ArrayList<Object>(((MetadataTableField) field).getListOfValues());
        } else {
            valStrs = new ArrayList<Object>(Arrays.asList(field.getValue()));
        }

        List<String> invalidValues = new ArrayList<String>();
        for (Object valStr : valStrs) {
            // Null entries are skipped as in validateDomainedField. A null value inside an entry
            // still reaches the contains check and is reported as invalid.
            if (valStr == null) {
                continue;
            }
            Object actualValue = ((MetadataValue) valStr).getValue();
            // The cast requires every value to be a String; any other type throws
            // ClassCastException rather than being reported as invalid.
            if (!cdValsSet.contains((String) actualValue)) {
                jobLog.error("Invalid cascading value specified for field with id:" + field.getDomainId() + " whose value is:" + actualValue);
                invalidValues.add((String) actualValue);
            }
        }
        if (invalidValues.size() > 0) {
            throw new BaseTeamsException("invalid-field-value", "Invalid field value for the field:" + field.getPrompt());
        }

    }

    /**
     * * Sets or adds new value to the field depending on the sent in
     * parameters.
     * 
     * @param workingField
     * @param val
     * @param tableField
     * @throws BaseTeamsException
     */
    void setOrAddFieldValue(MetadataField workingField, Object val, boolean tableField) throws BaseTeamsException {
        Object realVal = getRealValue(workingField, val);
        if (tableField) {
            ((MetadataTableField) workingField).addValue(realVal);
        } else {
            workingField.setValue(realVal);
        }
    }

    /**
     * Based on configuration, domained values are mapped as display vals or
     * field values. For set up purposes, domained values corresponding to the
     * configured name are returned.
     * 
     * @param field
     * @param inVal
     * @return
     * @throws BaseTeamsException
     */
    private Object getRealValue(MetadataField field, Object inVal) throws BaseTeamsException {
        Object realVal = null;
        // When values are keyed by field value, the input is already the stored value and is
        // passed through unchanged. Translation happens only for domained fields keyed by display
        // value.
        if (!domainedFieldsByValue) {
            realVal = inVal;
        } else if (field.getDomained()) {
            // Translates a display label to its stored field value. An unknown non-empty label is
            // logged and rejected here.
            realVal = getLookupDomainValues(field.getDomainId()).get((String) inVal);
            if (realVal == null && inVal != null && !"".equals(inVal)) {
                jobLog.error("Invalid domain value specified for field with id:" + field.getDomainId() + " whose value is:" + inVal);
                throw new BaseTeamsException("invalid-field-value", "Invalid field value for the field:" + field.getPrompt());
            }
        } else {
            realVal = inVal;
        }
        return realVal;
    }

    /**
     * Finds the field, or the table field, whose name matches the given prompt.
     * 
     * @param elements
     * @param promptName
     * @return the matching element, or null if none matches
     */
    public MetadataElement getFieldOrTableByName(List<MetadataElement> elements, String promptName) {
        log.trace("Finding metadata field for the header:" + promptName);
        for (int i = 0; i < elements.size(); i++) {
            // Tables are searched by the names of their columns; the table's own name is never
            // compared. The first match in list order wins.
            if ((elements.get(i)) instanceof com.eldanex.metadata.MetadataTable) {
                MetadataTable mdTable = (com.eldanex.metadata.MetadataTable) elements.get(i);
                MetadataTableField[] tabularFields = mdTable.getTableFields();
                if (tabularFields != null && tabularFields.length > 0) {
                    for (MetadataTableField tField : tabularFields) {
                        if (tField.getName().equals(promptName)) {
                            log.trace("Metadata field for the prompt is :" + tField.getId());
                            return tField;
                        }
                    }
                }
            } else if (elements.get(i).getName().equals(promptName)) {
                log.trace("Metadata field for the prompt is :" + elements.get(i).getId());
                return elements.get(i);
            }
        }
        // Callers must handle null, which is returned when no field or table column has this name.
        return null;
    }
}
