/* Stand-in for the PeopleSoft EPM security API (see README): reads the PeopleSoft database of stubs/psft-api/psft.sql. */
package com.peoplesoft.epm.pf.security.api;

import java.util.ArrayList;

public class Role
{
	private final JDBCConnection connection;
	private final String name;

	public Role(JDBCConnection connection, String name)
	{
		this.connection = connection;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/** The names of the role's users; empty for a role that does not exist. */
	public ArrayList getUsers() throws biException
	{
		return connection.column("SELECT ROLEUSER FROM PSROLEUSER WHERE ROLENAME = ? ORDER BY ROLEUSER", name);
	}

	/** The names of the metrics granted to the role. */
	public ArrayList getAccessibleMetrics() throws biException
	{
		return connection.column("SELECT METRIC_NAME FROM PF_SEC_ROLE_METRIC WHERE ROLENAME = ? ORDER BY METRIC_NAME", name);
	}
}
