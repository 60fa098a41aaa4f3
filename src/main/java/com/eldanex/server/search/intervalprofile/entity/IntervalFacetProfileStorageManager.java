package com.eldanex.server.search.intervalprofile.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.DateInterval;
import com.eldanex.search.intervalprofile.DateIntervalFacetProfile;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.search.intervalprofile.IntervalProfileConstants;
import com.eldanex.search.intervalprofile.NumericInterval;
import com.eldanex.search.intervalprofile.NumericIntervalFacetProfile;
import com.eldanex.search.intervalprofile.RelativeDateAdjustmentUnit;
import com.eldanex.search.intervalprofile.RelativeDateBaseUnit;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Persists Interval Facet Profiles with their intervals and caches them locally.
 */
public class IntervalFacetProfileStorageManager {

  /** Logger */
  private static final Log log = LogFactory.getLog(IntervalFacetProfileStorageManager.class);
  /** Singleton instance */
  private static final IntervalFacetProfileStorageManager instance = new IntervalFacetProfileStorageManager();

  // Hibernate named query IDs
  /** Query to get all Interval Profiles */
  private static final String RETRIEVE_ALL_INTERVAL_PROFILES = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager.RETRIEVE_ALL_INTERVAL_PROFILES";
  /** Query to get all Date Interval Profiles */
  private static final String RETRIEVE_DATE_INTERVAL_PROFILES = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager.RETRIEVE_DATE_INTERVAL_PROFILES";
  /** Query to get all Numeric Interval Profiles */
  private static final String RETRIEVE_NUMERIC_INTERVAL_PROFILES = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager.RETRIEVE_NUMERIC_INTERVAL_PROFILES";
  /** Query to get an interval profile by ID */
  private static final String RETRIEVE_INTERVAL_PROFILE_BY_ID = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager.RETRIEVE_INTERVAL_PROFILE_BY_ID";
  /** Query to get an interval profile by name */
  private static final String RETRIEVE_INTERVAL_PROFILE_BY_NAME = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager.RETRIEVE_INTERVAL_PROFILE_BY_NAME";
  /** Query to get date intervals for a specified profile ID */
  private static final String RETRIEVE_DATE_INTERVALS_BY_PROFILE_ID = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager.RETRIEVE_DATE_INTERVALS_BY_PROFILE_ID";
  /** Query to get numeric intervals for a specified profile ID */
  private static final String RETRIEVE_NUMERIC_INTERVALS_BY_PROFILE_ID = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager.RETRIEVE_NUMERIC_INTERVALS_BY_PROFILE_ID";
  /** Delete date intervals for a specified profile ID */
  private static final String DELETE_DATE_INTERVALS_BY_PROFILE_ID = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager.DELETE_DATE_INTERVALS_BY_PROFILE_ID";
  /** Delete numeric intervals for a specified profile ID */
  private static final String DELETE_NUMERIC_INTERVALS_BY_PROFILE_ID = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager.DELETE_NUMERIC_INTERVALS_BY_PROFILE_ID";
  /** Query to get all Relative Date Base Units */
  private static final String RETRIEVE_ALL_BASE_UNITS = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager.RETRIEVE_ALL_BASE_UNITS";
  /** Query to get all Relative Date Adjustment Units */
  private static final String RETRIEVE_ALL_ADJUSTMENT_UNITS = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager.RETRIEVE_ALL_ADJUSTMENT_UNITS";

  
  // Hibernate named query parameter names
  /** Query parameter for profile ID  */
  private static final String PARAM_PROFILE_ID = "profileId";
  /** Query parameter for interval profile name */
  private static final String PARAM_NAME = "name";
  
  // Entity IDs
  /** Entity ID for a numeric profile */
  private static final String NUMERIC_PROFILE_ENTITY = "NUMERIC_PROFILE";
  /** Entity ID for a date profile */
  private static final String DATE_PROFILE_ENTITY = "DATE_PROFILE";

  // Local cache keys
  /** Key for interval profile map */
  private static final String INTERVAL_PROFILE_MAP_KEY = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager-INTERVAL_PROFILE_MAP";
  /** Key for local cache of relative date base units  */
  private static final String RELATIVE_DATE_BASE_UNIT_MAP_KEY = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager-RELATIVE_DATE_BASE_UNIT_MAP";
  /** Key for local cache of relative date adjustment units  */
  private static final String RELATIVE_DATE_ADJUSTMENT_UNIT_MAP_KEY = "com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager-RELATIVE_DATE_ADJUSTMENT_UNIT_MAP";

  

  /**
   * Private ctor
   */
  private IntervalFacetProfileStorageManager() {
  }

