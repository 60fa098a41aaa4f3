package com.eldanex.report.factory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;

/**
 * Holds the one BIRT report engine of the JVM, started on first use; {@link #getEngine()} answers null while the BIRT platform cannot be started.
 */
public class ReportFactory
{
	private static final Log log = LogFactory.getLog(ReportFactory.class);

	private static IReportEngine engine;

	private ReportFactory()
	{
	}

	/**
	 * @return the report engine, or null when the BIRT platform could not be started (the cause is logged; the next call tries again)
	 */
	public static synchronized IReportEngine getEngine()
	{
		if (engine == null)
		{
			try
			{
				EngineConfig config = new EngineConfig();
				Platform.startup(config);
				IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
				if (factory == null)
				{
					log.error("The BIRT platform has no report engine factory");
					return null;
				}
				engine = factory.createReportEngine(config);
			}
			catch (BirtException e)
			{
				log.error("Unable to start the BIRT report engine", e);
				return null;
			}
		}
		return engine;
	}
}
