package de.oblelor.deskapps.mergetool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/** Helpers that drive the Swing parts of the program as a user's clicks and focus changes do. */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs the call on the event thread and returns its result. */
    static <T> T edt(Callable<T> call) throws Exception {
        List<T> result = new ArrayList<T>();
        List<Exception> failure = new ArrayList<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(call.call());
            } catch (Exception e) {
                failure.add(e);
            }
        });
        if (!failure.isEmpty()) {
            throw failure.get(0);
        }
        return result.get(0);
    }

    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && p.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type, p);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static <T extends Component> T find(Container c, Class<T> type) {
        return find(c, type, t -> true);
    }

    /** Tells the component's focus listeners that it lost the focus, as a click elsewhere does. */
    static void loseFocus(Component c) {
        for (FocusListener l : c.getFocusListeners()) {
            l.focusLost(new FocusEvent(c, FocusEvent.FOCUS_LOST));
        }
    }

    /** Tells the panel's component listeners that its tab was shown. */
    static void show(Component c) {
        for (ComponentListener l : c.getComponentListeners()) {
            l.componentShown(new ComponentEvent(c, ComponentEvent.COMPONENT_SHOWN));
        }
    }

    /** Selects the view rows whose model value in the column is one of the values. */
    static void selectRows(JTable table, int column, Object... values) {
        table.clearSelection();
        for (int r = 0; r < table.getRowCount(); r++) {
            for (Object v : values) {
                if (String.valueOf(v).equals(String.valueOf(table.getValueAt(r, column)))) {
                    table.addRowSelectionInterval(r, r);
                }
            }
        }
    }

    static List<Object> column(JTable table, int column) {
        List<Object> l = new ArrayList<Object>();
        for (int r = 0; r < table.getRowCount(); r++) {
            Object v = table.getValueAt(r, column);
            l.add(v == null ? null : v.toString());
        }
        return l;
    }

    /** Runs a command in the folder and returns its output; it must exit with 0. */
    static String run(File dir, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + ": " + out);
        return out;
    }

    /** A busy state indicator that lets a test wait until all background activities are done. */
    static class Activities implements BusyStateIndicator {
        private final List<Activity> started = new ArrayList<Activity>();

        @Override
        public synchronized void backgroundActivityStarted(Activity activity) {
            started.add(activity);
        }

        void awaitIdle() throws Exception {
            long end = System.currentTimeMillis() + 60000;
            int seen = -1;
            while (true) {
                // Idle once all are done and the events they posted started no new one.
                edt(() -> null);
                synchronized (this) {
                    boolean done = started.stream().allMatch(Activity::done);
                    if (done && seen == started.size()) {
                        return;
                    }
                    seen = done ? started.size() : -1;
                }
                assertTrue(System.currentTimeMillis() < end, "background activity did not end");
                Thread.sleep(50);
            }
        }
    }
}
