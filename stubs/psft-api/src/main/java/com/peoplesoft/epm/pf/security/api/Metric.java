/* Stand-in for the PeopleSoft EPM security API (see README): reads the PeopleSoft database of stubs/psft-api/psft.sql. */
package com.peoplesoft.epm.pf.security.api;

import java.util.ArrayList;

public class Metric
{
	private final String recName, colName;

	/** @throws biException for a metric that is unknown or not secured */
	public Metric(JDBCConnection connection, String name) throws biException
	{
		ArrayList<String[]> rows = connection.select("SELECT RECNAME, FIELDNAME FROM PF_SEC_METRIC WHERE METRIC_NAME = ? AND SECURED = ?", name, "Y");
		if (rows.isEmpty())
			throw new biException("No secured metric named " + name, null);
		recName = rows.get(0)[0];
		colName = rows.get(0)[1];
	}

	public String getRecName()
	{
		return recName;
	}

	public String getColName()
	{
		return colName;
	}
}
