package de.oblelor.deskapps.mergetool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Displays the output and activity of a commandline process.
 *
 *
 */
public class ProcessExecutionDlg implements ActionListener,
		ProcessExecutionCtl.ProcessExitedListener {

	/**
	 * Panel to be displayed on the execution window
	 */
	private JPanel panel;

	/**
	 * terminate button
	 */
	private JButton terminateButton;

	/**
	 * Run again button, enabled only after the process has terminated
	 */
	private JButton runAgainButton;

	/**
	 * Close button or terminate and close button, enabled and labelled
	 * accordingly to the current process state.
	 */
	private JButton closeButton;

	private JDialog dialog;

	private JLabel runningLabel;

	private ProcessExecutionCtl executionCtl;

	// AWT window we belong to
	private Window owner;

	/**
	 * <code>true</code> if the dialog was disposed by the user.
	 */
	private boolean dialogDisposed = false;

	/**
	 * create a new process execution dialog
	 *
	 * @param parentWindow
	 *            our owner
	 * @param cmd
	 *            the commands to be run one after the other
	 * @param additionalEnvironment
	 *            additional environment variables, or <code>null</code> if none
	 *            to set
	 */
	public ProcessExecutionDlg(Window parentWindow, List<List<String>> cmd,
			Map<String, String> additionalEnvironment) {
		this.owner = parentWindow;

		// now create the window internals
		panel = new JPanel(new BorderLayout());

		runningLabel = new JLabel("Running...");

		executionCtl = new ProcessExecutionCtl();

		terminateButton = new JButton("Terminate");
		runAgainButton = new JButton("Run Again");
		runAgainButton.setEnabled(false);
		closeButton = new JButton("Terminate and Close");

		terminateButton.addActionListener(this);
		runAgainButton.addActionListener(this);
		closeButton.addActionListener(this);

		// GridLayout() puts the buttons in one row with equal widths.
		final JPanel buttonPanel = new JPanel(new GridLayout());
		buttonPanel.add(terminateButton);
		buttonPanel.add(runAgainButton);
		buttonPanel.add(closeButton);
		panel.add(runningLabel, BorderLayout.NORTH);
		panel.add(executionCtl.getPanel(), BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);

		executionCtl.setCmd(cmd);

		// With null the controller keeps its default and adds no variables.
		if (additionalEnvironment != null) {
			executionCtl.setAdditionalEnvironment(additionalEnvironment);
		}

		executionCtl.addProcessExitedListener(this);
	}

	/**
	 * shows the modal dialog and executes the command. This method returns
	 * when the dialog is closed.
	 *
	 */
	public void showDialogAndExecute() {
		dialog = new JDialog(owner);

		dialog.setTitle("Merge Process Output");
		// Modal, so setVisible below blocks until the dialog is closed.
		dialog.setModal(true);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(getPanel());
		// dispose the dialog when it is closed by the window decoration
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// when the window is closed on top of a running
		// process, the process will be teminated.
		dialog.addWindowListener(new WindowAdapter() {
			// Closing by the title bar stops the process before the dialog is disposed;
			// dialogDisposed stays false on this path.
			@Override
			public void windowClosing(WindowEvent e) {
				executionCtl.terminateProcess();
			}
		});
		dialog.pack();

		// Must start before setVisible, since the modal setVisible does not return until the
		// dialog closes.
		executionCtl.execute();
		dialog.setVisible(true);
	}

	/**
	 * Invoked when a button is pressed
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == terminateButton) {
			executionCtl.terminateProcess();
		} else if (e.getSource() == runAgainButton) {
			// Puts the label and buttons back into their running state; processExited switches
			// them back when the run ends.
			runningLabel.setText("Running...");
			closeButton.setText("Terminate and Close");
			runAgainButton.setEnabled(false);
			terminateButton.setEnabled(true);
			executionCtl.execute();
		} else if (e.getSource() == closeButton) {
			executionCtl.terminateProcess();
			// Set before dispose so that the pending processExited update leaves the widgets
			// alone.
			dialogDisposed = true;
			dialog.dispose();
		}
	}

	/**
	 * returns our main panel, to be displayed at the execution window
	 *
	 * @return panel
	 */
	private JPanel getPanel() {
		return panel;
	}

	@Override
	public void processExited(final int exitCode) {
		// XXX i18n
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// If the parent dialog was closed by the user,
				// there is no need to update the deligate window,
				// it is going to be destroyed anyway.
				if (!dialogDisposed) {
					closeButton.setText("Close");
					terminateButton.setEnabled(false);
					runAgainButton.setEnabled(true);
					runningLabel.setText("Done.");
				}
			}
		});
	}

}