  /**
   * Singleton
   * @return this <code>singleton</code> instance
   */
  public static final IntervalFacetProfileStorageManager getInstance() {
    // The instance is created eagerly when the class loads and holds no state. All caching goes
    // through CacheManager.
    return instance;
  }
 
  
  /**
   * Saves a new Facet Interval Profile
   * @param profile the profile to save
   * @return the saved profile
   * @throws BaseTeamsException
   */
  public IntervalFacetProfile createIntervalFacetProfile(IntervalFacetProfile profile, StorageContext context,
      SecuritySession securitySession) throws BaseTeamsException
  {

    // The log levels are read once so the entry and exit messages agree even if the level changes
    // during the call.
    final boolean debug = log.isDebugEnabled();
    final boolean info = log.isInfoEnabled();
    if (debug) {
      log.debug("Saving interval profile: " + profile.getName() + "...");
    }
    
    IntervalFacetProfileEntity intervalProfileEntity = null;
    boolean isNumericProfile = true;
    
    // The runtime type decides both the entity class and the entity name used for the save.
    // Numeric is the default that the flag starts from.
    if (profile instanceof NumericIntervalFacetProfile){
      intervalProfileEntity = new NumericIntervalFacetProfileEntity();
    }
    else if (profile instanceof DateIntervalFacetProfile){
      intervalProfileEntity = new DateIntervalFacetProfileEntity();
      isNumericProfile = false;
    }

    intervalProfileEntity.setIntervalProfile(profile);
    // The profile must already carry an ID. The same string is later stored on every interval row
    // as the owning profile ID.
    intervalProfileEntity.setId(profile.getId().asString());
    
    try {
      // A Hibernate save with an explicit entity name is used because the numeric and date
      // profiles are mapped under separate entity names.
      if (isNumericProfile) {
        context.getHibernateSession().save(NUMERIC_PROFILE_ENTITY, intervalProfileEntity); 
      } else {
        context.getHibernateSession().save(DATE_PROFILE_ENTITY, intervalProfileEntity);
      }
      // The flush writes the profile row before any interval row that carries its ID is saved.
      context.getHibernateSession().flush();
      
      // Iterate through the interval definitions and save them.
      if (profile.getId() != null) {
        if (profile instanceof NumericIntervalFacetProfile){
          NumericIntervalFacetProfile numericProfile = (NumericIntervalFacetProfile) profile;
          if (numericProfile.getNumericIntervalList() != null) {
            createNumericIntervalsForProfile(profile.getId(), numericProfile.getNumericIntervalList(), context);
          }
        } else if (profile instanceof DateIntervalFacetProfile){
          DateIntervalFacetProfile dateProfile = (DateIntervalFacetProfile) profile;
          if (dateProfile.getDateIntervalList() != null) {
            createDateIntervalsForProfile(profile.getId(), dateProfile.getDateIntervalList(), context);
          }
        }
      }
      
    }
    catch (HibernateException e) {
      throw new BaseTeamsException("message.error.intervalprofile.database.operation" , "Could not create Interval Facet Profile", e);
    }
    
    // The user named in the message is the session's user ID, taken from the caller's security
    // session.
    if (info) {
      StringBuffer msg = new StringBuffer("Interval Facet Profile ");
      msg.append(profile.getName()).append(" was saved by ");
      msg.append(securitySession.getUserId());

      log.info(msg.toString());
    }
    if (debug) {
      log.debug(">>createIntervalFacetProfile()");
    }
    
    // Only the profile map is evicted here. The relative date unit maps are left cached, because
    // creating a profile does not change those tables. The next call to
    // retrieveIntervalFacetProfileMap reloads every profile, including this one.
    clearLocalCache();
    
    return intervalProfileEntity.getIntervalProfile();
  }

  
  /**
   * Updates an existing Interval Facet Profile and replaces its intervals.
   * @param profile the profile to update
   * @param context
   * @param securitySession
   * @return the updated profile
   * @throws BaseTeamsException
   */
  public IntervalFacetProfile updateIntervalFacetProfile(IntervalFacetProfile profile, StorageContext context,
      SecuritySession securitySession) throws BaseTeamsException 
  {
    Session hibernateSession = context.getHibernateSession();

    // The old interval rows are removed before the new list is written. Without this, the new rows
    // would sit beside the old ones and start again at sequence 1, so the profile would return
    // both sets on the next read.
    try {
      // If there are previous interval definitions they must be deleted.
      if (profile instanceof NumericIntervalFacetProfile){
        deleteNumericIntervalsForProfile(profile.getId(), hibernateSession);
      }
      else if (profile instanceof DateIntervalFacetProfile){
        deleteDateIntervalsForProfile(profile.getId(), hibernateSession);
      }
    }
    catch (HibernateException e) {
      throw new BaseTeamsException("message.error.intervalprofile.database.operation" , "Could not update Interval Facet Profile", e);
    }
    
    if (log.isDebugEnabled()) {
      log.debug("Updating Interval Facet Profile: " + profile.getName() + "...");
    }
    
    IntervalFacetProfileEntity intervalProfileEntity = null;
    try {
      // load is used for an ID that is expected to exist. In Hibernate, a missing row may surface
      // as an exception when the entity is first accessed, not as null.
      intervalProfileEntity = hibernateSession.load(
          IntervalFacetProfileEntity.class, profile.getId().asString());

      if (intervalProfileEntity != null) {
        // The new profile data replaces the stored profile, and the update is flushed before the
        // new intervals are written against the same ID.
        intervalProfileEntity.setIntervalProfile(profile);
        hibernateSession.update(intervalProfileEntity);
        hibernateSession.flush();
        
        // Iterate through the interval definitions and save them.
        if (profile.getId() != null) {
          if (profile instanceof NumericIntervalFacetProfile){
            NumericIntervalFacetProfile numericProfile = (NumericIntervalFacetProfile) profile;
            if (numericProfile.getNumericIntervalList() != null) {
              createNumericIntervalsForProfile(profile.getId(), numericProfile.getNumericIntervalList(), context);
            }
          } else if (profile instanceof DateIntervalFacetProfile){
            DateIntervalFacetProfile dateProfile = (DateIntervalFacetProfile) profile;
            if (dateProfile.getDateIntervalList() != null) {
              createDateIntervalsForProfile(profile.getId(), dateProfile.getDateIntervalList(), context);
            }
          }
        }
      }

    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.intervalprofile.database.operation" , "Could not update Interval Facet Profile...", e);
    }

    // This info message is built and logged on every update without a level check, unlike create
    // and delete.
    StringBuffer msg = new StringBuffer("Interval Facet Profile ");
    msg.append(profile.getName()).append(" was updated by ");
    msg.append(securitySession.getUserId());

    log.info(msg.toString());

    if (log.isDebugEnabled()) {
      log.debug(">>updateIntervalFacetProfile()");
    }
    
    // Evicting the profile map after the intervals are replaced stops the cache from serving the
    // old interval list for this profile.
    clearLocalCache();
    
    return intervalProfileEntity.getIntervalProfile();
  }
  
  
  /**
   * Deletes an Interval Facet Profile
   * @param profileId ID of the Interval Facet Profile to delete
   * @param context
   * @param securitySession
   * @throws BaseTeamsException
   */
  public void deleteIntervalFacetProfile(TeamsIdentifier profileId, StorageContext context,
      SecuritySession securitySession) throws BaseTeamsException
  {
    final boolean debug = log.isDebugEnabled();
    final boolean info = log.isInfoEnabled();
    if (debug) {
      log.debug("Deleting interval facet profile: " + profileId + "...");
    }

    try {
      Session hibernateSession = context.getHibernateSession();
      // delete the profile
      IntervalFacetProfileEntity intervalProfileEntity = hibernateSession.load(IntervalFacetProfileEntity.class, profileId.asString());
      hibernateSession.delete(intervalProfileEntity);
      hibernateSession.flush();
  
   
    }
    catch (HibernateException e) {
      throw new BaseTeamsException("message.error.intervalprofile.database.operation" , "Could not delete Interval Facet Profile", e);
    }

    if (info) {
      StringBuffer msg = new StringBuffer("Interval Facet Profile ");
      msg.append(profileId).append(" was deleted by ");
      msg.append(securitySession.getUserId());

      log.info(msg.toString());
    }
    if (debug) {
      log.debug(">>deleteIntervalFacetProfile()");
    }
    
    // Deleting a profile changes the set of profiles, so the cached map is dropped and rebuilt on
    // the next read.
    clearLocalCache();
    
  }
  
  
  /**
   * <p>Lock the profile with the specified id.</p>
   * @param profileId Id of the profile to lock
   * @param context
   * @param securitySession
   * @throws BaseTeamsException  if it is already locked by another user.
   */
  public void lockIntervalFacetProfile(TeamsIdentifier profileId, StorageContext context,
      SecuritySession securitySession) throws BaseTeamsException 
  {

    Session hibernateSession = context.getHibernateSession();
    // The numeric session ID is what is stored as the lock. The user ID is kept only for
    // comparison and error data.
    long sessionId = securitySession.getId();
    String currentUserId = securitySession.getUserId().asString();
    IntervalFacetProfileEntity entity = null;
    try {

      // Load the entity
      entity = hibernateSession.get(
          IntervalFacetProfileEntity.class, profileId.getTeamsId());
      if (entity == null) {
        if (log.isDebugEnabled()) {
          log.debug("lockIntervalFacetProfile - Interval Facet Profile [" + profileId + "] does not exist.");
        }
        throw new BaseTeamsException("message.error.intervalprofile.not.found", "The Interval Facet Profile primary key [" + profileId + "] does not exist.");
      }
      // Already locked?
      Long lockingId = entity.getIntervalProfile().getLockingSession();
      // A lock held by the same user is taken again, and its session ID is overwritten with the
      // caller's current session. If the locking session no longer matches a client session, the
      // lookup returns null and the lock is also taken over.
      if (lockingId != null) {
        // Check if the current user is different
        String lockUserId = getIntervalFacetProfileLockUserId(profileId, context);
        // A different user holding the lock is the only case that refuses the lock. A matching
        // user only logs and falls through to re-lock.
        if (lockUserId != null && !lockUserId.equals(currentUserId)) {
          Map data = new HashMap();
          data.put("Interval Facet Profile Id", profileId);
          data.put("Current User Id", currentUserId);
          throw new BaseTeamsException("message.error.intervalprofile.is.locked.by.another.user", "The Interval Facet Profile is locked by a different user.", data);
        }
        if (lockUserId != null && lockUserId.equals(currentUserId)) {
          if (log.isDebugEnabled()) {
            log.debug("lockIntervalFacetProfile - Interval Facet Profile [" + profileId
                + "] is already locked by current user [" + lockUserId + "].");
          }
        }
      }

      // Set the locking session and save
      entity.getIntervalProfile().setLockingSession(new Long(sessionId));
      hibernateSession.save(entity);
      hibernateSession.flush();
      if (log.isDebugEnabled()) {
        log.debug("lockIntervalFacetProfile - Succeeded for Interval Facet Profile [" + profileId + "].");
      }
    }
    catch(HibernateException e) {
      // The error data records the profile and the requesting user, so the failure can be traced
      // to both.
      Map data = new HashMap();
      data.put("Interval Facet Profile Id", profileId);
      data.put("Current User Id", currentUserId);
      throw new BaseTeamsException("message.error.intervalprofile.database.operation", "Error locking Interval Facet Profile", data, e);
    }
      
  }
  
  
  /**
   * <p>Unlock the Interval Facet Profile with the specified primary key.</p>
   * @param profileId Id of the Interval Facet Profile to unlock
   * @param context
   * @param securitySession
   * @throws BaseTeamsException if it is locked by another user and the caller is not a system administrator.
   */
  public void unlockIntervalFacetProfile(TeamsIdentifier profileId, StorageContext context,
      SecuritySession securitySession) throws BaseTeamsException 
  {
    Session hibernateSession = context.getHibernateSession();
    if (log.isDebugEnabled()) {
      log.debug("unlockIntervalFacetProfile - Attempting unlock of Interval Facet Profile [" + profileId + "]...");
    }
    try {
      IntervalFacetProfileEntity intervalProfileEntity = null;

      // Load the entity
      intervalProfileEntity = hibernateSession.get(IntervalFacetProfileEntity.class, profileId.getTeamsId());
      if (intervalProfileEntity == null) {
        if (log.isDebugEnabled()) {
          log.debug("unlockIntervalFacetProfile - Interval Facet Profile [" + profileId + "] does not exist.");
        }
        throw new BaseTeamsException("message.error.intervalprofile.not.found", "The Interval Facet Profile primary key [" + profileId + "] does not exist.");
      }

      // Check if it is locked
      String currentUserId = securitySession.getUserId().asString();
      Long lockingId = intervalProfileEntity.getIntervalProfile().getLockingSession();
      // If it is not locked, return.
      if (lockingId == null) {
        if (log.isDebugEnabled()) {
          log.debug("unlockIntervalFacetProfile - Interval Facet Profile [" + profileId + "] is not locked. Nothing to do.");
        }
        return;
      }
      // Check if the current user is the same user that locked it.
      String lockUserId = getIntervalFacetProfileLockUserId(profileId, context);
      // The unlock is refused only when a known, different user holds the lock and the caller is
      // not a system administrator. An administrator can always clear another user's lock. A lock
      // whose session has no client session row is also cleared.
      if (lockUserId != null && !lockUserId.equals(currentUserId) && !securitySession.isSystemAdministrator()) {
        Map data = new HashMap();
        data.put("Interval Facet Profile Id", profileId);
        data.put("Current User Id", currentUserId);
        data.put("Lock User Id", lockUserId);
        throw new BaseTeamsException("message.error.intervalprofile.is.locked.by.another.user", "The user trying to unlock the Interval Facet Profile is different that user who locked the Interval Facet Profile", data);
      }

      // Locked by the current user or the caller is a system administrator, so we can unlock.
      intervalProfileEntity.getIntervalProfile().setLockingSession(null);
      hibernateSession.update(intervalProfileEntity);
      hibernateSession.flush();
      if (log.isDebugEnabled()) {
        log.debug("unlockIntervalFacetProfile - Unlock of Interval Facet Profile [" + profileId + "] succeeded.");
      }
    }
    catch (HibernateException e) {
      throw new BaseTeamsException("message.error.intervalprofile.database.operation", "Error unlocking Interval Facet Profile", e);
    }
  
  }
  
