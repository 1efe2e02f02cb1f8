package com.torvevia.erps.psft.epm.gui.pages;

import com.torvevia.erps.psft.epm.gui.IWizardPage;
import com.torvevia.erps.psft.epm.gui.WizardPageContext;
import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Wizard page for choosing which PeopleSoft roles to map. Choices are stored as properties
 * peoplesoft.role.1, peoplesoft.role.2 and so on, and the value "*" means all roles.
 */
public class PSFTRolesPage implements IWizardPage {

	//column headers, localized through ResourceManager
    private static final String [] columnNames = { ResourceManager.getString("UniverseMappingPage.mapped"), 
												   ResourceManager.getString("roles.page.peoplesoft.role")
												 };
    
    private static final String ALL_ROLES_INDICATOR = "*";
    /**
     * This mirrors the check box and is updated only in setImportAllCheckBoxState.
     */
    private boolean importAllRoles;

    private PropertiesCollector properties;	
	/**
	 * These are the role keys read in populate and removed on save when the selection changed.
	 */
	private List keysToRemove;
	private List mappedRoles;
	private JTable table;	
	private JScrollPane scrollpane;
	private JCheckBox importAllBtn;	
	private JPanel panel = new JPanel();
	private ModifyListener listener = new ModifyListener();		
		
	/**
	 * Any edit marks the collector dirty.
	 */
	class ModifyListener implements TableModelListener, DocumentListener {
		public void tableChanged(TableModelEvent e) {
			properties.setDirty(true);
		}		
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
	 * Returns the localized instruction text for this page.
	 */			
	public String getInstruction() {
		return ResourceManager.getString("psft.roles.page.description");
	}

