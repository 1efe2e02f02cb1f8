/*
 * Holds the class-path entries as an ordered, duplicate-free list of strings shown in one
 * read-only, unnamed column. Entries are added, removed or swapped with a neighbour, and each
 * change fires the matching table event so views and listeners update. populateFromString splits a
 * separator-joined string into rows, and toString joins the rows back with the same separator.
 */
package com.torvevia.erps.psft.epm.gui.pages;

import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class ClassPathTableModel extends AbstractTableModel
{
  public static final String SEPARATOR = ";";

  /* vector of String objects */
  private Vector data;

  public ClassPathTableModel()
  {
    super();

    data = new Vector();
  }

  public int getColumnCount()
  {
    return 1;
  }

  public int getRowCount()
  {
    return data.size();
  }

  public String getColumnName(int column)
  {
    return "";
  }

  public Object getValueAt(int row, int column)
  {
    if (column == 0)
    {
      return data.get(row);
    }

    return null;
  }

  public Class getColumnClass(int column)
  {
    return this.getValueAt ( 0, column ).getClass ( );
  }

  public boolean isCellEditable(int row, int column)
  {
    return false;
  }

  public void addData(String library)
  {
    // A path is appended only if it is not already present, and the insert event covers just the
    // new last row.
    if(!data.contains (library))
    {
      data.add (library);
      fireTableRowsInserted ( data.size ( ) - 1, data.size ( ) - 1 );
    }
  }
  
  public void removeData(
      int row
    )
  {
    this.data.remove ( row );
    fireTableRowsDeleted ( row, row );

    return;
  }

  /**
   * Swaps the row with the one above it and expects row to be at least 1; a full data-changed
   * event is fired instead of a two-row update.
   */
  public void up(int row)
  {
    Object tmp = data.get(row - 1);
    data.setElementAt (data.get(row) , row - 1);
    data.setElementAt (tmp , row);
    fireTableDataChanged ( );
  }
  
  /**
   * Mirror of up: swaps the row with the one below it and expects row to be at most the last index
   * minus 1.
   */
  public void down(int row)
  {
    Object tmp = data.get(row + 1);
    data.setElementAt (data.get(row) , row + 1);
    data.setElementAt (tmp , row);
    fireTableDataChanged ( );
  }
  
  public void populateFromString(
               String libraryPath,
               List filterLibs
            )
  {
    String[]                   libArray;
    String                       libPath;

    if  ( 
        libraryPath != null 
      )
    {
      // Existing rows are kept, and a null string or an empty entry adds nothing, so "" (an empty
      // model's string) gives no row. Each entry is trimmed, so "a.jar; b.jar" yields "a.jar" and
      // "b.jar".
      libArray  =  libraryPath.split ( ClassPathTableModel.SEPARATOR );
      for  ( 
          int i = 0; 
          i < libArray.length; 
          i++ 
        )
      {
        libPath  =  libArray[i].trim ( );
        if  ( 
            libPath.length ( ) > 0 && ! filterLibs.contains ( libPath )
          )
            addData ( libPath );
      }
    }
  }

  /**
   * Joins the rows in order with SEPARATOR and no trailing separator: rows a.jar and lib give
   * "a.jar;lib", and an empty model gives the empty string.
   */
  public String toString( )
  {
    StringBuffer  entry;
    String            libName;

    entry  =  new StringBuffer ( );

    for ( int i = 0; i < this.getRowCount ( ); i++ )
    {
      libName  =  (String)this.getValueAt ( i, 0 );
      if   ( 
          i > 0 
        )
        entry.append ( ClassPathTableModel.SEPARATOR );
      entry.append ( libName );
    }

    return entry.toString ( );
  }
}