  /**
   * Retrieves an interval profile for a specified ID
   * @param intervalProfileId 
   * @param populateIntervals whether to retrieve and populate the intervals
   * @param context
   * @param securitySession
   * @return the profile
   * @throws BaseTeamsException
   */
  public IntervalFacetProfile retrieveIntervalFacetProfileById(TeamsIdentifier intervalProfileId, boolean populateIntervals,
      StorageContext context, SecuritySession securitySession) throws BaseTeamsException
  {
    IntervalFacetProfile returnIntervalProfile = null;
    
    Session hibernateSession = context.getHibernateSession();
    Query query = null;
    query = hibernateSession.getNamedQuery(RETRIEVE_INTERVAL_PROFILE_BY_ID);
    
    try {
      query.setString(PARAM_PROFILE_ID, intervalProfileId.asString());
      // uniqueResult returns null when nothing matches, which leads to a null return. More than
      // one match raises a Hibernate exception, which is wrapped below.
      IntervalFacetProfileEntity intervalProfileEntity = (IntervalFacetProfileEntity) query.uniqueResult();
      if (intervalProfileEntity != null) {
        returnIntervalProfile = intervalProfileEntity.getIntervalProfile();
        // Intervals are fetched only on request, so callers that need only the profile header
        // avoid the extra queries.
        if (populateIntervals && returnIntervalProfile != null){
          if (returnIntervalProfile instanceof NumericIntervalFacetProfile){
            ((NumericIntervalFacetProfile)returnIntervalProfile).setNumericIntervalList(
                retrieveNumericIntervalsForProfile(intervalProfileId, context, securitySession));
          }
          else if (returnIntervalProfile instanceof DateIntervalFacetProfile){
            ((DateIntervalFacetProfile)returnIntervalProfile).setDateIntervalList(
                retrieveDateIntervalsForProfile(intervalProfileId, context, securitySession));
          }        
        }
      }
    }
    catch (HibernateException e) {
      throw new BaseTeamsException("message.error.intervalprofile.database.operation", "Error retrieving Interval Facet Profile by id", e);
    }
    return returnIntervalProfile;
  }
  
