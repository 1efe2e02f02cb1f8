package com.torvevia.erps.psft.epm.gui.pages.db;

import com.torvevia.erps.psft.epm.gui.pages.PropertiesCollector;
import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * This panel provides the necessary controls for collecting Database connection
 * settings for a Microsoft SQL Server database.
 */
public class SQLServerPanelPage implements IDBPanelPage
{
	protected static final String DRIVER_CLASS = "com.microsoft.jdbc.sqlserver.SQLServerDriver";

	/**
	 * The three jars looked up in the chosen directory, both to build the class path and to check
	 * that the location is valid.
	 */
	private static final String DRIVER_FILES[] = new String[] {"msbase.jar", "mssqlserver.jar", "msutil.jar"};

	protected PropertiesCollector properties;
	private JButton nextButton;

	// Passwords might contain characters that
	// shouldn't be displayed on screen.
	protected JPasswordField passwordTextField = new JPasswordField();

	protected JTextField userNameTextField = new JTextField();

	protected JTextField classLocationTextField = new JTextField();

	protected JTextField connectionURLTextField = new JTextField();

	protected JTextField databaseTextField = new JTextField();

	protected JTextField portNumberTextField = new IntegerTextField();

	protected JTextField hostTextField = new JTextField();

	protected JTextField driverClassTextField = new JTextField();

	private JPanel panel = new JPanel();

	// listener that get notified when user update the gui
	protected TextModificationDirtyStatusListener listener = new TextModificationDirtyStatusListener();

	private TextModificationListener modificationListener = new TextModificationListener();

	private TextValidationListener verificationListener = new TextValidationListener();

	/**
	 * Creates the panel and its controls.
	 */
	public SQLServerPanelPage()
	{
		// The controls are built here, but the page cannot validate until init() supplies the
		// button it enables.
		initPanel();
	}

	/**
	 * Sets the properties collector and the button enabled by validation.
	 */
	public void init(PropertiesCollector properties, JButton nextButton)
	{
		this.properties = properties;
		this.nextButton = nextButton;
	}

	/**
	 * @see IDBPanelPage#getName
	 */
	public String getName()
	{
		return ResourceManager.getString("db.sql");
	}

	/**
	 * @see IDBPanelPage#getDriverClass
	 */
	public String getDriverClass()
	{
		return DRIVER_CLASS;
	}

	/**
	 * @see IDBPanelPage#getConnectionURL
	 */
	public String getConnectionURL()
	{
		// The URL field is not editable and is always derived, so this returns what
		// populateConnectionString() last built.
		return this.connectionURLTextField.getText().trim();
	}

	/**
	 * @see IDBPanelPage#getUserName
	 */
	public String getUserName()
	{
		return this.userNameTextField.getText().trim();
	}

	/**
	 * @see IDBPanelPage#getPassword
	 */
	public String getPassword()
	{
		// Not trimmed, unlike the other getters, because spaces can be part of a password.
		return String.valueOf(this.passwordTextField.getPassword());
	}

	/**
	 * @see IDBPanelPage#getClassLocation
	 */
	public String getClassLocation()
	{
		StringBuffer location = new StringBuffer();

		// Builds one ';'-separated path per driver jar, always in DRIVER_FILES order. For a
		// location of C:\drivers the result is
		// C:\drivers\msbase.jar;C:\drivers\mssqlserver.jar;C:\drivers\msutil.jar. The separator is
		// ';' on every platform.
		for (int i = 0; i < DRIVER_FILES.length; i++)
		{
			File file = new File(this.classLocationTextField.getText().trim(), DRIVER_FILES[i]);

			if (i > 0)
			{
				location.append(";");
			}

			location.append(file.getAbsolutePath());
		}

		return location.toString();
	}

