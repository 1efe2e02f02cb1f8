/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;

import java.util.Iterator;

public interface IInfoObjects
{
	int size();

	IInfoObject get(int index);

	Iterator iterator();

	int getResultSize();

	/** Adds a new object of the plug-in kind; its ID is assigned at once. */
	IInfoObject add(IPluginInfo plugin) throws SDKException;

	void copy(IInfoObject object, int mode);
}
