/*
 * Callback that the batch helpers run once per entity, using the given Hibernate session.
 */
package com.eldanex.server.common.entity.util;

import org.hibernate.Session;

public interface EntityOperation
{
	public void process(Object entity, Session hibernateSession);
}
