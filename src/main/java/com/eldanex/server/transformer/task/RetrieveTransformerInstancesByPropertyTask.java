/*
 * Retrieves transformer instances matching a TransformerProperties filter and returns that same
 * collection after filtering it in place. Entries are removed through the iterator when exactly
 * one transfer scheme exists and the id is the share-assets delivery, or when VIDEO is among the
 * requested content types and the id matches TRANSFORMER_ID_DELIVER_YOUTUBE. When the filter asks
 * for it, template values in the remaining instances' attribute values are resolved directly on
 * those objects, with no copy made.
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
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.transformer.TransformerProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to return the transformer instances
 * matching the specified properties.
 */
public class RetrieveTransformerInstancesByPropertyTask  extends TeamsTask <Collection<TransformerInstance>>
{
	private static final TeamsIdentifier SHARE_ASSETS_DELIVERY_ID = new TeamsIdentifier("ELDANEX.DELIVERY.SHARE ASSETS");


	private static final Log log =
		LogFactory.getLog(RetrieveTransformerInstancesByPropertyTask.class);

	/**
	 * Non-null once validated; supplies the storage filter, the content types and the resolve
	 * flag.
	 */
	private TransformerProperties _properties;

	public RetrieveTransformerInstancesByPropertyTask(TransformerProperties properties)
	{
		_properties=properties;

	}

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        super.assertParameterNotNull("transformerId", _properties);
    }

    protected TaskResult<Collection<TransformerInstance>> executeTask(TaskRequest request, SecuritySession session)
	throws BaseTeamsException
	{
	    log.trace(">>>RetrieveTransformerInstancesByPropertyTask");

	    TransformerInstanceStorageManager<TransformerInstance,TransformerInstanceEntity> storageManger =
	    										TransformerInstanceStorageManager.getInstance();
	    // The session is passed to the storage manager along with the filter and the storage
	    // context.
	    Collection<TransformerInstance> collection=storageManger.retrieveTransformerInstance(_properties,session,request.getStorageContext());

	    // A null collection from storage is returned as null, and an empty one as empty.
	    if(collection!=null && !collection.isEmpty())
	    {
	    	/* The SHARE ASSETS Delivery is removed when only one transfer scheme is configured. */
	        String[] transferSchemes = TransferSchemeManager.getInstance().getTransferSchemes();
	        // Empty default keeps the VIDEO test false when no content types are given.
	        List<String> contentTypeList = new ArrayList<String>();
	        if(_properties.getContentTypes()!=null)
	        	contentTypeList = Arrays.asList(_properties.getContentTypes());

			for (Iterator<TransformerInstance> transInfoIterator=collection.iterator();  transInfoIterator.hasNext();)
	        {
				TransformerInstance transInstance=transInfoIterator.next();
				if (transferSchemes.length == 1 &&
	                    transInstance.getId().equals(SHARE_ASSETS_DELIVERY_ID))
	            {
					 // Removal changes the storage manager's collection itself, which is also the
					 // task's result.
					 transInfoIterator.remove(); // safe during iteration
	                 continue;
	            }

				if(contentTypeList.contains("VIDEO") && transInstance.getId().equalsId(new TeamsIdentifier(TransformerConstants.TRANSFORMER_ID_DELIVER_YOUTUBE))){
					transInfoIterator.remove();
					continue;
				}

				if(_properties.isResolveTemplateArgumentValues()) {
		            List<TransformerInstanceValue> transArgs = transInstance.getAttributeValues();
		            if ((null != transArgs) && (!transArgs.isEmpty())) {
		                for (TransformerInstanceValue arg : transArgs) {
		                    if (TransformerInstanceUtils.checkIsTemplateValue(arg.getValue())) {

			        			    // Overwrites each template value in place, so the instance
			        			    // object obtained from storage now holds the resolved value.
			        			    arg.setValue(TransformerInstanceUtils.getTemplateValue(request, session, arg.getValue()));
		                    }
		                }
		            }
				}
	        }

		}

		// The result is the storage manager's collection after removals and resolution.
		TaskResult<Collection<TransformerInstance>> result = new TaskResult<Collection<TransformerInstance>>();
		result.setResultObject(collection);

		log.trace("<<<RetrieveTransformerInstancesByPropertyTask");

		return result;
	}
}
