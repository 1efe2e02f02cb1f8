/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IExplicitPrincipals
{
	/** Null when the principal has no entry. */
	IExplicitPrincipal get(int principalId);

	IExplicitPrincipal add(int principalId);

	void remove(int principalId);
}
