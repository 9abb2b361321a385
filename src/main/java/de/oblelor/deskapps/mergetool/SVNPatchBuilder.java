/*
 * Builds a patch as an InputStream by running one svn diff per revision or per file change and
 * joining their standard output. ConsecutiveExecutionProcessInputStream queues the commands and
 * starts none until the first read(); each time a process's output ends it checks that process's
 * standard error and exit code, then starts the next queued command. Both getPatchAsStream
 * variants return null instead of a stream when no svn executable is configured, and the file
 * variant also when any change cannot be mapped to a diff of its own.
 */
package de.oblelor.deskapps.mergetool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SVNPatchBuilder implements PatchBuilder {
    private static final Logger log = Logger.getLogger("mergetool");
    
    private MergeToolConfigProvider config;
    
    static public class ConsecutiveExecutionProcessInputStream extends InputStream {
        private boolean started = false;
        private List<String[]> cmd;
        private Process proc;
        private String workingDir;
        private InputStream stdOut;
        private LineNumberReader stdErrReader;
        /**
         * Gathers standard error lines from the processes run by this stream; checkProcOk puts
         * this text into its exception.
         */
        private StringBuilder errorMessage = new StringBuilder();

        public ConsecutiveExecutionProcessInputStream(String workingDir){
            this.workingDir = workingDir;
            cmd = new LinkedList<String[]>();
        }
        
        public void addCmd(String... cmd) {
            this.cmd.add(cmd);
        }
        
        private void startNext() throws IOException {
            String[] nextCmd = cmd.get(0);
            // Taking the head makes commands run in the order addCmd queued them.
            cmd.remove(0);
            ProcessBuilder pb = new ProcessBuilder(nextCmd);
            // With a null working directory ProcessBuilder uses the JVM's current directory.
            if (workingDir != null) {
                pb.directory(new File(workingDir));
            }
            log.log(Level.INFO, "Executing: {0}", Strings.join(pb.command(), " "));
            proc = pb.start();
            stdOut = proc.getInputStream();
            InputStream stdErr = proc.getErrorStream();
            stdErrReader = new LineNumberReader(new InputStreamReader(stdErr));
        }
        
        private void stop() {
            if (proc != null) {
                proc.destroy();
                proc = null;
            }
        }
        
        private void checkProcOk() throws IOException {
            if (proc == null) return;
            String s;
            // Standard error is drained here, only after standard output has reached its end.
            while ((s = stdErrReader.readLine()) != null) {
                errorMessage.append(s).append('\n');
            }
            boolean stdErrNonEmpty = (errorMessage.toString().trim().length() > 0);

            try {
                log.log(Level.INFO, "Waiting for process to exit...", proc);
                proc.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and converts to an IOException subtype, since read()
                // may only throw IOException.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for process to exit");
            }
            
            int exitCode = proc.exitValue();
            String exitCodeMsg = "Exit code is " + exitCode;
            log.info(exitCodeMsg);
            proc = null;
            // Success needs both blank standard error and exit code 0; e.g. exit 0 with a warning
            // on standard error still throws with that text plus "Exit code is 0".
            if (!stdErrNonEmpty && exitCode == 0) return;
            
            throw new IOException(stdErrNonEmpty ? 
                    (errorMessage.toString() + '\n' + exitCodeMsg) : exitCodeMsg);
        }
        
        /**
         * @see java.io.InputStream#read()
         */
        @Override
        public synchronized int read() throws IOException {
            // An empty queue gives end of stream at once without starting any process.
            if (!started){
                started = true;
                if (cmd.size() == 0) {
                    return -1;
                }
                startNext();
            }
            
            int out;
            // A process with no output returns -1 at once, so one read may step through several
            // commands; each finished process is checked before the next starts, so a failure ends
            // the read with an IOException.
            while ((out = stdOut.read()) < 0 && cmd.size() > 0) {
                checkProcOk();
                startNext();
            }
            // Checks the last process once; checkProcOk then sets proc to null, so later reads
            // skip the check.
            if (out < 0) checkProcOk();
            return out;
        }
        
        @Override
        public synchronized void close() throws IOException {
            // Destroys only a running process and empties the queue, so no further command can be
            // started.
            if (started){
                stop();
            }
            cmd = new LinkedList<String[]>();
        }
        
    }
    
    SVNPatchBuilder(MergeToolConfigProvider config){
        this.config = config;
    }
    
    @Override
    public InputStream getPatchAsStream(Revision[] revisions){
		String svnExecutable = config.getConfig().getVcsExecutable();
		// No process starts here; the commands run in array order on the first read.
		if (svnExecutable == null || svnExecutable.isEmpty()) return null;

        ConsecutiveExecutionProcessInputStream i = new ConsecutiveExecutionProcessInputStream(null);
        for (Revision rev : revisions){
            i.addCmd(svnExecutable, "--non-interactive", "diff", "-c", rev.getId(), rev.getMergeVector().getSourceUrl());
        }
        return i;
    }

    @Override
    public InputStream getPatchAsStream(FileChangeDesc[] changes) {
		String svnExecutable = config.getConfig().getVcsExecutable();
		if (svnExecutable == null || svnExecutable.isEmpty()) return null;
		
        ConsecutiveExecutionProcessInputStream i = new ConsecutiveExecutionProcessInputStream(null);
        for (FileChangeDesc d : changes) {
        	if (!d.isApplicableIndividually()) {
        		// Change cannot be diffed on its own
        		return null;
        	}
        	SvnInfoParser sparser = new SvnInfoParser(svnExecutable, d.getMergeVector().getSourceUrl());
        	String relativeRoot = sparser.getRepositoryRelativePath();
        	String path = d.getPath();
        	String pathBelowRoot = "";
        	// E.g. relative root /branches/b and path /branches/b/src/A.java leave /src/A.java,
        	// which is appended to the source URL; one path outside the root makes the whole
        	// result null, not a partial stream.
        	if (!path.startsWith(relativeRoot)) {
        		return null; // Path is not below relative root of source url
        	}
           	pathBelowRoot = path.substring(relativeRoot.length());
        	path = d.getMergeVector().getSourceUrl() + pathBelowRoot;
        	
            i.addCmd(svnExecutable, "--non-interactive", "diff", "-c", d.getRevId(), path);
        }
        return i;
	}
}