  /**
   * Retrieves an interval profile for a specified name
   * @param intervalProfileName 
   * @param populateIntervals whether to retrieve and populate the intervals
   * @param context
   * @param securitySession
   * @return the profile
   * @throws BaseTeamsException
   */
  public IntervalFacetProfile retrieveIntervalFacetProfileByName(String intervalProfileName, boolean populateIntervals, 
      StorageContext context, SecuritySession securitySession) throws BaseTeamsException
  {
    IntervalFacetProfile returnIntervalProfile = null;
    
    Session hibernateSession = context.getHibernateSession();
    Query query = null;
    query = hibernateSession.getNamedQuery(RETRIEVE_INTERVAL_PROFILE_BY_NAME);
    
    try {
      query.setParameter(PARAM_NAME, intervalProfileName);
      // Name lookup expects at most one profile per name. Several matches raise a Hibernate
      // exception, which is wrapped below.
      IntervalFacetProfileEntity intervalProfileEntity = (IntervalFacetProfileEntity) query.uniqueResult();
      if (intervalProfileEntity != null){
        returnIntervalProfile = intervalProfileEntity.getIntervalProfile();
        if (populateIntervals && returnIntervalProfile != null) {
          if (returnIntervalProfile instanceof NumericIntervalFacetProfile){
            ((NumericIntervalFacetProfile)returnIntervalProfile).setNumericIntervalList(
                retrieveNumericIntervalsForProfile(returnIntervalProfile.getId(), context, securitySession));
          }
          else if (returnIntervalProfile instanceof DateIntervalFacetProfile){
            ((DateIntervalFacetProfile)returnIntervalProfile).setDateIntervalList(
                retrieveDateIntervalsForProfile(returnIntervalProfile.getId(), context, securitySession));
          }
        }
      }
    }
    catch (HibernateException e) {
      throw new BaseTeamsException("message.error.intervalprofile.database.operation", "Error retrieving Interval Facet Profile by name", e);
    }
    return returnIntervalProfile;
  }
  
