package com.torvevia.erps.psft.epm.securitybridge;

import com.torvevia.erps.psft.epm.shared.PropertiesConstants;
import com.torvevia.erps.psft.epm.shared.ResourceManager;
import com.crystaldecisions.erps.data.elib.ERPCrypto;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.usergroup.IUserGroup;
import com.peoplesoft.epm.pf.security.api.Dimension;
import com.peoplesoft.epm.pf.security.api.DimensionCollection;
import com.peoplesoft.epm.pf.security.api.JDBCConnection;
import com.peoplesoft.epm.pf.security.api.Role;
import com.peoplesoft.epm.pf.security.api.RoleCollection;
import com.peoplesoft.epm.pf.security.api.User;
import com.peoplesoft.epm.pf.security.api.biException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The <CODE>EPMSecurityBridge</CODE> class
 *
 * This is the main class of the PeopleSoft-BusinessObjects security bridge.
 * It stresses on sequential work with other classes.
 */
public class EPMSecurityBridge {

    /** The {@link #logger} instance is used to write the log of the security
     * bridge execution.
     */
    private static Logger logger = Logger.getLogger(EPMSecurityBridge.class);
    
    /**
     * The {@link #initLogger()} function initializes the Log4j logger.
     * <p>
     *
     * The default settings log to the console.
     */
    private void initLogger() {
        // These console defaults are applied first. start() then configures again from the
        // properties file, so log4j settings there extend or override these.
        Properties props = new Properties();
        /* By default only print info messages to the console from the root.
         */
        props.setProperty("log4j.rootLogger", "INFO, stdout");
        props.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [ %-5p ] %c{1} - %m%n");
        PropertyConfigurator.configure(props);
    }

    /**
     * The {@link #getParameter(Properties, String)} function throws an
     * exception if a required parameter is missing in the
     * configuration file. Otherwise, it simply returns the value of the
     * property.
     *
     * @param props The {@link Properties} object that contains all parameters
     *         from the configuration file
     * @param parameter The <CODE>String</CODE> representing the parameter that
     *        is to be retrieved.
     * @return The value of the <CODE>String</CODE> parameter to be retrieved.
     * @throws EPMSecurityBridgeException If key is not found in props.
     */
    private String getParameter(Properties props, String parameter) throws EPMSecurityBridgeException {
    	// Presence is decided by containsKey, so a key given with an empty value is returned as an
    	// empty string rather than rejected.
    	if (!props.containsKey(parameter)) {
    		String exMessageArgs[] =  {parameter};
    		throw new EPMSecurityBridgeException(MessageFormat.format(ResourceManager.getString("fatal.missing.parameter"), exMessageArgs));
    	}
    	return props.getProperty(parameter);
    }
    
    /**
     * The {@link #getParametersWithPrefix(Properties, String)} function gets
     * the distinct values of all parameters with the given prefix from the
     * configuration file.
     *
     * @param props The {@link Properties} object that contains all parameters
     *         from the configuration file
     * @param prefix The <CODE>String</CODE> representing the prefix of
     *        the parameters to be returned.
     * @return The {@link ArrayList} of <CODE>String</CODE> values of the
     *         parameters to be retrieved. The list contains only 1 "*" if
     *         such value is specified for any of the parameters.
     */
    private ArrayList getParametersWithPrefix(Properties props, String prefix) {
    	ArrayList results = new ArrayList();

    	// Properties.keys() has no defined order, so the order of the returned list does not
    	// follow the order of the file.
    	Enumeration keys = props.keys();

    	while (keys.hasMoreElements()) {
    		String curParamName = (String)keys.nextElement();
    		
    		if (!curParamName.startsWith(prefix)) continue;
    		
    		String paramValue = props.getProperty(curParamName);
    		
    		// A "*" value wins over all others: the list is reduced to that single entry and
    		// scanning stops. For example, role.1=A, role.2=*, role.3=B gives ["*"].
    		if (paramValue.equals("*")) {
    			results.clear();
    			results.add(paramValue);
    			break;
    		}
    		
    		// A value repeated under differently numbered keys is kept only once.
    		if (!results.contains(paramValue)) results.add(paramValue);
    	}
    	
		return results;
    }

