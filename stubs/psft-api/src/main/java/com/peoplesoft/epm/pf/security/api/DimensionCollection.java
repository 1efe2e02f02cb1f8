/* Stand-in for the PeopleSoft EPM security API (see README): reads the PeopleSoft database of stubs/psft-api/psft.sql. */
package com.peoplesoft.epm.pf.security.api;

import java.util.ArrayList;

/** Every dimension of the database. */
public class DimensionCollection extends ArrayList<Dimension>
{
	public DimensionCollection(JDBCConnection connection) throws biException
	{
		for (String[] row : connection.select("SELECT DIMENSION_NAME, DIM_KEY_FIELD, DIM_TABLE, SJT_TABLE, SECURED FROM PF_SEC_DIM ORDER BY DIMENSION_NAME"))
			add(new Dimension(row));
	}
}
