/*
 * Wraps ClassPathPanel as a wizard page that loads, edits and stores the class path as one
 * separator-joined property. init must run first to hand over the shared properties; populate then
 * fills the table from the "classpath" property and the temporary "tmp.classpaths" list. Going to
 * the next or previous page writes the table back to "classpath", and a model listener marks the
 * properties dirty on any table change.
 */
package com.torvevia.erps.psft.epm.gui.pages;

import com.torvevia.erps.psft.epm.gui.IWizardPage;
import com.torvevia.erps.psft.epm.gui.WizardPageContext;
import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.awt.event.ComponentAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ClassPathPreviewPage extends ComponentAdapter implements IWizardPage
{
  private PropertiesCollector                                      properties;
  private ClassPathPanel                                             panel;
  private ModificationListener                                   listener;

  public ClassPathPreviewPage()
  {
    super();

    this.panel  =  new ClassPathPanel ( );
    this.listener  =  new ModificationListener ( );
  }

  public String getInstruction()
  {
    return ResourceManager.getString("ClassPathPreviewPage.description");
  }

  public JPanel createPage()
  {
    return panel;
  }

  public void populate()
  {
    List                 addedPaths; 
    ClassPathTableModel model;

    addedPaths  =  new ArrayList ( );
    model  =  this.panel.getTableModel ( );
    // The listener is detached while stored rows are loaded, so loading does not mark the
    // properties dirty; it is re-attached at the end.
    model.removeTableModelListener ( this.listener );
    // The filter list passed in is empty, so no stored entry is skipped; the model's duplicate
    // check keeps a repeated populate from adding rows twice.
    model.populateFromString( 
              this.properties.getProperty ( "classpath" ),
              addedPaths 
            );
    for (
      String path : (List<String>)this.properties.getTemporaryProperty ( "tmp.classpaths" )
     )
    {
      model.addData ( path );
    }
    model.addTableModelListener ( this.listener );

    return;
  }

  public void init ( final WizardPageContext context )
  {
    this.properties  =  context.properties;

    return;
  }

  public boolean onPageNext()
  {
    // save settings
    saveSettings();
    return true;
  }

  public boolean onPagePrev()
  {
    // save settings
    saveSettings();
    return true;
  }

  public void reset()
  {
    return;
  }
  
  private void saveSettings()
  {
    ClassPathTableModel model = panel.getTableModel();
    // The table is stored as its toString form, with paths joined by the model's separator, so
    // populate can split it back into rows.
    properties.setProperty("classpath", model.toString());
  }

  /*
    handles user changes to the table
   */
  class ModificationListener implements TableModelListener 
  {
    public void tableChanged(TableModelEvent event) 
    {
      ClassPathPreviewPage.this.properties.setDirty ( true );
    }
  }
}
