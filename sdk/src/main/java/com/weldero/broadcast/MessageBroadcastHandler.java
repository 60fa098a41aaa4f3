package com.weldero.broadcast;

/**
 * MessageBroadcastHandler contract of the broadcast area, with the methods its callers use.
 */
public interface MessageBroadcastHandler {


}
