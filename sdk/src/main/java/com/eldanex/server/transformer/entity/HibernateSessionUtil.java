package com.eldanex.server.transformer.entity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.storage.StorageContext;

/**
 * Gives the transformers that manage their own sessions the server's shared Hibernate session
 * factory (the one StorageContext builds from the server's Hibernate configuration).
 */
public final class HibernateSessionUtil
{
	private static final Log log = LogFactory.getLog(HibernateSessionUtil.class);

	private static volatile SessionFactory sessionFactory;

	private HibernateSessionUtil()
	{
	}

	/**
	 * Returns the shared session factory, built on first use; callers open and close their own
	 * sessions on it.
	 */
	public static SessionFactory getSessionFactory() throws BaseTeamsException
	{
		SessionFactory factory = sessionFactory;
		if (factory == null)
		{
			synchronized (HibernateSessionUtil.class)
			{
				if (sessionFactory == null)
				{
					log.debug("Looking up the shared Hibernate session factory.");
					StorageContext context = new StorageContext();
					try
					{
						sessionFactory = context.getHibernateSession().getSessionFactory();
					}
					finally
					{
						context.close();
					}
				}
				factory = sessionFactory;
			}
		}
		return factory;
	}
}
