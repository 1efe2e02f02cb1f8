/* Stand-in for the PeopleSoft EPM security API (see README): reads the PeopleSoft database of stubs/psft-api/psft.sql. */
package com.peoplesoft.epm.pf.security.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class JDBCConnection
{
	private Connection connection;

	public void makeConnection(String driverClass, String url, String user, String password)
		throws ClassNotFoundException, SQLException
	{
		Class.forName(driverClass);
		connection = DriverManager.getConnection(url, user, password);
	}

	public void closeConnection() throws SQLException
	{
		if (connection != null)
			connection.close();
		connection = null;
	}

	/** The rows of the query, each as an array of its column values as text. */
	ArrayList<String[]> select(String sql, String... values) throws biException
	{
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try (PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
				statement.setString(i + 1, values[i]);
			ResultSet result = statement.executeQuery();
			int columns = result.getMetaData().getColumnCount();
			while (result.next())
			{
				String[] row = new String[columns];
				for (int i = 0; i < columns; i++)
					row[i] = result.getString(i + 1);
				rows.add(row);
			}
		} catch (SQLException e)
		{
			throw new biException("Failed to read the PeopleSoft security tables", e);
		}
		return rows;
	}

	/** The first column of each row. */
	ArrayList column(String sql, String... values) throws biException
	{
		ArrayList result = new ArrayList();
		for (String[] row : select(sql, values))
			result.add(row[0]);
		return result;
	}
}
