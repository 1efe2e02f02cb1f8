/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.plugin.desktop.user;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

public interface IUser extends IInfoObject
{
	IUserAliases getAliases();

	void setNewPassword(String password);

	/** 0 named, 1 concurrent. */
	void setConnection(int connection);
}
