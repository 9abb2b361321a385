package de.oblelor.deskapps.mergetool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Parsed representation of a verbose log entry.
 */
public class LogEntry {
	private String revId;
	private String message;
	private List<String[]> changedPaths = new ArrayList<String[]>();
	private MergeVector mergeVector;
	private List<String> rawLoglines = new LinkedList<String>();

	public LogEntry(MergeVector mergeVector) {
		this.mergeVector = mergeVector;
	}

	public List<String> getRawLoglines() {
		return rawLoglines;
	}

	public void setRawLoglines(List<String> rawLoglines) {
		this.rawLoglines = rawLoglines;
	}

	public String getRevId() {
		return revId;
	}

	public void setRevId(String revId) {
		this.revId = revId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * One line of a log message, not including newline.
	 */
	public void addMessageLine(String l) {
		if (message == null) {
			message = "";
		}
		message += l + System.getProperty("line.separator");
	}

	/**
	 * One line of the changed path list, change letter followed by changed
	 * path.
	 */
	public void addChangedPath(String l) {
		l = l.trim();
		int i = l.indexOf(" ");
		changedPaths.add(new String[] {l.substring(0, i), l.substring(i + 1)});
	}

	public List<FileChangeDesc> getChangedPaths() {
		List<FileChangeDesc> l = new ArrayList<FileChangeDesc>(changedPaths.size());
		for (String[] s : changedPaths) {
			FileChangeDesc p = new FileChangeDesc(getRevId(), "A".equals(s[0])
						? FileChangeDesc.ChangeType.ADD : "M".equals(s[0]) ? FileChangeDesc.ChangeType.MODIFY
						: "D".equals(s[0]) ? FileChangeDesc.ChangeType.DELETE : "R".equals(s[0])
						? FileChangeDesc.ChangeType.REPLACE : null, s[1], mergeVector);
			if (s[1].indexOf(" (from ") >= 0) {
				// this entry can't be applied individually. Note that the
				// file name string in s can actually consist of multiple,
				// there's no grouping attempted.
				p.setApplicableIndividually(false);
			}
			l.add(p);
		}
		return l;
	}
}
