/*
 * Builds the merge panel, which shows a read-only script of version-control merge commands for the
 * current selection and runs them when asked. Each time the panel is shown, initMergeCommand
 * rebuilds the command lists from the selection and the configured executable, and
 * checkMergePossible then colours the status area from the error messages that build left behind.
 * The Start Merge button goes through actionPerformed to runMergeCommand, which hands the stored
 * command lists to a process dialog. A merge therefore runs exactly what the most recent show
 * computed.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Listens to component events on its own panel and to action events from the merge button.
 */
public class MergePanelCtl implements ComponentListener, ActionListener
{
    private static final Logger log = Logger.getLogger("mergetool");
    
    private JPanel panel;

    /** Selection for merge. */
    private SelectionSpec selection;

    private MergeToolConfigProvider config;

    private JButton revButton;

    /**
     * Status background used whenever the last build recorded at least one error message.
     */
    private Color statusFieldErrorColor;

    private JScrollPane statusFieldPane;

    private JTextArea statusField;

    private JLabel mergeCommandLabel;

    private JTextArea mergeCommandField;

    private JScrollPane mergeCommandPane;

    /**
     * One inner list per command: executable, "merge", a "-c" and id pair per revision, source,
     * then an optional target. Null until the first show, then replaced on each show.
     */
    private List<List<String>> mergeCommands;

    /**
     * Messages from the last build. Null before the first show, which checkMergePossible treats
     * the same as no errors.
     */
    private List<String> mergeCommandErrorState;

    private JButton mergeButton;

    /**
     * Owner window for the process dialog opened by runMergeCommand.
     */
    private Window parentWindow;

