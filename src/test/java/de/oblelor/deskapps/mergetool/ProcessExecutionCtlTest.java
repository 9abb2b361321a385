/*
 * Runs real shell commands through ProcessExecutionCtl and collects each reported exit code in a
 * queue. The test checks that terminating the first command of a two-command run also drops the
 * second. It checks that the next execute runs the whole list again and that a command which
 * cannot start reports -1. It also checks that the controller still works afterwards. sh, touch
 * and sleep must be available.
 */
package de.oblelor.deskapps.mergetool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessExecutionCtlTest {

    @TempDir
    Path dir;

    @Test
    void terminateDropsTheQueuedCommandsOfThatRunOnly() throws Exception {
        Path started = dir.resolve("started");
        Path stop = dir.resolve("stop");
        Path ran = dir.resolve("ran");
        ProcessExecutionCtl ctl = new ProcessExecutionCtl();
        // The first command touches started, then sleeps 30 seconds unless stop exists. The second
        // command touches ran, which shows whether the rest of the run happened.
        List<List<String>> cmd = Arrays.asList(
                Arrays.asList("sh", "-c", "touch " + started + "; [ -e " + stop + " ] || exec sleep 30"),
                Arrays.asList("touch", ran.toString()));
        ctl.setCmd(cmd);
        BlockingQueue<Integer> exits = new LinkedBlockingQueue<Integer>();
        ctl.addProcessExitedListener(exits::add);

        ctl.execute();
        // Waits up to 200 × 50 ms = 10 s for the first command to be running, so the terminate
        // hits the sleep.
        for (int i = 0; i < 200 && !Files.exists(started); i++) {
            Thread.sleep(50);
        }
        ctl.terminateProcess();
        // The killed run reports a non-zero exit code.
        assertNotEquals(0, (int) exits.poll(20, TimeUnit.SECONDS));
        assertFalse(Files.exists(ran));

        // With stop present, the first command now exits at once.
        Files.createFile(stop);
        ctl.execute();
        // The result is not asserted; the poll only waits. The later polls expect one report per
        // run, so a second report from this run would be read by the next poll.
        exits.poll(20, TimeUnit.SECONDS);
        assertTrue(Files.exists(ran), "a run after Terminate runs all its commands");

        // This path in the temp directory does not exist, so the process cannot be started.
        ctl.setCmd(Arrays.asList(Arrays.asList(dir.resolve("missing").toString())));
        ctl.execute();
        assertEquals(-1, exits.poll(20, TimeUnit.SECONDS), "a command that cannot start ends the run");
        ctl.setCmd(cmd);
        ctl.execute();
        // The same two commands, with stop present, finish with 0.
        assertEquals(0, exits.poll(20, TimeUnit.SECONDS));
    }
}
