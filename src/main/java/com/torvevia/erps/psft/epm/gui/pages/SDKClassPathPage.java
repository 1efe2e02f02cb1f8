/*
 * Collects two locations, a PS SDK jar file and a BOE SDK directory, and checks them before the
 * wizard may move past this page. init must run first, since it supplies the shared properties and
 * the Next button that the listeners, populate, validate and onPageNext all use. createPage builds
 * the form, and populate fills it from the saved properties. Two document listeners on each field
 * keep Next enabled only while both fields are non-empty and mark the settings dirty on user
 * edits. onPageNext checks the files, builds an isolated class loader, loads a helper reflectively
 * and stores the helper, its auth methods and the class path list as temporary properties, caching
 * the last pair of paths that passed.
 */
package com.torvevia.erps.psft.epm.gui.pages;

import com.torvevia.erps.psft.epm.gui.ErrorHandler;
import com.torvevia.erps.psft.epm.gui.IWizardPage;
import com.torvevia.erps.psft.epm.gui.WizardPageContext;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

public class SDKClassPathPage implements IWizardPage
{
    private static ILogger logger = LoggerManager.getLogger(SDKClassPathPage.class);
    /**
     * Shared settings store taken from the context in init; it is null until then, so any field
     * edit, populate or Next before init fails.
     */
    private PropertiesCollector properties;

    /**
     * Supplied by init; validate is the only place that enables or disables it.
     */
    private JButton nextButton;

    private JTextField psSDKJarLocationTextField = new JTextField();
    private JTextField boeSDKJarLocationTextField = new JTextField();

    /**
     * Together with lastTestedBOESDKLocation, holds the trimmed pair that last got through helper
     * loading in onPageNext. While both are null, no pair can match, so the first Next always runs
     * the full check.
     */
    private String lastTestedPSSDKLocation;
    private String lastTestedBOESDKLocation;
    private JPanel panel = new JPanel();
    /**
     * One shared instance, so populate can detach it from both fields while loading saved values
     * and reattach it afterwards.
     */
    private ModifyListener listener = new ModifyListener();

    /**
     * Loaded by name through the isolated class loader, so it must be reachable from one of that
     * loader's URLs, not from the application class path.
     */
    private static final String BOE_HELPER =
        "com.torvevia.erps.psft.epm.gui.helpers.BOEHelper";
    /**
     * Required names, resolved relative to the chosen BOE directory; a missing or non-file entry
     * blocks Next. Entries under "external" use the platform separator, so they form valid
     * relative paths on any OS.
     */
    private static final String[] BOE_LIBRARY_LOCATIONS =
        new String[] {
            "cereports.jar", "cecore.jar", "celib.jar",
            "ceplugins_core.jar", "cesession.jar", "corbaidl.jar",
            "ebus405.jar", "logging.jar", "SL_plugins.jar", "external"
                + File.separator + "log4j.jar",
            "external" + File.separator + "certjFIPS.jar", 
            "external" + File.separator + "cryptojFIPS.jar",
            "external" + File.separator + "ssljFIPS.jar",
            "external" + File.separator + "freessl201.jar"};
    
    /**
     * Added when present under the BOE directory; any that are absent are skipped without a
     * message.
     */
    private static final String[] OPTIONAL_LIBRARY_LOCATIONS =
        new String[] { "secpsenterprise.jar",
            "secPS8.jar", "secPSE1.jar" };
        
    /**
     * Looked for directly inside the BOE directory and, if it is a regular file, put on both the
     * class path list and the URL list.
     */
    private static final String PROPERTIES_FILE = "authPluginExts.properties";
    
    
    public String getInstruction()
    {
        return ResourceManager.getString("SDKClassPathPage.description");
    }

