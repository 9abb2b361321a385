/*
 * Shows the About dialog over the given window, with the version obtained from
 * MergeToolVersionInfo, when the triggering event comes from the about action.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class HelpActionListener implements ActionListener {

    private Window parentWindow;
    private MergeToolActions actionSet;
    
    public HelpActionListener(Window parentWindow, MergeToolActions actionSet) {
        super();
        this.parentWindow = parentWindow;
        this.actionSet = actionSet;
    }

    // ActionListener.actionPerformed
    public void actionPerformed(ActionEvent e) {
        // Events from any other source are ignored, so one listener can serve several actions; the
        // version is looked up again on each click.
        if (e.getSource() == actionSet.about) {
            MergeToolVersionInfo versionInfo = new MergeToolVersionInfo();
            JOptionPane.showMessageDialog(parentWindow, 
                    "MergeTool version: " + versionInfo.getVersion() + "\n" +
                    "License: Beerware (http://www.license.example/license_beerware.txt)" + "\n" +
                    "http://projects.example/proj/mergetool", 
                    "About MergeTool", 
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

}
