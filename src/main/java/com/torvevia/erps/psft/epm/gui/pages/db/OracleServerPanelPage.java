/*
 * Builds a Swing form for Oracle connection settings (SID, host, port, driver jar location, user
 * name, password) and shows a thin JDBC URL derived from host, port and SID. The wizard's next
 * button is enabled only while host, port, SID and jar location are all non-empty. init must run
 * before populate or any typing, because validation and dirty tracking dereference the next button
 * and the PropertiesCollector it supplies. populate loads fields from the shared collector with
 * the dirty listener detached, saveStates writes them back under fixed keys, and isOKToProceed
 * confirms the jar path is an existing file. Three document listeners keep the URL, the button
 * state and the collector's dirty flag in step with edits.
 */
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

public class OracleServerPanelPage implements IDBPanelPage {

	/**
	 * The driver class is fixed: getDriverClass returns it and populate copies it into the
	 * read-only driver field, but it is never read from or saved to the collector.
	 */
	protected static final String DRIVER_CLASS = "oracle.jdbc.OracleDriver";
	private JButton nextButton;
	protected PropertiesCollector properties;
	protected JPasswordField passwordTextField = new JPasswordField();
	protected JTextField userNameTextField = new JTextField();
	protected JTextField classLocationTextField = new JTextField();
	protected JTextField connectionURLTextField = new JTextField();
	protected JTextField databaseTextField = new JTextField();
	/**
	 * The port field's text is still read as a plain string; validate only checks that it is
	 * non-empty.
	 */
	protected JTextField portNumberTextField = new IntegerTextField();
	protected JTextField hostTextField = new JTextField();
	protected JTextField driverClassTextField = new JTextField();
	private JPanel panel = new JPanel();
	/**
	 * Attached to SID, host and port, the fields the URL is built from; it rebuilds the URL and
	 * then re-validates.
	 */
	private TextModificationListener modificationListener = new TextModificationListener();
	/**
	 * Attached to every editable field, so the next button tracks each keystroke.
	 */
	private TextValidationListener validationListener = new TextValidationListener();
	/**
	 * Marks the collector dirty; populate detaches and reattaches this exact instance, so it must
	 * stay a single shared object.
	 */
	protected TextModificationDirtyStatusListener  listener = new TextModificationDirtyStatusListener();
	
	public OracleServerPanelPage() {
		initPanel();
	}
	
	public String getName() {
		return ResourceManager.getString("db.oracle");
	}
	
	public String getConnectionURL() {
		return connectionURLTextField.getText().trim();
	}
	
	public String getUserName() {
		return userNameTextField.getText().trim();
	}
	
	public String getPassword() {
		// Unlike the other getters the password is not trimmed, so leading or trailing spaces are
		// kept.
		return String.valueOf(passwordTextField.getPassword());
	}
	
	public String getClassLocation() {
		return classLocationTextField.getText().trim();
	}
	
	public String getDriverClass() {
		return DRIVER_CLASS;
	}
	
	/**
	 * Only raw inputs are stored; the URL and driver class are not, since populate rebuilds the
	 * URL from host, port and SID. User name and password use keys without the oracle prefix.
	 */
	public void saveStates() {
		properties.setProperty("oracle.db.host", hostTextField.getText().trim());
		properties.setProperty("oracle.db.port", portNumberTextField.getText().trim());
		properties.setProperty("oracle.db.sid" , databaseTextField.getText().trim());
		properties.setProperty("oracle.db.class.location", classLocationTextField.getText().trim());
		properties.setProperty("db.user.name", userNameTextField.getText().trim());
		properties.setProperty("db.password",String.valueOf( passwordTextField.getPassword()));
	}
	
	public void populate() {
		//disable the listener while populating
		hostTextField.getDocument().removeDocumentListener(listener);
		portNumberTextField.getDocument().removeDocumentListener(listener);
		databaseTextField.getDocument().removeDocumentListener(listener);
		classLocationTextField.getDocument().removeDocumentListener(listener);
		userNameTextField.getDocument().removeDocumentListener(listener);
		passwordTextField.getDocument().removeDocumentListener(listener);
		
		hostTextField.setText(properties.getProperty("oracle.db.host"));
		portNumberTextField.setText(properties.getProperty("oracle.db.port"));
		databaseTextField.setText(properties.getProperty("oracle.db.sid"));
		classLocationTextField.setText(properties.getProperty("oracle.db.class.location"));
		userNameTextField.setText(properties.getProperty("db.user.name"));
		passwordTextField.setText(properties.getProperty("db.password"));
		// The driver field has no listeners, so setting it here triggers nothing.
		driverClassTextField.setText(DRIVER_CLASS);
		
		// Called explicitly because setText fires no event when a field stays empty, so the
		// listeners alone could leave the URL or button state stale.
		populateConnectionString();
		validate();
		
		//enable it back again
		hostTextField.getDocument().addDocumentListener(listener);
		portNumberTextField.getDocument().addDocumentListener(listener);
		databaseTextField.getDocument().addDocumentListener(listener);
		classLocationTextField.getDocument().addDocumentListener(listener);
		userNameTextField.getDocument().addDocumentListener(listener);
		passwordTextField.getDocument().addDocumentListener(listener);
	}
	