    /**
     * Lays out a three-column grid: row 1 holds the PS label, field and browse button, and row 2
     * holds the same for BOE. It reuses the single panel field, so the page is meant to be built
     * once.
     */
    public javax.swing.JPanel createPage()
    {
        GridBagConstraints gridBagConstraints;
        GridBagConstraints gridBagConstraints1;
        JLabel psLabel;
        JButton psBrowseButton;
        GridBagConstraints gridBagConstraints4;
        GridBagConstraints gridBagConstraints5;
        GridBagConstraints gridBagConstraints6;
        JButton boeBrowseButton;
        JLabel boeLabel;
        GridBagConstraints gridData61;
        panel.setLayout(new GridBagLayout());

        psLabel = new JLabel();
        gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.insets = new Insets(10, 15, 0, 0);
        gridBagConstraints4.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.gridx = 0;
        panel.add(psLabel, gridBagConstraints4);
        psLabel.setText(ResourceManager.getString("SDKClassPathPage.peoplesoft.sdk.path"));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(10, 10, 0, 0);
        gridBagConstraints1.anchor = GridBagConstraints.NORTHEAST;
        // Both text fields get the same horizontal weight, so extra width goes to them rather than
        // to the labels or buttons.
        gridBagConstraints1.weightx = 0.5;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridx = 1;
        // The dirty-marking listener is attached here as well as in populate; populate removes it
        // first, so each field ends up with one copy.
        psSDKJarLocationTextField.getDocument().addDocumentListener(listener);
        panel.add(psSDKJarLocationTextField, gridBagConstraints1);
        psBrowseButton = new JButton();
        gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints5.insets = new Insets(10, 10, 0, 10);
        gridBagConstraints5.gridy = 1;
        gridBagConstraints5.gridx = 2;
        panel.add(psBrowseButton, gridBagConstraints5);
        psBrowseButton.setText(ResourceManager.getString("browse"));
        psBrowseButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent event)
            {
                // Opening the chooser later lets the button's click event finish before the modal
                // dialog starts.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // The chooser opens at whatever path is currently typed, so an earlier
                        // choice is a natural starting point.
                        final JFileChooser chooser =
                            new JFileChooser(new File(psSDKJarLocationTextField.getText()
                                                                     .trim()));
                        chooser.setFileFilter(new javax.swing.filechooser.FileFilter()
                        {
                            public boolean accept(java.io.File file)
                            {
                                // Directories pass the filter only so the user can navigate into
                                // them; the PS location itself must be a jar file.
                                return file.getName().endsWith(".jar")
                                || file.isDirectory();
                            }

                            public String getDescription()
                            {
                                return ResourceManager.getString("SDKClassPathPage.jar.file.filter");
                            }
                        });

                        // Removes the all-files choice, so the jar filter cannot be switched off.
                        chooser.setAcceptAllFileFilterUsed(false);
                        if(chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION)
                        {
                            psSDKJarLocationTextField.setText(chooser.getSelectedFile()
                                                                                     .getAbsolutePath());
                            validate();
                        }
                    }
                });
            }
        });
        // Re-runs validate on every edit of the PS field, typing and setText alike, so the Next
        // button follows the text.
        psSDKJarLocationTextField.getDocument()
            .addDocumentListener(new TextFieldModifyListener());

        boeLabel = new JLabel();
        gridData61 = new GridBagConstraints();
        gridData61.insets = new Insets(10, 15, 0, 0);
        gridData61.anchor = GridBagConstraints.NORTHWEST;
        gridData61.gridy = 2;
        gridData61.gridx = 0;
        panel.add(boeLabel, gridData61);
        boeLabel.setText(ResourceManager.getString("SDKClassPathPage.boe.sdk.path"));
        gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints6.insets = new Insets(10, 10, 0, 0);
        gridBagConstraints6.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints6.weightx = 0.5;
        gridBagConstraints6.gridy = 2;
        gridBagConstraints6.gridx = 1;
        panel.add(boeSDKJarLocationTextField, gridBagConstraints6);
        boeSDKJarLocationTextField.getDocument()
            .addDocumentListener(new TextFieldModifyListener());
        boeSDKJarLocationTextField.getDocument().addDocumentListener(listener);

        boeBrowseButton = new JButton();
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridx = 2;
        // Giving this last row all the vertical weight pushes spare height below the rows, keeping
        // both rows at the top of the panel.
        gridBagConstraints.weighty = 1.0;
        panel.add(boeBrowseButton, gridBagConstraints);
        boeBrowseButton.setText(ResourceManager.getString("browse"));
        boeBrowseButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent event)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        final JFileChooser chooser =
                            new JFileChooser(new File(boeSDKJarLocationTextField.getText()
                                                                      .trim()));
                        chooser.setAcceptAllFileFilterUsed(false);
                        // The BOE location is a folder whose contents are checked later, so only
                        // directories can be picked.
                        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                        chooser.setFileFilter(new FileFilter()
                        {
                            public boolean accept(File file)
                            {
                                return file.isDirectory();
                            }

                            public String getDescription()
                            {
                                return ResourceManager.getString("SDKClassPathPage.directories.file.filter");
                            }
                        });
                        if(chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION)
                        {
                            boeSDKJarLocationTextField.setText(chooser.getSelectedFile()
                                                                                      .getAbsolutePath());
                            validate();
                        }
                    }
                });
            }
        });
        panel.setPreferredSize(new Dimension(450, 260));

        return panel;
    }

    /**
     * The dirty listener is detached while saved values are loaded, so filling the form does not
     * mark the settings as changed. The validate listeners stay attached and react to setText; the
     * explicit validate then sets the button state from the final text.
     */
    public void populate()
    {
        boeSDKJarLocationTextField.getDocument().removeDocumentListener(listener);
        psSDKJarLocationTextField.getDocument().removeDocumentListener(listener);
        psSDKJarLocationTextField.setText(properties.getProperty("peoplesoft.classpath"));
        boeSDKJarLocationTextField.setText(properties.getProperty("enterprise.classpath"));

        boeSDKJarLocationTextField.getDocument().addDocumentListener(listener);
        psSDKJarLocationTextField.getDocument().addDocumentListener(listener);

        validate();

        psSDKJarLocationTextField.requestFocus();
    }

    /**
     * Must be called before the page is populated or edited, because listeners and validation use
     * these two fields.
     */
    public void init(WizardPageContext context)
    {
        this.properties = context.properties;
        this.nextButton = context.nextButton;
    }

    /**
     * Stores trimmed text under the same keys that populate reads, so a later populate shows what
     * was saved here.
     */
    private void saveSettings()
    {
        properties.setProperty("peoplesoft.classpath", psSDKJarLocationTextField.getText()
                                                                                 .trim());
        properties.setProperty("enterprise.classpath", boeSDKJarLocationTextField.getText()
                                                                                  .trim());
    }

    /**
     * Going back is always allowed and saves the fields unchecked; it does not clear the
     * tested-pair cache.
     */
    public boolean onPagePrev()
    {
        saveSettings();
        return true;
    }

    /**
     * Returns false, keeping the page, when the PS jar is missing or a required BOE file or the
     * BOE directory is missing. Otherwise it builds the loader, loads the helper, saves and
     * returns true.
     */
    public boolean onPageNext()
    {
        String psLocation = psSDKJarLocationTextField.getText().trim();
        String boeLocation = boeSDKJarLocationTextField.getText().trim();

        // Cache hit: for example, after "/x/ps.jar" and "/boe" passed, pressing Next again with
        // the same trimmed text skips all checks and saving; the stored values are the ones saved
        // when that pair passed.
        if(psLocation.equals(lastTestedPSSDKLocation)
                && boeLocation.equals(lastTestedBOESDKLocation))
        {
            return true;
        }

        // Absolute path strings in the order they are found: PS jar (as typed, trimmed), required
        // BOE libraries, optional ones, then the properties file.
        List classpaths = new ArrayList();

        File psFile = new File(psLocation);

        // A directory at this path fails too, since isFile is false for it.
        if(!psFile.exists() || !psFile.isFile())
        {
            JOptionPane.showMessageDialog(panel,
                ResourceManager.getString("SDKClassPathPage.peoplesoft.library.file.missing.message",
                    new String[] { psLocation }),
                ResourceManager.getString("SDKClassPathPage.peoplesoft.library.file.missing.title"),
                JOptionPane.ERROR_MESSAGE);
            psSDKJarLocationTextField.requestFocus();

            return false;
        }

        classpaths.add(psLocation);

        // URLs for the isolated loader; the PS jar goes into classpaths only, so the loader's URLs
        // come from the BOE directory and this class's own location.
        List urls = new ArrayList();
        // On false, populateLibrary has already queued its own error dialog and moved focus, so
        // this just keeps the page.
        if(!populateLibrary(urls,
                                     classpaths,
                                     boeLocation,
                                     BOE_LIBRARY_LOCATIONS,
                                     false))
        {
            return false;
        }

        // The result is ignored; optional mode never records a missing entry.
        populateLibrary(urls,
                                 classpaths,
                                 boeLocation,
                                 OPTIONAL_LIBRARY_LOCATIONS,
                                 true);

        File propertiesFile = new File(boeLocation, PROPERTIES_FILE);

        if(propertiesFile.exists() && propertiesFile.isFile())
        {
            try
            {
                classpaths.add(propertiesFile.getAbsolutePath());
                urls.add(propertiesFile.toURL());
            }
            catch(MalformedURLException e)
            {
                logger.error("malformed URL has occured", e);
            }
        }

        // Adds the location this page's class was loaded from, so classes packaged with it are
        // visible to the new loader.
        urls.add(getClass()
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation());

        // A null parent means lookups skip the application class path and go only to the bootstrap
        // loader and these URLs. Classes loaded here are therefore distinct from any loaded by the
        // application, which is why the helper is used through reflection rather than a cast.
        URLClassLoader loader = URLClassLoader.newInstance((URL[])urls.toArray(new URL[urls.size()]),
                                   null);
        try
        {
            // newInstance needs a public no-argument constructor on the helper class.
            Object helper = loader.loadClass(BOE_HELPER).newInstance();
            properties.setTemporaryProperty("tmp.enterprise.helper", helper);

            // Calls the helper's no-argument getAuthMethods reflectively; the cast requires it to
            // return a String[][].
            String[][] authMethods =
                (String[][])helper.getClass()
                                           .getMethod("getAuthMethods", new Class[0])
                                           .invoke(helper, new Object[0]);
            properties.setTemporaryProperty("tmp.enterprise.authMethods", authMethods);

            properties.setTemporaryProperty("tmp.classpaths", classpaths);

            // The cache is set only after the helper loaded and answered, so a failed attempt is
            // retried on the next Next.
            lastTestedPSSDKLocation = psLocation;
            lastTestedBOESDKLocation = boeLocation;
        }
        catch(Exception e)
        {
            // After the error is shown, execution still falls through to save and return true. The
            // cache stays unset, so a later Next repeats the check.
            ErrorHandler.displayError(panel, e,
                ResourceManager.getString("SDKClassPathPage.error.invoke.helper.title"),
                ResourceManager.getString("SDKClassPathPage.error.invoke.helper.message"));
        }

        saveSettings();
        return true;
    }

    /**
     * Checks only that both trimmed fields are non-empty, so a value of spaces alone keeps Next
     * disabled. Whether the paths exist is left to onPageNext.
     */
    private void validate()
    {
        boolean boeOK =
            boeSDKJarLocationTextField.getText()
                                           .trim()
                                           .length() > 0;
        boolean psOK =
            psSDKJarLocationTextField.getText()
                                          .trim()
                                          .length() > 0;
        nextButton.setEnabled(boeOK && psOK);
    }

    /**
     * Appends each found library to urls and classpaths in array order and returns false if the
     * root is missing or any required entry is absent or not a regular file. Dialogs are queued
     * with invokeLater, so they appear after the current handler returns, and the caller sees the
     * result first.
     */
    private boolean populateLibrary(List urls, List classpaths,
        final String sdkLocation, final String[] librariesToUse,
        boolean isOptional)
    {
        boolean allFilesFound = true;
        final StringBuffer inexistantFiles = new StringBuffer();

        File root = new File(sdkLocation);

        // Only existence is tested here; if the root is a regular file, each entry beneath it is
        // missing and the per-file path reports them.
        if(!root.exists())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    JOptionPane.showMessageDialog(panel,
                        ResourceManager.getString("SDKClassPathPage.boe.missing.message",
                            new String[] { sdkLocation }),
                        ResourceManager.getString("SDKClassPathPage.boe.missing.title"),
                        JOptionPane.ERROR_MESSAGE);
                }
            });
            return false;
        }

        for(int i = 0; i < librariesToUse.length; i++)
        {
            File file = new File(root, librariesToUse[i]);
            // toURL runs before either list is changed, so a malformed URL leaves both lists
            // without that entry.
            if(file.exists() && file.isFile())
            {
                try
                {
                    urls.add(file.toURL());
                    classpaths.add(file.getAbsolutePath());
                }
                catch(MalformedURLException e)
                {
                    logger.error("malformed URL has occured", e);
                }
            }
            else if(!isOptional)
            {
                // Any required miss sets the flag; the loop still continues, so every missing
                // entry is listed, not just the first.
                allFilesFound = false;
                // An absent entry and an entry that exists but is not a regular file, such as a
                // directory, get different messages.
                if(!file.exists())
                {
                    inexistantFiles.append(ResourceManager.getString("boe.missing.missing",
                                                                     new String[] {
                                                                         file.getAbsolutePath()
                                                                     }))
                                                             .append("\n");
                }
                else if(!file.isFile())
                {
                    inexistantFiles.append(ResourceManager.getString("boe.missing.not.a.file",
                                                                     new String[] {
                                                                         file.getAbsolutePath()
                                                                     }))
                                                             .append("\n");
                }
            }
        }
        if(!allFilesFound)
        {
            // Option index 1 is the view-files button; OK gives 0 and closing the dialog gives -1,
            // and neither opens the details.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    Object[] options =
                        new Object[] {
                            ResourceManager.getString("ok"),
                            ResourceManager.getString("boe.missing.file.view.files.button")
                        };

                    int result =
                        JOptionPane.showOptionDialog(panel,
                            ResourceManager.getString("SDKClassPathPage.boe.missing.file.message",
                                new String[] { sdkLocation }),
                            ResourceManager.getString("SDKClassPathPage.boe.missing.title"),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE, null, options,
                            options[0]);

                    if(result == 1)
                    {
                        // The buffer is complete by the time this deferred code runs, because the
                        // loop finished before the runnable was queued.
                        MissingFileDetailsDialog details =
                            new MissingFileDetailsDialog(inexistantFiles.toString());

                        details.setVisible(true);
                    }
                }
            });
            // Focus moves at once, before the queued dialog shows, so it lands on the BOE field
            // when the dialog closes.
            boeSDKJarLocationTextField.requestFocus();
        }

        return allFilesFound;
    }

    /**
     * Clearing both values forces the next onPageNext to re-run the full check even if the paths
     * are unchanged.
     */
    public void reset()
    {
        lastTestedBOESDKLocation = null;
        lastTestedPSSDKLocation = null;
    }

    /**
     * Lists the missing-file messages, one per line, in a read-only scrolling text area with an OK
     * button below. No owner or modality is set, so it opens as a separate window at a fixed
     * position and size.
     */
    private static class MissingFileDetailsDialog extends JDialog
    {
        public MissingFileDetailsDialog(String message)
        {
            setBounds(100, 100, 500, 375);
            getContentPane().setLayout(new GridBagLayout());
            setTitle(ResourceManager.getString("error.details.title"));

            JTextArea text = new JTextArea();
            GridBagConstraints constraints = new GridBagConstraints();
            // The scroll pane takes all spare space; the OK row keeps its preferred size.
            constraints.weighty = 1.0;
            constraints.weightx = 1.0;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.gridy = 0;
            constraints.gridx = 0;

            text.setText(message);
            text.setEditable(false);
            JScrollPane scroll = new JScrollPane(text);
            getContentPane().add(scroll, constraints);

            GridBagConstraints okconstraints = new GridBagConstraints();
            okconstraints.gridy = 1;
            okconstraints.gridx = 0;

            JButton okButton = new JButton();
            okButton.setText(ResourceManager.getString("ok"));
            getContentPane().add(okButton, okconstraints);
            
            okButton.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  // Each click makes a new dialog, so OK disposes of this one.
                  MissingFileDetailsDialog.this.dispose();
               }
            });
        }
    }

    /**
     * Attached to both fields for the page's lifetime, including while populate loads values, so
     * any text change re-evaluates the Next button.
     */
    class TextFieldModifyListener
        implements
            DocumentListener
    {
        public void changedUpdate(DocumentEvent event)
        {
            SDKClassPathPage.this.validate();
        }

        public void insertUpdate(DocumentEvent event)
        {
            SDKClassPathPage.this.validate();
        }

        public void removeUpdate(DocumentEvent event)
        {
            SDKClassPathPage.this.validate();
        }
    }

    /**
     * Marks the shared settings as changed on any edit; populate detaches it so loading saved
     * values does not count as a change.
     */
    class ModifyListener
        implements
            DocumentListener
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
