package com.eldanex.common.interfaces;

/**
 * Base of the local business interfaces of the server's session beans (TeamsSessionBean subclasses).
 */
public interface TeamsSessionBeanLocal
{
}
