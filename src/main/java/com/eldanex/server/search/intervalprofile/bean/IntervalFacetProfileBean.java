package com.eldanex.server.search.intervalprofile.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.DateInterval;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.search.intervalprofile.IntervalProfileConstants;
import com.eldanex.search.intervalprofile.NumericInterval;
import com.eldanex.search.intervalprofile.RelativeDateAdjustmentUnit;
import com.eldanex.search.intervalprofile.RelativeDateBaseUnit;
import com.eldanex.search.intervalprofile.interfaces.IntervalFacetProfileService;
import com.eldanex.search.intervalprofile.interfaces.IntervalFacetProfileServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.intervalprofile.task.CreateIntervalFacetProfileTask;
import com.eldanex.server.search.intervalprofile.task.DeleteIntervalFacetProfileTask;
import com.eldanex.server.search.intervalprofile.task.EvaluateDateIntervalTask;
import com.eldanex.server.search.intervalprofile.task.EvaluateNumericIntervalTask;
import com.eldanex.server.search.intervalprofile.task.LockIntervalFacetProfileTask;
import com.eldanex.server.search.intervalprofile.task.RetrieveIntervalFacetProfileByIdTask;
import com.eldanex.server.search.intervalprofile.task.RetrieveIntervalFacetProfileByNameTask;
import com.eldanex.server.search.intervalprofile.task.RetrieveIntervalFacetProfileListTask;
import com.eldanex.server.search.intervalprofile.task.RetrieveRelativeDateAdjustmentUnitListTask;
import com.eldanex.server.search.intervalprofile.task.RetrieveRelativeDateBaseUnitListTask;
import com.eldanex.server.search.intervalprofile.task.UnlockIntervalFacetProfileTask;
import com.eldanex.server.search.intervalprofile.task.UpdateIntervalFacetProfileTask;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless session bean providing methods for Interval Facet Profile
 * management.  Use this bean to create, update, delete, lock/unlock, retrieve,
 * evaluate and list Interval Facet Profiles.
 * 
 */
@Stateless
@Local(IntervalFacetProfileServiceLocal.class)
@Remote(IntervalFacetProfileService.class)
@Resources({
        // These JNDI bindings expose the database, the JMS connection factory and the event
        // destination to the tasks run through executeTask.
        @Resource( type=DataSource.class, name="jdbc/teamsdb", lookup="java:jboss/jdbc/teamsdb" ),
        @Resource( type=ConnectionFactory.class,name="jms/eldanex/XAConnectionFactory", lookup="java:jboss/jms/JmsXA" ),
        @Resource( type=Destination.class, name="jms/eldanex/EventDest", lookup="java:global/jms/TEAMS/events" )
})
public class IntervalFacetProfileBean extends TeamsSessionBean {

    // Used only for entry and exit tracing in each method.
    private static final Log log = LogFactory.getLog( IntervalFacetProfileBean.class );

    /**
     * Creates a new Interval Facet Profile.
     *
     * @param profile              Interval Facet Profile to be created
     * @param securitySession      Security session with the user credentials
     * @return                     Newly created Interval Facet Profile
     * @throws BaseTeamsException  If the task fails
     */
    public IntervalFacetProfile createIntervalFacetProfile( IntervalFacetProfile profile, SecuritySession securitySession ) throws BaseTeamsException {

        log.trace( ">>createIntervalFacetProfile()" );

        // The task receives the profile as given, and any checks on it happen inside the task. The
        // returned profile is the task's result object, not the argument.
        CreateIntervalFacetProfileTask createIntervalFacetProfileTask = new CreateIntervalFacetProfileTask( profile );
        // The task runs with the caller's security session, so access checks are made against that
        // user.
        TaskResult result = super.executeTask( createIntervalFacetProfileTask, securitySession );

        // A failed task result becomes a BaseTeamsException with a message key, and nothing is
        // returned. The exit trace line is then never logged.
        if( !result.isResultSuccessful() ){

            throw new BaseTeamsException( "message.error.intervalprofile.create.profile",
                    "Task returned failure, unable to save Interval Facet Profile" );
        }

        log.trace( "<<createIntervalFacetProfile()" );
        // The cast assumes the create task stores an IntervalFacetProfile as its result object.
        // Any other type fails here with ClassCastException.
        return ( (IntervalFacetProfile)result.getResultObject() );
    }

