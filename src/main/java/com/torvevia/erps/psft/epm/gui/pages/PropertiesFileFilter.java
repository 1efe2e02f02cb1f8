/*
 * Lets a Swing file chooser show directories, for navigation, and files whose names end in
 * ".properties".
 */
package com.torvevia.erps.psft.epm.gui.pages;

import com.torvevia.erps.psft.epm.shared.ResourceManager;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts properties files and directories.
 */
public class PropertiesFileFilter extends FileFilter {

	public boolean accept(File f) {
		// The suffix match is case-sensitive, so "a.PROPERTIES" is rejected.
		return f.getName().endsWith(".properties") || f.isDirectory();
	}

	public String getDescription() {
		return ResourceManager.getString("Properties.file.filter.description");
	}
}
