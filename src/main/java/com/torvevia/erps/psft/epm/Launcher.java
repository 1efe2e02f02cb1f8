/*
 * Chooses a mode from the command line. With no argument, or an empty first argument, it builds
 * the WizardController window and shows it. With exactly one argument, it loads that path as a
 * properties file and adds each classpath entry to the system class loader. It then calls the main
 * method of EPMSecurityBridge by reflection, passing the same arguments. Any other argument count
 * prints an error.
 */
package com.torvevia.erps.psft.epm;

import com.torvevia.erps.psft.epm.gui.WizardController;
import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

/**
 * Wizard launcher - present the configuration GUI or the configuration utility, depending on command line
 * arguments.
 */
public class Launcher
{

	private WizardController wizard;

	public Launcher()
	{
		wizard = new WizardController();
	}

	public static void main(String[] args)
	{
		/*
		 * If no argument is passed, display wizard, If one argument is passed and the argument is property file,
		 * start configuration utility.
		 */
		if (args.length == 0 || args[0].equals(""))
		{

			Launcher launcher = new Launcher();
			launcher.wizard.setVisible(true);
		}
		/*
		 * Start configuration utility
		 */
		else if (args.length == 1)
		{
			Properties securityBridgeProps = new Properties();
			InputStream inputStream;
			try
			{
				/*
				 * Load properties
				 */
				File propFile = new File(args[0]);
				// A missing path or a path that names a directory ends the process with status -1
				// before anything is loaded.
				if (!propFile.exists() || !propFile.isFile())
				{
					System.err.println(ResourceManager.getString("Launcher.file.not.found", args));
					System.exit(-1);
				}

				inputStream = new FileInputStream(propFile);
				securityBridgeProps.load(inputStream);
				inputStream.close();

				/*
				 * Add class path
				 */
				String classPathStr = securityBridgeProps.getProperty("classpath");
				if (classPathStr != null)
				{
					// The classpath property is optional; its entries are split on semicolons and
					// trimmed, so "a.jar ; lib" adds a.jar and lib.
					String[] classPathItems = classPathStr.split(";");
					for (int loop = 0; loop < classPathItems.length; loop++)
					{
						String item = classPathItems[loop].trim();
						addToClasspath(new File(item));
					}
				}

				// The bridge class is looked up by name only after the classpath entries are
				// added, so it and its dependencies can come from jars listed in the file. Any
				// failure while loading or invoking is printed and main then returns.
				Class esbClass = Class.forName("com.torvevia.erps.psft.epm.securitybridge.EPMSecurityBridge");
				Object esbInstance = esbClass.newInstance();
				Method execMethod = esbClass.getMethod("main", new Class[]
					{ String[].class });
				execMethod.invoke(esbInstance, new Object[]
					{ args });
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else
		{
			System.err.println(ResourceManager.getString("Parameter.not.correct"));
		}
	}

	/**
	 * Filled by the first addToClasspath call: the system loader when it is a URLClassLoader, and
	 * its protected addURL method made accessible.
	 */
	private static transient URLClassLoader _classLoader = null;
	private static transient Method _method = null;
	private static transient Class[] _methodparams = null;

	/**
	 * Add a directory or jar file to classpath.
	 * 
	 * @param file
	 */
	private static void addToClasspath(File file)
	{
		// _methodparams acts as the run-once flag and is set before the lookup, so a failed or
		// skipped lookup is never retried and later calls do nothing.
		if (_methodparams == null)
		{
			_methodparams = new Class[]
				{ URL.class };
			try
			{
				final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
				if (systemClassLoader instanceof URLClassLoader)
				{
					_classLoader = (URLClassLoader) systemClassLoader;
					_method = URLClassLoader.class.getDeclaredMethod("addURL", _methodparams);
					_method.setAccessible(true);
				}
			} catch (Throwable t)
			{
				_method = null;
			}
		}

		if ((_classLoader != null) && (_method != null))
			try
			{
				// Each file becomes a file: URL appended to the system loader's search path; a
				// failure is printed and the remaining entries are still added.
				_method.invoke(_classLoader, new Object[]
					{ file.toURI().toURL() });
			} catch (Exception e)
			{
				e.printStackTrace();
			}

	}
}
