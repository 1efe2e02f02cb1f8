/*
 * Lets a wizard user mark which universes are mapped, either by ticking rows of a two-column table
 * or by one box that maps them all, and stores the choice as numbered "mapped.universe."
 * properties. createPage builds the widgets and init supplies the shared property store; both must
 * run before populate, which loads the stored keys and the temporary list of available universes
 * into a new table model. onPageNext and onPagePrev write the selection back through saveStates,
 * which depends on the lists populate filled.
 */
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
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class UniverseMappingPage implements IWizardPage, ComponentListener {
	private static final String[] columnNames = {
		ResourceManager.getString("UniverseMappingPage.mapped"), //$NON-NLS-1$
		ResourceManager.getString("UniverseMappingPage.universes")}; //$NON-NLS-1$

	/**
	 * Stored value meaning every universe is mapped; when populate finds it, every row is ticked
	 * and the import-all box is selected.
	 */
	private static final String ALL_UNIVERSES_INDICATOR = "*";

	private PropertiesCollector properties;
	/**
	 * Every "mapped.universe." key populate saw, so saveStates can delete them all before writing
	 * a renumbered set.
	 */
	private List keysToRemove;
	/**
	 * Stored values read by populate up to and including the first "*"; saveStates compares the
	 * ticked rows against this list to decide whether to write.
	 */
	private List mappedUniverses;
	private JTable table;
	private JScrollPane scrollpane;
	private JCheckBox importAllBtn;
	/**
	 * Mirrors the import-all box; it is set only in setImportAllCheckBoxState and picks the branch
	 * saveStates takes.
	 */
	private boolean importAllUniverses;

	private ModificationListener listener = new ModificationListener();

	public String getInstruction() {
		return ResourceManager.getString("UniverseMappingPage.description"); //$NON-NLS-1$
	}

	public JPanel createPage() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		// Resizing the panel calls computeTableSize, which widens the name column to fit the
		// longest name.
		panel.addComponentListener(this);

		importAllBtn = new JCheckBox(ResourceManager.getString("universe.import.all.universes"));
		final GridBagConstraints checkBoxCsts = new GridBagConstraints();
		checkBoxCsts.anchor = GridBagConstraints.NORTHWEST;
		checkBoxCsts.gridy = 0;
		checkBoxCsts.gridx = 0;
		panel.add(importAllBtn, checkBoxCsts);
		importAllBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				UniverseMappingPage.this.setImportAllCheckBoxState();
			}
		});

		table = new JTable() {
			public Class getColumnClass(int column) {
				if (column == 0) {
					return Boolean.class;
				} else {
					return String.class;
				}
			}

			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				// The table is disabled while import-all is on, so the cells turn gray to show
				// that the ticks cannot be edited.
				if (isEnabled()) {
					c.setBackground(Color.WHITE);
				} else {
					c.setBackground(Color.LIGHT_GRAY);
				}
				return c;
			}

			public Component prepareEditor(TableCellEditor editor, int row, int column) {
				Component c = super.prepareEditor(editor, row, column);
				if (isEnabled()) {
					c.setBackground(Color.WHITE);
				} else {
					c.setBackground(Color.GRAY);
				}
				return c;
			}
		};

		// With auto-resize off, the widths set in populate and computeTableSize stand, and a long
		// name scrolls horizontally instead of being squeezed.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// This first model is replaced in populate, which moves the listener onto the new model.
		table.getModel().addTableModelListener(listener);
		table.setBackground(Color.lightGray);
		
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(20, 20, 20, 20);
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 0;
		scrollpane = new JScrollPane(table);
		panel.add(scrollpane, gridBagConstraints);
		scrollpane.getViewport().setBackground(Color.white);
		panel.setPreferredSize(new Dimension(450, 260));
		return panel;
	}

	private void saveStates() {
		if (importAllUniverses) {
			// If the only stored entry is already "*", nothing is written. Otherwise the old keys
			// are removed and only mapped.universe.1 is set.
			if (!(mappedUniverses.size() == 1 && ALL_UNIVERSES_INDICATOR.equals(mappedUniverses.get(0)))) {
				for (int i=0; i<keysToRemove.size(); i++) {
					properties.remove(keysToRemove.get(i));
				}
				properties.setProperty("mapped.universe.1", ALL_UNIVERSES_INDICATOR);
			}
		} else {
			TableModel model = table.getModel();
			List updatedMappedUniverses = new ArrayList();
			for (int i=0; i<model.getRowCount(); i++) {
				// Column 0 holds the Boolean built by isUniverseMapped or set by the check-box
				// editor; each ticked row contributes its name.
				if (((Boolean)model.getValueAt(i, 0)).booleanValue()) {
					updatedMappedUniverses.add((String)model.getValueAt(i, 1));
				}
			}
	
			boolean changed = false;
			// A change is either a different count or a ticked name missing from the stored list.
			// Example: stored [A, B] and ticked [A, C] have the same size but C is missing, so the
			// keys are rewritten; ticked [B, A] matches and nothing is written.
			if (updatedMappedUniverses.size() != mappedUniverses.size()) {
				changed = true;
			}
			if (!changed) {
				for (int i=0; i<updatedMappedUniverses.size(); i++) {
					if (!mappedUniverses.contains(updatedMappedUniverses.get(i))) {
						changed = true;
						break;
					}
				}
			}
	
			if (changed) {
				for (int i=0; i<keysToRemove.size(); i++) {
					properties.remove(keysToRemove.get(i));
				}
				// Numbering restarts at 1 so the keys are contiguous: ticking A and C writes
				// mapped.universe.1=A and mapped.universe.2=C after all old keys are gone.
				int index = 1;
				for (int i=0; i<updatedMappedUniverses.size(); i++) {
					properties.setProperty("mapped.universe."+(index), (String)updatedMappedUniverses.get(i));
					index++;
				}
			}
		}
	}

	public void populate() {
		Enumeration keys = properties.keys();

		mappedUniverses = new ArrayList();
		keysToRemove = new ArrayList();
		boolean importAll = false;
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.startsWith("mapped.universe.")) {
				keysToRemove.add(key);
				// Keys after the first "*" value are only collected for removal.
				if (importAll) {
					continue;
				}
				String value = properties.getProperty(key);
				mappedUniverses.add(value);
				if (ALL_UNIVERSES_INDICATOR.equals(value)) {
					importAll = true;
				}
			}
		}

		// A missing list gives an empty table instead of failing on null.
		List availableUniverses = (List) properties.getTemporaryProperty("tmp.enterprise.universes");
		if (availableUniverses == null) {
			availableUniverses = new ArrayList();
		}

		Object[][] data = new Object[availableUniverses.size()][];
		for (int i = 0; i < availableUniverses.size(); i++) {
			// Each row pairs the mapped flag with the name; when "*" is stored, every flag is
			// true.
			data[i] = new Object[] { isUniverseMapped(mappedUniverses, availableUniverses.get(i), importAll), availableUniverses.get(i) };
		}

		// The listener is detached from the old model and attached only after the new one is set,
		// so loading data never marks the properties dirty.
		table.getModel().removeTableModelListener(listener);
		table.setModel(new DefaultTableModel(data, columnNames) {
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				if (columnIndex == 1) {
					return false;
				}
				return super.isCellEditable(rowIndex, columnIndex);
			}
		});
		table.getModel().addTableModelListener(listener);

		table.getColumnModel().getColumn(0).setPreferredWidth(100);
		table.getColumnModel().getColumn(1).setPreferredWidth(356);

		// Selecting the box from code fires no action event, so the table state is applied by the
		// explicit call below.
		importAllBtn.setSelected(importAll);
		setImportAllCheckBoxState();
	}

	public void init(WizardPageContext context) {
		this.properties = context.properties;
	}

	public boolean onPageNext() {
		// The selection is saved whichever way the user leaves the page, and leaving is always
		// allowed.
		saveStates();
		return true;
	}

	public boolean onPagePrev() {
		saveStates();
		return true;
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentResized(ComponentEvent e) {
		computeTableSize();
	}

	public void componentShown(ComponentEvent e) {
	}

	private Boolean isUniverseMapped(List mappedUniverses, Object objectName, boolean importAll) {
		if (importAll || (mappedUniverses != null && mappedUniverses.contains(objectName))) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	private void computeTableSize() {
		Component comp = table.getComponent(0);
		if (comp != null) {
			// The width starts at the visible width less 4 pixels and grows to the widest name
			// plus 4. Example: a 400-pixel scroll pane gives 396; a 500-pixel name raises it to
			// 504, so column 1 gets 404 and column 0 stays at 100.
			int maxWidth = scrollpane.getSize().width - 4;
			for (int i = 0; i < table.getModel().getRowCount(); i++) {
				int width = SwingUtilities.computeStringWidth(comp.getFontMetrics(comp.getFont()), (String) table.getModel().getValueAt(i, 1));
				if (width > maxWidth) {
					maxWidth = width + 4;
				}
			}
			table.setPreferredSize(new Dimension(maxWidth, table.getRowHeight() * table.getRowCount()));
			// At 100 pixels or less the column widths are left as they are, which keeps column 1
			// from getting a zero or negative width.
			if (maxWidth > 100 && table.getColumnModel().getColumnCount() > 0) {
				table.getColumnModel().getColumn(0).setPreferredWidth(100);
				table.getColumnModel().getColumn(1).setPreferredWidth(maxWidth - 100);
			}
			table.revalidate();
			table.repaint();
		}
	}

	public void reset() {
	}

	public void setImportAllCheckBoxState() {
		importAllUniverses = importAllBtn.isSelected();
		// While import-all is on, the table cannot be edited and saveStates ignores its ticks
		// until the box is cleared.
		table.setEnabled(!importAllUniverses);
		if (importAllUniverses) {
			table.setBackground(Color.lightGray);
			scrollpane.getViewport().setBackground(Color.lightGray);
		} else {
			table.setBackground(Color.WHITE);
			scrollpane.getViewport().setBackground(Color.WHITE);
		}
	}

	class ModificationListener implements TableModelListener {
		/**
		 * Fires for every cell edit, including each tick or untick in column 0.
		 */
		public void tableChanged(TableModelEvent e) {
			properties.setDirty(true);
		}
	}

}
