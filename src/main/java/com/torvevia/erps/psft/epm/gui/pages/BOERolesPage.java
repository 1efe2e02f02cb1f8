/*
 * Wizard page where the user picks or types a role name, starting from the list stored under
 * "tmp.enterprise.role", which BOEConnectionPage.onPageNext writes. init must run before populate,
 * because populate reads the properties and validation enables or disables the Next button taken
 * from the context. The chosen role is written to "enterprise.role" whenever the user moves
 * forward or back. Each combo action re-checks the name, and Next is enabled only while the
 * trimmed name is 1 to 100 characters long.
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
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BOERolesPage implements IWizardPage {
    private PropertiesCollector properties;
    private JButton nextButton;

    private JComboBox boeRoleCombo;

    private JPanel panel;

    /**
     * Inclusive bounds on the trimmed role length. They decide whether a saved role is added to
     * the list and whether Next is enabled.
     */
    private final int BOEROLE_LEN_MIN = 1;
    private final int BOEROLE_LEN_MAX = 100;
    
    public BOERolesPage() {
        this.boeRoleCombo = new JComboBox();
        this.panel = new JPanel();
    }

    public String getInstruction() {
        return ResourceManager.getString("roles.page.description");
    }

    public JPanel createPage() {
        panel.setLayout(new GridBagLayout());

        JLabel boeRoleLabel = new JLabel();
        GridBagConstraints boeRoleLabelGB = new GridBagConstraints();
        boeRoleLabelGB.insets = new Insets(10, 20, 0, 20);
        boeRoleLabelGB.anchor = GridBagConstraints.NORTHWEST;
        boeRoleLabelGB.gridy = 0;
        boeRoleLabelGB.gridx = 0;
        panel.add(boeRoleLabel, boeRoleLabelGB);
        boeRoleLabel.setText(ResourceManager.getString("roles.page.boe.role"));
        GridBagConstraints boeRoleComboGB = new GridBagConstraints();
        boeRoleComboGB.weightx = 0.80d;
        boeRoleComboGB.insets = new Insets(10, 0, 0, 20);
        boeRoleComboGB.anchor = GridBagConstraints.NORTHWEST;
        boeRoleComboGB.fill = GridBagConstraints.HORIZONTAL;
        boeRoleComboGB.gridy = 0;
        boeRoleComboGB.gridx = 1;
        boeRoleComboGB.weighty = 1.0d;
        panel.add(boeRoleCombo, boeRoleComboGB);
        // Editable, so a role missing from the list can be typed in.
        boeRoleCombo.setEditable(true);
        boeRoleCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                validate();
            }
        });

        panel.setPreferredSize(new Dimension(450, 260));

        return panel;
    }

    public void init(WizardPageContext context) {
        this.properties = context.properties;
        nextButton = context.nextButton;
    }

    public void populate() {
        List roles = (List) properties.getTemporaryProperty("tmp.enterprise.role");
        // The model is rebuilt from the list on every populate, which drops any role added on an
        // earlier visit.
        boeRoleCombo.setModel(new DefaultComboBoxModel(roles.toArray()));

        String boeRole = properties.getProperty("enterprise.role");
        if (boeRole != null) {
            int len = boeRole.trim().length();
            // A saved role missing from the list is appended only if its trimmed length is within
            // bounds. For example, a saved "Auditors" with list ["A","B"] becomes a third item.
            // The contains check uses the untrimmed value.
            if (len >= BOEROLE_LEN_MIN && len <= BOEROLE_LEN_MAX
                    && !roles.contains(boeRole)) {
                boeRoleCombo.addItem(boeRole);
            }
            // Selection is attempted even when the saved role was not appended.
            boeRoleCombo.setSelectedItem(boeRole);
        }
        boeRoleCombo.requestFocus();
    }

    public boolean onPageNext() {
        saveSettings();
        return true;
    }

    public boolean onPagePrev() {
        saveSettings();
        return true;
    }

    public void reset() {
    }

    private void saveSettings() {
        properties.setProperty("enterprise.role", getBOERole());
    }

    private String getBOERole() {
        // Starts from the editor text but prefers the selected item whenever one exists, so the
        // editor text is used only when nothing is selected.
        String str = String.valueOf(boeRoleCombo.getEditor().getItem());
        if (boeRoleCombo.getSelectedItem()!=null) {
            str = String.valueOf(boeRoleCombo.getSelectedItem());
        }
        return str;
    }
    
    private void validate() {
        int len = getBOERole().trim().length();
        nextButton.setEnabled(len >= BOEROLE_LEN_MIN && len <= BOEROLE_LEN_MAX);
    }
}
