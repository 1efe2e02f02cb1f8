/* Stand-in for the PeopleSoft EPM security API (see README): reads the PeopleSoft database of stubs/psft-api/psft.sql. */
package com.peoplesoft.epm.pf.security.api;

public class biException extends Exception
{
	public biException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
