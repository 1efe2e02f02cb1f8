/*
 * Drives the 11-page configuration wizard through its buttons, fields, combo boxes and tables,
 * checking each page's validation, error dialogs, and the properties it previews and saves. setUp
 * copies a fresh CMS folder, traps System.exit so that Exit clicks are recorded in exits, starts
 * Launcher with no arguments and keeps the showing frame; tearDown disposes the windows and
 * releases the trap. Helpers find components by label or button text through TestSupport, read
 * them on the event thread and settle after each action. walkTo fills in a valid new configuration
 * up to a given page, and reopen and reopenWith reach a page from a file on disk. Pages are
 * identified only by the frame title, whose trailing "*" marks unsaved changes.
 */
package com.torvevia.erps.psft.epm.gui;

import static com.torvevia.erps.psft.epm.TestSupport.answer;
import static com.torvevia.erps.psft.epm.TestSupport.button;
import static com.torvevia.erps.psft.epm.TestSupport.choose;
import static com.torvevia.erps.psft.epm.TestSupport.click;
import static com.torvevia.erps.psft.epm.TestSupport.dialog;
import static com.torvevia.erps.psft.epm.TestSupport.edt;
import static com.torvevia.erps.psft.epm.TestSupport.exits;
import static com.torvevia.erps.psft.epm.TestSupport.field;
import static com.torvevia.erps.psft.epm.TestSupport.message;
import static com.torvevia.erps.psft.epm.TestSupport.noDialog;
import static com.torvevia.erps.psft.epm.TestSupport.onEdt;
import static com.torvevia.erps.psft.epm.TestSupport.showing;
import static com.torvevia.erps.psft.epm.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.erps.data.elib.ERPCrypto;
import com.torvevia.erps.psft.epm.Launcher;
import com.torvevia.erps.psft.epm.TestSupport;
import com.torvevia.erps.psft.epm.shared.PropertiesConstants;
import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextArea;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Works the wizard as a user would, page by page, against the stand-ins laid out in target/.
 */
public class WizardTest
{
	/**
	 * Resolved once against the working directory; the tests compare these exact strings with
	 * field text, table cells and preview lines.
	 */
	private static final String PS_JAR = new File("lib/psft-api.jar").getAbsolutePath();
	private static final String BOE = new File("boe").getAbsolutePath();
	private static final String H2_JAR = new File("lib/h2.jar").getAbsolutePath();
	/**
	 * IFEXISTS=TRUE makes H2 refuse to create a database, so a missing psft database fails the
	 * connection instead of yielding an empty one.
	 */
	private static final String H2_URL = "jdbc:h2:./psft;IFEXISTS=TRUE";

	/**
	 * The wizard's main window, found in setUp; if no frame is showing it stays null and every
	 * helper below throws.
	 */
	private JFrame frame;
	/**
	 * The folder of this test's fresh CMS copy; saved and hand-written properties files are put
	 * here.
	 */
	private File folder;

	@Before
	public void setUp() throws Exception
	{
		// freshCms sets cms.repository, so it has to run before the wizard starts.
		folder = TestSupport.freshCms().getParentFile();
		// The trap is set before main so that any Exit click records its status instead of ending
		// the test JVM.
		TestSupport.trapExit();
		edt(() -> Launcher.main(new String[0]));
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				frame = (JFrame) f;
	}

	@After
	public void tearDown()
	{
		TestSupport.closeWindows();
		// Without the release, the test runner could not end the JVM.
		TestSupport.releaseExit();
	}

	private String title()
	{
		return onEdt(() -> frame.getTitle());
	}

	private void assertPage(int page)
	{
		// The title is passed as the failure message, and startsWith lets a trailing "*" pass; the
		// text " of 11" keeps page 1 from matching page 10.
		assertTrue(title(), title().startsWith("Security Bridge Configuration - Page " + page + " of 11"));
	}

	private void next()
	{
		click(button(frame, "Next >"));
	}

	private void back()
	{
		click(button(frame, "< Back"));
	}

	private boolean nextEnabled()
	{
		return onEdt(() -> button(frame, "Next >").isEnabled());
	}

	private <T extends Component> T only(Class<T> type)
	{
		// Returns the first showing component of the type in tree order, and throws
		// IndexOutOfBoundsException when the page has none.
		return onEdt(() -> showing(frame, type).get(0));
	}