    /**
     * Updates the Interval Facet Profile.
     *
     * @param profile              Interval Facet Profile to be updated
     * @param securitySession      Security session with the user credentials
     * @return                     Updated Interval Facet Profile
     * @throws BaseTeamsException  If the task fails
     */
    public IntervalFacetProfile updateIntervalFacetProfile( IntervalFacetProfile profile, SecuritySession securitySession ) throws BaseTeamsException {

        log.trace( ">>updateIntervalFacetProfile()" );

        // Like create, the update result is the object produced by the task, and callers should
        // use it rather than the instance they passed in.
        UpdateIntervalFacetProfileTask updateIntervalFacetProfileTask = new UpdateIntervalFacetProfileTask( profile );
        TaskResult result = super.executeTask( updateIntervalFacetProfileTask, securitySession );

        if( !result.isResultSuccessful() ){

            // The message key is specific to update, so callers can tell an update failure from
            // other failures by its key.
            throw new BaseTeamsException( "message.error.intervalprofile.update.profile",
                    "Task returned failure, unable to update Interval Facet Profile" );
        }

        log.trace( "<<updateIntervalFacetProfile()" );
        return ( (IntervalFacetProfile)result.getResultObject() );
    }

    /**
     * Deletes the Interval Facet Profile.
     *
     * @param profileId            Identifier for the Interval Facet Profile to be deleted
     * @param securitySession      Security session with the user credentials
     * @throws BaseTeamsException  If the task fails
     */
    public void deleteIntervalFacetProfile( TeamsIdentifier profileId, SecuritySession securitySession ) throws BaseTeamsException {

        log.trace( ">>deleteIntervalFacetProfile()" );

        // Deletion works by identifier only, so no profile object is needed.
        DeleteIntervalFacetProfileTask deleteIntervalProfileTask = new DeleteIntervalFacetProfileTask( profileId );
        TaskResult result = super.executeTask( deleteIntervalProfileTask, securitySession );

        // On failure the caller gets an exception; on success the method returns normally with no
        // value.
        if( !result.isResultSuccessful() ){

            throw new BaseTeamsException( "message.error.intervalprofile.delete.profile",
                    "Task returned failure, unable to delete Interval Facet Profile" );
        }

        log.trace( "<<deleteIntervalFacetProfile()" );
    }

    /**
     * Locks the Interval Facet Profile.
     *
     * @param profileId            Identifier for the Interval Facet Profile to be locked
     * @param securitySession      Security session with the user credentials
     * @throws BaseTeamsException  If the task fails
     */
    public void lockIntervalFacetProfile( TeamsIdentifier profileId, SecuritySession securitySession ) throws BaseTeamsException {

        log.trace( ">>lockIntervalFacetProfile()" );

        // Lock and unlock are separate tasks, each run under the caller's session.
        LockIntervalFacetProfileTask lockIntervalFacetProfileTask = new LockIntervalFacetProfileTask( profileId );
        TaskResult result = super.executeTask( lockIntervalFacetProfileTask, securitySession );

        if( !result.isResultSuccessful() ){

            throw new BaseTeamsException( "message.error.intervalprofile.lock.profile",
                    "Task returned failure, unable to lock Interval Facet Profile" );
        }

        log.trace( "<<lockIntervalFacetProfile()" );
    }

    /**
     * Unlocks the Interval Facet Profile.
     *
     * @param profileId            Identifier for the Interval Facet Profile to be unlocked
     * @param securitySession      Security session with the user credentials
     * @throws BaseTeamsException  If the task fails
     */
    public void unlockIntervalFacetProfile( TeamsIdentifier profileId, SecuritySession securitySession ) throws BaseTeamsException {

        log.trace( ">>unlockIntervalFacetProfile()" );

        UnlockIntervalFacetProfileTask unlockIntervalFacetProfileTask = new UnlockIntervalFacetProfileTask( profileId );
        TaskResult result = super.executeTask( unlockIntervalFacetProfileTask, securitySession );

        if( !result.isResultSuccessful() ){

            // The unlock failure reuses the lock message key. Only the text distinguishes it from
            // a failed lock.
            throw new BaseTeamsException( "message.error.intervalprofile.lock.profile",
                    "Task returned failure, unable to unlock Interval Facet Profile" );
        }

        log.trace( "<<unlockIntervalFacetProfile()" );
    }

