/*
 * Collects the details of one project event for notification: the projects involved, the event,
 * participants, assets, sets, PDLs, state change, task and due dates. A caller builds it with one
 * project id and fills it through the add and set methods. The getters hand back the stored lists
 * themselves, so changes made through a returned list show up in this object. toString prints
 * every field by reflection, including fields a subclass adds.
 */
package com.eldanex.server.workflow.legacy;

import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.entity.TeamsIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * This data structure contains fields related to project event notifications.
 *
*/
public class ProjectNotificationInfo
{
  /**
   * Participant lists start null and are created on first add, while the asset, set and PDL lists
   * start empty. Callers of getParticipantNames or getParticipantIds must therefore allow for null
   * when no participant was added.
   */
  private List<String>  _projectIds;
  private TeamsIdentifier    _eventId;
  private String        _eventMessage;
  private List<String>  _participantNames;
  private List<String>  _participantIds;
  private List<String>  _assetNames = new ArrayList<String>();
  private List<String>  _assetIds   = new ArrayList<String>();
  private List<String>  _setNames   = new ArrayList<String>();
  private List<String>  _setIds     = new ArrayList<String>();
  private List<String>  _pdlNames   = new ArrayList<String>();
  private List<String>  _pdlIds     = new ArrayList<String>();
  private String        _actionUserName;
  private String        _checkinAssetName;
  private String        _checkinAssetId;
  private String        _fromStateName;
  private String        _toStateName;
  /**
   * The state and task state ids read 0 until set, so 0 is what readers see when no state change
   * was recorded.
   */
  private int           _fromStateId = 0;
  private int           _toStateId = 0;
  private String        _taskName;
  private int           _taskStateId = 0;
  private String        _taskDueDate;
  private String        _projectDueDate;


  public ProjectNotificationInfo( String projectId )
  {
    _projectIds = new ArrayList<String>();
    // The list always begins with the constructor's id, even if that id is null; addProjectId
    // appends after it and keeps duplicates.
    _projectIds.add( projectId );
  }

  public List<String> getProjectIDs()
  {
    return _projectIds;
  }

  public void addProjectId( String id )
  {
    _projectIds.add( id );
  }

  public TeamsIdentifier getEventId()
  {
    return _eventId;
  }

  public String getEventMessage()
  {
    return _eventMessage;
  }

  public List<String> getParticipantNames()
  {
    return _participantNames;
  }

  public List<String> getParticipantIds()
  {
    return _participantIds;
  }

  public List<String> getAssetNames()
  {
    return _assetNames;
  }

  public List<String> getAssetIds()
  {
    return _assetIds;
  }

  public List<String> getSetNames()
  {
    return _setNames;
  }

  public List<String> getSetIds()
  {
    return _setIds;
  }

  public List<String> getPDLNames()
  {
    return _pdlNames;
  }

  public List<String> getPDLIds()
  {
    return _pdlIds;
  }

  public String getCheckinAssetName()
  {
    return _checkinAssetName;
  }

  public String getCheckinAssetId()
  {
    return _checkinAssetId;
  }

  public String getFromStateName()
  {
    return _fromStateName;
  }

  public String getToStateName()
  {
    return _toStateName;
  }

  public int getFromStateId()
  {
        return _fromStateId;
  }

  public int getToStateId()
  {
        return _toStateId;
  }

  public String getTaskName()
  {
    return _taskName;
  }

  public int getTaskStateId()
  {
        return _taskStateId;
  }

  public String getTaskDueDate()
  {
    return _taskDueDate;
  }

  public String getProjectDueDate()
  {
    return _projectDueDate;
  }

  public String getActionUser()
  {
    return _actionUserName;
  }

  //
  // setters
  //
  public void addParticipantName( String name )
  {
    if ( _participantNames == null )
    {
      _participantNames = new ArrayList<String>();
    }
    _participantNames.add( name );
  }

  public void addParticipantId( String id )
  {
    if ( _participantIds == null )
    {
      _participantIds = new ArrayList<String>();
    }
    _participantIds.add( id );
  }

  public void addAssetName( String name )
  {
    if ( _assetNames == null )
    {
      _assetNames = new ArrayList<String>();
    }
    _assetNames.add( name );
  }

  public void addAssetId( String id )
  {
    if ( _assetIds == null )
    {
      _assetIds = new ArrayList<String>();
    }
    _assetIds.add( id );
  }

  public void addSetName( String name )
  {
    if ( _setNames == null )
    {
      _setNames = new ArrayList<String>();
    }
    _setNames.add( name );
  }

  public void addSetId( String id )
  {
    if ( _setIds == null )
    {
      _setIds = new ArrayList<String>();
    }
    _setIds.add( id );
  }

  public void addPDLName( String name )
  {
    if ( _setNames == null )
    {
      _setNames = new ArrayList<String>();
    }
    _pdlNames.add( name );
  }

  public void addPDLId( String id )
  {
    if ( _pdlIds == null )
    {
      _pdlIds = new ArrayList<String>();
    }
    _pdlIds.add( id );
  }

  public void setCheckinAssetName( String name )
  {
    _checkinAssetName = name;
  }

  public void setCheckinAssetId( String id )
  {
    _checkinAssetId = id;
  }

  public void setFromStateName( String from)
  {
    _fromStateName = from;
  }

  public void setToStateName( String to )
  {
    _toStateName = to;
  }

  public void setFromStateId( int from)
  {
    _fromStateId = from;
  }

  public void setToStateId( int to )
  {
    _toStateId = to;
  }

  public void setTaskName( String name )
  {
    _taskName = name;
  }

  public void setTaskStateId( int id )
  {
    _taskStateId = id;
  }

  public void setTaskDueDate( String date )
  {
    _taskDueDate = date;
  }

  public void setProjectDueDate( String date )
  {
    _projectDueDate = date;
  }

  public boolean isAsset()
  {
      // True once at least one asset name has been added. Asset ids, sets and the checkin asset do
      // not count, so a notification filled only through addAssetId still reports false.
      return _assetNames!=null && _assetNames.size()>0;
  }


  public void setEventId( TeamsIdentifier id )
  {
    _eventId = id;
  }

  public void setEventMessage( String msg )
  {
    _eventMessage = msg;
  }

  public void setActionUser( String name )
  {
    _actionUserName = name;
  }

  /**
   * Returns an empty string here; AssetNotificationInfo overrides this and getTopic to return its
   * stored comment and topic.
   */
  @Deprecated
  public String getComment()
  {
    return "";
  }

  @Deprecated
  public String getTopic()
  {
    return "";
  }


  @Override
  public String toString()
  {
    // reflectionToString reads the fields of the runtime class and its superclasses, so for an
    // AssetNotificationInfo the output also lists the asset fields. The layout comes from
    // CommonToStringStyle.
    return ToStringBuilder.reflectionToString(
        this, CommonToStringStyle.getStyle() );
  }
}
