/*
 * Contract for one database type's settings page: it supplies a Swing panel and JDBC connection
 * details, loads and saves its fields through a PropertiesCollector, and controls a Next button.
 */
package com.torvevia.erps.psft.epm.gui.pages.db;

import com.torvevia.erps.psft.epm.gui.pages.PropertiesCollector;

import javax.swing.JButton;
import javax.swing.JPanel;

public interface IDBPanelPage {
	
	public String getName();
	public String getConnectionURL();
	public String getUserName();
	public String getPassword();
	public String getClassLocation();
	public String getDriverClass();
	public void saveStates();
	public void init(PropertiesCollector properties,JButton nextButton);
	public void populate();
	public boolean isOKToProceed();
	public JPanel getPanel();
}
