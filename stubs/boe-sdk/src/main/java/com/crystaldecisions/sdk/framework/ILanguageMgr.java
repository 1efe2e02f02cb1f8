/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

import java.util.List;

public interface ILanguageMgr
{
	/** The installed locales, as java.util.Locale objects. */
	List getInstalledLocales() throws SDKException;
}
