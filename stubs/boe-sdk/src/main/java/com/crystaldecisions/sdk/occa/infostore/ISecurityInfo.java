/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.infostore;

public interface ISecurityInfo
{
	IObjectPrincipals getObjectPrincipals();
}
