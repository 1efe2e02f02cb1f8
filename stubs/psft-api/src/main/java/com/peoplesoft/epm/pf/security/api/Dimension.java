/* Stand-in for the PeopleSoft EPM security API (see README): reads the PeopleSoft database of stubs/psft-api/psft.sql. */
package com.peoplesoft.epm.pf.security.api;

public class Dimension
{
	private final String name, keyName, tableName, sjtTableName;
	private final boolean secured;

	Dimension(String[] row)
	{
		name = row[0];
		keyName = row[1];
		tableName = row[2];
		sjtTableName = row[3];
		secured = "Y".equals(row[4]);
	}

	public String getDimName()
	{
		return name;
	}

	public String getDimKeyName()
	{
		return keyName;
	}

	public String getDimTableName()
	{
		return tableName;
	}

	public String getSJTTableName()
	{
		return sjtTableName;
	}

	public boolean isSecured()
	{
		return secured;
	}
}
