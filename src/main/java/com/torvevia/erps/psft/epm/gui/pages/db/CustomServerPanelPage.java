/*
 * Collects the settings for a database reached through a user-supplied driver: driver class, class
 * path entries, connection URL, user name and password, laid out in a grid with labels on the
 * left. init must run before populate, because populate fills the fields from the shared
 * properties and the text changes it causes call validate, which enables or disables the wizard's
 * Next button. Two listener sets work side by side: one marks the properties dirty on any edit,
 * the other re-runs validate. saveStates writes the field values back under the same property keys
 * that populate reads.
 */
package com.torvevia.erps.psft.epm.gui.pages.db;

import com.torvevia.erps.psft.epm.gui.pages.ClassPathPanel;
import com.torvevia.erps.psft.epm.gui.pages.PropertiesCollector;
import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Custom tab
 */
public class CustomServerPanelPage implements IDBPanelPage {

	/**
	 * Wizard button that validate enables or disables; it is set only by init.
	 */
	private JButton nextButton;

	protected JPasswordField passwordTextField;
	protected JTextField userNameTextField;
	protected JTextField connectionURLTextField;
	protected ClassPathPanel classPathPanel;
	protected JTextField driverClassTextField;
	private JPanel panel;
	protected PropertiesCollector properties;
	/**
	 * Marks the properties dirty on text or class-path edits; populate detaches it while loading
	 * so that stored values do not count as changes.
	 */
	protected TextModificationListener listener;
	/**
	 * Re-runs validate on edits to the driver, URL and user-name fields; it stays attached during
	 * populate.
	 */
	private TextValidationListener verificationListener;

	public CustomServerPanelPage() {
		this.passwordTextField = new JPasswordField();
		this.userNameTextField = new JTextField();
		this.connectionURLTextField = new JTextField();
		this.classPathPanel = new ClassPathPanel();
		this.driverClassTextField = new JTextField();
		this.panel = new JPanel();
		this.verificationListener = new TextValidationListener();
		this.listener = new TextModificationListener();
		// Listeners attached here fire only on later edits, so properties and nextButton may
		// remain unset until init is called.
		initPanel();
	}

	public void init(PropertiesCollector properties, JButton nextButton) {
		this.properties = properties;
		this.nextButton = nextButton;
	}

	public String getName() {
		return ResourceManager.getString("db.custom"); //$NON-NLS-1$
	}

	public String getDriverClass() {
		return driverClassTextField.getText().trim();
	}

	public String getConnectionURL() {
		return connectionURLTextField.getText().trim();
	}

	public String getUserName() {
		return userNameTextField.getText().trim();
	}

	public String getPassword() {
		// Not trimmed, unlike the other fields, so leading or trailing spaces in a password are
		// kept.
		return String.valueOf(passwordTextField.getPassword());
	}

	public String getClassLocation() {
		// This is the string form of the class path table; saveStates stores the same form, and
		// validate treats an empty string as no location.
		return classPathPanel.getTableModel().toString();
	}

	public boolean isOKToProceed() {
		// Readiness is expressed here only through the Next button state that validate sets.
		return true;
	}

	public void saveStates() {
		// Text values are trimmed to match the getters, and the class path uses the same toString
		// as getClassLocation.
		properties.setProperty("custom.db.connectStr", connectionURLTextField.getText().trim()); //$NON-NLS-1$
		properties.setProperty("custom.db.class.location", classPathPanel.getTableModel().toString()); //$NON-NLS-1$
		properties.setProperty("db.user.name", userNameTextField.getText().trim()); //$NON-NLS-1$
		properties.setProperty("db.password", String.valueOf(passwordTextField.getPassword())); //$NON-NLS-1$
		properties.setProperty("custom.db.drivername", driverClassTextField.getText().trim()); //$NON-NLS-1$
	}

	public void populate() {
		// The listener is detached first so that filling the fields from properties does not mark
		// them dirty; the verification listener remains attached, so each setText calls validate.
		connectionURLTextField.getDocument().removeDocumentListener(listener);
		classPathPanel.getTableModel().removeTableModelListener(listener);
		userNameTextField.getDocument().removeDocumentListener(listener);
		passwordTextField.getDocument().removeDocumentListener(listener);
		driverClassTextField.getDocument().removeDocumentListener(listener);

		connectionURLTextField.setText(properties.getProperty("custom.db.connectStr")); //$NON-NLS-1$
		classPathPanel.getTableModel().populateFromString(properties.getProperty("custom.db.class.location"), new ArrayList()); //$NON-NLS-1$
		userNameTextField.setText(properties.getProperty("db.user.name")); //$NON-NLS-1$
		passwordTextField.setText(properties.getProperty("db.password")); //$NON-NLS-1$
		driverClassTextField.setText(properties.getProperty("custom.db.drivername")); //$NON-NLS-1$

		connectionURLTextField.getDocument().addDocumentListener(listener);
		classPathPanel.getTableModel().addTableModelListener(listener);
		userNameTextField.getDocument().addDocumentListener(listener);
		passwordTextField.getDocument().addDocumentListener(listener);
		driverClassTextField.getDocument().addDocumentListener(listener);

		// This final check makes the Next button match the loaded values even if some field raised
		// no change event.
		validate();
	}

