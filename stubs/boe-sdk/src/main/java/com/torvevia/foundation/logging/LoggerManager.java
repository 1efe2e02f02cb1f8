/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.torvevia.foundation.logging;

import org.apache.log4j.Logger;

/**
 * Hands every ILogger call on to log4j.
 */
public class LoggerManager
{
	public static ILogger getLogger(Class owner)
	{
		final Logger logger = Logger.getLogger(owner);
		return new ILogger()
		{
			public void debug(Object message) { logger.debug(message); }
			public void debug(Object message, Throwable t) { logger.debug(message, t); }
			public void info(Object message) { logger.info(message); }
			public void info(Object message, Throwable t) { logger.info(message, t); }
			public void warn(Object message) { logger.warn(message); }
			public void warn(Object message, Throwable t) { logger.warn(message, t); }
			public void error(Object message) { logger.error(message); }
			public void error(Object message, Throwable t) { logger.error(message, t); }
		};
	}
}