  /**
   * Retrieves all the saved Interval Profiles
   * @param getIntervalsFlag flag to also retrieve the Intervals.
   * @param types date, numeric or all profile types.
   * @param context
   * @param securitySession
   * @return list of interval profiles
   * @throws BaseTeamsException
   */
  public List<IntervalFacetProfile> retrieveIntervalFacetProfiles(Boolean getIntervalsFlag, IntervalProfileConstants.PROFILE_TYPES types, 
      StorageContext context, SecuritySession securitySession) throws BaseTeamsException
  {
    List<IntervalFacetProfile> returnIntervalFacetProfileList = new ArrayList<IntervalFacetProfile>();
    Session hibernateSession = context.getHibernateSession();
    Query query = null;
    
    try {
      // ALL and DATE are matched explicitly. Any other value, including null, selects the numeric
      // profiles.
      if (IntervalProfileConstants.PROFILE_TYPES.ALL.equals(types)){
        query = hibernateSession.getNamedQuery(RETRIEVE_ALL_INTERVAL_PROFILES);
      }
      else if (IntervalProfileConstants.PROFILE_TYPES.DATE.equals(types)){
        query = hibernateSession.getNamedQuery(RETRIEVE_DATE_INTERVAL_PROFILES);
      }
      else {
        query = hibernateSession.getNamedQuery(RETRIEVE_NUMERIC_INTERVAL_PROFILES);
      }
      List<IntervalFacetProfileEntity> entityList = query.list();
      // Interval lists are loaded one query per profile when requested, so cost grows with the
      // number of profiles.
      for (IntervalFacetProfileEntity intervalProfileEntity : entityList) {
        IntervalFacetProfile intervalProfile = intervalProfileEntity.getIntervalProfile();
        // Entities without a profile object are skipped, so the returned list can be shorter than
        // the query result.
        if (intervalProfile != null) {          
          // A null flag counts as false, so intervals are loaded only for an explicit TRUE.
          if (getIntervalsFlag != null && getIntervalsFlag){
            if (intervalProfile instanceof NumericIntervalFacetProfile){
              ((NumericIntervalFacetProfile)intervalProfile).setNumericIntervalList(
                  retrieveNumericIntervalsForProfile(intervalProfile.getId(), context, securitySession));
            }
            else if (intervalProfile instanceof DateIntervalFacetProfile){
              ((DateIntervalFacetProfile)intervalProfile).setDateIntervalList(
                  retrieveDateIntervalsForProfile(intervalProfile.getId(), context, securitySession));
            }
          }
          returnIntervalFacetProfileList.add(intervalProfile);
        }
      }
    
    }
    catch (HibernateException e) {
      throw new BaseTeamsException("message.error.intervalprofile.database.operation", "Error retrieving Interval Facet Profile list", e);
    }
    
    return returnIntervalFacetProfileList;
  }
    
    
  /**
   * Saves numeric interval definitions
   * @param profileId
   * @param numericIntervalList
   * @throws BaseTeamsException
   */
  private void createNumericIntervalsForProfile(TeamsIdentifier profileId, List<NumericInterval> numericIntervalList, 
      StorageContext context) throws BaseTeamsException
  {
    Session hibernateSession = context.getHibernateSession();

    // The sequence restarts at 1 for each save and records list order. For example, three
    // intervals get seq 1, 2 and 3. An empty list writes no rows.
    Long sequence = 1L;
    for (NumericInterval numericInterval : numericIntervalList) {
      NumericIntervalEntity numericIntervalEntity = new NumericIntervalEntity(numericInterval);
      numericIntervalEntity.setIntervalProfileId(profileId.asString());
      // The counter is a boxed Long, so each increment creates a new value. The entity always
      // receives the value from before the increment.
      numericIntervalEntity.setSeq(sequence++);
      context.getHibernateSession().save(numericIntervalEntity);
      // The session is flushed after every interval, so each row is written as soon as it is
      // saved, not batched at the end.
      hibernateSession.flush();
    }
  }
  
