package de.oblelor.deskapps.mergetool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filter for tasks, based on regular expressions that must be matched. The
 * filter is used to filter revisions transported by the revision log for
 * relevant tasks (revisions). The pattern used to diambiguate task numbers
 * are implemented with {@link Pattern} and ought to provide one capturing group
 * that has the task number. The following example patterns are accessible
 * as constants:
 *
 * <li><b>bug 1264</b> maps to {@link #DEFAULT_TASK_NO_PATTERN}
 *
 */
public class PatternTaskFilter {

    /**
     * Tasks we are brought back to.
     */
    private Collection<Task> tasks;

    /**
     * <p>
     * Default task no pattern supported. This matches a revision log message
     * like bug 12, and yields the part captured for the numerical part, 12 in
     * our example. The pattern looks like this:
     * </p>
     *
     * <pre>bug\s+([0-9]+)</pre>
     */
    public static final String DEFAULT_TASK_NO_PATTERN = "bug\\s+([0-9]+)";

    /**
     * pattern we use to determine if a task is referenced
     */
    private Collection<Pattern> taskNoPatterns = new ArrayList<Pattern>();

    /**
     * Constructor
     *
     * @param tasks our base set of tasks
     */
    public PatternTaskFilter(Collection<Task> tasks) {
        // A null collection turns filtering off, and matches then accepts every text.
        this.tasks = tasks;
    }

    /**
     * Sets the patterns to the given patterns. For more information about the
     * task no pattern, see above.
     *
     * @param patterns the patterns to set as the only patterns
     */
    public void setTaskNoPatterns(Collection<Pattern> patterns) {
        if (patterns == null) {
            throw new NullPointerException("pattern must not be null");
        }

        // Stored by reference, not copied. Later addTaskNoPattern calls add to the caller's
        // collection, so it must be modifiable.
        this.taskNoPatterns = patterns;
    }

    /**
     * Adds a pattern to our collection of patterns. A message may match more
     * than one pattern.
     *
     * @param pattern the pattern to add as an additional pattern
     */
    public void addTaskNoPattern(Pattern pattern) {
        // Each pattern needs capturing group 1 to hold the task number, because matches reads
        // m.group(1).
        taskNoPatterns.add(pattern);
    }

    public void addTaskNoPattern(String pattern, boolean addWordBoundary,
            boolean caseInsensitive) {
        int flags = 0;
        // MULTILINE makes ^ and $ match at every line of a multi-line log message.
        flags |= Pattern.MULTILINE;

        if (caseInsensitive) {
            flags |= Pattern.CASE_INSENSITIVE;
        }

        // The four variants cover the number in mid-line, at the start, at the end, or as the
        // whole line. Each needs a non-word character or a line edge on both sides, so "bug 12" is
        // not found inside "debug 12".
        if (addWordBoundary) {
            addTaskNoPattern(Pattern.compile("\\W" + pattern + "\\W", flags));
            addTaskNoPattern(Pattern.compile("^" + pattern + "\\W", flags));
            addTaskNoPattern(Pattern.compile("\\W" + pattern + "$", flags));
            addTaskNoPattern(Pattern.compile("^" + pattern + "$", flags));
        } else {
            addTaskNoPattern(Pattern.compile(pattern, caseInsensitive ? Pattern.CASE_INSENSITIVE : 0));
        }
    }

    public Collection<Pattern> getTaskNoPatterns() {
        return taskNoPatterns;
    }

    /**
     * Determines if text matches the pattern
     *
     * @param text text to determine if it matches a task of our list of tasks
     * @return <code>true</code> if it contains a task number for which we have
     *         a task, or <code>false</code> if not
     */
    public boolean matches(String text) {
        if (tasks == null) {
            return true;
        }

        if (text == null) {
            return false;
        }

        // Holds distinct numbers in the order they are first found.
        List<Integer> taskNumbers = new ArrayList<Integer>();

        // first, retrieve all task numbers mentioned in text into taskNumbers
        for (Pattern pat : taskNoPatterns) {
            Matcher m = pat.matcher(text);

            while (m.find()) {
                try {
                    // Numbers beyond int range, e.g. "bug 99999999999", throw
                    // NumberFormatException and are skipped.
                    Integer taskNumber = Integer.valueOf(m.group(1));
                    if (!taskNumbers.contains(taskNumber)) {
                        taskNumbers.add(taskNumber);
                    }
                } catch (NumberFormatException e) {
                    // all this shall only catch the problem of resolving an
                    // integer, but nonetheless it's more robust to ignore and
                    // continue innocent as it is.
                }
            }
        }

        // then, determine if they match
        for (Task t : tasks) {

            // Once numbers are found, a task matches if it is one of them; null tasks are skipped.
            if (taskNumbers.size() > 0) {
                if (t != null && taskNumbers.contains(t.getTaskNo())) {
                    return true;
                }
            } else {
                // empty task means default
                if (t == null) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return "PatternTaskFilter{" + tasks + "}";
    }
}