    /** The
     * {@link #retrievePSRoleObjs(ArrayList, JDBCConnection)}
     * function retrieves the PeopleSoft roles from the names in array.
     *
     * @param roleNames the {@link ArrayList} of <CODE>String</CODE>
     *         names of the roles to be retrieved
     * @param connection The active {@link JDBCConnection}
     * @return The {@link ArrayList} of {@link Role}
     *         objects ready for import
     * @throws biException If some error occurs when retrieving the PeopleSoft roles
     */
    private ArrayList retrievePSRoleObjs(ArrayList roleNames, JDBCConnection connection)
        throws biException
    {
        ArrayList roles = new ArrayList();

        // Any "*" entry selects every role in the database and ignores the other names.
        if (roleNames.contains("*")) {
        	RoleCollection roleCol = new RoleCollection(connection);
        	for (int i=0; i<roleCol.size(); i++)
        		roles.add(roleCol.get(i));
        } else {
        	// Names become Role objects here without any existence check. A role with no users is
        	// logged and skipped later in retrievePSUserObjs.
        	for (int i=0; i<roleNames.size(); i++)
        		roles.add(new Role(connection, (String) roleNames.get(i)));        	
        }
        
    	// This name list is built only for the debug line below.
    	String roleNamesList_log="";
    	for (int i=0; i<roles.size(); i++) {
    		roleNamesList_log += ((Role)roles.get(i)).getName() + "; ";
		}
    	logger.debug("Import users from " + roles.size() + " PeopleSoft roles: " + roleNamesList_log);
    	
        return roles;
    }

    /**
     * The {@link #retrievePSUserObjs(ArrayList, JDBCConnection)}
     * function retrieves the PeopleSoft users from the selected roles.
     *
     * @param roles the {@link ArrayList} of {@link Role} PeopleSoft roles
     * @param connection The active {@link JDBCConnection}
     * @return The {@link ArrayList} of {@link User}
     *         objects ready for import
     * @throws biException If some error occurs when getting permitted users for
     *         the PeopleSoft roles
     */
    private ArrayList retrievePSUserObjs(ArrayList roles, JDBCConnection connection) throws biException {        
    	// A user found in several roles is collected once, so each PeopleSoft user yields one User
    	// object. For example, roles with {A, B} and {B, C} give A, B, C. The contains check is
    	// linear, so this step is quadratic in the user count.
    	ArrayList userNamesList = new ArrayList();
    	
    	for (int i=0; i<roles.size(); i++) {
    		Role role = (Role) roles.get(i);
    		ArrayList users = role.getUsers();
    		
    		
	        /*
	         * Write the number of users to be imported to the log
	         */
	        if (users.size() > 0)
	        	logger.debug("The role " + role.getName() + " contains " + users.size() + " user(s) to be imported.");
	        else
	        	logger.debug("The role " + role.getName() + " does not exist or contains no user and will be skipped.");
	        
	        for (int j=0; j<users.size(); j++) {
	        	String userName = (String)users.get(j);
	        	if (!userNamesList.contains(userName))
	        		userNamesList.add(userName);
	        }
    	}
    	
    	// User objects are created only after every name is collected, in first-seen role order.
    	ArrayList users = new ArrayList();
    	for (int i=0; i<userNamesList.size(); i++)
    		users.add(new User(connection, (String)userNamesList.get(i))); 
        
    	
    	String userNamesList_log="";
    	for (int i=0; i<users.size(); i++) {
    		userNamesList_log += ((User)users.get(i)).getName() + "; ";
		}
    	logger.debug("Import " + users.size() + " PeopleSoft users: " + userNamesList_log);
    	
    	return users;
    }
    
