/*
 * Tests a database connection through the security API and, in the same pass, collects role names.
 * testDBConnection connects over JDBC, copies each role name read through RoleCollection into a
 * field, and closes the connection. getRoles then returns that list sorted, so it must follow a
 * testDBConnection call that got as far as reading roles.
 */
package com.torvevia.erps.psft.epm.gui.helpers;

import com.peoplesoft.epm.pf.security.api.JDBCConnection;
import com.peoplesoft.epm.pf.security.api.Role;
import com.peoplesoft.epm.pf.security.api.RoleCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PSFTHelper {
	
	private List roles = null;

	public PSFTHelper() {
		super();
	}

	public void testDBConnection(String driverName, String connectString, String userName,String password) throws Exception {
		if (driverName == null || connectString == null || userName == null || password == null) {
			throw new NullPointerException();
		}
		JDBCConnection conn = new JDBCConnection();
		conn.makeConnection(driverName,connectString,userName,password);
		try {
		
			roles = new ArrayList();
			RoleCollection rcol =  new RoleCollection(conn);
			for (Iterator i = rcol.iterator(); i.hasNext() ; ) {
				Role r = (Role) i.next();
				roles.add(r.getName());
			}
		} finally {
			// Runs whether or not reading the roles fails, so the connection is released before
			// any exception propagates.
			conn.closeConnection();
		}	
	
	}
	
	
	public List getRoles(){
		if (roles == null) {
			throw new IllegalStateException();
		}
		// Sorts the stored list in place and returns that same list, so callers share the sorted
		// order.
		Collections.sort(roles);
		return roles;
	}
	
	
	
}