	/**
	 * @see IDBPanelPage#saveStates
	 */
	public void saveStates()
	{
		// save current content to the map
		this.properties.setProperty("sql.db.host", this.hostTextField.getText().trim());
		this.properties.setProperty("sql.db.port", this.portNumberTextField.getText().trim());
		this.properties.setProperty("sql.db.database", this.databaseTextField.getText().trim());
		this.properties.setProperty("sql.db.class.location", this.classLocationTextField.getText().trim());
		this.properties.setProperty("db.user.name", this.userNameTextField.getText().trim());
		// The password is stored as a plain String built from the field's char array, not trimmed,
		// so leading and trailing spaces are kept.
		this.properties.setProperty("db.password", String.valueOf(this.passwordTextField.getPassword()));
	}

	/**
	 * Loads the properties into the panel content.
	 * 
	 */
	public void populate()
	{
		// remove listeners from all text fields
		this.hostTextField.getDocument().removeDocumentListener(this.listener);
		// The dirty-status listener is detached before the setText calls below so loading the
		// saved values does not mark the settings unsaved.
		this.portNumberTextField.getDocument().removeDocumentListener(this.listener);
		this.databaseTextField.getDocument().removeDocumentListener(this.listener);
		this.classLocationTextField.getDocument().removeDocumentListener(this.listener);
		this.userNameTextField.getDocument().removeDocumentListener(this.listener);
		this.passwordTextField.getDocument().removeDocumentListener(this.listener);

		// init text fields
		this.hostTextField.setText(this.properties.getProperty("sql.db.host"));
		this.portNumberTextField.setText(this.properties.getProperty("sql.db.port"));
		this.databaseTextField.setText(this.properties.getProperty("sql.db.database"));
		this.classLocationTextField.setText(this.properties.getProperty("sql.db.class.location"));
		this.userNameTextField.setText(this.properties.getProperty("db.user.name"));
		this.passwordTextField.setText(this.properties.getProperty("db.password"));
		// The driver class is fixed for this page and shown in a read-only field.
		this.driverClassTextField.setText(DRIVER_CLASS);

		// populate connection string and validation the panel content
		populateConnectionString();
		// validate() reads nextButton, so init() must run before populate() or any edit to a
		// validated field. The validation listener stays attached during the setText calls above,
		// so it already fires there.
		validate();

		// add listener to all text fields
		this.hostTextField.getDocument().addDocumentListener(listener);
		this.portNumberTextField.getDocument().addDocumentListener(listener);
		this.databaseTextField.getDocument().addDocumentListener(listener);
		this.classLocationTextField.getDocument().addDocumentListener(listener);
		this.userNameTextField.getDocument().addDocumentListener(listener);
		this.passwordTextField.getDocument().addDocumentListener(listener);
	}

	/**
	 * Returns the panel.
	 * 
	 * @return JPanel The entire panel consisting of the sub-components.
	 */
	public JPanel getPanel()
	{
		return this.panel;
	}

	/**
	 * Creates and initializes the GUI.
	 */
	private void initPanel()
	{
		this.panel.setLayout(new GridBagLayout());
		GridBagConstraints c;
		// constraints of a label that is added after the next field
		GridBagConstraints labelC;

		// Database Label
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(10, 20, 0, 10);
		c.gridy = 0;
		c.gridx = 0;
		JLabel labelDatabase = new JLabel();
		labelDatabase.setText(ResourceManager.getString("db.database"));
		this.panel.add(labelDatabase, c);

		// Database Field
		c = new GridBagConstraints();
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 0, 0, 20);
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTH;
		c.gridx = 1;
		c.gridwidth = 2;
		this.databaseTextField.getDocument().addDocumentListener(modificationListener);
		this.databaseTextField.getDocument().addDocumentListener(verificationListener);
		this.panel.add(this.databaseTextField, c);

