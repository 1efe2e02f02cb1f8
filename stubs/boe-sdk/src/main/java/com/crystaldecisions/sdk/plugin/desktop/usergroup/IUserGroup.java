/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.plugin.desktop.usergroup;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.util.Set;

public interface IUserGroup extends IInfoObject
{
	/** The IDs (Integer) of the member users; changes are kept by a commit. */
	Set getUsers();
}
