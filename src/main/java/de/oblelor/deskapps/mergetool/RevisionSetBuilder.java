/*
 * Builds the revisions of one merge vector from svn log output, filtered by task, using a
 * per-working-copy text cache of raw log lines. loadFromSVNByTask loads the cache file if needed
 * and filters it, and without an update request that result is final. Otherwise it runs svn log
 * from the source revision down to the newest cached revision and parses standard output and
 * standard error on two threads. New raw lines are put in front of the cache and new entries are
 * appended to the revisions. The cache file is rewritten when svn exits with 0, and callers read
 * getRevisions and getErrorMessages afterwards.
 */
package de.oblelor.deskapps.mergetool;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class RevisionSetBuilder {
	private final static Logger log = Logger.getLogger("mergetool");
	private LinkedList<Revision> revisions;
	private MergeVector mergeVector;
	private MergeToolConfig config;
	private StringBuilder errorMsg = new StringBuilder();
	/**
	 * Raw log lines, with the first parsed entry taken as the most recent revision; null means not
	 * yet loaded, and an empty cache file also ends up as null.
	 */
	private LinkedList<String> revisionLogCache = null;
	private Object revisionLogCacheLock = new Object(); // used to guard revisionLogCache

	public RevisionSetBuilder(MergeToolConfig config, MergeVector mergeVector) {
		if (mergeVector == null)
			throw new NullPointerException("mergeVector must not be null");
		this.mergeVector = mergeVector;
		this.config = config;
	}

	public void loadFromSVNByTask(final PatternTaskFilter taskFilter, boolean update) throws InterruptedException,
			IOException {
		if (config.getVcsExecutable() == null || config.getVcsExecutable().isEmpty())
			throw new IOException("VCS executable is not set in configuration");

		String sourceRev = getSourceRevision();
		log.info("Source revision is " + sourceRev);

		// Without a cache, the log runs from the source revision all the way down to revision 1.
		String oldestRevToLog = "1";
		Revision lastRevInLog = null;

		synchronized (revisionLogCacheLock) {
			if (this.revisionLogCache == null) {
				loadRevisionLogCacheFromFile();
			}
			// A cache that exists is always filtered first, so revisions already holds the cached
			// matches before svn adds any newer ones.
			if (this.revisionLogCache != null) {
				loadFromRevisionLogCache(taskFilter);
				if (!update) {
					// No more revisions to load
					return;
				}
				lastRevInLog = getMostRecentRevisionFromLogCache();
				if (lastRevInLog != null) {
					// The svn range then ends at this already-cached revision, so
					// ignoreLastLoggedRev is set and passed to the reader when collecting lines
					// and entries.
					oldestRevToLog = lastRevInLog.getId();
				}
			} else {
				// No cache file: start an empty cache for the svn output to fill.
				this.revisionLogCache = new LinkedList<String>();
			}

			final ProcessBuilder svnPb = new ProcessBuilder(config.getVcsExecutable(), "--non-interactive", "log", "-v",
					"-r", sourceRev + ":" + oldestRevToLog, mergeVector.getSourceUrl());
			// svn runs in the working copy directory, which also holds the cache file.
			svnPb.directory(new File(mergeVector.getWorkingCopyUrl()));

			Process svnProc = null;
			Thread readerThread = null;
			Thread errorReaderThread = null;
			final boolean ignoreLastLoggedRev = lastRevInLog != null;
			try {
				log.info("Executing: " + Strings.join(svnPb.command(), " "));
				log.info("SVN log working directory: " + svnPb.directory());
				svnProc = svnPb.start();
				final InputStream svnStdOutStream = svnProc.getInputStream();
				final InputStream svnErrorStream = svnProc.getErrorStream();

				// Start reading from SVN STDOUT
				readerThread = new Thread(new Runnable() {
					public void run() {
						LineNumberReader r = new LineNumberReader(new InputStreamReader(svnStdOutStream));
						String s;
						SVNLogReader logReader = new SVNLogReader(mergeVector);
						logReader.setTaskFilter(taskFilter);
						try {
							// Consume first line
							r.readLine();
							while ((s = r.readLine()) != null) {
								logReader.accept(s);
							}
							logReader.finish();
							// New raw lines go to the front of the cache. This runs on the reader
							// thread while the calling thread holds revisionLogCacheLock and later
							// waits in join.
							revisionLogCache.addAll(0, logReader.getRawLoglines(ignoreLastLoggedRev));
							log.info("At line " + r.getLineNumber() + ".");
						} catch (IOException e) {
						}
						// Also runs after a read error, so revisions holds whatever was parsed;
						// the list is created here when no cache was filtered before.
						synchronized (RevisionSetBuilder.this) {
							if (revisions == null)
								revisions = new LinkedList<Revision>();
							List<LogEntry> entries = logReader.getFilteredEntries(ignoreLastLoggedRev);
							if (entries.size() > 0) {
								// Each entry is inserted at the old end position, so new entries
								// follow the cached ones and appear in reverse of the reader's
								// order.
								int pos0 = revisions.size();
								for (LogEntry e : entries) {
									revisions.add(pos0, new Revision(e, mergeVector));
								}
							}
							log.info("Read " + revisions.size() + " revision(s)");
						}
					}
				});
				readerThread.start();

				// Start reading from SVN STDERR
				errorReaderThread = new Thread(new Runnable() {
					public void run() {
						LineNumberReader r = new LineNumberReader(new InputStreamReader(svnErrorStream));
						String s;
						synchronized (RevisionSetBuilder.this) {
							// Each run starts with empty error text, so getErrorMessages reports
							// only this run's standard error.
							errorMsg = new StringBuilder();
						}
						try {
							while ((s = r.readLine()) != null) {
								synchronized (RevisionSetBuilder.this) {
									errorMsg.append(s).append('\n');
								}
							}
						} catch (IOException e) {
						}
					}
				});
				errorReaderThread.start();
			} finally {
				if (svnProc != null) {
					try {
						// Waits for svn to exit and for both readers to finish, so revisions, cache
						// and error messages are complete before returning.
						int retval = svnProc.waitFor();
						log.info("Return value is " + retval);
						if (readerThread != null) {
							readerThread.join();
						}
						if (errorReaderThread != null) {
							errorReaderThread.join();
						}
						// Only exit code 0 writes the cache to disk; otherwise the extended cache
						// stays in this builder's memory alone.
						if (retval == 0) {
							writeRevisionLogCacheToFile();
						}
					} finally {
						// destroy also runs if waiting or joining is interrupted, so the svn
						// process is not left running.
						svnProc.destroy();
					}
				}
			}
		}
	}

	private String getSourceRevision() {
		return new SvnInfoParser(config.getVcsExecutable(), mergeVector.getSourceUrl()).getRevisionOrHead();
	}
	
	private String getLogCachePath() {
		// For example, a working copy at /w/proj gives /w/proj/mergetool-logcache on a system that
		// uses / as separator.
		return mergeVector.getWorkingCopyUrl() + File.separator + "mergetool-logcache";
	}

	private void writeRevisionLogCacheToFile() {
		log.entering(RevisionSetBuilder.class.getName(), "writeRevisionLogCacheToFile");
		// A null cache leaves the file untouched, while an empty list truncates it.
		if (this.revisionLogCache != null) {
			FileWriter fw = null;
			try {
				File f = new File(getLogCachePath());
				// false overwrites the whole file, which matches the in-memory list holding every
				// cached line.
				fw = new FileWriter(f, false);
				for (String s : this.revisionLogCache) {
					fw.write(s);
					fw.write(System.getProperty("line.separator"));
				}
			} catch (IOException e) {
				log.warning("Cannot save revision log cache: " + e);
			} finally {
				try {
					if (fw != null)
						fw.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	private void loadRevisionLogCacheFromFile() {
		LineNumberReader lr = null;
		this.revisionLogCache = new LinkedList<String>();
		try {
			File f = new File(getLogCachePath());
			lr = new LineNumberReader(new FileReader(f));
			String line;
			while ((line = lr.readLine()) != null) {
				revisionLogCache.add(line);
			}
			log.info("At line " + lr.getLineNumber() + " in stored log cache.");
		} catch (IOException e) {
			log.warning("Cannot read revision log cache (this is OK if this tool has not been run before on this working copy): "
					+ e);
		} finally {
			try {
				if (lr != null)
					lr.close();
			} catch (Exception ignored) {
			}
		}
		// An empty or unreadable file counts as no cache, so the caller falls back to a full log
		// from revision 1.
		if (this.revisionLogCache.size() == 0) {
			this.revisionLogCache = null;
		}
	}

	public void clearRevisionLogCache() {
		synchronized (revisionLogCacheLock) {
			// The file becomes empty, which a later read from file treats as no cache; within this
			// builder, the empty list still counts as a loaded cache.
			this.revisionLogCache = new LinkedList<String>();
			writeRevisionLogCacheToFile();
		}
	}

	private void loadFromRevisionLogCache(PatternTaskFilter taskFilter) {
		SVNLogReader logReader = new SVNLogReader(mergeVector);
		logReader.setTaskFilter(taskFilter);
		for (String s : this.revisionLogCache) {
			logReader.accept(s);
		}
		synchronized (RevisionSetBuilder.this) {
			revisions = new LinkedList<Revision>();
			// The list is replaced rather than extended, and each entry is inserted at index 0,
			// which reverses the reader's order.
			for (LogEntry e : logReader.getFilteredEntries(false)) {
				revisions.add(0, new Revision(e, mergeVector));
			}
		}
	}

	private Revision getMostRecentRevisionFromLogCache() {
		// Read first revision from cache and use its revision info
		SVNLogReader logReader = new SVNLogReader(mergeVector);
		for (String s : this.revisionLogCache) {
			logReader.accept(s);
			// Stops as soon as the reader yields its first entry, so only the start of the cache
			// is parsed.
			if (logReader.getUnfilteredEntries().size() > 0) {
				break;
			}
		}
		if (logReader.getUnfilteredEntries().size() > 0) {
			return new Revision(logReader.getUnfilteredEntries().get(0), mergeVector);
		} else {
			return null;
		}
	}

	public synchronized String getErrorMessages() {
		return errorMsg.toString();
	}

	public synchronized List<Revision> getRevisions() {
		// Returns the internal list itself, which is null before any load has run.
		return this.revisions;
	}
}
