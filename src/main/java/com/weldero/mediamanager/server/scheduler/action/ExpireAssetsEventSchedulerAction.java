/*
 * Sends expiration notices and expires assets, based on a configurable expiration-date metadata
 * field. Three searches find assets whose expiration date is exactly 30 days ahead, exactly 7 days
 * ahead and today, and a notification event is sent for each non-empty result. A fourth search
 * finds assets whose expiration date falls between the day after the last run, or a configured
 * number of days back, and now, with an empty lifecycle approval state. Those assets are locked,
 * the ones that failed to lock are dropped, the rest are expired, and the locked list is unlocked
 * in the finally block. Every search and task shares one task request whose storage context is
 * closed at the end.
 */
package com.weldero.mediamanager.server.scheduler.action;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.ExpireAssetTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.asset.util.AssetExpirationUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.task.RunPagedAssetSearchTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Expire Assets Event Scheduler action which sends asset expiration event notifications and expires expired assets.
 */

public class ExpireAssetsEventSchedulerAction extends BaseSchedulerAction {

    /**
     * Commons logger.
     */
    private static final Log log = LogFactory.getLog(ExpireAssetsEventSchedulerAction.class);

    /**
     * Executes the Expire Assets Event Scheduler
     */
    protected void execute(Map<String, Object> scheduleData, SecuritySession session)
            throws BaseTeamsException {
        
        // Declared before the try so the finally block can use unlockAssetIdsList and taskRequest
        // whatever step fails.
        Date lastFireTime = null;
        TaskRequest taskRequest = null;
        List<AssetIdentifier> assetIdsList = null;
        List<AssetIdentifier> unlockAssetIdsList = null;
        
        TeamsIdentifier expirationField = null;
        int expiryDaysRemaining = -1;
        
        try {

            // The expiration field id comes from METADATA/CONFIG/CUSTOM_EXPIRATION_DATE_FIELD,
            // with "ELDANEX.FIELD.EXPIRATION DATE" as the fallback.
            expirationField = new TeamsIdentifier(SystemSettingTaskHelper.getSystemSetting("METADATA",
                    "CONFIG", "CUSTOM_EXPIRATION_DATE_FIELD", "ELDANEX.FIELD.EXPIRATION DATE"));
            
            // Notifications are sent for assets expiring in 30 days, in 7 days and today;
            // assets expired since the last run are then expired.
            
            if (scheduleData.get("scheduler_last_fire_time") != null ) {
                // Without a previous fire time, lastFireTime stays null and the expired-asset
                // search falls back to a fixed look-back window.
                lastFireTime = (Date) scheduleData.get("scheduler_last_fire_time");
            }
            
            taskRequest = new TaskRequest();
            
            {//30 check , seprating by block
                // The days value must be 30, 7 or 0. searchExpireAssets returns null for any other
                // value, which the size check below treats as nothing to notify.
                expiryDaysRemaining = 30;
                assetIdsList = searchExpireAssets(taskRequest, session, expirationField, expiryDaysRemaining);
                
                if ((assetIdsList != null) && (assetIdsList.size()>0)) {
                    AssetExpirationUtil.sendExpireNotificationEvent(assetIdsList, session, expiryDaysRemaining);
                }
            }
            
            {//7 check , seprating by block
                expiryDaysRemaining = 7;
                assetIdsList = searchExpireAssets(taskRequest, session, expirationField, expiryDaysRemaining);
                
                if ((assetIdsList != null) && (assetIdsList.size()>0)) {
                    AssetExpirationUtil.sendExpireNotificationEvent(assetIdsList, session, expiryDaysRemaining);
                }
            }
            
            {//0 check , seprating by block
                expiryDaysRemaining = 0;
                assetIdsList = searchExpireAssets(taskRequest, session, expirationField, expiryDaysRemaining);
                
                if ((assetIdsList != null) && (assetIdsList.size()>0)) {
                    AssetExpirationUtil.sendExpireNotificationEvent(assetIdsList, session, expiryDaysRemaining);
                }
            }
            
            {//currently expired item check , seprating by block
                // Set to -1 for the expired case, although this value is not passed to
                // searchExpiredAssets.
                expiryDaysRemaining = -1;
                assetIdsList = searchExpiredAssets(taskRequest, session, expirationField, lastFireTime);
                
                if ((assetIdsList != null) && (assetIdsList.size()>0)) {
                    
                    // unlockAssetIdsList is the same list object as assetIdsList, not a copy, so
                    // the removeAll below changes both.
                    unlockAssetIdsList = assetIdsList;
                    //lock the assets before expiring them
                    LockAssetsTask lockAssetsTask = new LockAssetsTask(assetIdsList.toArray(new AssetIdentifier[]{}));
                    // With continue-and-process-remaining, one asset that fails to lock does not
                    // stop the others. The failures are reported in the result details instead.
                    taskRequest.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
                    TaskResult lockResult = lockAssetsTask.execute(taskRequest, session);
                    
                    if (!lockResult.getResultDetails().isSuccessful()) {//Remove the assets that failed to lock
                        // After this step the list holds only assets this run locked, so only
                        // those are expired and later unlocked.
                        unlockAssetIdsList.removeAll(lockResult.getResultDetails().getFailedObjects());
                    }
                    
                    // The expire task reuses the task request, including the bulk error-handling
                    // action set above.
                    ExpireAssetTask task = new ExpireAssetTask(unlockAssetIdsList);
                    task.execute(taskRequest, session);
                }
            }
        } finally {
            //Unlock the assets we locked before
            if(unlockAssetIdsList != null) {
                 // This runs even if locking or expiring threw. In that case the list still
                 // contains every found asset, including any that never got locked.
                 UnlockAssetsTask task = new UnlockAssetsTask(unlockAssetIdsList.toArray(new AssetIdentifier[]{}));
                 task.execute(taskRequest, session);
            }
            
            // The storage context is closed only after the unlock task, because that task still
            // uses this task request.
            if(taskRequest !=null && taskRequest.getStorageContext()!=null ){
                try{
                     taskRequest.getStorageContext().close();
                }catch(BaseTeamsException bte){
                     log.warn("An error occurred while closing connections");
                     LogUtils.logException(bte,null,false);
                }
            }
        }
       
    
    }
    
    
    /**
     * Builds an internal database search for assets whose expiration field matches a single day,
     * noOfDays from now. It returns the found asset ids, or null when noOfDays is not 0, 7 or 30.
     */
    private List<AssetIdentifier> searchExpireAssets(TaskRequest taskRequest, SecuritySession session, 
                                                     TeamsIdentifier expirationDateField, int noOfDays) throws BaseTeamsException{
        Search search = new Search();
        search.setIsInternal(true);
        search.setPluginId(SearchConstants.DATABASE_SEARCH_PLUGIN_ID);
        
        Calendar c = Calendar.getInstance();
        // Only the three supported day counts move the calendar. For example, 7 shifts the current
        // date forward seven days, and 0 leaves it unchanged.
        switch(noOfDays){
            case 0:
                  c.add( Calendar.DATE, 0 );
            break;
            
            case 7:
                  c.add( Calendar.DATE, 7 );
            break;
            
            case 30:
                  c.add( Calendar.DATE, 30 );
            break;
            
            default:
                return null;
        }
        // The date is rendered in the configured display format, so the search value matches the
        // format expected by the date-is operator.
        DateFormat formatter = new SimpleDateFormat(retrieveJavaDisplayDateFormat());
        SearchScalarCondition searchCondition = null; 
        // A future day uses an exact-date comparison against the formatted date. Today uses the
        // dedicated date-is-today operator, which takes no value.
        if (noOfDays != 0) {
            searchCondition = new SearchScalarCondition(expirationDateField, SearchConstants.OPERATOR_ID__DATE_IS,formatter.format(c.getTime()));
        }else {
             searchCondition = new SearchScalarCondition(expirationDateField, SearchConstants.OPERATOR_ID__DATE_IS_TODAY,null);
        }
        
        search.addCondition(searchCondition);
        SearchPagedResult searchResult = new RunPagedAssetSearchTask(search, Long.valueOf(0L), Long.valueOf(0L), false).execute(taskRequest, session).getResultObject();
        // The returned list may be null or empty. The caller checks both before sending
        // notifications.
        List<AssetIdentifier> assetIds = searchResult.getAssetIdList();
        if (assetIds != null && !assetIds.isEmpty()) {
            log.info("Found " + assetIds.size() + " assets to be expired in " + noOfDays + " days");
        }else if (noOfDays != 0) {
            log.debug("No assets will be expire in " + noOfDays + " days");
        }else {
            log.debug("No assets are expiring today");
        }
        return assetIds;
    }
    
