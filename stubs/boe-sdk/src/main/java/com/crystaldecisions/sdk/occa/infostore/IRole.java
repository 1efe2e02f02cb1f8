/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IRole
{
	int NO_ACCESS = 0;
	int VIEW_ON_DEMAND = 3;
}
