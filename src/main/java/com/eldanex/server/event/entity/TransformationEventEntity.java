/*
 * Holds one Event along with the id of a transformer and a MIME type, as a plain record whose
 * fields are read and written only through its accessors.
 */
package com.eldanex.server.event.entity;

import com.eldanex.event.Event;

public class TransformationEventEntity
{
  /**
   * No method here assigns _id, so getId returns 0 for any new instance.
   */
  private long  _id;
  private Event transformationEvent;

  private String transformerId;

  private String mimeType;

  /**
   * Only the event is set here; transformerId and mimeType stay null until their setters are
   * called.
   */
  public TransformationEventEntity( Event e )
  {
    this.transformationEvent = e;
  }

  public Event getTransformationEvent() { return transformationEvent; }
  public void setTransformationEvent(Event e) { transformationEvent = e; }

  /**
   * Returns the ID for this event entry
   * @return long the ID of this event entry
   */
  public long getId() {
    return _id;
  }


  public String getTransformerId() {
    return transformerId;
  }

  public void setTransformerId(String transformerId) {
    this.transformerId = transformerId;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }
}
