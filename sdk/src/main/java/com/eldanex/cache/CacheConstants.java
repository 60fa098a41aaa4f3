package com.eldanex.cache;

/**
 * The JMS topics on which cache removals are broadcast.
 */
public interface CacheConstants
{
	/** Topic of the application servers' caches. */
	String CACHE_TOPIC_SERVER = "java:global/jms/TEAMS/cache";

	/** Topic of the clients' (web and desktop) caches. */
	String CACHE_TOPIC_CLIENTS = "java:global/jms/TEAMS/web";
}
