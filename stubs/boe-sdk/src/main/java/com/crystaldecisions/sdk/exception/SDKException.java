/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.exception;

public class SDKException extends Exception
{
	public SDKException(String message)
	{
		super(message);
	}

	public SDKException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
