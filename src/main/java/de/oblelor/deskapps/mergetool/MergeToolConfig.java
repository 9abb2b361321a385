/*
 * Holds the persisted user settings: executable, merge vectors, task file and task-number pattern,
 * bugtracker connection and filters, and the look-and-feel flag, all as bean properties with a
 * no-argument constructor. Comparison helpers tell callers whether a new configuration affects the
 * task and CR lists or the look-and-feel. clone copies the vector list one level deep. Boolean
 * settings are wrappers that may be null, and the helpers here treat null as false.
 */
package de.oblelor.deskapps.mergetool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * User-specific part of the configuration for MergeTool.
 * 
 * This won't hold session-specific information
 */
public class MergeToolConfig implements Serializable, Cloneable
{
    private static final long serialVersionUID = 5;
    
    private Boolean guiPlatformLafUsed;

    /**
     * Never null: the constructor creates the list and the setter rejects null.
     */
    private List<MergeVector> mergeVectors;

    private String taskFilePath;

    private String tasksCommaSep;

    private String taskNumberRegex;

    private Boolean taskNumberRegexNonWordDelimited;

    private Boolean taskNumberRegexCi;

    // Bugtracker settings

    private String bugtrackerUrl;

    private Boolean acceptAllSSLCertificates;

    private String bugtrackerUsername;

    private String bugtrackerStatusFilterCommaSep;

    private String bugtrackerProjectFilter;

    private String bugtrackerCustomFilter;

    private String vcsExecutable;

    public MergeToolConfig() {
        // The capacity of 3 is only a sizing hint.
        mergeVectors = new ArrayList<MergeVector>(3);
    }

    public boolean hasMergeVectors()
    {
        return mergeVectors.size() > 0;
    }

    /**
     * Return a mutable list of mergeVectors for this configuration.
     */
    public List<MergeVector> getMergeVectors()
    {
        return mergeVectors;
    }

    public void setMergeVectors(List<MergeVector> mergeVectors)
    {
        if (mergeVectors == null)
            throw new NullPointerException("Merge vector list cannot be null");
        this.mergeVectors = mergeVectors;
    }

    public String getVcsExecutable()
    {
        return vcsExecutable;
    }

    public void setVcsExecutable(String executable)
    {
        this.vcsExecutable = executable;
    }

    public String getTaskFilePath()
    {
        return taskFilePath;
    }

    public void setTaskFilePath(String taskFilePath)
    {
        this.taskFilePath = taskFilePath;
    }

    public String getTasksCommaSep()
    {
        return tasksCommaSep;
    }

    public void setTasksCommaSep(String tasksCommaSep)
    {
        this.tasksCommaSep = tasksCommaSep;
    }

    public String getTaskNumberRegex()
    {
        return taskNumberRegex;
    }

    public void setTaskNumberRegex(String taskNumberRegex)
    {
        this.taskNumberRegex = taskNumberRegex;
    }

    public Boolean getGuiPlatformLafUsed()
    {
        return guiPlatformLafUsed;
    }

    public void setGuiPlatformLafUsed(Boolean guiPlatformLafUsed)
    {
        this.guiPlatformLafUsed = guiPlatformLafUsed;
    }

    public Boolean getTaskNumberRegexNonWordDelimited()
    {
        return taskNumberRegexNonWordDelimited;
    }

    public void setTaskNumberRegexNonWordDelimited(Boolean taskNumberRegexNonWordDelimited)
    {
        this.taskNumberRegexNonWordDelimited = taskNumberRegexNonWordDelimited;
    }

    public Boolean getTaskNumberRegexCi()
    {
        return taskNumberRegexCi;
    }

    public void setTaskNumberRegexCi(Boolean taskNumberRegexCi)
    {
        this.taskNumberRegexCi = taskNumberRegexCi;
    }

    /**
     * Retrieve saved bugtracker username.
     * Note that this username will be persisted in plain text.
     */
    public String getBugtrackerUsername()
    {
        return bugtrackerUsername;
    }