	public void init(PropertiesCollector properties, JButton nextButton) {
		this.properties = properties;
		this.nextButton = nextButton;
	}
	
	public JPanel getPanel() {
		return panel;
	}
	
	/**
	 * Labels sit in column 0 and inputs span columns 1 and 2, except the jar location field, which
	 * takes column 1 with the browse button in column 2. Rows run SID, host, port, driver, jar
	 * location, URL, user name, password.
	 */
	private void initPanel() {
		panel.setLayout(new GridBagLayout());
		GridBagConstraints constraits;
		
		constraits = new GridBagConstraints();
		constraits.anchor = GridBagConstraints.WEST;
		constraits.insets = new Insets(10, 20, 0, 10);
		constraits.gridy = 0;
		constraits.gridx = 0;
		
		JLabel databaseLabel = new JLabel();
		databaseLabel.setText(ResourceManager.getString("db.sid"));
		panel.add(databaseLabel, constraits);
		
		constraits = new GridBagConstraints();
		constraits.weightx = 1.0;
		constraits.fill = GridBagConstraints.HORIZONTAL;
		constraits.insets = new Insets(10, 0, 0, 20);
		constraits.gridy = 0;
		constraits.gridx = 1;
		constraits.gridwidth = 2;
		// SID feeds the URL, so it gets the modification listener as well as the validation one.
		databaseTextField.getDocument().addDocumentListener(validationListener);
		databaseTextField.getDocument().addDocumentListener(modificationListener);
		panel.add(databaseTextField, constraits);
		
		constraits = new GridBagConstraints();
		constraits.anchor = GridBagConstraints.WEST;
		constraits.insets = new Insets(0, 20, 0, 10);
		constraits.gridy =  1;
		constraits.gridx = 0;
		
		JLabel hostLabel = new JLabel();
		hostLabel.setText(ResourceManager.getString("db.host"));
		panel.add(hostLabel, constraits);
		
		// GridBagLayout places components by gridx and gridy, so building the next row's label
		// constraints before adding this row's field does not change the layout.
		GridBagConstraints portNumberLabelConstraints = new GridBagConstraints();
		portNumberLabelConstraints.insets = new Insets(0, 20, 0, 10);
		portNumberLabelConstraints.anchor = GridBagConstraints.WEST;
		portNumberLabelConstraints.gridy =  2;
		portNumberLabelConstraints.gridx = 0;
		
		constraits = new GridBagConstraints();
		constraits.insets = new Insets(0, 0, 0, 20);
		constraits.fill = GridBagConstraints.HORIZONTAL;
		constraits.weightx = 1.0;
		constraits.gridy = 1;
		constraits.gridwidth = 2;
		constraits.gridx = 1;
		hostTextField.getDocument().addDocumentListener(validationListener);
		hostTextField.getDocument().addDocumentListener(modificationListener);
		panel.add(hostTextField, constraits);
		
		JLabel portNumberLabel = new JLabel();
		portNumberLabel.setText(ResourceManager.getString("db.port.number"));
		panel.add(portNumberLabel, portNumberLabelConstraints);
		
		GridBagConstraints driverClassLabelConstraints = new GridBagConstraints();
		driverClassLabelConstraints.insets = new Insets(0, 20, 0, 10);
		driverClassLabelConstraints.anchor = GridBagConstraints.WEST;
		driverClassLabelConstraints.gridy =  3;
		driverClassLabelConstraints.gridx = 0;
		
		constraits = new GridBagConstraints();
		constraits.insets = new Insets(0, 0, 0, 20);
		constraits.weightx = 1.0;
		constraits.fill = GridBagConstraints.HORIZONTAL;
		constraits.gridy = 2;
		constraits.gridx = 1;
		constraits.gridwidth = 2;
		portNumberTextField.getDocument().addDocumentListener(validationListener);
		portNumberTextField.getDocument().addDocumentListener(modificationListener);
		panel.add(portNumberTextField, constraits);
		
		JLabel driverClassLabel = new JLabel();
		driverClassLabel.setText(ResourceManager.getString("db.driver"));
		panel.add(driverClassLabel, driverClassLabelConstraints);
		
		GridBagConstraints locationLabelConstraints = new GridBagConstraints();
		locationLabelConstraints.anchor = GridBagConstraints.WEST;
		locationLabelConstraints.insets = new Insets(0, 20, 0, 10);
		locationLabelConstraints.gridy =  4;
		locationLabelConstraints.gridx = 0;
		
		constraits = new GridBagConstraints();
		constraits.insets = new Insets(0, 0, 0, 20);
		constraits.fill = GridBagConstraints.HORIZONTAL;
		constraits.weightx = 1.0;
		constraits.gridy = 3;
		constraits.gridx = 1;
		constraits.gridwidth = 2;
		// Read-only and unlistened; its text only ever comes from DRIVER_CLASS.
		driverClassTextField.setEditable(false);
		panel.add(driverClassTextField, constraits);
		
		JLabel locationLabel = new JLabel();
		locationLabel.setText(ResourceManager.getString("db.location"));
		panel.add(locationLabel, locationLabelConstraints);
		
		GridBagConstraints connectionLabelConstraints = new GridBagConstraints();
		connectionLabelConstraints.anchor = GridBagConstraints.WEST;
		connectionLabelConstraints.insets = new Insets(0, 20, 0, 10);
		connectionLabelConstraints.gridy =  5;
		connectionLabelConstraints.gridx = 0;
		
		constraits = new GridBagConstraints();
		constraits.weightx = 1.0;
		constraits.fill = GridBagConstraints.HORIZONTAL;
		constraits.insets = new Insets(0, 0, 0, 20);
		constraits.gridy = 4;
		constraits.gridx = 1;
		// Only validation is attached here, because the URL does not depend on the jar location.
		classLocationTextField.getDocument().addDocumentListener(validationListener);
		panel.add(classLocationTextField, constraits);
		
		constraits = new GridBagConstraints();
		constraits.fill = GridBagConstraints.HORIZONTAL;
		constraits.insets = new Insets(0, 0, 0, 20);
		constraits.gridy = 4;
		constraits.gridx = 2;
		
		JButton browseButton = new JButton();
		browseButton.setText(ResourceManager.getString("browse"));
		browseButton.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent actionevent) {
				// The chooser is opened in a later event-dispatch task rather than directly inside
				// the button handler.
				SwingUtilities.invokeLater(new Runnable(){
					
					public void run() {
						// The chooser starts at whatever path is currently typed in the location
						// field.
						File filePath = new File(classLocationTextField.getText().trim());
						JFileChooser fileChooser = new JFileChooser(filePath);
						fileChooser.setFileFilter(new FileFilter() {

			                public boolean accept(File f) {
			                    // Directories must pass so the user can navigate into them; the
			                    // suffix test is case-sensitive, so a file named DRIVER.JAR is
			                    // hidden.
			                    return f.getName().endsWith(".jar") || f.isDirectory();
			                }

			                public String getDescription() {
			                    return ResourceManager.getString("SDKClassPathPage.jar.file.filter");
			                }
			             });
						// Removing the all-files choice leaves the jar filter as the only option.
						fileChooser.setAcceptAllFileFilterUsed(false);
						if(fileChooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION){
							classLocationTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());
							// setText has already fired this field's validation and dirty
							// listeners; this re-checks once the full path is in place.
							validate();
						}
					}
					
				});
			}
			
		});
		panel.add(browseButton, constraits);
		
		JLabel connectionLabel = new JLabel();
		connectionLabel.setText(ResourceManager.getString("db.url"));
		panel.add(connectionLabel, connectionLabelConstraints);
		
		constraits = new GridBagConstraints();
		constraits.fill = GridBagConstraints.HORIZONTAL;
		constraits.insets = new Insets(0, 0, 0, 20);
		constraits.weightx = 1.0;
		constraits.gridy = 5;
		constraits.gridx = 1;
		constraits.gridwidth = 2;
		// Read-only; only populateConnectionString writes to it.
		connectionURLTextField.setEditable(false);
		panel.add(connectionURLTextField, constraits);
		
		constraits = new GridBagConstraints();
		constraits.anchor = GridBagConstraints.WEST;
		constraits.insets = new Insets(0, 20, 0, 10);
		constraits.gridy =  6;
		constraits.gridx = 0;
		
		JLabel userNameLabel = new JLabel();
		userNameLabel.setText(ResourceManager.getString("db.username"));
		panel.add(userNameLabel, constraits);
		
		constraits = new GridBagConstraints();
		constraits.fill = GridBagConstraints.HORIZONTAL;
		constraits.insets = new Insets(0, 0, 0, 20);
		constraits.weightx = 1.0;
		constraits.gridy = 6;
		constraits.gridx = 1;
		constraits.gridwidth = 2;
		userNameTextField.getDocument().addDocumentListener(validationListener);
		panel.add(userNameTextField, constraits);
		
		// The later NORTHWEST anchor replaces WEST, so the password label aligns with the top of
		// its row.
		constraits = new GridBagConstraints();
		constraits.anchor = GridBagConstraints.WEST;
		constraits.insets = new Insets(0, 20, 10, 10);
		constraits.gridy =  7;
		constraits.gridx = 0;
		constraits.anchor = GridBagConstraints.NORTHWEST;
		JLabel passwordLabel = new JLabel();
		passwordLabel.setText(ResourceManager.getString("db.password"));
		panel.add(passwordLabel, constraits);
		
		constraits = new GridBagConstraints();
		constraits.fill = GridBagConstraints.HORIZONTAL;
		constraits.insets = new Insets(0, 0, 10, 20);
		constraits.weightx = 1.0;
		constraits.anchor = GridBagConstraints.NORTH;
		// The last row takes all spare vertical height, and the NORTH anchors keep the form pinned
		// to the top of the panel.
		constraits.weighty = 1.0;
		constraits.gridy = 7;
		constraits.gridx = 1;
		constraits.gridwidth = 2;
		passwordTextField.getDocument().addDocumentListener(validationListener);
		panel.add(passwordTextField, constraits);
		
		panel.setBorder(BorderFactory.createEtchedBorder());
		//listen for changes
		hostTextField.getDocument().addDocumentListener(listener);
		portNumberTextField.getDocument().addDocumentListener(listener);
		databaseTextField.getDocument().addDocumentListener(listener);
		classLocationTextField.getDocument().addDocumentListener(listener);
		userNameTextField.getDocument().addDocumentListener(listener);
		passwordTextField.getDocument().addDocumentListener(listener);
		
	}
	
	protected void populateConnectionString() {
		String db = databaseTextField.getText().trim();
		String port = portNumberTextField.getText().trim();
		String host = hostTextField.getText().trim();
		
		// jdbc:oracle:thin:@dbhost.example:1521:sampledb
		String connectionString = new StringBuffer("jdbc:oracle:thin:@").append(host).append(":").append(port).append(":").append(db).toString();
		
		connectionURLTextField.setText(connectionString);
	}
	
	/**
	 * User name and password are not required, and the jar location is only checked for text here,
	 * not for existence. A host of three spaces trims to empty and disables the button.
	 */
	protected void validate() {
		String host = hostTextField.getText().trim();
		String port = portNumberTextField.getText().trim();
		String db = databaseTextField.getText().trim();
		String driverClassLocation = classLocationTextField.getText().trim();
		boolean ok = host.length()!=0 && port.length()!=0 && db.length()!=0 && driverClassLocation.length()!=0;
		
		this.nextButton.setEnabled(ok);
	}

	/**
	 * A directory or a missing path fails and shows an error dialog quoting the trimmed path; only
	 * an existing regular file lets the wizard move on.
	 */
	public boolean isOKToProceed() {
		File file = new File(this.classLocationTextField.getText().trim());
		if (file.exists() && file.isFile()) return true;
		else {
			JOptionPane.showMessageDialog(panel, 
					ResourceManager.getString("db.library.not.found.message", new String[]{this.classLocationTextField.getText().trim()}),
					ResourceManager.getString("db.library.not.found.title"), 
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

	}
	
	/**
	 * Each of the three document events, including attribute-only changes, re-runs the same
	 * emptiness check.
	 */
	class TextValidationListener implements DocumentListener {

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
		 */
		public void changedUpdate(DocumentEvent documentevent) {
			validate();
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
		 */
		public void insertUpdate(DocumentEvent documentevent) {
			validate();
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
		 */
		public void removeUpdate(DocumentEvent documentevent) {
			validate();
		}
		
	}
	
	/**
	 * Always rebuilds the URL before validating, so the displayed URL matches the fields that
	 * validate just checked.
	 */
	class TextModificationListener implements DocumentListener {

		
		public void changedUpdate(DocumentEvent documentevent) {
			populateConnectionString();
			validate();
		}

		public void insertUpdate(DocumentEvent documentevent) {
			populateConnectionString();
			validate();
		}

		public void removeUpdate(DocumentEvent documentevent) {
			populateConnectionString();
			validate();
		}
		
	}
	
	/**
	 * Any edit sets the dirty flag; this listener never clears it, so resetting it is left to the
	 * collector's owner.
	 */
	class TextModificationDirtyStatusListener implements DocumentListener {
		public void changedUpdate(DocumentEvent e) {
			//the states are dirty
			properties.setDirty(true);
		}
		
		public void insertUpdate(DocumentEvent e) {
			//the states are dirty
			properties.setDirty(true);
		}
		
		public void removeUpdate(DocumentEvent e) {
			//the states are dirty
			properties.setDirty(true);
		}
	}
	
}
