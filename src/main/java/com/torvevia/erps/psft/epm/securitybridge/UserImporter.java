package com.torvevia.erps.psft.epm.securitybridge;

import com.torvevia.erps.psft.epm.shared.ResourceManager;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserAlias;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserAliases;
import com.crystaldecisions.sdk.plugin.desktop.usergroup.IUserGroup;
import com.peoplesoft.epm.pf.security.api.User;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Imports PeopleSoft users into a BusinessObjects group, and disables or re-enables their aliases.
 *
 */
public class UserImporter {

	/**
	 * Logs under the EPMSecurityBridge category, so the log4j settings for that class also govern
	 * the messages from this one.
	 */
	private static Logger logger = Logger.getLogger(EPMSecurityBridge.class);
	
	/**
	 * 
	 * @param groupTitle
	 * @param boeInfoStore
	 * 
	 * @return the BusinessObjects group object having the given title. If the group does not
	 * 			exist, the group is created, and returned.
	 * 
	 * @throws EPMSecurityBridgeException
	 * @throws SDKException
	 */
	public IUserGroup getGroupObject(String groupTitle, IInfoStore boeInfoStore) throws EPMSecurityBridgeException, SDKException {
		IInfoObjects boeGroup = null;

		StringBuffer query = new StringBuffer();
		query.append("SELECT SI_ID,SI_NAME,SI_GROUP_MEMBERS FROM CI_SYSTEMOBJECTS WHERE SI_PROGID='CrystalEnterprise.UserGroup' AND SI_NAME='");
		// Single quotes are doubled so a title containing an apostrophe stays inside the quoted
		// literal, e.g. O'Neil becomes 'O''Neil'.
		query.append(groupTitle.replaceAll("'", "''"));
		query.append("'");
		
		boeGroup = boeInfoStore.query(query.toString());
		
		IUserGroup boeUserGroup;
		
		// No such group : it must be created.
		if(boeGroup.size() == 0) {
			
			logger.debug("The group "+groupTitle+" does not exist and will be created.");
			
			// Create it.
			IPluginInfo neededGroup = boeInfoStore.getPluginMgr().getPluginInfo("CrystalEnterprise.UserGroup");
			IInfoObjects newBoeGroups = boeInfoStore.newInfoObjectCollection();
			boeUserGroup = (IUserGroup) newBoeGroups.add(neededGroup);
			boeUserGroup.setTitle(groupTitle);
			
			String logInfo = MessageFormat.format(ResourceManager.getString("info.creating.group"), new Object[] { groupTitle });
			logger.info(logInfo);
			
			// Once committed, the group is queried again so the caller gets the stored object
			// rather than the local uncommitted one.
			boeInfoStore.commit(newBoeGroups);
			
			// Requery the now existing group to return the newly added group.
			return getGroupObject(groupTitle, boeInfoStore);
		}
		else if(boeGroup.size() == 1) {
			logger.debug("The group "+groupTitle+" already exists and will be updated.");

			boeUserGroup = (IUserGroup) boeGroup.get(0);
			return boeUserGroup;
		}
		else {
			// Constraint on this property should not allow duplicate names, so...
			logger.debug("Unexpected error. Unable to retrieve the unique group named "+groupTitle+".");
			// Two or more groups with the same title are treated as fatal, not merged.
			throw new EPMSecurityBridgeException(ResourceManager.getString("fatal.BORepository"));
		}
	}
	
	/**
	 * 
	 * @param boeUserID
	 * @param boeInfoStore
	 * @return the query result holding the single user having the given id.
	 * @throws EPMSecurityBridgeException
	 * @throws SDKException
	 */
	private IInfoObjects getUserObject(int boeUserID, IInfoStore boeInfoStore) throws EPMSecurityBridgeException, SDKException {
		IInfoObjects boeUser = null;

		StringBuffer query = new StringBuffer();
		// Returns the collection rather than the IUser because commits take an IInfoObjects. Zero
		// or several matches both throw.
		query.append("SELECT SI_ID,SI_NAME,SI_USERGROUPS,SI_ALIASES FROM CI_SYSTEMOBJECTS WHERE SI_PROGID='CrystalEnterprise.User' AND SI_ID=");
		query.append(boeUserID);

		boeUser = boeInfoStore.query(query.toString());
		
		if(boeUser.size() == 1) {
			return boeUser;
		}
		else {
			// Ids should be unique, so...
			logger.debug("Unexpected error. Unable to retrieve the unique user of id "+boeUserID+".");
			throw new EPMSecurityBridgeException(ResourceManager.getString("fatal.BORepository"));
		}
	}

