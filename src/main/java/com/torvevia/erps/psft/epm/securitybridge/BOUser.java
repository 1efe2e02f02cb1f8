package com.torvevia.erps.psft.epm.securitybridge;

import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;
import com.peoplesoft.epm.pf.security.api.JDBCConnection;
import com.peoplesoft.epm.pf.security.api.Metric;
import com.peoplesoft.epm.pf.security.api.User;
import com.peoplesoft.epm.pf.security.api.biException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The <CODE>BOUser</CODE> class
 * 
 * This class is used to store in memory the BusinessObjects user units,
 * corresponding PeopleSoft users and the information related.
 */
public class BOUser {

	/**
	 * The {@link #m_BOUser} field represents the BusinessObjects user object.
	 * <p>
	 * 
	 * For detailed information about a BusinessObjects user object, refer to
	 * the BusinessObjects SDK documentation.
	 */
	private IUser m_BOUser;

	/**
	 * The {@link #m_BOUserHolder} field is used to update information for the
	 * BusinessObjects user.
	 * 
	 * For detailed information about manipulating a BusinessObjects user
	 * object, refer to the BusinessObjects SDK documentation.
	 */
	private IInfoObjects m_BOUserHolder;

	/**
	 * The {@link #m_PSUser} field is the corresponding PeopleSoft user for the
	 * BusinessObjects user. If this BusinessObjects user does not exist in
	 * PeopleSoft, this field will be set to null.
	 */
	private User m_PSUser;

	/** The {@link #m_BOUserEnabledAliases} field keeps the list of the
	 * BusinessObjects DBSignon objects for this user unit.
	 */
	private ArrayList m_BOUserEnabledAliases;
		
	/**
	 * The {@link #m_PSRoleNames} field keeps the list of the PeopleSoft roles
	 * this PeopleSoft user is assigned to.
	 */
	private ArrayList m_PSRoleNames;
	
	/**
	 * The {@link #m_PSAccRows} field keeps the list of the PeopleSoft dimension
	 * values this PeopleSoft user is allowed to access.
	 * 
	 * The keys are the string names of the dimension, and the values are
	 * ArrayList objects which contain the string values of the PeopleSoft
	 * dimension values accessible by this PeopleSoft user.
	 */
	private HashMap m_PSAccRows;
	
	/**
	 * The {@link #m_PSInaccMetrics} field keeps the list of the PeopleSoft
	 * metrics this PeopleSoft user is NOT allowed to access.
	 */
	private ArrayList m_PSInaccMetrics;

	/**
	 * The {@link #getName()} method returns the name of the BusinessObjects
	 * user.
	 * <p>
	 * 
	 * @return Returns a string representing the name of the object
	 */
	public String getName() {
		return m_BOUser.getTitle();
	}

	/**
	 * The {@link #getBOUser()} method returns the BusinessObjects user object.
	 * <p>
	 * 
	 * @return Returns a {@link IUser} object representing the BusinessObjects
	 *         user object
	 */
	public IUser getBOUser() {
		return m_BOUser;
	}

	/**
	 * The {@link #getBOUserHolder()} method returns the IInfoObjects holder for
	 * the user object.
	 * <p>
	 * 
	 * @return Returns a {@link IInfoObjects} object representing the holder of
	 *         the user object
	 */
	public IInfoObjects getBOUserHolder() {
		return m_BOUserHolder;
	}
	
	/**
	 * The {@link #getBOUserEnabledAliases()} method returns the ArrayList of
	 * DBSignon objects representing the database profiles enabled for this BO
	 * user.
	 * <p>
	 * 
	 * @return Returns a {@link ArrayList} object containing DBSignon objects
	 */
	public ArrayList getBOUserEnabledAliases() {
		return m_BOUserEnabledAliases;
	}

	/**
	 * The {@link #getPSUser()} method returns the associated PeopleSoft user
	 * object.
	 * <p>
	 * 
	 * @return Returns a {@link User} object representing the PeopleSoft user
	 *         object associated with this BusinessObjects user object
	 */
	public User getPSUser() {
		return m_PSUser;
	}

	/**
	 * The {@link #hasPSUser()} method returns whether an associated PeopleSoft
	 * user exists for the BusinessObjects user.
	 * <p>
	 * 
	 * @return Returns a boolean indicating whether this BusinessObjects user
	 *         corresponds to a PeopleSoft user
	 */
	public boolean hasPSUser() {
		return (m_PSUser != null);
	}
	
	/**
	 * The {@link #BOUser(IInfoObjects, User)} constructor creates an instance
	 * of the {@link BOUser} class.
	 * 
	 * @param boUserHolder
	 *            The <CODE>IInfoObjects</CODE> value representing the user info
	 *            object retrieved from the BusinessObjects repository.
	 * @param psUser
	 *            The <CODE>User</CODE> value representing the PeopleSoft user
	 *            corresponding to the BusinessObjects user.
	 */
	BOUser(IInfoObjects boUserHolder, User psUser) {
		m_PSUser = psUser;
		m_BOUserHolder = boUserHolder;
		// The first object in the holder is taken as the user, so the user must be element zero,
		// and the cast fails for any other type.
		m_BOUser = (IUser) boUserHolder.get(0);
		m_BOUserEnabledAliases = new ArrayList();
		// Rows are cached per dimension name. Role names and inaccessible metrics stay null until
		// first requested, and null means not yet loaded.
		m_PSAccRows = new HashMap();
		m_PSRoleNames = null;
		m_PSInaccMetrics = null;
	}
	
