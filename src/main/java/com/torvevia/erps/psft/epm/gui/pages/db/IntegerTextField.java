/*
 * Text field whose model is an IntegerDocument, so it accepts only digit strings.
 */
package com.torvevia.erps.psft.epm.gui.pages.db;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class IntegerTextField extends JTextField {
	protected Document createDefaultModel() {
	    return new IntegerDocument();
	}
}
