/*
 * Declares one callback method that receives a boolean dirty status.
 */
package com.torvevia.erps.psft.epm.gui.pages;

public interface IPropertiesDirtyStatusChangeListener {
   public void dirtyStatusChanged(boolean dirtyStatus);
}
