/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.plugin.desktop.user;

import java.util.Iterator;

public interface IUserAliases
{
	/** Iterates the IUserAlias objects. */
	Iterator iterator();
}
