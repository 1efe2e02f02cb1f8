/* Stand-in for the BOE SDK (see README): written from the callers in this project. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserAlias;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserAliases;
import com.crystaldecisions.sdk.plugin.desktop.usergroup.IUserGroup;
import com.torvevia.sdk.plugin.desktop.overload.IObjectOverload;
import com.torvevia.sdk.plugin.desktop.overload.IObjectsOverload;
import com.torvevia.sdk.plugin.desktop.overload.IOverload;
import com.torvevia.sdk.plugin.desktop.overload.IRowOverload;
import com.torvevia.sdk.plugin.desktop.overload.IRowsOverload;
import com.torvevia.sdk.plugin.desktop.universe.IUniverse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * One class serves every kind of info object (user, group, universe, overload). Each is held in
 * the repository file as lines ID.FIELD=value:
 * SI_* properties; password and connection (users); alias.N=authentication|alias ID|disabled
 * (users); members=ID,ID (groups); file.N=path under the repository folder (universes);
 * universe=ID, row.TABLE ALIAS=where clause and object.ID=name (overloads);
 * principal.ID.role, principal.ID.limit.LIMIT ID and principal.ID.right.RIGHT ID.KIND (security).
 */
public class InfoObject implements IUser, IUserGroup, IUniverse, IOverload
{
	private final InfoStore store;
	private final int id;
	private final Map<String, String> props = new TreeMap<String, String>();
	private final ArrayList<Alias> aliases = new ArrayList<Alias>();
	private final TreeSet<Integer> members = new TreeSet<Integer>();
	private final FileList files = new FileList();
	private final Principals principals = new Principals();
	private final Rows rows = new Rows();
	private final Objects objects = new Objects();

	/** A new object, not yet committed. */
	InfoObject(InfoStore store, int id, String progId)
	{
		this.store = store;
		this.id = id;
		props.put("SI_PROGID", progId);
		if (progId.equals("CrystalEnterprise.UserGroup"))
			props.put("SI_PARENTID", "20");
	}

	/** A copy of a stored object. */
	InfoObject(InfoStore store, int id, TreeMap<String, String> data)
	{
		this(store, id, "");
		String prefix = id + ".";
		for (Map.Entry<String, String> e : data.tailMap(prefix).entrySet())
		{
			if (!e.getKey().startsWith(prefix))
				break;
			String field = e.getKey().substring(prefix.length());
			String value = e.getValue();
			String[] part = field.split("\\.", 4);
			if (field.startsWith("SI_") || field.equals("password") || field.equals("connection") || field.equals("universe"))
				props.put(field, value);
			else if (part[0].equals("alias"))
			{
				String[] a = value.split("\\|");
				aliases.add(new Alias(a[0], a[1], Boolean.parseBoolean(a[2])));
			} else if (field.equals("members"))
			{
				for (String member : value.split(","))
					if (member.length() > 0)
						members.add(Integer.valueOf(member));
			} else if (part[0].equals("file"))
				files.add(new RemoteFile(value));
			else if (part[0].equals("row"))
				rows.add(new Row(field.substring(4), value));
			else if (part[0].equals("object"))
				objects.add(new ObjectEntry(Integer.parseInt(part[1]), value));
			else if (part[0].equals("principal"))
			{
				Principal p = principals.add(Integer.parseInt(part[1]));
				if (part[2].equals("role"))
					p.role = Integer.parseInt(value);
				else if (part[2].equals("limit"))
					p.limits.put(Integer.valueOf(part[3]), Integer.valueOf(value));
				else
					p.rights.put(part[3], Boolean.valueOf(value));
			}
		}
	}

	/** Replaces this object's lines in the repository data. */
	void write(TreeMap<String, String> data)
	{
		String prefix = id + ".";
		data.keySet().removeIf(k -> k.startsWith(prefix));
		if (props.get("SI_PROGID").equals("CrystalEnterprise.User") && aliases.isEmpty())
			aliases.add(new Alias("secEnterprise", "secEnterprise:#" + id, false));
		for (Map.Entry<String, String> e : props.entrySet())
			data.put(prefix + e.getKey(), e.getValue());
		for (int i = 0; i < aliases.size(); i++)
		{
			Alias a = aliases.get(i);
			data.put(prefix + "alias." + (i + 1), a.authentication + "|" + a.id + "|" + a.disabled);
		}
		if (!members.isEmpty() || props.get("SI_PROGID").equals("CrystalEnterprise.UserGroup"))
			data.put(prefix + "members", members.toString().replaceAll("[\\[\\] ]", ""));
		for (int i = 0; i < files.size(); i++)
			data.put(prefix + "file." + (i + 1), files.get(i).path);
		for (Row r : rows)
			data.put(prefix + "row." + r.table, r.where);
		for (ObjectEntry o : objects)
			data.put(prefix + "object." + o.id, o.name);
		for (Principal p : principals.map.values())
		{
			String key = prefix + "principal." + p.id + ".";
			data.put(key + "role", String.valueOf(p.role));
			for (Map.Entry<Integer, Integer> l : p.limits.entrySet())
				data.put(key + "limit." + l.getKey(), String.valueOf(l.getValue()));
			for (Map.Entry<String, Boolean> r : p.rights.entrySet())
				data.put(key + "right." + r.getKey(), String.valueOf(r.getValue()));
		}
	}

