/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.torvevia.sdk.plugin.desktop.overload;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

public interface IOverload extends IInfoObject
{
	IRowsOverload getRestrictedRows();

	IObjectsOverload getRestrictedObjects();

	void setParentID(int parentId);

	void setUniverse(int universeId);
}
