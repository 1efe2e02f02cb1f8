package com.torvevia.erps.psft.epm.gui.pages;

import com.torvevia.erps.psft.epm.shared.PropertiesConstants;
import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.crystaldecisions.erps.data.elib.ERPCrypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class is a wrapper around Properties to provide additional functions needed by the wizard.
 * Its most important feature is its ability to keep track of properties to which the user has made
 * temporary selections in the UI versus those with which he intends to move forward.
 */
public class PropertiesCollector extends Properties {
	/**
	 * Keys with this prefix are UI-only state; getPermanentProperties drops them, so they are
	 * never saved.
	 */
	private static final String TEMP_PROPERTY_PREFIX = "tmp.";
	public static final String RESET = TEMP_PROPERTY_PREFIX + "reset";	

	public static final String OPEN = TEMP_PROPERTY_PREFIX + "open";
	public static final String OPEN_PATH = TEMP_PROPERTY_PREFIX + "openpath";
	public static final String BOE_HELPER = TEMP_PROPERTY_PREFIX + "enterprise.helper";
	public static final String BOE_AUTHMETHODS = TEMP_PROPERTY_PREFIX + "enterprise.authMethods";
	public static final String BOE_ROLES = TEMP_PROPERTY_PREFIX + "enterprise.role";
	public static final String PS_ROLES = TEMP_PROPERTY_PREFIX + "peoplesoft.roles";
	public static final String BOE_UNIVERSES = TEMP_PROPERTY_PREFIX + "enterprise.universes";
	public static final String CLASSPATHS_LIST = TEMP_PROPERTY_PREFIX + "classpaths";
	
	private static ILogger logger = LoggerManager.getLogger(PropertiesCollector.class);
	
	/**
	 * Index in this array sets the order of keys in the ordered map. "peoplesoft.role." and
	 * "mapped.universe." are prefixes that mark where whole groups of keys go.
	 */
	private static final String[] PROPERTIES = {
		RESET,
		
		PropertiesCollector.OPEN,
		PropertiesCollector.OPEN_PATH,
		"enterprise.cms.name",
		"enterprise.user.name",
		"enterprise.password",
		"enterprise.password.encrypted",
		"enterprise.authMethod",		
		BOE_HELPER,
		BOE_AUTHMETHODS,
		
		// database
		"db.driver.type",
		"db.connect.str",
		"db.driver.name",
		"db.user.name",
		"db.password",
		"db.password.encrypted",

		CLASSPATHS_LIST,
		"enterprise.classpath",
		"peoplesoft.classpath",
		"classpath",
	
		"oracle.db.sid",
		"oracle.db.host",
		"oracle.db.port",
		"oracle.db.class.location",

		"db2.db.sid",
		"db2.db.host",
		"db2.db.port",
		"db2.db.class.location",
		
		"sql.db.database",
		"sql.db.host",
		"sql.db.port",
		"sql.db.class.location",
		
		"custom.db.connectStr",
		"custom.db.drivername",
		"custom.db.class.location",
		
		// roles
		"enterprise.role",
		"peoplesoft.role.",
		PS_ROLES,
		BOE_UNIVERSES,
		
		// mapped universes
		"mapped.universe.",
		
		"log4j.rootLogger",
		"log4j.appender.file",
		"log4j.appender.file.layout",
		"log4j.appender.file.File",
		"log4j.appender.file.MaxFileSize",
		"log4j.appender.file.MaxBackupIndex",
		"log4j.appender.file.layout.ConversionPattern",
		"log4j.appender.stdout",
		"log4j.appender.stdout.layout",
		"log4j.appender.stdout.layout.ConversionPattern"
	};

	private boolean isDirty;
	/**
	 * Holds every property set through setProperty or put; the inherited table is reached only
	 * through the temporary-property methods.
	 */
	private Map theAdaptedMap; //the map that is used to order the properties
	
	private Vector/*of IPropertiesDirtyStatusChangeListener*/ listeners;
	
	public PropertiesCollector() {
		theAdaptedMap = new TreeMap( new PropertyNameComparator() );
		listeners = new Vector();
	}
	
	/**
	 * Retrieve a property of temporary state
	 */
	public Object getTemporaryProperty(Object key) {
		// super.get bypasses the overridden get, so temporary values live outside the ordered map.
		// They never appear in keys() or getProperty and never set the dirty flag.
		return super.get(key);
	}

	/**
	 * Assign a property of temporary state
	 */
	public Object setTemporaryProperty(Object key, Object value) {
		return super.put(key, value);
	}
	
	/**
	 * Return all keys that are assigned permanent properties.  
	 */
	public Properties getPermanentProperties() {
		// Only keys in the ordered map are visited. Filtering on the prefix also removes "tmp."
		// keys that were stored there through setProperty.
		Properties props = new PropertiesCollector();
		Enumeration keys = this.keys();
						
		while( keys.hasMoreElements() ) {
			String key = (String)keys.nextElement();
			if( !key.startsWith(TEMP_PROPERTY_PREFIX) ) {
				props.setProperty(key, this.getProperty(key));
			}
		}
	
		return props;
	}
	
