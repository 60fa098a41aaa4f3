/*
 * Stores and reads participant records through Hibernate for the workflow server, using one shared
 * instance reached through getInstance. Each method takes its Hibernate session from the caller's
 * StorageContext, so the caller owns the transaction and the session's life; no method here opens
 * or closes one. Participant data is wrapped in ParticipantDataEntity for writing and unwrapped
 * for reading. Any HibernateException is rethrown as BaseTeamsException through a single helper.
 */
package com.eldanex.server.workflow.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.ParticipantDataEntity;
import com.eldanex.user.ParticipantData;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public class WorkflowStorageManager
{
  private static final Log log = LogFactory.getLog( WorkflowStorageManager.class );

  /**
   * Created eagerly at class load and, with the private constructor, the only instance. It holds
   * no fields beyond the static logger, so sharing it across threads adds no shared mutable state
   * here.
   */
  private final static WorkflowStorageManager _instance = new WorkflowStorageManager();

  private WorkflowStorageManager() {}

  public final static WorkflowStorageManager getInstance() { return _instance; }

//*****************************************************************************
// Public API
//*****************************************************************************

  public void createParticipant( ParticipantData participantData,
                                 StorageContext context,
                                 SecuritySession session )
                                 throws BaseTeamsException
  {
    log.debug( ">>>createParticipant" );
    Session hibersession = context.getHibernateSession();
    ParticipantDataEntity participantEntity =
      new ParticipantDataEntity( participantData );
    try
    {
      log.debug( "Creating participant" );
      hibersession.save( participantEntity );
      // Flushing right after save sends the insert now, so constraint or database errors surface
      // inside this try and get mapped, instead of appearing at a later commit.
      hibersession.flush();
    }
    catch ( HibernateException hex )
    {
      throwTeamsException( "Error inserting participant data", hex );
    }
    log.debug( "<<<createParticipant" );
  }

  public void updateParticipant( ParticipantData participantData,
                                 StorageContext context,
                                 SecuritySession session )
                                 throws BaseTeamsException
  {
    log.debug( ">>>updateParticipant" );
    Session hibersession = context.getHibernateSession();
    try
    {
      // Finds the existing row by the participant's Teams user id. If no row exists, get returns
      // null and the next line throws NullPointerException, which the HibernateException catch
      // does not handle.
      ParticipantDataEntity participantEntity =
        hibersession.get(
          ParticipantDataEntity.class, participantData.getTeamsUserId() );
      participantEntity.setParticipantData( participantData );
      log.debug( "Updating participant" );
      hibersession.update( participantEntity );
      hibersession.flush();
    }
    catch ( HibernateException hex )
    {
      throwTeamsException( "Error updating participant data", hex );
    }
    log.debug( "<<<updateParticipant" );
  }

  public ParticipantData[] retrieveParticipant( UserIdentifier[] users,
                                                StorageContext context,
                                                SecuritySession session )
                                                throws BaseTeamsException
  {
    log.debug( ">>>retrieveParticipant" );
    // The result array matches users in length and order, so participants[i] belongs to users[i];
    // an empty users array gives an empty result without touching the session.
    ParticipantData[] participants = new ParticipantData[ users.length ];
    Session hiberSession = context.getHibernateSession();
    for ( int i=0; i<users.length; i++ )
    {
      UserIdentifier user = users[i];
      ParticipantDataEntity participantEntity =
        new ParticipantDataEntity();
      try
      {
        // Loads into a fresh entity keyed by the user's string form and evicts it after the data
        // is copied out, so the session stops tracking the entity and a later flush ignores it.
        hiberSession.load( participantEntity, user.asString() );
        participants[i] = participantEntity.getParticipantData();
        hiberSession.evict( participantEntity );
      }
      catch ( HibernateException hex )
      {
        // The helper always throws, so the first failing user ends the loop and no partial array
        // is returned.
        throwTeamsException( "Error retrieving participant data for user "+
                             user.asString(), hex );
      }
    }
    log.debug( "<<<retrieveParticipant" );
    return participants;
  }


//*****************************************************************************
// Private Helpers
//*****************************************************************************

  private void throwTeamsException( String method,
                                    HibernateException hex )
                                    throws BaseTeamsException
  {
    // Builds the exception from a fixed message key and a detail string, keeping the Hibernate
    // exception as the cause. For example, a failed insert gives "WorkflowStorageManager::Error
    // inserting participant data::Exception::" followed by the Hibernate message.
    throw new BaseTeamsException( "message.error.default",
    "WorkflowStorageManager::"+method+"::Exception::"+hex.getMessage(), hex );
  }

}
