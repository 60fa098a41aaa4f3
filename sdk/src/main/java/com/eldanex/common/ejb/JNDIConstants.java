package com.eldanex.common.ejb;

/**
 * JNDI name prefixes of the deployment (teams.war in WildFly): remote EJB names
 * (EJB_JNDI_REMOTE_PREFIX + "/Bean!interface"), JMS destinations and datasources
 * (prefix + "/jms/..." or "/jdbc/...").
 */
public interface JNDIConstants
{
	/** Module name of the deployment (teams.war). */
	String MODULE_NAME = "teams";

	/** Prefix of a bean's remote name for the WildFly naming client: ejb:/teams/Bean!iface. */
	String EJB_JNDI_REMOTE_PREFIX = "ejb:/" + MODULE_NAME;

	/** Prefix of a bean's name inside the server: java:global/teams/Bean!iface. */
	String EJB_JNDI_LOCAL_PREFIX = "java:global/" + MODULE_NAME;

	/** Prefix of the JMS destinations the start creates: java:global/jms/... */
	String MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX = "java:global";

	/** Prefix of the datasources bound in WildFly: java:jboss/jdbc/... */
	String DATASOURCE_JNDI_LOCAL_PREFIX = "java:jboss";
}
