/*
 * Holds one Crystal Enterprise session and reads name lists through it. logonToCMS opens the
 * session through the SDK session manager and stores it in a field. getUniverses and getRoles then
 * query that session's InfoStore service, and logoff ends it. Both query methods throw
 * IllegalStateException if no logon has happened yet. getAuthMethods needs no session: it returns
 * the authentication ids installed in the session manager as id/name pairs.
 */
package com.torvevia.erps.psft.epm.gui.helpers;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.framework.ISessionMgr;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BOEHelper {

    /**
     * The one live session, kept across calls; it is null until logonToCMS succeeds.
     */
    private IEnterpriseSession session = null;
    
    public BOEHelper() {
        super();
    }
    
    
    public void logonToCMS(String cmsName, String userName, String password,String authMethod) throws SDKException {
        if (cmsName == null || userName == null || password == null || authMethod == null) {
            throw new NullPointerException(); 
        }
        // Logs off any earlier session first, so a repeated logon replaces the session instead of
        // stacking a second one.
        if (session != null) {
            session.logoff();
            session = null;
        }
        session = CrystalEnterprise.getSessionMgr().logon(userName, password, cmsName, authMethod);
    }

    public List getUniverses() throws SDKException {
        if (session == null) {
            throw new IllegalStateException();
        }
        IInfoStore store = (IInfoStore) session.getService("InfoStore");
        // Each returned object adds its SI_NAME value. The list is presized to the result count
        // and keeps the order of the query result.
        IInfoObjects objs = store.query("select SI_NAME from CI_APPOBJECTS where SI_KIND='Universe'");
        List result = new ArrayList(objs.getResultSize());
        for (Iterator i = objs.iterator(); i.hasNext();) {
            IInfoObject obj = (IInfoObject) i.next();
            result.add(obj.properties().getProperty("SI_NAME").getValue());
        }
        return result;
    }


    public List getRoles() throws SDKException {
        if (session == null) {
            throw new IllegalStateException();
        }
        IInfoStore store = (IInfoStore) session.getService("InfoStore");
        // Follows the same pattern as getUniverses, but over system objects whose parent id is 20,
        // sorted by name in the query itself.
        IInfoObjects objs = store.query("select SI_NAME from CI_SYSTEMOBJECTS where SI_PARENTID=20 ORDER BY SI_NAME");
        List result = new ArrayList(objs.getResultSize());
        for (Iterator i = objs.iterator(); i.hasNext();) {
            IInfoObject obj = (IInfoObject) i.next();
            result.add(obj.properties().getProperty("SI_NAME").getValue());
        }
        return result;
    }
    
    public String[][] getAuthMethods() throws SDKException {
        ISessionMgr mgr = CrystalEnterprise.getSessionMgr();
        String[] methods = mgr.getInstalledAuthIDs();
        // Row i holds the installed id in column 0 and its display name in column 1, the layout
        // that BOEConnectionPage.populate reads.
        String[][] pairs = new String[methods.length][2];
        for (int i=0; i < methods.length; i++) {
            pairs[i][0] = methods[i];
            pairs[i][1] = mgr.nameFromProgID(methods[i]);
        }
        return pairs;
    }

    /**
     * Does nothing when no logon has happened.
     */
    public void logoff() {
        if (session != null) {
            session.logoff();
        }
    }
}
