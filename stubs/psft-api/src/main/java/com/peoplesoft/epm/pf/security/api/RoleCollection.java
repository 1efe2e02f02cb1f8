/* Stand-in for the PeopleSoft EPM security API (see README): reads the PeopleSoft database of stubs/psft-api/psft.sql. */
package com.peoplesoft.epm.pf.security.api;

import java.util.ArrayList;

/** Every role of the database. */
public class RoleCollection extends ArrayList<Role>
{
	public RoleCollection(JDBCConnection connection) throws biException
	{
		for (Object name : connection.column("SELECT ROLENAME FROM PSROLEDEFN ORDER BY ROLENAME"))
			add(new Role(connection, (String) name));
	}
}
