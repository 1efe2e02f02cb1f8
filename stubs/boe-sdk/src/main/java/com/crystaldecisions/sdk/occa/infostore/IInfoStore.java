/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IInfoStore
{
	IInfoObjects query(String query) throws SDKException;

	IPluginMgr getPluginMgr() throws SDKException;

	IInfoObjects newInfoObjectCollection();

	void commit(IInfoObjects objects) throws SDKException;
}
