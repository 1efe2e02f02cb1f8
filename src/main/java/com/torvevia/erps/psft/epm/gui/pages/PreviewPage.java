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
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class PreviewPage implements IWizardPage
{
	/**
	 * Set by init; every method that reads it must run after init, or it fails with a
	 * NullPointerException.
	 */
	private PropertiesCollector properties;
	public String getInstruction() {
		return ResourceManager.getString("PreviewPage.description");
	}

	
	private JTextArea boeClassPathLocationTextArea = new JTextArea();
	private JPanel panel = new JPanel();
	
	/**
	 * Create the page content and return as a JPanel.
	 *
	 * @see com.torvevia.erps.psft.epm.gui.IWizardPage#createPage()
	 */
	public JPanel createPage() {				
		panel.setLayout(new GridBagLayout());
		
		GridBagConstraints constraints;
		
		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 0.8;
		constraints.weightx = 0.8;
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.insets = new Insets(10, 10, 10, 10);

		//Create the read-only text area for the preview.
		boeClassPathLocationTextArea.setEditable(false);
		JScrollPane statusScrollPane = new JScrollPane(boeClassPathLocationTextArea);
		//Add the scroll pane to the content pane and set up other layout constraints.
		panel.add(statusScrollPane, constraints);
		
		final JButton button = new JButton();
		
		constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.EAST;
		constraints.gridy = 1;
		constraints.gridx = 0;
		constraints.insets = new Insets(10, 10, 10, 10);
		panel.add(button, constraints);
		
		button.setText(ResourceManager.getString("PreviewPage.save.button.text"));
		button.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// Already on the event thread; this only postpones the dialog until the click
				// event has been handled.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						final JFileChooser fc = new JFileChooser();
						// With the all-files choice removed, the chooser lists only directories
						// and ".properties" files.
						fc.setAcceptAllFileFilterUsed(false);
						PropertiesFileFilter filter = new PropertiesFileFilter();
						fc.setFileFilter(filter);
						
						int returnVal = fc.showSaveDialog(panel);
						
						if( returnVal != JFileChooser.APPROVE_OPTION ) {
							return;
						}
						
						File file = fc.getSelectedFile();
						// A new name without any dot gets the extension, e.g. "config" becomes
						// "config.properties", while "my.cfg" is kept as typed. An existing file
						// keeps its name.
						if( !file.exists() &&  file.getName().indexOf(".") < 0) {
							file = new File( file.getAbsolutePath() + ".properties");
						}
						
						if( file.exists() ) {
							int result = JOptionPane.showConfirmDialog(
								panel, 
								ResourceManager.getString("PreviewPage.overwrite.message", new String[]{file.getAbsolutePath()}),
								ResourceManager.getString("PreviewPage.overwrite.title"),
								JOptionPane.OK_CANCEL_OPTION );
							
							// Only OK overwrites; Cancel and closing the dialog (CLOSED_OPTION)
							// abort.
							if( result != JOptionPane.OK_OPTION ) {
								return;
							}
						}
												
						// This copy is itself a PropertiesCollector, so its store encrypts the
						// passwords in the copy only. The collector keeps its plain-text values
						// and "tmp." keys are never written.
						Properties props = properties.getPermanentProperties();
						
						try {
							FileOutputStream out = new FileOutputStream(file);
							try {
								props.store( out, "" );
							} finally {
								out.close();
							}
							// Cleared only after writing and closing the stream both succeed, so a
							// failed save still counts as unsaved changes.
							properties.setDirty(false);
						} catch(final Exception e) {
							// The exception is captured as final so it can be shown from the
							// deferred error dialog.
							SwingUtilities.invokeLater( new Runnable() {
								public void run() {
									ErrorHandler.displayError(
										panel,
										e,
										ResourceManager.getString("PreviewPage.err.cannot.save.title"),
										ResourceManager.getString("PreviewPage.err.cannot.save.message")
										);
								}
							});
						}
					}
				});
			}
		});
				
		panel.setPreferredSize( new Dimension(450,260));
				
		return panel;
	}
	
	/**
	 * Indicate any local preconditions necessary for moving forward.
	 * If there are unsaved changes, the user must confirm leaving the page.
	 *
	 * @see com.torvevia.erps.psft.epm.gui.IWizardPage#onPageNext()
	 */
	public boolean onPageNext() {
		if( properties.isDirty() ) {
			// Yes moves forward. No, or closing the dialog, keeps the user on this page.
			return JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
				panel,
				ResourceManager.getString("PreviewPage.no.save.message"),
				ResourceManager.getString("PreviewPage.no.save.title"),
				JOptionPane.YES_NO_OPTION );
		}
		
		return true;
	}

	/**
	 * Indicate any local preconditions necessary for moving backward.
	 * There are no preconditions.
	 *
	 * @see com.torvevia.erps.psft.epm.gui.IWizardPage#onPagePrev()
	 */
	public boolean onPagePrev() {
		return true;
	}
	
	/**
	 * Update the preview of the configuration info that will result based on selections the user made
	 * in the previous page.
	 *
	 * @see com.torvevia.erps.psft.epm.gui.IWizardPage#populate()
	 */
	public void populate() {
		// Keys come from the permanent copy, so they follow the comparator order of the saved file
		// and leave out "tmp." keys.
		Iterator iter = properties.getPermanentProperties().keySet().iterator();
		StringBuffer temp = new StringBuffer();
		
		while( iter.hasNext() ) {
			String key = (String)iter.next();
			temp.append( new StringBuffer(key).append("=").append(properties.getProperty(key)).append("\n") );
		}

		boeClassPathLocationTextArea.setText(temp.toString());
	}
	
	/**
	 * Must be called before the page is created or used, because every other method reads
	 * properties.
	 */
	public void init(WizardPageContext context) {
		this.properties = context.properties;
	}
	
	/**
	 * Reset the page.
	 *
	 * @see com.torvevia.erps.psft.epm.gui.IWizardPage#reset()
	 */
	public void reset() {
	}
}
