package de.oblelor.deskapps.mergetool;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Sets the preferred width of each column of a table to fit its header and cells.
 */
public class JTableAutosizer implements Runnable {

    public enum ResizeType {
        AUTO_FIT
    }

    private ResizeType resizeType;
    private JTable table;

    public JTableAutosizer(ResizeType resizeType, JTable table) {
        this.resizeType = resizeType;
        this.table = table;
    }

    @Override
    public void run() {
        if (resizeType != ResizeType.AUTO_FIT) {
            return;
        }
        // Cells are read from the model, since the table's view may not yet know of a model
        // change that is being announced.
        TableModel model = table.getModel();
        for (int c = 0; c < table.getColumnCount(); c++) {
            TableColumn col = table.getColumnModel().getColumn(c);
            int mc = col.getModelIndex();
            TableCellRenderer r = col.getHeaderRenderer() != null ? col.getHeaderRenderer()
                    : table.getTableHeader().getDefaultRenderer();
            int width = r.getTableCellRendererComponent(table, col.getHeaderValue(), false, false, -1, c)
                    .getPreferredSize().width;
            r = col.getCellRenderer() != null ? col.getCellRenderer()
                    : table.getDefaultRenderer(model.getColumnClass(mc));
            for (int row = 0; row < model.getRowCount(); row++) {
                width = Math.max(width, r.getTableCellRendererComponent(table, model.getValueAt(row, mc),
                        false, false, row, c).getPreferredSize().width);
            }
            col.setPreferredWidth(width + table.getIntercellSpacing().width + 4);
        }
    }
}
