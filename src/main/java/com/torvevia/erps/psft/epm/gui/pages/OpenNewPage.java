/*
 * Builds the wizard page where the user either starts a new property set or loads an existing
 * properties file, and picks the language for the P&L line name. createPage lays out the widgets
 * and wires listeners: the radio buttons, the path field and the browse dialog all keep the shared
 * Next button in step through validate. onPageNext saves the choice as temporary properties, then
 * either clears the collector or loads the chosen file into it, and populate restores the choice
 * from those temporary properties when the page is shown again. init must run before createPage,
 * because the listeners use nextButton and properties.
 */
package com.torvevia.erps.psft.epm.gui.pages;

import com.torvevia.erps.psft.epm.gui.ErrorHandler;
import com.torvevia.erps.psft.epm.gui.IWizardPage;
import com.torvevia.erps.psft.epm.gui.WizardPageContext;
import com.torvevia.erps.psft.epm.shared.ResourceManager;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.ILanguageMgr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class OpenNewPage implements IWizardPage {
	
	/**
	 * Shared collector taken from the page context in init; onPageNext clears it or fills it from
	 * a file.
	 */
	private PropertiesCollector properties;
	private JTextField existingFileTextField = new JTextField();
	private JRadioButton newRadioButton = new JRadioButton();
	private JRadioButton openRadioButton = new JRadioButton();
	private JButton nextButton;
	private JButton browseButton = new JButton();	
	private JPanel panel = new JPanel();
    /**
     * Raw list of Locale objects; combo box index i shows element i, because items are added in
     * list order, and the combo listener relies on that mapping.
     */
    private List langList = new ArrayList();
    
    
	/**
	 * Retrieve the installed language pack list
	 */
	public void getInstalledLanguage() {
		try {
			ILanguageMgr languageMgr = CrystalEnterprise.getSessionMgr().getLanguageMgr();
			String path = System.getProperty("user.dir");
			// Sets bobj.enterprise.home to three directories above the working directory, joined
			// with backslashes, before the installed locales are requested.
			System.setProperty("bobj.enterprise.home", path+"\\..\\..\\..\\");
			langList= languageMgr.getInstalledLocales();
		} catch (SDKException e) {
			// The exception is only printed, and langList keeps whatever it held before, at first
			// an empty list.
			e.printStackTrace();
		}					
	}
	
	/**
	 * Initialize the page, this will be called once at page wizard page startup time.
	 * @param pageContext the context to be used by the page.
	 */	
	public void init(WizardPageContext pageContext) {
		properties = pageContext.properties;
		// The wizard's own Next button; this page only switches its enabled state.
		nextButton = pageContext.nextButton;
	}
	
	/**
	 * Returns the localized instruction text for this page.
	 */
	public String getInstruction() {
		return ResourceManager.getString("OpenNewPage.description");
	}	

	/**
	 * Create the Swing JPanel for this page. 
	 * @return a JPanel representing this page. 
	 */
	public JPanel createPage() {
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		  		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 0, 0, 0);
		c.gridy = 0;
		c.gridx = 1;
		c.anchor = GridBagConstraints.NORTH;
		panel.add(newRadioButton, c);		
		newRadioButton.setText(ResourceManager.getString("OpenNewPage.new"));		
		// Choosing New enables Next whatever the path holds and disables the path field and browse
		// button; the updates run later on the event thread through invokeLater.
		newRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						nextButton.setEnabled(true);				
						existingFileTextField.setEnabled(false);
						browseButton.setEnabled(false);						
					}
				});
			}
		});	
		
		//language selection list for the P&L line name
		JComboBox plComboBox = new JComboBox();
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;
		c.gridx = 2;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 10,0,15);
		panel.add(plComboBox,c);	
        // add all installed language to the list	
		final Preferences prefs = Preferences.userRoot().node(ResourceManager.BOBJ_PS_EPM_PL_PATH);
		// Stored language code, lowercased with English rules; a missing key gives an empty
		// default.
		final String lan = prefs.get(ResourceManager.BOBJ_PS_EPM_PL,"").toLowerCase(Locale.ENGLISH);
		Locale locale = null;		
		getInstalledLanguage();
		if (langList.size()!=0)
	    {
	    	plComboBox.enable();
	    	int match= 0;
	    	// load the previous selected language, use system default if no previous selection found
	    	for (int index=0; index<langList.size(); index++) {
	    		locale = (Locale)langList.get(index);
	    		plComboBox.addItem(locale.getDisplayLanguage(locale));
	    		// Case-insensitive match on the language code, so a stored "fr" selects the index
	    		// of a French locale; if several locales share that code, the last one wins.
	    		if (lan.equalsIgnoreCase(locale.getLanguage())) {	    			
	    			plComboBox.setSelectedIndex(index); 
	    			match =1; 
	    		}	    		
	    	}
	    	// Without a match, the default locale's display name is selected; if that name is not
	    	// among the items, the first added item stays selected.
	    	if (match==0)
	    	   plComboBox.setSelectedItem(Locale.getDefault().getDisplayLanguage(Locale.getDefault()));
	    }
		else
            plComboBox.disable();					

		// Added after the items are filled, so the initial selection does not fire it. On a change
		// it looks up the Locale at the selected index, and only when its code differs from the
		// stored one does it warn and save the new code; choosing the same language again
		// therefore gives no second warning.
		plComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
		                Locale locale = null;
		                int index = plComboBox.getSelectedIndex();
		                locale = (Locale)langList.get(index);
		                if (locale != null &&
		                    !prefs.get(ResourceManager.BOBJ_PS_EPM_PL, "").equalsIgnoreCase(locale.getLanguage()))
		                {
		                	JOptionPane.showMessageDialog(panel, 
								ResourceManager.getString("OpenNewPage.warning.change.pl.message"),
								ResourceManager.getString("OpenNewPage.warning.change.pl.title"), 
								JOptionPane.WARNING_MESSAGE);                	
		                	// Writes to the same preferences node that prefs was read from.
		                	Preferences p = Preferences.userRoot().node(ResourceManager.BOBJ_PS_EPM_PL_PATH);
		                	p.put(ResourceManager.BOBJ_PS_EPM_PL, locale.getLanguage());					
		                }
					}
				});
			}
		});	
		
		//intentionally to make the space look better
		JLabel spacerLabel = new JLabel();
		spacerLabel.setPreferredSize( new Dimension(15,0) );		
		c = new GridBagConstraints();
		c.gridy = 1;
		c.gridx = 0;
		c.anchor = GridBagConstraints.NORTH;
		panel.add(spacerLabel, c);		
		
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;			
		c.gridy = 1;
		c.gridx = 1;
		c.anchor = GridBagConstraints.NORTH;
		panel.add(openRadioButton, c);		
		openRadioButton.setText(ResourceManager.getString("OpenNewPage.open"));
		openRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Choosing Open enables Next only for a non-blank path, so a path of "   "
						// keeps it disabled, and focus moves to the path field.
						boolean isPathEntered = existingFileTextField.getText().trim().length() > 0;
						nextButton.setEnabled(isPathEntered);						
						existingFileTextField.setEnabled(true);
						browseButton.setEnabled(true);
						existingFileTextField.requestFocus();
					}
				});
			}
		});		
		// Starts disabled to match the initial New selection.
		existingFileTextField.setEnabled(false);
	
		ButtonGroup bg = new ButtonGroup();
		bg.add(newRadioButton);
		bg.add(openRadioButton);
		// setSelected does not fire the action listeners, so the matching widget states are set
		// directly.
		newRadioButton.setSelected(true);
		
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 20, 0, 0); 
		c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx=1;
		c.gridy=2;
		c.gridx=1;
		panel.add(existingFileTextField, c);
	
		// Each edit to the path reruns validate, so Next follows whether any text is present.
		existingFileTextField.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				validate();				
			}
			public void insertUpdate(DocumentEvent e) {
				validate();
			}			
			public void removeUpdate(DocumentEvent e) {
				validate();
			}			
		});
		c = new GridBagConstraints();		
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy = 2;
		c.gridx=2;
		c.weighty=1;
		c.insets = new Insets(0, 10,0,15);
		panel.add(browseButton, c);		
		browseButton.setText(ResourceManager.getString("browse"));
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    // The chooser opens at the typed path and offers only
					    // PropertiesFileFilter; accepting writes the absolute path into the field.
					    JFileChooser fc = new JFileChooser(new File(existingFileTextField.getText().trim()));
					    fc.setFileFilter(new PropertiesFileFilter());
					    fc.setAcceptAllFileFilterUsed(false);					    
						if(fc.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
							existingFileTextField.setText(fc.getSelectedFile().getAbsolutePath());
							validate();
					    }
					}
			    });
			}
		});	
		panel.setPreferredSize(new Dimension(450, 260));		
		return panel;	
	}

	
	public void reset() {
	}
	
	public boolean onPagePrev() {
		return false;
	}

	
	/**
	 * The radio choice and path are saved as temporary properties first, so populate can restore
	 * them even when this returns false and the page stays open. New clears the collector and
	 * moves on. Open requires a non-blank path to an existing regular file; otherwise an error is
	 * shown, the field gets focus and false is returned.
	 */
	public boolean onPageNext() {
		//remember the radio choice and the entered path as temporary properties
		properties.setTemporaryProperty("tmp.open", String.valueOf(openRadioButton.isSelected()));
		properties.setTemporaryProperty("tmp.openpath", existingFileTextField.getText().trim());
		
		String filename = existingFileTextField.getText().trim();
		if(newRadioButton.isSelected()) {
			//clear out the properties
			properties.clear();
			return true;
		}
		
		if(filename.length() == 0) {
			JOptionPane.showMessageDialog(panel, 
								ResourceManager.getString("OpenNewPage.error.file.not.specified.message"),
								ResourceManager.getString("OpenNewPage.error.file.not.specified.title"), JOptionPane.ERROR_MESSAGE);
			existingFileTextField.requestFocus();
			return false;
		}
					
		File file = new File(filename);
		if(!file.exists() || !file.isFile()) {
			JOptionPane.showMessageDialog(panel,
					ResourceManager.getString("OpenNewPage.error.file.not.exist.message", new String[]{filename}),
					ResourceManager.getString("OpenNewPage.error.file.not.exist.title"), JOptionPane.ERROR_MESSAGE);
			existingFileTextField.requestFocus();		
			return false;
		}
		
		try {
			// The collector is cleared before loading so no keys from an earlier set mix with the
			// file's keys; any load failure is reported and keeps the user on the page.
			properties.clear();
			properties.load(new FileInputStream(file));
			return true;
		} catch(Exception e) {
			ErrorHandler.displayError(panel, e, ResourceManager.getString("OpenNewPage.error.file.cannot.open.title"), ResourceManager.getString("OpenNewPage.error.file.cannot.open.message"));
			return false;				
		}		
	}

	
	public void populate() {
		// Holds "true" or "false" from onPageNext; null, as on the first visit, is treated like
		// "false", and New is selected.
		String open = (String) properties.getTemporaryProperty("tmp.open");
		if(open == null || open.equals("false")) {
			newRadioButton.setSelected(true);
			browseButton.setEnabled(false);			
			existingFileTextField.setEnabled(false);
		}
		else {
			existingFileTextField.setEnabled(true);
			browseButton.setEnabled(true);
			openRadioButton.setSelected(true);
			String path = (String) properties.getTemporaryProperty("tmp.openpath");
			existingFileTextField.setText(path);
		}		
		validate();
	}
	
	/**
	 * Next is enabled for New, or for Open only when the trimmed path is not empty.
	 */
	private void validate() {
		if(openRadioButton.isSelected()) {
			boolean isPathEntered = (existingFileTextField.getText().trim().length() > 0);
			nextButton.setEnabled(isPathEntered);
		}
		else {
			nextButton.setEnabled(true);
		}
	}
}
