/*
 * Parses Subversion log text, fed one line at a time through accept(), into LogEntry objects bound
 * to one MergeVector. A state machine splits each entry into revision header, changed paths and
 * message, and a separator line closes it. finish() must follow the last line so that an entry
 * without a closing separator is kept. The entries can then be read unfiltered, filtered on their
 * message by the optional PatternTaskFilter, or as raw lines, optionally without the last entry.
 */
package de.oblelor.deskapps.mergetool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class SVNLogReader {
    private static final Logger log = Logger.getLogger("mergetool");
	private static final String LOG_SEP_PREFIX = "-----------------------";
    private int state = 0;
	private List<LogEntry> unfilteredEntries = new ArrayList<LogEntry>();
	private LogEntry entry;
    private MergeVector mergeVector;
	PatternTaskFilter taskFilter;
	
	public SVNLogReader(MergeVector mergeVector){
		this.mergeVector = mergeVector;
		entry = new LogEntry(mergeVector);
	}

	/**
	 * States:
	 * 0 - Initial, skipping a leading ^LOG_SEP_PREFIX.*$ line
	 * 1 - Revision header line
	 * 2 - Gathering changed paths until empty line
	 * 3 - Gathering message, looking for ^LOG_SEP_PREFIX.*$
	 */
	public void accept(String line) {
	    // Every line, separators included, is stored in the current entry before parsing, so
	    // getRawLoglines can reproduce the input.
	    entry.getRawLoglines().add(line);
		switch (state) {
		case 0:
			state++;
			// A non-separator line falls through and is parsed as the header, which is the normal
			// case after state 3 has already consumed the closing separator.
			if (line.startsWith(LOG_SEP_PREFIX)) break;
		case 1:
			int spacePos = line.indexOf(" ");
			// Takes the text from the second character up to the first space, e.g. "r1234 | user |
			// ..." gives "1234"; the header must contain a space.
			String revtext = line.substring(1, spacePos);
			entry.setRevId(revtext);
			state++;
			break;
		case 2:
			if (line.equals("")) {
				state++;
			}
			else if (line.startsWith("   ")) {
				entry.addChangedPath(line);
			}
			break;
			
		case 3:
			if (line.startsWith(LOG_SEP_PREFIX)) {
				// The closing separator stays in the finished entry's raw lines.
				state = 0;
				unfilteredEntries.add(entry);
				entry = new LogEntry(mergeVector);
			}
			else {
				entry.addMessageLine(line);
			}
			break;
		}
	}
	
	public void finish(){
		// Keeps the pending entry only if its header has set a revision id.
		if (entry.getRevId() != null){
			unfilteredEntries.add(entry);
			entry = new LogEntry(mergeVector);
		}
		log.fine("finish(): " + unfilteredEntries.size() + " unfiltered");
	}
	
	private boolean filterMatchesEntry(LogEntry entry){
		return taskFilter == null || taskFilter.matches(entry.getMessage());
	}

	public List<LogEntry> getFilteredEntries(boolean ignoreLastLogEntry) {
		List<LogEntry> filteredEntries = new ArrayList<LogEntry>();
		Iterator<LogEntry> i = unfilteredEntries.iterator();
		while (i.hasNext()){
		    LogEntry e = i.next();
            // hasNext() is false only at the final element, so only the last unfiltered entry is
            // skipped, before the filter is applied.
            if (ignoreLastLogEntry && !i.hasNext()) {
				// Hide last logentry
				continue;
			}
			if (filterMatchesEntry(e)){
				filteredEntries.add(e);
			}
		}
		log.fine("getFilteredEntries(): " + filteredEntries.size() + " filtered");
		return filteredEntries;
	}
	
	public List<LogEntry> getUnfilteredEntries(){
		return unfilteredEntries;
	}

	public PatternTaskFilter getTaskFilter() {
		return taskFilter;
	}

	public List<String> getRawLoglines(boolean ignoreLastEntry) {
	    List<String> lines = new ArrayList<String>();
        Iterator<LogEntry> i = unfilteredEntries.iterator();
        while (i.hasNext()){
            LogEntry e = i.next();
            if (ignoreLastEntry && !i.hasNext()) {
                // Hide last logentry
                continue;
            }
            lines.addAll(e.getRawLoglines());
        }
        return lines;
	}
	
	public void setTaskFilter(PatternTaskFilter taskFilter) {
		this.taskFilter = taskFilter;
	}
}
