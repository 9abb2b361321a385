/*
 * Shows file dialogs over a parent component, either to save a merge tool configuration as XML
 * through MergeToolConfigSerializer or to read one back. Errors are logged and shown to the user
 * rather than thrown.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.Component;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Save and load convenience functionality for merge tool configuration 
 * files.
 */
public class MergeConfigFileChooser {
	private static final Logger log = Logger.getLogger("mergetool");
	private JFileChooser fc;
	private Component parent;

	public MergeConfigFileChooser(Component parent) {
		this.parent = parent;
		// Each instance has one chooser that starts in the working directory, so a second dialog
		// from the same instance opens where the previous one left off.
		fc = new JFileChooser(".");
	}
	
	public void saveConfigToFile(MergeToolConfig config) {
		int returnVal = fc.showSaveDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
	
			// check overwrite			
			if (file.exists()) {
				int choice = JOptionPane.showConfirmDialog(parent, "OK to overwrite?", "File exists", JOptionPane.OK_CANCEL_OPTION);
				if (choice != JOptionPane.OK_OPTION) {
					log.fine("User cancelled overwrite");
					// let the user pick another file
					saveConfigToFile(config);
					return;
				}
			}
			
			log.info("Saving to configuration file " + file.getPath());
			
			MergeToolConfigSerializer ser = new MergeToolConfigSerializer();
			try {
				ser.encodeXml(config, file.getPath());
			}
			catch (Exception e0) {
				log.log(Level.SEVERE, "Cannot save configuration file", e0);
				JOptionPane.showMessageDialog(parent, "Cannot save configuration file: " + 
							e0.getMessage(), "Error saving configuration file", 
							JOptionPane.ERROR_MESSAGE);
			}
		}
		else {
			log.fine("User cancelled file selection");
		}
	}

	/**
	 * Returns null when the dialog is cancelled or decoding fails, so callers must check the
	 * result before using it.
	 */
	public MergeToolConfig loadConfigFromFile() {
		int returnVal = fc.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			log.info("Using configuration file " + file.getPath());
			MergeToolConfigSerializer ser = new MergeToolConfigSerializer();
			try {
				return ser.decodeXml(file.getPath());
			}
			catch (Exception e0) {
				log.log(Level.SEVERE, "Cannot load configuration file", e0);
				JOptionPane.showMessageDialog(parent, "Cannot load configuration file: " + 
						e0.getMessage(),"Error loading configuration file", 
						JOptionPane.ERROR_MESSAGE);
			}
		}
		else {
			log.fine("User cancelled file selection");
		}
		return null;
	}
}
