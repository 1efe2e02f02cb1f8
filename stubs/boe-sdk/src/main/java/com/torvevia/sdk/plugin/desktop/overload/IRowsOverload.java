/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.torvevia.sdk.plugin.desktop.overload;

public interface IRowsOverload
{
	int size();

	IRowOverload get(int index);

	void add(String tableName, String whereClause);

	IRowOverload remove(int index);
}
