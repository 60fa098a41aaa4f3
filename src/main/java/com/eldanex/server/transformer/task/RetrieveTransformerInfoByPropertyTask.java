/*
 * Retrieves transformer infos matching a TransformerProperties filter and builds a new list from
 * them, dropping two kinds of entries and optionally resolving template argument defaults.
 * executeTask fetches from TransformerStorageManager, walks the returned collection with its
 * iterator and adds each kept info to clonedCollection. An info is swapped for a copy from
 * cloneTransformerInfo only when one of its arguments holds a template value, so resolved values
 * are written to the copy rather than to the retrieved info. The properties object given to the
 * constructor is the only state and must be non-null.
 */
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
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to return the TransformerInfo objects of the transformers
 * matching the specified properties.
 */
public class RetrieveTransformerInfoByPropertyTask  extends TeamsTask <Collection<TransformerInfo>>
{
	/**
	 * Compared with equals against each info's id, and used only when exactly one transfer scheme
	 * is configured.
	 */
	private static final TeamsIdentifier SHARE_ASSETS_DELIVERY_ID = new TeamsIdentifier("ELDANEX.TRANSFORMER.PROFILE.SHARE ASSETS");

	private static final Log log =
		LogFactory.getLog(RetrieveTransformerInfoByPropertyTask.class);

	/**
	 * Filter passed to the storage manager; it also supplies the content types and the
	 * resolve-template flag read in executeTask.
	 */
	private TransformerProperties _properties;

	public RetrieveTransformerInfoByPropertyTask(TransformerProperties properties)
	{
		_properties=properties;

	}

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // Fails the task before execution when no properties were given, since executeTask
        // dereferences them without a null check.
        super.assertParameterNotNull("transformerId", _properties);
    }

    protected TaskResult<Collection<TransformerInfo>> executeTask(TaskRequest request, SecuritySession session)
	throws BaseTeamsException
	{
	    log.trace(">>>ExecuteTask");

	    Collection<TransformerInfo> collection=
	    	TransformerStorageManager.getInstance().
				retrieveTransformerInfoByProperty(_properties,request.getStorageContext());

	    Collection<TransformerInfo> clonedCollection =	new ArrayList<TransformerInfo>();

	    // A null or empty collection from storage yields an empty list, not null.
	    if(collection!=null && !collection.isEmpty())
	    {
	    	/* The SHARE ASSETS Delivery is removed when only one transfer scheme is configured. */
	        String[] transferSchemes = TransferSchemeManager.getInstance().getTransferSchemes();
	        // Defaults to an empty list so the VIDEO test is simply false when no content types
	        // are set.
	        List<String> contentTypeList = new ArrayList<String>();
	        if(_properties.getContentTypes()!=null)
	        	contentTypeList = Arrays.asList(_properties.getContentTypes());


			for (Iterator<TransformerInfo> transInfoIterator=collection.iterator();  transInfoIterator.hasNext();)
	        {
				TransformerInfo transInfo=transInfoIterator.next();
				// Starts as the same reference; the == test below tells whether a copy has already
				// been made.
				TransformerInfo clonedInfo = transInfo;

				if (transferSchemes.length == 1 &&
	                    transInfo.getId().equals(SHARE_ASSETS_DELIVERY_ID))
	            {
					 // Removing through the iterator also removes the entry from the collection
					 // the storage manager returned, not just from the result.
					 transInfoIterator.remove(); // safe during iteration
	                 continue;
	            }

				// When VIDEO is among the requested content types, the transformer identified by
				// TRANSFORMER_ID_DELIVER_YOUTUBE is left out; the identifier is built anew on each
				// pass.
				if(contentTypeList.contains("VIDEO") && transInfo.getId().equalsId(new TeamsIdentifier(TransformerConstants.TRANSFORMER_ID_DELIVER_YOUTUBE))){
					transInfoIterator.remove();
					continue;
				}

				if(_properties.isResolveTemplateArgumentValues()) {
		            List<TransformerArgument> transArgs = transInfo.getArguments();
		            if ((null != transArgs) && (!transArgs.isEmpty())) {

		                // Index loop so the argument at the same position i can be taken from the
		                // copy, which relies on the copy keeping the argument order.
		                for (int i = 0; i < transArgs.size(); i++) {
		                    TransformerArgument arg = transArgs.get(i);
		                    if (TransformerInstanceUtils.checkIsTemplateValue(arg.getDefaultValue())) {
		                    	/* Clone only once so earlier resolved arguments are kept */
		                    	if (clonedInfo == transInfo) {
		                    		clonedInfo = cloneTransformerInfo(transInfo);
		                    	}
		        			    // Re-read from the copy so the resolved value lands there; e.g. if
		        			    // arguments 0 and 2 are templates, the copy is made at 0 and both
		        			    // values are set on that single copy.
		        			    arg = clonedInfo.getArguments().get(i);
		        			    arg.setDefaultValue(TransformerInstanceUtils.getTemplateValue(request, session, arg.getDefaultValue()));
		                    }
		                }
		            }
				}
				// Infos with no template arguments are added as the original object.
				clonedCollection.add(clonedInfo);
	        }

		}

		TaskResult<Collection<TransformerInfo>> result = new TaskResult<Collection<TransformerInfo>>();
		result.setResultObject(clonedCollection);

		log.trace("<<<ExecuteTask");

		return result;
	}
	
	
	/**
	 * Delegates the copy to the storage manager and turns any exception into a BaseTeamsException
	 * with the internal-processing-error key, logging the transformer id and the cause first.
	 */
	private TransformerInfo cloneTransformerInfo(TransformerInfo info) throws BaseTeamsException {
		try {
			return TransformerStorageManager.getInstance().cloneTransformerInfo(info);
		} catch (InstantiationException e) {
			String msg = new StringBuffer("InstantiationException for transformer  ")
				.append(info.getId().asString()).append(':').append(e).toString();
			log.error(msg, e);
			throw new BaseTeamsException("message.error.common.internal-processing-error", msg, e);
		} catch (IllegalAccessException e) {
			String msg = new StringBuffer("IllegalAccessException for transformer ")
				.append(info.getId().asString()).append(':').append(e).toString();
			log.error(msg, e);
			throw new BaseTeamsException("message.error.common.internal-processing-error", msg, e);
		} catch (Exception e) {
			String msg = new StringBuffer("Unable to clone TransformerInfoEntity ")
				.append(info.getId().asString()).append(':').append(e).toString();
			log.error(msg, e);
			throw new BaseTeamsException("message.error.common.internal-processing-error", msg, e);
		}
	}
}
