/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IInfoObject
{
	int getID();

	String getTitle();

	void setTitle(String title);

	IProperties properties();

	ISecurityInfo getSecurityInfo();

	ISecurityInfo2 getSecurityInfo2();
}
