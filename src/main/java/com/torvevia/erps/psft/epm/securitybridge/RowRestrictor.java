/*
 * Sets per-table row restrictions in a user's universe overload from PeopleSoft dimension
 * security, then commits them. setRowRestrictions visits each universe table by alias and leaves
 * tables with no PeopleSoft dimension unchanged. The rest are denied all rows when the user has no
 * PeopleSoft user or no accessible keys, and granted all rows when the dimension is unsecured or
 * the keys hold the full-access marker. Any other table gets a WHERE clause limiting its dimension
 * key to values in the dimension's security join table for the user's roles. setRowRestriction
 * turns each outcome into adding, replacing or removing the alias's entry.
 */
package com.torvevia.erps.psft.epm.securitybridge;

import com.torvevia.erps.psft.epm.shared.ResourceManager;
import com.torvevia.sdk.plugin.desktop.overload.IOverload;
import com.torvevia.sdk.plugin.desktop.overload.IRowOverload;
import com.torvevia.sdk.plugin.desktop.overload.IRowsOverload;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.peoplesoft.epm.pf.security.api.Dimension;
import com.peoplesoft.epm.pf.security.api.biException;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RowRestrictor
{
  private static Logger logger = Logger.getLogger(EPMSecurityBridge.class);

  /**
   * An empty whereClause means no restriction; whereClause must not be null, since equals is
   * called on it.
   */
  private void setRowRestriction(String tableAlias, IOverload overload, String whereClause)
    throws SDKException
  {
    IRowsOverload rowsOverload = overload.getRestrictedRows();
    IRowOverload rowOverload = null;

    int idx;
    // The break comes before the increment, so idx keeps the matched entry's position for the
    // remove below.
    for (idx = 0; idx < rowsOverload.size(); idx++)
    {
      rowOverload = (IRowOverload) rowsOverload.get(idx);
      // Row restrictions are keyed by the table alias
      if (rowOverload.getRestrictedTableName().equals(tableAlias))
        break;

      rowOverload = null;
    }

    // Nothing is done only when no entry exists and the clause is empty, since the table is then
    // already unrestricted.
    if (rowOverload != null || !whereClause.equals(""))
    {
      if (rowOverload == null && !whereClause.equals(""))
        rowsOverload.add(tableAlias, whereClause);
      else if (rowOverload != null && whereClause.equals(""))
        rowsOverload.remove(idx);
      else if ((rowOverload != null && !whereClause.equals("")))
      {
        // The clause is written only when it differs from the stored one.
        if (!rowOverload.getWhereClause().equals(whereClause))
          rowOverload.setWhereClause(whereClause);
      }
    }
  }

  private void setRowRestrictionDenyAll(String tableAlias, IOverload overload)
    throws SDKException
  {
    // The predicate 1=0 is false for every row, so the table yields nothing.
    setRowRestriction(tableAlias, overload, "1=0");
  }

  private void setRowRestrictionGrantAll(String tableAlias, IOverload overload)
    throws SDKException
  {
    // The empty clause makes setRowRestriction remove any existing entry for the alias.
    setRowRestriction(tableAlias, overload, "");
  }

  /**
   * Example: alias F, key DEPT_SID, qualifier SEC., table DEPT_SJT and roles 'A','B' give
   * F.DEPT_SID IN (SELECT DEPT_SID FROM SEC.DEPT_SJT WHERE PF_SY_ROLE_NAME IN ('A','B')); the
   * qualifier is joined to the table name with no separator of its own.
   */
  private void setRowRestrictionBySJT(String tableAlias, IOverload overload, String roleNames, Universe.UniverseTable dimTable)
    throws SDKException
  {
    Dimension dim = dimTable.getPSDimension();
    String dimQualifier = dimTable.getQualifier();
    String dimKeyName = dim.getDimKeyName();
    String dimJCTName = dim.getSJTTableName();

    String whereClause = tableAlias + "." + dimKeyName + " IN (SELECT " + dimKeyName +
      " FROM " + dimQualifier + dimJCTName + " WHERE PF_SY_ROLE_NAME IN (" + roleNames + "))";

    setRowRestriction(tableAlias, overload, whereClause);
  }

  /**
   * Builds the quoted, comma-separated role list for the IN clause, doubling single quotes inside
   * names; for example, roles ADMIN and O'NEIL give 'ADMIN','O''NEIL'.
   */
  private String formRoleSQL(BOUser boUser)
    throws biException
  {
      ArrayList roleNames = boUser.getPSRoleNames();
      String roleSQL = "";

      for (int i = 0; i < roleNames.size(); i ++)
      {
        if (i > 0)
          roleSQL += ",";

        String roleName = (String) roleNames.get(i);
        roleName = roleName.replaceAll("'", "''");
        roleSQL += "'" + roleName + "'";
      }

      return roleSQL;
  }

  public void setRowRestrictions(BOUser boUser, Universe uni, IInfoStore iStore)
    throws biException, SDKException
  {
    Universe.UniverseOverload uniOverload = uni.getUniverseOverload(boUser.getName(), iStore);

    // Built on the first table that needs an SJT clause and reused for every later one in this
    // call.
    String roleNames = null;
    ArrayList uniTables = uni.getTables();
    for (int i = 0; i < uniTables.size(); i++)
    {
      Universe.UniverseTable uniTable = (Universe.UniverseTable) uniTables.get(i);
      // Restrictions are set on the table alias
      String tableName = uniTable.getAliasName();

      // This check comes before the PeopleSoft-user test, so a table with no dimension keeps
      // whatever restriction it already has even for a user unknown to PeopleSoft.
      if (!uniTable.hasPSDimension())
      {
        logger.debug("The user " + boUser.getName() + "'s access to table " + uniTable.getAliasName() + "(" + uniTable.getTableName() + ")" +
            " will not be changed, as the table is not associated with any PeopleSoft dimension.");
        continue;
      }

      if (!boUser.hasPSUser())
      {
        logger.debug("The user " + boUser.getName() + " does not exist in PeopleSoft, " +
          "and will be denied access to table " + uniTable.getAliasName() + "(" + uniTable.getTableName() + ")" + ".");
        this.setRowRestrictionDenyAll(tableName, uniOverload.getOverload());
        continue ;
      }

      if (!uniTable.getPSDimSecured())
      {
        logger.debug("The user " + boUser.getName() + " will be given full access to table " + uniTable.getAliasName() + "(" + uniTable.getTableName() + ") " +
            "as the associated PeopleSoft dimension is not secured.");
        this.setRowRestrictionGrantAll(tableName, uniOverload.getOverload());
        continue ;
      }

      ArrayList keyValues = boUser.getAccessibleRows(uniTable.getPSDimension().getDimName());
      if (keyValues.isEmpty())
      {
        logger.debug("The user " + boUser.getName() + " will be denied access to table " + uniTable.getAliasName() + "(" + uniTable.getTableName() + ") " +
            "as per the security settings in PeopleSoft.");
        this.setRowRestrictionDenyAll(tableName, uniOverload.getOverload());
      }
      else if (keyValues.contains(String.valueOf(Integer.MAX_VALUE)))
      {
        logger.debug("The user " + boUser.getName() + " will be given full access to table " + uniTable.getAliasName() + "(" + uniTable.getTableName() + ") " +
            "as per the security settings in PeopleSoft.");
        this.setRowRestrictionGrantAll(tableName, uniOverload.getOverload());
      }
      else
      {
        logger.debug("The user " + boUser.getName() + " will be given partial access by SJT to table " + uniTable.getAliasName() + "(" + uniTable.getTableName() + ") " +
            "as per the security settings in PeopleSoft.");
        if (roleNames == null)
          roleNames = this.formRoleSQL(boUser);

        this.setRowRestrictionBySJT(tableName, uniOverload.getOverload(), roleNames, uniTable);
      }
    }

    Object[] objArr = {"IRowOverload", uniOverload.getName()};
    String commitMsg = MessageFormat.format(ResourceManager.getString("info.commiting.restrictions"), objArr);
    logger.info(commitMsg);

    // One commit writes every row change for this user, using the holder of the overload fetched
    // at the start.
    iStore.commit(uniOverload.getHolder());
  }
}
