/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.plugin.desktop.user;

public interface IUserAlias
{
	String getAuthentication();

	String getID();

	boolean isDisabled();

	void setDisabled(boolean disabled);
}