	private void select(final Object item)
	{
		// This only works on pages with a single showing combo box; settle afterwards lets the
		// selection listeners finish.
		final JComboBox combo = only(JComboBox.class);
		edt(() -> combo.setSelectedItem(item));
		TestSupport.settle();
	}

	private List<Object> items(final JComboBox combo)
	{
		return onEdt(() -> {
			List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < combo.getItemCount(); i++)
				items.add(combo.getItemAt(i));
			return items;
		});
	}

	private String text(String label)
	{
		// Because field skips components that are not showing, labels used on several pages, such
		// as "User name:", resolve on the current page only.
		return onEdt(() -> field(frame, label).getText());
	}

	private List<Object> column(final int col)
	{
		// The model is taken from the first showing table, and its cells are read on the event
		// thread.
		final TableModel model = only(JTable.class).getModel();
		return onEdt(() -> {
			List<Object> values = new ArrayList<Object>();
			for (int i = 0; i < model.getRowCount(); i++)
				values.add(model.getValueAt(i, col));
			return values;
		});
	}

	/** Ticks the rows of the table whose second column holds one of the names, and no other. */
	private void tick(final String... names)
	{
		// Writes a Boolean into column 0 of every row, and rows not named get false, so earlier
		// ticks are cleared. For example, ticking EPM_AUDITOR and EPM_MANAGER over the four sorted
		// roles gives false, true, false, true.
		final TableModel model = only(JTable.class).getModel();
		edt(() -> {
			for (int i = 0; i < model.getRowCount(); i++)
				model.setValueAt(Arrays.asList(names).contains(model.getValueAt(i, 1)), i, 0);
		});
	}

	private void newConfiguration()
	{
		// From page 1 with the default choice, Next alone starts a new configuration.
		next();
	}

	/** From page 1, opens the saved file at the path. */
	private void open(String path)
	{
		// The radio choice enables the single text field; Next stays disabled until a path is
		// typed.
		click(button(frame, "Open a saved configuration file:"));
		type(only(JTextField.class), path);
		next();
	}

	/** Goes back to page 1, opens the file and goes on to the page. */
	private void reopen(File file, int page)
	{
		// The trailing space in "Page 1 " keeps it from matching "Page 10" or "Page 11".
		while (!title().contains("Page 1 "))
			back();
		open(file.getPath());
		// This loop needs every page on the way to pass its checks with the values from the file,
		// or it never ends.
		while (!title().contains("Page " + page + " "))
			next();
	}

	/** Saves the settings, adds the lines to the file and reopens it on the page. */
	private void reopenWith(String lines, int page) throws Exception
	{
		while (!title().contains("Page 10 "))
			next();
		File file = save("reopened.properties");
		// The lines are appended after the saved keys, and some of them repeat keys that were
		// already saved.
		Files.write(file.toPath(), lines.getBytes("UTF-8"), StandardOpenOption.APPEND);
		reopen(file, page);
	}

	private void sdkPaths(String psJar, String boe)
	{
		type(field(frame, "PeopleSoft SDK jar:"), psJar);
		type(field(frame, "BOE SDK folder:"), boe);
		next();
	}

	private void customDatabase(String password)
	{
		select(ResourceManager.getString("db.custom"));
		type(field(frame, "Driver class:"), "org.h2.Driver");
		click(button(frame, "Add..."));
		// choose waits for the chooser that Add... opened and approves the H2 jar.
		choose(new File(H2_JAR));
		type(field(frame, "Connection URL:"), H2_URL);
		type(field(frame, "User name:"), "SYSADM");
		type(field(frame, "Password:"), password);
		// Next tries the connection, so a wrong password keeps the wizard on page 3 with an error.
		next();
	}

	private void boeLogon(String password)
	{
		type(field(frame, "System:"), "localhost:6400");
		type(field(frame, "User name:"), "Administrator");
		type(field(frame, "Password:"), password);
		next();
	}

	/** From page 1, the entries of a new configuration up to the given page. */
	private void walkTo(int page)
	{
		// The guards add up: each page > n step fills in page n and moves on, so walkTo(4) runs
		// newConfiguration, sdkPaths and customDatabase and then checks page 4. Pages 4, 9 and 10
		// need only Next with their defaults.
		newConfiguration();
		if (page > 2)
			sdkPaths(PS_JAR, BOE);
		if (page > 3)
			customDatabase("SYSADM");
		if (page > 4)
			next();
		if (page > 5)
			boeLogon("Password1");
		if (page > 6)
		{
			// These choices are the ones later expected after reopening: the group, two of four
			// roles and two of three universes.
			select("EPM Users");
			next();
		}
		if (page > 7)
		{
			tick("EPM_ANALYST", "EPM_MANAGER");
			next();
		}
		if (page > 8)
		{
			tick("Finance GL", "HR Workforce");
			next();
		}
		if (page > 9)
			next();
		assertPage(page);
	}

	private List<String> preview()
	{
		JTextArea area = only(JTextArea.class);
		// The preview is split into one "key=value" string per line.
		return Arrays.asList(onEdt(() -> area.getText()).split("\n"));
	}

	private File save(String name)
	{
		// The name is new in the folder, so saving asks no question about replacing a file.
		File file = new File(folder, name);
		click(button(frame, "Save..."));
		choose(file);
		return file;
	}

	private static Properties load(File file) throws Exception
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			props.load(in);
		}
		return props;
	}

	/**
	 * An unchanged page 1 exits with status 0 without asking. After a change the title gains "*"
	 * and Exit asks first; answering No records no exit and leaves page 2 showing.
	 */
	@Test
	public void startAndExit()
	{
		assertPage(1);
		assertEquals(Arrays.asList("English", "français", "Deutsch"), items(only(JComboBox.class)));
		click(button(frame, "Exit"));
		assertEquals(Collections.singletonList(0), exits);

		// The trapped exit left the wizard open, so the same frame is used again.
		exits.clear();
		newConfiguration();
		type(field(frame, "PeopleSoft SDK jar:"), "x");
		assertTrue(title().endsWith("*"));
		click(button(frame, "Exit"));
		JDialog confirm = dialog();
		assertEquals(ResourceManager.getString("WizardController.exit.confirm.message"), message(confirm));
		answer(confirm, "No");
		assertTrue(exits.isEmpty());
		assertPage(2);
		click(button(frame, "Exit"));
		answer(dialog(), "Yes");
		assertEquals(Collections.singletonList(0), exits);
	}

	@Test
	public void newOrOpenAndTheLanguage() throws Exception
	{
		click(button(frame, "Open a saved configuration file:"));
		// Next stays disabled while the path field is empty.
		assertFalse(nextEnabled());
		String missing = new File(folder, "missing.properties").getPath();
		type(only(JTextField.class), missing);
		next();
		JDialog error = dialog();
		assertEquals("The file " + missing + " does not exist.", message(error));
		answer(error, "OK");
		assertPage(1);

		// A file written by hand: its keys in an order of its own, two of them unknown to the wizard.
		File byHand = new File(folder, "byhand.properties");
		Files.write(byHand.toPath(), ("enterprise.classpath=" + BOE + "\nlog4j.appender.file.Threshold=INFO\nlog4j.logger.org.h2=WARN\nmapped.universe.2=Sales\n"
			+ "mapped.universe.1=Finance GL\npeoplesoft.role.1=EPM_ANALYST\npeoplesoft.role.2=EPM_AUDITOR\npeoplesoft.role.3=EPM_EMPTY\ndb.connect.str=x\n").getBytes("UTF-8"));
		open(byHand.getPath());
		// Only the folder is checked; the file opens even with unknown keys, keys out of order and
		// db.connect.str=x.
		assertEquals(BOE, text("BOE SDK folder:"));
		back();

		// Switching back to New configuration drops the values loaded from the file, as the empty
		// SDK jar field shows.
		click(button(frame, "New configuration"));
		newConfiguration();
		assertEquals("", text("PeopleSoft SDK jar:"));

		back();
		// The language choice is stored in this preferences node, and the finally block resets it
		// to "en" so later runs start in English.
		Preferences prefs = Preferences.userRoot().node(ResourceManager.BOBJ_PS_EPM_PL_PATH);
		try
		{
			// Page 1's only combo box is the language list; choosing a language warns first and
			// then stores its code.
			select("français");
			JDialog warning = dialog();
			assertEquals(ResourceManager.getString("OpenNewPage.warning.change.pl.message"), message(warning));
			answer(warning, "OK");
			assertEquals("fr", prefs.get(ResourceManager.BOBJ_PS_EPM_PL, ""));
		} finally
		{
			prefs.put(ResourceManager.BOBJ_PS_EPM_PL, "en");
		}
	}

	/**
	 * A missing SDK jar and a BOE folder without the required files each give an error and keep
	 * page 2 showing; "View Files" lists the missing paths, with cereports.jar first.
	 */
	@Test
	public void sdkPaths()
	{
		newConfiguration();
		String missing = new File("lib/none.jar").getAbsolutePath();
		sdkPaths(missing, BOE);
		JDialog error = dialog();
		assertEquals("The PeopleSoft SDK jar " + missing + " does not exist.", message(error));
		answer(error, "OK");

		String lib = new File("lib").getAbsolutePath();
		sdkPaths(PS_JAR, lib);
		error = dialog();
		assertEquals("The BOE SDK folder " + lib + " lacks some of the required files.", message(error));
		answer(error, "View Files");
		JDialog detailsDialog = dialog();
		String details = onEdt(() -> showing(detailsDialog, JTextArea.class).get(0).getText());
		assertTrue(details, details.startsWith("Missing: " + new File(lib, "cereports.jar").getPath() + "\n"));
		assertTrue(details, details.contains("Missing: " + new File(lib, "external/freessl201.jar").getPath()));
		answer(dialog(), "OK");
		assertPage(2);

		sdkPaths(PS_JAR, BOE);
		assertPage(3);
	}

	@Test
	public void database() throws Exception
	{
		walkTo(3);
		// Leaving the Custom panel empty and coming back to it adds no blank driver location.
		select(ResourceManager.getString("db.custom"));
		select(ResourceManager.getString("db.oracle"));
		select(ResourceManager.getString("db.custom"));
		// The Custom panel's driver location table is still empty after the round trip.
		assertEquals(0, column(0).size());
		String[][] vendors = {
			{ "db.oracle", "SID:", "1521", "jdbc:oracle:thin:@dbhost:1521:EPM" },
			{ "db.sql", "Database:", "1433", "jdbc:microsoft:sqlserver://dbhost:1433;DatabaseName=EPM" },
			{ "db.sql2005", "Database:", "1434", "jdbc:sqlserver://dbhost:1434;DatabaseName=EPM" },
			{ "db.db2", "Database:", "50000", "jdbc:db2://dbhost:50000/EPM" } };
		for (String[] vendor : vendors)
		{
			select(ResourceManager.getString(vendor[0]));
			type(field(frame, "Host:"), "dbhost");
			type(field(frame, "Port:"), vendor[2]);
			type(field(frame, vendor[1]), "EPM");
			assertEquals(vendor[3], text("Connection URL:"));
		}
		// Going back to Oracle shows its own earlier values, so each vendor panel keeps its fields
		// separately.
		select(ResourceManager.getString("db.oracle"));
		assertEquals("jdbc:oracle:thin:@dbhost:1521:EPM", text("Connection URL:"));

		String missing = new File("lib/ojdbc.jar").getAbsolutePath();
		// A driver jar that does not exist is reported on Next, and the page stays at 3.
		type(field(frame, "Driver location:"), missing);
		next();
		JDialog error = dialog();
		assertEquals("The JDBC driver " + missing + " does not exist.", message(error));
		answer(error, "OK");
		assertPage(3);

		customDatabase("wrong");
		error = dialog();
		assertEquals(ResourceManager.getString("DBClassPathPage.error.connect.message"), message(error));
		answer(error, "OK");
		assertPage(3);
		// Only the password is retyped; the other Custom fields kept the values from the failed
		// attempt.
		type(field(frame, "Password:"), "SYSADM");
		next();
		assertPage(4);

		// Filling a SQL Server panel from an opened file leaves the settings saved; typing does not.
		for (String vendor : new String[] { "db.sql", "db.sql2005" })
		{
			File file = new File(folder, vendor + ".properties");
			// The file is kept small: the vendor, a host, and valid SDK paths so that reopen can
			// pass page 2 and reach page 3.
			Files.write(file.toPath(), ("db.driver.type=" + ResourceManager.getString(vendor) + "\nsql.db.host=dbhost\npeoplesoft.classpath=" + PS_JAR
				+ "\nenterprise.classpath=" + BOE + "\n").getBytes("UTF-8"));
			reopen(file, 3);
			assertEquals("dbhost", text("Host:"));
			assertFalse(title().endsWith("*"));
			type(field(frame, "Host:"), "dbhost2");
			assertTrue(title().endsWith("*"));
		}
	}

	@Test
	public void classPathPreview()
	{
		walkTo(4);
		// The page 4 class path table starts with the SDK jar, holds the BOE jars and ends with
		// the H2 driver jar.
		List<Object> paths = column(0);
		assertEquals(PS_JAR, paths.get(0));
		assertTrue(paths.contains(new File(BOE, "cecore.jar").getPath()));
		assertEquals(H2_JAR, paths.get(paths.size() - 1));

		String log4j = new File("lib/log4j.jar").getAbsolutePath();
		click(button(frame, "Add..."));
		choose(new File(log4j));
		final JTable table = only(JTable.class);
		// last is the old row count, which is the index of the appended log4j row.
		int last = paths.size();
		assertEquals(log4j, column(0).get(last));
		edt(() -> table.setRowSelectionInterval(last, last));
		click(button(frame, "Up"));
		assertEquals(log4j, column(0).get(last - 1));
		edt(() -> table.setRowSelectionInterval(0, 0));
		click(button(frame, "Down"));
		assertEquals(PS_JAR, column(0).get(1));
		edt(() -> table.setRowSelectionInterval(1, 1));
		// After Down, row 1 holds the SDK jar, so Remove takes it out.
		click(button(frame, "Remove"));
		List<Object> edited = column(0);
		assertFalse(edited.contains(PS_JAR));

		next();
		boeLogon("Password1");
		// Choosing the group and pressing Next four times goes from page 6 to page 10, leaving
		// roles, universes and the log file at their defaults.
		select("EPM Users");
		next();
		next();
		next();
		next();
		// The preview's classpath joins the edited rows with ";" in table order; the raw List cast
		// lets String.join accept the Object list.
		assertTrue(preview().contains("classpath=" + String.join(";", (List) edited)));
	}

	@Test
	public void boeLogon()
	{
		walkTo(5);
		assertEquals(Arrays.asList("Enterprise", "LDAP", "Windows AD"), items(only(JComboBox.class)));
		boeLogon("wrong");
		JDialog error = dialog();
		assertEquals(ResourceManager.getString("BOE.connection.page.error.message"), message(error));
		answer(error, "OK");
		assertPage(5);
		boeLogon("Password1");
		assertPage(6);
		// After a valid logon, the page 6 combo box lists the four groups.
		assertEquals(Arrays.asList("Administrators", "EPM Users", "Everyone", "Finance"), items(only(JComboBox.class)));
	}

	@Test
	public void boeGroup()
	{
		walkTo(6);
		// Next follows whether the choice is blank: whitespace disables it, while a name that is
		// not among the listed groups enables it and reaches the preview as enterprise.role.
		select("Finance");
		assertTrue(nextEnabled());
		select("  ");
		assertFalse(nextEnabled());
		select("New Group");
		assertTrue(nextEnabled());
		next();
		for (int page = 7; page < 10; page++)
			next();
		assertTrue(preview().contains("enterprise.role=New Group"));
	}

	private String toPreviewAndBack(int pages, String... expected)
	{
		// Goes forward the given number of pages, checks the lines, then goes back the same
		// number, so the caller ends on its own page; from page 7, three Nexts reach page 10. The
		// list's toString is returned for checks that something is absent.
		for (int i = 0; i < pages; i++)
			next();
		List<String> preview = preview();
		assertTrue(preview.toString(), preview.containsAll(Arrays.asList(expected)));
		for (int i = 0; i < pages; i++)
			back();
		return preview.toString();
	}

	/** Unticks the "all" box and ticks one name: the preview holds that name alone under the key. */
	private void fromAllToOne(String allBox, int pages, String key, String name)
	{
		// The click unticks the "all" box; after one name is ticked, the preview must hold
		// key1=name and no key2.
		click(button(frame, allBox));
		tick(name);
		assertFalse(toPreviewAndBack(pages, key + "1=" + name).contains(key + "2"));
	}

	@Test
	public void peopleSoftRoles() throws Exception
	{
		walkTo(7);
		// Roles appear sorted in column 1.
		assertEquals(Arrays.asList("EPM_ANALYST", "EPM_AUDITOR", "EPM_EMPTY", "EPM_MANAGER"), column(1));
		tick("EPM_AUDITOR", "EPM_MANAGER");
		toPreviewAndBack(3, "peoplesoft.role.1=EPM_AUDITOR", "peoplesoft.role.2=EPM_MANAGER");
		// The ticks survive a trip to the preview and back.
		assertEquals(Arrays.asList(false, true, false, true), column(0));
		click(button(frame, "Import all PeopleSoft roles"));
		// "Import all" replaces the list with a single "*" entry.
		assertFalse(toPreviewAndBack(3, "peoplesoft.role.1=*").contains("peoplesoft.role.2"));
		fromAllToOne("Import all PeopleSoft roles", 3, "peoplesoft.role.", "EPM_ANALYST");
		// A role key after the "*" key goes too when a list replaces "*".
		reopenWith("peoplesoft.role.1=*\npeoplesoft.role.2=EPM_MANAGER\n", 7);
		// After reopening, the file's "*" has the box ticked, and replacing it with one role must
		// drop the file's role.2 as well.
		fromAllToOne("Import all PeopleSoft roles", 3, "peoplesoft.role.", "EPM_AUDITOR");
	}

	@Test
	public void universes() throws Exception
	{
		// The universes page repeats the roles checks two pages before the preview.
		walkTo(8);
		assertEquals(Arrays.asList("Finance GL", "HR Workforce", "Sales"), column(1));
		tick("HR Workforce", "Sales");
		toPreviewAndBack(2, "mapped.universe.1=HR Workforce", "mapped.universe.2=Sales");
		click(button(frame, "Map all universes"));
		assertFalse(toPreviewAndBack(2, "mapped.universe.1=*").contains("mapped.universe.2"));
		fromAllToOne("Map all universes", 2, "mapped.universe.", "Sales");
		reopenWith("mapped.universe.1=*\nmapped.universe.2=HR Workforce\n", 8);
		fromAllToOne("Map all universes", 2, "mapped.universe.", "Finance GL");
	}

	@Test
	public void logFile()
	{
		// With a log file, the root logger runs at DEBUG with a rolling file appender; with the
		// field empty, it runs at INFO with stdout only and writes no file appender keys.
		walkTo(9);
		String log = new File(folder, "bridge.log").getPath();
		type(field(frame, "Log file:"), log);
		next();
		assertTrue(preview().containsAll(Arrays.asList("log4j.rootLogger=DEBUG, file, stdout", "log4j.appender.file=org.apache.log4j.RollingFileAppender",
			"log4j.appender.file.File=" + log, "log4j.appender.stdout=org.apache.log4j.ConsoleAppender")));
		back();
		type(field(frame, "Log file:"), "");
		next();
		assertTrue(preview().contains("log4j.rootLogger=INFO, stdout"));
		assertFalse(preview().toString().contains("log4j.appender.file"));
	}

	private static List<String> keys(List<String> lines)
	{
		// Each key is the text before the first '='; a line without '=' throws
		// StringIndexOutOfBoundsException.
		List<String> keys = new ArrayList<String>();
		for (String line : lines)
			keys.add(line.substring(0, line.indexOf('=')));
		return keys;
	}

	@Test
	public void previewAndSave() throws Exception
	{
		walkTo(10);
		// This is the exact key order for walkTo's choices: no log file, so only the stdout log4j
		// keys appear, with two roles and two universes.
		assertEquals(Arrays.asList("enterprise.cms.name", "enterprise.user.name", "enterprise.password", "enterprise.authMethod", "db.driver.type",
			"db.connect.str", "db.driver.name", "db.user.name", "db.password", "enterprise.classpath", "peoplesoft.classpath", "classpath",
			"sql.db.database", "sql.db.host", "sql.db.port", "sql.db.class.location", "custom.db.connectStr", "custom.db.drivername", "custom.db.class.location", "enterprise.role", "peoplesoft.role.1",
			"peoplesoft.role.2", "mapped.universe.1", "mapped.universe.2", "log4j.rootLogger", "log4j.appender.stdout",
			"log4j.appender.stdout.layout", "log4j.appender.stdout.layout.ConversionPattern"), keys(preview()));
		assertTrue(title().endsWith("*"));
		// Next from an unsaved preview asks first, and No stays on page 10.
		next();
		JDialog unsaved = dialog();
		assertEquals(ResourceManager.getString("PreviewPage.no.save.message"), message(unsaved));
		answer(unsaved, "No");
		assertPage(10);

		File file = save("saved.properties");
		assertFalse(title().endsWith("*"));
		Properties saved = load(file);
		// Passwords are saved encrypted with a flag each, and decrypting them with the shared key
		// gives back the typed values.
		assertEquals("true", saved.getProperty("enterprise.password.encrypted"));
		assertEquals("true", saved.getProperty("db.password.encrypted"));
		assertEquals("Password1", ERPCrypto.iceDecryptUTF8(PropertiesConstants.ENCRYPTION_KEY, saved.getProperty("enterprise.password")));
		assertEquals("SYSADM", ERPCrypto.iceDecryptUTF8(PropertiesConstants.ENCRYPTION_KEY, saved.getProperty("db.password")));
		assertFalse(saved.toString().contains("tmp."));

		// The file is emptied so that it exists with length 0. Cancel on the replace question must
		// leave it empty, and OK must write the same properties again.
		Files.write(file.toPath(), new byte[0]);
		click(button(frame, "Save..."));
		choose(file);
		JDialog replace = dialog();
		assertEquals("The file " + file.getAbsolutePath() + " already exists. Do you want to replace it?", message(replace));
		answer(replace, "Cancel");
		assertEquals(0, file.length());
		click(button(frame, "Save..."));
		choose(file);
		answer(dialog(), "OK");
		assertEquals(saved, load(file));
		// Once the file is saved, Next moves to page 11 without asking.
		next();
		assertPage(11);
	}

	@Test
	public void finish()
	{
		walkTo(10);
		next();
		// Yes to the unsaved-changes question moves on without saving, so "*" stays. On the last
		// page Next is disabled, and Exit quits with status 0 without asking.
		answer(dialog(), "Yes");
		assertPage(11);
		assertTrue(title().endsWith("*"));
		assertFalse(nextEnabled());
		click(button(frame, "Exit"));
		assertTrue(noDialog());
		assertEquals(Collections.singletonList(0), exits);
	}

	@Test
	public void aSavedFileRunsTheBridgeAndOpensOnEveryPage() throws Exception
	{
		walkTo(10);
		List<String> saved = preview();
		File file = save("walk.properties");
		// The bridge runs as the README starts it, in a JVM of its own.
		Process bridge = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcms.repository=" + System.getProperty("cms.repository"),
			"-Djava.library.path=lib", "-cp", "crpsepmsecuritybridge.jar:lib/*", Launcher.class.getName(), file.getPath()).inheritIO().start();
		assertEquals(0, bridge.waitFor());
		// A successful run exits with 0 and writes a SecurityBridge_ entry for the Finance GL
		// universe into the repository.
		assertTrue(TestSupport.read(new File(System.getProperty("cms.repository"))).contains("=SecurityBridge_Finance GL_ALICE"));

		TestSupport.closeWindows();
		// setUp makes a new CMS copy and starts a new wizard, while the saved file keeps its old
		// path.
		setUp();
		// A file that fails to open leaves nothing behind for the next one.
		File bad = new File(folder, "bad.properties");
		Files.write(bad.toPath(), "enterprise.password=plain\npeoplesoft.role.7=EPM_EMPTY\n".getBytes("UTF-8"));
		open(bad.getPath());
		JDialog error = dialog();
		assertEquals(ResourceManager.getString("OpenNewPage.error.file.cannot.open.message"), message(error));
		answer(error, "OK");
		// The good file opens with its own values, so nothing from the failed open is left behind.
		open(file.getPath());
		assertEquals(Arrays.asList(PS_JAR, BOE), Arrays.asList(text("PeopleSoft SDK jar:"), text("BOE SDK folder:")));
		next();
		// The password fields show the decrypted values.
		assertEquals(Arrays.asList("org.h2.Driver", H2_URL, "SYSADM", "SYSADM"),
			Arrays.asList(text("Driver class:"), text("Connection URL:"), text("User name:"), text("Password:")));
		next();
		next();
		assertEquals(Arrays.asList("localhost:6400", "Administrator", "Password1"),
			Arrays.asList(text("System:"), text("User name:"), text("Password:")));
		next();
		assertEquals("EPM Users", onEdt(() -> only(JComboBox.class).getSelectedItem()));
		next();
		// The ticks come back in table order: two of the four roles, and then two of the three
		// universes.
		assertEquals(Arrays.asList(true, false, false, true), column(0));
		next();
		assertEquals(Arrays.asList(true, true, false), column(0));
		next();
		assertEquals("", text("Log file:"));
		next();
		List<String> reopened = new ArrayList<String>(preview());
		// The reopened preview holds two extra encrypted-flag lines; without them it matches the
		// saved preview line for line, in order.
		assertTrue(reopened.removeAll(Arrays.asList("enterprise.password.encrypted=true", "db.password.encrypted=true")));
		assertEquals(saved, reopened);
	}
}
