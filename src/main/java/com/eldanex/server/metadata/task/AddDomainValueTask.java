/*
 * Adds a batch of domain values to a single domain and then clears that domain's cache, all
 * through the request's storage context and the caller's session. Validation requires both the
 * value array and the domain id to be non-null, and for each value with both active dates set,
 * requires the from date to be strictly earlier than the to date.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.DomainValueStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddDomainValueTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(AddDomainValueTask.class);

    /**
     * Every value in this array is added under the single domain held in _domainId.
     */
    private DomainValue[] _domainValue;
    private TeamsIdentifier _domainId;

    public AddDomainValueTask(DomainValue[] domainValue, TeamsIdentifier domainId){
        _domainValue = domainValue;
        _domainId = domainId;
    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        TaskResult result = new TaskResult();

        StorageContext storageContext = request.getStorageContext();

        // Values are added in array order; if one add throws, the rest are not added and the cache
        // clear below does not run.
        for (int i=0; i<_domainValue.length; i++)
        {
            DomainValueStorageManager.getInstance().addDomainValue(_domainValue[i], _domainId, storageContext, session);
        }
       // The cache is cleared once, after all adds, rather than once per value.
       DomainValueTaskHelper.clearCache(_domainId,storageContext,session);


        log.trace("<<executeTask()");
        return result;

    }


    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException 
    {
         super.assertParameterNotNull("Domain Value", _domainValue);
         super.assertParameterNotNull("Domain Id", _domainId);

         for (DomainValue value:_domainValue)
         {
             String from = value.getActiveFrom();
             String to = value.getActiveTo();

             // A value with only one active date set, or neither, is not checked at all.
             if ((StringUtils.isNotEmpty(from)) && (StringUtils.isNotEmpty(to)))
             {
                 // Parsed as day, abbreviated English month, two-digit year, e.g. "05-Mar-24". A new
                 // formatter is made per value because SimpleDateFormat is not thread-safe.
                 SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
                 Date fromDate = null;
                 Date toDate = null;
                 try {
                      fromDate = sdf.parse(from);
                      toDate = sdf.parse(to);
                 } catch (ParseException e)
                 {
                      // A parse failure in either date gives this same error, without naming which
                      // date failed.
                      throw new BaseTeamsException("ComponentMsg65546", "Unsupported date format", e);
                 }
                 // The comparison is strict, so equal dates such as "05-Mar-24" for both fail this
                 // check.
                 super.assertParameter("Domian Active To", (fromDate.compareTo(toDate)<0) , "Domian Active To must be greater than Domain Active From");
             }
         }

    }

}
