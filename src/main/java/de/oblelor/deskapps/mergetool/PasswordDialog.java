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
import javax.swing.JPasswordField;

/**
 * simple modal password prompt
 *
 */
public class PasswordDialog implements ActionListener {
	
	private JButton okButton;
	private JButton cancelButton;
	private JPasswordField pwField;
	private String text;
	private String title;
	private JDialog dialog;
	private Window owner;
	private String pw;
	
	public PasswordDialog(Window parent, String text, String title) {
		this.owner = parent;
		this.text = text;
		this.title = title;
	}

	public String getPassword() {
		// A new modal dialog is built on every call, so getPassword can be called again. Closing
		// it by the title bar leaves pw null, as Cancel does.
		pw = null;
		dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		pwField = new JPasswordField();
		
		dialog.getContentPane().setLayout(new BorderLayout(2,2));
		dialog.getContentPane().add(new JLabel(text), BorderLayout.NORTH);
		dialog.getContentPane().add(pwField, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		okButton = new JButton("OK");
		okButton.addActionListener(this);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		// Cancel is added first so that it sits to the left of OK in the right-aligned row.
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		// Pressing Enter in the field triggers OK.
		dialog.getRootPane().setDefaultButton(okButton);
		
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		
		// Blocks here until actionPerformed hides the dialog.
		dialog.setVisible(true);
		// THREAD: When it returns, here we are again.
		// Dispose of the resources now.
		dialog.dispose();
		return pw;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			// Empty input gives "" rather than null, so callers can tell an empty password from
			// Cancel.
			pw = new String(pwField.getPassword());
			dialog.setVisible(false);
		} else if (e.getSource() == cancelButton) {
			pw = null;
			dialog.setVisible(false);
		}
	}

}