	public int getID()
	{
		return id;
	}

	public String getTitle()
	{
		return props.get("SI_NAME");
	}

	public void setTitle(String title)
	{
		props.put("SI_NAME", title);
	}

	public IProperties properties()
	{
		return name -> props.containsKey(name) ? () -> props.get(name) : null;
	}

	public ISecurityInfo getSecurityInfo()
	{
		return () -> principals;
	}

	public ISecurityInfo2 getSecurityInfo2()
	{
		return () -> principals;
	}

	public IUserAliases getAliases()
	{
		return () -> aliases.iterator();
	}

	public void setNewPassword(String password)
	{
		props.put("password", password);
	}

	public void setConnection(int connection)
	{
		props.put("connection", String.valueOf(connection));
	}

	public java.util.Set getUsers()
	{
		return members;
	}

	public IFiles getFiles()
	{
		return files;
	}

	public IRowsOverload getRestrictedRows()
	{
		return rows;
	}

	public IObjectsOverload getRestrictedObjects()
	{
		return objects;
	}

	public void setParentID(int parentId)
	{
		props.put("SI_PARENTID", String.valueOf(parentId));
	}

	public void setUniverse(int universeId)
	{
		props.put("universe", String.valueOf(universeId));
	}

	static class Alias implements IUserAlias
	{
		final String authentication, id;
		boolean disabled;

		Alias(String authentication, String id, boolean disabled)
		{
			this.authentication = authentication;
			this.id = id;
			this.disabled = disabled;
		}

		public String getAuthentication()
		{
			return authentication;
		}

		public String getID()
		{
			return id;
		}

		public boolean isDisabled()
		{
			return disabled;
		}

		public void setDisabled(boolean disabled)
		{
			this.disabled = disabled;
		}
	}

	class RemoteFile implements IRemoteFile
	{
		final String path;

		RemoteFile(String path)
		{
			this.path = path;
		}

		public String getName()
		{
			return new File(path).getName();
		}

		public void download(String target) throws SDKException
		{
			try
			{
				// This stub copies from the folder that holds the repository file, whereas the BOE
				// SDK downloads the file from the File Repository Server.
				Files.copy(new File(store.getFile().getParentFile(), path).toPath(), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e)
			{
				throw new SDKException("Cannot download " + path, e);
			}
		}

		/**
		 * Empty in this stub, whereas in the BOE SDK commit sends the file's content to the File
		 * Repository Server.
		 */
		public void commit()
		{
		}
	}

	class FileList extends ArrayList<RemoteFile> implements IFiles
	{
	}

	/** One entry per principal, seen both as object principal and as explicit principal. */
	static class Principal implements IObjectPrincipal, IExplicitPrincipal
	{
		final int id;
		int role;
		final TreeMap<Integer, Integer> limits = new TreeMap<Integer, Integer>();
		final TreeMap<String, Boolean> rights = new TreeMap<String, Boolean>();

		Principal(int id)
		{
			this.id = id;
		}

		public void setRole(int role)
		{
			this.role = role;
		}

		public ISecurityLimits getLimits()
		{
			return limit -> value -> limits.put(limit, value);
		}

		public ISecurityRights getRights()
		{
			return right -> granted -> rights.put(right.id + "." + right.kind, granted);
		}
	}

	static class Principals implements IObjectPrincipals, IExplicitPrincipals
	{
		final Map<Integer, Principal> map = new LinkedHashMap<Integer, Principal>();

		public Principal get(int principalId)
		{
			return map.get(principalId);
		}

		public Principal add(int principalId)
		{
			return map.computeIfAbsent(principalId, Principal::new);
		}

		public void remove(int principalId)
		{
			map.remove(principalId);
		}
	}

	static class Row implements IRowOverload
	{
		final String table;
		String where;

		Row(String table, String where)
		{
			this.table = table;
			this.where = where;
		}

		public String getRestrictedTableName()
		{
			return table;
		}

		public String getWhereClause()
		{
			return where;
		}

		public void setWhereClause(String where)
		{
			this.where = where;
		}
	}

	static class Rows extends ArrayList<Row> implements IRowsOverload
	{
		public void add(String table, String where)
		{
			add(new Row(table, where));
		}
	}

	static class ObjectEntry implements IObjectOverload
	{
		final int id;
		String name;

		ObjectEntry(int id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public int getObjectID()
		{
			return id;
		}

		public String getObjectName()
		{
			return name;
		}

		public void setObjectName(String name)
		{
			this.name = name;
		}
	}

	static class Objects extends ArrayList<ObjectEntry> implements IObjectsOverload
	{
		public IObjectOverload add(int objectId)
		{
			ObjectEntry entry = new ObjectEntry(objectId, "");
			add(entry);
			return entry;
		}
	}
}
