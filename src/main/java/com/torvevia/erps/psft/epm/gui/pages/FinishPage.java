/*
 * Final wizard page that shows one localized message, ignores init, populate and reset, lets the
 * user go back, and refuses to go forward.
 */
package com.torvevia.erps.psft.epm.gui.pages;

import com.torvevia.erps.psft.epm.gui.IWizardPage;
import com.torvevia.erps.psft.epm.gui.WizardPageContext;
import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class FinishPage implements IWizardPage {
    public String getInstruction() {
        return ResourceManager.getString("FinishPage.description");
    }
    
    public void init(WizardPageContext context) {
       //empty
    }

    /**
     * The weights give the lone label's cell all spare space, so the NORTHWEST anchor pins the
     * message to the top-left corner with a 15-pixel left inset.
     */
    public JPanel createPage() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridy = 0;
        c1.weighty = 1.0;
        c1.anchor = GridBagConstraints.NORTHWEST;
        c1.insets = new Insets(0,15,0,0);
        c1.weightx = 1.0;
        c1.gridx = 0;
        
        JLabel label = new JLabel(ResourceManager.getString("FinishPage.message"));
        panel.add(label, c1);
        
        //temporarily fix layout
        panel.setPreferredSize(new Dimension(450, 260));
        return panel;
    }
    
    public void populate() {
        //DO NOTHING
    }
    
    /**
     * Going back is always allowed.
     */
    public boolean onPagePrev() {
        //DO NOTHING
        return true;
    }
    
    /**
     * Returns false, the same value the database page returns when it will not move on.
     */
    public boolean onPageNext() {
        //DO NOTHING
        return false;
    }
    
    public void reset(){
        //DO NOTHING
    }
    
}
