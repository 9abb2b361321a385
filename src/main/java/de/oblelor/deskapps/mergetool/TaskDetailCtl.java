/*
 * Builds a read-only panel with the task number and status in a top row and the description in a
 * scrollable area below, and fills or clears these fields from a given task.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class TaskDetailCtl
{
  private JPanel panel;
  private JTextField idField;
  private JTextField statusField;
  private JTextArea descArea;
  private JScrollPane descPane;

  public TaskDetailCtl()
  {
    idField = new JTextField();
    idField.setEditable(false);
    idField.setColumns(10);
    statusField = new JTextField();
    statusField.setEditable(false);
    statusField.setColumns(20);
    descArea = new JTextArea();
    descArea.setEditable(false);
    descPane = new JScrollPane(descArea);

    panel = new JPanel(new BorderLayout());

    JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    topPanel.add(new JLabel("Id"));
    topPanel.add(idField);
    topPanel.add(new JLabel("Status"));
    topPanel.add(statusField);

    panel.add(topPanel, BorderLayout.NORTH);
    panel.add(descPane, BorderLayout.CENTER);
  }

  public void setTask(Task t)
  {
    // Null clears all three fields; TaskSelector passes null when no single task is to be shown.
    if (t == null)
    {
      idField.setText("");
      statusField.setText("");
      descArea.setText("");
    }
    else
    {
      idField.setText(String.valueOf(t.getTaskNo()));
      statusField.setText(t.getStatus());
      descArea.setText(t.getText());
      // Moves the caret to the start so the scroll pane shows the beginning of a long description.
      descArea.setCaretPosition(0);
    }
  }

  public JPanel getPanel()
  {
    return panel;
  }
}
