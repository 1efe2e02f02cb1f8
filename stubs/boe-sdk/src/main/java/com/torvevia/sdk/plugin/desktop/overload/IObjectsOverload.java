/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.torvevia.sdk.plugin.desktop.overload;

public interface IObjectsOverload
{
	int size();

	IObjectOverload get(int index);

	IObjectOverload add(int objectId);

	IObjectOverload remove(int index);
}
