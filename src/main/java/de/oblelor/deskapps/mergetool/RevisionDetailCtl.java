/*
 * Builds a read-only Swing panel for one revision: a top row with its id and per-change-type file
 * counts, and its message in a scrollable area below. A caller passes a revision to setRevision,
 * or null to blank every field, and embeds the panel returned by getPanel. The counts come from
 * getChangeTypeCounts, which tallies the revision's files against every FileChangeDesc.ChangeType
 * constant.
 */
package de.oblelor.deskapps.mergetool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class RevisionDetailCtl {
	private JPanel panel;
	private JTextField idField = new JTextField();
	private JTextField fileField;
	private JTextArea descArea;
	private JScrollPane descPane;
	
	public RevisionDetailCtl() {
		idField.setEditable(false);
		idField.setColumns(10);
		fileField = new JTextField();
		fileField.setEditable(false);
		fileField.setColumns(30);
		descArea = new JTextArea();
		descArea.setEditable(false);
		descPane = new JScrollPane(descArea);
		
		panel = new JPanel(new BorderLayout());
		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		topPanel.add(new JLabel("Id"));
		topPanel.add(idField);
		topPanel.add(new JLabel("Files"));
		topPanel.add(fileField);
		panel.add(topPanel, BorderLayout.NORTH);
		panel.add(descPane, BorderLayout.CENTER);
	}
	
	/**
	 *  Yields a string of "type:count" pairs, one per change type, separated by spaces
	 */
	private String getChangeTypeCounts(Revision r) {
		// setRevision only calls this with a non-null revision, so the assert states that
		// precondition when assertions are enabled.
		assert r != null: "null check should happen in setRevision";
		
		if(r.getFiles() != null) {
			// Every enum constant gets a slot, so types with no files still appear with count 0.
			// For example, three constants and files of types A, A, B give three pairs, one of
			// them with count 0.
			FileChangeDesc.ChangeType[] ct = FileChangeDesc.ChangeType.values();
			int[] counts = new int[ct.length];
			StringBuilder b = new StringBuilder();
			
			for(FileChangeDesc d : r.getFiles()) {
				for(int i = 0; i < ct.length; i++) {
					if(d.getChangeType() == ct[i]) {
						counts[i]++;
					}
				}
			}
			
			for(int i = 0; i < ct.length; i++) {
				if(i > 0) {
					b.append(" ");
				}
				b.append(ct[i].toString()).append(":").append(counts[i]);
			}
			
			return b.toString();
		}
		// A revision whose file list is null yields an empty string, which leaves the files field
		// blank.
		return "";
	}
	public void setRevision(Revision r) {
		if(r == null) {
			idField.setText("");
			fileField.setText("");
			descArea.setText("");
		} else {
			idField.setText(String.valueOf(r.getId()));
			fileField.setText(String.valueOf(getChangeTypeCounts(r)));
			descArea.setText(r.getMessage());
			// setText leaves the caret at the end of the text, so it is moved back to the start to
			// make the scroll pane show the start of a long message.
			descArea.setCaretPosition(0);
		}
	}
	
	public JPanel getPanel() {
		return panel;
	}
}
