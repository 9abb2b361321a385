package de.oblelor.deskapps.mergetool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Logic and interface for executing a process. The process output is redirected
 * to a panel on the screen.
 *
 */
public class ProcessExecutionCtl implements KeyListener {

	/**
	 * Typed keys in the output area are sent to the process's stdin through keyTyped.
	 */
	public ProcessExecutionCtl() {
		panel = new JPanel(new BorderLayout());

		tarea = new JTextArea();
		tarea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, tarea.getFont()
				.getSize()));
		tarea.setEditable(false);
		tareaPane = new JScrollPane(tarea);
		tareaPane.setPreferredSize(new Dimension(500, 300));
		panel.add(tareaPane, BorderLayout.CENTER);

		tarea.addKeyListener(this);
	}

	private static final Logger log = Logger.getLogger("mergetool");

	/**
	 * Registered listeners that get notified on the event of an exited process.
	 */
	private List<ProcessExitedListener> exitedListeners = new ArrayList<ProcessExitedListener>();

	/**
	 * Commands to be executed one after the other.
	 */
	private List<List<String>> cmd;
	private Iterator<List<String>> cmdIterator;

	/**
	 * Additional environment variables to be set, or <code>null</code> to not
	 * set additional variables
	 */
	private Map<String, String> additionalEnvironment;

	private Writer procStdIn;
	private Reader procStdOut;
	private Process proc;

	private boolean userTerminate = false;

	/**
	 * <code>true</code> while a process is running, <code>false</code> when it
	 * has ended. Do not manipulate except while in a set and sync'd state. This
	 * is used by the <code>execute()</code> method to prevent concurrent
	 * executions.
	 */
	private boolean running = false;

	private JPanel panel;

	private JTextArea tarea;

	private JScrollPane tareaPane;

	/**
	 * Starts the commands one after another on procMonitor and returns at once. setCmd must have
	 * been called first.
	 */
	public synchronized void execute() {
		if (running) {
			throw new IllegalStateException(
					"This class supports only one concurrent execution");
		}

		// An empty list reports exit code 0 to listeners on the caller's thread, without starting
		// the thread.
		if (cmd.size() == 0) {
			log.info("Nothing to run");
			fireProcessExited(0);
			return;
		}

		// Set before starting so that a second execute during the run is rejected.
		running = true;
		userTerminate = false;
		cmdIterator = cmd.iterator();

		log.info("Starting processes");
		// now start the process monitor that will create sub processes
		// from our command list
		new Thread(procMonitor).start();
	}

	/**
	 * The monitor thread adds output here under its lock, and only the EDT drains it into the text
	 * area.
	 */
	private Queue<String> textPaneQueue = new LinkedList<String>();

	/**
	 * Drains everything queued. Later invokeLater calls may find the queue empty, which does
	 * nothing.
	 */
	private Runnable updateTextPaneRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (textPaneQueue) {
				String s;
				while ((s = textPaneQueue.poll()) != null) {
					tarea.append(s);
				}
			}
		}
	};

	/**
	 * Commandline process controlling
	 */
	private Runnable procMonitor = new Runnable() {
		@Override
		public void run() {
			// Each call of run(), including the recursive call below, takes the next command.
			ProcessBuilder pb = new ProcessBuilder(cmdIterator.next());
			// Merging stderr into stdout lets one reader see all output in order, and the process
			// cannot block on a full, unread stderr.
			pb.redirectErrorStream(true);
			if (additionalEnvironment != null) {
				for (String k : additionalEnvironment.keySet()) {
					pb.environment().put(k, additionalEnvironment.get(k));
				}
			}
			log.info("Starting process with command " + pb.command());

			synchronized (textPaneQueue) {
				// put the command including the arguments into the queue
				textPaneQueue.add(Strings.join(pb.command(), " "));
				textPaneQueue.add("\n");
			}
			SwingUtilities.invokeLater(updateTextPaneRunnable);

			try {
				// proc and the streams are published under the instance lock, which
				// terminateProcess and keyTyped also take.
				synchronized (ProcessExecutionCtl.this) {
					proc = pb.start();
					// read from this process and write the output into
					// the output window
					procStdOut = new InputStreamReader(proc.getInputStream());
					procStdIn = new OutputStreamWriter(proc.getOutputStream());
				}

				int count;
				// Output is queued chunk by chunk as it arrives, so prompts without a newline
				// still show up.
				char[] chars = new char[100];

				// read returns -1 once the process closes its output, normally on exit or after
				// destroy.
				while ((count = procStdOut.read(chars)) >= 0) {
					synchronized (textPaneQueue) {
						textPaneQueue.add(String.valueOf(chars, 0, count));
					}
					SwingUtilities.invokeLater(updateTextPaneRunnable);
				}

				log.info("Merge command finished (StdOut at EOF)");
			} catch (IOException e) {
				// Destroying the process while it is being read can surface as an IOException.
				// userTerminate tells the two cases apart for the log.
				if (!userTerminate) {
					log.severe("Error executing process: " + e.getMessage());
				} else {
					log.info("User termination: " + e.getMessage());
				}

				// A null proc means pb.start() failed. The thread ends here, later commands are not
				// run, and listeners are told of the failure with exit code -1.
				if (proc == null) {
					// Process could not be started, display error message.
					synchronized (textPaneQueue) {
						textPaneQueue.add("Process could not be started.\n");
						textPaneQueue.add(e.getMessage());
						textPaneQueue.add("\n");
					}
					SwingUtilities.invokeLater(updateTextPaneRunnable);

					synchronized (ProcessExecutionCtl.this) {
						running = false;
					}
					fireProcessExited(-1);
					return;
				}
			}

			try {
				// Waiting ensures that exitValue below does not throw for a process still running.
				proc.waitFor();
			} catch (InterruptedException e) {
				// nothing
			} finally {

				try {
					if (procStdIn != null) {
						procStdIn.close();
					}
				} catch (IOException e) {
					// nothing
				}

				try {
					if (procStdOut != null) {
						procStdOut.close();
					}
				} catch (IOException e) {
					// nothing
				}
			}

			// if user terminate is set, drop all queued up processes
			if (userTerminate) {
				// Emptying the iterator makes hasNext false below, so the chain ends and listeners
				// are told.
				while (cmdIterator.hasNext()) {
					cmdIterator.next();
				}
			}

			// now retrieve the exit code and park the prog
			int exitCode = proc.exitValue();
			log.info("Process exit code is " + exitCode);

			// Cleared so that keyTyped and terminateProcess stop touching a finished process.
			synchronized (ProcessExecutionCtl.this) {
				proc = null;
				procStdOut = null;
				procStdIn = null;
			}

			// let the user know that we're done
			// XXX i18n
			synchronized (textPaneQueue) {
				textPaneQueue.add("Process exited with code ");
				textPaneQueue.add(String.valueOf(exitCode));
				textPaneQueue.add("\n");
			}
			SwingUtilities.invokeLater(updateTextPaneRunnable);

			// if already another command is waiting to be run and this
			// was okay, continue running with them
			if (cmdIterator.hasNext() && exitCode == 0) {
				// Recursion on the same thread, one stack frame per command.
				run();
			} else {
				// running is cleared before listeners run, and they are called on this monitor
				// thread, not the EDT.
				synchronized (ProcessExecutionCtl.this) {
					running = false;
				}
				// inform our listeners that we're done
				fireProcessExited(exitCode);
			}
		}
	};

	public List<List<String>> getCmd() {
		return cmd;
	}

	public void setCmd(List<List<String>> cmd) {
		this.cmd = cmd;
	}

	public Map<String, String> getAdditionalEnvironment() {
		return additionalEnvironment;
	}

	public void setAdditionalEnvironment(Map<String, String> additionalEnv) {
		this.additionalEnvironment = additionalEnv;
	}

	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Terminates a running process. Commands still queued up after it are
	 * not run.
	 */
	public synchronized void terminateProcess() {
		log.entering(this.getClass().getName(), "terminateProcess");

		synchronized (this) {
			userTerminate = true;
			if (proc != null) {
				// destroy makes the monitor's read end, after which it closes the streams and
				// skips the queued commands.
				proc.destroy();
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// ignore key pressed event
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// ignore key released event
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		synchronized (this) {
			if (procStdIn != null) {
				try {
					// Each character is flushed at once so that an interactive prompt gets input
					// without waiting for a newline.
					procStdIn.write(c);
					procStdIn.flush();

					// KLUDGE, however. We assume that the output we
					// write shall be echoed next and therefore display
					// it in the text area as well.
					tarea.append(String.valueOf(c));
				} catch (IOException ex) {
					// do nothing on exceptions. This indicates that
					// (most likely) we have removed the procstdin
					// listener
				}
			}
		}

		// we have handled it
		e.consume();
	}

	private void fireProcessExited(int exitCode) {
		log.entering(this.getClass().getName(), "fireProcessExited");
		// Listeners run on the calling thread: the monitor thread, or the caller of execute for an
		// empty command list.
		for (ProcessExitedListener l : exitedListeners) {
			l.processExited(exitCode);
		}
	}

	/**
	 * Adds a listener to our set of process exited listeners
	 *
	 * @param l
	 *            listener to be added
	 */
	public void addProcessExitedListener(ProcessExitedListener l) {
		// Not de-duplicated; a listener added twice is notified twice.
		exitedListeners.add(l);
	}

	/**
	 * Listener for the exit of a process.
	 *
	 */
	public static interface ProcessExitedListener {

		/**
		 * Called when the process exits.
		 *
		 * @param exitCode
		 *            the exit code of the process
		 */
		void processExited(int exitCode);
	}

}
