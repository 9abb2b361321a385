package de.oblelor.deskapps.mergetool;

import java.io.File;
import java.io.Serializable;

/**
 * A vector between two urls that references a merge. The vector is always
 * brought in the form that starts with a source URL and ends in a working copy.
 * The name of the vector is taken from the working copy url.
 *
 */
public class MergeVector implements Serializable, Cloneable {
	public MergeVector() {
		super();
	}

	/**
	 * Constructor
	 *
	 * @param position
	 *            position index
	 * @param source
	 *            source URL (must not be null)
	 * @param workingCopy
	 *            working copy URL (may be null if the URL is identical to the
	 *            path)
	 */
	public MergeVector(int position, String source, String workingCopy) {
		// A null source is only rejected at the end, so the exception still discards the whole
		// object.
		this.position = position;
		sourceUrl = source;
		workingCopyUrl = workingCopy;
		// workingCopy may actually be null
		if (workingCopyUrl == null) {
			// "." stands for the current directory; its File name is ".", so the name becomes ".".
			workingCopyUrl = ".";
		}

		// The name is the last path element, e.g. "/work/trunk" gives "trunk". It is set only
		// here; the URL setters do not update it.
		name = new File(workingCopyUrl).getName();

		if (sourceUrl == null) {
			throw new NullPointerException("Source URL must not be null");
		}
	}

	/**
	 * Constructor version where the working copy directory equals the working
	 * directory
	 *
	 * @param position
	 *            see {@link #MergeVector(int, String, String)}
	 * @param sourceUrl
	 *            see {@link #MergeVector(int, String, String)}
	 */
	public MergeVector(int position, String sourceUrl) {
		this(position, sourceUrl, null);
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public String getWorkingCopyUrl() {
		return workingCopyUrl;
	}

	public String getDisplayName() {
		// E.g. position 2 and name "trunk" give "2|trunk".
		return getPosition() + "|" + getName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public void setWorkingCopyUrl(String workingUrl) {
		this.workingCopyUrl = workingUrl;
	}

	private static final long serialVersionUID = 1L;

	private String sourceUrl;

	private String workingCopyUrl = null;

	/**
	 * position of the merge vector in the command window
	 */
	private int position;

	private String name;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MergeVector)) {
			return false;
		}

		MergeVector v = (MergeVector) o;

		// Compares position and both URLs but not the name, so two vectors with different names
		// can be equal.
		return (v.position == position && v.sourceUrl.equals(sourceUrl) && v.workingCopyUrl
				.equals(workingCopyUrl));
	}

	@Override
	public String toString() {
		return "MergeVector{" + sourceUrl + " -> " + workingCopyUrl + "}";
	}

	/**
	 * creates a copy of this instance
	 *
	 * @return cloned MergeVector
	 */
	@Override
	public Object clone() {
		try {
			// A shallow copy is enough because all fields are Strings or an int.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// doesn't happen
			throw new InternalError();
		}
	}
}
