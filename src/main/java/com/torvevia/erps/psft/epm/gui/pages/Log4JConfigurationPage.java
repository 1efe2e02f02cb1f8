/*
 * Collects an optional log file path and turns it into log4j properties: a non-blank path adds a
 * rolling file appender next to the console appender, while a blank one leaves console output
 * only. The text field carries two document listeners, one that marks the shared properties dirty
 * on any edit and one that calls validate. populate loads the stored path with the dirty listener
 * detached, so loading does not count as an edit. Both Prev and Next write the settings back. init
 * must run first, because the other methods use the properties it stores.
 */
package com.torvevia.erps.psft.epm.gui.pages;

import com.torvevia.erps.psft.epm.gui.IWizardPage;
import com.torvevia.erps.psft.epm.gui.WizardPageContext;
import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Log4JConfigurationPage implements IWizardPage {
    private PropertiesCollector properties;
    private JButton nextButton;
    private JTextField logFilePathTextField = new JTextField();
    private JPanel panel = new JPanel();
    private TextFieldModifyDirtyStatusListener listener = new TextFieldModifyDirtyStatusListener();
    
    public String getInstruction() {
        return ResourceManager.getString("log4jConfigurationPage.description");
    }

    /**
     * Label, field and Browse button sit in row 1; only the field has horizontal weight, so it
     * absorbs any extra width.
     */
    public JPanel createPage() {        
        panel.setLayout(new GridBagLayout());
        JLabel label = new JLabel();
        GridBagConstraints c1 = new GridBagConstraints();
        c1.insets = new Insets(10,15,0,0);
        c1.anchor = GridBagConstraints.NORTHWEST;
        c1.gridy = 1;
        c1.gridx = 0;
        c1.weighty = 1.0;
        panel.add(label, c1);
        label.setText(ResourceManager.getString("log4jConfigurationPage.file.path"));
        
        GridBagConstraints c2 = new GridBagConstraints();
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.insets = new Insets(10,10,0,0);
        c2.anchor = GridBagConstraints.NORTHEAST;
        c2.weightx = 0.5;
        c2.gridy = 1;
        c2.gridx = 1;
        c2.weighty = 1.0;
        panel.add(logFilePathTextField, c2);
        logFilePathTextField.getDocument().addDocumentListener(listener);
   
        final JButton button = new JButton();
        GridBagConstraints c3 = new GridBagConstraints();
        c3.anchor = GridBagConstraints.NORTHEAST;
        c3.insets = new Insets(10,10,0,10);
        c3.gridy = 1;
        c3.gridx = 2;
        c3.weighty = 1.0;
        panel.add(button, c3);
        button.setText(ResourceManager.getString("browse"));
       
        button.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // The chooser opens later on the event thread, starting from the location in the
                // trimmed field text; a save dialog lets the user name a file that does not exist
                // yet.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JFileChooser fc = new JFileChooser(new File(logFilePathTextField
                                .getText().trim()));
                        if (fc.showSaveDialog(panel) == JFileChooser.APPROVE_OPTION) {
                            // Setting the text fires both document listeners, so choosing a file
                            // marks the properties dirty.
                            logFilePathTextField.setText(fc.getSelectedFile().getAbsolutePath());
                            validate();
                        }
                    }
                });
            }
            
        });
        
        logFilePathTextField.getDocument().addDocumentListener(new TextFieldModifyListener());
        //temporarily fix layout
        panel.setPreferredSize(new Dimension(450, 260));        
        return panel;
    }

    public void populate() {
        // The dirty listener is detached around setText so showing the stored path does not mark
        // the properties dirty; the validating listener stays attached.
        logFilePathTextField.getDocument().removeDocumentListener(listener);
        logFilePathTextField.setText(properties.getProperty("log4j.appender.file.File"));
        logFilePathTextField.getDocument().addDocumentListener(listener);
        validate();
        
        logFilePathTextField.requestFocus();
    }

    public void init(WizardPageContext context) {
        properties = context.properties;
        nextButton = context.nextButton;
    }
    
    private void saveSettings(){

        // Only non-blank text after trimming enables file logging; '  app.log ' is saved as
        // 'app.log', while a field of only spaces takes the else branch.
        if(logFilePathTextField.getText().trim().length() > 0) {
            // DEBUG and higher levels go to both the file and stdout appenders; the file rolls
            // over at 5000KB and keeps up to 100 backups.
            properties.setProperty("log4j.rootLogger", "DEBUG, file, stdout");
            properties.setProperty("log4j.appender.file", "org.apache.log4j.RollingFileAppender");
            properties.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
            properties.setProperty("log4j.appender.file.File", logFilePathTextField.getText().trim());
            properties.setProperty("log4j.appender.file.MaxFileSize", "5000KB");
            properties.setProperty("log4j.appender.file.MaxBackupIndex", "100");
            // Pattern: date, level padded to five characters, last segment of the logger name,
            // message, newline.
            properties.setProperty("log4j.appender.file.layout.ConversionPattern", "%d [ %-5p ] %c{1} - %m%n");
        } else {
            // Without a path, the root logger drops to INFO on stdout alone and every file
            // appender key is removed, so no earlier file settings remain.
            properties.setProperty("log4j.rootLogger", "INFO, stdout");
            properties.remove("log4j.appender.file");
            properties.remove("log4j.appender.file.layout");
            properties.remove("log4j.appender.file.File");
            properties.remove("log4j.appender.file.MaxFileSize");
            properties.remove("log4j.appender.file.MaxBackupIndex");
            properties.remove("log4j.appender.file.layout.ConversionPattern");
        }
        
        // The console appender is defined in both branches because both rootLogger values refer to
        // stdout.
        properties.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        properties.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
        properties.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [ %-5p ] %c{1} - %m%n");
    }
    
    /**
     * Both directions save, so the entered path is kept whichever way the user leaves the page.
     */
    public boolean onPagePrev() {
        saveSettings();
        return true;
    }
    
    public boolean onPageNext() {
        saveSettings();
        return true;
    }
    
    private void validate(){
    }

    /**
     * Marks the shared properties dirty on every kind of document change.
     */
    class TextFieldModifyDirtyStatusListener implements DocumentListener{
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
     * Sends every document change to validate.
     */
    class TextFieldModifyListener implements DocumentListener{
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
    
    public void reset(){
    }

}