    /**
     * The {@link #retrieveUniverseObjs(ArrayList, DimensionCollection, IInfoStore)}
     * function retrieves the BO Universes with the specified names.
     *
     * @param universeNames the {@link ArrayList} of {@link String}
     *         names of the universes to be retrieved
     * @param dimensions The {@link DimensionCollection} of the PeopleSoft
     *         dimensions
     * @param store The active {@link IInfoStore} of the
     *         BusinessObjects repository
     * @return The {@link ArrayList} of {@link Universe}
     *         objects ready for import
     * @throws EPMSecurityBridgeException If some error occurs when getting
     *         universe details
     * @throws SDKException If some error occurs when getting connection details
     * @throws IOException If some problems occur when reading the
     *         universe information
     */
    private ArrayList retrieveUniverseObjs(ArrayList universeNames, DimensionCollection dimensions, IInfoStore store)
        throws EPMSecurityBridgeException, SDKException, IOException
    {
        ArrayList universes = new ArrayList();
        
    	// A "*" entry replaces the configured names with every universe in the repository.
    	if (universeNames.contains("*"))
    		universeNames = Universe.retrieveAllUniverseNames(store);   
        
        for (int i=0; i < universeNames.size(); i++) {
        	String univName = (String)universeNames.get(i);
        	// Universes are loaded before any user is created or disabled, so an exception here
        	// ends the run with no user changed.
        	Universe universeObj = new Universe(univName, dimensions, store);
        	universes.add(universeObj);
        }

        /*
         * Write the list of universes to be updated to the log
         */
        logger.debug("Update the following BusinessObjects Universes: ");
        for (int i=0; i<universes.size(); i++) {
        	Universe univ = (Universe)universes.get(i);
        	logger.debug("" + (i+1) + ". " + univ.getName() + "(" + univ.getID() +")");
        	
        	String tablesStr = "    with tables   : ";
        	String measuresStr = "    with measures : ";
        	String overloadsStr = "    with overloads: ";
        	
        	ArrayList tables = univ.getTables();
        	for (int j=0; j<tables.size(); j++) {
        		Universe.UniverseTable table = (Universe.UniverseTable)tables.get(j);
        		tablesStr += table.getAliasName() + "(" + table.getQualifier() + "\"" + table.getTableName() + "\"" + "); ";
        	}
        	
        	ArrayList measures = univ.getMeasures();
        	for (int j=0; j<measures.size(); j++) {
        		Universe.UniverseMeasure measure = (Universe.UniverseMeasure)measures.get(j);
        		measuresStr += measure.getMeasureName() + "(" + measure.getMeasureID() + "); ";        		
        	}
        	
        	Map overloads = univ.getOverloads();
        	for (Iterator iter = overloads.entrySet().iterator(); iter.hasNext();) {
        	    Map.Entry entry = (Map.Entry) iter.next();
        	    Universe.UniverseOverload overload = (Universe.UniverseOverload)entry.getValue();
        	    overloadsStr += overload.getName() + "(" + overload.getID() + "); ";
        	}
        	
        	logger.debug(tablesStr);
        	logger.debug(measuresStr);
        	logger.debug(overloadsStr);
        }
        
        return universes;
    }

    /**
     * The {@link #start(String[])} function is the entry point for the
     * execution of the EPM-BusinessObjects security bridge.
     * <p>
     *
     * @param args The arguments from the command line: the full path to the property file.
     *         The {@code args[0]} is the full path to the properties file.
     */
    public void start(String args[]) {
    	// First command-line argument must be the full path to the
        // configuration file
        if (args.length != 1) {
            // Exactly one argument is accepted. With none or several, usage is printed and nothing
            // else runs.
            System.out.println(ResourceManager.getString("err.usage"));
            return;
        }
        String propertiesFile = args[0];

        // Set up the logging service.
        initLogger();
        // Logging is set up before the properties are read so that a load failure can be logged.
        // The same file serves as both the log4j and the bridge configuration.
        PropertyConfigurator.configure(propertiesFile);

        logger.debug("Starting the security bridge in execution mode.");

        // Read in the configuration file with the EPM - BusinessObjects
        // repository parameters
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            props.load(in);
        } catch (IOException e) {
            logger.error(ResourceManager.getString("fatal.read.parameters"), e);
            return;
        }
        logger.debug("Initializing the security bridge with parameters from " + propertiesFile + ".");

        /*
         * Get values from the properties file.
         */
        String cmsName;
        String authMethod;
        String userName;
        String password;
        String jdbcDriverName;
        String jdbcConnectString;
        String dbUserName;
        String dbPassword;
        String bo_rep_role;
        ArrayList ps_source_roles;
        ArrayList mapped_universes;
        int use_concurrent_licence;
        
