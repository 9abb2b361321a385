/*
 * Builds a PatternTaskFilter for given tasks and lets a MergeToolConfig add its task-number regex
 * bug\s+([0-9]+) with chosen flags. The tests then check which commit messages match. A null entry
 * in the task list selects messages naming no task. A null list lets every message through.
 */
package de.oblelor.deskapps.mergetool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.Test;

class PatternTaskFilterTest {

    private static PatternTaskFilter filter(Collection<Task> tasks, boolean caseInsensitive) {
        // Passes true for the non-word-delimited setting.
        return filter(tasks, true, caseInsensitive);
    }

    private static PatternTaskFilter filter(Collection<Task> tasks, boolean wordDelimited, boolean caseInsensitive) {
        MergeToolConfig c = new MergeToolConfig();
        c.setTaskNumberRegex("bug\\s+([0-9]+)");
        c.setTaskNumberRegexNonWordDelimited(wordDelimited);
        c.setTaskNumberRegexCi(caseInsensitive);
        PatternTaskFilter f = new PatternTaskFilter(tasks);
        c.addTaskNumberPatternTo(f);
        return f;
    }

    @Test
    void messagesMatchTheTasksTheyNameAsWholeWords() {
        // A case-sensitive filter for task 12 alone.
        PatternTaskFilter f = filter(Arrays.asList(new TaskNumberSpec(12)), false);
        assertTrue(f.matches("fix bug 12 in a"));
        // The task may be named on a later line of the message.
        assertTrue(f.matches("first line\nbug 12"));
        assertFalse(f.matches("Bug 12"));
        // "bug 123" names task 123, not 12.
        assertFalse(f.matches("bug 123"));
        assertFalse(f.matches("Bug 12"));
        // With case-insensitive matching, "Bug" matches and a trailing period does not stop the
        // match.
        assertTrue(filter(Arrays.asList(new TaskNumberSpec(12)), true).matches("Bug 12."));
        // With the non-word-delimited setting false, case-insensitive "Bug 12" still matches.
        assertTrue(filter(Arrays.asList(new TaskNumberSpec(12)), false, true).matches("Bug 12"));
    }

    @Test
    void theNullTaskMatchesMessagesNamingNoTaskAndNoFilterMatchesAll() {
        // A list holding only the null task.
        PatternTaskFilter f = filter(Arrays.asList((Task) null), false);
        assertTrue(f.matches("layout"));
        assertFalse(f.matches("bug 13: change b"));
        // A null message matches no task filter, not even the null task's.
        assertFalse(f.matches(null));
        // Without a task collection the filter accepts every message.
        assertTrue(filter(null, false).matches("bug 13: change b"));
    }
}
