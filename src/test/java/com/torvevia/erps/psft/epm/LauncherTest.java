package com.torvevia.erps.psft.epm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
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
		TestSupport.edt(() -> Launcher.main(new String[0]));
		TestSupport.settle();
		String title = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				title = f.getTitle();
		assertEquals("Security Bridge Configuration - Page 1 of 11", title);
	}

	@Test
	public void twoArgumentsPrintTheUsageAndStartNothing()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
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
	}
}
