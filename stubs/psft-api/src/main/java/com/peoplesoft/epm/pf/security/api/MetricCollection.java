/* Stand-in for the PeopleSoft EPM security API (see README): reads the PeopleSoft database of stubs/psft-api/psft.sql. */
package com.peoplesoft.epm.pf.security.api;

import java.util.ArrayList;

/** Every secured metric of the database. */
public class MetricCollection extends ArrayList<Metric>
{
	public MetricCollection(JDBCConnection connection) throws biException
	{
		for (Object name : connection.column("SELECT METRIC_NAME FROM PF_SEC_METRIC WHERE SECURED = ? ORDER BY METRIC_NAME", "Y"))
			add(new Metric(connection, (String) name));
	}
}
