/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IEnterpriseSession
{
	Object getService(String name) throws SDKException;

	void logoff();
}