	/**
	 * 
	 * @param username
	 * @param boeGroup
	 * @param connectionType
	 * @param boeInfoStore
	 * @return If a user having username already exists, null is returned after a warning is generated
	 * saying it already exists. If it does not exist, it is created under boeGroup and returned.
	 * @throws EPMSecurityBridgeException
	 * @throws SDKException
	 */
	private IInfoObjects getUserObject(String username, IUserGroup boeGroup, int connectionType, IInfoStore boeInfoStore) throws EPMSecurityBridgeException, SDKException {
		IInfoObjects boeUser = null;

		// Look for a user of that name anywhere in the repository.
		StringBuffer queryUser = new StringBuffer();
		queryUser.append("SELECT SI_ID FROM CI_SYSTEMOBJECTS WHERE SI_PROGID='CrystalEnterprise.User' AND SI_NAME='");
		// Same quote doubling as in getGroupObject.
		queryUser.append(username.replaceAll("'", "''"));
		queryUser.append("'");
		IInfoObjects specUser = boeInfoStore.query(queryUser.toString());
		
		// The lookup ignores groups. A name found under any group, or in none, is never created
		// again.
		if(specUser.size() == 0) {

			logger.debug("The user "+username+" does not exist and will be created under the specified group.");
			
			// Create it.
			IPluginInfo neededUser = boeInfoStore.getPluginMgr().getPluginInfo("CrystalEnterprise.User");
			IInfoObjects newBoeUsers = boeInfoStore.newInfoObjectCollection();
			IUser boeUserCasted = (IUser) newBoeUsers.add(neededUser);
			boeUserCasted.setTitle(username);
			
			// A random password is generated for the new user.
			SecureRandom prng = new SecureRandom();
			byte bytes[] = new byte[16];
			prng.nextBytes(bytes);
			StringBuffer password = new StringBuffer();
			for(int b = 0; b < bytes.length; b++) {
				// Each byte becomes exactly two hex digits. & 0xff removes sign extension, and |
				// 0x100 forces a third digit that substring(1) drops. For example 0x0A gives
				// 0x10A, then "10a", then "0a", and (byte)-1 gives "ff". The password is 32
				// lowercase hex characters.
				password.append(Integer.toHexString((bytes[b] & 0xff) | 0x100).substring(1));
			}
			boeUserCasted.setNewPassword(password.toString());
			
			// Defines the connection type of the user.
			boeUserCasted.setConnection(connectionType);
			
			// Add the user to the mapped group's current list of users.
			boeGroup.getUsers().add(new Integer(boeUserCasted.getID()));
			
			String logInfo = MessageFormat.format(ResourceManager.getString("info.user.creating"), new Object[] { username });
			logger.info(logInfo);
			
			boeInfoStore.commit(newBoeUsers);
			
			// The ID is read before the commit and used to reload the stored user.
			boeUser = getUserObject(boeUserCasted.getID(), boeInfoStore);
		}
		else {
			// If a user happens to exist under another group, it won't be imported or disabled. A warning will be generated.
			String logWarn = MessageFormat.format(ResourceManager.getString("error.user.exists"), new Object[] { username , boeGroup.getTitle() });
			// A null return tells getUserObjs to skip this PS user.
			logger.warn(logWarn);
			
			logger.debug("The user "+username+" already exists but not under the specified group and will be skipped.");
			
			// Have the calling method discard this.
			boeUser = null;
		}
		
		return boeUser;
	}

	/**
	 * @param boeGroup
	 * @param boeInfoStore
	 * @return A HashMap of the set of users currently existing, enabled or not, under the designated group. 
	 * @throws EPMSecurityBridgeException
	 * @throws SDKException
	 */
	private HashMap getAllUsers(IUserGroup boeGroup, IInfoStore boeInfoStore) throws EPMSecurityBridgeException, SDKException {
		
		HashMap usersInGroup = new HashMap();
		Iterator currentUser = boeGroup.getUsers().iterator();
		while(currentUser.hasNext()) {
			Integer theIntegerID = (Integer) currentUser.next();
			
			// Runs one repository query per group member, and throws if any member ID no longer
			// resolves to exactly one user.
			IInfoObjects tempUser = getUserObject(theIntegerID.intValue(), boeInfoStore);
			IUser tempBoeUser = (IUser) tempUser.get(0);
			
			// Keyed by upper-cased username, holding the IInfoObjects of the BO user.
			usersInGroup.put(tempBoeUser.getTitle().toUpperCase(Locale.ENGLISH) , tempUser);
		}
		return usersInGroup;
	}
	
