package com.eldanex.server.event.entity;

import com.eldanex.event.Event;

/**
 * Persistence wrapper for an Event bound for the WORKFLOW_LOGS destination.
 */
public class WorkflowEventEntity
{
  /**
   * Database identifier; it has no setter, so only the persistence layer assigns it when the
   * entity is saved.
   */
  private long  _id;
  private Event _workflowEvent;

  public WorkflowEventEntity()  {}

  public WorkflowEventEntity( Event e )
  {
    setWorkflowEvent( e );
  }

  public Event getWorkflowEvent() { return _workflowEvent; }
  public void setWorkflowEvent(Event e) { _workflowEvent = e; }

  /**
   * Returns the ID for this event entry
   * @return long the ID of this event entry
   */
  public long getId() {
    return _id;
  }
}
