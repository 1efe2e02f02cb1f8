/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.torvevia.foundation.logging;

public interface ILogger
{
	void debug(Object message);

	void debug(Object message, Throwable t);

	void info(Object message);

	void info(Object message, Throwable t);

	void warn(Object message);

	void warn(Object message, Throwable t);

	void error(Object message);

	void error(Object message, Throwable t);
}
