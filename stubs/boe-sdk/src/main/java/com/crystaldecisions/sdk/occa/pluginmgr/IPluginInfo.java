/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.pluginmgr;

public interface IPluginInfo
{
	String getProgID();
}
