package com.torvevia.erps.psft.epm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helpers: fresh copies of the stand-ins' CMS data, a trap for System.exit, and a small
 * Swing driver that works the wizard as a user would. The tests run in target/ (see pom).
 */
public class TestSupport
{
	/** The status of every System.exit call since the trap was set. */
	public static final List<Integer> exits = new ArrayList<Integer>();

	/** Makes System.exit record its status and fail, so the JVM of the tests stays up. */
	public static void trapExit()
	{
		if (System.getSecurityManager() == null)
			System.setSecurityManager(new SecurityManager()
			{
				public void checkPermission(Permission perm)
				{
				}

				public void checkExit(int status)
				{
					exits.add(status);
					throw new SecurityException("exit " + status);
				}
			});
		exits.clear();
	}

	/** Lets System.exit end the JVM again, as the test runner needs at its end. */
	public static void releaseExit()
	{
		System.setSecurityManager(null);
	}

	/** Copies the CMS seed of stubs/ to a new folder and points the CMS stand-in at it. */
	public static File freshCms() throws IOException
	{
		Path seed = new File("../stubs/cms").toPath();
		Path copy = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "cms");
		try (Stream<Path> files = Files.walk(seed))
		{
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, copy.resolve(seed.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		File repository = copy.resolve("repository.properties").toFile();
		System.setProperty("cms.repository", repository.getPath());
		return repository;
	}

	public static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	public static void edt(Runnable r)
	{
		try
		{
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static <T> T onEdt(final Callable<T> c)
	{
		final AtomicReference<T> result = new AtomicReference<T>();
		edt(() -> {
			try
			{
				result.set(c.call());
			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/** Lets the event queue run what the last action queued (handlers use invokeLater). */
	public static void settle()
	{
		for (int i = 0; i < 4; i++)
		{
			edt(() -> {
			});
			pause(30);
		}
	}

	public static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Every component under root, in the order of the component tree. */
	public static List<Component> all(Component root)
	{
		List<Component> list = new ArrayList<Component>();
		list.add(root);
		if (root instanceof Container)
			for (Component c : ((Container) root).getComponents())
				list.addAll(all(c));
		return list;
	}

	public static <T extends Component> List<T> showing(Component root, Class<T> type)
	{
		List<T> list = new ArrayList<T>();
		for (Component c : all(root))
			if (type.isInstance(c) && c.isShowing())
				list.add(type.cast(c));
		return list;
	}

	public static AbstractButton button(Component root, String text)
	{
		for (AbstractButton b : showing(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("No button " + text);
	}

	/** The first text field that follows the label with the given text. */
	public static JTextComponent field(Component root, String label)
	{
		boolean seen = false;
		for (Component c : all(root))
			if (c.isShowing() && c instanceof JLabel && label.equals(((JLabel) c).getText()))
				seen = true;
			else if (seen && c.isShowing() && c instanceof JTextComponent)
				return (JTextComponent) c;
		throw new AssertionError("No field after " + label);
	}

	public static void type(final JTextComponent field, final String text)
	{
		edt(() -> field.setText(text));
		settle();
	}

	public static void click(final AbstractButton button)
	{
		edt(() -> button.doClick(0));
		settle();
	}

	/** Waits for a dialog to show and returns it. */
	public static JDialog dialog()
	{
		for (int i = 0; i < 200; i++)
		{
			settle();
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return (JDialog) w;
		}
		throw new AssertionError("No dialog");
	}

	public static boolean noDialog()
	{
		settle();
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return false;
		return true;
	}

	public static String message(JDialog dialog)
	{
		return String.valueOf(showing(dialog, JOptionPane.class).get(0).getMessage());
	}

	/** Answers a dialog with one of its buttons. */
	public static void answer(JDialog dialog, String buttonText)
	{
		click(button(dialog, buttonText));
	}

	/** Answers a file chooser dialog with the given files. */
	public static void choose(File... files)
	{
		final JFileChooser chooser = showing(dialog(), JFileChooser.class).get(0);
		edt(() -> {
			if (chooser.isMultiSelectionEnabled())
				chooser.setSelectedFiles(files);
			else
				chooser.setSelectedFile(files[0]);
			chooser.approveSelection();
		});
		settle();
	}

	public static void closeWindows()
	{
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}
}
