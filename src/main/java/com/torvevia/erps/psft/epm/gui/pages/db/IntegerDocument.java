/*
 * Plain text model that inserts a string only if every character is a digit, so pasting "80a"
 * inserts nothing rather than "80".
 */
package com.torvevia.erps.psft.epm.gui.pages.db;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class IntegerDocument extends PlainDocument {
	public void insertString(int offs, String str, AttributeSet a)
	         throws BadLocationException {
		    // only digits are accepted
		    if(str.matches("[\\d]+")){
		      super.insertString(offs, str, a);
		    }
	  }
}
