/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IRemoteFile
{
	String getName();

	/** Copies the stored file to the given local path. */
	void download(String path) throws SDKException;

	void commit() throws SDKException;
}