    /**
     * Retrieves the Interval Facet Profile with the specified Identifier.
     *
     * @param profileId              Identifier for the Interval Facet Profile to be retrieved
     * @param securitySession        Security session with the user credentials
     * @return                       Interval Facet Profile with the specified Identifier
     * @throws BaseTeamsException    If the task fails
     */
    public IntervalFacetProfile retrieveIntervalFacetProfileById( TeamsIdentifier profileId, SecuritySession securitySession ) throws BaseTeamsException {

        log.trace( ">>retrieveIntervalFacetProfileById()" );

        // Lookup by identifier; the result object is returned as produced by the task.
        RetrieveIntervalFacetProfileByIdTask retrieveIntervalFacetProfileByIdTask = new RetrieveIntervalFacetProfileByIdTask( profileId );
        TaskResult result = super.executeTask( retrieveIntervalFacetProfileByIdTask, securitySession );

        if( !result.isResultSuccessful() ){

            // Retrieval by id, by name and as a list all share one message key, so the key alone
            // does not tell which lookup failed.
            throw new BaseTeamsException( "message.error.intervalprofile.retrieve.profile",
                    "Task returned failure, unable to retrieve Interval Facet Profile" );
        }

        log.trace( "<<retrieveIntervalFacetProfileById()" );
        return ( (IntervalFacetProfile)result.getResultObject() );
    }

    /**
     * Retrieves the Interval Facet Profile with the specified Name.
     *
     * @param profileName            Name of the Interval Facet Profile to be retrieved
     * @param securitySession        Security session with the user credentials
     * @return                       Interval Facet Profile with the specified Name
     * @throws BaseTeamsException    If the task fails
     */
    public IntervalFacetProfile retrieveIntervalFacetProfileByName( String profileName, SecuritySession securitySession ) throws BaseTeamsException {

        log.trace( ">>retrieveIntervalFacetProfileByName()" );

        // Lookup by name; whether names must be unique is decided by the task, not here.
        RetrieveIntervalFacetProfileByNameTask retrieveIntervalFacetProfileByNameTask = new RetrieveIntervalFacetProfileByNameTask( profileName );
        TaskResult result = super.executeTask( retrieveIntervalFacetProfileByNameTask, securitySession );

        if( !result.isResultSuccessful() ){

            throw new BaseTeamsException( "message.error.intervalprofile.retrieve.profile",
                    "Task returned failure, unable to retrieve Interval Facet Profile" );
        }

        log.trace( "<<retrieveIntervalFacetProfileByName()" );
        return ( (IntervalFacetProfile)result.getResultObject() );
    }

    /**
     * Retrieves list of Interval Facet Profiles available.  An additional filter on profile types
     * is applied to this list.
     *
     * @param getIntervalsFlag       Boolean Flag to indicate if the NumericInterval list must also be returned for the Interval Facet Profile
     * @param profileType            PROFILE_TYPE enum used to filter the list of Interval Facet Profiles returned
     * @param securitySession        Security session with the user credentials
     * @return                       List of Interval Facet Profiles
     * @throws BaseTeamsException    If the task fails
     */
    public List<IntervalFacetProfile> retrieveIntervalFacetProfileList(Boolean getIntervalsFlag, IntervalProfileConstants.PROFILE_TYPES profileType,
                                                                   SecuritySession securitySession ) throws BaseTeamsException {

        log.trace( ">>retrieveIntervalFacetProfileList()" );

        // The flag and the profile type are passed through unchanged, and the task applies the
        // filtering. The flag controls whether each profile comes back with its intervals.
        RetrieveIntervalFacetProfileListTask retrieveIntervalFacetProfileListTask = new RetrieveIntervalFacetProfileListTask(getIntervalsFlag, profileType);
        TaskResult result = super.executeTask( retrieveIntervalFacetProfileListTask, securitySession );

        if( !result.isResultSuccessful() ){

            throw new BaseTeamsException( "message.error.intervalprofile.retrieve.profile",
                    "Task returned failure, unable to retrieve Interval Facet Profile list" );
        }

        log.trace( "<<retrieveIntervalFacetProfileList()" );
        // This is an unchecked cast of the task result to a profile list. The element type is not
        // verified until the elements are used.
        return ( (List<IntervalFacetProfile>)result.getResultObject() );
    }

