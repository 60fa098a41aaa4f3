package com.eldanex.server.event.entity;

import com.eldanex.event.Event;

/**
 * Persistence wrapper for an Event bound for the STATUS_LOGS destination. The paged queries read
 * events back through getStatusEvent.
 */
public class StatusEventEntity
{
  /**
   * Database identifier; it has no setter, so only the persistence layer assigns it, on save.
   */
  private long  _id;
  private Event _statusEvent;

  public StatusEventEntity()  {}

  public StatusEventEntity( Event e )
  {
    setStatusEvent(e);
  }

  public Event getStatusEvent() { return _statusEvent; }
  public void setStatusEvent(Event e) { _statusEvent = e; }

  /**
   * Returns the ID for this event entry
   * @return long the ID of this event entry
   */
  public long getId() {
    return _id;
  }
}
