/*
 * Builds a form for DB2 connection settings and keeps it in step with a shared
 * PropertiesCollector. The constructor lays out the fields, and init must then supply the
 * collector and the Next button, because populate, saveStates, validate and the dirty listener all
 * use them. populate copies stored values into the fields, saveStates writes them back, and the
 * getters pass connection details to callers. Three document listeners tie edits together: one
 * rebuilds the JDBC URL and revalidates, one only revalidates, and one marks the collector dirty.
 * validate enables Next when host, port, database and driver location are all non-blank, and
 * isOKToProceed then checks that the location is an existing file.
 */
package com.torvevia.erps.psft.epm.gui.pages.db;

import com.torvevia.erps.psft.epm.gui.pages.PropertiesCollector;
import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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

public class DB2ServerPanelPage implements IDBPanelPage{
	/**
	 * Fixed JDBC driver class: getDriverClass returns it and the read-only driver field shows it,
	 * and no property can override it.
	 */
	protected final static String DRIVER_CLASS="com.ibm.db2.jcc.DB2Driver";
    private JButton nextButton;
    private JPanel panel = new JPanel();
    /**
     * Attached only to the database, host and port fields, which are the three parts of the
     * connection URL, so edits to class location, user name or password don't rebuild it.
     */
    private TextModificationListener modificationListener = new TextModificationListener();
    /**
     * Attached to every editable field, including user name and password, although validate only
     * looks at host, port, database and class location.
     */
    private TextValidationListener validationListener = new TextValidationListener();
    /**
     * Marks the collector dirty on any edit of the six editable fields; populate detaches it while
     * loading so that restoring saved values doesn't count as a change.
     */
    protected TextModificationDirtyStatusListener listener = new TextModificationDirtyStatusListener();
    /**
     * Null until init runs; saveStates, populate and the dirty listener all dereference it.
     */
    protected PropertiesCollector properties;
    public DB2ServerPanelPage() {
        // The text fields declared below already exist here, because field initializers run before
        // the constructor body wherever they appear in the class.
        initPanel();
    }
    /**
     * a JPasswordField for password
     */
    protected JPasswordField passwordTextField = new JPasswordField();
    /**
     * JTextField for user name
     */
    protected JTextField userNameTextField = new JTextField();
    /**
     * JTextField for class location
     */
    protected JTextField classLocationTextField = new JTextField();
    /**
     * JTextField for connection string
     */
    protected JTextField connectionURLTextField = new JTextField();
    /**
     * JTextField for database name
     */
    protected JTextField databaseTextField = new JTextField();
    /**
     * JTextField for host
     */
    protected JTextField hostTextField = new JTextField();
    /**
     * JTextField for port number
     */
    protected JTextField portNumberTextField = new IntegerTextField();
    /**
     * JTextField for driver class
     */
    protected JTextField driverClassTextField = new JTextField();

	public String getName() {
		return ResourceManager.getString("db.db2");
	}

	public String getConnectionURL() {
		// Returns the read-only URL as last built by populateConnectionString.
		return connectionURLTextField.getText().trim();
	}

	public String getUserName() {
		return userNameTextField.getText().trim();
	}

	public String getPassword() {
		// Unlike the other getters this does not trim, so leading or trailing spaces in a password
		// are kept; String.valueOf builds a new string from the field's char array.
		return String.valueOf(passwordTextField.getPassword());
	}

	public String getClassLocation() {
		return classLocationTextField.getText().trim();
	}

	public String getDriverClass() {
		// Returns the constant whatever the driver field shows.
		return DRIVER_CLASS;
	}
    
    
    /**
     * saves all the states to the property object
     */
    public void saveStates() {
    	// Host, port, database and class location go under db2-prefixed keys, while user name and
    	// password use db.* keys without the db2 prefix.
    	properties.setProperty("db2.db.host",hostTextField.getText().trim());
    	properties.setProperty("db2.db.port",portNumberTextField.getText().trim());
    	properties.setProperty("db2.db.sid",databaseTextField.getText().trim());
    	properties.setProperty("db2.db.class.location",classLocationTextField.getText().trim());
    	properties.setProperty("db.user.name",userNameTextField.getText().trim());
    	// The password is stored untrimmed, matching getPassword.
    	properties.setProperty("db.password",String.valueOf(passwordTextField.getPassword()));
    }
    
