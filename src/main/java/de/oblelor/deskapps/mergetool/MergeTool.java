/*
 * Starts the merge tool. main hands the arguments to an instance that runs on the Swing event
 * thread, after a static initializer has configured logging from a classpath resource unless a
 * logging file property is set. run fills a default configuration, applies the leading options,
 * turns the remaining arguments into merge vectors, and then writes the configuration to XML or
 * opens the main window. setSystemLookAndFeel remembers the first look-and-feel it sees so it can
 * switch back to it later.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class MergeTool implements Runnable
{
    /**
     * Assigned only after the LogManager has read its configuration, so the logger gets the
     * configured levels.
     */
    private static final Logger log;

    /**
     * Static so that the exit action and setSystemLookAndFeel can reach the window.
     */
    private static JFrame mergeToolFrame;

    static {
        // When this property is set, the LogManager reads that file itself, so the bundled
        // resource is skipped.
        if (System.getProperty("java.util.logging.config.file") == null) {
            // Read as a stream, since inside the jar the resource is no file of its own.
            try (InputStream config = MergeTool.class.getResourceAsStream("/logging.properties")) {
                LogManager.getLogManager().readConfiguration(config);
            } catch (IOException e) {
                // An unreadable resource fails class initialization, so main never runs.
                throw new ExceptionInInitializerError(e);
            }
        }
        log = Logger.getLogger("mergetool");
    }

    /**
     * Class name of the look-and-feel active at the first switch, kept so the switcher can return
     * to it.
     */
    private static String defaultLaf = null;

    private String[] args;

    public void run()
    {
        // Defaults come before the options so that the options can override them. -config replaces
        // the whole object, though: "-taskfile a.csv -config c.xml" ends with the task file from
        // c.xml.
        MergeToolConfig config = new MergeToolConfig();
        config.setVcsExecutable("svn");
        config.setTaskNumberRegex(PatternTaskFilter.DEFAULT_TASK_NO_PATTERN);
        config.setTaskNumberRegexNonWordDelimited(Boolean.TRUE);
        config.setTaskNumberRegexCi(Boolean.FALSE);
        config.setTaskFilePath("mergetool-taskcache.csv");
        SelectionSpec selection = new SelectionSpec();
        boolean startGui = true;
        boolean writeConfigAtStartup = false;
        String writeConfigFilename = null;
        int exitCode = 0;
        log.log(Level.INFO, "Starting up with PATH={0}", System.getenv("PATH")); 
        int i;
        for(i = 0; i < args.length; i++) {
            // An option that needs a value but comes last, such as a lone "-tasks", prints the
            // usage and exits with 1.
            if (i + 1 == args.length && args[i].matches("-(taskfile|tasks|config|writeConfig|loglevel)")) {
                // The option's value is missing: show the usage, as for -h.
                showUsage();
                System.exit(1);
            } else if (args[i].equals("-taskfile")) {
                // Each value option consumes the following argument through ++i.
                config.setTaskFilePath(args[++i]);
                log.info("Using taskfile " + config.getTaskFilePath());
            } else if (args[i].equals("-tasks")) {
                config.setTasksCommaSep(args[++i]);
                log.info("Using tasks (comma-separated) " + config.getTasksCommaSep());
            } else if (args[i].equals("-config")) {
                log.info("Using configuration file " + args[i+1]);
                MergeToolConfigSerializer ser = new MergeToolConfigSerializer();
                try {
                    config = ser.decodeXml(args[++i]);
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Cannot load configuration file", e);
                    JOptionPane.showMessageDialog(null, "Cannot load configuration file: " + e.getMessage(), 
                            "Error loading configuration file", JOptionPane.ERROR_MESSAGE);
                    startGui = false;
                    exitCode = 2;
                }
            } else if (args[i].equals("-writeConfig")) {
                // Writing happens after the URL arguments are added, so the written file includes
                // those vectors.
                startGui = false;
                writeConfigAtStartup = true;
                writeConfigFilename = args[++i];
            } else if (args[i].equals("-loglevel")) {
                String loglevel = args[++i];
                // Level.parse throws IllegalArgumentException for an unknown level name, and
                // nothing here catches it.
                log.setLevel(Level.parse(loglevel));
            } else if (args[i].equals("-h") || args[i].equals("-help") || args[i].equals("--help")) {
                showUsage();
                System.exit(1);
            } else {
                // We have reached the URLs
                break;
            }
        }

        // URLs are taken in pairs of source and working copy. Example: "a b c" gives vector 0 with
        // source a and working copy b, then vector 1 with source c and no working copy.
        int vectorPosition = 0;
        while (i < args.length) {
            MergeVector v = new MergeVector(vectorPosition, args[i++]);
            log.fine("Adding source URL " + v.getSourceUrl());
            if (i < args.length) {
                v = new MergeVector(vectorPosition, v.getSourceUrl(), args[i++]);
                log.fine("Adding working copy URL #" + vectorPosition + ": " + v.getWorkingCopyUrl());
            }
            if (v != null) {
                config.getMergeVectors().add(v);
                vectorPosition++;
            }
        }
        // The command-line vectors are appended to any vectors loaded from a -config file.
        selection.addMergeVectors(config);
        log.info("Merge vectors: " + selection.getMergeVectors());
        
        if (writeConfigAtStartup) {
            log.info("Writing configuration to " + writeConfigFilename);
            MergeToolConfigSerializer ser = new MergeToolConfigSerializer();
            try {
                ser.encodeXml(config, writeConfigFilename);
                log.info("Configuration has been written.");
            } catch (Exception e) {
                log.log(Level.SEVERE, "Cannot save configuration file", e);
                exitCode = 1;
            }
        }
        
        if (startGui) {
            // Only an explicit TRUE selects the platform look-and-feel; null counts as off.
            setSystemLookAndFeel(Boolean.TRUE.equals(config.getGuiPlatformLafUsed()));
    
            mergeToolFrame = new JFrame("MergeTool");
            MergeToolActions actionSet = new MergeToolActions();
            
            MergeToolMenuBar menuBar = new MergeToolMenuBar(actionSet);
            mergeToolFrame.setJMenuBar(menuBar.getJMenuBar());
            
            actionSet.exit.actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    MergeTool.mergeToolFrame.setVisible(false);
                    MergeTool.mergeToolFrame.dispose();
                }
            };
            
            actionSet.about.actionListener = new HelpActionListener(mergeToolFrame, actionSet);
            
            MergeCtl control = new MergeCtl(mergeToolFrame, actionSet, selection, config);
            mergeToolFrame.getContentPane().add(control.getPanel());
            mergeToolFrame.pack();
            // Closing the window through its title bar ends the JVM, unlike the Exit action.
            mergeToolFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            mergeToolFrame.setLocationByPlatform(true);
            mergeToolFrame.setVisible(true);

            control.loadCREntriesInBackground();
        } else {
            // Without the GUI, a nonzero exit code ends the JVM; a zero code just lets run return.
            if (exitCode != 0) {
                System.exit(exitCode);
            }
        }
    }

    /**
     * The first call records the current look-and-feel; if UIManager reports none, it changes
     * nothing and the next call tries again. true selects the platform look-and-feel and false
     * restores the recorded one. On failure it logs a warning and leaves the current one in place.
     */
    public static void setSystemLookAndFeel(boolean systemLaf) {
        if (defaultLaf == null) {
            LookAndFeel laf = UIManager.getLookAndFeel();
            if (laf == null) {
                log.info("UIManager returns null LAF; will leave default");
                return;
            } else {
                defaultLaf = laf.getClass().getName();
            }
        }
        try {
            if (systemLaf)
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            else
                UIManager.setLookAndFeel(defaultLaf);

            if (mergeToolFrame != null)
                SwingUtilities.updateComponentTreeUI(mergeToolFrame);
        } catch (Exception e) {
            log.warning("Cannot instantiate system look-and-feel");
        }
    }

    /**
     * Prints the usage.txt resource, resolved relative to this class's package and read as
     * ISO-8859-1, to standard output. Read errors are ignored.
     */
    private void showUsage()
    {
        InputStream i = MergeTool.class.getResourceAsStream("usage.txt");
        try {
            InputStreamReader ri = new InputStreamReader(i, "ISO-8859-1");
            BufferedReader br = new BufferedReader(ri);
            String line;
            while((line = br.readLine()) != null) {
                System.out.println(line);
            }
            br.close();
        } catch (Exception e) {
            // Ignore
        } finally {
            try {
                i.close();
            } catch (IOException ex) {
            }
        }
    }

    public static void main(String[] args) throws InvocationTargetException, InterruptedException
    {
        MergeTool mt = new MergeTool();
        mt.args = args;
        // run executes later on the Swing event thread, and main returns at once.
        SwingUtilities.invokeLater(mt);
    }

}
