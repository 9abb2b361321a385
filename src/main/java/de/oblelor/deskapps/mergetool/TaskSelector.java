/*
 * Builds the task selection panel: a filter checkbox and load button, a sortable table of the task
 * source's tasks above a detail view, and a field for typing task numbers. getSelectedTasks
 * combines the selected table rows with the typed numbers; model row 0 stands for a null task and
 * row n for getTasks() element n-1. Edits to the selection, the typed text or the checkbox only
 * set userChangedSelection; listeners are notified when one of the three watched components loses
 * focus after such a change, and also on every table model change. The constructor registers this
 * object with the SelectionSpec as its task selection provider.
 */
package de.oblelor.deskapps.mergetool;

import de.oblelor.jdbutils.CsvLine;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/** GUI component for handling task selection. */
public class TaskSelector implements ItemListener, TaskSelectionProvider,
    TableModelListener, ListSelectionListener, FocusListener
{
  private static final Logger log = Logger.getLogger("mergetool");

  private JPanel panel;
  private JLabel taskNoSpecLabel;
  private JLabel selectorLabel;
  private SelectionSpec selectionSpec;
  private JTable selector;
  private TaskSourceTableModel selectorTableModel;
  private JTextField taskTextField;
  private JScrollPane tablePane;
  private JCheckBox enableTaskFilterCb;
  private JButton loadTasksButton;
  /**
   * Set by any selection, text or checkbox change and cleared when focusLost fires, so a series of
   * edits produces one notification instead of one per keystroke.
   */
  private boolean userChangedSelection;
  private JSplitPane splitPane;
  private TaskDetailCtl detailCtl;

  private MergeToolActions actionSet;

  /**
   * Holds SelectedTasksListener entries as class/listener pairs in EventListenerList's flat array.
   */
  private EventListenerList taskSelectionListeners = new EventListenerList();

  public TaskSelector(MergeToolActions actionSet, SelectionSpec selectionSpec)
  {
    this.selectionSpec = selectionSpec;
    this.actionSet = actionSet;

    GridBagLayout layout = new GridBagLayout();
    Insets ins = new Insets(1, 1, 1, 1);
    panel = new JPanel(layout);
    int y = 0;
    enableTaskFilterCb = new JCheckBox("Enable Task Filtering");
    enableTaskFilterCb.setSelected(true);
    enableTaskFilterCb.addItemListener(this);
    panel.add(enableTaskFilterCb, new GridBagConstraints(0, y, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, ins, 0, 0));
    loadTasksButton = new JButton(actionSet.loadTasks.getAction());
    panel.add(loadTasksButton, new GridBagConstraints(1, y++, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, ins, 0, 0));
    panel.add(
        selectorLabel = new JLabel("Available Tasks:"),
        new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, ins, 0, 0));
    selectorTableModel = new TaskSourceTableModel(selectionSpec);
    selectorTableModel.addTableModelListener(this);
    selector = new JTable(selectorTableModel);
    // With sorting, view row indices differ from model indices, so every row lookup goes through
    // convertRowIndexToModel.
    selector.setAutoCreateRowSorter(true);
    selector.getSelectionModel().addListSelectionListener(this);
    tablePane = new JScrollPane(selector);
    detailCtl = new TaskDetailCtl();
    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tablePane, detailCtl.getPanel());
    panel.add(splitPane, new GridBagConstraints(0, y++, 2, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, ins, 0, 0));

    panel.add(taskNoSpecLabel = new JLabel(
        "Specify task numbers manually (comma separated):"),
        new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, ins, 0, 0));
    taskTextField = new JTextField();
    panel.add(taskTextField, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, ins, 0, 0));

    enableTaskFilterCb.addFocusListener(this);
    selector.addFocusListener(this);
    new JTableSizeManager(selector, panel).attach();
    taskTextField.addFocusListener(this);

    // Lets the SelectionSpec query getSelectedTasks from this selector.
    selectionSpec.setTaskSelectionProvider(this);

    taskTextField.getDocument().addDocumentListener(taskTextFieldChangedListener);
  }

  public JPanel getPanel()
  {
    return panel;
  }

  /**
   * Returns selected task numbers. Returns null if task numbers should NOT be used for selection. Ordering
   * is undefined.
   */
  public Collection<Task> getSelectedTasks()
  {
    log.entering(getClass().getName(), "getSelectedTasks");
    // No task source yields an empty list, meaning nothing is selected, which differs from the
    // null returned when filtering is off.
    if (selectionSpec.getTaskSource() == null)
      return new ArrayList<Task>();
    if (!enableTaskFilterCb.isSelected())
      return null;
    int[] selection = selector.getSelectedRows();
    List<Task> l = new ArrayList<Task>();
    boolean nullTaskSelected = false;
    for (int i : selection)
    {
      // A selected view index can lie past the current row count when rows were just removed; such
      // rows are skipped.
      if (i >= selector.getRowCount())
        continue; // selection changed, row removed
      i = selector.convertRowIndexToModel(i);
      // Model row 0 is the null-task row; other rows map to getTasks() index i-1, so model row 3
      // is task list element 2.
      if (i == 0)
        nullTaskSelected = true;
      else
        l.add(selectionSpec.getTaskSource().getTasks().get(i - 1));
    }

    // Typed numbers are comma separated with '"' quoting, and empty and non-numeric entries are
    // skipped. Example: "12, 7,,x,12" adds 12 and 7 once each.
    CsvLine cl = new CsvLine(taskTextField.getText(), ',', '"');
    String s;
    while ((s = cl.next()) != null)
    {
      if (s.equals(""))
        continue;
      int taskNo;
      try
      {
        taskNo = Integer.parseInt(s);
      }
      catch (NumberFormatException e)
      {
        continue; // not a task number
      }
      Task t = new TaskNumberSpec(taskNo);
      // contains relies on Task equality by number only, so a typed number that matches a task
      // already picked in the table is not added a second time.
      if (!l.contains(t))
        l.add(t);
    }

    // The null task, if selected, is appended after both table and typed tasks.
    if (nullTaskSelected)
      l.add(null);

    return l;
  }

  /** Notifies taskSelectionListeners that the set of selected tasks has changed. */
  private void fireSelectionChanged()
  {
    Object[] listeners = taskSelectionListeners.getListenerList();
    // Walks the pairs from the end, so the most recently added listener is called first; each
    // listener receives a freshly built getSelectedTasks result.
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      if (listeners[i] == SelectedTasksListener.class)
      {
        ((SelectedTasksListener) listeners[i + 1])
            .selectedTasksChanged(getSelectedTasks());
      }
    }
  }

  /**
   * Every document change only marks the selection as changed; notification waits for focusLost.
   */
  private DocumentListener taskTextFieldChangedListener = new DocumentListener()
  {
    public void removeUpdate(DocumentEvent e)
    {
      userChangedSelection = true;
    }

    public void insertUpdate(DocumentEvent e)
    {
      userChangedSelection = true;
    }

    public void changedUpdate(DocumentEvent e)
    {
      userChangedSelection = true;
    }
  };

  public void addSelectedTasksListener(SelectedTasksListener l)
  {
    taskSelectionListeners.add(SelectedTasksListener.class, l);
  }

  public void removeSelectedTasksListener(SelectedTasksListener l)
  {
    taskSelectionListeners.remove(SelectedTasksListener.class, l);
  }

  public void itemStateChanged(ItemEvent e)
  {
    // Checking the box enables the table, the text field, their labels and the load action, and
    // unchecking disables them; either way the selection counts as changed, because
    // getSelectedTasks switches between a list and null.
    if (e.getSource() == enableTaskFilterCb)
    {
      if (enableTaskFilterCb.isSelected())
      {
        taskNoSpecLabel.setEnabled(true);
        selectorLabel.setEnabled(true);
        selector.setEnabled(true);
        taskTextField.setEnabled(true);
        actionSet.loadTasks.setEnabled(true);
      }
      else
      {
        taskNoSpecLabel.setEnabled(false);
        selectorLabel.setEnabled(false);
        selector.setEnabled(false);
        taskTextField.setEnabled(false);
        actionSet.loadTasks.setEnabled(false);
      }
      userChangedSelection = true;
    }
  }

  public void tableChanged(TableModelEvent e)
  {
    log.entering(getClass().getName(), "tableChanged");
    // Model changes notify listeners immediately, regardless of userChangedSelection.
    fireSelectionChanged();
  }

  public void valueChanged(ListSelectionEvent e)
  {
    userChangedSelection = true;
    int[] selection = selector.getSelectedRows();
    Task t = null;
    for (int i : selection)
    {
      if (i >= selector.getRowCount())
        continue; //selection changed, row removed
      i = selector.convertRowIndexToModel(i);
      // Details appear only when exactly one non-null row is selected; the null-task row is
      // ignored, so it plus one task still shows that task, while two real tasks clear the view.
      if (i > 0) // ignore "null task" (row 0)
      {
        if (t != null)
        {
          t = null;
          break; // only display task details if exactly one task is selected
        }
        t = selectionSpec.getTaskSource().getTasks().get(i - 1);
      }
    }
    detailCtl.setTask(t);
  }

  public void focusGained(FocusEvent e)
  {
    // ignore
  }

  public void focusLost(FocusEvent e)
  {
    log.entering(getClass().getName(), "focusLost");
    // Only a pending user change fires; the flag is cleared first so a later loss of focus without
    // edits stays silent.
    if (userChangedSelection)
    {
      userChangedSelection = false;
      fireSelectionChanged();
    }
  }
}
