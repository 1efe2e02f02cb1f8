/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.InfoStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Session manager of the CMS stand-in. The CMS is the repository file named by the system
 * property cms.repository (default cms/repository.properties under the working directory). A
 * session manager reads the CMS settings once; each logon reads the file anew, so a later logon
 * sees what an earlier session committed.
 */
public class CrystalEnterprise
{
	public static ISessionMgr getSessionMgr() throws SDKException
	{
		final File file = new File(System.getProperty("cms.repository", "cms/repository.properties")).getAbsoluteFile();
		final InfoStore settings = new InfoStore(file);
		return new ISessionMgr()
		{
			public IEnterpriseSession logon(String user, String password, String cms, String authMethod) throws SDKException
			{
				final InfoStore store = new InfoStore(file);
				if (!store.checkLogon(user, password, cms, authMethod))
					throw new SDKException("Logon failed for " + user + " at " + cms + " with " + authMethod);
				return new IEnterpriseSession()
				{
					public Object getService(String name) throws SDKException
					{
						if (!"InfoStore".equals(name))
							throw new SDKException("No such service: " + name);
						return store;
					}

					public void logoff()
					{
					}
				};
			}

			public String[] getInstalledAuthIDs() throws SDKException
			{
				return settings.settings("auth.").keySet().toArray(new String[0]);
			}

			public String nameFromProgID(String progId) throws SDKException
			{
				return settings.settings("auth.").get(progId);
			}

			public ILanguageMgr getLanguageMgr()
			{
				return new ILanguageMgr()
				{
					public List getInstalledLocales() throws SDKException
					{
						List locales = new ArrayList();
						for (String tag : settings.settings("locale.").values())
							locales.add(Locale.forLanguageTag(tag));
						return locales;
					}
				};
			}
		};
	}
}