	/**
	 * load the properties from a file.  If it detects that the password property is encrypted,
	 * then it will automatically decrypt it.
	 */
	public synchronized void load(InputStream in) throws IOException {
		super.load( in );
		String encrypted = getProperty("enterprise.password.encrypted");
				
		// A missing "BOE password encrypted" property means the password is encrypted.
		if( encrypted == null || Boolean.valueOf(encrypted).booleanValue() ) {
			String pwdProp = getProperty("enterprise.password");
			if( pwdProp != null ) {
				setProperty("enterprise.password", ERPCrypto.iceDecryptUTF8(PropertiesConstants.ENCRYPTION_KEY, pwdProp ));
			}
		}
		// DB - pwd
		encrypted = getProperty("db.password.encrypted");		
				
		// A missing "DB password encrypted" property means the password is encrypted.
		if( encrypted == null || Boolean.valueOf(encrypted).booleanValue() ) {
			String pwdProp = getProperty("db.password");
			if( pwdProp != null ) {
				setProperty("db.password", ERPCrypto.iceDecryptUTF8(PropertiesConstants.ENCRYPTION_KEY, pwdProp ));
			}
		}		
		// Loading goes through setProperty, which marks the collector dirty, so the flag is reset
		// once the file content is in place.
		setDirty(false);
	}

	/**
	 * save the properties to a file.  The password properties are always encrypted
	 * and marked as encrypted before saving.
	 */
	public synchronized void store(OutputStream out, String comments) throws IOException {
		// This overwrites the password properties of this instance with encrypted text; callers
		// store a copy from getPermanentProperties to keep the plain values.
		setProperty("enterprise.password.encrypted", "true");
		try {
			String pwdProp =  getProperty("enterprise.password");			
			if( pwdProp != null ) {
				setProperty("enterprise.password", ERPCrypto.iceEncryptUTF8(PropertiesConstants.ENCRYPTION_KEY, pwdProp ));
			}
		} catch( UnsupportedEncodingException e ) {
			e.printStackTrace() ;
		} catch (IOException e) {
			logger.error("Failed to assign encrypted value to the property BOE_PASSWORD",e);
		}
		
		// DB
		setProperty("db.password.encrypted", "true");
		try {
			String pwdProp =  getProperty("db.password");			
			if( pwdProp != null ) {
				setProperty("db.password", ERPCrypto.iceEncryptUTF8(PropertiesConstants.ENCRYPTION_KEY, pwdProp ));
			}
		} catch( UnsupportedEncodingException e ) {
			e.printStackTrace() ;
		} catch (IOException e) {
			logger.error("Failed to assign encrypted value to the property DB_PASSWORD",e);
		}		
		
		super.store( out, comments );
	}

	
	/**
	 * Set a property.  If its value is changed here, the properties will become
	 * dirty if they weren't so already.
	 */
	public synchronized Object setProperty(String key, String value) {
		// value must not be null. Only the first real change fires a notification; setting an
		// equal value, or changing a value while already dirty, fires nothing.
		if( !isDirty && !value.equals(getProperty(key)) ) {
			isDirty = true;
			fireDirtyStatusChange();
		}
		return theAdaptedMap.put(key, value); 
	}

	/** 
	 * Indicate if properties are dirty, that is if there are unsaved changes
	 */
	public boolean isDirty() {
		return isDirty;
	}

	/**
	 * Force a dirty state
	 * @param dirty
	 */
	public void setDirty(boolean dirty) {
		isDirty = dirty;
		// Fires even when the flag does not change.
		fireDirtyStatusChange();
	}

	/**
	 * Add a listener that will be informed when the properties becomes dirty or not dirty.
	 */
	public void addDirtyStatusChangeListener( IPropertiesDirtyStatusChangeListener listener ) {
		synchronized(listeners) {
			// A listener added twice is notified only once.
			if( !listeners.contains(listener) ) {
				listeners.add(listener);
			}
		}
	}
	
	/**
	 * Remove a listener.
	 */
	public void removeDirtyStatusChangeListener( IPropertiesDirtyStatusChangeListener listener ) {
		synchronized(listeners) {
			listeners.remove(listener);			
		}
	}
	
	/**
	 * For every registered listener, inform it that the status of this instance
	 * has changed.
	 */
	private void fireDirtyStatusChange() {
		Vector listenersClone;
		synchronized(listeners) {
			// Listeners are notified from a copy, so one can add or remove listeners while being
			// called. Calls run on the caller's thread.
			listenersClone = (Vector)listeners.clone();			
		}
		
		for( int i=0; i < listenersClone.size(); i++ ) {
			IPropertiesDirtyStatusChangeListener listener = (IPropertiesDirtyStatusChangeListener)listenersClone.get(i);
			listener.dirtyStatusChanged(isDirty);
		}		
	}
	
	/**
	 * Map operations are delegated to the ordered map.
	 * */

	public void clear()
	{
		 theAdaptedMap.clear();
		
	}
	
