/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.infostore;

public class RightDescriptor
{
	public final int id;
	public final String kind;
	public final boolean owner;

	public RightDescriptor(int id, String kind, boolean owner)
	{
		this.id = id;
		this.kind = kind;
		this.owner = owner;
	}
}
