/*
 * Contract for one wizard step: setup, panel creation, refresh, navigation vetoes and reset.
 */
package com.torvevia.erps.psft.epm.gui;

import javax.swing.JPanel;

public interface IWizardPage
{
	String getInstruction();

	void init(WizardPageContext context);

	JPanel createPage();

	void populate();

	boolean onPageNext();

	boolean onPagePrev();

	void reset();
}
