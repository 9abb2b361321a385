package de.oblelor.deskapps.mergetool;

import de.oblelor.jdbutils.CsvLine;
import de.oblelor.jdbutils.CsvReader;

/**
 * Represents a current record entry, which can be read from and written
 * to CSV.
 */
public class CREntry implements Task {

    private int taskNo; // 1st col ("Id")
    private String status; // 2nd col ("Status")
    private String text; // 3rd col ("Summary")

    /**
     * Columns are matched by header title, ignoring case and order. Other columns are ignored. A
     * missing column leaves taskNo 0 or the string null. A non-numeric id throws
     * NumberFormatException.
     */
    public CREntry(CsvLine csvline, CsvReader reader) {
        String value;
        int column = 0;
        while ((value = csvline.next()) != null) {
            String ctitle = reader.getColumnTitle(column);
            if ("id".equalsIgnoreCase(ctitle)) {
                this.taskNo = Integer.parseInt(value);
            } else if ("status".equalsIgnoreCase(ctitle)) {
                this.status = value;
            } else if ("summary".equalsIgnoreCase(ctitle)) {
                this.text = value;
            }
            ++column;
        }
    }
    
    public CREntry(Task t) {
        this.taskNo = t.getTaskNo();
        this.status = t.getStatus();
        this.text = t.getText();
    }
    
    /** Returns the CSV header line.
     * @return The CSV header line as a string.
     */
    public static String getCsvHeader() {
        // The column order must match toCsvString.
        return "Id,Status,Summary";
    }
    
    /** Returns a CSV line.
     * @return The CSV line as a comma-separated value string.
     */
    public String toCsvString() {
        // Status and text must be non-null. Their quotes are doubled inside quoted fields, e.g. 7,
        // a"b, c gives: 7,"a""b","c".
        return (taskNo + ",\"" + 
                status.replaceAll("\"","\"\"") + "\",\"" + 
                text.replaceAll("\"","\"\"") + "\"");
    }

    /**
     * Only the number is set. Status and text stay null, so toCsvString cannot be called on this
     * entry.
     */
    public CREntry(int taskNo) {
        this.taskNo = taskNo;
    }

    public int getTaskNo() {
        return taskNo;
    }

    public String getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }
    
    @Override
    public boolean equals(Object o) {
        return Task.Util.equals(o, this);
    }
    
    public int compareTo(Task t) {
        return Task.Util.compare(this, t);
    }
    
    @Override
    public String toString() {
        return "CREntry{"+this.taskNo+"}";
    }
}
