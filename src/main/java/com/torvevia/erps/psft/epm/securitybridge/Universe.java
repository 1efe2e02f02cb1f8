/*
 * Loads one universe from the repository by its name, downloads its universe file to a temporary
 * file, and reads that file's tables and measure objects through native methods. Each table is
 * linked to a PeopleSoft dimension whose table name matches, and the overloads that already hang
 * under the universe are collected into a map keyed by title. The constructor fills every field in
 * a fixed order: the file path needs the universe object, and the table step logs through
 * getName(), which reads that object. getUniverseOverload later reuses or creates one overload per
 * user and marks it used, so a later commit knows which overloads to write.
 */
package com.torvevia.erps.psft.epm.securitybridge;

import com.torvevia.erps.psft.epm.shared.ResourceManager;
import com.torvevia.sdk.plugin.desktop.overload.IOverload;
import com.torvevia.sdk.plugin.desktop.universe.IUniverse;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IFiles;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.IRemoteFile;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;
import com.peoplesoft.epm.pf.security.api.Dimension;
import com.peoplesoft.epm.pf.security.api.DimensionCollection;
import com.peoplesoft.epm.pf.security.api.Metric;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class Universe
{
	/**
	 * The category is EPMSecurityBridge, not Universe, so these messages appear under the bridge's
	 * logger settings.
	 */
	private static Logger logger = Logger.getLogger(EPMSecurityBridge.class);

	private IInfoObjects m_UnvHolder;
	private IUniverse m_UnvObj;
	private String m_UnvFile;
	/**
	 * Holds UniverseTable items, in the order the native reader returned them.
	 */
	private ArrayList m_UnvTables;
	/**
	 * Holds UniverseMeasure items, in the order the native reader returned them.
	 */
	private ArrayList m_UnvMeasures;
	/**
	 * Maps overload title to UniverseOverload. getUniverseOverload adds to it, so it can grow
	 * after construction.
	 */
	private HashMap m_UnvOverloads;
	

	//Native methods provided by the crpsepmuniversereader library
	private native void readTables(String universeFile, List tableNames, List aliasNames) throws RepositoryException;
	
	/**
	 * Fills four lists in parallel, so index i in each list describes the same object. The ids
	 * arrive as strings and are parsed with Integer.parseInt later.
	 */
	private native void getMeasureObjectIDS(String universeFile, List ids, List classes, List names, List selectStrings) throws RepositoryException;
	
		
	public IInfoObjects getHolder()
	{
		return m_UnvHolder;
	}
	public IUniverse getUniverse()
	{
		return m_UnvObj;
	}

	public String getName()
	{
		return m_UnvObj.getTitle();
	}
	public int getID()
	{
		return m_UnvObj.getID();
	}
	public ArrayList getTables()
	{
		return m_UnvTables;
	}
	public ArrayList getMeasures()
	{
		return m_UnvMeasures;
	}
	public HashMap getOverloads()
	{
		return m_UnvOverloads;
	}

	
	public Universe(String unvName, DimensionCollection dimCollections, IInfoStore boRep)
					throws EPMSecurityBridgeException, SDKException, IOException
	{
		
		m_UnvHolder=initUniverseObj(unvName, boRep);

		// initUniverseObj returns only a collection of exactly one object, so index 0 is the
		// universe.
		m_UnvObj=(IUniverse)m_UnvHolder.get(0);
						
		m_UnvFile=initUniverseFile(m_UnvObj, boRep);
		
		m_UnvTables = initUniverseTables(m_UnvFile, dimCollections, boRep);
		
		m_UnvMeasures = initUniverseMeasures(m_UnvFile, boRep);
		
		m_UnvOverloads = initUniverseOverloads(m_UnvObj, boRep);

	}


	/**
	 * Single quotes in the name are doubled for the query text, so a name like A'B is sent as
	 * 'A''B'. One match is returned as is. No match throws the not-found message with the name.
	 * More than one match throws the repository fatal message.
	 */
	private IInfoObjects initUniverseObj(String unvName, IInfoStore boRep) throws EPMSecurityBridgeException, SDKException
	{
		
		IInfoObjects unvObjs = boRep.query(  "SELECT SI_ID,SI_NAME,SI_PATH,SI_FILES"
											+" FROM CI_APPOBJECTS"
											+" WHERE SI_PROGID='CrystalEnterprise.Universe' AND SI_NAME='"
											+unvName.replaceAll("'","''")
											+"'"
										   );
		
		if(unvObjs.size()==1)
		{
			return unvObjs;
		}
		else if(unvObjs.size()==0)
		{
			String[] msgArgs={unvName};
			String errMsg=MessageFormat.format(ResourceManager.getString("err.universe.not.found"), msgArgs);

			throw new EPMSecurityBridgeException(errMsg);
		}
		else
		{
			logger.debug("Unexpected error. Unable to retrieve the unique universe named "+unvName+".");
			
			throw new EPMSecurityBridgeException(ResourceManager.getString("fatal.BORepository"));
		}
	}
	
	/**
	 * Uses the first attached file that ends in .unw or .unv, checking .unw before .unv for each
	 * file. The file is downloaded to a new temporary file that is deleted when the JVM exits, and
	 * its canonical path is returned. With no such file, it throws the same not-found message as a
	 * missing universe.
	 */
	private String initUniverseFile(IUniverse unvObj, IInfoStore boRep)
			throws EPMSecurityBridgeException, SDKException, IOException
	{
		IFiles unvFiles=unvObj.getFiles();
		for(int i=0; i<unvFiles.size(); i++)
		{
			IRemoteFile unvFile=(IRemoteFile)unvFiles.get(i);
			if(unvFile.getName().endsWith(".unw"))
			{
				File tmpUnvFile=File.createTempFile("epmbdg", ".unw");
				
				String unvFilePath=tmpUnvFile.getCanonicalPath();

				tmpUnvFile.deleteOnExit();
				
				unvFile.download(unvFilePath);

				unvFile.commit();
				
				return unvFilePath;
			}
			if(unvFile.getName().endsWith(".unv"))
			{
				File tmpUnvFile=File.createTempFile("epmbdg", ".unv");
				
				String unvFilePath=tmpUnvFile.getCanonicalPath();

				tmpUnvFile.deleteOnExit();
				
				unvFile.download(unvFilePath);

				unvFile.commit();
				
				return unvFilePath;
			}
		}
		
		logger.debug("Unable to retrieve the file of the universe "+ unvObj.getTitle() + " from the file repository..");

		String[] msgArgs={unvObj.getTitle()};
		String errMsg=MessageFormat.format(ResourceManager.getString("err.universe.not.found"), msgArgs);

		throw new EPMSecurityBridgeException(errMsg);
	}
	
	/**
	 * Splits each qualified name at its last dot and keeps the dot in the qualifier. For example,
	 * "DB.OWNER.PS_JOB" becomes qualifier "DB.OWNER." and name "PS_JOB". A name with no dot gets
	 * an empty qualifier.
	 */
	private ArrayList initUniverseTables(String unvFile, DimensionCollection dimCollections, IInfoStore boRep)
				throws EPMSecurityBridgeException
	{
		ArrayList unvTbls=new ArrayList();

		// The native methods declared above need this library loaded before readTables is called.
		System.loadLibrary("crpsepmuniversereader");

		ArrayList tblQualifiedNames=new ArrayList();
		ArrayList tblAliasNames=new ArrayList();
		
		try
		{
			readTables(unvFile, tblQualifiedNames, tblAliasNames);
		}
		catch(RepositoryException rEx)
		{
			// The message reads m_UnvObj through getName(), which the constructor set before this
			// call.
			logger.debug("Failed to read tables for universe "+this.getName()+" from the universe file "+unvFile+".", rEx);

			throw new EPMSecurityBridgeException(ResourceManager.getString("fatal.BORepository"));
		}
		
		for(int i=0; i<tblQualifiedNames.size(); i++)
		{
			String tblQualifier = "";
			String tblName = (String)tblQualifiedNames.get(i);
			String aliasName = (String)tblAliasNames.get(i);
		
			int pos_tmp = tblName.lastIndexOf('.');

			if(pos_tmp!=-1)
			{
				tblQualifier = tblName.substring(0, pos_tmp + 1);
				tblName = tblName.substring(pos_tmp + 1);
			}
		
			unvTbls.add(new UniverseTable(tblQualifier, tblName, aliasName));
		}
	
		// Each table takes the first dimension whose table name matches, ignoring case. A table
		// with no match keeps a null dimension and its default secured flag of true.
		for(int j=0; j<unvTbls.size(); j++)
		{
			UniverseTable unvTbl=(UniverseTable)unvTbls.get(j);
		
			for(int k=0; k<dimCollections.size(); k++)
			{
				Dimension dim=(Dimension)dimCollections.get(k);
			
				if(unvTbl.getTableName().equalsIgnoreCase(dim.getDimTableName()))
				{
					unvTbl.m_PSDimension=dim;
					unvTbl.m_PSDimSecured=dim.isSecured();
					
					break;
				}
			}
		}
		
		return unvTbls;
	}
	
	/**
	 * The loop runs over the size of the class list and assumes the other three lists have the
	 * same length. An id that is not numeric throws NumberFormatException out of the constructor.
	 */
	private ArrayList initUniverseMeasures(String unvFile, IInfoStore boRep)
			throws EPMSecurityBridgeException
	{
		ArrayList unvMeas=new ArrayList();

		System.loadLibrary("crpsepmuniversereader");

		ArrayList objIds=new ArrayList();
		ArrayList objClasses=new ArrayList();
		ArrayList objNames=new ArrayList();
		ArrayList objSelectStrings=new ArrayList();
		
		try
		{
			getMeasureObjectIDS(unvFile, objIds, objClasses, objNames, objSelectStrings);
		}
		catch(RepositoryException rEx)
		{
			logger.debug("Failed to read measures from the universe file "+unvFile+".", rEx);

			throw new EPMSecurityBridgeException(ResourceManager.getString("fatal.BORepository"));
		}
		
		for(int i=0; i<objClasses.size(); i++)
		{
			int objID = Integer.parseInt((String)objIds.get(i));
			String objClass = (String)objClasses.get(i);
			String objName =(String)objNames.get(i);			
			String objSelectString =(String)objSelectStrings.get(i);
		
			unvMeas.add(new UniverseMeasure(objID, objClass, objName, objSelectString));
		}

		return unvMeas;
	}

	/**
	 * Works in two steps. The first query lists only the overload IDs under this universe. Each
	 * overload is then fetched again, with its rows and objects, into a collection of its own, so
	 * each can be committed on its own. Titles are map keys, so a later overload with the same
	 * title replaces an earlier one.
	 */
	private HashMap initUniverseOverloads(IUniverse unvObj, IInfoStore boRep) throws SDKException
	{
		HashMap unvOlds=new HashMap();
		
		IInfoObjects olds=boRep.query(  "SELECT SI_ID"
									   +" FROM CI_APPOBJECTS"
									   +" WHERE SI_PROGID='CrystalEnterprise.Overload' AND SI_PARENTID="
									   +unvObj.getID()
									  );
		
		String oldObjsQueryClause=  "SELECT SI_ID,SI_NAME,SI_ROWS,SI_OBJECTS"
		                           +" FROM CI_APPOBJECTS"
		                           +" WHERE SI_PROGID='CrystalEnterprise.Overload' AND SI_PARENTID="
	                               +unvObj.getID()
	                               +" AND SI_ID=";
		
		for(int i=0; i<olds.size(); i++)
		{
			IOverload overload=(IOverload)olds.get(i);
			
			IInfoObjects oldObjs=boRep.query(oldObjsQueryClause+overload.getID());
			
			UniverseOverload unvOld=new UniverseOverload(oldObjs);
			
			unvOlds.put(unvOld.getName(), unvOld);
			
		}

		return unvOlds;
	}
	
	/**
	 * Looks the user's overload up by the name from getOverloadName. If it is absent, a new
	 * overload is built in a fresh collection, with its title, parent and universe set to this
	 * universe. It is put in the map so later calls reuse it, but it is not committed here. Either
	 * way it is marked used, so commitUniverseOverloads will commit it.
	 */
	public UniverseOverload getUniverseOverload(String boUserName, IInfoStore boRep) throws SDKException
	{
		UniverseOverload unvOld=null;
		
		String unvOldName=getOverloadName(getName(), boUserName);
		
		if((unvOld=(UniverseOverload)m_UnvOverloads.get(unvOldName))!=null)
		{
			logger.debug("Reuse the overload "+unvOld.getName()+" of the universe "+getName()+".");
						
		}
		else
		{
			logger.debug("The overload for user "+boUserName+" does not exist and will be created as "+unvOldName+".");

			IPluginInfo oldPlgInfo=boRep.getPluginMgr().getPluginInfo("CrystalEnterprise.Overload");
			
			IInfoObjects oldObjs=boRep.newInfoObjectCollection();
			
			IOverload overload=(IOverload)oldObjs.add(oldPlgInfo);
			
			overload.setTitle(unvOldName);
		
			overload.setParentID(getID());

			overload.setUniverse(getID());
			
			unvOld=new UniverseOverload(oldObjs);

			m_UnvOverloads.put(unvOld.getName(), unvOld);
		}
		
		unvOld.setIsUsed();
		
		return unvOld;
	}

	/**
	 * For example, universe "Sales" and user "user1" give "SecurityBridge_Sales_user1".
	 * getUniverseOverload looks overloads up by this name.
	 */
	public static String getOverloadName(String unvName, String boUserName)
	{
		return "SecurityBridge_"+unvName+"_"+boUserName;
	}
	
	/**
	 * Returns the titles of every universe the query can see, and an empty list if there are none.
	 */
	public static ArrayList retrieveAllUniverseNames(IInfoStore boRep) throws SDKException
	{
		ArrayList boUnvNames=new ArrayList();

		IInfoObjects unvObjs = boRep.query("SELECT SI_NAME FROM CI_APPOBJECTS WHERE SI_PROGID='CrystalEnterprise.Universe'");

		for(int i=0; i<unvObjs.size(); i++)
		{
			boUnvNames.add(((IUniverse)unvObjs.get(i)).getTitle());
		}
		
		return boUnvNames;
	}
	
	/**
	 * Links one universe table to its PeopleSoft dimension. initUniverseTables writes the two
	 * dimension fields directly after the constructor runs.
	 */
	public class UniverseTable
	{
		private String m_Qualifier;
		private String m_TableName;
		private String m_AliasName;
		private Dimension m_PSDimension;
		private boolean m_PSDimSecured;
		
		public UniverseTable(String qualifier, String tblName, String aliasName)
		{
			m_Qualifier = qualifier;
			m_TableName = tblName;
			m_AliasName = aliasName;
			
			m_PSDimension = null;
			// Defaults to secured, so a table with no matching dimension reads as secured.
			m_PSDimSecured = true;
		}
		
		public String getQualifier()
		{
			return m_Qualifier;
		}
		public String getTableName()
		{
			return m_TableName;
		}
		public String getAliasName()
		{
			return m_AliasName;
		}
		public Dimension getPSDimension()
		{
			return m_PSDimension;
		}
		public boolean hasPSDimension()
		{
			return m_PSDimension!=null;
		}
		public boolean getPSDimSecured()
		{
			return m_PSDimSecured;
		}
	}

	public class UniverseMeasure
	{
		
		private int m_MeasureID;		
		private String m_ClassName;
		private String m_ObjectName;
		private String m_SelectClause;

		public UniverseMeasure(int objID, String objClass, String objName, String objSelectString)
		{
			m_MeasureID = objID;
			m_ClassName = objClass;
			m_ObjectName = objName;
			m_SelectClause = objSelectString;
		}
		
		public int getMeasureID()
		{
			return m_MeasureID;
		}

		public String getClassName()
		{
			return m_ClassName;
		}
		
		public String getObjectName()
		{
			return m_ObjectName;
		}

		/**
		 * Joins class and object with a backslash, so "Finance" and "Revenue" give
		 * "Finance\Revenue".
		 */
		public String getMeasureName()
		{
			return m_ClassName+"\\"+m_ObjectName;
		}
		
		public String getSelectClause()
		{
			return m_SelectClause;
		}
		
		/**
		 * Compares in upper case under Locale.ENGLISH. Patterns are built only from universe
		 * tables whose name equals "PS_" plus the metric's record name, and each such table's
		 * alias is used in the pattern. An empty record or column name returns false. If no table
		 * matches, there are no patterns and the result is false.
		 */
		public boolean isBasedOn(Metric dimMetric,ArrayList U_Tables)
		{			
			String objSelectString=m_SelectClause.toUpperCase(Locale.ENGLISH);
			String factRecName=dimMetric.getRecName().toUpperCase(Locale.ENGLISH);
			String factColName=dimMetric.getColName().toUpperCase(Locale.ENGLISH);
			
			if(factRecName.length()>0 && factColName.length()>0)
			{

				boolean isBasedOn=false;
				String PS_FactTabName="PS_"+factRecName;
				ArrayList tblFactColPatterns=new ArrayList();	
				for (int n=0;n<U_Tables.size();n++){
					UniverseTable unvTbl = (UniverseTable)U_Tables.get(n);
					String unvTblName = unvTbl.getTableName().toUpperCase(Locale.ENGLISH);
					String unvTblAlias = unvTbl.getAliasName().toUpperCase(Locale.ENGLISH);
					if(PS_FactTabName.equals(unvTblName)){
						// The pattern is the alias, optional quotes, backticks or spaces, a dot or
						// backslash, and the column, followed by a non-identifier character. Alias
						// PS_JOB and column EMPLID match "SUM(PS_JOB.EMPLID)". The alias and
						// column go into the regex unescaped. (?s) lets .* cross the line breaks
						// of a select string written over several lines.
						tblFactColPatterns.add("(?s).*"
		                        +unvTblAlias
		                        +"[\"'`\\s]*[\\\\\\.][\"'`\\s]*"
								+factColName
		                        +"[^A-Z0-9_]"
		                        +".*"
		                       );
						// The same pattern with underscores changed to spaces in both alias and
						// column. For example, alias PS_JOB becomes "PS JOB" and column EMPLID
						// stays unchanged.
						tblFactColPatterns.add("(?s).*"
				                        +unvTblAlias.replaceAll("_"," ")
		                        		+"[\"'`\\s]*[\\\\\\.][\"'`\\s]*"
										+factColName.replaceAll("_"," ")
				                        +"[^A-Z0-9_]"
				                        +".*"
				                       );
					}
				}			
				
				for(int i=0; i<tblFactColPatterns.size(); i++)
				{
					try
					{
						// The appended ";" gives a column at the very end a following
						// non-identifier character, so "PS_JOB.EMPLID" becomes "PS_JOB.EMPLID;"
						// and matches.
						isBasedOn=(objSelectString+";").matches((String)tblFactColPatterns.get(i));
					}
					catch(PatternSyntaxException pseEx)
					{
						logger.debug("Invalid expression. Unable to determine if "+PS_FactTabName+"."+factColName+" is used in "+objSelectString+". Assume true for security reason.");
						
						// A pattern that cannot compile counts as a match, and the loop then stops
						// at the check below.
						isBasedOn=true;
					}
					
					if(isBasedOn)
					{
						break;
					}
				}
				
				if(isBasedOn)
				{
					logger.debug("Determined that "+PS_FactTabName+"."+factColName+" is used in "+objSelectString+".");
				}
				else
				{
					logger.debug("Determined that "+PS_FactTabName+"."+factColName+" is not used in "+objSelectString+".");
				}
				
				return isBasedOn;
			}
			
			logger.debug("Invalid fact field. Unable to determine if "+factRecName+"."+factColName+" is used in "+objSelectString+". Assume false.");

			return false;
		}
	}

	/**
	 * Wraps an overload together with the collection that holds it, since commits go through that
	 * collection. The used flag starts false, and commitUniverseOverloads writes only overloads
	 * whose flag is set.
	 */
	public class UniverseOverload
	{
		private IInfoObjects m_OverloadHolder;
		private IOverload m_OverloadObj;
		private boolean m_OverloadIsUsed;
		
		public UniverseOverload(IInfoObjects _OverloadHolder)
		{
			m_OverloadHolder=_OverloadHolder;
			
			// The holder is expected to contain the overload at index 0, as both callers in
			// Universe build it.
			m_OverloadObj=(IOverload)(m_OverloadHolder.get(0));
			
			m_OverloadIsUsed=false;
		}
		
		public IInfoObjects getHolder()
		{
			return m_OverloadHolder;
		}
		
		public IOverload getOverload()
		{
			return m_OverloadObj;
		}
		
		public String getName()
		{
			return m_OverloadObj.getTitle();
		}
		public int getID()
		{
			return m_OverloadObj.getID();
		}
		public boolean getIsUsed()
		{
			return m_OverloadIsUsed;
		}
		
		public void setIsUsed()
		{
			m_OverloadIsUsed=true;
		}
	}

}