    /**
     * Retrieve the range string for the supplied NumericInterval that can be used in a
     * SolrQuery Range Filter.
     *
     * @param numericInterval        NumericInterval object
     * @param securitySession        Security session with the user credentials
     * @return                       Range string that may be used in a SolrQuery Range Filter
     * @throws BaseTeamsException    If the task cannot be executed
     */
    public String evaluateNumericInterval( NumericInterval numericInterval,
                                                    SecuritySession securitySession ) throws BaseTeamsException {

        log.trace( ">>evaluateNumericInterval()" );

        // The task turns the interval into a range string for a Solr range filter.
        EvaluateNumericIntervalTask evaluateNumericIntervalTask = new EvaluateNumericIntervalTask( numericInterval );
        TaskResult result = super.executeTask( evaluateNumericIntervalTask, securitySession );

        log.trace( "<<evaluateNumericInterval()" );
        // Unlike the other methods, there is no success check here. The task's result object is
        // cast to String and returned as is.
        return ( (String)result.getResultObject() );
    }

    /**
     * Retrieve the relative date string for the supplied DateInterval that can be used in a
     * SolrQuery Range Filter.
     *
     * @param dateInterval           DateInterval object
     * @param securitySession        Security session with the user credentials
     * @return                       Date string that may be used in a SolrQuery Range Filter
     * @throws BaseTeamsException     If the task cannot be executed
     */
    public String evaluateDateInterval( DateInterval dateInterval,
                                                    SecuritySession securitySession ) throws BaseTeamsException {

        log.trace( ">>evaluateDateInterval()" );

        // The task resolves a relative date interval into a date string for a Solr range filter.
        EvaluateDateIntervalTask evaluateDateIntervalTask = new EvaluateDateIntervalTask( dateInterval );
        TaskResult result = super.executeTask( evaluateDateIntervalTask, securitySession );

        log.trace( "<<evaluateDateInterval()" );
        // As with the numeric variant, the result object is returned as is, without checking
        // isResultSuccessful.
        return ( (String)result.getResultObject() );
    }

    /**
     * Retrieves the list of Relative Date Base Units.
     *
     * @param securitySession        Security session with the user credentials
     * @return                       List of Relative Date Base Units
     * @throws BaseTeamsException    If the task fails
     */
    public List<RelativeDateBaseUnit> retrieveRelativeDateBaseUnitList(SecuritySession securitySession) throws BaseTeamsException {

        log.trace( ">>retrieveRelativeDateBaseUnitList()" );

        // The task takes no arguments, so the list does not depend on input beyond the session.
        RetrieveRelativeDateBaseUnitListTask retrieveRelativeDateBaseUnitTask = new RetrieveRelativeDateBaseUnitListTask();
        TaskResult result = super.executeTask( retrieveRelativeDateBaseUnitTask, securitySession );

        if( !result.isResultSuccessful() ){

            throw new BaseTeamsException( "message.error.intervalprofile.retrieve.baseunits",
                    "Task returned failure, unable to retrieve Relative Date Base Unit list" );
        }

        log.trace( "<<retrieveRelativeDateBaseUnitList()" );
        // This is an unchecked cast of the task result to a list of base units.
        return ( (List<RelativeDateBaseUnit>)result.getResultObject() );
    }

    /**
     * Retrieves the list of Relative Date Adjustment Units.
     *
     * @param securitySession        Security session with the user credentials
     * @return                       List of Relative Date Adjustment Units
     * @throws BaseTeamsException    If the task fails
     */
    public List<RelativeDateAdjustmentUnit> retrieveRelativeDateAdjustmentUnitList(SecuritySession securitySession) throws BaseTeamsException {

        log.trace( ">>retrieveRelativeDateAdjustmentUnitList()" );

        // The task takes no arguments and returns the available adjustment units.
        RetrieveRelativeDateAdjustmentUnitListTask retrieveRelativeDateAdjustmentUnitTask = new RetrieveRelativeDateAdjustmentUnitListTask();
        TaskResult result = super.executeTask( retrieveRelativeDateAdjustmentUnitTask, securitySession );

        if( !result.isResultSuccessful() ){

            throw new BaseTeamsException( "message.error.intervalprofile.retrieve.adjustmentunits",
                    "Task returned failure, unable to retrieve Relative Date Adjustment Unit list" );
        }

        log.trace( "<<retrieveRelativeDateAdjustmentUnitList()" );
        // This is an unchecked cast of the task result to a list of adjustment units.
        return ( (List<RelativeDateAdjustmentUnit>)result.getResultObject() );
    }
}