	public JPanel getPanel() {
		return panel;
	}

	private void initPanel() {
		panel.setLayout(new GridBagLayout());

		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			// Labels sit in column 0 with a 20-pixel left inset; each field spans columns 1 and 2
			// and takes the spare width through weightx.
			gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 10);
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.gridy = 3;
			gridBagConstraints.gridx = 0;
			JLabel driverLabel = new JLabel();
			driverLabel.setText(ResourceManager.getString("db.driver")); //$NON-NLS-1$
			panel.add(driverLabel, gridBagConstraints);
		}

		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 30);
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.gridy = 3;
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridwidth = 2;
			// The driver, URL and user-name fields are watched for validation; the password is
			// not, because validate ignores it.
			driverClassTextField.getDocument().addDocumentListener(verificationListener);
			panel.add(driverClassTextField, gridBagConstraints);
		}

		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 10);
			gridBagConstraints.gridy = 4;
			gridBagConstraints.gridx = 0;
			JLabel locationLabel = new JLabel();
			locationLabel.setText(ResourceManager.getString("db.location")); //$NON-NLS-1$
			panel.add(locationLabel, gridBagConstraints);
		}

		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 20);
			gridBagConstraints.gridy = 4;
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridwidth = 2;
			// The document-based verification listener does not apply to a table model, so this
			// listener calls validate directly.
			classPathPanel.getTableModel().addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent e) {
					validate();
				}
			});
			panel.add(classPathPanel, gridBagConstraints);
		}

		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 10);
			gridBagConstraints.gridy = 5;
			gridBagConstraints.gridx = 0;
			JLabel urlLabel = new JLabel();
			urlLabel.setText(ResourceManager.getString("db.url")); //$NON-NLS-1$
			panel.add(urlLabel, gridBagConstraints);
		}

		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 30);
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.gridy = 5;
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridwidth = 2;
			connectionURLTextField.getDocument().addDocumentListener(verificationListener);
			panel.add(connectionURLTextField, gridBagConstraints);
		}

		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 10);
			gridBagConstraints.gridy = 6;
			gridBagConstraints.gridx = 0;
			JLabel userNameLabel = new JLabel();
			userNameLabel.setText(ResourceManager.getString("db.username")); //$NON-NLS-1$
			panel.add(userNameLabel, gridBagConstraints);
		}

		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 30);
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.gridy = 6;
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridwidth = 2;
			userNameTextField.getDocument().addDocumentListener(verificationListener);
			panel.add(userNameTextField, gridBagConstraints);
		}

		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 10);
			gridBagConstraints.gridy = 7;
			gridBagConstraints.gridx = 0;
			// This later anchor replaces WEST, aligning the label with the top of the password
			// row.
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			JLabel passwordLabel = new JLabel();
			passwordLabel.setText(ResourceManager.getString("db.password")); //$NON-NLS-1$
			panel.add(passwordLabel, gridBagConstraints);
		}

		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 30);
			gridBagConstraints.weightx = 1.0;
			// Only the password row gets vertical weight, so extra height collects below the last
			// field, while the NORTH anchor keeps the field at the top of its cell.
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.gridy = 7;
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridwidth = 2;
			gridBagConstraints.anchor = GridBagConstraints.NORTH;
			panel.add(passwordTextField, gridBagConstraints);
		}

		panel.setBorder(BorderFactory.createEtchedBorder());
		// The dirty-marking listener is attached here as well as in populate, which removes it
		// first, so each source holds it once after populate.
		connectionURLTextField.getDocument().addDocumentListener(listener);
		classPathPanel.getTableModel().addTableModelListener(listener);
		userNameTextField.getDocument().addDocumentListener(listener);
		passwordTextField.getDocument().addDocumentListener(listener);
		driverClassTextField.getDocument().addDocumentListener(listener);
	}

	protected void validate() {
		String location = classPathPanel.getTableModel().toString();
		String url = connectionURLTextField.getText().trim();
		String driver = driverClassTextField.getText().trim();

		// The driver class, URL and class path are required; the user name and password may stay
		// empty. Example: a filled URL and driver with an empty class path string leave Next
		// disabled.
		nextButton.setEnabled(url.length() != 0 && driver.length() != 0 && location.length() != 0);
	}

	/**
	 * Any kind of change to a field or to the class path table counts as a modification.
	 */
	class TextModificationListener implements DocumentListener, TableModelListener {
		public void changedUpdate(DocumentEvent e) {
			properties.setDirty(true);
		}

		public void insertUpdate(DocumentEvent e) {
			properties.setDirty(true);
		}

		public void removeUpdate(DocumentEvent e) {
			properties.setDirty(true);
		}

		public void tableChanged(TableModelEvent e) {
			properties.setDirty(true);
		}
	}

	class TextValidationListener implements DocumentListener {
		/**
		 * All three document events re-run the same check, so typing, deleting and attribute
		 * changes each update the Next button.
		 */
		public void changedUpdate(DocumentEvent e) {
			validate();
		}

		public void insertUpdate(DocumentEvent e) {
			validate();
		}

		public void removeUpdate(DocumentEvent e) {
			validate();
		}
	}
}
