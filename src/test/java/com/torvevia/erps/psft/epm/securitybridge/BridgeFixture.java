/*
 * Gives the bridge tests a fresh CMS copy with a temporary log file in its folder, writes
 * configuration files based on bridge.properties, and reads back what a run left in the repository
 * file, the log and an InfoStore session. overload, rows and objects turn a named overload into
 * sorted collections that tests can compare. The JDBC connection opens on first use, is shared by
 * every universe call, and is closed by close.
 */
package com.torvevia.erps.psft.epm.securitybridge;

import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.peoplesoft.epm.pf.security.api.DimensionCollection;
import com.peoplesoft.epm.pf.security.api.JDBCConnection;
import com.torvevia.erps.psft.epm.TestSupport;
import com.torvevia.sdk.plugin.desktop.overload.IObjectsOverload;
import com.torvevia.sdk.plugin.desktop.overload.IOverload;
import com.torvevia.sdk.plugin.desktop.overload.IRowOverload;
import com.torvevia.sdk.plugin.desktop.overload.IRowsOverload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Test data of the bridge tests: a fresh CMS stand-in, the stand-ins' configuration and a way to
 * read back what a run committed.
 */
class BridgeFixture
{
	/**
	 * The path is relative to the working directory.
	 */
	static final String CONFIG = "../stubs/bridge.properties";

	final File cms;
	final File log;
	JDBCConnection psft;

	BridgeFixture() throws Exception
	{
		cms = TestSupport.freshCms();
		// The log file sits in the same temporary folder as the repository copy.
		log = File.createTempFile("bridge", ".log", cms.getParentFile());
	}

	/** The stand-ins' configuration with changes (a null value removes the key), logging to log. */
	File config(String... changes) throws IOException
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(CONFIG))
		{
			props.load(in);
		}
		props.setProperty("log4j.appender.file.File", log.getPath());
		// changes come in key/value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
		// For example, config("a", "1", "b", null) sets a=1 and removes b. The log path is set
		// first, so a change can override it.
		for (int i = 0; i < changes.length; i += 2)
			if (changes[i + 1] == null)
				props.remove(changes[i]);
			else
				props.setProperty(changes[i], changes[i + 1]);
		File file = File.createTempFile("bridge", ".properties", cms.getParentFile());
		try (OutputStream out = new FileOutputStream(file))
		{
			// A null comment still leaves the timestamp comment line that Properties.store writes.
			props.store(out, null);
		}
		return file;
	}

	String log() throws IOException
	{
		return TestSupport.read(log);
	}

	/** The repository without its comment lines, which hold the time of the last commit. */
	String repository() throws IOException
	{
		// The (?m) flag makes ^ match at each line start, so every whole comment line is removed
		// along with its newline.
		return TestSupport.read(cms).replaceAll("(?m)^#.*\n", "");
	}

	IInfoStore store() throws Exception
	{
		// Each call logs on again and gets a new session.
		return (IInfoStore) CrystalEnterprise.getSessionMgr().logon("Administrator", "Password1", "localhost:6400", "secEnterprise").getService("InfoStore");
	}

	IInfoObjects query(String condition) throws Exception
	{
		return store().query("SELECT SI_ID FROM CI_SYSTEMOBJECTS WHERE " + condition);
	}

	IOverload overload(String name) throws Exception
	{
		IInfoObjects found = store().query("SELECT SI_ID FROM CI_APPOBJECTS WHERE SI_PROGID='CrystalEnterprise.Overload' AND SI_NAME='" + name + "'");
		// Returns null when the name matches no overload or more than one.
		return found.size() == 1 ? (IOverload) found.get(0) : null;
	}

	static Map<String, String> rows(IOverload overload)
	{
		// The TreeMap sorts by table name, and a repeated table name keeps its last where clause.
		Map<String, String> rows = new TreeMap<String, String>();
		IRowsOverload restricted = overload.getRestrictedRows();
		for (int i = 0; i < restricted.size(); i++)
		{
			IRowOverload row = restricted.get(i);
			rows.put(row.getRestrictedTableName(), row.getWhereClause());
		}
		return rows;
	}

	static TreeSet<Integer> objects(IOverload overload)
	{
		TreeSet<Integer> ids = new TreeSet<Integer>();
		IObjectsOverload restricted = overload.getRestrictedObjects();
		for (int i = 0; i < restricted.size(); i++)
			ids.add(restricted.get(i).getObjectID());
		return ids;
	}

	/** A connection to the PeopleSoft stand-in database that the build made in target/. */
	JDBCConnection psft() throws Exception
	{
		if (psft == null)
		{
			psft = new JDBCConnection();
			psft.makeConnection("org.h2.Driver", "jdbc:h2:./psft;IFEXISTS=TRUE", "SYSADM", "SYSADM");
		}
		return psft;
	}

	Universe universe(String name, IInfoStore store) throws Exception
	{
		return new Universe(name, new DimensionCollection(psft()), store);
	}

	void close() throws Exception
	{
		// close does nothing when the connection was never opened, and the field is not reset
		// afterwards.
		if (psft != null)
			psft.closeConnection();
	}
}