    public MergePanelCtl(Window parentWindow, MergeToolConfigProvider config, MergeToolActions actionSet, 
            SelectionSpec selection) {
        this.parentWindow = parentWindow; 
        this.selection = selection;
        this.config = config;

        panel = new JPanel(new BorderLayout());
        // This listener registration is what makes every show of the panel rebuild the script.
        panel.addComponentListener(this);
        panel.setName("Merge");
        
        JPanel centerPanel = new JPanel(new BorderLayout());
        panel.add(centerPanel, BorderLayout.CENTER);

        mergeButton = new JButton("Start Merge");
        mergeButton.addActionListener(this);

        statusField = new JTextArea();
        statusField.setEditable(false);
        statusField.setLineWrap(true);
        statusFieldErrorColor = Color.PINK;
        statusField.setFont(statusField.getFont());
        statusFieldPane = new JScrollPane(statusField);
        panel.add(statusFieldPane, BorderLayout.NORTH);
        
        mergeCommandField = new JTextArea();
        mergeCommandField.setLineWrap(true);
        mergeCommandField.setEditable(false);
        // Monospaced font at the default point size, so the columns of the listed commands line
        // up.
        mergeCommandField.setFont(new Font("Monospaced", Font.PLAIN, mergeCommandField.getFont().getSize()));
        mergeCommandPane = new JScrollPane(mergeCommandField);
        // Preferred size that pack uses for the script area, 500 by 300 pixels.
        mergeCommandPane.setPreferredSize(new Dimension(500, 300));
        mergeCommandLabel = new JLabel("Merge script:");
        centerPanel.add(mergeCommandLabel, BorderLayout.NORTH);
        centerPanel.add(mergeCommandPane, BorderLayout.CENTER);
        centerPanel.add(mergeButton, BorderLayout.SOUTH);

        revButton = new JButton(actionSet.switchRev.getAction());
        // Set after construction, so it replaces the "<" name the shared action gives the button.
        revButton.setText("< Show Files");

        JPanel buttonPanel = new JPanel(new GridLayout());
        buttonPanel.add(revButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Works in two modes. With a non-null file selection it builds one command per path and
     * vector; otherwise it builds one command per vector covering all of that vector's selected
     * revisions. Every branch that records an error stops the build, so the list holds at most one
     * message.
     */
    private void initMergeCommand() {
        log .entering(getClass().getName(), "initMergeCommand");

        List<List<String>> cmdListList = new ArrayList<List<String>>(selection.getMergeVectors().size());
        mergeCommandErrorState = new LinkedList<String>();
        // Without an executable nothing can be built: record the error, store an empty command
        // list and clear the script.
        if (config.getConfig().getVcsExecutable() == null || config.getConfig().getVcsExecutable().isEmpty()) {
            mergeCommandErrorState.add("VCS executable not set, cannot continue");
            this.mergeCommands = cmdListList;
            mergeCommandField.setText("");
        } else {
            Collection<FileChangeDesc> files = selection.getSelectedFiles();
    
            // The label lets an error found inside the path loops abort the remaining vectors as
            // well.
            vectorLoop: for (MergeVector v : selection.getMergeVectors()) {
                // A non-null but empty selection produces no commands for this vector.
                if (files != null) {
                    // One merge command per selected path
    
                    Set<String> paths = new TreeSet<String>();
                    for(FileChangeDesc d: files) {
                        // A single path that cannot be merged on its own aborts the whole build,
                        // not just this path.
                        if (!d.isApplicableIndividually()) {
                            mergeCommandErrorState.add("Cannot merge individual paths because at least one of them is unsupported for this operation: " +
                                    d.getPath());
                            break vectorLoop;
                        } else {
                            paths.add(d.getPath());
                        }
                    }
    
                    // The source URL's repository-relative path is the prefix stripped from each
                    // selected path below.
                    SvnInfoParser sparser = new SvnInfoParser(config.getConfig().getVcsExecutable(), v.getSourceUrl());
                    String relativeRoot = sparser.getRepositoryRelativePath();
                    log.fine("Relative root: " + relativeRoot);
                    for(String path: paths) {
                        List<Revision> selectedRevisions = selection.getSelectedRevisionsFor(v, path);
    
                        // A path with no selected revisions in this vector is skipped without an
                        // error.
                        if (selectedRevisions.size() == 0)
                            continue;
    
                        // Compute working copy path to apply merge to:
                        String pathBelowRoot = "";
                        // Example: root "/trunk" and path "/trunk/src/A.java" give "/src/A.java",
                        // so revisions 12 and 15 yield "<exe> merge -c 12 -c 15
                        // <source>/src/A.java <workingcopy>/src/A.java".
                        if (path.startsWith(relativeRoot)) {
                            pathBelowRoot = path.substring(relativeRoot.length());
                            path = v.getWorkingCopyUrl() + pathBelowRoot;
                            List<String> cmdList = new ArrayList<String>();
                            cmdList.add(config.getConfig().getVcsExecutable());
                            cmdList.add("merge");
                            for (Revision rev : selectedRevisions) {
                                cmdList.add("-c");
                                cmdList.add(rev.getId());
                            }
                            cmdList.add(v.getSourceUrl() + pathBelowRoot);
                            cmdList.add(path);
                            log.log(Level.FINE, "Adding cmd {0}", Strings.join(cmdList, " "));
                            cmdListList.add(cmdList);
                        } else {
                            // A path outside the source root has no working-copy counterpart, so
                            // the build is aborted.
                            mergeCommandErrorState.add(new StringBuilder()
                                    .append("Cannot infer working copy relative path for: ").append(path)
                                    .append(" (possibly ").append("the resource was moved)").toString());
                            break vectorLoop;
                        }
                    }
    
                } else {
                    // One merge command for all selected revisions of this vector
                    
                    List<Revision> selectedRevisions = selection.getSelectedRevisionsFor(v);
                    if (selectedRevisions.size() == 0)
                        continue;
        
                    List<String> cmdList = new ArrayList<String>();
                    cmdList.add(config.getConfig().getVcsExecutable());
                    cmdList.add("merge");
                    for (Revision rev : selectedRevisions) {
                        cmdList.add("-c");
                        cmdList.add(rev.getId());
                    }
                    cmdList.add(v.getSourceUrl());
                    // With no working copy URL the command ends at the source URL.
                    if (v.getWorkingCopyUrl() != null)
                        cmdList.add(v.getWorkingCopyUrl());
                    cmdListList.add(cmdList);
                }
            }
            // A build that stopped at an error runs nothing rather than a part of the merge.
            if (mergeCommandErrorState.size() > 0)
                cmdListList.clear();
    
            // The script joins tokens with single spaces and commands with newlines, with no
            // trailing newline. Tokens are not quoted, so the text is for display only.
            this.mergeCommands = cmdListList;
            StringBuilder b = new StringBuilder();
            for(Iterator<List<String>> li = cmdListList.iterator(); li.hasNext(); ) {
                List<String> cmdList = li.next();
                for(Iterator<String> i = cmdList.iterator(); i.hasNext(); ) {
                    b.append(i.next());
                    if (i.hasNext())
                        b.append(" ");
                }
                if (li.hasNext())
                    b.append("\n");
            }
            mergeCommandField.setText(b.toString());
        }
    }

    /**
     * Resets the status to the normal look before opening the dialog. After a failed build the
     * command list is empty, because the build clears it. An exception from the dialog is logged
     * and shown in a message box, and the status keeps "Merge started.".
     */
    public void runMergeCommand() {
        log.info("Starting merge");
        ProcessExecutionDlg dlg = new ProcessExecutionDlg(this.parentWindow, mergeCommands, null);
        try {
            // A fresh text field supplies the look-and-feel's default background, which undoes the
            // error colour.
            statusField.setBackground(new JTextField().getBackground());
            statusField.setRows(1);
            statusField.setText("Merge started.");
            dlg.showDialogAndExecute();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error executing process: " + e, e);
            JOptionPane.showMessageDialog(panel, "Error executing merge process: " + e.getMessage(), "Error", 
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public JPanel getPanel()
    {
        return panel;
    }

    /**
     * Shows "Ready." on a one-row area when there are no errors. Otherwise it shows the messages
     * one per line on the error colour with two rows.
     */
    private void checkMergePossible() {
        if (mergeCommandErrorState == null || mergeCommandErrorState.size() == 0) {
            statusField.setBackground(new JTextField().getBackground());
            statusField.setRows(1);
            statusField.setText("Ready.");
        } else {
            statusField.setBackground(statusFieldErrorColor);
            statusField.setRows(2);
            statusField.setText(Strings.join(mergeCommandErrorState, "\n"));
        }
    }

    public void componentResized(ComponentEvent e)
    {
    }

    public void componentMoved(ComponentEvent e)
    {
    }

    public void componentShown(ComponentEvent e)
    {
        log.entering(this.getClass().getName(), "componentShown");
        // The build must run first, because the status is derived from the error list it leaves.
        initMergeCommand();
        checkMergePossible();
    }

    public void componentHidden(ComponentEvent e)
    {
    }

    public void actionPerformed(ActionEvent e)
    {
        // Only the merge button is handled here; the navigation button carries its own action.
        if (e.getSource() == mergeButton) {
            runMergeCommand();
        }
    }
}
