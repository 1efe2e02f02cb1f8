/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public interface ISessionMgr
{
	IEnterpriseSession logon(String user, String password, String cms, String authMethod) throws SDKException;

	String[] getInstalledAuthIDs() throws SDKException;

	String nameFromProgID(String progId) throws SDKException;

	ILanguageMgr getLanguageMgr() throws SDKException;
}