    /**
     * Builds an internal database search for assets whose expiration date lies in a range ending
     * now and whose lifecycle approval state is empty. The range starts on the day after the last
     * run, or a configured number of days back when there is no last run.
     */
    private List<AssetIdentifier> searchExpiredAssets(TaskRequest taskRequest, SecuritySession session, 
                                                     TeamsIdentifier expirationDateField, Date  lastFireTime) throws BaseTeamsException{
        
        // The fallback look-back comes from
        // METADATA/CONFIG/DAYS_TO_CONSIDER_FOR_EXPIRATION_EVENTS, which defaults to 7 days.
        int daysToConsiderForExpiringAssets = SystemSettingTaskHelper.getIntSystemSetting("METADATA",
                  "CONFIG", "DAYS_TO_CONSIDER_FOR_EXPIRATION_EVENTS", 7);
        
        Search search = new Search();
        search.setIsInternal(true);
        search.setPluginId(SearchConstants.DATABASE_SEARCH_PLUGIN_ID);
        List<AssetIdentifier> assetIds = null;
        
        Date currentTime = new Date();

        String displayDateFormat = retrieveJavaDisplayDateFormat();
        DateFormat formatter = new SimpleDateFormat(displayDateFormat);
        SearchScalarCondition searchCondition = null;
        //Without a last fire time, the assets of the configured number of past days are checked

        if(lastFireTime != null){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastFireTime); //previous fire time
            // Starting one day after the last run skips the day that run already handled.
            calendar.add(Calendar.DATE, 1); //adding one day
            lastFireTime = calendar.getTime();
            //Only the date part of lastFireTime is used for the expiration date range

            try {
                // Formatting and re-parsing with the display format keeps only the fields that
                // format holds. With the default MM/dd/yyyy, a time such as 10:30 on the next day
                // becomes midnight of that day.
                lastFireTime = new Date(formatter.parse((formatter.format(lastFireTime))).getTime());
            } catch (ParseException pe) {
                throw new BaseTeamsException("error.invalid.date.format","Unable to parse the date " + lastFireTime, pe);
            }

            // A successful parse never returns null, so this check always passes once the parse
            // step is reached.
            if(lastFireTime!=null){
                // If the run comes less than a day after the last one, the next-day start lies in
                // the future and is clamped to now. For example, a last run earlier today gives a
                // range from today to today.
                lastFireTime = lastFireTime.compareTo(currentTime) > 0 ? currentTime : lastFireTime;
                // The between operator takes one string with both dates joined by " and ", each in
                // the display format.
                String dateRange = formatter.format(lastFireTime) + " and " + formatter.format(currentTime);
                searchCondition = new SearchScalarCondition(expirationDateField,SearchConstants.OPERATOR_ID__DATE_IS_BETWEEN, dateRange);
            }
        }else {
            Calendar cal = Calendar.getInstance();
            // With the default of 7, the range runs from seven days before now up to now.
            cal.add(Calendar.DATE, -daysToConsiderForExpiringAssets);
            Date fromDate = cal.getTime();
            String dateRange = formatter.format(fromDate) + " and " + formatter.format(currentTime);
            searchCondition = new SearchScalarCondition(expirationDateField, SearchConstants.OPERATOR_ID__DATE_IS_BETWEEN, dateRange);
        }
        
