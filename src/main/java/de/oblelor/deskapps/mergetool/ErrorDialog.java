package de.oblelor.deskapps.mergetool;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Implementation of a modal dialog that tells the user there was an
 * error, with an Ok button that lets the user acknowledge the message.
 */
public class ErrorDialog
  implements ActionListener
{

   private JButton okButton;

   private JTextArea messageArea;

   private JScrollPane messagePane;

   private String text;

   private String title;

   private Exception exception;

   private JDialog dialog;

   private Window owner;

   /**
    * Constructs an error dialog without showing it. To show it, call
    * the show method.
    * @param owner the owning window for this dialog
    * @param text the error text
    * @param title the dialog's title
    * @param exception the exception thrown
    */
   public ErrorDialog(Window owner, String text, String title, Exception exception)
   {
      this.owner = owner;
      this.text = text;
      this.title = title;
      this.exception = exception;
   }

   /**
    * Shows this error dialog.
    * This implementation of modal dialog is a blocking operation!
    */
   public void show()
   {
      // A new dialog is built on every call, so show can be called more than once.
      dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
      messageArea = new JTextArea(6, 60);
      messageArea.setEditable(false);
      messageArea.setLineWrap(true);
      // With no exception the area stays empty and only the label text is shown.
      if (exception != null)
         messageArea.setText(exception.getMessage());
      messagePane = new JScrollPane(messageArea);
      dialog.getContentPane().setLayout(new BorderLayout(2, 2));
      dialog.getContentPane().add(new JLabel(text), BorderLayout.NORTH);
      dialog.getContentPane().add(messagePane, BorderLayout.CENTER);
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      okButton = new JButton("OK");
      okButton.addActionListener(this);
      buttonPanel.add(okButton);
      dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
      // Enter triggers OK.
      dialog.getRootPane().setDefaultButton(okButton);
      dialog.pack();
      dialog.setLocationRelativeTo(owner);
      // On an APPLICATION_MODAL dialog this call blocks until OK hides it. dispose then releases
      // the window.
      dialog.setVisible(true);
      dialog.dispose();
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == okButton)
         dialog.setVisible(false);
   }

}
