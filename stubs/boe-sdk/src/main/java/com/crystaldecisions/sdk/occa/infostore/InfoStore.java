/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The CMS stand-in's info store: one readable properties file holds the CMS settings (cms.name,
 * auth.ID=display name, locale.N=language tag) and every info object as ID.FIELD=value lines
 * (see InfoObject). Queries read it, commits write it back at once.
 */
public class InfoStore implements IInfoStore, IPluginMgr
{
	/** Keys sorted by their numeric object ID first, so that each object's lines stay together. */
	private static final Comparator<String> KEY_ORDER = new Comparator<String>()
	{
		public int compare(String a, String b)
		{
			long ia = objectId(a), ib = objectId(b);
			return ia != ib ? Long.compare(ia, ib) : a.compareTo(b);
		}
	};

	private final File file;
	private final TreeMap<String, String> data = new TreeMap<String, String>(KEY_ORDER);
	private int nextId;

	public InfoStore(File file) throws SDKException
	{
		this.file = file;
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			props.load(in);
		} catch (IOException e)
		{
			throw new SDKException("Cannot reach the CMS repository " + file, e);
		}
		for (String key : props.stringPropertyNames())
		{
			data.put(key, props.getProperty(key));
			nextId = (int) Math.max(nextId, objectId(key) + 1);
		}
	}

	private static long objectId(String key)
	{
		String head = key.substring(0, Math.max(key.indexOf('.'), 0));
		return head.matches("\\d+") ? Long.parseLong(head) : -1;
	}

	File getFile()
	{
		return file;
	}

	/** The settings whose keys start with the prefix, keyed by the rest of the key. */
	public Map<String, String> settings(String prefix)
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : data.entrySet())
			if (e.getKey().startsWith(prefix))
				result.put(e.getKey().substring(prefix.length()), e.getValue());
		return result;
	}

	public boolean checkLogon(String user, String password, String cms, String authMethod)
	{
		if (!cms.equalsIgnoreCase(data.get("cms.name")) || !data.containsKey("auth." + authMethod))
			return false;
		for (int id : ids())
			if ("CrystalEnterprise.User".equals(data.get(id + ".SI_PROGID")) && user.equalsIgnoreCase(data.get(id + ".SI_NAME")))
				return password.equals(data.get(id + ".password"));
		return false;
	}

	private List<Integer> ids()
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (String key : data.keySet())
			if (key.endsWith(".SI_PROGID"))
				ids.add((int) objectId(key));
		return ids;
	}

	/**
	 * Answers SELECT fields FROM CI_SYSTEMOBJECTS|CI_APPOBJECTS [WHERE F=value [AND ...]]
	 * [ORDER BY F]; a value is a number or a quoted string in which '' stands for a quote. Every
	 * field of a matching object is returned, whatever the select list names.
	 */
	public IInfoObjects query(String query) throws SDKException
	{
		List<String> literals = new ArrayList<String>();
		Matcher lm = Pattern.compile("'((?:[^']|'')*)'").matcher(query);
		StringBuffer masked = new StringBuffer();
		while (lm.find())
		{
			literals.add(lm.group(1).replace("''", "'"));
			lm.appendReplacement(masked, "#" + (literals.size() - 1));
		}
		lm.appendTail(masked);

		String[] order = masked.toString().trim().split("(?i)\\s+ORDER\\s+BY\\s+");
		String[] where = order[0].split("(?i)\\s+WHERE\\s+");
		// Only CI_SYSTEMOBJECTS and CI_APPOBJECTS are accepted, so a query of CI_INFOOBJECTS ends
		// in an SDKException in this stub, unlike the BOE CMS, which also answers queries on that
		// table.
		Matcher head = Pattern.compile("(?i)SELECT\\s+.+\\s+FROM\\s+(CI_SYSTEMOBJECTS|CI_APPOBJECTS)").matcher(where[0]);
		if (!head.matches() || where.length > 2 || order.length > 2)
			throw new SDKException("Invalid query: " + query);
		boolean app = head.group(1).equalsIgnoreCase("CI_APPOBJECTS");

		Map<String, String> conditions = new LinkedHashMap<String, String>();
		if (where.length == 2)
			for (String condition : where[1].split("(?i)\\s+AND\\s+"))
			{
				// Each condition must be FIELD = number or FIELD = quoted string, joined only by
				// AND, so the OR, IN, LIKE and comparison operators of the BOE query language are
				// rejected here as invalid conditions.
				Matcher cm = Pattern.compile("(\\w+)\\s*=\\s*(#(\\d+)|-?\\d+)").matcher(condition.trim());
				if (!cm.matches())
					throw new SDKException("Invalid condition in query: " + query);
				conditions.put(cm.group(1).toUpperCase(), cm.group(3) != null ? literals.get(Integer.parseInt(cm.group(3))) : cm.group(2));
			}

		List<Integer> found = new ArrayList<Integer>();
		for (int id : ids())
		{
			String progId = data.get(id + ".SI_PROGID");
			if (app != (progId.equals("CrystalEnterprise.Universe") || progId.equals("CrystalEnterprise.Overload")))
				continue;
			boolean match = true;
			for (Map.Entry<String, String> c : conditions.entrySet())
			{
				String value = c.getKey().equals("SI_ID") ? String.valueOf(id) : data.get(id + "." + c.getKey());
				match &= c.getValue().equalsIgnoreCase(value);
			}
			if (match)
				found.add(id);
		}
		if (order.length == 2)
		{
			final String field = order[1].trim().toUpperCase();
			Collections.sort(found, new Comparator<Integer>()
			{
				public int compare(Integer a, Integer b)
				{
					return String.valueOf(data.get(a + "." + field)).compareToIgnoreCase(String.valueOf(data.get(b + "." + field)));
				}
			});
		}

		InfoObjects result = new InfoObjects(this);
		for (int id : found)
			result.add(new InfoObject(this, id, data));
		return result;
	}

	public IPluginMgr getPluginMgr()
	{
		return this;
	}

	public IPluginInfo getPluginInfo(final String progId)
	{
		return new IPluginInfo()
		{
			public String getProgID()
			{
				return progId;
			}
		};
	}

	public IInfoObjects newInfoObjectCollection()
	{
		return new InfoObjects(this);
	}

	InfoObject newObject(String progId)
	{
		return new InfoObject(this, nextId++, progId);
	}

	public void commit(IInfoObjects objects) throws SDKException
	{
		for (int i = 0; i < objects.size(); i++)
			((InfoObject) objects.get(i)).write(data);

		final Set<Map.Entry<String, String>> entries = data.entrySet();
		Properties sorted = new Properties()
		{
			public Set entrySet()
			{
				return entries;
			}
		};
		try (OutputStream out = new FileOutputStream(file))
		{
			sorted.store(out, "CMS stand-in repository");
		} catch (IOException e)
		{
			throw new SDKException("Cannot write the CMS repository " + file, e);
		}
	}
}
