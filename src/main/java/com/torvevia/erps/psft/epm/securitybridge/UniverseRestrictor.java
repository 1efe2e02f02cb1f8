/*
 * Writes access settings for a universe and its overloads in the repository.
 * setUniverseRestrictions gives the universe default principals once for each group.
 * applyUniverseOverloads takes a user out of every existing overload and grants them their own
 * overload, marking each overload it touches as used. commitUniverseOverloads then commits only
 * the used overloads, so it must run after the apply calls for a universe.
 */
package com.torvevia.erps.psft.epm.securitybridge;

import com.torvevia.erps.psft.epm.shared.ResourceManager;
import com.torvevia.sdk.plugin.desktop.universe.IUniverse;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IExplicitPrincipal;
import com.crystaldecisions.sdk.occa.infostore.IExplicitPrincipals;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.IObjectPrincipal;
import com.crystaldecisions.sdk.occa.infostore.IObjectPrincipals;
import com.crystaldecisions.sdk.occa.infostore.IRole;
import com.crystaldecisions.sdk.occa.infostore.RightDescriptor;
import com.crystaldecisions.sdk.plugin.desktop.usergroup.IUserGroup;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class UniverseRestrictor
{
	private static Logger logger=Logger.getLogger(EPMSecurityBridge.class);

	public UniverseRestrictor()
	{
	}

	/**
	 * If the group already has a principal entry, nothing changes and nothing is committed.
	 * Otherwise the group gets VIEW_ON_DEMAND with limit 1555 set to 4, the principal with ID 1
	 * gets NO_ACCESS with that limit set to 0, and the universe holder is committed.
	 */
	public void setUniverseRestrictions(Universe unv, IUserGroup boGroup, IInfoStore boRep) throws SDKException
	{
		IUniverse boUnv=unv.getUniverse();
	
		IObjectPrincipals opc=boUnv.getSecurityInfo().getObjectPrincipals();
		
		IObjectPrincipal op=null;
		
		String[] msgArgs=null;
		String errMsg=null;
		
		if(opc.get(boGroup.getID())!=null)
		{
			logger.debug("The universe "+unv.getName()+" has been previously managed, "+
				"and will retain existing object rights and privileges for the Everyone group"+
				" and the group "+boGroup.getTitle()+".");
		}
		else
		{
			logger.debug("The universe "+unv.getName()+" will be updated with default object rights and privileges"+
				" for the Everyone group"+
				" and the group "+boGroup.getTitle()+".");
		
			op=opc.add(boGroup.getID());
	
			op.setRole(IRole.VIEW_ON_DEMAND);
			
			op.getLimits().add(1555).setValue(4);

			op=opc.get(1);
	
			op.setRole(IRole.NO_ACCESS);
			
			op.getLimits().add(1555).setValue(0);
	
			msgArgs=new String[]{"IUniverse", unv.getName()};
		
			errMsg=MessageFormat.format(ResourceManager.getString("info.commiting.restrictions"), msgArgs);
			
			logger.info(errMsg);
			
			boRep.commit(unv.getHolder());
		}
	}

	/**
	 * Removing the user from an overload marks that overload used, so commitUniverseOverloads
	 * writes the removal. The user's own overload is then fetched or created, and the user is
	 * added as an explicit principal if missing. Right 1, named "Overload", is then granted to the
	 * user.
	 */
	public void applyUniverseOverloads(BOUser boUser, Universe unv, IInfoStore boRep) throws SDKException
	{
		Iterator itr=unv.getOverloads().entrySet().iterator();
		
		Map.Entry oldEntry=null;
		Universe.UniverseOverload unvOld=null;
		
		IObjectPrincipals opcs=null;
		IObjectPrincipal op=null;
		
		while(itr.hasNext())
		{
			oldEntry=(Map.Entry)itr.next();
			
			unvOld=(Universe.UniverseOverload)oldEntry.getValue();
			
			opcs=unvOld.getOverload().getSecurityInfo().getObjectPrincipals();

			op=opcs.get(boUser.getBOUser().getID());

			if(op!=null)
			{
				unvOld.setIsUsed();

				opcs.remove(boUser.getBOUser().getID());
			}
		}
		
		IExplicitPrincipals eps=unv.getUniverseOverload(boUser.getName(), boRep).getOverload().getSecurityInfo2().getExplicitPrincipals();

		IExplicitPrincipal ep=eps.get(boUser.getBOUser().getID());

		if(ep==null)
		{
			ep=eps.add(boUser.getBOUser().getID());
		}

		ep.getRights().add(new RightDescriptor(1,"Overload",false)).setGranted(true);

	}
	
	/**
	 * Overloads that were never marked used are skipped, and nothing is written for them.
	 */
	public void commitUniverseOverloads(Universe unv, IInfoStore boRep) throws SDKException
	{

		String[] msgArgs=null;
		String errMsg=null;

		for(Iterator itr=unv.getOverloads().entrySet().iterator(); itr.hasNext();)
		{
			Map.Entry oldEntry=(Map.Entry)itr.next();
			
			Universe.UniverseOverload unvOld=(Universe.UniverseOverload)oldEntry.getValue();

			if(unvOld.getIsUsed())
			{
				msgArgs=new String[]{"IOverload", unvOld.getName()};
				
				errMsg=MessageFormat.format(ResourceManager.getString("info.commiting.restrictions"), msgArgs);

				logger.info(errMsg);

				boRep.commit(unvOld.getHolder());
			}
		}
	}
}