	/**
	 * @param psUsers
	 * @param boeGroup
	 * @param connectionType
	 * @param boeInfoStore
	 * @return An ArrayList of the set of BOUser objects that are relevant to the import operation performed. These users are 
	 * populated based on the PS information and the current BO repository. A PS user may be null, and the
	 * BO user will be denied.
	 * @throws EPMSecurityBridgeException
	 * @throws SDKException
	 */
	public ArrayList getUserObjs(ArrayList psUsers, IUserGroup boeGroup, int connectionType, IInfoStore boeInfoStore) throws EPMSecurityBridgeException, SDKException {		
		
		ArrayList boUsers = new ArrayList();
		boolean groupModified = false;
		
		// Initialize what the group had by processing it once, and then work incrementally.
		HashMap usersInGroup = getAllUsers(boeGroup, boeInfoStore);
		
		// Bind the set of BO users to the PS users to import.
		for(int v = 0; v < psUsers.size(); v++) {
			// Get the user from PeopleSoft.
			User currentPSUser = (User) psUsers.get(v);
			String currentPSUserID = currentPSUser.getName();
			IInfoObjects currentBOUser = null;

			// If it existed under the designated group, it will be updated ; otherwise, create it and flag the group as needing to recommit.
			IInfoObjects existingBOUser = (IInfoObjects) usersInGroup.remove(currentPSUserID.toUpperCase(Locale.ENGLISH));
			
			if(existingBOUser != null){
				logger.debug("The user "+currentPSUserID+" already exists under the specified group and will be updated.");
				currentBOUser = existingBOUser;
			}
			else {
				currentBOUser = getUserObject(currentPSUserID, boeGroup, connectionType, boeInfoStore);
				// Only user creation changes the group's member list, so an update-only run never
				// commits the group.
				if(!groupModified && currentBOUser != null) {
					groupModified = true;
				}
			}
			
			if(currentBOUser != null) {
				boUsers.add(new BOUser(currentBOUser, currentPSUser));
			}
		}
		
		// Commit any change to the local version of the mapped group.
		if(groupModified) {
			IInfoObjects commitMe = boeInfoStore.newInfoObjectCollection();
			// The group is committed through a fresh collection holding a copy of it.
			commitMe.copy(boeGroup, 0);
			boeInfoStore.commit(commitMe);
		}
		
		// The users left in usersInGroup were not matched by any PS user, and are added without a PS user.
		Iterator userImport = usersInGroup.entrySet().iterator();
		while(userImport.hasNext()) {
			
			Map.Entry me = (Map.Entry) userImport.next();
			String boUserID = (String)me.getKey();
			IInfoObjects boOUser = (IInfoObjects) me.getValue();
			
			boUsers.add(new BOUser(boOUser, null));
			logger.debug("The user "+boUserID+" exists under the specified group but not in PeopleSoft and will be denied access.");
		}
		
		return boUsers;
	}

	/**
	 * @param boUsers
	 * @param boInfoStore
	 * @throws SDKException
	 * 
	 * Remembers the enabled aliases within each BOUser object, and disables them.
	 */
	public void disableUsers(ArrayList boUsers, IInfoStore boInfoStore) throws SDKException {
		for(int k = 0; k < boUsers.size(); k++) {
			BOUser compKeeper = (BOUser) boUsers.get(k);
			IUserAliases aliases = compKeeper.getBOUser().getAliases();

			boolean confirmedEnabledUser = false;
			
			Iterator elements = aliases.iterator();
			while(elements.hasNext()) {
				IUserAlias t = (IUserAlias)elements.next();
				
				if(!t.isDisabled()) {
					// Record the enabled alias
					String enabledID = t.getAuthentication()+":"+t.getID();
					compKeeper.getBOUserEnabledAliases().add(enabledID);
					t.setDisabled(true);
					confirmedEnabledUser = true;
				}
			}
			// If some alias was disabled, commit the changes back.
			if(!confirmedEnabledUser) {
				logger.debug("The user "+compKeeper.getName()+" is initially disabled, and will be left disabled.");
			}
			else {
				logger.debug("The user "+compKeeper.getName()+" is initially enabled, and will be disabled until the bridge completes its operations.");
				boInfoStore.commit(compKeeper.getBOUserHolder());
			}
		}		
	}
	
	/**
	 * @param boUsers
	 * @param boInfoStore
	 * @throws SDKException
	 * 
	 * Re-enables the aliases that were recorded as enabled by disableUsers.
	 */
	public void reenableUsers(ArrayList boUsers, IInfoStore boInfoStore) throws SDKException {
		// Depends on the lists recorded by disableUsers on these same BOUser objects. Without that
		// call, nothing is re-enabled.
		for(int k = 0; k < boUsers.size(); k++) {
			BOUser compKeeper = (BOUser) boUsers.get(k);
			IUserAliases aliases = compKeeper.getBOUser().getAliases();
			
			boolean confirmedDisabledUser = false;
			
			Iterator elements = aliases.iterator();
			while(elements.hasNext()) {
				IUserAlias t = (IUserAlias)elements.next();
				
				if(t.isDisabled()) {
					// Unpack the ID for the disabled alias
					String disabledID = t.getAuthentication()+":"+t.getID();
					// If it was disabled as part of the execution, reenable it. Otherwise, never mind.
					if(compKeeper.getBOUserEnabledAliases().contains(disabledID)) {
						t.setDisabled(false);
						confirmedDisabledUser = true;
					}
				}
			}
			
			// If some alias was re-enabled, commit the changes back.
			if(!confirmedDisabledUser) {
				logger.debug("The user "+compKeeper.getName()+" is supposedly disabled, and will be left disabled.");
			}
			else {
				logger.debug("The user "+compKeeper.getName()+" is supposedly enabled, and will be re-enabled.");
				boInfoStore.commit(compKeeper.getBOUserHolder());
			}
		}
	}
}