	/**
	 * The {@link #getPSRoleNames()} function gets the list of role names
	 * assigned to this PeopleSoft user.
	 * <p>
	 * 
	 * @return Returns a {@link ArrayList} object containing the role names.
	 */	
	public ArrayList getPSRoleNames() throws biException {
		// The role list is fetched from PeopleSoft only once. The same list instance is returned
		// on every later call, so a caller that modifies it changes the cached copy.
		if (m_PSRoleNames != null)
			return m_PSRoleNames;

		// A BusinessObjects user with no PeopleSoft counterpart gets an empty role list rather
		// than null, so loops over the result need no null check.
		if (!hasPSUser())
			m_PSRoleNames = new ArrayList();		
		else
			m_PSRoleNames = m_PSUser.getRoles();
	
		return m_PSRoleNames;
	}
	
	/**
	 * The {@link #getAccessibleRows(String)} function gets the list of
	 * PeopleSoft dimension values which are accessible by this PeopleSoft user
	 * with the specified dimension name.
	 * <p>
	 * 
	 * @param dimensionName
	 *            The <CODE>String</CODE> name of the PeopleSoft Dimension.
	 * @return Returns a {@link ArrayList} with all valueIDs as <CODE>String</CODE>
	 *         objects.
	 */
	public ArrayList getAccessibleRows(String dimensionName) throws biException {
		// A null entry means this dimension has not been loaded yet for this user.
		ArrayList accessibleRows = (ArrayList) m_PSAccRows.get(dimensionName);
		if (accessibleRows != null)
			return accessibleRows;

		// Without a PeopleSoft user no dimension values are accessible, so such a user ends up
		// with an empty list for every dimension.
		if (!hasPSUser())
			accessibleRows = new ArrayList();
		else
			accessibleRows = m_PSUser.getDimensionValues(dimensionName);
		
		// Non-null results are cached, empty lists included, so the PeopleSoft lookup runs at most
		// once per dimension name.
		m_PSAccRows.put(dimensionName, accessibleRows);
		return accessibleRows;
	}
	
	/**
	 * The {@link #getInaccessibleMetrics(MetricRestrictor.RoleMetricManager, JDBCConnection)} function
	 * gets the list of metrics which this PeopleSoft user cannot access.
	 * <p>
	 * 
	 * @param manager
	 *            The {@link MetricRestrictor.RoleMetricManager} object providing
	 *            all metrics and the metrics of each role.
	 * @param jdbcConnection
	 *            The {@link JDBCConnection} object representing the connection
	 *            to the PeopleSoft database.
	 * @return Returns a {@link ArrayList} of {@link Metric} objects which
	 *         are inaccessible to this user.
	 */
	public ArrayList getInaccessibleMetrics(MetricRestrictor.RoleMetricManager manager, JDBCConnection jdbcConnection) throws biException {
		// The list is computed only once. Later calls ignore the manager and connection arguments
		// and return the cached list.
		if (m_PSInaccMetrics != null)
			return m_PSInaccMetrics;

		// This starts from a shallow copy of all metrics and removes each one granted by any role.
		// Removing from the clone leaves the list returned by the manager unchanged.
		ArrayList inaccessMetrics = (ArrayList) manager.getAllMetrics(jdbcConnection).clone();
		// A user without a PeopleSoft counterpart skips the loop, so every metric stays
		// inaccessible to that user.
		if (hasPSUser()) {
			ArrayList psRoles = this.getPSRoleNames();
			
			for (int i=0; i<psRoles.size(); i++) {
				ArrayList roleMetrics = manager.getRoleMetrics((String) psRoles.get(i), jdbcConnection);
				for (int j=0; j<roleMetrics.size(); j++)
					for (int k=0; k<inaccessMetrics.size(); k++) {
						Metric metric = (Metric) roleMetrics.get(j);
						Metric existingMetric = (Metric) inaccessMetrics.get(k);
						// Metrics match on record name and column name together, and other fields
						// are ignored. For example, a role granting (A, X) removes every (A, X)
						// entry from the full list, duplicates included.
						if (metric.getRecName().equals(existingMetric.getRecName())
							&& (metric.getColName().equals(existingMetric.getColName()))) {
							// Stepping k back after a removal makes the loop also check the
							// element that shifted into slot k. Without it, adjacent duplicates
							// would survive.
							inaccessMetrics.remove(k); k--;
						}
					}
			}
		}

		m_PSInaccMetrics = inaccessMetrics;
		return m_PSInaccMetrics;
	}

}