    public void setBugtrackerUsername(String bugtrackerUsername)
    {
        this.bugtrackerUsername = bugtrackerUsername;
    }

    public String getBugtrackerUrl()
    {
        return bugtrackerUrl;
    }

    public void setBugtrackerUrl(String bugtrackerUrl)
    {
        this.bugtrackerUrl = bugtrackerUrl;
    }

    public Boolean getAcceptAllSSLCertificates()
    {
        return acceptAllSSLCertificates;
    }

    public void setAcceptAllSSLCertificates(Boolean acceptAllSSLCertificates)
    {
        this.acceptAllSSLCertificates = acceptAllSSLCertificates;
    }

    public String getBugtrackerStatusFilterCommaSep()
    {
        return bugtrackerStatusFilterCommaSep;
    }

    public void setBugtrackerStatusFilterCommaSep(String bugtrackerStatusFilterCommaSep)
    {
        this.bugtrackerStatusFilterCommaSep = bugtrackerStatusFilterCommaSep;
    }

    public String getBugtrackerProjectFilter()
    {
        return bugtrackerProjectFilter;
    }

    public void setBugtrackerProjectFilter(String bugtrackerProjectFilter)
    {
        this.bugtrackerProjectFilter = bugtrackerProjectFilter;
    }

    public String getBugtrackerCustomFilter()
    {
        return bugtrackerCustomFilter;
    }

    public void setBugtrackerCustomFilter(String bugtrackerCustomFilter)
    {
        this.bugtrackerCustomFilter = bugtrackerCustomFilter;
    }

    public void addTaskNumberPatternTo(PatternTaskFilter f)
    {
        // The pattern is added only when it is non-empty; null flags are passed as false.
        if (taskNumberRegex != null && !taskNumberRegex.isEmpty()) {
            f.addTaskNoPattern(taskNumberRegex, 
                    Boolean.TRUE.equals(taskNumberRegexNonWordDelimited), 
                    Boolean.TRUE.equals(taskNumberRegexCi));
        }
    }

    /**
     * Determine whether the properties compared by this method mean that task list and CR list
     * need to be updated.
     * @param other
     * @return {@code true} if task/CR-list properties have changed.
     */
    public boolean diffChangesSelection(MergeToolConfig other)
    {
        // List.equals compares element by element and is null-safe; the vector lists compare
        // through MergeVector equality. Example: changing only bugtrackerUrl returns false, while
        // changing tasksCommaSep from null to "" returns true.
        List<?> l1 = Arrays.asList(new Object[] {
                this.mergeVectors, 
                this.taskFilePath,
                this.tasksCommaSep,
                this.taskNumberRegex,
                this.taskNumberRegexCi,
                this.taskNumberRegexNonWordDelimited,
        });
        List<?> l2 = Arrays.asList(new Object[] {
                other.mergeVectors, 
                other.taskFilePath,
                other.tasksCommaSep,
                other.taskNumberRegex,
                other.taskNumberRegexCi,
                other.taskNumberRegexNonWordDelimited,
        });
        return !l1.equals(l2);
    }
    
    public boolean lafChanged(MergeToolConfig other)
    {
        // Null and FALSE count as the same, so null against FALSE is no change.
        return Boolean.TRUE.equals(this.getGuiPlatformLafUsed()) != Boolean.TRUE.equals(other.getGuiPlatformLafUsed());
    }

    @Override
    public Object clone()
    {
        try {
            // super.clone shares the strings and Booleans, which are immutable. The vector list is
            // replaced by one holding a clone of each vector, so edits to the copy's vectors leave
            // the original unchanged.
            MergeToolConfig c = (MergeToolConfig)super.clone();
            List<MergeVector> vlist = new ArrayList<MergeVector>(c.mergeVectors.size());
            // Clone merge vectors
            for(MergeVector vec: c.getMergeVectors())
                vlist.add((MergeVector)vec.clone());
            c.mergeVectors = vlist;
            return c;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since the class implements Cloneable.
            throw new InternalError();
        }
    }

}
