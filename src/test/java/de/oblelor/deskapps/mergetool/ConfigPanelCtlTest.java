/*
 * Drives the Configuration tab built by ConfigPanelCtl through its Swing components. The test
 * edits the merge-vector table, fills text fields found by their labels, ticks a checkbox and
 * presses Apply. It then checks what was written into the MergeToolConfig and which changes count
 * as selection changes. Components are found by type and visible text, so renaming a label or
 * button breaks the test.
 */
package de.oblelor.deskapps.mergetool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ConfigPanelCtlTest {

    /** The text field that follows the label in the Configuration tab. */
    private static JTextField field(JPanel panel, String label) {
        JLabel l = TestSupport.find(panel, JLabel.class, x -> label.equals(x.getText()));
        java.awt.Container p = l.getParent();
        // The field must be the component that directly follows its label in the same parent. For
        // example, a label at index 4 gives the field at index 5.
        return (JTextField) p.getComponent(Arrays.asList(p.getComponents()).indexOf(l) + 1);
    }

    @Test
    void applyWritesTableRowsAndFieldsIntoTheConfiguration() throws Exception {
        MergeToolConfig config = new MergeToolConfig();
        config.getMergeVectors().add(new MergeVector(0, "file:///r/trunk", "wc"));
        MergeToolActions actions = new MergeToolActions();
        ConfigPanelCtl ctl = TestSupport.edt(() -> new ConfigPanelCtl(config, actions));

        TestSupport.edt(() -> {
            JPanel panel = ctl.getPanel();
            JTable table = TestSupport.find(panel, JTable.class);
            // Rows are the one configured vector plus one trailing blank row.
            assertEquals(2, table.getRowCount(), "a blank row is kept at the bottom");
            table.setValueAt("file:///r/lib", 1, 0);
            table.setValueAt("libwc", 1, 1);
            // Setting row 1 added a blank row 2. Filling row 2 now adds row 3, giving 4 rows.
            table.setValueAt("file:///r/half", 2, 0);
            assertEquals(4, table.getRowCount());
            // A row emptied in the middle goes.
            table.setValueAt(null, 1, 0);
            table.setValueAt(null, 1, 1);
            // With the emptied row 1 removed, the rows are trunk, half (no working copy) and the
            // blank row.
            assertEquals(3, table.getRowCount());
            field(panel, "Task File Path").setText("t.csv");
            field(panel, "Bugtracker URL").setText("http://localhost:1/mantisconnect.php");
            field(panel, "Bugtracker Statuses").setText("new, assigned");
            // The checkbox is matched by the start of its text only.
            TestSupport.find(panel, JCheckBox.class, c -> c.getText().startsWith("Task number regex is case")).setSelected(true);
            TestSupport.find(panel, JButton.class, b -> "Apply Configuration".equals(b.getText())).doClick();
            return null;
        });

        // The row with a blank working copy is dropped.
        assertEquals(Arrays.asList(new MergeVector(0, "file:///r/trunk", "wc")), config.getMergeVectors());
        assertEquals("t.csv", config.getTaskFilePath());
        assertEquals("http://localhost:1/mantisconnect.php", config.getBugtrackerUrl());
        assertEquals("new, assigned", config.getBugtrackerStatusFilterCommaSep());
        assertEquals(Boolean.TRUE, config.getTaskNumberRegexCi());
        // This option was never touched, yet Apply stores FALSE rather than leaving it unset.
        assertEquals(Boolean.FALSE, config.getAcceptAllSSLCertificates());
        // Only settings that pick tasks or revisions make the program reload them.
        assertTrue(ctl.getPreviousConfig().diffChangesSelection(config));
        // The clone differs from the applied config only in the bugtracker URL.
        MergeToolConfig other = (MergeToolConfig) config.clone();
        other.setBugtrackerUrl("http://localhost:2/mantisconnect.php");
        // A URL change alone does not count as a selection change.
        assertFalse(config.diffChangesSelection(other));
    }
}