    /**
     * This method fills all the states in the page
     */
    public void populate() {
        // Detaching the dirty listener first means the setText calls below don't mark the
        // collector dirty; the URL and validation listeners stay attached and still fire.
        hostTextField.getDocument().removeDocumentListener(listener); 
        portNumberTextField.getDocument().removeDocumentListener(listener);
        databaseTextField.getDocument().removeDocumentListener(listener); 
        classLocationTextField.getDocument().removeDocumentListener(listener);
        userNameTextField.getDocument().removeDocumentListener(listener); 
        passwordTextField.getDocument().removeDocumentListener(listener);        
        
    	// A missing key gives null, and setText(null) simply clears the field.
    	hostTextField.setText(properties.getProperty("db2.db.host"));
    	// IntegerDocument drops the whole inserted string if any character isn't a digit, so a
    	// stored "50000" loads but "5000x" leaves the port field empty.
    	portNumberTextField.setText(properties.getProperty("db2.db.port"));
    	databaseTextField.setText(properties.getProperty("db2.db.sid"));
        classLocationTextField.setText(properties.getProperty("db2.db.class.location"));
        userNameTextField.setText(properties.getProperty("db.user.name"));
        passwordTextField.setText(properties.getProperty("db.password"));
        // The driver field has no listeners, so setting it fires nothing.
        driverClassTextField.setText(DRIVER_CLASS);

        // Called directly because setText fires no document events when an empty field stays
        // empty, so with no stored values the listeners would never build the URL or set the Next
        // button.
        populateConnectionString();
        validate();
        // Re-attached only after loading, so from here on every user edit marks the collector
        // dirty.
        hostTextField.getDocument().addDocumentListener(listener); 
        portNumberTextField.getDocument().addDocumentListener(listener);
        databaseTextField.getDocument().addDocumentListener(listener); 
        classLocationTextField.getDocument().addDocumentListener(listener);
        userNameTextField.getDocument().addDocumentListener(listener); 
        passwordTextField.getDocument().addDocumentListener(listener);
    }
    
    /**
     *  stores the properties collector and the next button
     */
    public void init(PropertiesCollector properties,JButton nextButton) {
    	// Must run before populate, saveStates or any edit that triggers validate, which calls
    	// setEnabled on this button.
    	this.properties = properties;
        this.nextButton = nextButton;
    }
    
    /**
     * Returns the JPanel for DB2 server page
     */
    public JPanel getPanel() {
        // The same panel instance is returned on every call; the constructor builds it once.
        return panel;
    }
    
    /**
     * creates the GUI components
     */
    private void initPanel(){
        // Eight rows, from the top: database, host, port, driver, class location, URL, user name,
        // password. Column 0 holds labels and the fields span columns 1 and 2, except in the class
        // location row, where the field takes column 1 and the Browse button column 2.
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints;
        
        //
        // database name label constraints
        //
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // Only the first row gets a top inset of 10, giving space above the form; the password
        // field's bottom inset of 10 does the same below it.
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 10);
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0;
        JLabel databaseLabel = new JLabel();
        databaseLabel.setText(ResourceManager.getString("db.database"));
        panel.add(databaseLabel, gridBagConstraints);

        //
        // database name text field constraints
        //
        gridBagConstraints = new GridBagConstraints();
        // weightx 1.0 with horizontal fill gives the field columns all extra width while labels
        // keep their preferred size.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 20);
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = 2;
        // The database name is part of the URL, so this field gets both the URL-rebuilding
        // listener and the validation listener.
        databaseTextField.getDocument().addDocumentListener(modificationListener);
        databaseTextField.getDocument().addDocumentListener(validationListener);
        panel.add(databaseTextField, gridBagConstraints);
        
