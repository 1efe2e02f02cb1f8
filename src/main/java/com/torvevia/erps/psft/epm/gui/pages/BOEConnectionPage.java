/*
 * Wizard page that collects a CMS name, user name, password and authentication method, and checks
 * them by logging on before the wizard advances. init links the page to the shared
 * PropertiesCollector, and createPage builds the form. populate fills the form from saved
 * properties and from the temporary "tmp.enterprise.authMethods" pairs, so init must come first.
 * onPageNext reaches a helper taken from temporary properties to log on, stores the universe and
 * role names as temporary properties for later pages, and saves the settings. The lastTested
 * fields let an unchanged form skip that logon.
 */
package com.torvevia.erps.psft.epm.gui.pages;

import com.torvevia.erps.psft.epm.gui.ErrorHandler;
import com.torvevia.erps.psft.epm.gui.IWizardPage;
import com.torvevia.erps.psft.epm.gui.WizardPageContext;
import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BOEConnectionPage implements IWizardPage {

  private PropertiesCollector properties;

  private JPanel panel = new JPanel();
  private JTextField cmsTextField;
  private JTextField userNameTextField;
  private JPasswordField passwordField;
  private JComboBox authMethodCombo;
  /**
   * Values from the last successful test. All are null after reset, which forces the next
   * onPageNext to log on again.
   */
  private String lastTestedCMS;
  private String lastTestedUserName;
  private String lastTestedPassword;
  private String lastTestedAuthMethod;
  /**
   * One instance is attached to every text field and to the combo, so any user edit flags the
   * collected properties dirty.
   */
  private ModificationDocumentListener listener;
  /**
   * Parallel arrays filled by populate: combo index i maps to authMethodIds[i] and shows
   * authMethodNames[i].
   */
  private String authMethodIds[];
  private String authMethodNames[];
  
  public BOEConnectionPage() {
    super();
    cmsTextField = new JTextField();
    userNameTextField = new JTextField();
    passwordField = new JPasswordField();
    authMethodCombo = new JComboBox();
    listener = new ModificationDocumentListener();
  }

  /**
   * Implements both listener types so a single object covers the text documents and the combo's
   * selection events.
   */
  class ModificationDocumentListener implements DocumentListener, ActionListener {

    public void changedUpdate(DocumentEvent event) {
      properties.setDirty(true);
    }

    public void insertUpdate(DocumentEvent event) {
      properties.setDirty(true);
    }

    public void removeUpdate(DocumentEvent event) {
      properties.setDirty(true);
    }

    public void actionPerformed(ActionEvent event) {
      properties.setDirty(true);
    }

  }
  
  public String getInstruction() {
    return ResourceManager.getString("BOE.connection.page.description");
  }

  public JPanel createPage() {
    // Builds a two-column grid with labels in column 0 (20-pixel left inset) and inputs in column
    // 1, stretched horizontally. Rows 0 to 3 hold CMS, user name, password and authentication.
    panel.setLayout(new GridBagLayout());
    JLabel cmsLabel = new JLabel();
    GridBagConstraints cmsLabelGB = new GridBagConstraints();
    cmsLabelGB.insets = new Insets(10, 20, 0, 0);
    cmsLabelGB.anchor = GridBagConstraints.WEST;
    cmsLabelGB.gridy = 0;
    cmsLabelGB.gridx = 0;
    panel.add(cmsLabel, cmsLabelGB);
    cmsLabel.setText(ResourceManager.getString("BOE.connection.page.system"));
    GridBagConstraints cmsBoxGB = new GridBagConstraints();
    cmsBoxGB.insets = new Insets(10, 0, 0, 20);
    cmsBoxGB.anchor = GridBagConstraints.WEST;
    cmsBoxGB.fill = GridBagConstraints.HORIZONTAL;
    cmsBoxGB.gridy = 0;
    cmsBoxGB.gridx = 1;
    panel.add(cmsTextField, cmsBoxGB);
    cmsTextField.getDocument().addDocumentListener(listener);
    JLabel userNameLabel = new JLabel();
    GridBagConstraints userNameLabelGB = new GridBagConstraints();
    userNameLabelGB.anchor = GridBagConstraints.WEST;
    userNameLabelGB.insets = new Insets(10, 20, 0, 0);
    userNameLabelGB.gridy = 1;
    userNameLabelGB.gridx = 0;
    panel.add(userNameLabel, userNameLabelGB);
    userNameLabel.setText(ResourceManager.getString("BOE.connection.page.username"));
    GridBagConstraints userNameBoxGB = new GridBagConstraints();
    userNameBoxGB.insets = new Insets(10, 0, 0, 20);
    userNameBoxGB.anchor = GridBagConstraints.WEST;
    userNameBoxGB.fill = GridBagConstraints.HORIZONTAL;
    userNameBoxGB.gridy = 1;
    userNameBoxGB.gridx = 1;
    panel.add(userNameTextField, userNameBoxGB);
    userNameTextField.getDocument().addDocumentListener(listener);
    JLabel passwordLabel = new JLabel();
    GridBagConstraints passwordLabelGB = new GridBagConstraints();
    passwordLabelGB.anchor = GridBagConstraints.WEST;
    passwordLabelGB.insets = new Insets(10, 20, 0, 0);
    passwordLabelGB.gridy = 2;
    passwordLabelGB.gridx = 0;
    panel.add(passwordLabel, passwordLabelGB);
    passwordLabel.setText(ResourceManager.getString("BOE.connection.page.password"));
    GridBagConstraints passwordBoxGB = new GridBagConstraints();
    passwordBoxGB.insets = new Insets(10, 0, 0, 20);
    passwordBoxGB.fill = GridBagConstraints.HORIZONTAL;
    passwordBoxGB.anchor = GridBagConstraints.WEST;    
    passwordBoxGB.gridy = 2;
    passwordBoxGB.gridx = 1;
    panel.add(passwordField, passwordBoxGB);
    passwordField.getDocument().addDocumentListener(listener);
    


    JLabel authLabel = new JLabel();
    GridBagConstraints authLabelGB = new GridBagConstraints();
    // The weightx values on this row (0.15 against 0.75) decide how extra width is split between
    // the label column and the input column across the whole grid.
    authLabelGB.weightx = 0.15d;
    authLabelGB.insets = new Insets(10, 20, 0, 0);
    authLabelGB.gridy = 3;
    authLabelGB.gridx = 0;
    authLabelGB.anchor = GridBagConstraints.NORTHWEST;
    panel.add(authLabel, authLabelGB);
    authLabel.setText(ResourceManager.getString("BOE.connection.page.authentication"));
    GridBagConstraints authComboGB = new GridBagConstraints();
    authComboGB.insets = new Insets(10, 0, 0, 20);
    authComboGB.fill = GridBagConstraints.HORIZONTAL;
    authComboGB.weightx = 0.75d;
    authComboGB.anchor = GridBagConstraints.WEST;    
    authComboGB.gridy = 3;
    authComboGB.gridx = 1;
    authMethodCombo.setEditable(false);
    panel.add(authMethodCombo, authComboGB);
    authMethodCombo.addActionListener(listener);

    
    
    // An empty label spanning both columns with weighty 1.0 takes up the leftover height, which
    // keeps the rows pinned to the top.
    GridBagConstraints fillLabelGB = new GridBagConstraints();
    fillLabelGB.fill = GridBagConstraints.HORIZONTAL;
    fillLabelGB.weighty = 1.0;
    fillLabelGB.gridy = 4;
    fillLabelGB.gridx = 0;
    fillLabelGB.gridwidth = 2;
    panel.add(new JLabel(), fillLabelGB);
    panel.setPreferredSize(new Dimension(450, 260));
    return panel;
  }

  public void populate() {
    // The listener is detached while the saved text is set, so loading values does not mark the
    // properties dirty. The same pattern repeats for each field and for the combo.
    cmsTextField.getDocument().removeDocumentListener(listener);
    cmsTextField.setText(properties.getProperty("enterprise.cms.name"));
    cmsTextField.getDocument().addDocumentListener(listener);
    userNameTextField.getDocument().removeDocumentListener(listener);
    userNameTextField.setText(properties.getProperty("enterprise.user.name"));
    userNameTextField.getDocument().addDocumentListener(listener);
    passwordField.getDocument().removeDocumentListener(listener);
    passwordField.setText(properties.getProperty("enterprise.password") );
    passwordField.getDocument().addDocumentListener(listener);

    // each entry holds an auth method id and its display name
    String[][] pairs = (String[][])properties.getTemporaryProperty("tmp.enterprise.authMethods");
    // Splits the pairs into parallel arrays so the combo shows display names while getAuthMethod
    // maps the selected index back to an id.
    authMethodIds = new String[pairs.length];
    authMethodNames = new String[pairs.length];
    for (int i = 0; i < pairs.length; i++) {
        authMethodIds[i] = pairs[i][0];
        authMethodNames[i] = pairs[i][1];
    }
    authMethodCombo.removeActionListener(listener);
    authMethodCombo.setModel(new DefaultComboBoxModel(authMethodNames));
    String defaultValue = properties.getProperty("enterprise.authMethod");
    // Without a saved method, secEnterprise is the one looked for.
    if (defaultValue==null) {
        defaultValue = "secEnterprise";
    }
    // Example: with ids {"idA","secEnterprise"} and no saved value, index 1 is selected. A saved
    // id that is not in the list leaves index 0.
    int selectedIndex = 0;
    for (int i=0; i < authMethodIds.length; i++) {
        if (authMethodIds[i].equals(defaultValue)) {
            selectedIndex = i;
            break;
        }
    }
    authMethodCombo.setSelectedIndex(selectedIndex);
    authMethodCombo.addActionListener(listener);
    cmsTextField.requestFocus();
  }

  public void init(WizardPageContext context) {
    // Must run before populate or any listener callback, since they all dereference properties.
    this.properties = context.properties;
  }

  public boolean onPageNext() {
    // skip the logon when the settings are unchanged since the last successful test
    if (getAuthMethod().equals(lastTestedAuthMethod)
            && cmsTextField.getText().trim().equals(this.lastTestedCMS) 
            && String.valueOf(passwordField.getPassword()).equals(lastTestedPassword)
            && userNameTextField.getText().trim().equals(this.lastTestedUserName)) {
        return true;
    }
    // Parameter types used to look up the four-String logonToCMS(cms, user, password, authMethod)
    // signature on the helper's class.
    Class[] paraTypes = new Class[4];
    paraTypes[0] = String.class;
    paraTypes[1] = String.class;
    paraTypes[2] = String.class;
    paraTypes[3] = String.class;
    try {
        // the helper is called through reflection
        Object helper = properties.getTemporaryProperty("tmp.enterprise.helper");
        // getMethod finds only public methods. A helper without this signature throws
        // NoSuchMethodException, which the outer catch treats as a failed test.
        Method m = helper.getClass().getMethod("logonToCMS", paraTypes);
        Object paras[] = new Object[4];
        paras[0] = cmsTextField.getText().trim();
        paras[1] = userNameTextField.getText().trim();
        paras[2] = String.valueOf(passwordField.getPassword());
        paras[3] = getAuthMethod();
        try {
            // Any exception thrown by the helper arrives wrapped in InvocationTargetException and
            // reaches the outer catch.
            m.invoke(helper, paras);
            List universes = (List)helper.getClass().getMethod("getUniverses").invoke(helper);
            properties.setTemporaryProperty("tmp.enterprise.universes", universes);
            Object roles = helper.getClass().getMethod("getRoles").invoke(helper);
            properties.setTemporaryProperty("tmp.enterprise.role", roles);
            // The cache and saved settings are updated only after the logon, the universe query
            // and the role query succeed. CMS and user name are trimmed, the password is not,
            // matching the comparison above.
            this.lastTestedAuthMethod = getAuthMethod();
            this.lastTestedCMS = cmsTextField.getText().trim();
            this.lastTestedPassword = String.valueOf(passwordField.getPassword());
            this.lastTestedUserName = userNameTextField.getText().trim();
            properties.setProperty("enterprise.cms.name", cmsTextField.getText().trim());
            properties.setProperty("enterprise.user.name", userNameTextField.getText().trim());
            properties.setProperty("enterprise.password", String.valueOf(passwordField.getPassword()));
            properties.setProperty("enterprise.authMethod", getAuthMethod());
            return true;
        } finally {
            // Runs after success and after any failure in the inner try, so the session is closed
            // whether or not the queries succeed.
            helper.getClass().getMethod("logoff").invoke(helper);
        }
    } catch (final Exception ex) {
        // The error dialog is queued on the event thread instead of being shown inside this call.
        // Returning false keeps the wizard on this page.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ErrorHandler.displayError(
                        panel,
                        ex,
                        ResourceManager.getString("BOE.connection.page.error.title"),
                        ResourceManager.getString("BOE.connection.page.error.message"));
            }
        });
        return false;
    }
  }

  public boolean onPagePrev() {
    // Saves the fields as typed, without trimming and without a logon test, so going back keeps
    // unverified edits.
    properties.setProperty("enterprise.cms.name", cmsTextField.getText());
    properties.setProperty("enterprise.user.name", userNameTextField.getText());
    properties.setProperty("enterprise.password",String.valueOf( passwordField.getPassword()));
    properties.setProperty("enterprise.authMethod", getAuthMethod());
    return true;
  }

  public void reset() {
    // Clears the test cache, so the next onPageNext performs a full logon even if the fields
    // match.
    this.lastTestedAuthMethod = null;
    this.lastTestedPassword = null;
    this.lastTestedUserName = null;
    this.lastTestedCMS = null;
  }
  
  private String getAuthMethod() {
    // Index -1 (nothing selected, as with an empty method list) or an index past the arrays falls
    // back to secEnterprise.
    int index = authMethodCombo.getSelectedIndex();
    if (index >=0 && index < authMethodIds.length) {
        return authMethodIds[index];
    } else {
        return "secEnterprise";
    }
  }

}
