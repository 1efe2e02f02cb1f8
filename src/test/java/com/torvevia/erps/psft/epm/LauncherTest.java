/*
 * Checks how Launcher.main reacts to the number of arguments it gets. With no arguments it should
 * show the wizard's first page, including when cms.repository names a file that does not exist.
 * With two arguments it should print the usage message to standard error and show no window. That
 * last case runs once in this JVM with System.err captured, and once in a child JVM started from
 * the parent folder, so the message has to load from the class path.
 */
package com.torvevia.erps.psft.epm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class LauncherTest
{
	@After
	public void tearDown()
	{
		TestSupport.closeWindows();
	}

	@Test
	public void noArgumentOpensTheWizardOnItsFirstPage()
	{
		// main runs on the event dispatch thread, and settle lets the work it queued finish before
		// the frames are read.
		TestSupport.edt(() -> Launcher.main(new String[0]));
		TestSupport.settle();
		// title stays null if no frame is showing, so the assertion fails with null; with several
		// showing frames, the last one in getFrames order wins.
		String title = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				title = f.getTitle();
		assertEquals("Security Bridge Configuration - Page 1 of 11", title);
	}

	@Test
	public void theWizardOpensWhenNoEnterpriseIsFound()
	{
		// The absolute path means the setting does not depend on the working directory, and the
		// finally block clears it so later tests do not inherit it.
		System.setProperty("cms.repository", new File("missing/repository.properties").getAbsolutePath());
		try
		{
			// The no-argument test runs again with the missing repository; tearDown runs only
			// once, after this method.
			noArgumentOpensTheWizardOnItsFirstPage();
		} finally
		{
			System.clearProperty("cms.repository");
		}
	}

	@Test
	public void twoArgumentsPrintTheUsageAndStartNothing() throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Auto-flush is on, so everything main writes reaches the buffer before it is read.
		System.setErr(new PrintStream(buffer, true));
		try
		{
			Launcher.main(new String[] { "a.properties", "b.properties" });
		} finally
		{
			System.setErr(err);
		}
		assertTrue(buffer.toString().trim().endsWith(ResourceManager.getString("Parameter.not.correct")));
		for (Frame f : Frame.getFrames())
			assertTrue(!f.isShowing());

		// The messages come from the class path, whatever the working directory.
		Process launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), "-cp",
			new File("crpsepmsecuritybridge.jar").getAbsolutePath() + ":" + new File("lib").getAbsolutePath() + "/*", Launcher.class.getName(), "a", "b")
			.directory(new File("..")).redirectErrorStream(true).start();
		String output = new String(launcher.getInputStream().readAllBytes(), "UTF-8");
		// The child is read to its end before waitFor, so a full output pipe cannot block it;
		// wrong arguments must still end with status 0.
		assertEquals(0, launcher.waitFor());
		assertTrue(output, output.trim().endsWith(ResourceManager.getString("Parameter.not.correct")));
	}
}
