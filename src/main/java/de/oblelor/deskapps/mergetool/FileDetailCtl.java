/*
 * Shows the patch text for the currently chosen files or revisions in a read-only monospaced text
 * area. Each request asks the PatchBuilder for a stream, stores the stream array in
 * nextCommandList, and reads it on a new thread registered with the BusyStateIndicator, posting
 * every line to the event thread as an UpdateRunnable. The array's identity in nextCommandList is
 * the shared state: a newer request or a clear replaces it, and both the reading loop and each
 * queued update compare against it, so text from an older request is dropped. Loader threads lock
 * this object, so at most one of them reads at a time.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.Font;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class FileDetailCtl {
    
    private static final Logger log = Logger.getLogger("mergetool");

    private JPanel panel;
    private JTextArea descArea;
    private JScrollPane descPane;
    private PatchBuilder patchBuilder;
    private BusyStateIndicator busyStateListener;
    /**
     * Identity of the latest request's stream array; volatile because the event thread writes it
     * while loader threads and queued updates read it, and null means no request is active.
     */
    private volatile InputStream[] nextCommandList;
    
    public FileDetailCtl(PatchBuilder patchBuilder, BusyStateIndicator busyStateListener) {
        
        this.patchBuilder = patchBuilder;
        this.busyStateListener = busyStateListener;
        
        descArea = new JTextArea();
        descArea.setEditable(false);
        descArea.setFont(new Font("Monospaced", Font.PLAIN, descArea.getFont().getSize()));
        descPane = new JScrollPane(descArea);

        panel = new JPanel(new GridLayout(1, 1));
        panel.add(descPane);
    }
    
    /** Appends a message to the output area, unless the given command list
     * has been superseded in the meantime. */
    private class UpdateRunnable implements Runnable {
        private InputStream[] istreams;
        private String msg;
        /**
         * clear empties the area before appending, and caretAt0 moves the caret to the start after
         * appending.
         */
        boolean clear;
        boolean caretAt0;

        public UpdateRunnable(InputStream[] istreams, String msg, boolean clear, boolean caretAt0) {
            this.istreams = istreams;
            this.msg = msg;
            this.clear = clear;
            this.caretAt0 = caretAt0;
        }

        @Override
        public void run() {
            
            // Staleness is decided here on the event thread, since a newer request may come after
            // the update was created on the loader thread.
            if (!stillNeeded(istreams)) {
                log.fine("Skipping UI update (not needed anymore)");
                return;
            }

            if (clear) {
                descArea.setText("");
            }
                
            Document doc = descArea.getDocument();
            try {
                // Inserting at the document's length appends after everything earlier updates
                // wrote.
                doc.insertString(doc.getLength(), msg, null);
            } catch (BadLocationException e) {
                log.log(Level.SEVERE, "Error positioning text", e);
            }

            if (caretAt0) {
                // Putting the caret at 0 shows the beginning of the patch once a stream's text is
                // complete.
                descArea.setCaretPosition(0);
            }
        }
    }
    
    private boolean stillNeeded(InputStream[] commandList) {
        // Compares by identity, not content, so two requests with equal arrays are still distinct,
        // and a null nextCommandList matches no array monitorPatch receives.
        return nextCommandList == commandList;
    }
    
    private void monitorPatch(final InputStream... istreams) {
        
        // Recorded before the thread starts, so any loader or queued update for an earlier request
        // already sees itself as superseded.
        nextCommandList = istreams;

        RunnableActivity activity = new RunnableActivity(new Runnable() {
            public void run() {
                
                // The clear is posted before taking the lock, so the area empties at once even
                // while an older loader still holds the lock; that loader's queued lines then fail
                // stillNeeded and are skipped.
                SwingUtilities.invokeLater(new UpdateRunnable(istreams, "", true, false));
                
                // Serializes loader threads on this controller: a newer request waits here until
                // the older one has finished reading and closing its streams.
                synchronized (FileDetailCtl.this) {
                    
                    // Skips the read entirely when an even newer request arrived while this thread
                    // waited for the lock.
                    if (!stillNeeded(istreams)) {
                        log.info("Skipping invocation, another process list is enqueued");
                        return;
                    }

                    try {
                        for (InputStream is : istreams) {
                            
                            // A null stream means the builder produced no patch for this choice;
                            // the message is appended and the remaining streams are not read.
                            if (is == null) {
                                SwingUtilities.invokeLater(new UpdateRunnable(istreams, "Generating a patch for some of the chosen changes is unsupported.\n", false, false));
                                return;
                            }
                            
                            LineNumberReader r = new LineNumberReader(new InputStreamReader(is));
                            String s;
                            // The stream is read to its end even after being superseded; only the
                            // posting of lines stops.
                            while ((s = r.readLine()) != null ) {
                                
                                if (stillNeeded(istreams)) {
                                    // LineNumberReader reports 1 after the first line, so the
                                    // first line of each stream clears the area; a later stream in
                                    // the same array would therefore also clear the earlier
                                    // stream's text.
                                    SwingUtilities.invokeLater(new UpdateRunnable(istreams, s + "\n", r.getLineNumber() <= 1, false));
                                }
                            }

                            // Runs after each stream, including an empty one, adding a blank line
                            // and returning the caret to the top.
                            SwingUtilities.invokeLater(new UpdateRunnable(istreams, "\n", 
                                    false, true));
                        }
                    } catch (IOException e) {
                        log.log(Level.SEVERE, "Error executing command", e);
                        // The clear flag replaces any partial patch text with the error message.
                        SwingUtilities.invokeLater(new UpdateRunnable(istreams, "Error executing command: " + e.getMessage() + "\n", 
                                true, false));
                    } finally {
                        // Closing stops a diff that still runs and releases the streams.
                        for (InputStream is : istreams) {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }
        }, "Loading diff from version control...");

        // Registered before the thread starts, so the indicator knows about the activity before it
        // can finish.
        busyStateListener.backgroundActivityStarted(activity);
        new Thread(activity).start();
    }
    
    private Object[] lastChangeSeen;

    // TODO Synchronize this
    private boolean changeIdentical(Object[] ch) {
        // Arrays.equals compares element by element with equals, and two nulls count as equal;
        // files and revisions share this field, so two empty arrays match even when one held files
        // and the other revisions.
        boolean id = Arrays.equals(lastChangeSeen, ch);
        lastChangeSeen = ch;
        return id;
    }
    
    public void setFiles(FileChangeDesc[] files) {

        // Repeating the same selection, for example a second event for the same two files, starts
        // no new diff.
        if (changeIdentical(files)) {
            log.fine("Discarding change, duplicate");
            return;
        }
        
        if (files != null && files.length > 0) {
            // Technically, the following list can hold multiple elements
            InputStream[] istreams = new InputStream[1];
            // If the builder returns null, monitorPatch shows the unsupported message instead of a
            // patch.
            istreams[0] = patchBuilder.getPatchAsStream(files);
            monitorPatch(istreams);
        } else {
            // Supersedes a patch still being read, so that its text does not follow the clear.
            nextCommandList = null;
            descArea.setText("");
        }
    }

    public void setRevisions(Revision[] rev) {

        if (changeIdentical(rev)) {
            log.fine("Discarding change, duplicate");
            return;
        }
        
        // Unlike setFiles, an empty revision array still requests a patch; only null clears the
        // area.
        if (rev != null) {
            InputStream[] istreams = new InputStream[1];
            istreams[0] = patchBuilder.getPatchAsStream(rev);
            monitorPatch(istreams);
        } else {
            // Supersedes a patch still being read, so that its text does not follow the clear.
            nextCommandList = null;
            descArea.setText("");
        }
    }

    public JPanel getPanel() {
        return panel;
    }

}
