/*
 * Builds the class-path editing panel: a one-column, headerless table of library paths on the
 * left, with Add, Remove, Up and Down buttons stacked on the right. Each button handler defers its
 * work with SwingUtilities.invokeLater and then edits the shared ClassPathTableModel through
 * addData, removeData, up or down. A selection listener enables Remove, Up and Down only when they
 * can act on the current selection. After rows are added or removed, and on every resize of the
 * panel, computeTableSize recomputes the table's preferred size so that long paths widen the table
 * inside its scroll pane.
 */
package com.torvevia.erps.psft.epm.gui.pages;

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
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class ClassPathPanel extends JPanel implements ComponentListener
{
  private JButton                                          addButton;
  private JButton                                          removeButton;
  private JButton                                          upButton;
  private JButton                                          downButton;

  private JScrollPane                                  scrollPane;
  private JTable                                        table;

  public ClassPathPanel()
  {
    super ( );
    GridBagConstraints                   gridBagConstraints;

    this.addButton     =  new JButton ( );
    this.removeButton  =  new JButton ( );
    this.upButton      =  new JButton ( );
    this.downButton    =  new JButton ( );
    // The table is built around its own ClassPathTableModel; getTableModel and every handler below
    // cast table.getModel() back to that type.
    this.table         =  new ClassPathTable ( new ClassPathTableModel ( ) );


 //
 //     initialize gui
 //

    this.setLayout (
        new GridBagLayout ( )
      );
    // The panel listens to its own component events so that componentResized can refit the table
    // to the new scroll pane width.
    this.addComponentListener ( this );

    this.addButton.setText (
        ResourceManager.getString ( "ClassPathPanel.add.button.text" )
      );

    this.removeButton.setText (
        ResourceManager.getString ( "ClassPathPanel.remove.button.text" )
      );
    // Remove, Up and Down start disabled because the table starts with no selection; the selection
    // listener below turns them on.
    this.removeButton.setEnabled ( false );

    this.upButton.setText (
        ResourceManager.getString ( "ClassPathPanel.up.button.text" )
      );
    this.upButton.setEnabled ( false );

    this.downButton.setText (
        ResourceManager.getString ( "ClassPathPanel.down.button.text" )
      );
    this.downButton.setEnabled ( false );

    // Auto-resize is off so the column keeps the width that computeTableSize sets instead of being
    // squeezed to the viewport; the zero-size header hides the column header row.
    this.table.setAutoResizeMode ( JTable.AUTO_RESIZE_OFF );
    this.table.getTableHeader ( ).setPreferredSize (
         new Dimension ( 0, 0 )
      );
    this.table.setShowGrid ( false );

 //
 //      register listeners
 //

    this.table.getSelectionModel ( ).addListSelectionListener (
        new ListSelectionListener ( )
        {
          public void valueChanged ( final ListSelectionEvent e )
          {
            // The button update is deferred until after the current event, and the event e is read
            // later inside the Runnable.
            SwingUtilities.invokeLater (
                new Runnable ( )
                {
                  public void run ( )
                  {
                    ListSelectionModel              lsm;
                    int                                    numRows,
                                                              rowSel;

                    // Events fired while the selection is still adjusting, such as during a drag,
                    // are ignored; only the final selection updates the buttons.
                    if (
                        e.getValueIsAdjusting ( ) 
                      )
                      return;

                    lsm  =  (ListSelectionModel)e.getSource ( );
                    if  ( 
                        lsm.isSelectionEmpty ( )
                      )
                    {
                      ClassPathPanel.this.removeButton.setEnabled ( false );
                      ClassPathPanel.this.upButton.setEnabled ( false );
                      ClassPathPanel.this.downButton.setEnabled ( false );

                      return;
                    }

                    ClassPathPanel.this.removeButton.setEnabled ( true );
                    // Up is disabled when the topmost selected row is row 0, and Down when the
                    // bottommost selected row is the last row; with 5 rows and rows 2 to 4
                    // selected, Up is enabled and Down is disabled.
                    rowSel  =  lsm.getMinSelectionIndex ( );
                    ClassPathPanel.this.upButton.setEnabled ( 
                        rowSel != 0
                      );
                    numRows  =  ClassPathPanel.this.table.getModel ( ).getRowCount ( );
                    rowSel   =  lsm.getMaxSelectionIndex ( );
                    ClassPathPanel.this.downButton.setEnabled ( 
                        rowSel < numRows - 1 
                      );

                    return;
                  }
                }
              );
          }
        }
      );

    this.removeButton.addActionListener (
        new ActionListener ( )
        {
          public void actionPerformed ( final ActionEvent event )
          {
            SwingUtilities.invokeLater (
                new Runnable ( )
                {
                  public void run ( )
                  {
                    // The selected indices are sorted and removed from the highest down, so each
                    // removal shifts only rows already handled; with rows 1 and 3 selected, 3 is
                    // removed before 1, whereas removing 1 first would move the old row 4 into
                    // index 3 and delete that row instead.
                    int[] rowIdxs = ClassPathPanel.this.table.getSelectedRows ( );
                    if ( rowIdxs.length > 0 )
                    {
                      Arrays.sort ( rowIdxs );
                      for ( int i = rowIdxs.length - 1; i >= 0; i-- )
                      {
                        if ( rowIdxs[i] > -1 )
                            ((ClassPathTableModel)ClassPathPanel.this.table.getModel ( ) ).removeData ( rowIdxs[i] );
                      }
                      // Removing rows can change both the widest path and the row count, so the
                      // preferred size is recomputed.
                      computeTableSize ( );
                    }
                  }
                }
              );
          }
        }
      );

    this.upButton.addActionListener (
        new ActionListener ( )
        {
          public void actionPerformed ( final ActionEvent event )
          {
            SwingUtilities.invokeLater (
                new Runnable ( )
                {
                  public void run ( )
                  {
                    int[]                         rowIdxs;

                    // Rows move up in ascending order so that a selected block moves together:
                    // with rows 2 and 3 selected, up(2) swaps rows 1 and 2, then up(3) swaps rows
                    // 2 and 3, leaving the old rows 2, 3 and 1 at indices 1, 2 and 3.
                    rowIdxs  =  ClassPathPanel.this.table.getSelectedRows ( );
                    for (
                        int i = 0;
                        i < rowIdxs.length;
                        i++
                      )
                    {
                      if   ( 
                          rowIdxs[i] > -1
                        )
                          ((ClassPathTableModel)ClassPathPanel.this.table.getModel ( )).up (
                              rowIdxs[i]
                            );
                    }

                    return;
                  }
                }
              );
          }
        }
      );

    this.downButton.addActionListener (
        new ActionListener ( )
        {
          public void actionPerformed ( final ActionEvent event )
          {
            SwingUtilities.invokeLater (
                new Runnable ( )
                {
                  public void run ( )
                  {
                    // Down walks the selection from the bottom up for the same reason: with rows 1
                    // and 2 selected, down(2) runs before down(1), so the pair lands at rows 2 and
                    // 3 in its original order; moves keep the row count and widths, so the size is
                    // not recomputed.
                    int[] rowIdxs = ClassPathPanel.this.table.getSelectedRows ( );
                    if ( rowIdxs.length > 0 )
                    {
                      for ( int i = rowIdxs.length - 1; i >= 0; i-- )
                      {
                        if ( rowIdxs[i] > -1 )
                          ((ClassPathTableModel)ClassPathPanel.this.table.getModel ( )).down ( rowIdxs[i] );
                      }
                    }
                  }
                }
              );
          }
        }
      );

    this.addButton.addActionListener (
        new ActionListener ( )
        {
          public void actionPerformed ( final ActionEvent event )
          {
            SwingUtilities.invokeLater (
                new Runnable ( )
                {
                  public void run ( )
                  {
                    JFileChooser            fileChooser;
                    File[]                         addFiles;

                    // A new chooser is made on each click; the all-files filter is removed, and
                    // the custom filter shows only names ending in .jar plus directories, so
                    // directories stay both navigable and selectable.
                    fileChooser  =  new JFileChooser ( );
                    fileChooser.setAcceptAllFileFilterUsed ( false );
                    fileChooser.setFileSelectionMode ( 
                        JFileChooser.FILES_AND_DIRECTORIES 
                      );
                    fileChooser.setMultiSelectionEnabled ( true );
                    fileChooser.setFileFilter (
                        new FileFilter ( )
                        {
                          public boolean accept (
                              final File pathName
                            )
                          {
                            return pathName.getName ( ).endsWith ( ".jar" ) || pathName.isDirectory ( ); 
                          }

                          public String getDescription ( )
                          {
                            return ResourceManager.getString ( "ClassPathPanel.library.filter.description" );
                          }
                        }
                      );

                    if  ( 
                        fileChooser.showOpenDialog ( ClassPathPanel.this ) == JFileChooser.APPROVE_OPTION 
                      )
                    {
                      // Each chosen file or directory is added by absolute path; addData skips a
                      // path already in the table, so choosing a listed library again adds no row.
                      addFiles  =  fileChooser.getSelectedFiles ( );
                      for (
                          int i = 0;
                          i < addFiles.length;
                          i++
                        )
                      {
                        ((ClassPathTableModel)ClassPathPanel.this.table.getModel ( )).addData (
                            addFiles[i].getAbsolutePath ( )
                          );
                      }
                      computeTableSize ( );

                      return;
                    }
                  }
                }
              );
          }
        }
      );

 //
 //     layout components
 //

    gridBagConstraints  =  new GridBagConstraints ( );
    // The scroll pane spans all four button rows in column 0 and takes most of the extra space,
    // 0.8 against the buttons' 0.2.
    gridBagConstraints.weighty  =  0.8;
    gridBagConstraints.weightx  =  0.8;
    gridBagConstraints.fill      =  GridBagConstraints.BOTH;
    gridBagConstraints.gridy    =   0;
    gridBagConstraints.gridx     =  0;
    gridBagConstraints.gridheight = 4;
    gridBagConstraints.insets      =
        new Insets (
            0, 10, 0, 5
          );
    this.scrollPane  =  new JScrollPane (
        this.table,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
      );
    // A white viewport background makes the empty area below the last row match the table.
    this.scrollPane.getViewport ( ).setBackground ( Color.white );
    this.add ( this.scrollPane, gridBagConstraints );

    gridBagConstraints  =  new GridBagConstraints ( );
    gridBagConstraints.insets =
        new Insets (
            0, 0, 0, 10
          );
    gridBagConstraints.gridy  =  0;
    gridBagConstraints.gridx  =  1;
    gridBagConstraints.weightx  =  0.2;
    // Each button sits in column 1, one per row from 0 to 3, anchored to the top and stretched to
    // the column width.
    gridBagConstraints.anchor    =  GridBagConstraints.NORTH;
    gridBagConstraints.fill      =  GridBagConstraints.HORIZONTAL;
    this.add ( this.addButton, gridBagConstraints );

    gridBagConstraints  =  new GridBagConstraints ( );
    gridBagConstraints.gridy  =  1;
    gridBagConstraints.gridx  =  1;
    gridBagConstraints.insets =
        new Insets (
            0, 0, 0, 10
          );
    gridBagConstraints.weightx  =  0.2;
    gridBagConstraints.anchor    =  GridBagConstraints.NORTH;
    gridBagConstraints.fill      =  GridBagConstraints.HORIZONTAL;
    this.add ( this.removeButton, gridBagConstraints );

    gridBagConstraints  =  new GridBagConstraints ( );
    gridBagConstraints.gridy  =  2;
    gridBagConstraints.gridx  =  1;
    gridBagConstraints.insets =
        new Insets (
            0, 0, 0, 10
          );
    gridBagConstraints.weightx  =  0.2;
    gridBagConstraints.anchor    =  GridBagConstraints.NORTH;
    gridBagConstraints.fill      =  GridBagConstraints.HORIZONTAL;
    this.add ( this.upButton, gridBagConstraints );

    gridBagConstraints  =  new GridBagConstraints ( );
    gridBagConstraints.gridy  =  3;
    gridBagConstraints.gridx  =  1;
    gridBagConstraints.insets =
        new Insets (
            0, 0, 0, 10
          );
    gridBagConstraints.weightx  =  0.2;
    gridBagConstraints.anchor    =  GridBagConstraints.NORTH;
    gridBagConstraints.fill      =  GridBagConstraints.HORIZONTAL;
    this.add ( this.downButton, gridBagConstraints );

    this.setPreferredSize ( 
        new Dimension (
            450, 260
          )
      );

    return;
  }

  /**
   * Returns the model that the panel edits; the preview page reads and writes the class path
   * through it.
   */
  public ClassPathTableModel getTableModel ( )
  {
    return (ClassPathTableModel)this.table.getModel ( );
  }

  /* ComponentListener methods */
  public void componentHidden ( 
      final ComponentEvent e 
    )
  {
    return;
  }

  public void componentMoved ( 
      final ComponentEvent e 
    )
  {
    return;
  }

  public void componentResized ( 
      final ComponentEvent e 
    )
  {
    // The starting width in computeTableSize depends on the scroll pane's current width, so every
    // resize refits the table.
    computeTableSize ( );

    return;
  }

  public void componentShown ( 
      final ComponentEvent e 
    )
  {
    return;
  }

  /**
   * Width starts at the scroll pane width minus 4 and is raised to any row's rendered width plus 4
   * when that row is wider; height is row height times row count. With a 300-pixel scroll pane,
   * maxWidth starts at 296; a 350-pixel path raises it to 354, and a later 352-pixel path leaves
   * it at 354.
   */
  private void computeTableSize ( )
  {
    Component       c;
    int                  maxWidth,
                            width;

    // Font metrics come from the table's first child component, and when that component is null
    // the size is left unchanged.
    c  =  this.table.getComponent ( 0 );
    if  ( 
        c == null 
      )
      return;

    maxWidth  =  this.scrollPane.getSize ( ).width - 4;
    for   ( 
        int i = 0;
        i < this.table.getModel ( ).getRowCount ( ) ;
        i++ 
      )
    {
      width  =  SwingUtilities.computeStringWidth ( 
          c.getFontMetrics ( c.getFont ( ) ),
          (String)this.table.getModel ( ).getValueAt ( i, 0 )
        );
      if   ( 
          width > maxWidth 
        )
        maxWidth  =  width + 4;
    }

    // Because auto-resize is off, a preferred width larger than the viewport makes the table wider
    // than the view, and the as-needed horizontal scroll bar then lets long paths be scrolled into
    // view.
    this.table.setPreferredSize ( 
        new Dimension (
            maxWidth, this.table.getRowHeight ( ) * this.table.getRowCount ( )
          )
      );
    // revalidate lets the scroll pane pick up the new size, and repaint redraws the rows.
    this.table.revalidate ( );
    this.table.repaint ( );

    return;
  }
}