	/**
	 * Create the Swing JPanel for this page. 
	 * @return a JPanel representing this page. 
	 */
	public JPanel createPage() {
		panel.setLayout(new GridBagLayout());
		
		//check box to import all ps roles
		importAllBtn = new JCheckBox(ResourceManager.getString("roles.import.all.ps.roles"));		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 1;		
		panel.add(importAllBtn, gridBagConstraints);
		importAllBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setImportAllCheckBoxState();		
			}
		});
				
		table = new JTable( ) {

			//column 0 holds check boxes, column 1 holds role names
			public Class getColumnClass( int col ) {
				if ( col == 0 ) {
					return Boolean.class;
				} 
				else {
					return String.class;
				}
			}
			
			//applies background color to table's buffered renderers
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				if(isEnabled())
					c.setBackground(Color.WHITE);
				else
					c.setBackground(Color.LIGHT_GRAY);
				return c;
			}
			
			//applies background color to table editors
			public Component prepareEditor(TableCellEditor editor, int row, int column) {
				Component c = super.prepareEditor(editor, row, column);
				if(isEnabled())
					c.setBackground(Color.WHITE);
				else
					c.setBackground(Color.GRAY);
				return c;
			}
		};

		table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
		table.getModel().addTableModelListener(listener);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(20, 20, 20, 20);
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridy=1;	
		gridBagConstraints.gridx=0;		
		scrollpane = new JScrollPane( table );
		panel.add( scrollpane, gridBagConstraints );		
		// The viewport paints the area below the last row, so it needs the same color as the
		// table.
		scrollpane.getViewport().setBackground(Color.white); //attention for the table disabled graying
		panel.setPreferredSize(new Dimension(450, 260));
		
		return panel;
	}

	/**
	 * Initialize the page, this will be called once at page wizard page startup time.
	 * @param pageContext the context to be used by the page.
	 */
	public void init(WizardPageContext pageContext) {
		properties = pageContext.properties;
	}
	
	public void reset() {
	}		
	/**
	 * Populate the page's panel with data from the property collector
	 */	
	public void populate() {
		//determine the roles that were previously deployed
		Enumeration keys = properties.keys();
		mappedRoles = new ArrayList();
		keysToRemove = new ArrayList();
		boolean importAll = false;
				
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if(!key.startsWith("peoplesoft.role."))
				continue;
            
			String role = null;			
			// The key is recorded before the "*" check, so the "*" key is removed too if roles
			// change later. Role keys after the "*" key are only recorded for removal.
			keysToRemove.add(key);
			if(importAll)
				continue;
			role = properties.getProperty(key);				
			mappedRoles.add(role);
			if(ALL_ROLES_INDICATOR.equals(role))
			{
				importAll = true;				
			}
		}
		
		//get the list of peopletools roles retrieved from PT
		List psftRoles = (List) properties.getTemporaryProperty("tmp.peoplesoft.roles");
		if(psftRoles == null)
			psftRoles = new ArrayList();
		
		Object [][] data = new Object[psftRoles.size()][];
		for(int i = 0; i < psftRoles.size(); i++) {
			// When importAll is set, every row starts checked.
			data[i] = new Object[]{ isRoleMapped(mappedRoles, psftRoles.get(i), importAll), psftRoles.get(i) };
		}
		
		// The listener follows the current model and is attached only after the new model holds
		// its data, so loading the data does not mark the collector dirty.
		table.getModel().removeTableModelListener(listener);
		table.setModel(new DefaultTableModel(data, columnNames) {
			public boolean isCellEditable(int row, int col) {			
				// Role names are read-only; only the Mapped column can be edited.
				if(col == 1)
					return false;
				
				return super.isCellEditable(row, col);
			}
		});
		table.getModel().addTableModelListener(listener);
		// The two widths sum to 456 pixels, about the panel width.
		table.getColumnModel().getColumn(0).setPreferredWidth(100); //mapped
		table.getColumnModel().getColumn(1).setPreferredWidth(356);	//PeopleSoft role
		importAllBtn.setSelected(importAll);
		// This brings the table's enabled state and colors in line with the restored check box.
		setImportAllCheckBoxState();
	}
	
	/**
	 * Saves off the data on the page, called when navigating Next and Prev
	 */	
    public boolean onPageNext() {
    	saveSettings();
		return true;
	}

	public boolean onPagePrev() {
		saveSettings();
		return true;
	}		

	private void saveSettings() {		
		if(importAllRoles) {
			// If the stored roles are already just "*", nothing is written. Otherwise the old
			// role keys are removed and only peoplesoft.role.1 is set.
			if(mappedRoles.size() == 1 && ALL_ROLES_INDICATOR.equals(mappedRoles.get(0))) {
				return;
			}			
			for(int i = 0; i < keysToRemove.size(); i++)
				properties.remove(keysToRemove.get(i));
			
			//set a property which signifies to import all roles
			properties.setProperty("peoplesoft.role.1", ALL_ROLES_INDICATOR);

			return;
		}
		
		int count = 1;
		TableModel tableModel = table.getModel();					
		List newRolesList = new ArrayList();

		//determine which roles to deploy
		for(int i = 0; i < tableModel.getRowCount(); i++)
		{
			// Column 0 always holds Boolean values, as built in populate.
			if(((Boolean)tableModel.getValueAt(i, 0)).booleanValue())
				newRolesList.add((String)tableModel.getValueAt(i, 1));
		}			
		
		//prepare to modify the property collector
		boolean needToChange = false;
		// A change is detected by size and membership, so the same roles in a different order
		// count as unchanged.
		if(newRolesList.size() != mappedRoles.size())
			needToChange = true;
		
		if(!needToChange) {
			for(int i = 0; i < newRolesList.size(); i++) {			
				if(!mappedRoles.contains(newRolesList.get(i))) {
					needToChange = true;
					break;
				}				
			}
		}
		
		// Old keys are removed first, then the checked roles are renumbered from 1; three checked
		// roles give peoplesoft.role.1 to peoplesoft.role.3.
		if(needToChange) {
			//remove all the old 'peopesoft.role' properties
			for(int i = 0; i < keysToRemove.size(); i++)
				properties.remove(keysToRemove.get(i));

			//and store off the new 'peoplesoft.role' properties
			for(int i = 0; i < newRolesList.size(); i++) {			
				String propKey = new StringBuffer("peoplesoft.role.").append(count).toString();
				String propValue = (String) newRolesList.get(i);
				properties.setProperty(propKey, propValue);
				count++;
			}				
		}
	}

	//Is passed role contained in the mapped roles list?
	private Boolean isRoleMapped(List mappedRoles, Object psftRole, boolean importAll) {		
		// Import-all overrides the mapped list.
		if(importAll)
			return Boolean.TRUE;
		
		// A null list counts as nothing mapped.
		if(mappedRoles == null || !mappedRoles.contains(psftRole))
			return Boolean.FALSE;
		
		return Boolean.TRUE;
	}	
	
	public void setImportAllCheckBoxState() {
		importAllRoles = importAllBtn.isSelected();
		table.setEnabled(!importAllRoles);
		if(importAllRoles) {
			table.setBackground(Color.LIGHT_GRAY);  
			scrollpane.getViewport().setBackground(Color.LIGHT_GRAY);
		}
		else	{	
			table.setBackground(Color.WHITE);
			scrollpane.getViewport().setBackground(Color.WHITE);
		}		
	}			
}
