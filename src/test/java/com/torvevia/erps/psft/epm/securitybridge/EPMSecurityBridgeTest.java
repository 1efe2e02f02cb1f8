/*
 * End-to-end tests of the security bridge: each test runs Launcher.main or EPMSecurityBridge.main
 * against a fresh BridgeFixture, built in setUp and closed in tearDown, then reads the CMS
 * repository and the log to check the results. The checks cover users, group membership, alias
 * state, row and object overloads and principals. The helpers look users up by name, compare
 * repository snapshots taken before and after a run, and capture what a run prints to standard
 * output or error.
 */
package com.torvevia.erps.psft.epm.securitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserAlias;
import com.crystaldecisions.sdk.plugin.desktop.usergroup.IUserGroup;
import com.torvevia.erps.psft.epm.Launcher;
import com.torvevia.erps.psft.epm.TestSupport;
import com.torvevia.erps.psft.epm.shared.ResourceManager;
import com.torvevia.sdk.plugin.desktop.overload.IOverload;
import com.torvevia.sdk.plugin.desktop.universe.IUniverse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EPMSecurityBridgeTest
{
	/**
	 * Expected text after "TABLE.DEPTID" in a row restriction: a subquery over the SJT department
	 * table for the EPM_ANALYST role.
	 */
	private static final String SJT_ANALYST = " IN (SELECT DEPTID FROM SYSADM.PS_SJT_DEPT WHERE PF_SY_ROLE_NAME IN ('EPM_ANALYST'))";

	private BridgeFixture fixture;

	@Before
	public void setUp() throws Exception
	{
		fixture = new BridgeFixture();
	}

	@After
	public void tearDown() throws Exception
	{
		fixture.close();
	}

	private IUser user(String name) throws Exception
	{
		IInfoObjects found = fixture.query("SI_PROGID='CrystalEnterprise.User' AND SI_NAME='" + name + "'");
		// Null unless exactly one user matches, so a missing or duplicated name fails the test
		// when a later call dereferences the result.
		return found.size() == 1 ? (IUser) found.get(0) : null;
	}

	private boolean enabled(IUser user)
	{
		// A user counts as enabled only if none of its aliases is disabled, so a user with no
		// aliases counts as enabled.
		for (Iterator i = user.getAliases().iterator(); i.hasNext();)
			if (((IUserAlias) i.next()).isDisabled())
				return false;
		return true;
	}

	@Test
	public void aRunImportsTheRoleUsersAndWritesTheirOverloads() throws Exception
	{
		String config = fixture.config().getPath();
		Launcher.main(new String[] { config });

		IUserGroup group = (IUserGroup) fixture.query("SI_NAME='EPM Users'").get(0);
		IUser alice = user("ALICE"), bob = user("BOB"), carol = user("CAROL"), dave = user("DAVE");
		// TreeSets make the comparison independent of order; both sides hold only Integer IDs, and
		// TreeSet needs mutually comparable elements. IDs 52 and 53 must still be members after
		// the run.
		assertEquals(new TreeSet<Object>(Arrays.asList(alice.getID(), bob.getID(), carol.getID(), 52, 53)), new TreeSet<Object>(group.getUsers()));
		// DAVE already exists and must stay out of the group; the log check further down expects
		// the error.user.exists message naming DAVE and the group.
		assertFalse(group.getUsers().contains(dave.getID()));
		// The connection property is stored as text, so 0 is compared as "0".
		assertEquals("0", alice.properties().getProperty("connection").getValue());
		assertTrue(enabled(alice) && enabled(carol) && enabled(user("ERIN")) && !enabled(user("FRANK")));

		IOverload aliceFinance = fixture.overload("SecurityBridge_Finance GL_ALICE");
		// rows maps each restricted table to its where clause; here only DEPT is restricted, to
		// the SJT subquery.
		assertEquals(Collections.singletonMap("DEPT", "DEPT.DEPTID" + SJT_ANALYST), BridgeFixture.rows(aliceFinance));
		assertEquals(Collections.singleton(202), BridgeFixture.objects(aliceFinance));
		assertNotNull(aliceFinance.getSecurityInfo().getObjectPrincipals().get(alice.getID()));
		IOverload aliceHr = fixture.overload("SecurityBridge_HR Workforce_ALICE");
		assertEquals(Collections.singletonMap("DEPARTMENT", "DEPARTMENT.DEPTID" + SJT_ANALYST), BridgeFixture.rows(aliceHr));
		assertEquals(Collections.singleton(301), BridgeFixture.objects(aliceHr));

		IOverload carolFinance = fixture.overload("SecurityBridge_Finance GL_CAROL");
		// CAROL gets an overload that restricts nothing, while DAVE gets none at all.
		assertTrue(BridgeFixture.rows(carolFinance).isEmpty() && BridgeFixture.objects(carolFinance).isEmpty());
		assertNull(fixture.overload("SecurityBridge_Finance GL_DAVE"));

		IOverload erinFinance = fixture.overload("SecurityBridge_Finance GL_ERIN");
		// ERIN's overload keeps ID 110, so the run updates the stored overload instead of creating
		// a new one. Its "1=0" clauses deny every row of both tables.
		assertEquals(110, erinFinance.getID());
		assertEquals("{ACCT=1=0, DEPT=1=0}", BridgeFixture.rows(erinFinance).toString());
		assertEquals("[201, 202, 203]", BridgeFixture.objects(erinFinance).toString());
		assertNull(erinFinance.getSecurityInfo().getObjectPrincipals().get(carol.getID()));

		IInfoStore store = fixture.store();
		IUniverse finance = (IUniverse) store.query("SELECT SI_ID FROM CI_APPOBJECTS WHERE SI_ID=100").get(0);
		// The group itself is granted a principal on universe 100.
		assertNotNull(finance.getSecurityInfo().getObjectPrincipals().get(group.getID()));
		assertTrue(fixture.log().contains(MessageFormat.format(ResourceManager.getString("error.user.exists"), "DAVE", "EPM Users")));

		// A second run with the same settings must leave the repository text identical.
		String afterFirstRun = fixture.repository();
		Launcher.main(new String[] { config });
		assertEquals(afterFirstRun, fixture.repository());
	}

	@Test
	public void aStarTakesEveryRoleAndEveryUniverse() throws Exception
	{
		// Role 2 becomes "*", roles 3 and 4 are removed, universe 1 becomes Sales and universe 2
		// becomes "*".
		EPMSecurityBridge.main(new String[] { fixture.config("peoplesoft.role.2", "*", "peoplesoft.role.3", null, "peoplesoft.role.4", null,
			"mapped.universe.1", "Sales", "mapped.universe.2", "*").getPath() });
		assertNotNull(fixture.overload("SecurityBridge_Finance GL_CAROL"));
		assertNotNull(fixture.overload("SecurityBridge_Sales_CAROL"));
		assertNotNull(fixture.overload("SecurityBridge_HR Workforce_BOB"));
	}

	/**
	 * The expected message also serves as the assertion text, so a failure shows which case broke;
	 * the repository must be byte-for-byte unchanged.
	 */
	private void assertStopsUnchanged(String message, String... changes) throws Exception
	{
		String before = fixture.repository();
		EPMSecurityBridge.main(new String[] { fixture.config(changes).getPath() });
		assertTrue(message, fixture.log().contains(message));
		assertEquals(before, fixture.repository());
	}

	@Test
	public void badSettingsStopTheRunAndChangeNothing() throws Exception
	{
		assertStopsUnchanged(MessageFormat.format(ResourceManager.getString("fatal.missing.parameter"), "enterprise.role"), "enterprise.role", null);
		assertStopsUnchanged(ResourceManager.getString("fatal.no.roles"), "peoplesoft.role.1", null, "peoplesoft.role.2", null,
			"peoplesoft.role.3", null, "peoplesoft.role.4", null);
		assertStopsUnchanged(ResourceManager.getString("fatal.no.universes"), "mapped.universe.1", null, "mapped.universe.2", null);
		assertStopsUnchanged(ResourceManager.getString("fatal.jdbc"), "db.driver.name", "org.example.NoSuchDriver");
		assertStopsUnchanged(MessageFormat.format(ResourceManager.getString("err.universe.not.found"), "Payroll"), "mapped.universe.2", "Payroll");
		// Turning encryption off makes the bridge read "wrong" as a plain password, so the logon
		// fails.
		assertStopsUnchanged(ResourceManager.getString("fatal.BORepository"), "enterprise.password", "wrong", "enterprise.password.encrypted", "false");
	}

	/**
	 * Swaps System.out or System.err for an auto-flushing buffer, runs the code, and restores the
	 * old stream in finally even when run throws, so later tests still print normally. The text is
	 * decoded with the default charset.
	 */
	private static String output(boolean err, Runnable run)
	{
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(buffer, true);
		if (err)
			System.setErr(stream);
		else
			System.setOut(stream);
		try
		{
			run.run();
		} finally
		{
			if (err)
				System.setErr(old);
			else
				System.setOut(old);
		}
		return buffer.toString();
	}

	@Test
	public void wrongArgumentsPrintTheirMessage() throws Exception
	{
		String usage = ResourceManager.getString("err.usage");
		// Zero arguments and two arguments both print the usage text to standard output.
		assertEquals(usage, output(false, () -> EPMSecurityBridge.main(new String[0])).trim());
		assertEquals(usage, output(false, () -> EPMSecurityBridge.main(new String[] { "a", "b" })).trim());

		// trapExit is paired with releaseExit in finally; exit codes are then read from
		// TestSupport.exits, which must hold exactly one -1.
		TestSupport.trapExit();
		String missing = new File("missing.properties").getPath();
		String err;
		try
		{
			err = output(true, () -> Launcher.main(new String[] { missing }));
		} finally
		{
			TestSupport.releaseExit();
		}
		// startsWith is used because more text may follow the message on standard error.
		assertTrue(err.startsWith(MessageFormat.format(ResourceManager.getString("Launcher.file.not.found"), missing)));
		assertEquals(Collections.singletonList(-1), TestSupport.exits);
	}
}
