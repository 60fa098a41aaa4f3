package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.template.TransformerInstanceUtils;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transfer.TransferSchemeManager;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerProperties;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task used to retrieving a collection of transformer from the system repository 
 * based on some properties provided to filter data.
 * 
 * <table border="1">
 * <caption>Input</caption>
 * <thead>
 *  <tr bgcolor='#eeeeff'>
 *    <th align='left'>Parameter</th>
 *    <th align='left'>Description</th>
 *   </tr>
 * </thead>
 * <tbody>
 *   <tr valign="top"><td>properties</td><td>Transformer properties</td></tr>
 * </tbody>
 * </table>
 *
 * <table border="1">
 * <caption>Output</caption>
 * <thead>
 *  <tr bgcolor='#eeeeff'>
 *    <th align='left'>Item</th>
 *    <th align='left'>Description</th>
 *   </tr>
 * </thead>
 * <tbody>
 *   <tr valign="top"><td>collection</td><td>Collection of <code>TransformerInfo </code></td></tr>
 * </tbody>
 * </table>
 * 
 * @see TeamsTask
 * @exclude
 */

public class RetrieveTransformerInfoByPropertyTask extends TeamsTask<Collection<TransformerInfo>>{
    /**
     * Removed from results when only one transfer scheme exists.
     */
    private static final TeamsIdentifier SHARE_ASSETS_DELIVERY_ID = new TeamsIdentifier("ELDANEX.TRANSFORMER.PROFILE.SHARE ASSETS");

    private static final Log log = LogFactory.getLog(RetrieveTransformerInfoByPropertyTask.class);
    private TransformerProperties _properties;
    
    /**
     * Constructor
     * @param properties	The transformer properties used to filter
     */
    public RetrieveTransformerInfoByPropertyTask(TransformerProperties properties){
    	_properties = properties;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
       // The parameter name reported on failure is "transformerId" although the checked value is
       // the properties object.
       super.assertParameterNotNull("transformerId", _properties);
    }
    
  
    @Override
    protected TaskResult<Collection<TransformerInfo>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask");
        Collection<TransformerInfo> collection = TransformerStorageManager.retrieveTransformerInfoByProperty(_properties, request.getStorageContext());
       
        // Remove the share assets transformer when only one transfer scheme is available
        if (collection != null && !collection.isEmpty()) {
            String[] transferSchemes = TransferSchemeManager.getInstance().getTransferSchemes();
            Iterator<TransformerInfo> transInfoIterator = collection.iterator();
            while (transInfoIterator.hasNext()) {
                TransformerInfo transInfo = transInfoIterator.next();
                // With a single transfer scheme the share-assets transformer is dropped; removal
                // goes through the iterator so the collection can be changed during the loop.
                if (transferSchemes.length == 1 && transInfo.getId().equals(SHARE_ASSETS_DELIVERY_ID)) {
                    transInfoIterator.remove();
                    // Removed entries skip template resolution.
                    continue;
                }

                // Resolve template values used as argument default values
                if (_properties.isResolveTemplateArgumentValues()) {
                    List<TransformerArgument> transArgs = transInfo.getArguments();
                    if (null != transArgs && !transArgs.isEmpty()) {
                        for (TransformerArgument arg : transArgs) {
                            if (TransformerInstanceUtils.checkIsTemplateValue(arg.getDefaultValue())) {
                                // Default values are overwritten in place on the returned
                                // TransformerInfo objects.
                                arg.setDefaultValue( TransformerInstanceUtils.getTemplateValue(request,
                                    session, arg.getDefaultValue()));
                            }
                        }
                    }
                }
            }
        }

        // Create/set task result
        TaskResult<Collection<TransformerInfo>> result = new TaskResult<Collection<TransformerInfo>>();
        result.setResultObject(collection);
        log.trace("<<<ExecuteTask");
        return result;
    }

  
}
