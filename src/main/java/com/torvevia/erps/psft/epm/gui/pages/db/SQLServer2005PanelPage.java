/*
 * Shows a Swing form for SQL Server JDBC connection settings, keeps it in step with a shared
 * PropertiesCollector, and turns a wizard's Next button on or off. The constructor builds the grid
 * and attaches three document listeners: one rebuilds the read-only connection URL, one re-checks
 * which required fields are filled, and one marks the settings dirty. init must run before
 * populate, saveStates or any field edit, because those paths use properties and nextButton.
 * populate loads stored values into the fields, saveStates writes them back, and isOKToProceed
 * checks on disk that the driver jar is present in the chosen directory.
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

public class SQLServer2005PanelPage implements IDBPanelPage
{
    /**
     * Shown in the read-only driver field by populate and returned by getDriverClass; the user
     * never edits it.
     */
    protected static final String DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    /**
     * Jar names expected inside the chosen directory; getClassLocation and isOKToProceed both loop
     * over this array, so adding a name here adds it to both.
     */
    private static final String[] DRIVER_FILES = new String[] { "sqljdbc.jar" };
    /**
     * Set only by init; it stays null until then, so saveStates, populate and the dirty listener
     * depend on init having run.
     */
    protected PropertiesCollector properties; 
    protected JPasswordField passwordTextField = new JPasswordField();
    protected JTextField userNameTextField = new JTextField();
    protected JTextField classLocationTextField = new JTextField();
    protected JTextField connectionURLTextField = new JTextField();
    protected JTextField databaseTextField = new JTextField();
    protected JTextField portNumberTextField = new IntegerTextField();
    protected JTextField hostTextField = new JTextField();
    protected JTextField driverClassTextField = new JTextField();
    /**
     * Sets the dirty flag and is shared by the six editable input fields; populate detaches it
     * while loading, so anything that fills fields in code should do the same.
     */
    protected TextModificationDirtyStatusListener listener = new TextModificationDirtyStatusListener();
    /**
     * Rebuilds the connection URL; attached to the database, host, port, user name and password
     * fields.
     */
    private TextModificationListener modificationListener = new TextModificationListener();
    /**
     * Re-runs validate on each change to database, host, port, class location, user name and
     * password.
     */
    private TextValidationListener verificationListener = new TextValidationListener();
    private JPanel panel = new JPanel();
    private JButton nextButton;

    /**
     * Builds the components and attaches the listeners; the page is not usable until init supplies
     * properties and the Next button.
     */
    public SQLServer2005PanelPage()
    {
        initPanel();
    }
    
    public void init(PropertiesCollector properties, JButton nextButton)
    {
        this.properties = properties;
        this.nextButton = nextButton;
    }
    
    public String getName()
    {
        return ResourceManager.getString("db.sql2005");
    }

    public String getDriverClass()
    {
        return DRIVER_CLASS;
    }

    public String getConnectionURL()
    {
        return connectionURLTextField.getText().trim();
    }

    public String getUserName()
    {
        return userNameTextField.getText().trim();
    }
    
    /**
     * Unlike the other getters, this does not trim, so leading or trailing spaces in a password
     * are kept.
     */
    public String getPassword()
    {
        return String.valueOf(passwordTextField.getPassword());
    }

    /**
     * For each driver file name, resolves it against the trimmed directory field and joins the
     * absolute paths with semicolons; with the single entry, a directory of C:\jdbc gives
     * C:\jdbc\sqljdbc.jar.
     */
    public String getClassLocation()
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < DRIVER_FILES.length; i++)
        {
            File file = new File(classLocationTextField.getText().trim(), 
                    DRIVER_FILES[i]);
            // The separator goes only between entries, so one file gives no trailing semicolon.
            if (i > 0)
                sb.append(";");
            sb.append(file.getAbsolutePath());
        }

        return sb.toString();
    }

    /**
     * Host, port, database and class location go under sql-prefixed keys, while user name and
     * password use the db.* keys; the URL and driver class are not stored because populate derives
     * them again.
     */
    public void saveStates() 
    {
        properties.setProperty("sql.db.host", hostTextField.getText().trim());
        properties.setProperty("sql.db.port", portNumberTextField.getText().trim());
        properties.setProperty("sql.db.database", databaseTextField.getText().trim());
        properties.setProperty("sql.db.class.location", classLocationTextField.getText().trim());
        properties.setProperty("db.user.name", userNameTextField.getText().trim());
        properties.setProperty("db.password", String.valueOf(passwordTextField.getPassword()));
    }

    /**
     * Loads saved values into the fields. The dirty-status listener is detached first so that
     * loading does not mark the settings unsaved, and is attached again at the end.
     */
    public void populate()
    {
        // setText fires remove and insert events, so the dirty listener must be off first or
        // loading saved values would mark the settings unsaved.
        hostTextField.getDocument().removeDocumentListener(listener);
        portNumberTextField.getDocument().removeDocumentListener(listener);
        databaseTextField.getDocument().removeDocumentListener(listener);
        classLocationTextField.getDocument().removeDocumentListener(listener);
        userNameTextField.getDocument().removeDocumentListener(listener);
        passwordTextField.getDocument().removeDocumentListener(listener); 

        // The URL and validation listeners stay attached and fire on each setText; the explicit
        // calls below make sure the final URL and the Next button state match all loaded values
        // together.
        hostTextField.setText(properties.getProperty("sql.db.host"));
        portNumberTextField.setText(properties.getProperty("sql.db.port"));
        databaseTextField.setText(properties.getProperty("sql.db.database"));
        classLocationTextField.setText(properties.getProperty("sql.db.class.location"));
        userNameTextField.setText(properties.getProperty("db.user.name"));
        passwordTextField.setText(properties.getProperty("db.password"));
        // The driver field cannot be edited, so it is filled from the constant here and not from
        // stored properties.
        driverClassTextField.setText(DRIVER_CLASS);
        populateConnectionString();
        
        // Uses nextButton, which is another reason populate must follow init.
        validate();
        
        // Attached again so that only edits made after loading count as unsaved changes.
        hostTextField.getDocument().addDocumentListener(listener);
        portNumberTextField.getDocument().addDocumentListener(listener);
        databaseTextField.getDocument().addDocumentListener(listener);
        classLocationTextField.getDocument().addDocumentListener(listener);
        userNameTextField.getDocument().addDocumentListener(listener);
        passwordTextField.getDocument().addDocumentListener(listener);
    }

    public JPanel getPanel()
    {
        return panel;
    }
    
    /**
     * Lays out eight rows: labels in column 0, fields spanning columns 1 and 2, except row 4,
     * where the class location field takes column 1 and the browse button column 2. The rows, from
     * 0, are database, host, port, driver, location, URL, user name and password.
     */
    private void initPanel()
    {
        panel.setLayout(new GridBagLayout());

        // database
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(10, 20, 0, 10);
        c.gridy = 0;
        c.gridx = 0;
        JLabel label = new JLabel();
        label.setText(ResourceManager.getString("db.database"));
        panel.add(label, c);

        c = new GridBagConstraints();
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 0, 0, 20);
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTH;
        c.gridx = 1;
        c.gridwidth = 2;
        databaseTextField.getDocument().addDocumentListener(modificationListener);
        databaseTextField.getDocument().addDocumentListener(verificationListener);
        panel.add(databaseTextField, c);

        // host
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 20, 0, 10);
        c.gridy = 1;
        c.gridx = 0;
        label = new JLabel();
        label.setText(ResourceManager.getString("db.host"));
        panel.add(label, c);

        // port number
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.insets = new Insets(0, 20, 0, 10);
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.gridy = 2;
        labelConstraints.gridx = 0;
        
        // host text field
        c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 0, 20);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridy = 1;
        c.gridwidth = 2;
        c.gridx = 1;
        c.anchor = GridBagConstraints.NORTH;
        hostTextField.getDocument().addDocumentListener(modificationListener);
        hostTextField.getDocument().addDocumentListener(verificationListener);
        panel.add(hostTextField, c);
        
        label = new JLabel();
        label.setText(ResourceManager.getString("db.port.number"));
        panel.add(label, labelConstraints);
        
        labelConstraints = new GridBagConstraints();
        labelConstraints.insets = new Insets(0, 20, 0, 10);
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.gridy = 3;
        labelConstraints.gridx = 0;

        // port number field
        c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 0, 20);
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        c.gridy = 2;
        c.gridx = 1;
        c.gridwidth = 2;
        portNumberTextField.getDocument().addDocumentListener(modificationListener);
        portNumberTextField.getDocument().addDocumentListener(verificationListener);
        panel.add(portNumberTextField, c);

        // driver class
        label = new JLabel();
        label.setText(ResourceManager.getString("db.driver"));
        panel.add(label, labelConstraints);

        // geometric constraints
        labelConstraints = new GridBagConstraints();
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.insets = new Insets(0, 20, 0, 10);
        labelConstraints.gridy = 4;
        labelConstraints.gridx = 0;

        // driver class name field
        c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 0, 20);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;        
        c.gridy = 3;
        c.gridx = 1;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.NORTH;
        driverClassTextField.setEditable(false);
        panel.add(driverClassTextField, c);

        // class location
        label = new JLabel();
        label.setText(ResourceManager.getString("db.location"));
        panel.add(label, labelConstraints);

        // geometric constraints
        labelConstraints = new GridBagConstraints();
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.insets = new Insets(0, 20, 0, 10);
        labelConstraints.gridy = 5;
        labelConstraints.gridx = 0;

        // class location field
        c = new GridBagConstraints();
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.NORTH;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, 20);
        c.gridy = 4;
        c.gridx = 1;
        // Only the validation listener is attached, because the class location is not part of the
        // URL.
        classLocationTextField.getDocument().addDocumentListener(verificationListener);
        panel.add(classLocationTextField, c);

        // browse button
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, 20);
        c.gridy = 4;
        c.gridx = 2;
        c.anchor = GridBagConstraints.NORTH;
        JButton button = new JButton();
        button.setText(ResourceManager.getString("browse"));
        button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The chooser opens after the current button event has finished instead of
                    // inside the listener.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // Starts browsing from whatever directory is currently typed in the
                            // field.
                            JFileChooser chooser = new JFileChooser(new File(
                                    classLocationTextField.getText().trim()));
                            // Removing the accept-all filter and setting directory-only mode
                            // limits selection to folders, which getClassLocation then joins with
                            // the jar names.
                            chooser.setAcceptAllFileFilterUsed(false);
                            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                            chooser.setFileFilter(new FileFilter()
                            {
                                public boolean accept(File f)
                                {
                                    return f.isDirectory();
                                }

                                public String getDescription()
                                {
                                    return "Directories";
                                }
                            });
            
                            // A cancelled dialog leaves the field unchanged; on approval the
                            // chosen absolute path replaces the text, which fires the field's
                            // listeners.
                            if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION)
                            {
                                classLocationTextField.setText(chooser.getSelectedFile().getAbsolutePath());
                                validate();
                            }
                        }
                    });
                }
            });

        panel.add(button, c);

        // connection URL
        label = new JLabel();
        label.setText(ResourceManager.getString("db.url"));
        panel.add(label, labelConstraints);

        // connection URL field
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, 20);
        c.weightx = 1.0;
        c.gridy = 5;
        c.gridx = 1;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.NORTH;
        // Read-only because populateConnectionString rewrites it from host, port and database on
        // each change.
        connectionURLTextField.setEditable(false);
        panel.add(connectionURLTextField, c);

        // geometric constraints
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 20, 0, 10);
        c.gridy = 6;
        c.gridx = 0;
        // This replaces the WEST anchor set a few lines above, so the user name label is anchored
        // NORTHWEST like the other labels.
        c.anchor = GridBagConstraints.NORTHWEST;

        // user name
        label = new JLabel();
        label.setText(ResourceManager.getString("db.username"));
        panel.add(label, c);

        // user name field
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, 20);
        c.weightx = 1.0;
        c.gridy = 6;
        c.gridx = 1;
        c.anchor = GridBagConstraints.NORTH;
        c.gridwidth = 2;
        userNameTextField.getDocument().addDocumentListener(modificationListener);
        userNameTextField.getDocument().addDocumentListener(verificationListener);
        panel.add(userNameTextField, c);

        // geometric constraints
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 20, 10, 10);
        c.gridy = 7;
        c.gridx = 0;

        // password
        label = new JLabel();
        label.setText(ResourceManager.getString("db.password"));
        panel.add(label, c);

        // password field
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 10, 20);
        c.weightx = 1.0;
        // Only the last row has vertical weight, so extra height collects below the password row
        // and the form stays packed at the top.
        c.weighty = 1.0;
        c.gridy = 7;
        c.gridx = 1;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.NORTH;
        passwordTextField.getDocument().addDocumentListener(modificationListener);
        passwordTextField.getDocument().addDocumentListener(verificationListener);
        panel.add(passwordTextField, c);
        panel.setBorder(BorderFactory.createEtchedBorder());
        
        // mark the settings unsaved on any change
        hostTextField.getDocument().addDocumentListener(listener);
        portNumberTextField.getDocument().addDocumentListener(listener);
        databaseTextField.getDocument().addDocumentListener(listener);
        classLocationTextField.getDocument().addDocumentListener(listener);
        userNameTextField.getDocument().addDocumentListener(listener);
        passwordTextField.getDocument().addDocumentListener(listener);
    }

    protected void populateConnectionString()
    {
        String host = hostTextField.getText().trim();
        String port = portNumberTextField.getText().trim();
        String database = databaseTextField.getText().trim();

        StringBuffer sb = new StringBuffer("jdbc:sqlserver://").append(host);
        sb.append(":");
        sb.append(port);
        if (database.length() > 0)
            sb.append(";DatabaseName=").append(database);
        connectionURLTextField.setText(sb.toString());
    }
    
    /**
     * Next is enabled only when host, port and class location are all non-empty after trimming;
     * database, user name and password are optional. For example, host db with an empty port
     * disables it.
     */
    protected void validate()
    {
        String host = hostTextField.getText().trim();
        String port = portNumberTextField.getText().trim();
        String classLocation = classLocationTextField.getText().trim();
        nextButton.setEnabled(host.length() != 0 && port.length() != 0 && classLocation.length() != 0);
    }

    /**
     * Checks each driver file in turn under the trimmed directory. The first one that is missing
     * or is not a regular file, such as a directory named sqljdbc.jar, shows an error dialog
     * naming the directory and returns false without checking the rest.
     */
    public boolean isOKToProceed()
    {
        // make sure the driver lib exist
        for (int i = 0; i < DRIVER_FILES.length; i++)
        {
            File file = new File(classLocationTextField.getText().trim(), 
                    DRIVER_FILES[i]);
            if (!file.exists() || !file.isFile())
            {
                JOptionPane.showMessageDialog(panel, 
                        ResourceManager.getString("db.library.not.found.message2", new String[] {classLocationTextField.getText().trim()}), 
                        ResourceManager.getString("db.library.not.found.title"), 
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        return true;
    }

    /**
     * Inner class so each event can call the page's validate; it treats inserts, removals and
     * attribute changes the same.
     */
    class TextValidationListener implements DocumentListener
    {
        public void changedUpdate(DocumentEvent event)
        {
            validate();
        }

        public void insertUpdate(DocumentEvent event)
        {
           validate();
        }

        public void removeUpdate(DocumentEvent event)
        {
            validate();
        }
    }
    
    /**
     * Rebuilds the URL on each kind of document event, including typing in user name or password,
     * which does not change the result.
     */
    class TextModificationListener implements DocumentListener
    {
        public void changedUpdate(DocumentEvent event)
        {
            populateConnectionString();
        }

        public void insertUpdate(DocumentEvent event)
        {
            populateConnectionString();
        }

        public void removeUpdate(DocumentEvent event)
        {
            populateConnectionString();
        }
    }
    
    /**
     * Marks the shared properties dirty on any edit; it reaches properties through the outer page,
     * so an edit made before init has nothing to mark.
     */
    class TextModificationDirtyStatusListener implements DocumentListener
    {
        public void changedUpdate(DocumentEvent event)
        {
            properties.setDirty(true);
        }

        public void insertUpdate(DocumentEvent event)
        {
            properties.setDirty(true);
        }

        public void removeUpdate(DocumentEvent event)
        {
            properties.setDirty(true);
        }
    }
}
