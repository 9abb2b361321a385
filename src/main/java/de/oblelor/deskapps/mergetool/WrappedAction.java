/*
 * A Swing action with its own label and optional mnemonic that forwards every actionPerformed call
 * to a DelegatingAction, so the label and mnemonic live here while the handling stays in the
 * parent.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class WrappedAction extends AbstractAction
{
  private static final long serialVersionUID = 1L;

  private DelegatingAction parent;

  WrappedAction(DelegatingAction parent, String text)
  {
    super(text);
    this.parent = parent;
  }

  WrappedAction(DelegatingAction parent, String text, int mnemonic)
  {
    this(parent, text);
    putValue(AbstractAction.MNEMONIC_KEY, mnemonic);
  }

  public void actionPerformed(ActionEvent e)
  {
    parent.actionPerformed(e);
  }
}