        try {
            // Each getParameter call throws on a missing key, which ends start() through the catch
            // blocks below. No repository or database has been contacted yet at that point.
            cmsName = getParameter(props, "enterprise.cms.name");
            authMethod = getParameter(props, "enterprise.authMethod");
            userName = getParameter(props, "enterprise.user.name");
            password = getParameter(props, "enterprise.password");
            boolean isEncrypted = false;
            try {
                // Boolean.valueOf yields true only for "true" in any case, so any other value
                // leaves the password as written.
                isEncrypted = Boolean.valueOf(getParameter(props, "enterprise.password.encrypted")).booleanValue();
            } catch (EPMSecurityBridgeException e) {
                logger.error("Failed to read required values from the parameter file.");
            }
            if (isEncrypted) {
            	password = ERPCrypto.iceDecryptUTF8(PropertiesConstants.ENCRYPTION_KEY, password);
            }

            jdbcDriverName = getParameter(props, "db.driver.name");
            jdbcConnectString = getParameter(props, "db.connect.str");
            dbUserName = getParameter(props, "db.user.name");
            dbPassword = getParameter(props, "db.password");
            // The flag is reset so the enterprise setting does not carry over to the database
            // password when db.password.encrypted is missing.
            isEncrypted = false;
            try {
                isEncrypted = Boolean.valueOf(getParameter(props, "db.password.encrypted")).booleanValue();
            } catch (EPMSecurityBridgeException e) {
                logger.error("Failed to read required values from the parameter file.");
            }
            if (isEncrypted) {
            	dbPassword = ERPCrypto.iceDecryptUTF8(PropertiesConstants.ENCRYPTION_KEY, dbPassword);
            }
            
            bo_rep_role = getParameter(props, "enterprise.role");            
            ps_source_roles = getParametersWithPrefix(props, "peoplesoft.role.");
            mapped_universes = getParametersWithPrefix(props, "mapped.universe.");

            // Exception if there aren't PS roles/universes
            if (ps_source_roles.size() <= 0) throw new EPMSecurityBridgeException(ResourceManager.getString("fatal.no.roles"));
            // Both lists must be non-empty. Either check failing ends the run before the JDBC
            // driver is loaded.
            if (mapped_universes.size() <= 0) throw new EPMSecurityBridgeException(ResourceManager.getString("fatal.no.universes"));

            // Load the JDBC driver
            Class.forName(jdbcDriverName);
            
            try {
            	// Any non-zero number selects concurrent (1). Zero, a missing key or a non-numeric
            	// value selects named (0). For example, "2" gives 1 and "abc" gives 0.
            	int temp = new Integer(getParameter(props, "enterprise.license")).intValue();
            	use_concurrent_licence = (temp == 0) ? 0 : 1;
            } catch(Exception ex) {
            	use_concurrent_licence = 0;
            }	
            
            logger.debug("User would be created with " + ((use_concurrent_licence == 0) ? "Named" : "Concurrrent") + " license type.");            
        } catch (UnsupportedEncodingException e) {
            logger.debug("Failed to read required values from the parameter file.");
            logger.error("", e);
            return;
        } catch (IOException e) {
            logger.debug("Failed to read required values from the parameter file.");
            logger.error("", e);
            return;
        } catch (ClassNotFoundException e) {
            logger.error(ResourceManager.getString("fatal.jdbc"), e);
            return;
        } catch (EPMSecurityBridgeException e) {
            logger.error(ResourceManager.getString("error.details.title"), e);
            return;
        }

