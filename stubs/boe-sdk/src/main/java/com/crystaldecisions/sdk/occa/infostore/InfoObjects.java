/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;

import java.util.ArrayList;

/**
 * A query result or a collection to commit.
 */
public class InfoObjects extends ArrayList<IInfoObject> implements IInfoObjects
{
	private final InfoStore store;

	InfoObjects(InfoStore store)
	{
		this.store = store;
	}

	public int getResultSize()
	{
		return size();
	}

	public IInfoObject add(IPluginInfo plugin)
	{
		IInfoObject object = store.newObject(plugin.getProgID());
		add(object);
		return object;
	}

	public void copy(IInfoObject object, int mode)
	{
		add(object);
	}
}