		// Host Label
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 20, 0, 10);
		c.gridy = 1;
		c.gridx = 0;
		JLabel labelHost = new JLabel();
		labelHost.setText(ResourceManager.getString("db.host"));
		this.panel.add(labelHost, c);

		// Port # Label
		labelC = new GridBagConstraints();
		labelC.insets = new Insets(0, 20, 0, 10);
		labelC.anchor = GridBagConstraints.NORTHWEST;
		labelC.gridy = 2;
		labelC.gridx = 0;

		// Host Field
		c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 20);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.gridx = 1;
		c.anchor = GridBagConstraints.NORTH;
		this.hostTextField.getDocument().addDocumentListener(modificationListener);
		this.hostTextField.getDocument().addDocumentListener(verificationListener);
		this.panel.add(this.hostTextField, c);

		JLabel labelPortNumber = new JLabel();
		labelPortNumber.setText(ResourceManager.getString("db.port.number"));
		this.panel.add(labelPortNumber, labelC);

		// Driver Class Label
		labelC = new GridBagConstraints();
		labelC.insets = new Insets(0, 20, 0, 10);
		labelC.anchor = GridBagConstraints.NORTHWEST;
		labelC.gridy = 3;
		labelC.gridx = 0;

		// Port # Field
		c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 20);
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.gridy = 2;
		c.gridx = 1;
		c.gridwidth = 2;
		this.portNumberTextField.getDocument().addDocumentListener(modificationListener);
		this.portNumberTextField.getDocument().addDocumentListener(verificationListener);
		this.panel.add(this.portNumberTextField, c);

		JLabel labelDriverClass = new JLabel();
		labelDriverClass.setText(ResourceManager.getString("db.driver"));
		this.panel.add(labelDriverClass, labelC);

		// Location Label
		labelC = new GridBagConstraints();
		labelC.anchor = GridBagConstraints.NORTHWEST;
		labelC.insets = new Insets(0, 20, 0, 10);
		labelC.gridy = 4;
		labelC.gridx = 0;

		// Driver Class
		c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 20);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridy = 3;
		c.gridx = 1;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.NORTH;
		// Read-only, since the driver class always comes from DRIVER_CLASS.
		this.driverClassTextField.setEditable(false);
		this.panel.add(this.driverClassTextField, c);

		JLabel labelLocation = new JLabel();
		labelLocation.setText(ResourceManager.getString("db.location"));
		this.panel.add(labelLocation, labelC);

		// URL Label
		labelC = new GridBagConstraints();
		labelC.anchor = GridBagConstraints.NORTHWEST;
		labelC.insets = new Insets(0, 20, 0, 10);
		labelC.gridy = 5;
		labelC.gridx = 0;

		// Location Field
		c = new GridBagConstraints();
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 20);
		c.gridy = 4;
		// No gridwidth here, so the field takes only column 1 and the Browse button can sit in
		// column 2 of the same row.
		c.gridx = 1;
		// Only the validation listener is attached here; the dirty-status listener for this
		// field is attached at the end of initPanel().
		this.classLocationTextField.getDocument().addDocumentListener(verificationListener);
		this.panel.add(this.classLocationTextField, c);

		// Location Button
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 20);
		c.gridy = 4;
		c.gridx = 2;
		c.anchor = GridBagConstraints.NORTH;

		JButton locationButton = new JButton();
		locationButton.setText(ResourceManager.getString("browse"));
		locationButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The chooser is opened in a later event-queue task, after the button's action
				// handling has finished.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// The chooser opens at the directory currently typed in the field.
						JFileChooser fc = new JFileChooser(new File(classLocationTextField.getText().trim()));
						// The accept-all filter is removed and only directories are accepted, so
						// the chosen path is always a folder that will hold the driver jars.
						fc.setAcceptAllFileFilterUsed(false);
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

						// only directory can be selected
						fc.setFileFilter(new FileFilter()
						{
							public boolean accept(File file)
							{
								return file.isDirectory();
							}

							public String getDescription()
							{
								return "Directories";
							}
						});

						int button = fc.showOpenDialog(panel);

						if (button == JFileChooser.APPROVE_OPTION)
						{
							classLocationTextField.setText(fc.getSelectedFile().getAbsolutePath());
							// setText already triggers the validation listener; this call checks
							// again once the new path is in place.
							validate();
						}
					}
				});
			}
		});

		this.panel.add(locationButton, c);

		JLabel labelURL = new JLabel();
		labelURL.setText(ResourceManager.getString("db.url"));
		this.panel.add(labelURL, labelC);

		// URL Field
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 20);
		c.weightx = 1.0;
		c.gridy = 5;
		c.gridx = 1;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.NORTH;
		// Read-only because the URL is always rebuilt from the host, port and database fields.
		this.connectionURLTextField.setEditable(false);
		this.panel.add(this.connectionURLTextField, c);

		// User Name Label
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 20, 0, 10);
		c.gridy = 6;
		c.gridx = 0;
		c.anchor = GridBagConstraints.NORTHWEST;

		JLabel labelUserName = new JLabel();
		labelUserName.setText(ResourceManager.getString("db.username"));
		this.panel.add(labelUserName, c);

		// User Name Field
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 20);
		c.weightx = 1.0;
		c.gridy = 6;
		c.gridx = 1;
		c.anchor = GridBagConstraints.NORTH;
		c.gridwidth = 2;
		this.userNameTextField.getDocument().addDocumentListener(modificationListener);
		this.userNameTextField.getDocument().addDocumentListener(verificationListener);
		this.panel.add(this.userNameTextField, c);

		// Password Label
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 20, 10, 10);
		c.gridy = 7;
		c.gridx = 0;

		JLabel labelPassword = new JLabel();
		labelPassword.setText(ResourceManager.getString("db.password"));
		this.panel.add(labelPassword, c);

		// Password Field
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 10, 20);
		c.weightx = 1.0;
		// This last row takes all extra vertical space. Together with the NORTH anchors it keeps
		// the rows packed at the top when the panel is taller than needed.
		c.weighty = 1.0;
		c.gridy = 7;
		c.gridx = 1;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.NORTH;
		this.passwordTextField.getDocument().addDocumentListener(modificationListener);
		this.passwordTextField.getDocument().addDocumentListener(verificationListener);
		this.panel.add(this.passwordTextField, c);

		this.panel.setBorder(BorderFactory.createEtchedBorder());

		// add listener to all text fields
		this.hostTextField.getDocument().addDocumentListener(listener);
		this.portNumberTextField.getDocument().addDocumentListener(listener);
		this.databaseTextField.getDocument().addDocumentListener(listener);
		this.classLocationTextField.getDocument().addDocumentListener(listener);
		this.userNameTextField.getDocument().addDocumentListener(listener);
		this.passwordTextField.getDocument().addDocumentListener(listener);
	}

	/**
	 * Rebuilds the read-only URL field from host, port and database. Every field change routed
	 * through the modification listener calls this.
	 */
	protected void populateConnectionString()
	{
		String host = this.hostTextField.getText().trim();
		String port = this.portNumberTextField.getText().trim();
		String database = this.databaseTextField.getText().trim();
		StringBuffer url = new StringBuffer("jdbc:microsoft:sqlserver://").append(host).append(":").append(port);

		// the database name is appended only when one is given
		if (database.length() > 0)
		{
			url.append(";DatabaseName=").append(database);
		}

		this.connectionURLTextField.setText(url.toString());
	}

	protected void validate()
	{
		String host = this.hostTextField.getText().trim();
		String port = this.portNumberTextField.getText().trim();
		String location = classLocationTextField.getText().trim();

		// host, port number and class location are required
		this.nextButton.setEnabled((host.length() != 0) && (port.length() != 0) && (location.length() != 0));
	}

	public boolean isOKToProceed()
	{
		// All three jars must exist as regular files in the chosen directory. The check stops at
		// the first one missing, and the message names only the directory, not the file.
		for (int i = 0; i < DRIVER_FILES.length; i++)
		{
			File file = new File(this.classLocationTextField.getText().trim(), DRIVER_FILES[i]);

			if (!file.exists() || !file.isFile())
			{
				JOptionPane.showMessageDialog(this.panel, ResourceManager.getString("db.library.not.found.message2", new String[] { this.classLocationTextField
								.getText().trim() }), ResourceManager.getString("db.library.not.found.title"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		return true;
	}

	/**
	 * Listen for text field changes and revalidate the panel content.
	 */
	class TextValidationListener implements DocumentListener
	{
		/**
		 * Called when attribute on the document changes
		 * 
		 * @param documentEvent
		 *            the event object that is raised when the document is
		 *            changed.
		 * @see javax.swing.event.DocumentListener#changedUpdate(DocumentEvent)
		 */
		public void changedUpdate(DocumentEvent documentEvent)
		{
			validate();
		}

		/**
		 * Called when text gets added to the document
		 * 
		 * @param documentEvent
		 *            the event object that is raised when the document is
		 *            changed.
		 * @see javax.swing.event.DocumentListener#insertUpdate(DocumentEvent)
		 */
		public void insertUpdate(DocumentEvent documentEvent)
		{
			validate();
		}

		/**
		 * Called when text is removed from the document
		 * 
		 * @param documentEvent
		 *            the event object that is raised when the document is
		 *            changed.
		 * @see javax.swing.event.DocumentListener#removeUpdate(DocumentEvent)
		 */
		public void removeUpdate(DocumentEvent documentEvent)
		{
			validate();
		}
	}

	/**
	 * Listen for events associated with text field modification.
	 */
	class TextModificationListener implements DocumentListener
	{
		/**
		 * Called when attribute on the document changes
		 * 
		 * @param documentEvent
		 *            the event object that is raised when the document is
		 *            changed.
		 * @see javax.swing.event.DocumentListener#changedUpdate(DocumentEvent)
		 */
		public void changedUpdate(DocumentEvent documentEvent)
		{
			populateConnectionString();
		}

		/**
		 * Called when text gets added to the document
		 * 
		 * @param documentEvent
		 *            the event object that is raised when the document is
		 *            changed.
		 * @see javax.swing.event.DocumentListener#insertUpdate(DocumentEvent)
		 */
		public void insertUpdate(DocumentEvent documentEvent)
		{
			populateConnectionString();
		}

		/**
		 * Called when text is removed from the document
		 * 
		 * @param documentEvent
		 *            the event object that is raised when the document is
		 *            changed.
		 * @see javax.swing.event.DocumentListener#removeUpdate(DocumentEvent)
		 */
		public void removeUpdate(DocumentEvent documentEvent)
		{
			populateConnectionString();
		}
	}

	/**
	 * Listen for events associated with text field modification for the dirty
	 * status.
	 */
	class TextModificationDirtyStatusListener implements DocumentListener
	{
		/**
		 * Called when attribute on the document changes
		 * 
		 * @param documentEvent
		 *            the event object that is raised when the document is
		 *            changed.
		 * @see javax.swing.event.DocumentListener#changedUpdate(DocumentEvent)
		 */
		public void changedUpdate(DocumentEvent documentEvent)
		{
			properties.setDirty(true);
		}

		/**
		 * Called when text gets added to the document
		 * 
		 * @param documentEvent
		 *            the event object that is raised when the document is
		 *            changed.
		 * @see javax.swing.event.DocumentListener#insertUpdate(DocumentEvent)
		 */
		public void insertUpdate(DocumentEvent documentEvent)
		{
			properties.setDirty(true);
		}

		/**
		 * Called when text is removed from the document
		 * 
		 * @param documentEvent
		 *            the event object that is raised when the document is
		 *            changed.
		 * @see javax.swing.event.DocumentListener#removeUpdate(DocumentEvent)
		 */
		public void removeUpdate(DocumentEvent documentEvent)
		{
			properties.setDirty(true);
		}
	}

}
