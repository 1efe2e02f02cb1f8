/*
 * A single-column JTable that shows the full value under the mouse as its tooltip, so paths cut
 * off by the column width can still be read.
 */
package com.torvevia.erps.psft.epm.gui.pages;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

class ClassPathTable extends JTable 
{
  public ClassPathTable(TableModel model) 
  {
    super ( model );

    return;
  }

  public String getToolTipText(
    MouseEvent e
  ) 
  {
    Point p = e.getPoint ( );
    int     row = rowAtPoint ( p );
    int     col = columnAtPoint ( p );

    return (String)getValueAt ( row, col );
  }
}