	public Set entrySet()
	{
		return theAdaptedMap.entrySet();
	}
	
	public Enumeration propertyNames()
	{
		return  Collections.enumeration( theAdaptedMap.keySet() );
		
	}	

	public int size()
	{
		return theAdaptedMap.size();
	}	
	
	public Object remove(Object key)
	{
		return theAdaptedMap.remove(key);
	}

	public String toString()
	{
		return theAdaptedMap.toString();
	}
	
	public boolean containsValue(Object value)
	{
		return theAdaptedMap.containsValue(value);
	}
	
	public boolean isEmpty()
	{
		return theAdaptedMap.isEmpty();
	}
	
	public Object get(Object key)
	{
		return theAdaptedMap.get(key);
	}
	
	public boolean containsKey(Object key)
	{
		return theAdaptedMap.containsKey(key);
	}
	
    public synchronized String getProperty(String key, String defaultValue) {
    	String value;

    	//if key found in the adapted map, take this value
    	if ( theAdaptedMap.containsKey(key) )
    	{
    		value = (String) theAdaptedMap.get(key);
    	}
    	else 
    	{
    		value = defaultValue;
    	}
        
	return value;
    }

    public synchronized String getProperty(String key) { 
 		return getProperty(key, null); 	
    }
    
    public Object put(Object key, Object value)
    {
    	return theAdaptedMap.put(key, value);
    }
    
    public Set keySet()
    {
    	return theAdaptedMap.keySet();
    }
		
    public Enumeration keys() {
    	return Collections.enumeration(theAdaptedMap.keySet());
    }
    
     public Enumeration elements() {
    	return Collections.enumeration(theAdaptedMap.values());
    }
     
     static class PropertyNameComparator implements Comparator {
 		//Order of roles must follow the order defined in the properties array

		public int compare(Object o1, Object o2)
		{
			int a1 = -1;
			int a2 = -1;
			// Non-String keys skip this block and compare as 0, so the map treats them as equal.
			if (o1 instanceof String && o2 instanceof String)
			{
				String str1 = (String)o1;
				String str2 = (String)o2;


				boolean isStr1MappedUniverse = str1.startsWith("mapped.universe.");
				boolean isStr2MappedUniverse = str2.startsWith("mapped.universe.");
				boolean isStr1PSRole = str1.startsWith("peoplesoft.role.");
				boolean isStr2PSRole = str2.startsWith("peoplesoft.role.");
				
				// Keys inside one prefix group are ordered by name, e.g. "peoplesoft.role.A"
				// before "peoplesoft.role.B".
				if (isStr1PSRole && isStr2PSRole)
					return str1.compareTo(str2);

				if (isStr1MappedUniverse && isStr2MappedUniverse)
					return str1.compareTo(str2);

				// Every role key comes before every mapped-universe key, matching their order in
				// PROPERTIES.
				if (isStr1MappedUniverse && isStr2PSRole)
					return 1;
				else if (isStr1PSRole && isStr2MappedUniverse)
					return -1;
				else if (isStr1PSRole || isStr2PSRole ||  isStr1MappedUniverse || isStr2MappedUniverse)
				{		
					String comparedStr;
					String rangeStr;
					int returnValue;
					if (isStr1PSRole)
					{
						comparedStr = str2;
						rangeStr = "peoplesoft.role.";
						returnValue = -1;
					}
					else if (isStr2PSRole)
					{
						comparedStr = str1;
						rangeStr = "peoplesoft.role.";
						returnValue = 1;
					}
					else if (isStr1MappedUniverse)
					{
						comparedStr = str2;
						rangeStr = "mapped.universe.";
						returnValue = -1;						
					}
					else
					{
						comparedStr = str1;
						rangeStr = "mapped.universe.";
						returnValue = 1;							
					}
					// A grouped key sorts after the other key if that key appears in PROPERTIES
					// before the group's prefix, or is not listed, as unlisted keys sort before
					// every listed key below. Otherwise the grouped key sorts first.
					for (int i=0 ; i <  PROPERTIES.length ; i++)
					{
						if (PROPERTIES[i].equals(comparedStr))
						{
							return 0 - returnValue;
						}
						else if (PROPERTIES[i].equals(rangeStr))
							return Arrays.asList(PROPERTIES).contains(comparedStr) ? returnValue : 0 - returnValue;
					}
				}
				// Stops as soon as both indexes are found; a key that is not listed keeps index
				// -1.
				for (int i=0 ; i <  PROPERTIES.length ; i++)
				{
					if (PROPERTIES[i].equals(o1))
					{
						a1 = i;
						if (a2 != -1)
							break;
					}
					if (PROPERTIES[i].equals(o2))
					{
						a2  = i;
						if (a1 != -1)
							break;
					}
				}
				// keys not listed in the properties array are ordered by name
				if (a1 == a2)
					return str1.compareTo(str2);
			}
			// Lower index comes first, e.g. "db.driver.type" at index 10 sorts before "classpath"
			// at index 20. A key that is not listed (-1) sorts before every listed key.
			return a1-a2;
		}
		
	}


}
