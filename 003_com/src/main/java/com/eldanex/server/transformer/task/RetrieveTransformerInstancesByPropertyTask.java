/*
 * Retrieves the transformer instances that match the given properties for the session, edits them
 * in place and returns the same collection. A share-assets delivery is dropped when the transfer
 * scheme manager reports exactly one scheme. When the properties ask for it, template values in
 * each remaining instance's attribute values are replaced with their resolved values.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.template.TransformerInstanceUtils;
import com.eldanex.server.transformer.entity.TransformerInstanceEntity;
import com.eldanex.server.transformer.entity.TransformerInstanceStorageManager;
import com.eldanex.transfer.TransferSchemeManager;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.transformer.TransformerProperties;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task used to retrieving a collection of transformer from the system repository
 * based on some properties provided to filter data.
 */
public class RetrieveTransformerInstancesByPropertyTask extends TeamsTask<Collection<TransformerInstance>>{
    // Share assets delivery, removed when only one transfer scheme is available
    private static final TeamsIdentifier SHARE_ASSETS_DELIVERY_ID =
        new TeamsIdentifier("ELDANEX.DELIVERY.SHARE ASSETS");

    private static final Log log = LogFactory.getLog(RetrieveTransformerInstancesByPropertyTask.class);
    /**
     * Filter criteria, which must be non-null; they also decide whether template values are
     * resolved.
     */
    private TransformerProperties _properties;

    /**
     * Constructor
     * @param properties	The transformer properties used to filter
     */
    public RetrieveTransformerInstancesByPropertyTask(TransformerProperties properties){
    	_properties = properties;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
       // Checks the properties object, reported under the parameter name transformerId.
       super.assertParameterNotNull("transformerId", _properties);
    }


    @Override
    protected TaskResult<Collection<TransformerInstance>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>RetrieveTransformerInstancesByPropertyTask");
    	// A new storage manager is created on each execution.
    	TransformerInstanceStorageManager<TransformerInstance, TransformerInstanceEntity> storageManger = new TransformerInstanceStorageManager<TransformerInstance, TransformerInstanceEntity>();
        Collection<TransformerInstance> collection = storageManger.retrieveTransformerInstance(_properties, session, request.getStorageContext());

        // Remove the share assets delivery when only one transfer scheme is available
        if (collection != null && !collection.isEmpty()) {
            // Transfer schemes are read once per execution, before the loop.
            String[] transferSchemes = TransferSchemeManager.getInstance().getTransferSchemes();
            Iterator<TransformerInstance> transInfoIterator = collection.iterator();
            while (transInfoIterator.hasNext()) {
                TransformerInstance transInstance = transInfoIterator.next();
                // Removal happens only when exactly one scheme exists; with none or several
                // schemes the instance stays. Removing through the iterator lets the collection
                // change while it is being walked.
                if (transferSchemes.length == 1 && transInstance.getId().equals(SHARE_ASSETS_DELIVERY_ID)) {
                    transInfoIterator.remove();
                    continue;
                }

                // Resolve template values used as instance attribute values
                if (_properties.isResolveTemplateArgumentValues()) {
                    List<TransformerInstanceValue> transArgs = transInstance.getAttributeValues();
                    if (null != transArgs && !transArgs.isEmpty()) {
                        for (TransformerInstanceValue arg : transArgs) {
                            if (TransformerInstanceUtils.checkIsTemplateValue(arg.getValue())) {
                                arg.setValue(TransformerInstanceUtils.getTemplateValue(request, session,
                                    arg.getValue()));
                            }
                        }
                    }
                }
            }
        }

        // Create/set task result
        TaskResult<Collection<TransformerInstance>> result = new TaskResult<Collection<TransformerInstance>>();
        result.setResultObject(collection);
        log.trace("<<<RetrieveTransformerInstancesByPropertyTask");
        return result;
    }


}
