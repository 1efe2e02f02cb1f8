package com.torvevia.erps.psft.epm.securitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.peoplesoft.epm.pf.security.api.Metric;
import com.peoplesoft.epm.pf.security.api.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RestrictionRulesTest
{
	private BridgeFixture fixture;
	private IInfoStore store;

	@Before
	public void setUp() throws Exception
	{
		fixture = new BridgeFixture();
		store = fixture.store();
	}

	@After
	public void tearDown() throws Exception
	{
		fixture.close();
	}

	/** The BO user of that name, paired with the PeopleSoft user of the other name (or none). */
	private BOUser user(String boName, String psName) throws Exception
	{
		IInfoObjects holder = store.query("SELECT SI_ID FROM CI_SYSTEMOBJECTS WHERE SI_PROGID='CrystalEnterprise.User' AND SI_NAME='" + boName + "'");
		return new BOUser(holder, psName == null ? null : new User(fixture.psft(), psName));
	}

	private String rowsAfter(BOUser user) throws Exception
	{
		new RowRestrictor().setRowRestrictions(user, fixture.universe("Finance GL", store), store);
		return BridgeFixture.rows(fixture.overload(Universe.getOverloadName("Finance GL", user.getName()))).toString();
	}

	@Test
	public void rowRestrictionsFollowTheUsersDimensionValues() throws Exception
	{
		// ERIN's stored overload restricts DEPT by a list of IDs: the SJT clause replaces it.
		assertEquals("{DEPT=DEPT.DEPTID IN (SELECT DEPTID FROM SYSADM.PS_SJT_DEPT WHERE PF_SY_ROLE_NAME IN ('EPM_ANALYST'))}",
			rowsAfter(user("ERIN", "BOB")));
		// 2147483647 grants the whole table: the restriction goes.
		assertEquals("{}", rowsAfter(user("ERIN", "CAROL")));
		// A role that reaches no department denies the table; an unsecured dimension stays open.
		assertEquals("{DEPT=1=0}", rowsAfter(user("DAVE", "DAVE")));
		// No PeopleSoft user: every table of a PeopleSoft dimension is denied, secured or not.
		assertEquals("{ACCT=1=0, DEPT=1=0}", rowsAfter(user("FRANK", null)));
	}

	@Test
	public void aMeasureRestsOnAMetricWhenItsSelectNamesTheColumn() throws Exception
	{
		Universe universe = fixture.universe("Finance GL", store);
		Metric revenue = new Metric(fixture.psft(), "REVENUE");
		ArrayList tables = universe.getTables();
		String[] based = { "SUM(LEDGER.POSTED_TOTAL_AMT)", "sum( ledger . posted_total_amt )", "SUM(\"LEDGER\".\"POSTED_TOTAL_AMT\")",
			"LEDGER\\POSTED TOTAL AMT", "LEDGER.POSTED_TOTAL_AMT", "SUM(\n  LEDGER.POSTED_TOTAL_AMT\n)" };
		String[] notBased = { "SUM(LEDGER.POSTED_TOTAL_AMT_YTD)", "SUM(BUDG.POSTED_TOTAL_AMT)" };
		for (String select : based)
			assertTrue(select, universe.new UniverseMeasure(1, "C", "M", select).isBasedOn(revenue, tables));
		for (String select : notBased)
			assertFalse(select, universe.new UniverseMeasure(1, "C", "M", select).isBasedOn(revenue, tables));
		// A metric whose record has no PS_ table in the universe is not used by it.
		assertFalse(universe.new UniverseMeasure(1, "C", "M", "SUM(JOB.FTE)").isBasedOn(new Metric(fixture.psft(), "HEADCOUNT"), tables));
	}

	private static List<String> records(List metrics)
	{
		List<String> names = new ArrayList<String>();
		for (Object m : metrics)
			names.add(((Metric) m).getRecName() + "." + ((Metric) m).getColName());
		return names;
	}

	@Test
	public void inaccessibleMetricsAreTheSecuredOnesNoRoleOfTheUserGrants() throws Exception
	{
		MetricRestrictor.RoleMetricManager manager = new MetricRestrictor().new RoleMetricManager();
		assertEquals("[LEDGER_BUDG.BUDGET_AMT, JOB.FTE]", records(user("DAVE", "ALICE").getInaccessibleMetrics(manager, fixture.psft())).toString());
		assertEquals("[]", records(user("CAROL", "CAROL").getInaccessibleMetrics(manager, fixture.psft())).toString());
		assertEquals("[LEDGER_BUDG.BUDGET_AMT, JOB.FTE, LEDGER.POSTED_TOTAL_AMT]",
			records(user("ERIN", null).getInaccessibleMetrics(manager, fixture.psft())).toString());
	}
}