        if (searchCondition!=null) {
            searchCondition.setRelationalOperator("and");
            // The date range and the empty approval-state test are wrapped in one parenthesised
            // group, joined by "and". Both must hold for an asset to match.
            searchCondition.setLeftParen("(");
            search.addCondition(searchCondition);
            
            searchCondition = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__LIFECYCLE_APPROVAL_STATE,
                    SearchConstants.OPERATOR_ID__CHAR_IS_EMPTY, null);
            searchCondition.setRelationalOperator("and");
            searchCondition.setRightParen(")");
            search.addCondition(searchCondition);
            
            SearchPagedResult searchResult = new RunPagedAssetSearchTask(search, Long.valueOf(0L), Long.valueOf(0L), false).execute(taskRequest, session).getResultObject();
            assetIds = searchResult.getAssetIdList();
            
            // The run-date note is added only when a last fire time exists, so the fallback-window
            // case logs without it.
            String strMsgPart = (lastFireTime == null) ? "" : "since the scheduler last run date [" + (formatter.format(lastFireTime) + "]");
            
            if (assetIds != null && !assetIds.isEmpty()) {
                log.info("Found " + assetIds.size() + " expired assets "  + strMsgPart);
            }else {
                log.info("No assets has expired " + strMsgPart);
            }
        }
        return assetIds;
    }
    
    
    
    /**
     * Reads COMMON/SERVER/JDK_DISPLAY_DATE_FMT, defaulting to MM/dd/yyyy, and wraps any failure in
     * a BaseTeamsException. Both search methods call it on each use, so both format dates the same
     * way.
     */
    private static String retrieveJavaDisplayDateFormat() throws BaseTeamsException {
        String tresourceValue = null;
        try {
            tresourceValue = SystemSettingTaskHelper.getStringSystemSetting("COMMON", "SERVER",
                    "JDK_DISPLAY_DATE_FMT", "MM/dd/yyyy");
            return tresourceValue;
        } catch (Exception ex) {
            throw new BaseTeamsException("message.error.search.tresource",
                    "error retrieving [COMMON/SERVER] JDK_DISPLAY_DATE_FMT from Tresource", ex);
        }
    }

}
