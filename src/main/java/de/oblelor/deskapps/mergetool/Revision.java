package de.oblelor.deskapps.mergetool;

import java.util.List;

/**
 * Bean to represent one revision.
 */
public class Revision {

	/**
	 * Files come from the log entry; the manual constructor leaves files null until setFiles is
	 * called.
	 */
	public Revision(LogEntry entry, MergeVector mergeVector) {
		setId(entry.getRevId());
		this.message = entry.getMessage();
		this.files = entry.getChangedPaths();
		this.mergeVector = mergeVector;
	}

	/**
	 * Instantiates a new Revision object. Allows manual entry.
	 *
	 * @param id Revision id
	 * @param message Revision commit message
	 * @param v Parent merge vector
	 */
	public Revision(String id, String message, MergeVector v) {
		// setId also derives the timestamp.
		setId(id);
		this.message = message;
		this.mergeVector = v;
	}

	/**
	 * Revision ID.
	 */
	private String id;

	/**
	 * @return the Revision id
	 */
	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}

	/**
	 * Human readable change message - committer's comment.
	 */
	private String message;

	/**
	 * @return human readable change messageS
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            human readable changemessage to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * List of affected files.
	 */
	private List<FileChangeDesc> files;

	/**
	 * @return files list
	 */
	public List<FileChangeDesc> getFiles() {
		return files;
	}

	/**
	 * @param files
	 *            files list to set
	 */
	public void setFiles(List<FileChangeDesc> files) {
		this.files = files;
	}

	/**
	 * Parent vector.
	 */
	private MergeVector mergeVector;

	/**
	 * @return the parent vector
	 */
	public MergeVector getMergeVector() {
		return mergeVector;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public synchronized void setId(String id) {
		this.id = id;
		updateTimestamp();
	}

	/**
	 * Timestamp of the revision. A numeric revision id is used as the
	 * timestamp; for non-numeric ids it is 0.
	 */
	private long timestamp;

	/**
	 * @return the timestamp
	 */
	public synchronized long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Update timestamp. Called when the ID changes.
	 */
	private synchronized void updateTimestamp() {
		try {
			// "1234" gives 1234. Non-numeric ids, and numbers beyond int range such as
			// "3000000000", give 0.
			timestamp = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			timestamp = 0;
		}
	}

	/**
	 * Check if this revision matches a filter.
	 * 
	 * @param filter
	 *            Task filter to employ
	 * @return true if it matches
	 */
	public boolean matchesTask(PatternTaskFilter filter) {
		// A null message does not match unless the filter has a null task collection.
		return filter.matches(this.message);
	}

	/**
	 * Implementation of a chronological revision ID used as a tiebreaker for
	 * same timestamp VCS objects.
	 */
	public class ChronoRevId implements Comparable<ChronoRevId> {
		@Override
		public String toString() {
			return Revision.this.id;
		}

		/**
		 * Revision-based comparison of this revision.
		 */
		@Override
		public int compareTo(ChronoRevId o) {
			int result;

			// Explicit comparison instead of subtraction, so large timestamps cannot overflow. Id
			// 0 from non-numeric ids sorts before any positive numeric id.
			result = (Revision.this.timestamp > o.getTimestamp()) ? 1
					: (Revision.this.timestamp < o.getTimestamp()) ? -1 : 0;

			if (result != 0) {
				return result;
			}

			// On the same timestamp, break ties on the revision id string.
			result = getRevId().compareTo(o.getRevId());

			return result;
		}

		public String getRevId() {
			return Revision.this.id;
		}

		public long getTimestamp() {
			return Revision.this.timestamp;
		}

	}

	/**
	 * Object that provides a Comparable object from a revision, which allows
	 * for chronologically sorted retrieval.
	 */
	private ChronoRevId chronoRevId = new ChronoRevId();

	/**
	 * @return chronological comparison revision ID object
	 */
	public ChronoRevId chronoRevId() {
		// One instance per Revision; it reads the outer id and timestamp live, so it follows later
		// setId calls.
		return this.chronoRevId;
	}
}
