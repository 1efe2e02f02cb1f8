/* Stand-in for the PeopleSoft EPM security API (see README): reads the PeopleSoft database of stubs/psft-api/psft.sql. */
package com.peoplesoft.epm.pf.security.api;

import java.util.ArrayList;

public class User
{
	private final JDBCConnection connection;
	private final String name;

	public User(JDBCConnection connection, String name)
	{
		this.connection = connection;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public ArrayList getRoles() throws biException
	{
		return connection.column("SELECT ROLENAME FROM PSROLEUSER WHERE ROLEUSER = ? ORDER BY ROLENAME", name);
	}

	/**
	 * The key values of the dimension that the user's roles reach through its SJT table; none for
	 * an unknown dimension.
	 */
	public ArrayList getDimensionValues(String dimensionName) throws biException
	{
		ArrayList<String[]> dims = connection.select("SELECT DIM_KEY_FIELD, SJT_TABLE FROM PF_SEC_DIM WHERE DIMENSION_NAME = ?", dimensionName);
		if (dims.isEmpty())
			return new ArrayList();
		String key = dims.get(0)[0];
		return connection.column("SELECT DISTINCT " + key + " FROM " + dims.get(0)[1]
			+ " WHERE PF_SY_ROLE_NAME IN (SELECT ROLENAME FROM PSROLEUSER WHERE ROLEUSER = ?) ORDER BY " + key, name);
	}
}
