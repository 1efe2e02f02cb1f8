/*
 * Lets the user pick a database vendor, fill in that vendor's connection settings, and prove them
 * by loading a helper through a fresh URLClassLoader and calling its connection test. Each vendor
 * is an IDBPanelPage, and all of their panels share one grid cell. The combo box index and
 * currentDatabaseVendor decide which panel is visible and whose settings are read. init must run
 * before createPage and populate, because the vendor pages and properties come from its context. A
 * passing test stores the tested values, so a later Next with the same settings skips the test,
 * and reset clears them to force a retest.
 */
package com.torvevia.erps.psft.epm.gui.pages;

import com.torvevia.erps.psft.epm.gui.ErrorHandler;
import com.torvevia.erps.psft.epm.gui.IWizardPage;
import com.torvevia.erps.psft.epm.gui.WizardPageContext;
import com.torvevia.erps.psft.epm.gui.pages.db.CustomServerPanelPage;
import com.torvevia.erps.psft.epm.gui.pages.db.DB2ServerPanelPage;
import com.torvevia.erps.psft.epm.gui.pages.db.IDBPanelPage;
import com.torvevia.erps.psft.epm.gui.pages.db.OracleServerPanelPage;
import com.torvevia.erps.psft.epm.gui.pages.db.SQLServer2005PanelPage;
import com.torvevia.erps.psft.epm.gui.pages.db.SQLServerPanelPage;
import com.torvevia.erps.psft.epm.shared.ResourceManager;
import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DBClassPathPage implements IWizardPage {
    private static ILogger logger = LoggerManager.getLogger(DBClassPathPage.class);
    /**
     * Fully qualified name of the helper loaded by reflection; it must have a public no-argument
     * constructor plus testDBConnection(String, String, String, String) and getRoles().
     */
    public static final String PS_HELPER = "com.torvevia.erps.psft.epm.gui.helpers.PSFTHelper";
    
    private PropertiesCollector properties;
    /**
     * Index into databaseVendors of the vendor in use; it equals the combo box index because the
     * combo entries are built from that array in the same order.
     */
    private int currentDatabaseVendor;
    /**
     * The array order fixes the combo box order and every index used elsewhere in this class.
     */
    private IDBPanelPage[] databaseVendors = new IDBPanelPage[] {new OracleServerPanelPage(),
            new SQLServerPanelPage(), new SQLServer2005PanelPage(), new DB2ServerPanelPage(), new CustomServerPanelPage()};
    
    private JButton nextButton;
    private JComboBox comboBox = new JComboBox();
    private JPanel panel = new JPanel();
    private ComboBoxChangeListener listener = new ComboBoxChangeListener();
    
    /**
     * Values from the last passing connection test, compared by isSettingUnchanged. The strings
     * start null, so no settings count as unchanged until a test passes.
     */
    private String lastTestedConnectionURL;
    private String lastTestedDriverName;
    private String lastTestedUserName;
    private String lastTestedPassword;
    private int lastTestedDatabaseVendor;
    

    /**
     * Hands the shared properties and the Next button to every vendor page; this must happen
     * before createPage or populate touches them.
     */
    public void init(WizardPageContext context) {
        this.properties = context.properties;
        this.nextButton = context.nextButton;
        for (int i = 0; i < databaseVendors.length; i++) {
            databaseVendors[i].init(properties, nextButton);
        }
    }
    
    public String getInstruction() {
        return ResourceManager.getString("DBClassPathPage.description");
    }

    /**
     * All vendor panels go into the same cell (row 1, spanning both columns), so displayPage must
     * hide all but one for a single form to show.
     */
    public JPanel createPage() {
        panel.setLayout(new GridBagLayout());
        JLabel databaseLabel = new JLabel();
        databaseLabel.setText(ResourceManager.getString("DBClassPathPage.database"));
        GridBagConstraints dbLabelLayout = new GridBagConstraints();
        dbLabelLayout.insets = new Insets(10,20,0,20);
        dbLabelLayout.gridy = 0;
        dbLabelLayout.gridx = 0;
        panel.add(databaseLabel, dbLabelLayout);
        
        String[] vendors = new String[databaseVendors.length];
        for (int i = 0; i < vendors.length; i++) {
            vendors[i] = databaseVendors[i].getName();
        }
        // Combo entries are the vendor names in array order, so the selected index maps straight
        // onto databaseVendors.
        comboBox.setModel(new DefaultComboBoxModel(vendors));
        comboBox.addActionListener(listener);
        
        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridwidth = 1;
        c1.weightx = 1.0;
        c1.insets = new Insets(10,20,0,20);
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.gridy = 0;
        c1.gridx = 1;
        
        panel.add(comboBox, c1);
        
        GridBagConstraints dbPanelLayout = new GridBagConstraints();
        dbPanelLayout.weightx = 1.0;
        dbPanelLayout.weighty = 1.0;
        dbPanelLayout.gridwidth = 2;
        dbPanelLayout.insets = new Insets(10,20,10,20);
        dbPanelLayout.fill = GridBagConstraints.BOTH;
        dbPanelLayout.gridy = 1;
        dbPanelLayout.gridx = 0;
        
        for(int i = 0; i < databaseVendors.length; i++){
            panel.add(databaseVendors[i].getPanel(), dbPanelLayout);
        }
   
        //temporarily fix layout
        panel.setPreferredSize(new Dimension(450, 260));
        
        return panel;
    }

    /**
     * Picks the vendor named by db.driver.type, falling back to the SQL Server page's name when
     * the property is absent or names no known vendor, then selects and shows it.
     */
    public void populate() {
        String type = properties.getProperty("db.driver.type");
        if (type == null || !isValidDatabaseType(type)) {
            type = new SQLServerPanelPage().getName();
        }
        
        for (int i = 0; i < databaseVendors.length; i++) {
            if(databaseVendors[i].getName().equals(type)){
                currentDatabaseVendor = i;
                
                // The listener is detached while the index is set in code, so loading the stored
                // choice neither saves the previous vendor's states nor marks the properties
                // dirty.
                comboBox.removeActionListener(listener);
                comboBox.setSelectedIndex(i);
                comboBox.addActionListener(listener);
                
                displayPage(i);
                break;
            }
        }
    }

    /**
     * Records the chosen vendor's name and lets that vendor page store its own fields.
     */
    private void saveSettings(){
        properties.setProperty("db.driver.type", databaseVendors[currentDatabaseVendor].getName());
        databaseVendors[currentDatabaseVendor].saveStates();
    }
    
    /**
     * Going back always succeeds; if the settings differ from the last tested ones, the stored
     * test record is cleared so that Next tests again.
     */
    public boolean onPagePrev() {
        saveSettings();
        
        if (isSettingUnchanged()) {
            return true;
        } else {
            reset();     
            return true;
        }
    }
    
    /**
     * True only when the vendor and all four connection values equal those of the last passing
     * test; for example, after a pass with user A, changing the user to B makes this false.
     */
    private boolean isSettingUnchanged() {
        return (currentDatabaseVendor == lastTestedDatabaseVendor && 
                databaseVendors[currentDatabaseVendor].getConnectionURL().equals(lastTestedConnectionURL) &&
                databaseVendors[currentDatabaseVendor].getDriverClass().equals(lastTestedDriverName) &&
                databaseVendors[currentDatabaseVendor].getUserName().equals(lastTestedUserName) &&
                databaseVendors[currentDatabaseVendor].getPassword().equals(lastTestedPassword));
    }

    /**
     * Returns true at once for settings already tested, false when the vendor page rejects its
     * input or the test fails, and true after a new test passes.
     */
    public boolean onPageNext() {
        
        //no need to rebuild everything
        if (isSettingUnchanged()) {
            return true;
        }
        
        if (!databaseVendors[currentDatabaseVendor].isOKToProceed()) {
            return false;
        }
        
        // The PeopleSoft jar is first on the new loader's URL list, followed by the driver paths
        // and then the wizard's own location.
        String psClasspath = properties.getProperty("peoplesoft.classpath");
        File peoplesoftJar = new File(psClasspath);
        
        List<URL> urls = new ArrayList<URL>();
        // Driver paths are also collected in the shared tmp.classpaths list; each call that
        // reaches this point appends them again, so the list can hold repeats.
        List temporaryList = (List) properties.getTemporaryProperty("tmp.classpaths");
        if (temporaryList == null) {
            temporaryList = new ArrayList<String>();
        }
        try {
            urls.add(peoplesoftJar.toURL());
            
            //classpaths for database driver
            String databaseClasspaths = databaseVendors[currentDatabaseVendor].getClassLocation();
            // Class locations are separated by ';', so 'a.jar;b.jar' yields two files, each added
            // to the list as an absolute path and to the loader as a URL.
            String[] paths = databaseClasspaths.split(";");
            for (int i = 0; i < paths.length; i++) {
                File path = new File(paths[i]);
                temporaryList.add(path.getAbsolutePath());
                urls.add(path.toURL());
            }
            
            // If a MalformedURLException stops the loop, the error is only logged and this store
            // is skipped; the loader is still built from the URLs added so far.
            properties.setTemporaryProperty("tmp.classpaths", temporaryList);
        } catch (MalformedURLException e) {
            logger.error("malformed URL has occurred", e);
        }
        
        //also add the classpath of the wizard self
        URL wizardLocation = getClass().getProtectionDomain().getCodeSource().getLocation();
        urls.add(wizardLocation);
        
        try {
            //use URLClassLoader to create a separate class loader for PeopleSoft
            //no need to worry about conflicts between multiple callings to this method
            URL[] urlArray = urls.toArray(new URL[urls.size()]);
            // The platform loader as parent gives the JDK modules (java.sql among them) but not
            // the application class path, so the helper and drivers come from these URLs alone.
            // Each call builds a fresh loader.
            URLClassLoader cl = URLClassLoader.newInstance(urlArray, ClassLoader.getPlatformClassLoader());
            Object providerObj = cl.loadClass(PS_HELPER).newInstance();

            Class cls = providerObj.getClass();
            Method method = cls.getMethod("testDBConnection", new Class[] { String.class,
                    String.class, String.class, String.class });
            // The return value is ignored; only an exception thrown by the helper, which
            // reflection wraps in InvocationTargetException, counts as a failed test here.
            method.invoke(providerObj, new Object[] {
                    databaseVendors[currentDatabaseVendor].getDriverClass(),
                    databaseVendors[currentDatabaseVendor].getConnectionURL(),
                    databaseVendors[currentDatabaseVendor].getUserName(),
                    databaseVendors[currentDatabaseVendor].getPassword() });

            // Roles are read from the same helper instance after the test and stored as a
            // temporary property.
            Method rolesMethod = cls.getMethod("getRoles", new Class[] {});
            Object roles = rolesMethod.invoke(providerObj, new Object[] {});
            properties.setTemporaryProperty("tmp.peoplesoft.roles", roles);
            
            // Recorded only after both helper calls succeed, so a failed test never marks the
            // current settings as tested.
            lastTestedDatabaseVendor = currentDatabaseVendor;
            lastTestedConnectionURL = databaseVendors[currentDatabaseVendor].getConnectionURL();
            lastTestedDriverName = databaseVendors[currentDatabaseVendor].getDriverClass();
            lastTestedUserName = databaseVendors[currentDatabaseVendor].getUserName();
            lastTestedPassword = databaseVendors[currentDatabaseVendor].getPassword();
            
            properties.setProperty("db.connect.str", databaseVendors[currentDatabaseVendor].getConnectionURL());
            properties.setProperty("db.driver.name", databaseVendors[currentDatabaseVendor].getDriverClass());
            properties.setProperty("db.user.name", databaseVendors[currentDatabaseVendor].getUserName());
            properties.setProperty("db.password", databaseVendors[currentDatabaseVendor].getPassword());

            // After the db.* keys are written, saveSettings also stores the vendor name and the
            // vendor page's own fields.
            saveSettings();
            return true;
        } catch (final InvocationTargetException ex) {
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ErrorHandler.displayError(panel, ex,
                            ResourceManager.getString("DBClassPathPage.error.connect.title"),
                            ResourceManager.getString("DBClassPathPage.error.connect.message"));
                }
            });
        } catch(Exception e){
            // Covers loading and reflection failures, such as the helper class or one of its
            // methods not being found, and reports them through the same dialog.
            final Exception ex = e;
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ErrorHandler.displayError(panel, ex,
                            ResourceManager.getString("DBClassPathPage.error.connect.title"),
                            ResourceManager.getString("DBClassPathPage.error.connect.message"));
                }
            });  
        }
        return false;
    }
    
    /**
     * Populates only the chosen vendor page and sets every panel's visibility so that just that
     * one shows.
     */
    private void displayPage(int index) {
        for(int i = 0; i < databaseVendors.length; i++){
            if (i == index) {
                databaseVendors[i].populate();
            }
            databaseVendors[i].getPanel().setVisible(i == index);
        }
    }
    
    /**
     * Exact, case-sensitive name match against each vendor in turn.
     */
    private boolean isValidDatabaseType(String type) {
        for(int i = 0; i < databaseVendors.length; i++){
            if (databaseVendors[i].getName().equals(type)) return true;
        }
        return false;
    }

    /**
     * Clears the record of the last passing test, so the next onPagePrev or onPageNext no longer
     * treats the current settings as already tested.
     */
    public void reset(){
        lastTestedDatabaseVendor = 0;
        lastTestedConnectionURL = null;
        lastTestedDriverName = null;
        lastTestedUserName = null;
        lastTestedPassword = null;
    }
    
    /**
     * Action listener for the database vendor combo box
     */
    class ComboBoxChangeListener implements ActionListener{
        /**
         * Runs when the user picks another vendor; the outgoing vendor saves its fields first,
         * because currentDatabaseVendor is overwritten on the next line.
         */
        public void actionPerformed(ActionEvent e) {
            databaseVendors[currentDatabaseVendor].saveStates();
            
            currentDatabaseVendor = comboBox.getSelectedIndex();
            // The vendor page is populated on the event dispatch thread, waiting for it when
            // called from another thread; an interruption or an exception inside populate is only
            // logged.
            if (SwingUtilities.isEventDispatchThread()) {
                databaseVendors[currentDatabaseVendor].populate();
            } else {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            databaseVendors[currentDatabaseVendor].populate();
                        }
                    });
                } catch (InterruptedException ex) {
                    logger.error("Action interrupted", ex);
                } catch (InvocationTargetException ex) {
                    logger.error("Failed to invoke a method", ex);
                }
            }
            // displayPage populates the new vendor once more and makes its panel the only visible
            // one, and the switch then marks the properties dirty.
            displayPage(currentDatabaseVendor);
            properties.setDirty(true);
        }
    }
  
}
