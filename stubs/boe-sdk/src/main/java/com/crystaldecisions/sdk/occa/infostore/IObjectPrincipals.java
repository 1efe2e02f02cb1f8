/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IObjectPrincipals
{
	/** Null when the principal has no entry. */
	IObjectPrincipal get(int principalId);

	IObjectPrincipal add(int principalId);

	void remove(int principalId);
}
