/*
 * Bundles the three navigation buttons and the shared properties collector that WizardController
 * hands to every page's init; all fields are final and set once.
 */
package com.torvevia.erps.psft.epm.gui;

import com.torvevia.erps.psft.epm.gui.pages.PropertiesCollector;

import javax.swing.JButton;

public class WizardPageContext
{
	public final JButton prevButton;
	public final JButton nextButton;
	public final JButton exitButton;
	
	public final PropertiesCollector properties;
	
	public WizardPageContext(JButton prevButton, JButton nextButton, JButton exitButton, PropertiesCollector properties)
	{
		super();
		this.prevButton = prevButton;
		this.nextButton = nextButton;
		this.exitButton = exitButton;
		this.properties = properties;
	}

}
