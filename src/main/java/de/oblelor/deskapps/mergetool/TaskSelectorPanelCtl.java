/*
 * Wraps the task selector in a panel named Tasks with a row of two equal-width buttons below it:
 * one bound to the switchRev action labelled as going back to configuration, one bound to
 * switchFwd labelled as showing revisions.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

public class TaskSelectorPanelCtl
{
  private JPanel panel;

  private TaskSelector taskSelector;
  private JButton fwdButton;
  private JButton revButton;

  public TaskSelectorPanelCtl(MergeToolActions actionSet, SelectionSpec selectionSpec)
  {
    panel = new JPanel(new BorderLayout());
    panel.setName("Tasks");

    taskSelector = new TaskSelector(actionSet, selectionSpec);
    panel.add(taskSelector.getPanel(), BorderLayout.CENTER);
    fwdButton = new JButton(actionSet.switchFwd.getAction());
    // setText after construction replaces the name the button took from the action.
    fwdButton.setText("Show Revisions >");
    revButton = new JButton(actionSet.switchRev.getAction());
    revButton.setText("< Configuration");
    JPanel buttonPanel = new JPanel(new GridLayout());
    buttonPanel.add(revButton);
    buttonPanel.add(fwdButton);
    panel.add(buttonPanel, BorderLayout.SOUTH);
  }

  public JPanel getPanel()
  {
    return panel;
  }
}
