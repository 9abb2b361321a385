package de.oblelor.deskapps.mergetool;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Menu bar of the MergeTool main window. Contains the necessary
 * File and Help menus
 *
 */
public class MergeToolMenuBar {

    /**
     * Menu bar to be constructed
     */
    private JMenuBar mb = new JMenuBar();

    /**
     * actions for the menu items
     */
    private MergeToolActions as;

    /**
     * Constructor. Only needs the set of default window actions as they also
     * get displayed as menu items.
     *
     * @param actions the action objects for the window.
     */
    public MergeToolMenuBar(MergeToolActions actions) {
        as = actions;
        // Menus are built at once from the actions, so every action field used below must already
        // be set when this constructor runs.
        createMenus();
    }

    /**
     * Creates the menus
     */
    private void createMenus() {
        // Menus appear left to right in the order they are added, so File comes before Help.
        mb.add(createFileMenu());
        mb.add(createHelpMenu());
    }

    /**
     * Creates the file menu
     *
     * @return the created menu
     */
    private JMenu createFileMenu() {
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);

        // Each item is bound to the shared Action, so enabling, disabling or renaming the action
        // also changes the menu item.
        fileMenu.add(new JMenuItem(as.loadConfig.getAction()));
        fileMenu.add(new JMenuItem(as.saveConfig.getAction()));
        fileMenu.add(new JMenuItem(as.exit.getAction()));

        return fileMenu;
    }

    /**
     * Creates the help menu
     *
     * @return the created menu
     */
    private JMenu createHelpMenu() {
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);

        helpMenu.add(new JMenuItem(as.about.getAction()));

        return helpMenu;
    }

    /**
     * Returns the menu bar.
     *
     * @return menu bar
     */
    public JMenuBar getJMenuBar() {
        return mb;
    }

}
