/*
 * Restricts a user's access to a universe's measures according to PeopleSoft metric security, and
 * caches the metric data it reads. setObjectRestrictions fetches the user's universe overload and
 * asks the user for its inaccessible metrics through the shared RoleMetricManager. A measure is
 * denied when the user has no PeopleSoft user or when it is based on one of those metrics, and
 * granted otherwise. Each decision adds or removes an entry in the overload's restricted objects,
 * and the overload holder is committed to the info store once, after all measures are handled.
 */
package com.torvevia.erps.psft.epm.securitybridge;

import com.torvevia.erps.psft.epm.shared.ResourceManager;
import com.torvevia.sdk.plugin.desktop.overload.IObjectOverload;
import com.torvevia.sdk.plugin.desktop.overload.IObjectsOverload;
import com.torvevia.sdk.plugin.desktop.overload.IOverload;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.peoplesoft.epm.pf.security.api.JDBCConnection;
import com.peoplesoft.epm.pf.security.api.Metric;
import com.peoplesoft.epm.pf.security.api.MetricCollection;
import com.peoplesoft.epm.pf.security.api.Role;
import com.peoplesoft.epm.pf.security.api.biException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MetricRestrictor
{
  private static Logger logger = Logger.getLogger(EPMSecurityBridge.class);

  /**
   * One manager per restrictor, so its role and metric caches persist across every
   * setObjectRestrictions call made on this instance.
   */
  private RoleMetricManager m_RoleMetricManager = new RoleMetricManager();

  /**
   * Keeps the measure's restricted-object entry, matched by measure ID, in step with grant, since
   * an entry is what hides the measure.
   */
  private void setObjectRestriction(Universe.UniverseMeasure measure, IOverload overload, boolean grant)
  {
    IObjectsOverload objectsOverload = overload.getRestrictedObjects();
    IObjectOverload objectOverload = null;

    int idx;

    // On a match the loop breaks before incrementing, so idx keeps the entry's position for the
    // later remove; when nothing matches, objectOverload ends as null.
    for (idx = 0; idx < objectsOverload.size(); idx++)
    {
      objectOverload = (IObjectOverload) objectsOverload.get(idx);
      if (objectOverload.getObjectID() == measure.getMeasureID())
        break;
      objectOverload = null;
    }

    // Only two of the four found/grant cases change the overload: an absent, denied measure gets a
    // new entry, and a present, granted one loses the entry at idx.
    if (objectOverload != null || !grant)
    {
      if (objectOverload == null && !grant)
      {
        objectOverload = objectsOverload.add(measure.getMeasureID());
        objectOverload.setObjectName(measure.getMeasureName());
      }
      else if (objectOverload != null && grant)
        objectsOverload.remove(idx);
    }
  }

  private void setObjectRestrictionDenyAll(Universe.UniverseMeasure measure, IOverload overload)
  {
    setObjectRestriction(measure, overload, false);
  }

  private void setObjectRestrictionGrantAll(Universe.UniverseMeasure measure, IOverload overload)
  {
    setObjectRestriction(measure, overload, true);
  }

  /**
   * Lazily loads and caches PeopleSoft metrics: the full list once, and each role's accessible
   * metrics once per role name, for the life of the owning restrictor.
   */
  public class RoleMetricManager
  {
    /**
     * Maps a role name to its list of Metric objects; a role with no usable metrics caches an
     * empty list, so it is not queried again.
     */
    private HashMap m_RoleMetrics;
    private ArrayList m_PSMetrics;

    public RoleMetricManager()
    {
      m_RoleMetrics = new HashMap();
      m_PSMetrics = null;
    }

    /**
     * Once loaded, the same list is returned even when a different connection is passed.
     */
    public ArrayList getAllMetrics(JDBCConnection rdbms)
      throws biException
    {
      if (m_PSMetrics != null)
        return m_PSMetrics;

      // The collection is read before the cache is created, so a failed read caches nothing.
      MetricCollection metrics = new MetricCollection(rdbms);

      m_PSMetrics = new ArrayList();

      for (int i = 0; i < metrics.size(); i++)
        m_PSMetrics.add(metrics.get(i));

      return m_PSMetrics;
    }

    public ArrayList getRoleMetrics(String roleName, JDBCConnection rdbms)
      throws biException
    {
      ArrayList roleMetrics = (ArrayList) m_RoleMetrics.get(roleName);
      if (roleMetrics != null)
        return roleMetrics;

      roleMetrics = new ArrayList();
      // A null result from getAccessibleMetrics is treated as no metrics.
      ArrayList metricNames = new Role(rdbms, roleName).getAccessibleMetrics();
      if (metricNames == null)
        metricNames = new ArrayList();

      for (int i = 0; i < metricNames.size(); i++)
      {
        String metricName = (String) metricNames.get(i);
        Metric metric = null;
        // A name whose Metric cannot be built is logged and skipped, so one bad entry does not
        // fail the whole role.
        try
        {
          metric = new Metric(rdbms, metricName);
        }
        catch (biException e)
        {
          logger.debug("The metric " + metricName +
            " is either invalid, or not secured, and will be skipped.", e);
          continue;
        }

        roleMetrics.add(metric);
      }

      // Reached only when the lookup succeeds; if building the Role or reading its metrics throws,
      // nothing is cached and the next call retries.
      m_RoleMetrics.put(roleName, roleMetrics);
      return roleMetrics;
    }
  }

  /**
   * Every measure is checked against all inaccessible metrics, stopping at the first match; for
   * example, a measure based on the second of three is denied without testing the third.
   */
  public void setObjectRestrictions(BOUser boUser, Universe uni, IInfoStore iStore, JDBCConnection rdbms)
    throws biException, SDKException
  {
    Universe.UniverseOverload uniOverload = uni.getUniverseOverload(boUser.getName(), iStore);

    ArrayList measures = uni.getMeasures();
    ArrayList tables = uni.getTables();
    ArrayList inaccessibleMetrics = boUser.getInaccessibleMetrics(m_RoleMetricManager, rdbms);

    for (int i = 0; i < measures.size(); i++)
    {
      Universe.UniverseMeasure measure = (Universe.UniverseMeasure) measures.get(i);

      if (boUser.hasPSUser())
      {
        boolean denyAccess = false;
        for (int j = 0; j < inaccessibleMetrics.size(); j++)
        {
          if (measure.isBasedOn((Metric) inaccessibleMetrics.get(j), tables))
          {
            denyAccess = true;
            break;
          }
        }

        if (denyAccess)
        {
          logger.debug("The user " + boUser.getName() +
            " will be denied access to measure " + measure.getMeasureName() +
            " which is based on an inaccessible PeopleSoft metric.");

          setObjectRestrictionDenyAll(measure, uniOverload.getOverload());
        }
        else
        {
          logger.debug("The user " + boUser.getName() +
            " will be granted access to measure " + measure.getMeasureName() +
            " which is based on an accessible PeopleSoft metric.");

          setObjectRestrictionGrantAll(measure, uniOverload.getOverload());
        }
      }
      else
      {
        logger.debug("The user " + boUser.getName() + " does not exist in PeopleSoft, " +
          "and will be denied access to measure " + measure.getMeasureName() + ".");
        setObjectRestrictionDenyAll(measure, uniOverload.getOverload());
      }
    }

    Object[] objArr = {"IObjectOverload", uniOverload.getName()};
    String commitMsg = MessageFormat.format(ResourceManager.getString("info.commiting.restrictions"), objArr);
    logger.info(commitMsg);

    // All changes go out in this one commit of the overload's holder; if an earlier step throws,
    // the commit is not reached.
    iStore.commit(uniOverload.getHolder());
  }
}