        // The catch blocks below only log, so reenableUsers is reached only when every earlier
        // step in this block succeeds.
        try {
            /*
             * Get the IInfoStore reference from CMS
             */
        	IInfoStore store = (IInfoStore) CrystalEnterprise.getSessionMgr()
        		.logon(userName, password, cmsName, authMethod)
        		.getService("InfoStore");

            logger.debug("Established connection to BusinessObjects repository as user "
                         + userName + " at " + cmsName + ".");
            
            /*
             * Get the JDBCConnection reference and related objects
             */
            JDBCConnection jdbcConn = new JDBCConnection();
            // This one connection stays open for the whole run and is shared by the role, user and
            // metric lookups below.
            jdbcConn.makeConnection(jdbcDriverName, jdbcConnectString, dbUserName, dbPassword);
            logger.debug("Established connection to PeopleSoft database as user "
                         + dbUserName + " at " + jdbcConnectString + ".");
            
            /*
             * Load the PeopleSoft dimensions for the entire security bridge session.
             */
            DimensionCollection dimensions = new DimensionCollection(jdbcConn);
            
            // Write the dimensions to the log
            logger.debug("Match against the following PeopleSoft Dimensions: ");
            for (int i=0; i<dimensions.size(); i++) {
            	Dimension dimension = (Dimension) dimensions.get(i);
            	
            	logger.debug("    " + dimension.getDimName() + "(Key: " + dimension.getDimKeyName() + ", Table: " + dimension.getDimTableName() + ", SJT: " + dimension.getSJTTableName() + ")");
            }

            /*
             * Prepare universe objects to be updated
             */
            ArrayList boUniverseObjs_ALL = retrieveUniverseObjs(mapped_universes, dimensions, store); 
            
            /*
             * Get all PeopleSoft users in the selected roles.
             */
            ArrayList psRoleObjs = retrievePSRoleObjs(ps_source_roles, jdbcConn);
            // Users come only from the selected roles and are deduplicated across roles.
            ArrayList psUserObjs = retrievePSUserObjs(psRoleObjs, jdbcConn);
            
            /*
             * Write all users to BusinessObjects
             */
            
            // Initialize the user importer
            UserImporter userImporter = new UserImporter();
            
            // Get an instance of the BO role to assign the newly created users
            // to
            IUserGroup boRepresentativeRole = userImporter.getGroupObject(bo_rep_role, store);
            
            // Create or get exisiting BO users matching the PS user IDs in the
            // appropriate role 
            ArrayList boUserObjs = userImporter.getUserObjs(psUserObjs, boRepresentativeRole, use_concurrent_licence, store);
            
            // Disable all users
            userImporter.disableUsers(boUserObjs, store);

            /*
             * Apply restrictions to the users
             */
            
            UniverseRestrictor univerRestr = new UniverseRestrictor();
            // One restrictor of each kind is created once and reused for every user and universe
            // pair in the loop below.
            RowRestrictor rowRestr = new RowRestrictor();
            MetricRestrictor metricRestr = new MetricRestrictor();
            
            // Apply the following for each user:
            for (int i=0; i < boUserObjs.size(); i++) {
            	// The users were disabled just above and stay disabled until step VI, so all
            	// per-user work runs on disabled accounts.
            	BOUser curUserObj = (BOUser)boUserObjs.get(i);
            	
            	String[] curMessageArgs = {curUserObj.getName()};
				String expressionRestrictionMessageBase = MessageFormat.format(ResourceManager.getString("info.applying.security.restrictions"), curMessageArgs);
				
            	logger.info(expressionRestrictionMessageBase);
            	
               for (int j=0; j < boUniverseObjs_ALL.size(); j++) {
            		Universe curUniverse = (Universe)boUniverseObjs_ALL.get(j);

					String[] curMessageArgs1 = {curUserObj.getName(), curUniverse.getName()};
            		
            		// A user with no PeopleSoft counterpart is still processed. BOUser gives such
            		// a user no rows and no roles, and marks every metric as inaccessible.
            		if (!curUserObj.hasPSUser()) {
            			String noPSUserMessage = MessageFormat.format(ResourceManager.getString("info.deleted.user"), curMessageArgs1);

            			logger.info(noPSUserMessage);
            		}
            		
            		// I. Set row restrictions
            		rowRestr.setRowRestrictions(curUserObj, curUniverse, store);
            		
            		// II. Set metric (object) restrictions
            		metricRestr.setObjectRestrictions(curUserObj, curUniverse, store, jdbcConn);
            		
                	// III. Apply the universe overloads for the user
                	univerRestr.applyUniverseOverloads(curUserObj, curUniverse, store);
            	}
            }
            
            // IV. After all users have been processed, commit the overloads of each universe
            for (int i=0; i<boUniverseObjs_ALL.size(); i++) {
               	// Commits run only after all users are applied, so each commit covers the
               	// overloads of every user for that universe.
               	Universe curUniverse = (Universe)boUniverseObjs_ALL.get(i);
               	univerRestr.commitUniverseOverloads(curUniverse, store);
               	
            	// V. Set the universe restrictions for the BO group
            	univerRestr.setUniverseRestrictions(curUniverse, boRepresentativeRole, store);
            }
            
            // VI. Reenable users
            userImporter.reenableUsers(boUserObjs, store);
            logger.info(ResourceManager.getString("info.completed"));
        } catch (SQLException e) {
        	logger.error(ResourceManager.getString("fatal.PeopleSoft"), e);
        } catch (biException e) {
        	logger.error(ResourceManager.getString("fatal.PeopleSoft"), e);
        } catch (SDKException e) {
            logger.error(ResourceManager.getString("fatal.BORepository"), e);
        } catch (EPMSecurityBridgeException e) {
            logger.error(ResourceManager.getString("error.details.title"), e);
        } catch (IOException e) {
            logger.error(ResourceManager.getString("error.details.title"), e);
        } catch (Exception e) {
        	// This catches every other exception, runtime ones included, so nothing thrown in this
        	// try block reaches main.
        	logger.error(ResourceManager.getString("error.details.title"), e);
        }
    }
    
    /**
     * The {@link #main(String[])} function is the entry point of the
     * execution of the EPM - BusinessObjects security bridge.
     * <p>
     *
     * @param args The arguments from the command line: the full path to the
     *         property file. The {@code args[0]} is the full path to the
     *         properties file.
     */
    public static void main(String args[]) {
        EPMSecurityBridge epmsb = new EPMSecurityBridge();
        epmsb.start(args);
    }
}
