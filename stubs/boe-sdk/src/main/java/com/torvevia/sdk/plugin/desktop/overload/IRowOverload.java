/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.torvevia.sdk.plugin.desktop.overload;

public interface IRowOverload
{
	String getRestrictedTableName();

	String getWhereClause();

	void setWhereClause(String whereClause);
}
