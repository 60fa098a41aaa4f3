package com.eldanex.server.event.entity;

import com.eldanex.event.EventConfiguration;

/**
 * This is a holding class used to store the event configuration information
 * in the database.
 */
public class EventConfigurationEntity
{
  /**
   * Holds the configuration itself; the storage manager reads its event id as the map key, so an
   * entity persisted without one cannot be loaded into that map.
   */
  private EventConfiguration _eventConfiguration;

  /**
   * Database identifier for the row only; the configuration map is keyed on the configuration's
   * event id, not on this value.
   */
  private String _id;

  public EventConfigurationEntity()
  {

  }

  /**
   * Gets the _eventConfiguration.
   * @return EventConfiguration
   */
  public EventConfiguration getEventConfiguration() {
    return _eventConfiguration;
  }

  /**
   * Sets the _eventConfiguration.
   * @param eventConfiguration The _eventConfiguration to set
   */
  public void setEventConfiguration(EventConfiguration eventConfiguration) {
    this._eventConfiguration = eventConfiguration;
  }

  /**
   * Gets the _id.
   * @return String
   */
  public String getId() {
    return _id;
  }

  /**
   * Sets the _id.
   * @param id The _id to set
   */
  public void setId(String id) {
    this._id = id;
  }


}
