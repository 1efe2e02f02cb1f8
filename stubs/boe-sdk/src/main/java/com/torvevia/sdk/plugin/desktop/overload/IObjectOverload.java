/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.torvevia.sdk.plugin.desktop.overload;

public interface IObjectOverload
{
	int getObjectID();

	String getObjectName();

	void setObjectName(String name);
}
