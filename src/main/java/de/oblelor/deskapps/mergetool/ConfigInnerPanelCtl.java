/*
 * Builds and drives the configuration form for a MergeToolConfig: a two-column table of source and
 * working-copy URL pairs, plus text fields and checkboxes for the task file, task number regex,
 * bugtracker, VCS executable and look-and-feel settings. The constructor reads the config into the
 * widgets once. Edits then live only in the widgets until updateConfig() copies every value back
 * and rebuilds the merge vector list. As table model listener, the controller removes blank rows
 * from the middle of the table after each change and keeps exactly one empty row at the bottom, so
 * the user can always type a new pair. As action listener, it serves the Browse button with a file
 * chooser that opens at the current task file's folder.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * Controller for the panel's content, which changes according to dynamic
 * information such as the contents of the merge vector table.<br>
 *
 * In order to have a consistent representation of the merge vectors,
 * the text fields and checkboxes are kept and modified in this object,
 * while only transferring to other objects in the updateConfig()
 * method and constructor.
 */
public class ConfigInnerPanelCtl
  implements TableModelListener, ActionListener
{
   /**
    * Shared logger named "mergetool": it traces method entry, logs row removal and addition at
    * FINE, and logs the chosen task file at INFO.
    */
   private static Logger log = Logger.getLogger("mergetool");

   /**
    * The same instance is read by the widget builders and written by updateConfig(). Edits in the
    * form reach it only through that method.
    */
   private MergeToolConfig config;

   private JPanel panel;

   /**
    * Created through the JTable(Vector, Vector) constructor, which gives it a DefaultTableModel.
    * adjustTableRows() casts the model to that type to add and remove rows.
    */
   private JTable mergeVectorTable;

   private JTextField taskfilePathField;

   private JTextField taskNumberRegexField;

   private JTextField bugtrackerUrlField;

   private JTextField bugtrackerProjectFilterField;

   private JTextField bugtrackerStatusFilterField;

   private JTextField bugtrackerCustomFilterField;

   private JTextField bugtrackerUsernameField;

   private JTextField vcsExecutableField;

   /**
    * The four checkboxes start checked only when the matching config value is Boolean.TRUE, so a
    * null setting shows as unchecked.
    */
   private JCheckBox acceptAllSSLCertificatesCb;

   private JCheckBox platformLafCb;

   private JCheckBox regexNonWordDelimitedCb;

   private JCheckBox regexCiCb;

   /**
    * Kept as a field so actionPerformed() can tell its events apart by identity.
    */
   private JButton taskFileBrowseButton;

   public ConfigInnerPanelCtl(MergeToolConfig config)
   {
      this.config = config;
      // Must run after config is assigned, because every widget takes its initial value from it.
      initPanel();
   }

   private void initPanel()
   {
      panel = new JPanel(new GridBagLayout());
      // Grid row counter. The post-increment moves to the next row after each full-width component
      // is placed.
      int y = 0;

      Insets insets = new Insets(1,1,1,1);

      JLabel mergeVectorLabel = new JLabel("Merge Components:");
      panel.add(mergeVectorLabel,
         new GridBagConstraints(0, y++, 1, 1, 0, 0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL, insets, 0, 0));

      mergeVectorTable = getMergeComponentsTable();
      JScrollPane tablePane = new JScrollPane(mergeVectorTable);
      // The listener is attached after the table is filled. Building the initial rows therefore
      // triggers no adjustment, and the trailing blank row from getMergeComponentsTable() already
      // meets the layout rule.
      mergeVectorTable.getModel().addTableModelListener(this);
      // weighty 1 here and 0 for the settings subpanel, so the table takes all extra vertical
      // space when the window grows.
      panel.add(tablePane,
         new GridBagConstraints(0, y++, 1, 1, 1, 1, GridBagConstraints.CENTER,
                               GridBagConstraints.BOTH, insets, 0, 0));

      // this subpanel will fill the subsequent lines
      JPanel otherStuffPanel = getOtherStuffPanel();
      panel.add(otherStuffPanel,
         new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.CENTER,
                               GridBagConstraints.HORIZONTAL, insets, 0, 0));
   }



   /**
    * Produces one row per configured merge vector, then one blank row. For example, two vectors
    * give a three-row table whose last row has two null cells.
    */
   private JTable getMergeComponentsTable()
   {
      // first, create the data
      Vector<Vector<String>> mergeVectorData =
         new Vector<Vector<String>>(config.getMergeVectors().size() + 1);
      for (int i = 0; i < config.getMergeVectors().size(); i++)
      {
         Vector<String> vec = new Vector<String>(2);
         vec.add(config.getMergeVectors().get(i).getSourceUrl());
         vec.add(config.getMergeVectors().get(i).getWorkingCopyUrl());
         mergeVectorData.add(vec);
      }

      // add a blank line below
      mergeVectorData.add(new Vector<String>(Arrays.asList(null, null)));


      // then, create the JTable instance
      return new JTable(mergeVectorData, new Vector<String>(Arrays.asList("Source", "Working Copy")));
   }



   /**
    * Creates the panel containing the stuff that isn't the table.
    */
   private JPanel getOtherStuffPanel()
   {
      // This local panel shadows the field of the same name. It holds only the settings below the
      // table and is returned for initPanel() to place.
      JPanel panel = new JPanel(new GridBagLayout());
      int y = 0;

      Insets insets = new Insets(1,1,1,1);

      taskfilePathField = new JTextField(config.getTaskFilePath());
      taskfilePathField.setToolTipText("Local file to read and " +
              "(if a bugtracker is configured) store tasks");
      taskFileBrowseButton = new JButton("Browse...");
      taskFileBrowseButton.addActionListener(this);

      taskNumberRegexField = new JTextField(config.getTaskNumberRegex());
      taskNumberRegexField.setToolTipText("Regular expression of which " +
              "capturing group 1 will be used to identify task numbers " +
              "in commit messages.");
      regexNonWordDelimitedCb = new JCheckBox("Task number occurences are "
              + "\\W  (non-word char) delimited",
              Boolean.TRUE.equals(config.getTaskNumberRegexNonWordDelimited()));
      regexCiCb = new JCheckBox("Task number regex is case insensitive",
              Boolean.TRUE.equals(config.getTaskNumberRegexCi()));
      regexCiCb.setToolTipText("Whether or not to match regexes " +
              "with case-independent modifier");

      bugtrackerCustomFilterField = new JTextField(config.getBugtrackerCustomFilter());
      bugtrackerCustomFilterField.setToolTipText("A filter designation, i. e. "
              + "MantisBT custom filter name, or empty to not use a custom filter");

      bugtrackerProjectFilterField = new JTextField(config.getBugtrackerProjectFilter());
      bugtrackerProjectFilterField.setToolTipText("The project name in the bugtracker, "
              + "or empty to not filter by project");

      // Statuses are edited as one comma-separated string. updateConfig() hands it back unchanged,
      // leaving the splitting to the config.
      bugtrackerStatusFilterField = new JTextField(
              config.getBugtrackerStatusFilterCommaSep());
      bugtrackerStatusFilterField.setToolTipText("A comma-separated list of bugtracker "
              + "status values, or empty to not filter by status");

      bugtrackerUrlField = new JTextField(config.getBugtrackerUrl());
      bugtrackerUrlField.setToolTipText("Bugtracker API endpoint to download tasks from, "
              + "e. g. mantisconnect.php");

      bugtrackerUsernameField = new JTextField(config.getBugtrackerUsername());
      bugtrackerUsernameField.setToolTipText("Username to log on to the bugtracker "
              + "(password will be queried interactively)");

      acceptAllSSLCertificatesCb = new JCheckBox("accept all SSL certificates",
              Boolean.TRUE.equals(config.getAcceptAllSSLCertificates()));
      acceptAllSSLCertificatesCb.setToolTipText("Disables certificate validation "
              + "for HTTPS bugtracker endpoints (might require restart)");

      vcsExecutableField = new JTextField(config.getVcsExecutable());
      vcsExecutableField.setToolTipText("Executable to use for VCS invocations "
              + "(e. g., \"svn\")");

      platformLafCb = new JCheckBox("Use platform LAF",
              Boolean.TRUE.equals(config.getGuiPlatformLafUsed()));
      platformLafCb.setToolTipText("Whether or not to start up this configuration "
              + "with the native look and feel");

      // The grid has three columns. Labels sit in column 0 with no horizontal weight. Fields sit
      // in column 1 with weight 1 and span two cells, except on the task file row, where column 2
      // holds the Browse button. Checkboxes span all three columns.
      panel.add(new JLabel("Task File Path"),
         new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST,
                               GridBagConstraints.NONE, insets, 0, 0));
      panel.add(taskfilePathField,
         new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL, insets, 0, 0));
      panel.add(taskFileBrowseButton,
         new GridBagConstraints(2, y++, 1, 1, 0, 0, GridBagConstraints.EAST,
                               GridBagConstraints.NONE, insets, 0, 0));
      panel.add(new JLabel("Task Number Regex"),
         new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST,
                               GridBagConstraints.NONE, insets, 0, 0));
      panel.add(taskNumberRegexField,
         new GridBagConstraints(1, y++, 2, 1, 1, 0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL, insets, 0, 0));
      panel.add(regexNonWordDelimitedCb,
              new GridBagConstraints(0, y++, 3, 1, 1, 0, GridBagConstraints.WEST,
                                    GridBagConstraints.HORIZONTAL, insets, 0, 0));
      panel.add(regexCiCb,
              new GridBagConstraints(0, y++, 3, 1, 1, 0, GridBagConstraints.WEST,
                                    GridBagConstraints.HORIZONTAL, insets, 0, 0));
      panel.add(new JLabel("Bugtracker URL"),
         new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST,
                               GridBagConstraints.NONE, insets, 0, 0));
      panel.add(bugtrackerUrlField,
         new GridBagConstraints(1, y++, 2, 1, 1, 0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL, insets, 0, 0));
      panel.add(acceptAllSSLCertificatesCb,
              new GridBagConstraints(0, y++, 3, 1, 1, 0, GridBagConstraints.WEST,
                                    GridBagConstraints.HORIZONTAL, insets, 0, 0));
      panel.add(new JLabel("Bugtracker Username"),
              new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST,
                                    GridBagConstraints.NONE, insets, 0, 0));
      panel.add(bugtrackerUsernameField,
              new GridBagConstraints(1, y++, 2, 1, 1, 0, GridBagConstraints.WEST,
                                    GridBagConstraints.HORIZONTAL, insets, 0, 0));
      panel.add(new JLabel("Bugtracker Project"),
         new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST,
                               GridBagConstraints.NONE, insets, 0, 0));
      panel.add(bugtrackerProjectFilterField,
         new GridBagConstraints(1, y++, 2, 1, 1, 0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL, insets, 0, 0));
      panel.add(new JLabel("Bugtracker Filter"),
         new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST,
                               GridBagConstraints.NONE, insets, 0, 0));
      panel.add(bugtrackerCustomFilterField,
         new GridBagConstraints(1, y++, 2, 1, 1, 0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL, insets, 0, 0));
      panel.add(new JLabel("Bugtracker Statuses"),
         new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST,
                               GridBagConstraints.NONE, insets, 0, 0));
      panel.add(bugtrackerStatusFilterField,
         new GridBagConstraints(1, y++, 2, 1, 1, 0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL, insets, 0, 0));
      panel.add(new JLabel("VCS Executable"),
              new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST,
                                    GridBagConstraints.NONE, insets, 0, 0));
      panel.add(vcsExecutableField,
              new GridBagConstraints(1, y++, 2, 1, 1, 0, GridBagConstraints.WEST,
                                    GridBagConstraints.HORIZONTAL, insets, 0, 0));

      panel.add(platformLafCb,
              new GridBagConstraints(0, y++, 3, 1, 1, 0, GridBagConstraints.WEST,
                              GridBagConstraints.HORIZONTAL, insets, 0, 0));

      return panel;
   }



   /**
    * Replaces the whole merge vector list with the table's contents, then copies each field and
    * checkbox into the config. It must run before the config is used, or the form's edits are
    * lost.
    */
   public void updateConfig()
   {
      config.getMergeVectors().clear();
      for (int r = 0; r < mergeVectorTable.getRowCount(); r++)
      {
         // if row is even partially empty, skip
         if (mergeVectorRowEmpty(r, true))
            continue;

         String source = (String) mergeVectorTable.getValueAt(r, 0);
         String working = (String) mergeVectorTable.getValueAt(r, 1);
         // The table row index becomes the vector's number, so skipped rows leave gaps. For
         // example, rows ("a","b"), ("c",""), ("d","e") yield vectors numbered 0 and 2.
         MergeVector v = new MergeVector(r, source, working);
         config.getMergeVectors().add(v);
      }

      // Text values are stored exactly as typed. An empty field becomes an empty string, not null.
      config.setTaskFilePath(taskfilePathField.getText());
      config.setTaskNumberRegex(taskNumberRegexField.getText());
      config.setTaskNumberRegexNonWordDelimited(regexNonWordDelimitedCb.isSelected());
      config.setTaskNumberRegexCi(regexCiCb.isSelected());
      config.setBugtrackerCustomFilter(bugtrackerCustomFilterField.getText());
      config.setBugtrackerProjectFilter(bugtrackerProjectFilterField.getText());
      config.setBugtrackerStatusFilterCommaSep(bugtrackerStatusFilterField.getText());
      config.setBugtrackerUrl(bugtrackerUrlField.getText());
      config.setVcsExecutable(vcsExecutableField.getText());
      config.setAcceptAllSSLCertificates(acceptAllSSLCertificatesCb.isSelected());
      config.setBugtrackerUsername(bugtrackerUsernameField.getText());
      config.setGuiPlatformLafUsed(platformLafCb.isSelected());
   }



   /**
    * Returns the live config object. It reflects the form only as of the last updateConfig() call.
    */
   public MergeToolConfig getConfig()
   {
      return config;
   }



   public JPanel getPanel()
   {
      return panel;
   }


   /**
    * Determines whether or not a given mergeVectorTable row is empty.
    * @param r the row number
    * @param evenPartially whether or not to return true if the row is
    *        partially empty
    */
   private boolean mergeVectorRowEmpty(int r, boolean evenPartially)
   {
      String s = (String) mergeVectorTable.getValueAt(r, 0);
      String w = (String) mergeVectorTable.getValueAt(r, 1);
      return evenPartially ? (s == null || s.isEmpty() || w == null || w.isEmpty())
              : ((s == null || s.isEmpty()) && (w == null || w.isEmpty()));
   }


   /**
    * Reentrancy guard. removeRow() and addRow() fire tableChanged() back on this listener, and the
    * flag makes those nested calls return at once instead of recursing.
    */
   private boolean tableRowsAdjusting = false;

   /**
    * Make sure that there's at least one free line at the bottom of
    * the mergeVectorTable for the user to edit, and that there are no
    * blank lines except the last one
    */
   private void adjustTableRows()
   {
      // Logged before the guard check, so nested calls from the table's own row changes appear in
      // the trace too.
      log.entering(this.getClass().getName(), "adjustTableRows");
      if (tableRowsAdjusting)
         return;
      tableRowsAdjusting = true;
      // otherwise, we might infinitely create new rows...
      assert mergeVectorTable.getRowCount() > 0
              : "Table was supposed to always be initialized with merge vector count + 1";
      assert mergeVectorTable.getModel() instanceof DefaultTableModel
              : "Table was supposed to be created with the default table model";

      // is there a blank line in the middle of the table?
      for (int r = 0; r < mergeVectorTable.getRowCount(); )
      {
         // if row is empty and not the last, remove
         if (mergeVectorRowEmpty(r, false) && r < (mergeVectorTable.getRowCount() -1 ))
         {
            log.log(Level.FINE, "Removing row {0}", r);
            ((DefaultTableModel)mergeVectorTable.getModel()).removeRow(r);
         }
         else
         {
            r++;
         }
      }

      // is there a blank line at the bottom?
      if (!mergeVectorRowEmpty(mergeVectorTable.getRowCount() - 1, false))
      {
         log.log(Level.FINE, "Adding empty row at position {0}", mergeVectorTable.getRowCount());
         ((DefaultTableModel)mergeVectorTable.getModel()).addRow(new String[2]);
      }

      tableRowsAdjusting = false;
   }




   @Override
   public void tableChanged(TableModelEvent e)
   {
      log.entering(this.getClass().getName(), "tableChanged");
      // Reacts only to events from the merge vector table's own model.
      if (e.getSource() == mergeVectorTable.getModel())
      {
         adjustTableRows();
      }
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == taskFileBrowseButton)
      {
          String selectedDir = null;
          // With an empty path, the chooser gets a null directory and opens in its default
          // location. getParent() also returns null for a bare file name, with the same effect.
          if (!taskfilePathField.getText().isEmpty())
          {
              File taskfile = new File(taskfilePathField.getText());
              selectedDir = taskfile.getParent();
          }
          JFileChooser fc = new JFileChooser(selectedDir);
          // The open dialog is modal and blocks until the user confirms or cancels.
          int returnVal = fc.showOpenDialog(panel);

          if (returnVal == JFileChooser.APPROVE_OPTION)
          {
              File file = fc.getSelectedFile();
              log.info("Using task  file " + file.getPath());
              // Only the text field changes here. The config takes the new path at the next
              // updateConfig().
              taskfilePathField.setText(file.getPath());
          } else
          {
              log.fine("User cancelled task file selection");
          }
      }
   }

}