        //
        // host label constraints
        //
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 0,10);
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridx = 0;
        JLabel hostLabel = new JLabel();
        hostLabel.setText(ResourceManager.getString("db.host"));
        panel.add(hostLabel, gridBagConstraints);

        //
        // port label constraints
        //
        GridBagConstraints portLabelGBC = new GridBagConstraints();
        portLabelGBC.insets = new java.awt.Insets(0, 20, 0, 10);
        portLabelGBC.anchor = GridBagConstraints.WEST;
        portLabelGBC.gridy = 2;
        portLabelGBC.gridx = 0;
        
        //
        // add host text field 
        //
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;        
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridx = 1;
        panel.add(hostTextField, gridBagConstraints);
        hostTextField.getDocument().addDocumentListener(modificationListener);
        hostTextField.getDocument().addDocumentListener(validationListener);
        JLabel portLabel = new JLabel();
        portLabel.setText(ResourceManager.getString("db.port.number"));
        panel.add(portLabel, portLabelGBC);

        //
        // driver label constraints
        //
        GridBagConstraints driverLabelGBC = new GridBagConstraints();
        driverLabelGBC.insets = new java.awt.Insets(0, 20, 0, 10);
        driverLabelGBC.anchor = GridBagConstraints.WEST;
        driverLabelGBC.gridy = 3;
        driverLabelGBC.gridx = 0;
        
        //
        // add port text field 
        //
        GridBagConstraints portFieldGBC = new GridBagConstraints();
        portFieldGBC.insets = new java.awt.Insets(0, 0, 0, 20);
        portFieldGBC.weightx = 1.0;
        portFieldGBC.fill = GridBagConstraints.HORIZONTAL;
        portFieldGBC.gridy = 2;
        portFieldGBC.gridx = 1;
        portFieldGBC.gridwidth = 2;
        panel.add(portNumberTextField, portFieldGBC);
        portNumberTextField.getDocument().addDocumentListener(modificationListener);
        portNumberTextField.getDocument().addDocumentListener(validationListener);
        
        JLabel driverLabel = new JLabel();
        driverLabel.setText(ResourceManager.getString("db.driver"));
        panel.add(driverLabel, driverLabelGBC);
        
        //
        // class location label constraints
        //
        
        GridBagConstraints classLocationLabelGBC = new GridBagConstraints();
        classLocationLabelGBC.anchor = GridBagConstraints.WEST;
        classLocationLabelGBC.insets = new java.awt.Insets(0, 20, 0, 10);
        classLocationLabelGBC.gridy = 4;
        classLocationLabelGBC.gridx = 0;
        //add driver class text field 
        GridBagConstraints driverFieldGBC = new GridBagConstraints();
        driverFieldGBC.insets = new java.awt.Insets(0, 0, 0, 20);
        driverFieldGBC.fill = GridBagConstraints.HORIZONTAL;
        driverFieldGBC.weightx = 1.0;        
        driverFieldGBC.gridy = 3;
        driverFieldGBC.gridx = 1;
        driverFieldGBC.gridwidth = 2;
        // Read-only because the value is always DRIVER_CLASS.
        driverClassTextField.setEditable(false);
        panel.add(driverClassTextField, driverFieldGBC);
        
        JLabel classLocationLabel = new JLabel(); 
        classLocationLabel.setText(ResourceManager.getString("db.location"));
        panel.add(classLocationLabel, classLocationLabelGBC);
        
        //
        // connection string label constraints
        //
        GridBagConstraints classConnectionURLGBC = new GridBagConstraints();
        classConnectionURLGBC.anchor = GridBagConstraints.WEST;
        classConnectionURLGBC.insets = new java.awt.Insets(0, 20, 0, 10);
        classConnectionURLGBC.gridy = 5;
        classConnectionURLGBC.gridx = 0;
        
        //add class location text field 
        GridBagConstraints classLocationTextFieldgridBagConstraints = new GridBagConstraints();
        // No gridwidth is set, so this field spans one column and leaves column 2 of the row for
        // the Browse button.
        classLocationTextFieldgridBagConstraints.weightx = 1.0;
        classLocationTextFieldgridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        classLocationTextFieldgridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
        classLocationTextFieldgridBagConstraints.gridy = 4;
        classLocationTextFieldgridBagConstraints.gridx = 1;
        panel.add(classLocationTextField, classLocationTextFieldgridBagConstraints);
        // Only validation is attached, because the class location isn't part of the URL.
        classLocationTextField.getDocument().addDocumentListener(validationListener);
        
        GridBagConstraints classLocationBrowseButtonGBC = new GridBagConstraints();
        classLocationBrowseButtonGBC.fill = GridBagConstraints.HORIZONTAL;
        classLocationBrowseButtonGBC.insets = new java.awt.Insets(0, 0, 0, 20);
        classLocationBrowseButtonGBC.gridy = 4;
        classLocationBrowseButtonGBC.gridx = 2;
        JButton classBrowseButton = new JButton();
        classBrowseButton.setText(ResourceManager.getString("browse"));
        classBrowseButton.addActionListener(new java.awt.event.ActionListener() { 
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // invokeLater defers the modal chooser until after the button's click handling has
                // returned.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The chooser opens at the path currently in the field.
                        JFileChooser fileChooser = new JFileChooser(new File(classLocationTextField.getText().trim()));
                        fileChooser.setFileFilter(new FileFilter() {
                            public boolean accept(File f) {
                                // Directories are accepted so the user can navigate into them; the
                                // suffix check is case-sensitive, so "driver.JAR" is hidden.
                                return f.getName().endsWith(".jar")||f.isDirectory();
                            }
                            
                            public String getDescription() {
                                return ResourceManager.getString("SDKClassPathPage.jar.file.filter");
                            }
                        });
                        
                        // Removes the all-files choice, so the jar filter is the only one offered.
                        fileChooser.setAcceptAllFileFilterUsed(false);
                        if (fileChooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                            // setText already fires the validation listener; the next line repeats
                            // the check directly.
                            classLocationTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());
                            validate(); 
                        }
                    }
                    
                });
            }
        });
        panel.add(classBrowseButton,classLocationBrowseButtonGBC );
        
        JLabel connectionURLLabel = new JLabel();
        connectionURLLabel.setText(ResourceManager.getString("db.url"));
        panel.add(connectionURLLabel, classConnectionURLGBC);
        
        
        //add connection string text field 
        GridBagConstraints classConnectionURLTextFieldgCB = new GridBagConstraints();
        classConnectionURLTextFieldgCB.fill = GridBagConstraints.HORIZONTAL;
        classConnectionURLTextFieldgCB.insets = new java.awt.Insets(0, 0, 0, 20);
        classConnectionURLTextFieldgCB.weightx = 1.0;         
        classConnectionURLTextFieldgCB.gridy = 5;
        classConnectionURLTextFieldgCB.gridx = 1;
        classConnectionURLTextFieldgCB.gridwidth = 2;
        // Read-only: populateConnectionString is its only writer, driven by edits to host, port
        // and database.
        connectionURLTextField.setEditable(false);
        panel.add(connectionURLTextField, classConnectionURLTextFieldgCB);
        
        GridBagConstraints userNameLabelGBC = new GridBagConstraints();
        userNameLabelGBC.anchor = GridBagConstraints.WEST;
        userNameLabelGBC.insets = new java.awt.Insets(0, 20, 0, 10);
        userNameLabelGBC.gridy = 6;
        userNameLabelGBC.gridx = 0;
        JLabel userNameLabel = new JLabel();
        userNameLabel.setText(ResourceManager.getString("db.username"));
        panel.add(userNameLabel, userNameLabelGBC);

        //
        // add user name text field 
        //
        GridBagConstraints userNameFieldGBC = new GridBagConstraints();
        userNameFieldGBC.fill = GridBagConstraints.HORIZONTAL;
        userNameFieldGBC.insets = new java.awt.Insets(0, 0, 0, 20);
        userNameFieldGBC.weightx = 1.0;        
        userNameFieldGBC.gridy = 6;
        userNameFieldGBC.gridx = 1;
        userNameFieldGBC.gridwidth = 2;
        userNameTextField.getDocument().addDocumentListener(validationListener);
        panel.add(userNameTextField, userNameFieldGBC);
        
        //
        // password label constraits
        //
        GridBagConstraints passwordLabelGBC = new GridBagConstraints();
        passwordLabelGBC.anchor = GridBagConstraints.WEST;
        passwordLabelGBC.insets = new java.awt.Insets(0, 20, 0, 10);
        passwordLabelGBC.gridy = 7;
        passwordLabelGBC.gridx = 0;
        // This overrides the WEST anchor set above, so the label sits at the top-left of its cell
        // in the stretched last row.
        passwordLabelGBC.anchor = GridBagConstraints.NORTHWEST;
        JLabel passwordLabel = new JLabel();
        passwordLabel.setText(ResourceManager.getString("db.password"));
        panel.add(passwordLabel, passwordLabelGBC);
        
        //
        //  add password text field
        //
        GridBagConstraints passwordFieldGBC = new GridBagConstraints();
        passwordFieldGBC.fill = GridBagConstraints.HORIZONTAL;
        passwordFieldGBC.insets = new java.awt.Insets(0, 0, 10, 20);
        passwordFieldGBC.weightx = 1.0;
        // weighty 1.0 gives this last row all spare vertical height; with the NORTH anchor and
        // horizontal fill the field stays at the top of that row, which keeps the form packed
        // upward.
        passwordFieldGBC.weighty = 1.0;
        passwordFieldGBC.gridy = 7;
        passwordFieldGBC.gridx = 1;
        passwordFieldGBC.gridwidth = 2;
        passwordFieldGBC.anchor = GridBagConstraints.NORTH;
        passwordTextField.getDocument().addDocumentListener(validationListener);
        panel.add(passwordTextField, passwordFieldGBC);
        panel.setBorder(BorderFactory.createEtchedBorder());
        
        // Attached last; populate later detaches and reattaches these same six registrations.
        hostTextField.getDocument().addDocumentListener(listener); 
        portNumberTextField.getDocument().addDocumentListener(listener);
        databaseTextField.getDocument().addDocumentListener(listener); 
        classLocationTextField.getDocument().addDocumentListener(listener);
        userNameTextField.getDocument().addDocumentListener(listener); 
        passwordTextField.getDocument().addDocumentListener(listener);

    }
    
    protected void populateConnectionString() {
        String databaseName = databaseTextField.getText().trim();
        String portNumber = portNumberTextField.getText().trim();
        String hostName = hostTextField.getText().trim();
        // jdbc:db2://<host>:<port>/<database>
        StringBuffer connectionURL = new StringBuffer("jdbc:db2://").append(hostName).append(":").append(portNumber).append("/").append(databaseName);
        connectionURLTextField.setText(connectionURL.toString());
    }
    
    /**
     * validate the page, enable next button if
     * successful
     */
    protected void validate() {
        String hostName = hostTextField.getText().trim();
        String portNumber = portNumberTextField.getText().trim();
        String databaseName = databaseTextField.getText().trim();
        String classLocation = classLocationTextField.getText().trim();
        // User name and password may be empty; only these four must be non-blank, so a host of
        // only spaces still keeps Next disabled.
        boolean enableNext = ((hostName.length() != 0) && 
                (portNumber.length() != 0) &&
                (databaseName.length() != 0)&&
                (classLocation.length() != 0));
        nextButton.setEnabled(enableNext);
    }

	public boolean isOKToProceed() {
		// Unlike validate, this checks the file system: the path must exist and be a regular file,
		// so a directory or a missing jar fails.
		File driverZipFile = new File(classLocationTextField.getText().trim());
		boolean returnValue = driverZipFile.exists()&&driverZipFile.isFile();
		if(!returnValue){
			// The trimmed path fills the message's argument, and the modal error dialog must be
			// closed before false is returned.
			JOptionPane.showMessageDialog(panel,ResourceManager.getString("db.library.not.found.message",new String[]{classLocationTextField.getText().trim()}), ResourceManager.getString("db.library.not.found.title"), JOptionPane.ERROR_MESSAGE);
		}
		return returnValue;
	}
	
    /**
     * Only ever sets the flag to true; nothing in this page clears it.
     */
    class TextModificationDirtyStatusListener implements DocumentListener {
        public void changedUpdate(DocumentEvent e) {
            properties.setDirty(true);
        }
        
        public void insertUpdate(DocumentEvent e) {
            properties.setDirty(true);
        }
  
        public void removeUpdate(DocumentEvent e) {
            properties.setDirty(true);
        }

    }

    /**
     * Keeps the URL and the Next button current as host, port or database change; each event
     * rebuilds the URL first, then validates.
     */
    class TextModificationListener implements DocumentListener {
        /**
         * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
         */
        public void changedUpdate(DocumentEvent e) {
            populateConnectionString();
            validate();
        }

        /**
         * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
         */
        public void insertUpdate(DocumentEvent e) {
            populateConnectionString();
            validate();
        }

        /**
         * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
         */
        public void removeUpdate(DocumentEvent e) {
            populateConnectionString();
            validate();
        }

    }
    
    /**
     * Rechecks the Next button on any edit to the fields it is attached to.
     */
    class TextValidationListener implements DocumentListener {
        /**
         * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
         */
        public void changedUpdate(DocumentEvent e) {
            validate();
        }

        /**
         * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
         */
        public void insertUpdate(DocumentEvent e) {
            validate();
        }

        /**
         * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
         */
        public void removeUpdate(DocumentEvent e) {
            validate();
        }

    }
}