  /**
   * Saves date interval definitions
   * @param profileId
   * @param dateIntervalList
   * @throws BaseTeamsException
   */
  private void createDateIntervalsForProfile(TeamsIdentifier profileId, List<DateInterval> dateIntervalList, 
      StorageContext context) throws BaseTeamsException
  {
    Session hibernateSession = context.getHibernateSession();

    // The sequence restarts at 1 for each save and records list order. For example, a list of two
    // date intervals is stored as seq 1 and 2.
    Long sequence = 1L;
    for (DateInterval dateInterval : dateIntervalList) {
      DateIntervalEntity dateIntervalEntity = new DateIntervalEntity(dateInterval);
      dateIntervalEntity.setIntervalProfileId(profileId.asString());
      dateIntervalEntity.setSeq(sequence++);
      context.getHibernateSession().save(dateIntervalEntity);
      hibernateSession.flush();
    }
  }
  
  /**
   * <p>Gets the numeric intervals saved for a num profile
   * @param profileId
   * @return the numeric intervals
   * @throws BaseTeamsException
   */
  public List<NumericInterval> retrieveNumericIntervalsForProfile(TeamsIdentifier profileId,  
      StorageContext context, SecuritySession securitySession) throws BaseTeamsException
  {
    List<NumericInterval> intervalList = new ArrayList<NumericInterval>();

    Session hibernateSession = context.getHibernateSession();
    Query query = null;
    query = hibernateSession.getNamedQuery(RETRIEVE_NUMERIC_INTERVALS_BY_PROFILE_ID);

    query.setString(PARAM_PROFILE_ID, profileId.asString());
    // No Hibernate exception is caught here. The public retrieve methods that call this wrap
    // failures in BaseTeamsException.
    List<NumericIntervalEntity> intervalEntities = query.list();
    if (intervalEntities != null) {
      for (NumericIntervalEntity intervalEntity : intervalEntities) {
        NumericInterval facetInterval = intervalEntity.getNumericInterval();
        // Rows that yield no interval object are left out of the result.
        if (facetInterval != null) {
          intervalList.add(facetInterval);
        }
      }
    }

    return intervalList;
  }
  
  
  /**
   * <p>Gets the date intervals saved for a date-time profile
   * @param profileId
   * @return the date intervals
   * @throws BaseTeamsException
   */
  public List<DateInterval> retrieveDateIntervalsForProfile(TeamsIdentifier profileId,
      StorageContext context, SecuritySession securitySession) throws BaseTeamsException
  {
    List<DateInterval> intervalList = new ArrayList<DateInterval>();

    Session hibernateSession = context.getHibernateSession();
    Query query = null;
    query = hibernateSession.getNamedQuery(RETRIEVE_DATE_INTERVALS_BY_PROFILE_ID);

    query.setString(PARAM_PROFILE_ID, profileId.asString());
    // No Hibernate exception is caught here. Callers inside a try block wrap failures.
    List<DateIntervalEntity> intervalEntities = query.list();
    if (intervalEntities != null) {
      for (DateIntervalEntity intervalEntity : intervalEntities) {
        DateInterval facetInterval = intervalEntity.getDateInterval();
        // Rows that yield no interval object are left out, so an empty list is returned when none
        // convert.
        if (facetInterval != null) {
          intervalList.add(facetInterval);
        }
      }
    }
    
    return intervalList;
  }  
  
  
  /**
   * <p>Deletes the numeric intervals saved for an interval profile.</p>
   * @param profileId Interval Facet Profile ID
   * @param hibernateSession
   * @throws HibernateException
   */
  private void deleteNumericIntervalsForProfile(TeamsIdentifier profileId, Session hibernateSession) throws HibernateException {
    if (log.isDebugEnabled()) {
      log.debug("Deleting interval definitions from numeric Interval Facet Profile: " + profileId + "...");
    }
    // This is a bulk delete run directly against the database. Interval entities already held in
    // the session are not updated by it.
    hibernateSession.getNamedQuery(DELETE_NUMERIC_INTERVALS_BY_PROFILE_ID).setString(PARAM_PROFILE_ID, profileId.asString()).executeUpdate();
    hibernateSession.flush();
  }
  
  
  /**
   * <p>Deletes the date intervals saved for an interval profile.</p>
   * @param profileId Interval Facet Profile ID
   * @param hibernateSession
   * @throws HibernateException
   */
  private void deleteDateIntervalsForProfile(TeamsIdentifier profileId, Session hibernateSession) throws HibernateException {
    if (log.isDebugEnabled()) {
      log.debug("Deleting interval definitions from date Interval Facet Profile: " + profileId + "...");
    }
    // This is a bulk delete run directly against the database, followed by a flush so the
    // following saves run after it.
    hibernateSession.getNamedQuery(DELETE_DATE_INTERVALS_BY_PROFILE_ID).setString(PARAM_PROFILE_ID, profileId.asString()).executeUpdate();
    hibernateSession.flush();
  }
  
  
  /**
   * Retrieves the user-id of the user that has a profile locked.
   * @param profileId
   * @param context
   * @return the user-id, or null if the profile is not locked
   * @throws BaseTeamsException
   */
  public String getIntervalFacetProfileLockUserId(TeamsIdentifier profileId, StorageContext context) 
                      throws BaseTeamsException 
  {
    PreparedStatement stmt = null;
    ResultSet rset = null;

    try {

      // This lookup uses plain JDBC on the context's connection, so any pending Hibernate changes
      // should be flushed before the call. The lock and unlock methods flush before they read.
      Connection conn = context.getJDBCConnection();
      // The locking user is found through the client session that holds the lock. No row means
      // either the profile is not locked or the locking session is no longer in client sessions.
      // Both cases return null.
      String stmtStr = "select cs.user_id from client_sessions cs, OTMM_INTERVAL_PROFILES oip " +
                       "where oip.id = ? and oip.LOCKING_SESSION = cs.session_id";    
      
      if (log.isDebugEnabled()) {
        log.debug("getIntervalFacetProfileLockUserId - Query: " + stmtStr);
      }
    
      stmt = conn.prepareStatement(stmtStr);
      // The profile ID is bound as a parameter, not concatenated into the SQL.
      stmt.setString(1, profileId.asString());
      rset = stmt.executeQuery();
      
      // Only the first row is read, since one profile ID and one session ID yield at most one
      // user.
      if (rset.next()) {
        String userId = rset.getString(1);
        if (log.isDebugEnabled()) {
          log.debug("getIntervalFacetProfileLockUserId - returns userid [" + userId + "].");
        }
        return userId;
      }
      if (log.isDebugEnabled()) {
        log.debug("getIntervalFacetProfileLockUserId - returns userid [null]. Interval Facet Profile was not locked.");
      }
      
      return null;
    } 
    catch (SQLException e) {
      throw new BaseTeamsException("message.error.intervalprofile.database.operation", "Error retrieving user that has Interval Facet Profile locked", e);
    }
    finally {
      // The statement and result set are closed here whether the query succeeded or failed. The
      // connection belongs to the storage context and is left open.
      JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rset);
    }
    
  }
  
  
  /**
   * Retrieves the saved interval profiles and transforms them into
   * a map to be held in the local cache.
   * @param securitySession
   * @param context
   * @return map of profile ID to profile
   * @throws BaseTeamsException
   */
  public Map<TeamsIdentifier, IntervalFacetProfile> retrieveIntervalFacetProfileMap(StorageContext context,
      SecuritySession securitySession) throws BaseTeamsException {
    log.trace(">>retrieveIntervalFacetProfileMap()");
    // The cache stores untyped objects, so the cast is unchecked. It relies on only this class
    // writing maps of this shape under this key.
    @SuppressWarnings("unchecked")
    Map<TeamsIdentifier, IntervalFacetProfile> ret = (Map<TeamsIdentifier, IntervalFacetProfile>) CacheManager.getInstance().getCachedObject(
        "SEARCH", INTERVAL_PROFILE_MAP_KEY);

    // On a cache miss, all profiles of every type are loaded with their intervals and stored under
    // one key. The map is read back from the cache, so the caller gets the instance the cache
    // holds.
    if (ret == null) {      
      List<IntervalFacetProfile> profileList = retrieveIntervalFacetProfiles(true, IntervalProfileConstants.PROFILE_TYPES.ALL, context, securitySession);
      if (profileList != null) {
        Map<TeamsIdentifier, IntervalFacetProfile> profileMap = new HashMap<TeamsIdentifier, IntervalFacetProfile>();
        for (IntervalFacetProfile profile : profileList) {
          // Profiles are keyed by ID. If two profiles share an ID, the later one in the list
          // replaces the earlier one.
          profileMap.put(profile.getId(), profile);
        }
        CacheManager.getInstance().setCachedObject(
            "SEARCH", INTERVAL_PROFILE_MAP_KEY, profileMap);
      }
      ret = (Map<TeamsIdentifier, IntervalFacetProfile>) CacheManager.getInstance().getCachedObject(
          "SEARCH", INTERVAL_PROFILE_MAP_KEY);      
    }
    
    log.trace("<<retrieveIntervalFacetProfileMap()");
    return ret;
  }
    
  private void clearLocalCache() {
    log.trace(">>clearLocalCache()");
    CacheManager.getInstance().removeCachedObject("SEARCH", INTERVAL_PROFILE_MAP_KEY);
    log.trace("<<clearLocalCache()");
  }
  
  
  /**
   * Retrieves all the RelativeDateAdjustment Units
   * @param context
   * @param securitySession
   * @return list
   * @throws BaseTeamsException
   */
  public List<RelativeDateAdjustmentUnit> retrieveRelativeDateAdjustmentUnits(StorageContext context,
      SecuritySession securitySession) throws BaseTeamsException
      {
    List<RelativeDateAdjustmentUnit> returnAdjustmentUnitList = new ArrayList<RelativeDateAdjustmentUnit>();
    Session hibernateSession = context.getHibernateSession();
    Query query = null;

    try {
      query = hibernateSession.getNamedQuery(RETRIEVE_ALL_ADJUSTMENT_UNITS);

      List<RelativeDateAdjustmentUnitEntity> entityList = query.list();
      for (RelativeDateAdjustmentUnitEntity adjustmentUnitEntity : entityList) {
        RelativeDateAdjustmentUnit adjustmentUnit = adjustmentUnitEntity.getAdjustmentUnit();
        // Entities without a unit object are skipped.
        if (adjustmentUnit != null && adjustmentUnit != null) {
          returnAdjustmentUnitList.add(adjustmentUnit);
        }
      }

    }
    catch (HibernateException e) {
      throw new BaseTeamsException("message.error.intervalprofile.database.operation", "Error retrieving Relative Date Adjustment Units list", e);
    }

    return returnAdjustmentUnitList;
  }
  
  /**
   * Retrieves the saved Relative Date Adjustment Units and transforms them into
   * a map to be held in the local cache.
   * @param securitySession
   * @param context
   * @return map of adjustment unit ID to adjustment unit
   * @throws BaseTeamsException
   */
  public Map<TeamsIdentifier, RelativeDateAdjustmentUnit> retrieveRelativeDateAdjustmentUnitMap(StorageContext context,
      SecuritySession securitySession) throws BaseTeamsException 
  {
    log.trace(">>retrieveRelativeDateAdjustmentUnitMap()");
    @SuppressWarnings("unchecked")
    Map<TeamsIdentifier, RelativeDateAdjustmentUnit> ret = (Map<TeamsIdentifier, RelativeDateAdjustmentUnit>) CacheManager.getInstance().getCachedObject(
        "SEARCH", RELATIVE_DATE_ADJUSTMENT_UNIT_MAP_KEY);

    // On a miss, the unit list is loaded and cached under its own key. Profile changes never evict
    // it, because clearLocalCache drops only the profile map.
    if (ret == null) {      
      List<RelativeDateAdjustmentUnit> adjustmentUnitList = retrieveRelativeDateAdjustmentUnits(context, securitySession);
      if (adjustmentUnitList != null) {
        Map<TeamsIdentifier, RelativeDateAdjustmentUnit> adjustmentUnitMap = new HashMap<TeamsIdentifier, RelativeDateAdjustmentUnit>();
        for (RelativeDateAdjustmentUnit adjustmentUnit : adjustmentUnitList) {
          // Units are keyed by adjustment unit ID. A repeated ID keeps the last unit read.
          adjustmentUnitMap.put(adjustmentUnit.getAdjustmentUnitId(), adjustmentUnit);
        }
        CacheManager.getInstance().setCachedObject(
            "SEARCH", RELATIVE_DATE_ADJUSTMENT_UNIT_MAP_KEY, adjustmentUnitMap);
      }
      ret = (Map<TeamsIdentifier, RelativeDateAdjustmentUnit>) CacheManager.getInstance().getCachedObject(
          "SEARCH", RELATIVE_DATE_ADJUSTMENT_UNIT_MAP_KEY);      
    }
    
    log.trace("<<retrieveRelativeDateAdjustmentUnitMap()");
    return ret;
  }
  
  
  /**
   * Retrieves all the RelativeDateBase Units
   * @param context
   * @param securitySession
   * @return list
   * @throws BaseTeamsException
   */
  public List<RelativeDateBaseUnit> retrieveRelativeDateBaseUnits(StorageContext context,
      SecuritySession securitySession) throws BaseTeamsException
      {
    List<RelativeDateBaseUnit> returnBaseUnitList = new ArrayList<RelativeDateBaseUnit>();
    Session hibernateSession = context.getHibernateSession();
    Query query = null;

    try {
      query = hibernateSession.getNamedQuery(RETRIEVE_ALL_BASE_UNITS);

      List<RelativeDateBaseUnitEntity> entityList = query.list();
      for (RelativeDateBaseUnitEntity baseUnitEntity : entityList) {
        RelativeDateBaseUnit baseUnit = baseUnitEntity.getBaseUnit();
        // Entities without a base unit object are skipped.
        if (baseUnit != null && baseUnit != null) {
          returnBaseUnitList.add(baseUnit);
        }
      }

    }
    catch (HibernateException e) {
      throw new BaseTeamsException("message.error.intervalprofile.database.operation", "Error retrieving Relative Date Base Units list", e);
    }

    return returnBaseUnitList;
  }
  
  /**
   * Retrieves the saved Relative Date Base Units and transforms them into
   * a map to be held in the local cache.
   * @param securitySession
   * @param context
   * @return map of base unit ID to base unit
   * @throws BaseTeamsException
   */
  public Map<TeamsIdentifier, RelativeDateBaseUnit> retrieveRelativeDateBaseUnitMap(StorageContext context,
      SecuritySession securitySession) throws BaseTeamsException 
  {
    log.trace(">>retrieveRelativeDateBaseUnitMap()");
    @SuppressWarnings("unchecked")
    Map<TeamsIdentifier, RelativeDateBaseUnit> ret = (Map<TeamsIdentifier, RelativeDateBaseUnit>) CacheManager.getInstance().getCachedObject(
        "SEARCH", RELATIVE_DATE_BASE_UNIT_MAP_KEY);

    // On a miss, the base units are loaded and cached. This map is not cleared by any method in
    // this class.
    if (ret == null) {      
      List<RelativeDateBaseUnit> baseUnitList = retrieveRelativeDateBaseUnits(context, securitySession);
      if (baseUnitList != null) {
        Map<TeamsIdentifier, RelativeDateBaseUnit> baseUnitMap = new HashMap<TeamsIdentifier, RelativeDateBaseUnit>();
        for (RelativeDateBaseUnit baseUnit : baseUnitList) {
          // Units are keyed by base unit ID. A repeated ID keeps the last unit read.
          baseUnitMap.put(baseUnit.getBaseUnitId(), baseUnit);
        }
        CacheManager.getInstance().setCachedObject(
            "SEARCH", RELATIVE_DATE_BASE_UNIT_MAP_KEY, baseUnitMap);
      }
      // The map is read back from the cache so every caller receives the cached instance.
      ret = (Map<TeamsIdentifier, RelativeDateBaseUnit>) CacheManager.getInstance().getCachedObject(
          "SEARCH", RELATIVE_DATE_BASE_UNIT_MAP_KEY);      
    }
    
    log.trace("<<retrieveRelativeDateBaseUnitMap()");
    return ret;
  }
    
}
